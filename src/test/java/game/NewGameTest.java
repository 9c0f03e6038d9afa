/*
 * Drives a new game from the title menu through the story canvas, the start screen and loading
 * into the first room. Each stage is checked by reading game fields by reflection through Game and
 * MenuTest.field, and by searching the captured frame for particular RGB values. The test ends by
 * walking into room 33 to see an enemy drawn.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import host.Game;

/** Issue 4: the story, the start screen, loading, the first room and its drawing. */
public class NewGameTest {

    /**
     * Scans every pixel and returns at the first one whose RGB, with the alpha byte masked off,
     * equals rgb, so a single matching pixel anywhere is enough and a miss costs a full scan.
     */
    static boolean shows(BufferedImage f, int rgb) {
        for (int y = 0; y < f.getHeight(); y++) {
            for (int x = 0; x < f.getWidth(); x++) {
                if ((f.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void storyStartScreenLoadingAndTheFirstRoom() {
        // toMenu(false) answers the music prompt with the right soft key, so no title tune should
        // exist when the menu appears.
        Game g = Game.start().toMenu(false);
        assertNull("no title tune after no", g.get("MainClass.musicPlayer"));
        g.choose(0);
        g.await("the story", () -> g.current().getClass().getName().equals("IntroCanvas"));
        assertTrue("cg.png", shows(g.emu.frame(), 0x405060));
        // The story's text box is fetched once; UP raises its scrollLine from 0 to 1 and DOWN
        // lowers it back to 0.
        Object box = MenuTest.field(g.current(), "textBox");
        g.tap(Game.UP);
        assertEquals("the story scrolls", 1, ((Number) MenuTest.field(box, "scrollLine")).intValue());
        g.tap(Game.DOWN);
        assertEquals(0, ((Number) MenuTest.field(box, "scrollLine")).intValue());
        g.tap(Game.SOFT_RIGHT);
        assertTrue("the start screen, ui.png", shows(g.emu.frame(), 0x506040));

        g.tap(Game.SELECT);
        g.await("loading", () -> g.num("gameState") == 4);
        // loadStep is captured first so the await can see it drop, proving loading goes on after
        // the left soft key; the red bar is checked only if loadStage is still 0, since loading
        // may already be past that stage.
        int steps = g.num("loadStep");
        g.tap(Game.SOFT_LEFT); // no tutorial while loading
        g.await("a loading step", () -> g.num("loadStep") < steps);
        if (g.num("loadStage") == 0) {
            assertTrue("the red loading bar", shows(g.emu.frame(), 0xFF0000));
        }
        g.await("play", () -> g.num("loadStage") == 1 && g.num("currentRoom") == 32);
        assertEquals("no tutorial was started", g.current().getClass().getName(), "GameCanvas");
        // With 2816 world units per cell as in Game.centre, 17600 / 2816 = 6 and 6336 / 2816 = 2,
        // so the hero starts in column 6, row 2.
        assertEquals("entry 19", 17600, g.num("heroX"));
        assertEquals(6336, g.num("heroY"));
        g.sleep(300);
        BufferedImage room = g.emu.frame();
        assertTrue("the HUD", shows(room, 0x505050));
        // Both samples on row 10, at x 85 and x 145, must carry the face colour.
        assertEquals("three faces", 0xD0A080, room.getRGB(85, 10) & 0xFFFFFF);
        assertEquals(0xD0A080, room.getRGB(145, 10) & 0xFFFFFF);
        assertTrue("the hero", shows(room, 0x40A040));
        assertTrue("its shadow", shows(room, 0x101010));
        // The expected colour for object 24 is 0x607080 plus 24 times 0x050403, that is 0x607080 +
        // 0x786048 = 0xD8D0C8.
        assertTrue("the slab, object 24", shows(room, 0x607080 + 24 * 0x050403));

        // K9 is held until currentRoom becomes 33; the sleep gives the new room time to be
        // painted.
        g.walkInto(Game.K9, 33);
        g.sleep(300);
        assertTrue("the walking enemy, drawn from enemies.png", shows(g.emu.frame(), 0xC0C040));
    }
}
