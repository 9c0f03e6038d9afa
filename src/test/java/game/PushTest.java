/*
 * Pushes the two blocks of room 33 and checks where they come to rest and how the floor height
 * under them changes. Blocks are read from the blocks array by index, and their cells are numbered
 * row * 8 + col.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 5: the ice block slides until it hits the wall, the wooden box moves one cell per push. */
public class PushTest {

    /**
     * Splits the cell into row cell / 8 and column cell % 8 and indexes tileData with 32 per row,
     * 2 per column and 5 values each; for cell 52 that is (6 * 32 + 4 * 2) * 5 = 1000.
     */
    private static int floor(Game g, int cell) {
        return g.num("tileData", (cell / 8 * 32 + cell % 8 * 2) * 5);
    }

    @Test
    public void pushIceAndBox() {
        Game g = Game.start().toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(2, 4, 3, 4);
        // block 0: the box at (3,3); block 1: the ice at (4,4), below the hero
        g.emu.press(Game.K7);
        g.await("the ice moving", () -> g.num("blocks", 1, "state") != 0);
        g.emu.release(Game.K7);
        // The await also requires the cell to differ from 36, so an ice block that has not left
        // its start cell cannot pass.
        g.await("the ice stopping", () -> g.num("blocks", 1, "state") == 0 && g.num("blocks", 1, "cell") != 36);
        assertEquals("it slid to the wall", 52, g.num("blocks", 1, "cell"));
        // A block raises its cell's floor by 4 * 1408 = 5632, and the cell it left drops back to
        // 0.
        assertEquals("it raises the floor it stands on", 4 * 1408, floor(g, 52));
        assertEquals(0, floor(g, 36));

        g.emu.press(Game.K1);
        g.await("the box moving", () -> g.num("blocks", 0, "state") != 0);
        g.emu.release(Game.K1);
        g.await("the box resting", () -> g.num("blocks", 0, "state") == 0);
        g.sleep(500);
        // K1 moves the box one column down, from cell 27 at (3,3) to cell 26 at (3,2).
        assertEquals("one cell", 26, g.num("blocks", 0, "cell"));
        assertEquals(4 * 1408, floor(g, 26));
        assertEquals(0, floor(g, 27));
        assertEquals("the hero stays on the floor", 0, g.num("heroZ"));

        g.emu.press(Game.K1);
        g.await("the box at (3,1)", () -> g.num("blocks", 0, "cell") == 25 && g.num("blocks", 0, "state") == 0);
        // After the box reaches cell 25, K1 is held 1.5 s longer and the box must not move again.
        g.sleep(1500);
        g.emu.release(Game.K1);
        assertEquals("the wall stops the box", 25, g.num("blocks", 0, "cell"));
    }
}
