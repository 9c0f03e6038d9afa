/*
 * Exercises the pause box in the first room: Continue, Reset Room and Menu. It also checks that
 * coming back from the tutorial leaves the box open and applies nothing. A body part picked up
 * after entering room 33 gives Reset Room something visible to undo.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 5: the pause box: Continue, Reset Room (back to the last checkpoint) and Menu. */
public class PauseTest {

    @Test
    public void pauseContinueResetRoomAndMenu() {
        Game g = Game.start().toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(2, 4);
        // Bag slot 1 holds 32767 when empty, so any other value means walking to cell (2,4) picked
        // up a part.
        int part = g.num("bagSlots", 1);
        assertNotEquals("a body part in the bag", 32767, part);

        // The right soft key opens the box and K7 moves the choice to Reset Room; the left soft
        // key then leaves for the tutorial.
        g.tap(Game.SOFT_RIGHT);
        g.tap(Game.K7);
        g.tap(Game.SOFT_LEFT);
        g.await("the tutorial prompt", () -> g.current().getClass().getName().equals("IntroCanvas"));
        g.tap(Game.SOFT_RIGHT);
        g.await("the game", () -> g.current().getClass().getName().equals("GameCanvas") && g.num("loadStage") == 1);
        g.sleep(300);
        assertNotEquals("the pause box stays open", 0, g.num("pauseOpen"));
        assertEquals("Reset Room is not applied unasked", part, g.num("bagSlots", 1));
        g.tap(Game.K3);
        g.tap(Game.SELECT);

        g.tap(Game.SOFT_RIGHT);
        // pauseOpen reads -1 while the box is shown and 0 after Continue; while it is open,
        // holding K1 must leave heroX unchanged.
        assertEquals("the pause box", -1, g.num("pauseOpen"));
        int x = g.num("heroX");
        g.hold(Game.K1, 400);
        assertEquals("the world waits", x, g.num("heroX"));
        g.tap(Game.SELECT);
        assertEquals("Continue", 0, g.num("pauseOpen"));

        g.tap(Game.SOFT_RIGHT);
        g.tap(Game.K7);
        assertEquals(1, g.num("pauseSelection"));
        g.tap(Game.SELECT);
        // Reset Room returns to the checkpoint, shown by currentPos 22. Bag slot 1 must be empty
        // again and the part's item active in its room.
        g.await("Reset Room: back at the checkpoint, room 32 entry 19", () -> g.num("currentRoom") == 32 && g.num("currentPos") == 22);
        assertEquals("the bag as saved", 32767, g.num("bagSlots", 1));
        assertEquals("the part lies in its room again", 1, g.num("items", part, "active"));

        g.tap(Game.SOFT_RIGHT);
        g.tap(Game.K7);
        g.tap(Game.K7);
        g.tap(Game.K7);
        // Three K7 taps from row 0 end at row 2, so the choice is clamped at the last row rather
        // than wrapping.
        assertEquals("the choice stops at the last row", 2, g.num("pauseSelection"));
        g.tap(Game.SELECT);
        // Choosing Menu destroys the MIDlet, seen as MainClass.instance becoming null.
        g.await("Menu ends the MIDlet", () -> g.get("MainClass.instance") == null);
    }
}
