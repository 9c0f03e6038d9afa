import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game: holds the shared state as statics, picks a screen by gamestate in
 * paintScreen, and builds the per-tile map data in tileData.
 */
public final class GameCanvas extends Canvas
    implements Runnable, GameTables {

    public static byte difficulty;
    public static Sprite charSprite;
    public static byte currentMap;
    public byte transactionTimer;
    public static byte level;
    public static byte chapter;
    public static int score;
    public static byte lives;
    public static byte animFrame2;
    public static byte frameCount2;
    public static byte levelIndex;
    public static byte livesLeft;
    public static byte innerMap;
    public static byte outside;
    public static byte actionCount;
    public static byte heroDirection;
    public static short offsetX;
    public static short offsetY;
    public static short viewX;
    public static short viewY;
    public static short[] tileData;
    public static Sprite deathSprite;
    public static byte[] spriteCels;
    public static byte[] TileTypes;
    private Font font;
    public static Graphics gc;
    public static byte gamestate;
    public static SpriteCell[] items;
    public static Image[] item_images;
    private int key_down;
    public static byte bonusLevel;
    public static byte facing;
    public static int cursorX;
    public static byte cameraMode;
    public static Sprite franken;
    public static short[] playerItems;
    public static int cameraOffset;
    public static byte[] cellInfo;
    public static Image hudImage;
    public static Image face3Image;
    private byte screen_type;
    public static byte bitOffset;
    public static byte lightLevel;
    public static int screenHeight;
    public static int screenWidth;
    public static Sprite inventoryMenu;
    public static Sprite cursorSprite;
    private byte intro_state;
    public static int frameCount;
    public static byte hudVisible;
    static int tickCount;
    static long elapsedTime;
    public boolean databaseReady;
    static Image itemImage;
    static final Font loadingFont;
    static int fontHeight;
    String helpString;
    ResourceLoader helpLoader;
    String aboutMessage;
    int loadStage;
    int fontCount;
    private int tickInterval;

    private void drawLevelSprites(int frame, int x, int y, int lift) {
        if (cameraMode == 8) {
            if (animFrame2 < frameCount2) {
                // Each animFrames row is a list of (frame, dx, dy) triples, one per drawn part.
                for (int part = 0; part < animFrames[animFrame2].length / 3; part++) {
                    byte partFrame = animFrames[animFrame2][part * 3];
                    byte partX = animFrames[animFrame2][part * 3 + 1];
                    byte partY = animFrames[animFrame2][part * 3 + 2];
                    drawFrame(gc, deathSprite, partFrame, x + partX + viewX + offsetX, y + partY + viewY + offsetY - lift, 20, 0);
                }
            }
        } else if (cameraMode == 9 && animFrame2 > 3) {
            if (animFrame2 < frameCount2) {
                // Mode 9 only starts drawing at animFrame2 4, so step counts from 0.
                int step = animFrame2 - 4;
                // Only steps 0..5 draw this part. step >> 1 holds each of the three jointPoints
                // triples for two steps.
                if (step < 6) {
                    byte partFrame = jointPoints[(step >> 1) * 3];
                    byte partX = jointPoints[(step >> 1) * 3 + 1];
                    byte partY = jointPoints[(step >> 1) * 3 + 2];
                    drawFrame(gc, deathSprite, partFrame, x + partX + viewX + offsetX, y + partY + viewY + offsetY - lift, 20, 0);
                }
                // Each side piece moves 628/256, about 2.45 px, per step. Step 2 gives 4 px left
                // here and 4 px right below.
                int leftX = joints[1] - (step * 628 >> 8);
                // Vertical arc: offset = step*(3143 - 314*step) >> 8, subtracted from y. Step 2
                // gives 19 px up, step 5 gives 30 (near the peak), and step 10 gives 0, back at
                // the start height.
                int jointY = joints[2] - (step * (3143 - step * 314) >> 8);
                drawFrame(gc, deathSprite, joints[0], x + leftX + viewX + offsetX, y + jointY + viewY + offsetY - lift, 20, 0);
                int rightX = joints[4] + (step * 628 >> 8);
                drawFrame(gc, deathSprite, joints[3], x + rightX + viewX + offsetX, y + jointY + viewY + offsetY - lift, 20, 0);
            }
        } else {
            short cursorLift = (short) (cursorX >> 8);
            // Cel 1 is used once cameraOffset is more than 3142 above cursorX, otherwise cel 0.
            int cursorCel = (cameraOffset - cursorX) > 3142 ? 1 : 0;
            // A two-entry anchor array is shared by all cels. Otherwise each cel has four entries,
            // with x and y at the first two.
            short anchorX = cursorSprite.anchor.length == 2 ? cursorSprite.anchor[0] : cursorSprite.anchor[(cursorCel * 4) + 0];
            short anchorY = cursorSprite.anchor.length == 2 ? cursorSprite.anchor[1] : cursorSprite.anchor[(cursorCel * 4) + 1];
            drawFrame(gc, cursorSprite, cursorCel, ((x - (anchorX >> 1)) + viewX) + offsetX, (((y - cursorLift) - (anchorY >> 1)) + viewY) + offsetY, 20, 0);
            int transform = 0;
            // Facing 2 always gets transform 2. Facing 1 gets it outside mode 9, and facing 3 gets
            // it only in mode 9.
            if (facing == (byte) 2 || (facing == (byte) 1 && cameraMode != 9)) {
                transform = 2;
            }
            if (facing == (byte) 2 || (facing == (byte) 3 && cameraMode == 9)) {
                transform = 2;
            }
            // Centred on x by the frame width in frameSizes. The bottom edge sits at y + 4, raised
            // by lift.
            drawFrame(gc, franken, frame, ((x - (frameSizes[frame << 1] >> 1)) + viewX) + offsetX, ((((y + 4) - frameSizes[(frame << 1) + 1]) + viewY) + offsetY) - lift, 20, transform);
        }
    }

    private void drawMenu(Graphics graphics) {
        if (difficulty != (byte) 0) {
            int textHeight = font.getHeight() + 0;
            int rowHeight = textHeight + 4;
            // A 160 px box, centred horizontally and centred vertically in the space below the top
            // 27 px.
            int left = (screenWidth - 160) >> 1;
            int top = (((screenHeight - 27) - (rowHeight * 3)) >> 1) + 27;
            graphics.setColor(0);
            graphics.fillRect(left - 1, top - 1, 162, (rowHeight * 3) + 2);
            graphics.setColor(-11184811);
            graphics.fillRect(left, top, 160, rowHeight * 3);
            graphics.setColor(-33024);
            // heroDirection (0..2) picks the highlighted row.
            graphics.fillRect(left, top + (heroDirection * rowHeight), 160, rowHeight);
            graphics.setFont(font);
            graphics.setColor(-1);
            graphics.drawString(readMessage((byte) 0, (byte) 0), screenWidth / 2, top + 2, 17);
            graphics.drawString(readMessage((byte) 3, (byte) 0), screenWidth / 2, (top + 2) + rowHeight, 17);
            graphics.drawString(readMessage((byte) 1, (byte) 0), screenWidth / 2, (top + 2) + (rowHeight << 1), 17);
        }
    }

    private void drawOverlaySprite(byte frame) {
        drawFrame(gc, inventoryMenu, frame, 0, 0, 20, 0);
    }

    private void drawBottomBar(Graphics graphics) {
        graphics.setColor(-11184811);
        // The height expression always comes to 20, the bar height.
        graphics.fillRect(0, screenHeight - 20, screenWidth, screenHeight - (screenHeight - 20));
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 20, screenWidth, 1);
        drawText(readMessage((byte) 10, (byte) 0), screenWidth / 2, (screenHeight - 20) + 3, 1);
    }

    private static void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否开启音乐", screenWidth / 2, (screenHeight / 2) - 8, 17);
        graphics.drawString("是", 2, screenHeight - 2, 36);
        graphics.drawString("否", screenWidth - 2, screenHeight - 2, 40);
    }

    private void drawHelpScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawRoundRect(1, 1, screenWidth - 3, screenHeight - 3, 30, 30);
        graphics.setColor(0, 0, 255);
        graphics.drawRoundRect(10, 10, screenWidth - 21, screenHeight - 21, 30, 30);
        graphics.setColor(16777215);
        graphics.drawString("游戏帮助", screenWidth / 2, 12, 17);
        if (helpLoader == null) {
            // Help and about share this one loader. The text is set again on every paint, and the
            // scroll position carries over between the two screens.
            helpLoader = new ResourceLoader(20, fontHeight + 20, screenWidth - 40, screenHeight - (2 * (fontHeight + 20)), -1, -1, 0, 0, true);
        }
        helpLoader.setText(helpString);
        helpLoader.paint(graphics);
        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
    }

    private void drawInfoScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawRoundRect(1, 1, screenWidth - 3, screenHeight - 3, 30, 30);
        graphics.setColor(0, 0, 255);
        graphics.drawRoundRect(10, 10, screenWidth - 21, screenHeight - 21, 30, 30);
        graphics.setColor(16777215);
        if (helpLoader == null) {
            helpLoader = new ResourceLoader(20, fontHeight + 20, screenWidth - 40, screenHeight - (2 * (fontHeight + 20)), -1, -1, 0, 0, true);
        }
        helpLoader.setText(aboutMessage);
        helpLoader.paint(graphics);
        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
    }

    private synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The draw helpers paint through the static gc, so it must point at this frame's Graphics
        // before any of them run.
        gc = graphics;
        if (gamestate == 6) {
            drawIntro(graphics);
        } else if (gamestate == 1) {
            drawTitle(graphics);
        } else if (gamestate == 9) {
            drawHelpScreen(graphics);
        } else if (gamestate == 7) {
            drawEndScreen(graphics);
        } else if (gamestate == 4) {
            switch (loadStage) {
                case 0:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(0, screenHeight - 30, screenWidth, 10);
                    // The bar width is screenWidth / transactionTimer. For example, 176 / 4 = 44
                    // px. Zero or below draws the full bar and never divides.
                    if (transactionTimer > 0) {
                        graphics.fillRect(0, screenHeight - 30, screenWidth / transactionTimer, 10);
                    } else {
                        graphics.fillRect(0, screenHeight - 30, screenWidth, 10);
                    }
                    String str = "资源加载中...";
                    graphics.setFont(loadingFont);
                    graphics.drawString(str, 0, ((screenHeight - 30) - 2) - fontHeight, 0);
                    return;
                case 1:
                    drawWorld(graphics);
                    return;
                case 2:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-1);
                    graphics.drawString("返回游戏中...", 0, screenHeight - 2, 36);
                    return;
                case 3:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(-1);
                    graphics.drawString("资源加载中...", 0, screenHeight - 2, 36);
                    return;
                default:
                    return;
            }
        } else if (gamestate == 15) {
            drawSoundPrompt(graphics);
        } else if (gamestate == 16) {
            drawInfoScreen(graphics);
        } else if (gamestate == 30) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(itemImage, screenWidth / 2, screenHeight / 2, 3);
        }
    }

    private static void drawHud(Graphics graphics) {
        // Bit 0 of actionCount picks the HUD slot that blinks, and the upper bits count the blinks
        // left. For example, 7 means slot 1 with 3 blinks.
        byte blinkSlot = (byte) (actionCount & 1);
        byte blinks = (byte) (actionCount >> 1);
        int showFirst = 1;
        // Every 4th frame while blinks remain, one blink is used up and the HUD is forced visible.
        if (blinks != (byte) 0 && frameCount % 4 == 0) {
            hudVisible = (byte) 1;
            blinks--;
            actionCount = (byte) (blinkSlot | blinks << 1);
        }
        if (hudVisible != (byte) 0) {
            if (hudImage == null) {
                try {
                    hudImage = Image.createImage("/filmation/r/marcador.png");
                    face3Image = Image.createImage("/filmation/r/mface.png");
                } catch (IOException e) {
                }
            }
            gc.drawImage(hudImage, screenWidth / 2, 0, 17);
            int faceX = 80;
            // When the HUD image is wider than the screen, the faces shift left by half the
            // overflow to stay on the image.
            if (hudImage.getWidth() > screenWidth) {
                faceX = 80 - (hudImage.getWidth() - screenWidth) / 2;
            }
            // Faces are drawn 30 px apart, counting down from 3. With bonusLevel 2 the leftmost
            // place stays empty.
            for (int face = 3; face > 0; face--) {
                if (face <= bonusLevel) {
                    gc.drawImage(face3Image, faceX, 5, 20);
                }
                faceX += 30;
            }
            // The clip limits the first item to its box. Items are centred on (18, 13), and on
            // (151, 13) for the second.
            graphics.setClip(4, 4, 28, 19);
            // Short.MAX_VALUE marks an empty item slot.
            if (playerItems[0] != Short.MAX_VALUE) {
                // The selected slot is hidden on even blink counts, which makes it flash.
                if (blinks != (byte) 0 && blinkSlot == (byte) 0 && blinks % 2 == 0) {
                    showFirst = 0;
                }
                if (showFirst == 1) {
                    int image = items[playerItems[0]].direction & 127;
                    if (item_images[image] == null) {
                        try {
                            item_images[image] = Image.createImage(new StringBuffer().append("/filmation/r/obj/").append(image).append(".png").toString());
                        } catch (IOException e2) {
                        }
                    }
                    graphics.drawImage(item_images[image], 18 - (item_images[image].getWidth() >> 1), 13 - (item_images[image].getHeight() >> 1), 20);
                    if (blinks <= (byte) 0) {
                        item_images[image] = null;
                    }
                }
            }
            graphics.setClip(130, 4, 42, 19);
            int showSecond = 1;
            if (playerItems[1] != Short.MAX_VALUE) {
                if (blinks != (byte) 0 && blinkSlot == (byte) 1 && blinks % 2 == 0) {
                    showSecond = 0;
                }
                if (showSecond == 1) {
                    int image = items[playerItems[1]].direction & 127;
                    if (item_images[image] == null) {
                        try {
                            item_images[image] = Image.createImage(new StringBuffer().append("/filmation/r/obj/").append(image).append(".png").toString());
                        } catch (IOException e3) {
                        }
                    }
                    graphics.drawImage(item_images[image], 151 - (item_images[image].getWidth() >> 1), 13 - (item_images[image].getHeight() >> 1), 20);
                }
            }
            // The HUD is drawn again only when something sets hudVisible again.
            hudVisible = (byte) 0;
            // With no blinks left, the HUD images are released. They are loaded again on the next
            // HUD draw.
            if (blinks <= (byte) 0) {
                hudImage = null;
                face3Image = null;
            }
        }
    }

    private void drawEndScreen(Graphics graphics) {
        drawOverlaySprite((byte) 1);
        drawBottomBar(graphics);
    }

    private void playSound(String str) {
        // Music plays only when all three conditions hold.
        if (MainClass.instance.hiScoreTop == 1 && difficulty == (byte) 0 && databaseReady) {
            MainClass.playMidi(str);
        }
    }

    /**
     * Starts a new vibration only after the previous duration plus 50 ms has passed. Durations
     * below 150 ms are raised to 150.
     */
    private static void vibrate2(int duration) {
        if (MainClass.instance.hiScoreCount == 1 && difficulty == (byte) 0) {
            if (nowMillis() - elapsedTime >= ((long) (tickCount + 50))) {
                if (duration < 150) {
                    duration = 150;
                }
                try {
                    elapsedTime = nowMillis();
                    tickCount = duration;
                    Display.getDisplay(MainClass.instance).vibrate(1000);
                } catch (IllegalStateException e) {
                    // On failure the stored duration is cleared and any running vibration is
                    // stopped.
                    tickCount = 0;
                    Display.getDisplay(MainClass.instance).vibrate(0);
                }
            }
        }
    }

    /**
     * Bitmap text: glyph = byte - 32, and the advance comes from charWidths. Bytes are indexed by
     * character position, so only single-byte characters line up.
     */
    private void drawText(String str, int x, int y, int anchor) {
        byte[] bytes = str.getBytes();
        int measureText = measureText(str);
        // Graphics.RIGHT (8) and HCENTER (1) shift x by the whole or half of the measured width.
        if ((anchor & 9) == 8) {
            x -= measureText;
        }
        if ((anchor & 9) == 1) {
            x -= measureText / 2;
        }
        for (int index = 0; index < str.length(); index++) {
            if (x > -10 || x < screenWidth) {
                // Without the font sprite, the first fontCount item images are released and the
                // game switches to state 30, a full-screen image. The text is not drawn.
                if (charSprite == null) {
                    gamestate = 30;
                    for (int image = 0; image < fontCount; image++) {
                        item_images[image] = null;
                    }
                    try {
                        itemImage = Image.createImage("/filmation/r/screens1.png");
                    } catch (IOException e) {
                    }
                    return;
                }
                if (charSprite.flags[0] == 4) {
                    drawFrameAt(gc, charSprite, bytes[index] - 32, 1, x, y, 20, 0);
                } else {
                    drawFrameAt(gc, charSprite, bytes[index] - 32, 0, x, y, 20, 0);
                }
            }
            x += charWidths[bytes[index] - 32];
        }
    }

    /**
     * Merges one layer of a cell into its four tiles: the layer ids, the base bits, and each
     * corner's height.
     */
    private static void setTileLight(int cellIndex, byte flat) {
        short tileAttribute = getTileAttribute(cellIndex);
        // a cell covers a 2x2 block of tiles, five shorts per tile
        int tile = ((cellInfo[(cellIndex * 3) + 1] / 8) * 16 + (cellInfo[(cellIndex * 3) + 1] % 8)) * 2;
        // The first layer goes to slot 1 with shift 8. If slot 1 is already taken it goes to slot
        // 2 with shift 0. setTileFlag and setTileCount reuse the lightLevel left here, so for the
        // same cell they must run after this.
        bitOffset = (byte) 1;
        lightLevel = (byte) 8;
        if (tileData[(tile * 5) + bitOffset] != 0) {
            bitOffset = (byte) 2;
            lightLevel = (byte) 0;
        }
        // Byte.MAX_VALUE in byte 1 means no id for this layer. Otherwise the id + 1 goes in the
        // low byte, so a stored 0 means empty.
        if (TileTypes[(tileAttribute * 4) + 1] != Byte.MAX_VALUE) {
            short value = (short) (((short) (TileTypes[(tileAttribute * 4) + 1] + 1)) & 0xff);
            tileData[(tile * 5) + bitOffset] = value;
            tileData[((tile + 1) * 5) + bitOffset] = value;
            tileData[((tile + 16) * 5) + bitOffset] = value;
            tileData[((tile + 1 + 16) * 5) + bitOffset] = value;
        }
        short high = (short) (TileTypes[(tileAttribute * 4) + 0] << 8);
        tileData[(tile * 5) + bitOffset] |= high;
        tileData[((tile + 1) * 5) + bitOffset] |= high;
        tileData[((tile + 16) * 5) + bitOffset] |= high;
        tileData[((tile + 1 + 16) * 5) + bitOffset] |= high;
        // The high nibble of cellInfo byte 2 is the base height in units of 1408.
        short base = (short) ((cellInfo[(cellIndex * 3) + 2] >> 4) & 15);
        tileData[(tile * 5) + 3] |= (short) (base << lightLevel);
        tileData[((tile + 1) * 5) + 3] |= (short) (base << lightLevel);
        tileData[((tile + 16) * 5) + 3] |= (short) (base << lightLevel);
        tileData[((tile + 1 + 16) * 5) + 3] |= (short) (base << lightLevel);
        // Each nibble of TileTypes bytes 2 and 3 is one corner's height above the base. For
        // example, base 2 and nibble 3 give 5 * 1408 = 7040.
        short height0 = (short) ((((TileTypes[(tileAttribute * 4) + 2] >> 4) & 15) + base) * 1408);
        short height1 = (short) (((TileTypes[(tileAttribute * 4) + 2] & 15) + base) * 1408);
        short height2 = (short) ((((TileTypes[(tileAttribute * 4) + 3] >> 4) & 15) + base) * 1408);
        short height3 = (short) (((TileTypes[(tileAttribute * 4) + 3] & 15) + base) * 1408);
        // flat 1 puts all four corners at the base height and ignores the nibbles.
        if (flat == (byte) 1) {
            height0 = (short) (base * 1408);
            height1 = (short) (base * 1408);
            height2 = (short) (base * 1408);
            height3 = (short) (base * 1408);
        }
        // A height only ever rises here, so a lower layer never cuts a taller one already stored.
        if (tileData[tile * 5] < height0) {
            tileData[tile * 5] = height0;
        }
        if (tileData[(tile + 1) * 5] < height1) {
            tileData[(tile + 1) * 5] = height1;
        }
        if (tileData[(tile + 16) * 5] < height2) {
            tileData[(tile + 16) * 5] = height2;
        }
        if (tileData[(tile + 1 + 16) * 5] < height3) {
            tileData[(tile + 1 + 16) * 5] = height3;
        }
    }

    private static void setTileFlag(int cellIndex) {
        // Same cell to tile mapping as setTileLight. Position value 10 gives row 1, column 2, so
        // tile (16 + 2) * 2 = 36, covering tiles 36, 37, 52 and 53.
        int tile = ((cellInfo[(cellIndex * 3) + 1] / 8) * 16 + (cellInfo[(cellIndex * 3) + 1] % 8)) * 2;
        tileData[(tile * 5) + 4] |= (short) (12 << lightLevel);
        tileData[((tile + 1) * 5) + 4] |= (short) (12 << lightLevel);
        tileData[((tile + 16) * 5) + 4] |= (short) (12 << lightLevel);
        tileData[((tile + 1 + 16) * 5) + 4] |= (short) (12 << lightLevel);
    }

    private static void setTileCount(int cellIndex) {
        short tileAttribute = getTileAttribute(cellIndex);
        int tile = ((cellInfo[(cellIndex * 3) + 1] / 8) * 16 + (cellInfo[(cellIndex * 3) + 1] % 8)) * 2;
        // Byte 2 of the tile type minus one is ORed in with the current lightLevel shift.
        int count = TileTypes[(tileAttribute * 4) + 2] - 1;
        tileData[(tile * 5) + 4] |= (short) (count << lightLevel);
        tileData[((tile + 1) * 5) + 4] |= (short) (count << lightLevel);
        tileData[((tile + 16) * 5) + 4] |= (short) (count << lightLevel);
        tileData[((tile + 1 + 16) * 5) + 4] |= (short) (count << lightLevel);
    }

    private void handleHelpKeys() {
        // Key code -7 leaves help and resets the scroll, so the next visit starts at the top.
        if (key_down == -7) {
            screen_type = (byte) 1;
            intro_state = (byte) 0;
            key_down = 0;
            helpLoader.scrollOffset = 0;
            return;
        }
        if (key_down == 50) {// up, number 2
            // Scrolling up stops at 0. Scrolling down has no limit here.
            if (helpLoader != null && helpLoader.scrollOffset > 0) {
                helpLoader.scrollOffset--;
            }
            key_down = 0;
            return;
        }
        if (key_down == 56) {// down, number 8
            if (helpLoader != null) {
                helpLoader.scrollOffset++;
            }
            key_down = 0;
        }
    }

    /**
     * Resets a cell's four tiles. Fields are assigned, not ORed, so this must run before
     * setTileLight, setTileFlag or setTileCount for the same cell.
     */
    private static void setTileTypes(int cellIndex) {
        short tileAttribute = getTileAttribute(cellIndex);
        short frontId = (short) TileTypes[(tileAttribute * 4) + 0];
        short backId = (short) TileTypes[(tileAttribute * 4) + 1];
        byte subType = (byte) (TileTypes[(tileAttribute * 4) + 2] & Byte.MAX_VALUE);
        short ref = (short) ((backId << 8) | subType);
        // The spriteCels list holds up to 20 triples and ends at the first entry starting with
        // Byte.MAX_VALUE. A match stores -(slot + 1), giving -1..-20, which tells it apart from
        // the packed backId << 8 | subType value.
        for (int slot = 0; slot < 20 && spriteCels[(slot * 3) + 0] != Byte.MAX_VALUE; slot++) {
            if (spriteCels[(slot * 3) + 0] == frontId && spriteCels[(slot * 3) + 1] == backId && (spriteCels[(slot * 3) + 2] & Byte.MAX_VALUE) == subType) {
                ref = (short) (-(slot + 1));
                break;
            }
        }
        int tile = ((cellInfo[(cellIndex * 3) + 1] / 8) * 16 + (cellInfo[(cellIndex * 3) + 1] % 8)) * 2;
        short height = (short) (((cellInfo[(cellIndex * 3) + 2] >> 4) & 15) * 1408);
        byte dir = types_to_dirs[cellInfo[(cellIndex * 3) + 1]];
        // Bit 0 of byte 3 selects the second direction table.
        if ((TileTypes[(tileAttribute * 4) + 3] & 1) != 0) {
            dir = types_to_dirs2[cellInfo[(cellIndex * 3) + 1]];
        }
        // Bits 128, 64, 32 and 16 of byte 3 mark the top-left, top-right, bottom-left and
        // bottom-right tiles as solid. An empty tile gets height Short.MAX_VALUE and 512 in slot
        // 1.
        if ((TileTypes[(tileAttribute * 4) + 3] & 128) != 0) {
            tileData[tile * 5] = height;
            tileData[(tile * 5) + 1] = (short) (frontId << 8);
            tileData[(tile * 5) + 3] = (short) dir;
            tileData[(tile * 5) + 4] = ref;
        } else {
            tileData[tile * 5] = Short.MAX_VALUE;
            tileData[(tile * 5) + 1] = 512;
        }
        if ((TileTypes[(tileAttribute * 4) + 3] & 64) != 0) {
            tileData[(tile + 1) * 5] = height;
            tileData[((tile + 1) * 5) + 1] = (short) (frontId << 8);
            tileData[((tile + 1) * 5) + 3] = (short) dir;
            tileData[((tile + 1) * 5) + 4] = ref;
        } else {
            tileData[(tile + 1) * 5] = Short.MAX_VALUE;
            tileData[((tile + 1) * 5) + 1] = 512;
        }
        if ((TileTypes[(tileAttribute * 4) + 3] & 32) != 0) {
            tileData[(tile + 16) * 5] = height;
            tileData[((tile + 16) * 5) + 1] = (short) (frontId << 8);
            tileData[((tile + 16) * 5) + 3] = (short) dir;
            tileData[((tile + 16) * 5) + 4] = ref;
        } else {
            tileData[(tile + 16) * 5] = Short.MAX_VALUE;
            tileData[((tile + 16) * 5) + 1] = 512;
        }
        if ((TileTypes[(tileAttribute * 4) + 3] & 16) != 0) {
            tileData[(tile + 1 + 16) * 5] = height;
            tileData[((tile + 1 + 16) * 5) + 1] = (short) (frontId << 8);
            tileData[((tile + 1 + 16) * 5) + 3] = (short) dir;
            tileData[((tile + 1 + 16) * 5) + 4] = ref;
            return;
        }
        tileData[(tile + 1 + 16) * 5] = Short.MAX_VALUE;
        tileData[((tile + 1 + 16) * 5) + 1] = 512;
    }
}
