/*
 * Drives the title menu with music on: the title tune, the wrapping selection, help and its
 * scrolling, about, the music prompt both ways and the exit entry. It reads private fields by
 * reflection and judges screens by counting rows with light pixels.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.media.Player;

import org.junit.Test;

import host.Game;

/** Issue 3: the title menu and the screens it opens. */
public class MenuTest {

    /**
     * Counts rows 40 to 279 that have at least one pixel between x 20 and 219 with every colour
     * channel at 0xC0 or more. The break keeps a row from being counted twice.
     */
    private static int whiteRows(BufferedImage f) {
        int rows = 0;
        for (int y = 40; y < 280; y++) {
            for (int x = 20; x < 220; x++) {
                if ((f.getRGB(x, y) & 0xC0C0C0) == 0xC0C0C0) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void menuHelpAboutMusicAndExit() {
        Game g = Game.start().toMenu(true);
        Player player = (Player) g.get("MainClass.musicPlayer");
        assertEquals("the title tune plays after yes", Player.STARTED, player.getState());
        assertEquals("/filmation/r/inicio.mid", g.get("MainClass.currentMidi"));

        g.tap(Game.UP);
        // Up from entry 0 wraps to 5, the last of the six entries.
        assertEquals("the selection wraps", 5, g.num("menuSelection"));
        g.tap(Game.DOWN);
        assertEquals(0, g.num("menuSelection"));

        g.choose(3);
        g.await("help", () -> g.num("gameState") == 9);
        assertTrue("the help text shows", whiteRows(g.emu.frame()) > 40);
        g.tap(Game.K7);
        assertEquals(1, ((Number) field(g.get("textView"), "scrollLine")).intValue());
        g.tap(Game.K3);
        g.tap(Game.K3);
        assertEquals("scrolling stops at the top", 0, ((Number) field(g.get("textView"), "scrollLine")).intValue());
        g.tap(Game.SOFT_RIGHT);
        g.await("back to the menu", () -> g.num("gameState") == 1);

        g.choose(4);
        g.await("about", () -> g.num("gameState") == 16);
        assertTrue("the credits show", whiteRows(g.emu.frame()) > 20);
        g.tap(Game.SOFT_RIGHT);
        g.await("back to the menu", () -> g.num("gameState") == 1);

        g.choose(2);
        g.await("the music prompt", () -> g.num("gameState") == 15);
        // The right soft key turns music off and the left one turns it on.
        g.tap(Game.SOFT_RIGHT);
        g.await("back to the menu", () -> g.num("gameState") == 1);
        assertFalse("music off", (Boolean) g.get("musicOn"));
        g.choose(2);
        g.await("the music prompt", () -> g.num("gameState") == 15);
        g.tap(Game.SOFT_LEFT);
        g.await("back to the menu", () -> g.num("gameState") == 1);
        assertTrue("music on", (Boolean) g.get("musicOn"));

        g.choose(5);
        g.await("the MIDlet to end", () -> g.get("MainClass.instance") == null);
    }

    /**
     * Reads a field of any access by name and turns reflection failures into
     * IllegalStateException.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
