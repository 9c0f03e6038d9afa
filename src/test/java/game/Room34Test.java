/*
 * Plays through room 34 after fetching the heavy item in room 33. Carrying it forbids a leap; put
 * on the pressure plate, it keeps switch 0 on and lowers the gate. A crumbling slab then drops the
 * hero, and the hammer breaks rubble to set a checkpoint and open the trapdoor to room 32. Floor
 * heights are read from tileData in units of 1408.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 6 (and 5: the heavy item and the exit): the puzzles of room 34. */
public class Room34Test {

    /**
     * Same layout as PushTest's cell lookup; for the gate at (1,5) the index is (1 * 32 + 5 * 2) *
     * 5 = 210.
     */
    private static int floor(Game g, int row, int col) {
        return g.num("tileData", (row * 32 + col * 2) * 5);
    }

    @Test
    public void heavyItemPlateGateCrumblingFloorHammerAndExit() {
        Game g = Game.start().toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(5, 1, 5, 2, 5, 1, 2, 1, 2, 6, 3, 6);
        g.hold(Game.K9, 800);
        g.tap(Game.K0);
        g.messageGone();
        g.walkInto(Game.K9, 34);
        assertEquals("the gate at (1,5) stands 8 units high", 8 * 1408, floor(g, 1, 5));

        g.route(4, 1, 4, 4, 5, 4);
        int heavy = g.num("bagSlots", 0);
        assertEquals("the heavy item", 15, g.num("items", heavy, "type"));
        // Pressing K5 while carrying the heavy item must show message 5 and leave heroState off 5.
        g.tap(Game.K5);
        assertEquals("I can't leap", 5, g.num("messageId"));
        assertNotEquals(5, g.num("heroState"));
        g.messageGone();

        g.route(4, 4, 4, 2, 5, 2);
        g.tap(Game.K0);
        // K0 on cell (5,2) puts the item down, leaving bag slot 0 at 32767.
        assertEquals("put down on the plate", 32767, g.num("bagSlots", 0));
        g.route(4, 2);
        g.sleep(300);
        assertEquals("the item keeps switch 0 on", 1, g.num("switchStates", 0));
        assertEquals("the gate is down", 0, floor(g, 1, 5));

        g.route(2, 2);
        assertEquals("on the crumbling slab", 1408, g.num("heroZ"));
        // The second value of the tileData entry for (2,2) falls to 0 and heroZ returns to 0.
        g.await("the slab gives way", () -> g.num("tileData", (2 * 32 + 2 * 2) * 5 + 1) == 0 && g.num("heroZ") == 0);

        g.route(3, 2, 3, 4);
        g.tap(Game.K0);
        assertEquals("I need a hammer", 13, g.num("messageId"));
        g.messageGone();
        g.route(4, 4, 4, 3, 5, 3);
        int hammer = g.num("bagSlots", 0);
        assertEquals("the hammer", 16, g.num("items", hammer, "type"));
        g.route(4, 3, 3, 3, 3, 4);
        g.tap(Game.K0);
        // Breaking the rubble shows message 15, uses up the hammer and stores room 34 as
        // MainClass.savedRoom.
        assertEquals("the rubble breaks over the trapdoor: checkpoint", 15, g.num("messageId"));
        assertEquals("the hammer is used up", 32767, g.num("bagSlots", 0));
        assertEquals(34, g.num("MainClass.savedRoom"));
        g.messageGone();
        g.walkInto(Game.K9, 32);
        // currentPos 22 is the same value PauseTest expects for entry 19 of room 32.
        assertEquals("the trapdoor leads to room 32, entry 19", 22, g.num("currentPos"));
    }
}
