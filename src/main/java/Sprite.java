import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Frames cut from images, drawn by GameCanvas.drawSprite. A path ending in '*' loads nothing: each
 * frame is the file imagePath + index + ".png", loaded when drawn. A path ending in '+' loads
 * base0.png, base1.png and so on until one is missing; frames run on from one image into the
 * next. Any other path is one image. frameInfo is MainClass.buildSliceTable of the size table.
 */
public final class Sprite {
    public Image[] images;
    public String imagePath;
    public boolean loadOnDemand;
    public boolean columnMajor;
    public short[] frameInfo;
    public short[] flags;

    public Sprite(Sprite parent, String path, int frameCount, int unused, short[] widths, short[] flags, byte layout, short[] sizes) {
        this.flags = flags;
        this.columnMajor = layout != 0;
        int last = path.length() - 1;
        if (path.charAt(last) == '*') {
            this.loadOnDemand = true;
            this.imagePath = path.substring(0, last);
            return;
        }
        Vector loaded = new Vector();
        try {
            if (path.charAt(last) == '+') {
                for (int i = 0; ; i++) {
                    loaded.addElement(Image.createImage(new StringBuffer().append(path.substring(0, last)).append(i).append(".png").toString()));
                }
            }
            loaded.addElement(Image.createImage(path));
        } catch (IOException e) {
            // a '+' sequence ends at the first missing file
        }
        this.images = new Image[loaded.size()];
        loaded.copyInto(this.images);
        this.frameInfo = MainClass.buildSliceTable(sizes, frameCount, this.images.length > 0 ? this.images[0] : null);
    }
}
