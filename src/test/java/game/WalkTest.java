package game;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Game;

/** Issue 5: walking, its animation and idle pose, walls, a corner, a step down and a door. */
public class WalkTest {

    @Test
    public void walkWallsCornerStepAndDoor() {
        Game g = Game.start().toMenu(false).play(0);
        // room 32, entry 19 at cell (2,6), facing 1
        g.emu.press(Game.K1);
        java.util.Set<Integer> frames = new java.util.HashSet<>();
        for (int i = 0; i < 12; i++) {
            frames.add(g.num("heroSpriteFrame"));
            g.sleep(80);
        }
        assertEquals("walking", 6, g.num("heroState"));
        g.emu.release(Game.K1);
        assertTrue("the walk animation", frames.size() >= 2);
        g.await("the idle pose", () -> g.num("heroState") == 7);
        assertEquals(0, g.num("heroSpriteFrame"));

        // the north wall (row 0) stops the hero; beside the door column he slides towards it
        g.walkTo(11264, 6336);
        int x = g.num("heroX");
        g.hold(Game.K3, 2500);
        assertTrue("the wall stops him in row 1", g.num("heroY") >= 2816 && g.num("heroY") < 5632);
        assertTrue("he slides past the corner", g.num("heroX") > x);

        // onto the slab (2 units) and down its far side
        g.route(3, 2);
        g.emu.press(Game.K9);
        g.await("on the slab", () -> g.num("heroZ") == 2816);
        g.await("falling", () -> g.num("onGround") == 0);
        g.await("down again", () -> g.num("heroZ") == 0 && g.num("onGround") == 1);
        g.emu.release(Game.K9);

        g.route(2, 5);
        g.walkInto(Game.K9, 33);
        assertEquals("room 33 at entry 1", 2, g.num("heroY") / 2816);
        assertEquals(1, g.num("heroX") / 2816);
        assertEquals(2, g.num("facing"));
    }
}
