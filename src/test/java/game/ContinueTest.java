/*
 * Runs one game through four steps that share the static g and rely on the name order fixed by the
 * annotation. The record store is file-backed, so the checkpoint saved in the first step is still
 * there when the second step starts the MIDlet again. The third step loses every life, and the
 * fourth checks that a new game undoes what the checkpoint kept.
 */
package game;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import host.Game;

/**
 * Issues 6, 7 and 3: a checkpoint kept in the file-backed record store, Continue after the MIDlet
 * is started again, game over and its end screen, the menu again, and a new game from scratch.
 * The steps run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    private static Game g;

    @BeforeClass
    public static void home() {
        // The emulator store is cleared before user.home points at this folder, so each run starts
        // with no saved checkpoint.
        File home = new File("target/rms-home");
        File store = new File(home, ".microemulator");
        deleteAll(store);
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /**
     * Deletes depth first, since a folder must be empty to be removed. listFiles gives null for a
     * plain file or a missing path, which ends the recursion.
     */
    private static void deleteAll(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    @Test
    public void a_checkpointIsSaved() {
        g = Game.start("--rms", "file").toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(5, 1, 5, 2, 5, 1, 2, 1, 2, 6, 3, 6);
        g.hold(Game.K9, 800);
        g.tap(Game.K0);
        assertEquals("checkpoint reached", 15, g.num("messageId"));
        g.messageGone();
        g.tap(Game.SOFT_RIGHT);
        // These taps lead out of the game until the MIDlet ends, as the await checks through
        // MainClass.instance.
        g.tap(Game.K7);
        g.tap(Game.K7);
        g.tap(Game.SELECT);
        g.await("the MIDlet to end", () -> g.get("MainClass.instance") == null);
    }

    @Test
    public void b_continueAfterARestart() {
        // play(1) continues from the saved checkpoint, while play(0) in the last step starts a new
        // game.
        g = Game.start("--rms", "file").toMenu(false).play(1);
        assertEquals("the saved room", 34, g.num("currentRoom"));
        assertEquals("its entry 2", 25, g.num("currentPos"));
        assertEquals("the key is used", 0, g.num("items", 1, "active"));
        assertEquals("the door it opened stays open", 2, g.num("doorLocks", 5));
        assertEquals(3, g.num("lives"));
    }

    @Test
    public void c_gameOverShowsTheEndScreenThenTheMenu() {
        g.walkInto(Game.K1, 33);
        // life counts the lives held before each death, from 3 down to 1. The second death comes
        // from the walking enemy, the others from the deadly floor. left is a separate final copy
        // so the lambdas can read it.
        for (int life = 3; life > 0; life--) {
            if (life == 2) {
                g.route(1, 6); // the walking enemy goes along row 1
            } else {
                g.route(2, 6, 2, 1, 5, 1);
                g.hold(Game.K7, 1000); // onto the deadly floor at (6,1)
            }
            int left = life - 1;
            g.await("a life lost", () -> g.num("lives") == left);
            // After the last life there is no respawn to wait for.
            if (left > 0) {
                g.await("back at the entry", () -> g.num("currentRoom") == 33 && g.num("heroState") == 7);
            }
        }
        g.await("game over", () -> g.num("messageId") == 14);
        g.await("the end screen", () -> g.num("gameState") == 7);
        g.sleep(400);
        assertEquals("drawText draws with the font sprite", 7, g.num("gameState"));
        java.awt.image.BufferedImage end = g.emu.frame();
        // The end screen is recognised by one background pixel and by any pixel of the text colour
        // on row 308.
        assertEquals("screens1.png", 0x603030, end.getRGB(120, 100) & 0xFFFFFF);
        boolean text = false;
        for (int x = 0; x < 240; x++) {
            text |= (end.getRGB(x, 308) & 0xFFFFFF) == 0xF0F0F0;
        }
        assertTrue("the bottom bar's text", text);
        g.tap(Game.K5);
        g.await("the title menu", () -> g.num("gameState") == 1);
        g.sleep(300);
        assertEquals("the menu images are back", 0xE0E0E0, g.emu.frame().getRGB(53, 285 + 8) & 0xFFFFFF);
        g.choose(3);
        g.await("help", () -> g.num("gameState") == 9);
        assertNotNull("the help text is back", g.get("helpScreenText"));
        g.tap(Game.SOFT_RIGHT);
        g.await("the menu", () -> g.num("gameState") == 1);
    }

    @Test
    public void d_aNewGameStartsAfresh() {
        // g still holds the game from the step before, now back at the title menu.
        g.play(0);
        assertEquals(32, g.num("currentRoom"));
        assertEquals("entry 19", 22, g.num("currentPos"));
        assertEquals(3, g.num("lives"));
        assertEquals("the key is back", 1, g.num("items", 1, "active"));
        assertEquals("the door is locked again", 0x82, g.num("doorLocks", 5) & 0xFF);
        g.stop();
    }
}
