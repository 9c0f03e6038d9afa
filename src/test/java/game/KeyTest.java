/*
 * Plays a new game: takes the key in room 33 and tries it on room 32's locked door, which refuses
 * it. It then uses the key on room 33's door, which saves a checkpoint.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 6: picking up a key, the wrong door, the right door and its checkpoint. */
public class KeyTest {

    @Test
    public void theKeyOpensItsDoorForGood() {
        Game g = Game.start().toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(5, 1, 5, 2);
        int key = g.num("bagSlots", 0);
        assertEquals("the key is in the bag", 8, g.num("items", key, "type"));
        // The blink is checked as a nonzero value above bit 0 with bit 0 clear.
        assertTrue("the HUD blinks its first box", g.num("hudBlinkState") >> 1 > 0 && (g.num("hudBlinkState") & 1) == 0);
        assertEquals("picked up", 0, g.num("items", key, "active"));

        // the wrong door: room 32's locked door leads to room 58
        g.route(5, 1, 2, 1); // around the trap at (4,2)
        g.walkInto(Game.K1, 32);
        g.route(1, 4);
        g.hold(Game.K3, 800);
        g.tap(Game.K0);
        assertEquals("wrong key", 12, g.num("messageId"));
        g.messageGone();
        assertEquals("the key is kept", key, g.num("bagSlots", 0));

        g.route(2, 6);
        g.walkInto(Game.K9, 33);
        g.route(2, 6, 3, 6);
        g.hold(Game.K9, 800);
        assertEquals("the locked door stops the hero", 30, g.num("currentPos"));
        g.tap(Game.K0);
        assertEquals("checkpoint reached", 15, g.num("messageId"));
        // 32767 marks an empty bag slot.
        assertEquals("the key is used up", 32767, g.num("bagSlots", 0));
        assertEquals("saved: room 34, entry 2", 34, g.num("MainClass.savedRoom"));
        assertEquals(2, g.num("MainClass.savedEntry"));
        g.messageGone();
        // Going back to room 33 and through again shows the door stays unlocked after the
        // checkpoint.
        g.walkInto(Game.K9, 34);
        g.walkInto(Game.K1, 33);
        g.walkInto(Game.K9, 34);
        assertEquals("open for good", 34, g.num("currentRoom"));
    }
}
