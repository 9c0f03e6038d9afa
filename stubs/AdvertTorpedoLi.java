import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK, which can't be had: no advert is fetched or shown. Its one screen is
 * blank; the first key press leaves it and hands back to the game through
 * ExtendTorpedoMidlet.startOriginApp, from a thread of its own because startOriginApp waits for
 * the display's current screen to change.
 */
public class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance;
    private final MIDlet midlet;
    private boolean dismissed;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    public boolean isStartScreen() {
        return !this.dismissed;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        if (this.dismissed) {
            return;
        }
        this.dismissed = true;
        new Thread() {
            public void run() {
                ((ExtendTorpedoMidlet) midlet).startOriginApp();
            }
        }.start();
    }
}
