/*
 * Follows the MIDlet in one test from launch to the title menu. Stages checked in turn are the
 * blank AdvertTorpedoLi screen, the start logo on GameCanvas, the intro logos counted by
 * introTimer, the music prompt and the menu strip. The Game is kept in a static field so the
 * @AfterClass hook can destroy the MIDlet after the test.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.Test;

import host.Game;

/** Issue 2: the ad stand-in, the start logo, the intro logos, the music prompt, the title menu. */
public class StartTest {
    private static Game g;

    @AfterClass
    public static void stop() {
        g.stop();
    }

    /**
     * Samples every fourth pixel in both directions, a sixteenth of the frame, and reports whether
     * any is not black; a lit area smaller than the sampling step can be missed.
     */
    private static boolean lit(BufferedImage f) {
        for (int y = 0; y < f.getHeight(); y += 4) {
            for (int x = 0; x < f.getWidth(); x += 4) {
                if ((f.getRGB(x, y) & 0xFFFFFF) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsThroughTheLogosAndThePromptToTheTitleMenu() {
        g = Game.start();
        g.await("the ad stand-in", () -> g.current() != null && g.current().getClass().getName().equals("AdvertTorpedoLi"));
        assertFalse("the ad screen is blank", lit(g.emu.frame()));
        g.tap(Game.SELECT);
        g.await("the start logo", () -> g.current().getClass().getName().equals("GameCanvas") && lit(g.emu.frame()));
        // An introTimer between 1 and 19 marks the logo phase; at 20 the music prompt follows.
        g.await("the intro logos", () -> g.num("gameState") == 6 && g.num("introTimer") > 0 && g.num("introTimer") < 20);
        BufferedImage logo = g.emu.frame();
        // (120,160) is the centre of the 240 by 320 frame whose size is checked below.
        assertEquals(0x808080, logo.getRGB(120, 160) & 0xFFFFFF); // 0.png, centred
        g.await("the music prompt", () -> g.num("introTimer") >= 20);
        assertEquals(240, g.emu.frame().getWidth());
        assertEquals(320, g.emu.frame().getHeight());
        g.tap(Game.SOFT_LEFT);
        g.await("the title menu", () -> g.num("gameState") == 1);
        assertTrue("music on", (Boolean) g.get("musicOn"));
        // verifyChecksum8 is static and called reflectively; the assertion expects it to return
        // false.
        assertFalse("the code's start check passes", (Boolean) invokeStatic("verifyChecksum8"));

        BufferedImage menu = g.emu.frame();
        // stripLeft = (240 - 112) / 2 = 64 and stripTop = 320 - 20 - 15 = 285. The arrows are
        // sampled at x 53 and 64 + 112 + 11 = 187, both on row 293.
        int stripLeft = (240 - 112) / 2, stripTop = 320 - 20 - 15;
        assertEquals("left arrow", 0xE0E0E0, menu.getRGB(stripLeft - 6 - 5, stripTop + 8) & 0xFFFFFF);
        assertEquals("right arrow", 0xE0E0E0, menu.getRGB(stripLeft + 112 + 6 + 5, stripTop + 8) & 0xFFFFFF);
        // The pixel at (120,295) is taken before DOWN, so a different value afterwards proves the
        // strip was redrawn with the next entry.
        int row0 = menu.getRGB(120, stripTop + 10);
        g.tap(Game.DOWN);
        assertEquals(1, g.num("menuSelection"));
        assertNotEquals("the strip shows the next entry", row0, g.emu.frame().getRGB(120, stripTop + 10));
    }

    /**
     * Any reflection failure, checked or not, is wrapped in IllegalStateException, so the test
     * method needs no throws clause.
     */
    private static Object invokeStatic(String name) {
        try {
            return g.type("GameCanvas").getMethod(name).invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
