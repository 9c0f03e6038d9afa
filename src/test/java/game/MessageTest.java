package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 5: a message shows for its time and the world waits meanwhile. */
public class MessageTest {

    @Test
    public void aLockedDoorWithoutAKeySaysSo() {
        Game g = Game.start().toMenu(false).play(0);
        // room 32: the locked door at (0,4), reached from (1,4) facing up the screen (3)
        g.route(1, 4);
        g.hold(Game.K3, 800);
        assertEquals("the locked door stops the hero", 1, g.num("heroY") / 2816);
        g.tap(Game.K0);
        assertEquals("I need a key", 11, g.num("messageId"));
        g.sleep(300);
        java.awt.image.BufferedImage f = g.emu.frame();
        boolean label = false;
        for (int x = 0; x < 240; x++) {
            label |= (f.getRGB(x, 300) & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue("the label at the bottom", label);
        int y = g.num("heroY");
        g.hold(Game.K7, 300);
        assertEquals("the world waits", y, g.num("heroY"));
        g.messageGone();
        g.hold(Game.K7, 300);
        assertTrue("moving again", g.num("heroY") > y);
    }
}
