/*
 * Runs the intro before play: a story screen with a scrolling text box, a prompt offering a
 * tutorial, tutorial slides that pair an image with text, and a start screen. The state field
 * picks which one paint draws. keyPressed only records lastKey and repaints, and each draw method
 * then acts on that key: it changes state, or it hands the display back to the GameCanvas with
 * gameLoopRunning set. background caches one image at a time, and setting it to null makes the
 * next paint load another.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends Canvas {
    int screenWidth;
    int screenHeight;
    GameCanvas parentCanvas;
    ResourceLoader textBox;
    /**
     * System face, plain style, small size, in MIDP Font constants.
     */
    static final Font font = Font.getFont(0, 0, 8);
    /**
     * Width of one CJK character; drawRightKey uses twice this to fit a two-character label
     * against the right edge.
     */
    static int charWidth = font.stringWidth("她");
    static int fontHeight = font.getHeight();
    /**
     * Shared by all screens; null tells the next draw to load the image it needs, and exits set it
     * to null so the old image can be collected.
     */
    static Image background = null;
    /**
     * -1 is the story, 0 the tutorial prompt, 1 the slides, and any other value the start screen.
     */
    int state = -1;
    /**
     * One row per slide, listing the numbers of /filmation/a<n>.png images. Rows with more than
     * one entry switch image by nextPressCount. There must be at least as many rows as slides.
     */
    int[][] slideImages = new int[][]{new int[]{1, 3}, new int[]{2, 4}, new int[]{0}, new int[]{4, 5, 6}};
    String[] slides = new String[]{"向前推动箱子每次一个格子", "推动冰块一直滑动前行遇到障碍物自动停止前进", "遇到矮墙可以跳起跃过，游戏里会有一些道具用以解开谜题，例如钥匙对应锁住的门“0“键使用钥匙", "机关陷阱都有相对应的破解方式 需要细心的推理来找到破解的方法"};
    String story = "是谁打造的古墓？ 是谁开凿的房间？ 又是谁留下的钥匙？当林克睁开眼睛，发现自己已经置身于古幕之中。是谁把他带进古幕？怎样才能离开这里？古幕的主人是谁？石台上残缺的肢体又是谁的？无数迷团捆饶着林克。此时一个声音传入林克脑海之中：“用你的智慧补完这具尸体，作为交换我将告诉你一切……”扑朔迷离的故事即将展开！";
    /**
     * Static, so these survive between instances; the constructor resets scrolledLines and
     * imageIndex but not slideIndex.
     */
    static int scrolledLines = 0;
    static int imageIndex = 0;
    static int slideIndex = 0;
    /**
     * Key code of the last press; -99 means no key and is set on release and after a draw has
     * acted on a key.
     */
    static int lastKey;
    /**
     * Counts -6 presses during the slides and chooses which image a slide with several images
     * shows.
     */
    int nextPressCount;

    public IntroCanvas(GameCanvas gameCanvas) {
        this.parentCanvas = gameCanvas;
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        // Exceptions from full-screen mode or the reset are dropped, and the defaults stay.
        try {
            setFullScreenMode(true);
            resetState();
        } catch (Exception e) {
        }
    }

    private void resetState() throws Exception {
        scrolledLines = 0;
        imageIndex = 0;
        this.nextPressCount = 0;
    }

    protected final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            if (this.state == -1) {
                drawStoryScreen(graphics);
            } else if (this.state == 0) {
                drawTutorialPrompt(graphics);
            } else if (this.state == 1) {
                drawSlide(graphics, this.slides[slideIndex]);
            } else {
                drawStartScreen(graphics);
            }
        } catch (Exception ex) {
            // A drawing exception, such as one from an image that failed to load, is printed and
            // the frame stays as drawn so far.
            ex.printStackTrace();
        }
    }

    private void drawStoryScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // A failed load leaves background null, so the drawImage calls then throw and paint prints
        // the trace.
        if (background == null) {
            try {
                background = Image.createImage("/filmation/cg.png");
            } catch (IOException e) {
            }
        }
        // drawStory clears the screen again and redraws this image at y 10, so that copy is the
        // one that stays visible.
        graphics.drawImage(background, 0, 40, 0);
        drawStory(graphics);
    }

    private void drawTutorialPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawRoundRect(1, 1, this.screenWidth - 3, this.screenHeight - 3, 30, 30);
        graphics.setColor(0, 0, 255);
        graphics.drawRoundRect(10, 10, this.screenWidth - 21, this.screenHeight - 21, 30, 30);
        String prompt = "是否进入演示教学";
        // Centers the text: on a 176-wide screen with a 64-wide string, x = 88 - 32 = 56.
        int textX = this.screenWidth / 2 - font.stringWidth(prompt) / 2;
        int textY = this.screenHeight / 2 - fontHeight / 2;
        graphics.setColor(16777215);
        graphics.drawString(prompt, textX, textY, 0);
        drawLeftKey(graphics, "确定");
        drawRightKey(graphics, "跳过");
        // -6, 53 (Canvas.KEY_NUM5) and -5 accept, matching the left label; -7 skips, matching the
        // right label.
        if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
            this.state = 1;
            // The story text and image are dropped so that the first slide loads its own image.
            this.story = null;
            background = null;
            repaint();
        } else if (lastKey == -7) {
            Display.getDisplay(MainClass.instance).setCurrent(this.parentCanvas);
            // Like the other exits to the game, this sets blankScreenPending to 2 and
            // gameLoopRunning to true.
            GameCanvas.blankScreenPending = 2;
            this.state = -1;
            lastKey = -99;
            GameCanvas.gameLoopRunning = true;
            background = null;
            repaint();
        }
    }

    private void drawStartScreen(Graphics graphics) {
        // When GameCanvas.verifyChecksum8 returns true, this screen draws nothing and ignores
        // keys.
        if (GameCanvas.verifyChecksum8()) {
            return;
        }
        if (background == null) {
            try {
                background = Image.createImage("/filmation/ui.png");
            } catch (IOException e) {
            }
        }
        // Anchor 3 is HCENTER | VCENTER, so the image is centered on the screen.
        graphics.drawImage(background, this.screenWidth / 2, this.screenHeight / 2, 3);
        String prompt = "开始旅程...";
        int textX = this.screenWidth / 2 - font.stringWidth(prompt) / 2;
        int textY = this.screenHeight / 2 - fontHeight / 2;
        graphics.setColor(16777215);
        graphics.drawString(prompt, textX, textY, 0);
        drawLeftKey(graphics, "确定");
        if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
            this.state = -1;
            GameCanvas.blankScreenPending = 2;
            Display.getDisplay(MainClass.instance).setCurrent(MainClass.instance.gameCanvas);
            GameCanvas.gameLoopRunning = true;
            background = null;
            // Unlike the prompt's skip, this exit also sets nextGameState to 4 and leaves lastKey
            // as it is.
            GameCanvas.nextGameState = 4;
        }
    }

    protected final void keyPressed(int key) {
        lastKey = key;
        // Only a -6 press during the slides is counted, and the count grows before the repaint so
        // drawSlide sees it.
        if (this.state == 1 && key == -6) {
            this.nextPressCount++;
        }
        repaint();
    }

    private void drawLeftKey(Graphics g, String label) {
        g.setColor(16777215);
        // Left-aligned, one pixel above the bottom edge; anchor 0 is treated as TOP | LEFT.
        g.drawString(label, 1, (this.screenHeight - fontHeight) - 1, 0);
    }

    private void drawRightKey(Graphics g, String label) {
        // -1 sets all 24 colour bits, so this is white, the same as 16777215.
        g.setColor(-1);
        g.drawString(label, (this.screenWidth - (charWidth * 2)) - 1, (this.screenHeight - fontHeight) - 1, 0);
    }

    protected final void keyReleased(int key) {
        // A key released before the next paint is never acted on, because the draw methods read
        // only lastKey.
        lastKey = -99;
    }

    private void drawSlide(Graphics graphics, String text) {
        int textTop;
        if (this.slideImages[slideIndex].length > 1) {
            int shown = imageIndex;
            // nextPressCount 0–4 picks the first image and 5–8 the second. It resets at 8.
            if (this.nextPressCount <= 4) {
                imageIndex = 0;
            } else if (this.nextPressCount > 4 && this.nextPressCount <= 8) {
                imageIndex = 1;
                if (this.nextPressCount == 8) {
                    this.nextPressCount = 0;
                }
            }
            // A new image is loaded only while background is null.
            if (imageIndex != shown) {
                background = null;
            }
        }
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (background == null) {
            try {
                background = Image.createImage(new StringBuffer().append("/filmation/a").append(this.slideImages[slideIndex][imageIndex]).append(".png").toString());
            } catch (IOException e) {
            }
        }
        graphics.drawImage(background, 0, 0, 0);

        // The text box starts just below the image, so its top depends on the current image's
        // height.
        textTop = background.getHeight();
        drawLeftKey(graphics, "下一节");
        drawRightKey(graphics, "跳过");
        // The box is built once and reused; its text is set again on every paint, so it follows
        // slide changes.
        if (this.textBox == null) {
            this.textBox = new ResourceLoader(10, textTop, this.screenWidth - 20, this.screenHeight - 20, -1, -1, 0, 0, true);
        }
        this.textBox.setText(text);
        this.textBox.draw(graphics);

        // Up (-1, or 50 for key 2) and down (-2, or 56 for key 8) move one line, keeping
        // scrolledLines and the box's scrollLine in step.
        if (lastKey == -1 || lastKey == 50) {
            if (scrolledLines > 0) {
                scrolledLines--;
                this.textBox.scrollLine--;
            }
        } else if (lastKey == -2 || lastKey == 56) {
            // lines holds the text, then its wrapped lines: stop with the last line on top.
            if (scrolledLines < this.textBox.lines.size() - 2) {
                scrolledLines++;
                this.textBox.scrollLine++;
            }
        } else if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
            // Accept moves to the next slide and wraps after the last one: with 4 slides, index 3
            // goes back to 0. Scroll, image and press count then restart.
            if (slideIndex < this.slides.length - 1) {
                slideIndex++;
            } else {
                slideIndex = 0;
            }
            scrolledLines = 0;
            this.textBox.scrollLine = 0;
            background = null;
            imageIndex = 0;
            this.nextPressCount = 0;
        } else if (lastKey == -7) {
            // Skip returns to the game and resets the slide position, scroll, image and press
            // count, so the tutorial opens at slide 0 next time.
            GameCanvas.blankScreenPending = 2;
            Display.getDisplay(MainClass.instance).setCurrent(this.parentCanvas);
            slideIndex = 0;
            GameCanvas.gameLoopRunning = true;
            scrolledLines = 0;
            this.textBox.scrollLine = 0;
            background = null;
            System.gc();
            imageIndex = 0;
            this.nextPressCount = 0;
            this.state = -1;
        }

        // Clearing the key here makes each press act on one paint only.
        lastKey = -99;
    }

    private void drawStory(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(background, 0, 10, 0);
        // Text starts 10 pixels lower than the image's height because the image is drawn at y 10.
        int textTop = background.getHeight() + 10;
        drawRightKey(graphics, "跳过");
        if (this.textBox == null) {
            this.textBox = new ResourceLoader(10, textTop, this.screenWidth - 20, (this.screenHeight - 20) - background.getHeight(), -1, -1, 0, 0, true);
            this.textBox.setText(this.story);
        }
        this.textBox.draw(graphics);

        // Here -1 moves scrollLine forward and -2 moves it back, stopping at 0; each one repaints
        // at once.
        if (lastKey == -1) {
            this.textBox.scrollLine++;
            lastKey = -99;
            repaint();
        } else if (lastKey == -2) {
            if (this.textBox.scrollLine > 0) {
                this.textBox.scrollLine--;
            }
            lastKey = -99;
            repaint();
        } else if (lastKey == -7) {
            // Skipping the story goes straight to the start screen (state 2) and frees the story
            // text, image and text box.
            slideIndex = 0;
            scrolledLines = 0;
            imageIndex = 0;
            this.nextPressCount = 0;
            this.state = 2;
            background = null;
            this.textBox = null;
            this.story = null;
            lastKey = -99;
            repaint();
        }
    }
}
