package host;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator 2.0.4 started headless inside the calling JVM (what org.microemu.app.Headless does,
 * but keeping hold of the display so that frames can be saved and keys sent).
 * One per JVM: MicroEmulator keeps its state in statics (DeviceFactory, MIDletBridge, Common.instance).
 */
public final class Emu {

    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final Common common;

    private Emu() {
        forgetPreviousDevice();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
    }

    /**
     * Common.initParams builds a device only while DeviceFactory has none, so a second Emu in the same
     * JVM would keep painting into the first one's display. Destroy and clear the old device first.
     */
    private static void forgetPreviousDevice() {
        if (DeviceFactory.getDevice() == null) {
            return;
        }
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null) {
            try {
                ma.destroyApp(true);
            } catch (Exception ignored) {
                // already destroyed
            }
        }
        DeviceFactory.getDevice().destroy();
        try {
            java.lang.reflect.Field f = DeviceFactory.class.getDeclaredField("device");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Device only: no MIDlet of ours; MicroEmulator's launcher MIDlet is started so that it is the
     * "current MIDlet" (Image.createImage(String) looks resources up through the current MIDlet's class,
     * and with none it asks java.lang.Class, which on JDK 9+ finds nothing on the classpath).
     */
    public static Emu device(String... args) {
        Emu emu = new Emu();
        emu.common.initParams(new ArrayList<>(Arrays.asList(args)), defaultDevice(), J2SEDevice.class);
        emu.common.initMIDlet(false); // no MIDlet named: starts the launcher
        emu.settle();
        return emu;
    }

    /**
     * Device, then the MIDlet named by the last argument (class name or .jar/.jad path), started as
     * Headless would: same flags (--rms memory|file, --appclassloader system|strict|relaxed|delegating, ...).
     */
    public static Emu start(String... args) {
        List<String> list = new ArrayList<>();
        list.add("--rms");
        list.add("memory"); // a later --rms in args wins
        list.addAll(Arrays.asList(args));
        Emu emu = new Emu();
        emu.common.initParams(list, defaultDevice(), J2SEDevice.class);
        emu.common.initMIDlet(true);
        emu.settle(); // Display.setCurrent is queued; let it happen before returning
        return emu;
    }

    private static DeviceEntry defaultDevice() {
        return new DeviceEntry("Large device", null, "org/microemu/device/large/device.xml", true, false);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Raw key code straight to the current Displayable (Canvas.keyPressed/keyReleased), via the event queue. */
    /** A key held down until release(keyCode). */
    public void press(int keyCode) {
        displayAccess().keyPressed(keyCode);
        settle();
    }

    public void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
        settle();
    }

    public void key(int keyCode) {
        DisplayAccess da = displayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
    }

    /**
     * A device button as the Swing window's keyboard/mouse would press it (J2SEInputMethod): soft keys
     * fire the Displayable's Commands unless the Canvas is in full-screen mode, then they arrive as -6/-7.
     */
    public void button(int keyCode) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                im.buttonPressed(b, '\0');
                im.buttonReleased(b, '\0');
                try {
                    Thread.sleep(100); // the release reaches the MIDlet from a 50 ms timer (hasrepeatevents=true)
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no device button with key code " + keyCode);
    }

    /**
     * Waits until the events queued so far (keys, callSerially runnables) have run on the event thread,
     * then for the pending repaint. (DisplayAccess.serviceRepaints alone returns at once when no paint
     * is scheduled yet, so it does not wait for queued key events.)
     */
    public boolean settle() {
        DisplayAccess da = displayAccess();
        if (da == null) {
            return false;
        }
        CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(3, TimeUnit.SECONDS)) {
                return false; // e.g. the MIDlet was destroyed and its event thread is gone
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        da.serviceRepaints();
        return true;
    }

    /** Copy of the last frame painted into the headless display (176x220 for the default device). */
    public BufferedImage frame() {
        settle();
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        if (img == null) {
            return null;
        }
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(img.getImage(), 0, 0, null);
        g.dispose();
        return copy;
    }

    public void screenshot(File png) throws IOException {
        BufferedImage f = frame();
        if (f == null) {
            throw new IOException("nothing painted yet");
        }
        ImageIO.write(f, "png", png);
    }

    /** Polls until the condition holds (e.g. a MIDlet thread has set a Displayable), at most ms. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public void destroy() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null) {
            try {
                ma.destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
