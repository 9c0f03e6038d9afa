/*
 * Stores one string and draws it wrapped inside a fixed rectangle. setText only stores it. draw
 * rewraps through wrap when no lines exist, when the Graphics font changed, or when the text
 * differs from the copy kept first in lines. It then prints lines from scrollLine on while whole
 * lines still fit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is wrapped to the box width in the Graphics' font, '|' and '\n' start a
 * new line, and draw shows the lines from scrollLine on that fit in the box.
 */
public final class ResourceLoader {
    int scrollLine;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int textColor;
    private String text;
    Vector lines;
    private Font font;

    public ResourceLoader(int x, int y, int width, int height, int textColor, int backColor, int marginX, int marginY, boolean wrapped) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void draw(Graphics g) {
        if (this.text == null) {
            return;
        }
        // The cached text is compared with equals, so setting an equal string again keeps the old
        // wrapping.
        if (this.lines == null || this.font != g.getFont() || !this.text.equals(this.lines.elementAt(0))) {
            wrap(g.getFont());
        }
        int lineHeight = this.font.getHeight();
        g.setColor(this.textColor);
        int top = this.y;
        // Index 0 holds the source text, hence 1 + scrollLine. A line is drawn only if its full
        // height stays inside the box: with height 50 and 12-pixel lines, four lines fit.
        for (int i = 1 + this.scrollLine; i < this.lines.size() && top + lineHeight <= this.y + this.height; i++) {
            g.drawString((String) this.lines.elementAt(i), this.x, top, Graphics.TOP | Graphics.LEFT);
            top += lineHeight;
        }
    }

    // lines holds the text itself first, then its wrapped lines.
    private void wrap(Font f) {
        this.font = f;
        this.lines = new Vector();
        this.lines.addElement(this.text);
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < this.text.length(); i++) {
            char c = this.text.charAt(i);
            if (c == '|' || c == '\n') {
                this.lines.addElement(this.text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            lineWidth += f.charWidth(c);
            // Breaks fall between characters, not at spaces. With width 20 and 7-pixel glyphs, the
            // third glyph makes 21, so the first two form a line and the third starts the next at
            // 7.
            if (lineWidth > this.width) {
                this.lines.addElement(this.text.substring(start, i));
                start = i;
                lineWidth = f.charWidth(c);
            }
        }
        // A text ending in a separator adds no empty last line.
        if (start < this.text.length()) {
            this.lines.addElement(this.text.substring(start));
        }
    }
}
