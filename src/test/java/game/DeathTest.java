/*
 * Plays a new game through three deaths: the flyer in room 32, then the pit and a trap in room 33.
 * It checks hero state, lives, bag, items, vibration and HUD pixels.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 7 (and 3: vibration): a flying enemy, a deadly floor and a trap kill the hero. */
public class DeathTest {

    /**
     * True when any queued draw command, six entries each, has the given type in its first entry.
     */
    private static boolean queued(Game g, int type) {
        for (int i = 0; i < g.num("drawCount"); i++) {
            if (g.num("drawCommands", i * 6) == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theFlyerThePitAndTheTrap() {
        Game g = Game.start().toMenu(false).play(0);
        g.sleep(300);
        assertTrue("room 32's flyer is drawn", queued(g, 5));
        assertTrue("with its shadow marker", queued(g, 7));
        g.route(6, 6); // the flyer goes along row 6
        g.await("the flyer", () -> g.num("heroState") == 9);
        g.await("back at the entry", () -> g.num("currentPos") == 22 && g.num("heroState") == 7);
        assertEquals(2, g.num("lives"));

        g.walkInto(Game.K9, 33);
        g.route(5, 1, 5, 2, 6, 2);
        int key = g.num("bagSlots", 0);
        assertNotEquals("the key in the bag", 32767, key);
        assertEquals("vibration is on", 1, g.num("MainClass.vibrationOn"));

        // K9 stays held until the hero state shows the pit death, then is released.
        g.emu.press(Game.K9);
        g.await("falling into the pit at (6,6)", () -> g.num("heroState") == 8);
        g.emu.release(Game.K9);
        g.sleep(200);
        assertTrue("the death animation, from muerte.png", NewGameTest.shows(g.emu.frame(), 0xC04040));
        // The vibration duration goes to 200 and then back to 0.
        g.await("the phone vibrates", () -> g.num("vibrationDuration") == 200);
        g.await("and stops", () -> g.num("vibrationDuration") == 0);
        g.await("back at the room's entry", () -> g.num("currentPos") == 17 && g.num("heroState") == 7);
        assertEquals("a life lost", 1, g.num("lives"));
        // A death restores the bag to its state at the door, so the key leaves the bag and lies in
        // the room again.
        assertEquals("the bag as it was at the door", 32767, g.num("bagSlots", 0));
        assertEquals("the key lies in the room again", 1, g.num("items", key, "active"));
        g.sleep(300);
        // One HUD face fewer: the pixel at x 115 has lost the face colour while the one at 145
        // keeps it.
        assertNotEquals("faces go from the HUD", 0xD0A080, g.emu.frame().getRGB(115, 10) & 0xFFFFFF);
        assertEquals(0xD0A080, g.emu.frame().getRGB(145, 10) & 0xFFFFFF);

        g.route(4, 1);
        g.hold(Game.K9, 500); // onto the trap at (4,2)
        g.await("the trap", () -> g.num("heroState") == 9);
        g.await("no life left", () -> g.num("lives") == 0 && g.num("messageId") == 14);
    }
}
