/*
 * Plays a new game: takes a body part in room 33, finds a second part can't be carried, then puts
 * the first on the slab in room 32.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 6: a body part into the bag, a full bag, the part put on the slab in room 32. */
public class BodyPartTest {

    /**
     * Each queued draw command takes six entries. It matches type 6 at offset 0 with the given
     * image at offset 4.
     */
    private static boolean drawsOverlay(Game g, int image) {
        for (int i = 0; i < g.num("drawCount"); i++) {
            if (g.num("drawCommands", i * 6) == 6 && g.num("drawCommands", i * 6 + 4) == image) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bringAPartToTheSlab() {
        Game g = Game.start().toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(2, 4);
        int part = g.num("bagSlots", 1);
        assertEquals("a body part, in the second box", 14, g.num("items", part, "type"));
        assertEquals("slot 2", 2, g.num("items", part, "doorRoomOrSlot"));

        g.route(2, 6, 4, 6);
        // K7 is held until the refusal message shows, then released, so the hero stops on the
        // other part's cell.
        g.emu.press(Game.K7);
        g.await("I can't carry another", () -> g.num("messageId") == 22);
        g.emu.release(Game.K7);
        assertEquals("on the other part's cell", 46, g.num("currentPos"));
        g.messageGone();
        assertEquals("that part stays", part, g.num("bagSlots", 1));

        g.route(2, 6, 2, 1);
        g.walkInto(Game.K1, 32);
        assertEquals("a part picked up is saved at the next door", 15, g.num("messageId"));
        g.messageGone();
        g.tap(Game.K0);
        assertEquals("checkpoint reached: parts are still missing", 15, g.num("messageId"));
        assertEquals("on the slab", 27, g.num("heroSlots", 2));
        // 32767 marks the emptied bag slot.
        assertEquals(32767, g.num("bagSlots", 1));
        assertEquals("saved", 27, g.num("MainClass.savedBodyParts", 2));
        // The pause lets a frame be queued before the draw commands are read.
        g.sleep(300);
        assertTrue("drawn over the slab", drawsOverlay(g, 27));
    }
}
