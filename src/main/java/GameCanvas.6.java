import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {

    // Constants
    private static final int COL_BLACK = 0x00000000;
    private static final int COL_WHITE = 0x00ffffff;
    private static final int HUD_HEIGHT = 27;
    /**
     * Each render record is six ints: type, x, y (the sort key), height, frame and cell;
     * drawCommands and costTable are indexed as record * DRAW_RECORD_SIZE + field.
     */
    private static final int DRAW_RECORD_SIZE = 6;
    static final Font defaultFont;

    // Sprite resources
    public static Sprite extraSprite, actorList, deathSprite, actorSprite, cursorSprite;
    static Image itemIcon, arrowImage, fontImage, coinIcon, digit1Image;
    public static Image[] objectImages;
    public static Graphics screenGraphics;

    // Background & tile data
    public static byte[] backgroundData, decodeIndex;
    private Image logo;
    private int retryCount = 0;

    // Render list
    public static byte drawCount, drawCountCopy;
    public static int[] drawCommands, costTable;
    public static Image[] tileImages;

    // Game state flags
    public static byte difficulty;
    public static byte chapter;
    public byte blinkCount;
    public static byte flagF;
    public static int pointCount;
    public static byte levelIndex;
    public static byte lives;
    public static byte animFrame2;
    public static byte frameCount2;
    public static byte animFrame;
    public static byte animIndex;
    public static byte bonusLives;
    public static byte holdTimer;
    public static byte messageId;
    public static byte flashing;
    public static byte hudVisible;
    public static int phase;
    public static int verticalAdjust;
    public static byte bulletCount;

    // Screen measurements
    public static int screenWidth, screenHeight;

    // Hero state
    public static byte actorCount;
    public static short heroIndex, currentPos, attackValue;
    public static int cameraX, cameraY, cameraOffset;

    // Room data
    public static Actor[] actors;
    public static Block[] blocks;
    public static short[] tileData;
    public static byte[] encodedKeys;
    public static byte[] heroSlots;
    public static short currentRoom;

    // Encoded strings, decoded one per splash frame
    private static String[] strings;
    private long byteCount;

    // Soft key codes
    private static final int KEY_SOFT1 = -6;
    private static final int KEY_SOFT2 = -7;

    // Pending key input
    private int pendingKey;

    // Selection menu state
    private byte introState;
    private static int cursor;

    // Game scroll offsets
    public static short offsetX, offsetY, viewX, viewY, energy;

    // Camera / game-loop timing
    public static short cursorX, cursorY, ammoCount;
    private byte introByte;
    private static int labelX, labelY;
    public static int frameCount;

    // Intro flow
    public boolean introDone;
    int scrollOffset;

    /**
     * Builds this frame's painting order. When drawCount matches the last sorted count, the cached
     * order in costTable is copied back instead of sorting again. Room 32 slot overlays, blocks,
     * actors and the hero are then appended or inserted after the cached prefix.
     */
    private void buildDrawList() {
        if (drawCount != drawCountCopy) {
            if (drawCount > 1) {
                // bubble sort the records into painting order
                for (int pass = 0; pass < drawCount; pass++) {
                    boolean swapped = false;
                    for (int i = 0; i < drawCount - 1; i++) {
                        if (needsSwap(i)) {
                            swapped = true;
                            for (int k = 0; k < DRAW_RECORD_SIZE; k++) {
                                int tmp = drawCommands[i * DRAW_RECORD_SIZE + k];
                                drawCommands[i * DRAW_RECORD_SIZE + k] = drawCommands[(i + 1) * DRAW_RECORD_SIZE + k];
                                drawCommands[(i + 1) * DRAW_RECORD_SIZE + k] = tmp;
                            } // end of for ( k=0...)
                        } // end of if (needsSwap())
                    } // end of for ( i=0...)
                    if (!swapped) break;
                } // end of for ( pass=0...)
            } // end of if (drawCount>1)
            // Only the sorted static prefix is cached, before any per-frame records are added
            // below.
            for (int i = 0; i < drawCount * DRAW_RECORD_SIZE; i++)
                costTable[i] = drawCommands[i];
            drawCountCopy = drawCount;
        } else {
            for (int i = 0; i < drawCountCopy * DRAW_RECORD_SIZE; i++)
                drawCommands[i] = costTable[i];
        } // end of if..else
        if (currentRoom == 32) {
            for (int i = 0; i < 6; i++) {
                // 127 marks an empty slot.
                if (heroSlots[i] == 127) continue;
                int jitter = 0;
                if (flashing == 1) jitter = randomUpTo(1);
                // Type 6 overlays are appended unsorted. canDrawAt always lets the hero go before
                // them, so they paint over everything queued so far.
                drawCommands[drawCount * DRAW_RECORD_SIZE] = 6;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 1] = GameTables.SLOT_POSITIONS[GameTables.SLOT_SET[animFrame]][i * 2] + jitter;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 2] = GameTables.SLOT_POSITIONS[GameTables.SLOT_SET[animFrame]][i * 2 + 1] + jitter;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 3] = 15;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 4] = heroSlots[i];
                drawCommands[drawCount * DRAW_RECORD_SIZE + 5] = 0;
                drawCount++;
            } // end of for ( i=0...)
        }
        if (phase <= 1) {
            // Blocks go in three passes: plain blocks first, then kind 1, then pass 1. Later
            // passes are inserted after the earlier ones, so they tend to paint on top.
            for (int i = 0; i < bulletCount; i++) {
                if (blocks[i].active == 0 || blocks[i].kind == 1 || blocks[i].pass != 0) continue;
                queueItem(i);
            }
            for (int i = 0; i < bulletCount; i++)
                if (blocks[i].active != 0 && blocks[i].kind == 1)
                    queueItem(i);
            for (int i = 0; i < bulletCount; i++)
                if (blocks[i].active != 0 && blocks[i].pass == 1)
                    queueItem(i);

            // Type 7 markers under mode-2 actors are queued before any actor, so an actor's
            // insertion scan can place it over its own marker.
            for (int i = 0; i < actorCount; i++)
                if (actors[i].active != 0) {
                    queueSpecial(i);
                }
            for (int i = 0; i < actorCount; i++)
                if (actors[i].active != 0) {
                    queueActor(i);
                }
            // Walks back from the end while each record should cover the hero. The hero record
            // lands just before the last such run.
            int insertAt = drawCount;
            for (int i = drawCount - 1; i >= 0; i--) {
                if (!canDrawAt(i)) break;
                insertAt = i;
            }
            addRenderRecord(0, cameraX, cameraY, cameraOffset >> 8, attackValue, currentPos, insertAt);
        } // end of if (phase<=1)
    }

    /**
     * Returns true when the actor record should go before record; false stops the backward scan.
     * Direction 1 steps +1, 3 steps +8 and 4 steps -8, otherwise -1, on a grid 8 cells wide.
     */
    private static boolean canStep(int record, int depth, int actorIndex, int tileLevel, byte special) {
        boolean behind = false;
        if (actors[actorIndex].mode != 0) {
            // A mode-2 actor's own scan stops at the first record unless it is placing its marker
            // (special 1).
            if (actors[actorIndex].mode == 2 && special == 0)
                return false;
            int type = drawCommands[record * DRAW_RECORD_SIZE];
            int step = -1;
            if (actors[actorIndex].direction == 1)
                step = 1;
            else if (actors[actorIndex].direction == 3)
                step = 8;
            else if (actors[actorIndex].direction == 4)
                step = -8;
            int aheadLevel = getTileMaxHeight(actors[actorIndex].pos + step) >> 8;
            int backLevel = getTileMaxHeight(actors[actorIndex].pos - step) >> 8;
            if (type == 1 || type == 2 || type == 3) {
                computeEdgeDistance(drawCommands[record * DRAW_RECORD_SIZE + 5], (byte) 0);
                if (actors[actorIndex].height < verticalAdjust)
                    return true;
                if (drawCommands[record * DRAW_RECORD_SIZE + 5] == actors[actorIndex].pos)
                    return false;
                if (drawCommands[record * DRAW_RECORD_SIZE + 5] == actors[actorIndex].pos + step && aheadLevel == tileLevel)
                    return false;
                if (drawCommands[record * DRAW_RECORD_SIZE + 5] == actors[actorIndex].pos - step && backLevel == tileLevel)
                    return false;
            } else if (type == 5) {
                if (special == 0)
                    return true;
            } // end of if (type==1..)
        } // end of if (actors[actorIndex].mode!=0)
        // Depth compares field 2 with (x + y) >> 8. At equal cells the higher record wins.
        if (drawCommands[record * DRAW_RECORD_SIZE + 2] > depth)
            behind = true;
        else if (drawCommands[record * DRAW_RECORD_SIZE + 5] == drawCommands[(record + 1) * DRAW_RECORD_SIZE + 5])
            if (drawCommands[record * DRAW_RECORD_SIZE + 3] > drawCommands[(record + 1) * DRAW_RECORD_SIZE + 3])
                behind = true;
        return behind;
    }

    private void queueActor(int i) {
        // Mode-0 actors are only drawn while their timer is zero.
        if (actors[i].mode != 0 || actors[i].timer == 0) {
            int insertAt = drawCount;
            short posX = actors[i].posX;
            short posY = actors[i].posY;
            int level = actors[i].height >> 8;
            for (int r = drawCount - 1; r >= 0; r--) {
                // The shift binds after the addition, so depth is (posX + posY) >> 8, e.g. (7040 +
                // 4224) >> 8 = 44.
                if (!canStep(r, posX + posY >> 8, i, level, (byte) 0))
                    break;
                insertAt = r;
            }
            int recordType = 4;
            if (actors[i].mode == 0) {
                addRenderRecord(4, posX, posY, level + GameTables.FRAME_Y_OFFSETS[actors[i].frame], GameTables.FRAME_IDS[actors[i].frame], actors[i].pos, insertAt);
                return;
            }
            int lift = 7;
            // Offset by 6 so frame - 2 stays a valid ACTOR_FRAME_SIZES entry. The result must stay
            // below 0x40, which is the mirror bit.
            int frame = actors[i].frame + 6;
            int turnStep = 2;
            if (actors[i].mode == 2) {
                frame += 4;
                lift = 10;
                recordType = 5;
                turnStep = 3;
            }
            if (actors[i].direction == 3 || actors[i].direction == 1)
                frame += turnStep;
            // ACTOR_FRAME_SIZES holds width then height per frame, so (frame - 2) << 1 + 1 is the
            // height.
            int drawHeight = level + (GameTables.ACTOR_FRAME_SIZES[(frame - 2 << 1) + 1] - lift);
            if (actors[i].direction == 1 || actors[i].direction == 2)
                frame |= 0x40;
            addRenderRecord(recordType, posX, posY, drawHeight, frame, actors[i].pos, insertAt);
        } // end of if (actors[i].mode!=0..)
    }

    /**
     * Bubble sort order: field 2 ascending; at the same cell, lower height first; at equal field
     * 2, lower tile top first, then smaller x.
     */
    private static boolean needsSwap(int i) {
        boolean swap = false;
        if (drawCommands[i * DRAW_RECORD_SIZE + 2] > drawCommands[(i + 1) * DRAW_RECORD_SIZE + 2])
            swap = true;
        else if (drawCommands[i * DRAW_RECORD_SIZE + 5] == drawCommands[(i + 1) * DRAW_RECORD_SIZE + 5]) {
            if (drawCommands[i * DRAW_RECORD_SIZE + 3] > drawCommands[(i + 1) * DRAW_RECORD_SIZE + 3])
                swap = true;
        } else if (drawCommands[i * DRAW_RECORD_SIZE + 2] == drawCommands[(i + 1) * DRAW_RECORD_SIZE + 2]) {
            int height = getTileMaxHeight(drawCommands[i * DRAW_RECORD_SIZE + 5]);
            int nextHeight = getTileMaxHeight(drawCommands[(i + 1) * DRAW_RECORD_SIZE + 5]);
            if (height == nextHeight) {
                if (drawCommands[i * DRAW_RECORD_SIZE + 1] > drawCommands[(i + 1) * DRAW_RECORD_SIZE + 1])
                    swap = true;
            } else if (height > nextHeight) swap = true;
        }
        return swap;
    }

    /**
     * True lets the hero record go before record i, so i paints over the hero. Returning false
     * stops the scan.
     */
    private boolean canDrawAt(int i) {
        boolean behind = false;
        int type = drawCommands[i * DRAW_RECORD_SIZE];
        int heroTile = tileData[heroIndex * 5];
        if (holdTimer == 0)
            heroTile = getTileMinDistance(currentPos);
        // 1408 is half of the 2816 cell size, so the parity of these half-cell indices tells which
        // quarter of the cell the hero stands in.
        int cellX = cameraX / 1408;
        int cellY = cameraY / 1408;
        // In room 32, beyond half-cell 10 on either axis, the hero goes after every record.
        if (currentRoom == 32 && (cellX >= 10 || cellY >= 10))
            return false;
        if (type == 6) return true;
        int sideStep = -1;
        int sideTile = -1;
        int diagStep = -9;
        int diagTile = -17;
        int backStep = -8;
        int backTile = -16;
        // Picks the three neighbours the hero can overlap from that quarter: side, diagonal and
        // back. The default is left, up-left and up.
        if ((cellX & 1) != 0 && (cellY & 1) == 0) {
            sideStep = -8;
            sideTile = -16;
            diagStep = -7;
            diagTile = -15;
            backStep = 1;
            backTile = 1;
        } else if ((cellX & 1) != 0 && (cellY & 1) != 0) {
            sideStep = 8;
            sideTile = 16;
            diagStep = 9;
            diagTile = 17;
            backStep = 1;
            backTile = 1;
        } else if ((cellX & 1) == 0 && (cellY & 1) != 0) {
            sideStep = -1;
            sideTile = -1;
            diagStep = 7;
            diagTile = 15;
            backStep = 8;
            backTile = 16;
        }
        // tileData rows are 16 entries apart, five shorts each, while positions use rows of 8.
        // That is why a -9 step becomes -17 here.
        short sideValue = tileData[(heroIndex + sideTile) * 5];
        short diagValue = tileData[(heroIndex + diagTile) * 5];
        short backValue = tileData[(heroIndex + backTile) * 5];
        if (type == 1 || type == 2 || type == 3) {
            if (getZoneCode(drawCommands[i * DRAW_RECORD_SIZE + 5], (byte) 1) == 0)
                return true;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos)
                return false;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos + sideStep && sideValue == heroTile)
                return false;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos + diagStep && diagValue == heroTile && sideValue == heroTile && backValue == heroTile)
                return false;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos + backStep && backValue == heroTile)
                return false;
        } else if (type == 5) {
            // A type 5 record covers the hero unless the hero stands higher than its height.
            if (cameraOffset >> 8 > drawCommands[i * DRAW_RECORD_SIZE + 3])
                return false;
            return true;
        }
        if (drawCommands[i * DRAW_RECORD_SIZE + 2] > (cameraX + cameraY >> 8))
            behind = true;
        return behind;
    }

    /**
     * Same contract as canDrawAt, for a block at blockIndex. A kind 1 block's mode gives its step
     * the same way an actor's direction does.
     */
    private static boolean canDrawBlock(int record, int depth, int blockIndex) {
        boolean behind = false;
        int type = drawCommands[record * DRAW_RECORD_SIZE];
        int level = blocks[blockIndex].height >> 8;
        if (blocks[blockIndex].kind == 1) {
            int step = -1;
            if (blocks[blockIndex].mode == 1) step = 1;
            else if (blocks[blockIndex].mode == 3) step = 8;
            else if (blocks[blockIndex].mode == 4) step = -8;
            int aheadLevel = getTileMaxHeight(blocks[blockIndex].cell + step) >> 8;
            if ((type == 1 || type == 2) && drawCommands[record * DRAW_RECORD_SIZE + 5] == blocks[blockIndex].cell + step && aheadLevel == level)
                return false;
        } // end of if (blocks[blockIndex].kind==1)
        if (drawCommands[record * DRAW_RECORD_SIZE + 5] == blocks[blockIndex].cell) {
            if (drawCommands[record * DRAW_RECORD_SIZE + 3] > blocks[blockIndex].height >> 8)
                behind = true;
        } else {
            if (drawCommands[record * DRAW_RECORD_SIZE + 2] > depth)
                behind = true;
            if (drawCommands[record * DRAW_RECORD_SIZE + 2] == depth)
                if (getTileMaxHeight(drawCommands[record * DRAW_RECORD_SIZE + 5]) > getTileMaxHeight(drawCommands[(record + 1) * DRAW_RECORD_SIZE + 5]))
                    behind = true;
        } // end of if..else
        return behind;
    }

    private void queueItem(int i) {
        // Converts the cell on an 8-wide grid to the cell centre in units of 1/256. For example,
        // cell 10 gives x = 2*2816 + 1408 = 7040 and y = 2816 + 1408 = 4224.
        int x = blocks[i].cell % 8 * 2816 + 1408 + blocks[i].offsetX;
        int y = blocks[i].cell / 8 * 2816 + 1408 + blocks[i].offsetY;
        int insertAt = drawCount;
        for (int r = drawCount - 1; r >= 0; r--) {
            if (!canDrawBlock(r, x + y >> 8, i)) break;
            insertAt = r;
        } // end of for ( r=drawCount-1...)
        short frame = blocks[i].spriteOffset;
        if (blocks[i].kind == 3)
            frame = (short) -((blocks[i].size + 1) / 2);
        addRenderRecord(2, x, y, blocks[i].height >> 8, frame, blocks[i].cell, insertAt);
    }

    /**
     * Only mode-2 actors get a type 7 marker, placed at the tile's top height rather than the
     * actor's own height.
     */
    private void queueSpecial(int i) {
        if (actors[i].mode == 2) {
            int insertAt = drawCount;
            short posX = actors[i].posX;
            short posY = actors[i].posY;
            int level = getTileMaxHeight(actors[i].pos) >> 8;
            for (int r = drawCount - 1; r >= 0; r--) {
                if (!canStep(r, posX + posY >> 8, i, level, (byte) 1)) break;
                insertAt = r;
            }
            addRenderRecord(7, posX, posY, level, 1, actors[i].pos, insertAt);
        }
    }


    protected final void paint(Graphics g) {
        // Until cursor reaches 1, each frame decodes one of the 20 strings and shows the centred
        // logo on black.
        if (cursor < 1) {
            if (retryCount < 20) {
                strings[retryCount] = decodeString(strings[retryCount]);
                retryCount++;
            }
            g.setColor(COL_BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(COL_WHITE);
            if (logo != null) {
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        paintScreen(g);
    }

    /**
     * Draws the 6×9 tile window. Animated codes 0x17 and 65 consume TILE_ANIM_PERIODS entries in
     * tile order, so that table must match the room's animated tiles one for one.
     */
    private static void drawTiles(Graphics g) {
        int animated = 0;
        int tile = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                int variant = 0;
                int code;
                // The high bit of a key is ignored when classifying the tile.
                if ((code = encodedKeys[tile] & 0x7f) == 0x17 || code == 65) {
                    if (frameCount % GameTables.TILE_ANIM_PERIODS[animated] == 0)
                        variant = 1;
                    ++animated;
                } else if ((code == 16 || code == 17) && GameTables.TILE_ANIM_FLAGS[bonusLives] == 1) {
                    variant = 1;
                }
                g.drawImage(tileImages[decodeIndex[tile++] + variant], col * GameTables.TILE_SIZE[0] + cursorX + viewX, row * GameTables.TILE_SIZE[1] + cursorY + viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Blanks any screen area below the ninth tile row.
        if (screenHeight > 9 * GameTables.TILE_SIZE[1] + cursorY + viewY) {
            g.setColor(COL_BLACK);
            g.fillRect(0, 9 * GameTables.TILE_SIZE[1] + cursorY + viewY, screenWidth, screenHeight - (9 * GameTables.TILE_SIZE[1] + cursorY + viewY));
        }
    }

    private void drawObjects(Graphics g) {
        for (int i = 0; i < drawCount; i++)
            switch (drawCommands[i * DRAW_RECORD_SIZE]) {
                case 0:
                    drawHero(drawCommands[i * DRAW_RECORD_SIZE + 4], drawCommands[i * DRAW_RECORD_SIZE + 1], drawCommands[i * DRAW_RECORD_SIZE + 2], drawCommands[i * DRAW_RECORD_SIZE + 3]);
                    break;
                case 1:
                case 3: {
                    int frame = drawCommands[i * DRAW_RECORD_SIZE + 4];
                    int height = drawCommands[i * DRAW_RECORD_SIZE + 3];
                    int x = drawCommands[i * DRAW_RECORD_SIZE + 1];
                    int y = drawCommands[i * DRAW_RECORD_SIZE + 2];
                    int image = frame & 0x7f;
                    int transform = 0;
                    // high bit selects the mirrored image
                    if ((frame & 0x80) != 0)
                        transform = 2;
                    // Object images load on first use and stay cached in objectImages.
                    if (objectImages[image] == null)
                        try {
                            objectImages[image] = Image.createImage("/filmation/r/obj/" + image + ".png");
                        } catch (IOException ioexception) {
                            // Ignore - object image not found
                        }
                    g.drawRegion(objectImages[image], 0, 0, objectImages[image].getWidth(), objectImages[image].getHeight(), transform, x - (objectImages[image].getWidth() >> 1) + viewX + offsetX, y - GameTables.OBJECT_BASELINES[frame & 0x7f] + viewY + offsetY - height, Graphics.TOP | Graphics.LEFT);
                    // Object 24's position is kept so drawWorld can draw the flashing overlay
                    // above it.
                    if ((frame & 0x7f) == 24) {
                        labelX = x;
                        labelY = y - height;
                    }
                    break;
                }
                case 2: {
                    int frame = drawCommands[i * DRAW_RECORD_SIZE + 4];
                    int height = drawCommands[i * DRAW_RECORD_SIZE + 3];
                    int x = drawCommands[i * DRAW_RECORD_SIZE + 1];
                    int y = drawCommands[i * DRAW_RECORD_SIZE + 2];
                    if (frame < 0) {
                        // Frames -1 and -2 pick DEATH_FRAMES rows 1 and 0; columns 1 and 2 are x
                        // and y offsets.
                        int death = 2 + frame;
                        byte deathFrame = GameTables.DEATH_FRAMES[death][0];
                        drawFrame(screenGraphics, deathSprite, deathFrame, x + GameTables.DEATH_FRAMES[death][1] + viewX + offsetX, y + GameTables.DEATH_FRAMES[death][2] + viewY + offsetY - height, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    }
                    int image = frame & 0x7f;
                    g.drawImage(objectImages[image], x - (objectImages[image].getWidth() >> 1) + viewX + offsetX, y - GameTables.OBJECT_BASELINES[frame & 0x7f] + viewY + offsetY - height, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4:
                case 5: {
                    int frame;
                    if ((frame = drawCommands[i * DRAW_RECORD_SIZE + 4]) < 0) {
                        int effect = -frame;
                        // A negative frame is an effect index into deathSprite, centred by the
                        // width stored at effect << 1.
                        drawFrame(screenGraphics, deathSprite, effect, drawCommands[i * DRAW_RECORD_SIZE + 1] - (GameTables.DEATH_SPRITE_SIZES[effect << 1] >> 1) + viewX + offsetX,
                                drawCommands[i * DRAW_RECORD_SIZE + 2] + viewY + offsetY - drawCommands[i * DRAW_RECORD_SIZE + 3], Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    }
                    int transform = 0;
                    // bit 0x40 selects the mirrored frame
                    if ((frame & 0x40) != 0)
                        transform = 2;
                    int actorFrame = frame & 0x3f;
                    drawFrame(screenGraphics, actorSprite, actorFrame - 2, drawCommands[i * DRAW_RECORD_SIZE + 1] - (GameTables.ACTOR_FRAME_SIZES[actorFrame - 2 << 1] >> 1) + viewX + offsetX,
                            drawCommands[i * DRAW_RECORD_SIZE + 2] + viewY + offsetY - drawCommands[i * DRAW_RECORD_SIZE + 3], Graphics.TOP | Graphics.LEFT, transform);
                    break;
                }
                case 6: {
                    int image = drawCommands[i * DRAW_RECORD_SIZE + 4] & 0x7f;
                    if (objectImages[image] == null)
                        try {
                            objectImages[image] = Image.createImage("/filmation/r/obj/" + image + ".png");
                        } catch (IOException ioexception) {
                            // Ignore - object image not found
                        }
                    g.drawImage(objectImages[image], drawCommands[i * DRAW_RECORD_SIZE + 1] + viewX + offsetX, drawCommands[i * DRAW_RECORD_SIZE + 2] + viewY + offsetY, Graphics.TOP | Graphics.LEFT);
                    // Type 6 images are released after drawing, so they are reloaded every frame
                    // rather than kept in memory.
                    objectImages[image] = null;
                    break;
                }
                case 7: {
                    int width;
                    int height;
                    // frameBounds holds either a single width and height, or four ints per frame
                    // with width and height first; indices 4 and 5 are frame 1's size.
                    if (cursorSprite.frameBounds.length == 2) {
                        width = cursorSprite.frameBounds[0];
                        height = cursorSprite.frameBounds[1];
                    } else {
                        width = cursorSprite.frameBounds[4];
                        height = cursorSprite.frameBounds[5];
                    }
                    drawFrame(screenGraphics, cursorSprite, 1, drawCommands[i * DRAW_RECORD_SIZE + 1] - (width >> 1) + viewX + offsetX, drawCommands[i * DRAW_RECORD_SIZE + 2] - drawCommands[i * DRAW_RECORD_SIZE + 3] - (height >> 1) + viewY + offsetY, Graphics.TOP | Graphics.LEFT, 0);
                    break;
                }
                default:
                    break;
            } // end of switch (drawCommands[..])
    }

    private void drawWorld(Graphics g) {
        // A nonzero ammoCount blanks the whole screen for one frame, leaving only the HUD, and
        // then clears itself.
        if (ammoCount != 0) {
            g.setColor(COL_BLACK);
            g.fillRect(0, 0, screenWidth, screenHeight);
            ammoCount = 0;
            hudVisible = 1;
            drawHud(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        drawHud(g);
        // Tiles are clipped below the 27-pixel HUD strip.
        g.setClip(0, HUD_HEIGHT, screenWidth, screenHeight - HUD_HEIGHT);
        drawTiles(g);
        // Objects are clipped to whichever is lower: the map's top edge or the HUD bottom.
        g.setClip(0, (viewY + cursorY) > 27 ? (viewY + cursorY) : 27, screenWidth, screenHeight - (viewY + cursorY));
        drawObjects(g);
        if (flashing != 0) {
            int width;
            int height;
            if (actorList.frameBounds.length == 2) {
                width = actorList.frameBounds[0];
                height = actorList.frameBounds[1];
            } else {
                width = actorList.frameBounds[animIndex * 4 + 0];
                height = actorList.frameBounds[animIndex * 4 + 1];
            }
            // The overlay sits a quarter of its height above the remembered label point.
            drawFrame(screenGraphics, actorList, animIndex, labelX - (width >> 1) + viewX + offsetX, labelY - (height >> 2) + viewY + offsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (difficulty != 0)
            drawMenu(g);
        if (messageId != 127)
            drawLabel(readMessage(messageId, (byte) 0), g, 0, (short) screenWidth, energy);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        // -1 sets white, since only the low 24 bits are used as the colour.
        g.setColor(-1);
        g.setFont(defaultFont);
        // Soft-key labels are drawn last, unclipped, at the bottom corners.
        g.drawString("\u6559\u7a0b", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u83dc\u5355", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawIntro(Graphics g) {
        // Frames 1–9 show coinIcon and frames 10–19 show digit1Image on white. From frame 20 the
        // sound prompt waits for a soft key.
        scrollOffset++;
        if (scrollOffset >= 0 && scrollOffset < 10) {
            g.drawImage(coinIcon, screenWidth / 2 - coinIcon.getWidth() / 2, screenHeight / 2 - coinIcon.getHeight() / 2, 0);
        } else if (scrollOffset >= 10 && scrollOffset < 20) {
            g.setColor(-1);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(digit1Image, screenWidth / 2 - digit1Image.getWidth() / 2, screenHeight / 2 - digit1Image.getHeight() / 2, 0);
        } else if (scrollOffset >= 20) {
            drawSoundPrompt(g);
            if (pendingKey == KEY_SOFT2) {
                // -100 sends the next frame into the reset branch, which zeroes the counter and
                // sets introState to 127.
                scrollOffset = -100;
                introDone = false;
                pendingKey = 0;
            } else if (pendingKey == KEY_SOFT1) {
                scrollOffset = -100;
                introDone = true;
                pendingKey = 0;
            }
        } else {
            scrollOffset = 0;
            introState = 127;
        }
    }

    private void drawTitle(Graphics g) {
        if (itemIcon == null)
            try {
                itemIcon = Image.createImage("/filmation/r/screens0.png");
            } catch (IOException ioexception) {
                // Ignore - title image not found
            }
        g.drawImage(itemIcon, (screenWidth) / 2, (screenHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
        int left = (screenWidth) / 2 - fontImage.getWidth() / 2;
        int width = fontImage.getWidth();
        // the menu strip holds six rows, one per entry
        int rowHeight = fontImage.getHeight() / 6;
        int top = (screenHeight) - rowHeight - 15;
        drawSprite(g, fontImage, left, top, 0, introByte * rowHeight, width, rowHeight);
        // Arrows sit 6 pixels outside each side of the strip and 4 pixels below its top.
        g.drawImage(arrowImage, left - 6 - arrowImage.getWidth(), top + 4, 0);
        g.drawImage(arrowImage, left + width + 6, top + 4, 0);
    }

}
