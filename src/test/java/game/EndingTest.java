/*
 * Plays a new game with music on through to the ending. It places the last body part on the slab,
 * takes the final key to the door of room 58 and uses the lever there. It then follows the ending
 * in room 32 to the end screen and the menu.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.Test;

import host.Game;

/** Issue 8: the last body part, the final key, the lever and the ending. */
public class EndingTest {

    @Test
    public void theMonsterLives() {
        Game g = Game.start().toMenu(true).play(0);
        // five parts are on the slab already; part 2 lies in room 33
        Object slots = g.get("heroSlots");
        for (int slot : new int[] {0, 1, 3, 4, 5}) {
            Array.setByte(slots, slot, (byte) (25 + slot));
        }
        g.walkInto(Game.K9, 33);
        g.route(2, 4, 2, 1);
        g.walkInto(Game.K1, 32);
        g.messageGone();
        g.tap(Game.K0);
        assertEquals("make the monster live", 6, g.num("messageId"));
        assertEquals("the final key", 0, g.num("bagSlots", 0));
        g.messageGone();

        g.route(1, 4);
        g.hold(Game.K3, 800);
        g.tap(Game.K0);
        assertEquals("the door to room 58 opens", 15, g.num("messageId"));
        g.messageGone();
        g.walkInto(Game.K3, 58);
        g.route(4, 4);
        g.tap(Game.K0);
        assertEquals("let there be light", 16, g.num("messageId"));
        // endingTimer is 1 right after the lever; the await below waits until it passes 3.
        assertEquals(1, g.num("endingTimer"));

        g.await("back in room 32", () -> g.num("currentRoom") == 32 && g.num("endingTimer") > 3);
        assertEquals("the ending music", "/filmation/r/mostro.mid", g.get("MainClass.currentMidi"));
        g.await("the sparks", () -> g.num("flashing") == 1);
        g.sleep(200);
        assertTrue("drawn over the slab", NewGameTest.shows(g.emu.frame(), 0xFFFF80));
        g.await("the monster LIVES", () -> g.num("messageId") == 17);
        g.await("the end screen", () -> g.num("gameState") == 7);
        g.sleep(300);
        g.tap(Game.K5);
        g.await("the title menu", () -> g.num("gameState") == 1);
    }
}
