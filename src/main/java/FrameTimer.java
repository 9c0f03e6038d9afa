/*
 * Shows a running frame count: run repaints, adds one to frameCount and queues itself again with
 * callSerially, so it repeats; paint writes the number in white on a 50 by 50 black square.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class FrameTimer extends Canvas implements Runnable {
    static int frameCount = 0;

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 50, 50);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("").append(frameCount).toString(), 0, 0, 20);
    }

    public final void run() {
        repaint();
        frameCount++;
        Display.getDisplay(MainClass.instance).callSerially(this);
    }
}
