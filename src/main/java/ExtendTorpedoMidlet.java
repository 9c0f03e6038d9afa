/*
 * Puts a screen from AdvertTorpedoLi in front of the game. startApp shows it while isStartScreen
 * holds and otherwise falls through to MainClass.startApp. startOriginApp later returns to the
 * game's own screen, which is remembered in originCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends MainClass {
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        // When the remembered screen is the ad screen itself, the game starts directly.
        if (this.originCanvas == this.advSlip) {
            super.startApp();
            return;
        }
        if (current != null && this.originCanvas == null) {
            this.originCanvas = current;
        }
        if (this.advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(this.advSlip);
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        if (this.originCanvas == null) {
            super.startApp();
            this.originCanvas = Display.getDisplay(this).getCurrent();
            // Keeps reading the display until its current screen is no longer the ad screen, and
            // only then keeps it as the screen to return to.
            while (this.originCanvas == this.advSlip) {
                this.originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(this.originCanvas);
        if (!this.originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
