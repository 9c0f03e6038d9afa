package host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

/**
 * The game started in MicroEmulator (Emu) from target/classes, played through its keys. The game's
 * classes live in MicroEmulator's class loader, so their fields are read by reflection.
 */
public final class Game {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2;
    /** Keypad codes: 1 walks -x (up-left), 9 +x (down-right), 3 -y (up-right), 7 +y (down-left). */
    public static final int K1 = 49, K3 = 51, K5 = 53, K7 = 55, K9 = 57, K0 = 48;

    public final Emu emu;

    private Game(Emu emu) {
        this.emu = emu;
    }

    /** Emulator arguments (e.g. "--rms", "file"), then the MIDlet class. */
    public static Game start(String... args) {
        List<String> list = new ArrayList<>(Arrays.asList(args));
        list.add("ExtendTorpedoMidlet");
        return new Game(Emu.start(list.toArray(new String[0])));
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return emu.midlet().getClass().getClassLoader().loadClass(name);
    }

    private Field field(String name) throws Exception {
        String cls = name.contains(".") ? name.substring(0, name.indexOf('.')) : "GameCanvas";
        Field f = type(cls).getDeclaredField(name.substring(name.indexOf('.') + 1));
        f.setAccessible(true);
        return f;
    }

    private Object owner(Field f) throws Exception {
        if (Modifier.isStatic(f.getModifiers())) {
            return null;
        }
        Object main = type("MainClass").getField("instance").get(null);
        return f.getDeclaringClass().getName().equals("MainClass") ? main : main.getClass().getField("gameCanvas").get(main);
    }

    /** A field of GameCanvas, or "Class.field"; instance fields of MainClass and of the game canvas. */
    public Object get(String name) {
        try {
            Field f = field(name);
            return f.get(owner(f));
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public int num(String array, int index) {
        return ((Number) java.lang.reflect.Array.get(get(array), index)).intValue();
    }

    /** A member of element index of a GameCanvas array of objects (items, blocks, actors). */
    public int num(String array, int index, String member) {
        try {
            Object o = java.lang.reflect.Array.get(get(array), index);
            Field f = o.getClass().getDeclaredField(member);
            f.setAccessible(true);
            return ((Number) f.get(o)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(member, e);
        }
    }

    public void set(String name, Object value) {
        try {
            Field f = field(name);
            f.set(owner(f), value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public Displayable current() {
        return emu.current();
    }

    public boolean until(BooleanSupplier condition, long ms) {
        try {
            return emu.waitFor(condition, ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void await(String what, BooleanSupplier condition) {
        if (!until(condition, 15000)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key pressed for a few frames, then released. */
    public void tap(int key) {
        emu.press(key);
        sleep(200);
        emu.release(key);
        sleep(200);
    }

    public void hold(int key, long ms) {
        emu.press(key);
        sleep(ms);
        emu.release(key);
        sleep(200);
    }

    /** From the start: past the ad stand-in, the logos and the music prompt (left soft key: music on). */
    public Game toMenu(boolean music) {
        await("the ad stand-in", () -> current() != null && current().getClass().getName().equals("AdvertTorpedoLi"));
        tap(SELECT);
        await("the music prompt", () -> num("gameState") == 6 && num("introTimer") >= 20);
        tap(music ? SOFT_LEFT : SOFT_RIGHT);
        await("the title menu", () -> num("gameState") == 1);
        return this;
    }

    /** Menu entry, then the select key. */
    public void choose(int entry) {
        while (num("menuSelection") != entry) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    /** From the menu: New game (0) or Continue (1), past the story and the start screen, into play. */
    public Game play(int entry) {
        choose(entry);
        await("the story", () -> current().getClass().getName().equals("IntroCanvas"));
        tap(SOFT_RIGHT);
        tap(SELECT);
        await("the first room", () -> num("gameState") == 4 && num("loadStage") == 1 && num("currentRoom") != 32767);
        return this;
    }

    /** Walks along x with 1/9, then along y with 3/7, to about the given world point. */
    public void walkTo(int x, int y) {
        walk("heroX", x, K1, K9);
        walk("heroY", y, K3, K7);
    }

    /** Holds a walking key until the hero is in the room. */
    public void walkInto(int key, int room) {
        emu.press(key);
        until(() -> num("currentRoom") == room, 8000);
        emu.release(key);
        sleep(250);
    }

    /** Walks to the centres of cells given as row, col pairs, along y first, then x. */
    public void route(int... rowCol) {
        for (int i = 0; i < rowCol.length; i += 2) {
            walkToYX(centre(rowCol[i + 1]), centre(rowCol[i]));
        }
    }

    /** The same, along y first. */
    public void walkToYX(int x, int y) {
        walk("heroY", y, K3, K7);
        walk("heroX", x, K1, K9);
    }

    private void walk(String axis, int target, int minus, int plus) {
        if (Math.abs(num(axis) - target) < 320) {
            return;
        }
        int key = num(axis) > target ? minus : plus;
        emu.press(key);
        until(() -> key == minus ? num(axis) <= target + 160 : num(axis) >= target - 160, 8000);
        emu.release(key);
        sleep(250);
    }

    /** Waits until no message is shown. */
    public void messageGone() {
        await("the message to end", () -> num("messageId") == 127);
        sleep(200);
    }

    /** The centre of cell (row, col) in world units. */
    public static int centre(int rowOrCol) {
        return rowOrCol * 2816 + 1408;
    }

    public void stop() {
        emu.destroy();
    }
}
