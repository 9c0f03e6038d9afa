/*
 * Opens the tutorial from play with the left soft key and checks its prompt and slide states, the
 * slide images and scrolling within a slide. Object images are freed while the tutorial runs and
 * loaded again afterwards. Returning opens the pause box, which must be dismissed before the hero
 * can walk.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 4: the in-game tutorial and the way back to the game. */
public class TutorialTest {

    @Test
    public void leftSoftKeyShowsTheTutorialAndTheGameGoesOn() {
        Game g = Game.start().toMenu(false).play(0);
        g.tap(Game.SOFT_LEFT);
        g.await("the tutorial prompt", () -> g.current().getClass().getName().equals("IntroCanvas")
                && ((Number) MenuTest.field(g.current(), "state")).intValue() == 0);
        // Element 0 of objectImages being null shows the images were released on entering the
        // tutorial.
        assertNull("object images are freed", java.lang.reflect.Array.get(g.get("objectImages"), 0));
        g.tap(Game.SELECT);
        assertEquals("the slides", 1, ((Number) MenuTest.field(g.current(), "state")).intValue());
        assertEquals("a1.png", 0x405060, g.emu.frame().getRGB(120, 20) & 0xFFFFFF);
        g.tap(Game.SELECT);
        assertEquals("the next slide, a2.png", 0x506070, g.emu.frame().getRGB(120, 20) & 0xFFFFFF);
        Object box = MenuTest.field(g.current(), "textBox");
        // Four taps are more than needed; scrollLine stops at lines.size() - 2, so a five-line
        // slide stops at 3.
        for (int i = 0; i < 4; i++) {
            g.tap(Game.DOWN);
        }
        int last = ((java.util.Vector<?>) MenuTest.field(box, "lines")).size() - 2;
        assertTrue("a slide of several lines", last > 0);
        assertEquals("down scrolls to the last line and no further", last, ((Number) MenuTest.field(box, "scrollLine")).intValue());
        g.tap(Game.SELECT);
        // SELECT moves to the next slide and resets scrollLine to 0.
        assertEquals("the next slide starts at its top", 0, ((Number) MenuTest.field(box, "scrollLine")).intValue());
        g.tap(Game.SOFT_RIGHT);
        g.await("the game", () -> g.current().getClass().getName().equals("GameCanvas") && g.num("loadStage") == 1);
        assertNotNull("object images are loaded again", java.lang.reflect.Array.get(g.get("objectImages"), 0));
        assertTrue("showing the game opens the pause box", g.num("pauseOpen") != 0);
        g.tap(Game.SELECT); // Continue
        assertEquals(0, g.num("pauseOpen"));
        g.hold(Game.K1, 400);
        // 17600 is the starting heroX checked in NewGameTest; K1 walks toward -x, so a smaller
        // value shows movement.
        assertTrue("the hero walks again", g.num("heroX") < 17600);
    }
}
