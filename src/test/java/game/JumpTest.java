package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 5: a jump gets the hero onto a low wall that walking can't climb. */
public class JumpTest {

    @Test
    public void jumpOntoTheLowWall() {
        Game g = Game.start().toMenu(false).play(0);
        g.walkInto(Game.K9, 33);
        g.route(5, 1, 5, 4);
        g.hold(Game.K9, 1000);
        assertEquals("the low wall (4 units) stops walking", 44, g.num("currentPos"));
        g.tap(Game.SELECT);
        assertEquals("jumping", 5, g.num("heroState"));
        g.await("on the wall", () -> g.num("currentPos") == 45 && g.num("heroZ") == 4 * 1408 && g.num("onGround") == 1);
        g.await("landed", () -> g.num("heroState") == 7);
    }
}
