import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Renderer / game loop
public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public static byte pauseState;
    public static byte statusFlag;
    public byte loadProgress;
    public static byte placedCount;
    public static byte platformCount;
    public static byte stageFlag;
    public static byte levelFlag;
    public static byte modeFlag;
    public static byte optionFlag;
    public static byte[] roomFlags;
    public static byte actionCount2;
    public static byte[] mapData;
    public static byte pauseSelection;
    public static short messageY;
    public static short[] tileData;
    public static short currentRoom;
    public static byte[] itemTable;
    public static byte[] objectDefs;
    public static int phase;
    public static byte endingStep;
    public static byte endingFrame;
    public static byte[] heroSlots;
    public static byte gameState;
    public static SpriteCell[] items;
    public static Image[] objectImages;
    public static short[] itemSlots;
    private int pendingKey;
    public static byte lives;
    private byte[] messageBytes;
    public static short currentPos;
    public static short respawnCell;
    public static byte facing;
    public static byte carrying;
    public static byte holdTimer;
    public static short heroIndex;
    public static byte animIndex;
    public static short[] bagSlots;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static byte[] cellInfo;
    public static String msgFail;
    public static String endingText;
    public static String splashText;
    public static String footerText;
    public static byte messageId;
    public static Platform[] platforms;
    public static short resumeCell;
    private byte introState;
    public static short resumeRoom;
    public static int[] drawCommands;
    public static byte drawCount;
    public static byte animationFlag;
    public static short blockedCell;
    public static short roomDirty;
    public static int messageBaseY;
    private byte menuSelection;
    public static byte endingPhase;
    private byte dialogIndex;
    public static int messageStart;
    public static short messageDuration;
    public static int ticks;
    private short playerLevel;
    public static byte hudControl;
    public static byte combatFlag;
    private byte fadeLevel;
    public boolean soundEnabled;
    static Image itemIcon;
    static Image arrowImage;
    static Image digit0Image;
    static Image coinIcon;
    static Image digit1Image;
    private boolean gameStarted;
    int promptTimer;
    private boolean loadPending;
    IntroCanvas menu;
    int loadStage;
    int objectImageCount;
    int loadSubStep;
    boolean menuPending;
    static boolean menuReady;

    /**
     * Registers an object for this cell, using byte 1 of its four-byte objectDefs entry as the
     * object's value.
     */
    private void placeItem(int cellIndex) {
        short attr = getTileAttribute(cellIndex);
        registerObject((short) objectDefs[attr * 4 + 1], (short) cellIndex);
    }

    // Per-frame world update; a non-zero phase runs the ending sequence
    private void updateWorld() {
        // The world only advances in state 4. Phase 0 is normal play, and any non-zero phase runs
        // the scripted ending. Phase is started from the action key in handleKeyInput.
        if (gameState == 4) {
            if (phase != 0) {
                if (phase == 1) {
                    // Runs once, on the first ending frame, because phase is incremented below
                    // before the next frame.
                    resumeRoom = 32;
                    resumeCell = 12;
                    roomDirty = 1;
                    endingFrame = 0;
                } else if (phase == 3) {
                    playSound(endingText);
                }
                updateTimers();
                updateActors();
                updateObjects();
                updateView();
                // Ending timeline in frames. Frames 21–39 cycle endingFrame 0..2, advancing every
                // other tick. Frames 45–54 copy ten hero poses. Frame 55 shows message 17. After
                // frame 65 phase returns to 0 and transition 7 is requested.
                phase++;
                endingPhase = 0;
                if (phase > 20 && phase < 40) {
                    endingPhase = 1;
                    if (ticks % 2 == 0) {
                        endingFrame++;
                    }
                    if (endingFrame == 3) {
                        endingFrame = 0;
                        return;
                    }
                } else {
                    if (phase >= 45 && phase < 55) {
                        // endingStep runs 0..9 here and indexes endingOrder, which picks the
                        // heroFrames row for each step.
                        endingStep = (byte) (phase - 45);
                        for (int i = 0; i < 6; i++) {
                            heroSlots[i] = (byte) GameTables.heroFrames[GameTables.endingOrder[endingStep]][i];
                        }
                        return;
                    }
                    if (phase == 55) {
                        messageId = 17;
                        return;
                    }
                    if (phase > 65) {
                        phase = 0;
                        introState = 7;
                        return;
                    }
                }
            } else {
                // 32767 is the shared "none" sentinel for rooms, bag slots and item slots. Game
                // over needs both no lives and no current room.
                if (lives <= 0 && currentRoom == 32767) {
                    gameOver();
                    return;
                }
                // Order matters: keys set facing and animation before movement, and collisions run
                // after the hero and doors have moved but before objects and the view are
                // refreshed.
                updateTimers();
                handleKeyInput();
                updateHeroMovement();
                updateActors();
                updateDoors();
                updateHero();
                updateCollisions();
                updateObjects();
                updateEffects();
                updateView();
            }
        }
    }

    // Queues one tile layer for drawing
    private void addDrawEntry(int cellIdx, int row, int col, int layer) {
        // Only layers 0 and 1 exist. Layer 0 uses the high byte of the packed words at offsets 3
        // and 4 (shift 8), and layer 1 uses the low byte (shift 0).
        int shift = 8 - layer * 8;
        // tileData holds five shorts per tile: [0] height, [1] and [2] the two layer values, [3]
        // packed layer heights, [4] packed per-layer extra data.
        short tileVal = tileData[cellIdx * 5 + 1 + layer];
        int cell = row * 8 + col;
        // High byte of a layer value is the tile type and the low byte is frame+1. A zero value,
        // type 1 or type 2 is never queued.
        short tileType = (short) (byte) (tileVal >> 8 & 0xFF);
        if (tileVal != 0 && tileType != 1 && tileType != 2) {
            short eT = (short) ((tileVal & 0xFF) - 1);
            // Heights are stored in half-cell steps of 1408, since a cell is 2816 units wide.
            short eB = (short) ((tileData[cellIdx * 5 + 3] >> shift & 0xFF) * 1408);
            if (tileType == 0x0A) {
                if (mapData[tileData[cellIdx * 5 + 4] >> shift & 0xFF] != 0) eT++;
            } else if (tileType == 0x13 && phase > 1) {
                // Sinks the tile by up to 20<<8 = 5120 units, so it stops moving once phase passes
                // 20.
                int p = (phase > 20) ? 20 : phase;
                eB -= p << 8;
                animationFlag = -1;
            } else if (tileType == 0x12) {
                if (phase != 0) { eT++; animationFlag = -1; }
            } else if (tileType == 0x0B) {
                // The extra byte holds a mapData index in its low nibble and the value that index
                // must have in its high nibble. While they differ, the tile drops to floor height
                // and is not drawn here.
                int divIdx = tileData[cellIdx * 5 + 4] >> shift & 0xF;
                int divVal = tileData[cellIdx * 5 + 4] >> shift >> 4;
                if (currentRoom == 52) { divIdx = 0; divVal = 1; }
                short baseB = eB;
                if (mapData[divIdx] != divVal) {
                    short tM = (short) getTileMinDistance(cell);
                    setTileValue(cellIdx, tM);
                    attachBullet(cellIdx, cell, tM);
                    return;
                }
                attachBullet(cellIdx, cell, eB);
                // Active, idle platforms standing on this tile at or below its height lift it by
                // their height in half-cell steps.
                for (int i = 0; i < platformCount; i++) {
                    if (platforms[i].active != 0 && cell == platforms[i].cell && platforms[i].state == 0 && platforms[i].baseHeight <= eB) baseB += platforms[i].height * 1408;
                }
                setTileValue(cellIdx, baseB);
            } else {
                int hits;
                // Values of 12 or more are not counted down. Below that, each queued draw removes
                // one hit.
                if (tileType == 0x0C && (hits = tileData[cellIdx * 5 + 4] >> shift) < 12) {
                    hits--;
                    // Writing the shifted count replaces the whole extra word for this tile.
                    tileData[cellIdx * 5 + 4] = (short) (hits << shift);
                    // At zero hits the 2x2 block (+1, +16, +17 on the 16-wide tile grid) is
                    // cleared and flattened, and nothing is drawn.
                    if (hits == 0) {
                        tileData[cellIdx * 5 + 1 + layer] = 0;
                        tileData[(cellIdx + 1) * 5 + 1 + layer] = 0;
                        tileData[(cellIdx + 16) * 5 + 1 + layer] = 0;
                        tileData[(cellIdx + 17) * 5 + 1 + layer] = 0;
                        short tM = (short) getTileMinDistance(cell);
                        setTileValue(cellIdx, tM);
                        attachBullet(cellIdx, cell, tM);
                        return;
                    }
                    // One hit left is not drawn. Two or three hits draw the next frame as a
                    // warning.
                    if (hits < 2) return;
                    if (hits < 4) { eT++; animationFlag = -1; }
                }
            }
            // World coordinates of the cell centre. The projection below is isometric: col 1, row
            // 0 gives x=4224, y=1408, so screen x=(2816>>7)=22 and screen y=(5632>>8)=22.
            int x = col * 2816 + 1408;
            int y = row * 2816 + 1408;
            // Six ints per command: kind, screen x, screen y, height>>8, frame, cell.
            drawCommands[drawCount * 6 + 0] = 1;
            drawCommands[drawCount * 6 + 1] = x - y >> 7;
            drawCommands[drawCount * 6 + 2] = x + y >> 8;
            drawCommands[drawCount * 6 + 3] = eB >> 8;
            drawCommands[drawCount * 6 + 4] = eT;
            drawCommands[drawCount * 6 + 5] = cell;
            drawCount++;
        }
    }

    // --- Key handling ---
    private void handleKeyInput() {
        // Animation 5 ignores all keys. Animations 8 and 9 discard the key.
        if (animIndex == 5) return;
        if (animIndex == 8 || animIndex == 9) { pendingKey = 0; return; }
        byte prevFacing = facing;
        // Direction keys are not cleared here, so the same facing is applied again on later frames
        // while pendingKey keeps its value.
        if (pendingKey == KEY_NUM4) { facing = 1; setModeForTile(prevFacing); return; }
        if (pendingKey == KEY_NUM6) { facing = 2; setModeForTile(prevFacing); return; }
        if (pendingKey == KEY_NUM2) { facing = 3; setModeForTile(prevFacing); return; }
        if (pendingKey == KEY_NUM8) { facing = 4; setModeForTile(prevFacing); return; }
        if (pendingKey == KEY_NUM5) {
            // Key 5 acts only while carrying with a non-zero holdTimer. A type 15 item in the
            // first bag slot blocks it with message 5.
            if (animIndex != 5 && carrying == 1 && holdTimer != 0) {
                if (bagSlots[0] != 32767 && items[bagSlots[0]].type == 15) {
                    messageId = 5;
                    playSound(msgFail);
                } else {
                    combatFlag = 0x0E;
                    carrying = 0;
                    animIndex = 5;
                    setLevelMode((byte) 127);
                }
            }
            pendingKey = 0;
            return;
        }
        if (pendingKey == KEY_NUM0) {
            // dx steps to the tile in front on the 16-wide tile grid, and dy is the same step on
            // the 8-wide room grid. adj is the sideways neighbour. Facing 2 is the default +1
            // column.
            int dx = 1, dy = 1, adj = 16;
            if (facing == 4) { dx = 16; dy = 8; adj = 1; }
            else if (facing == 1) { dx = -1; dy = -1; }
            else if (facing == 3) { dx = -16; dy = -8; adj = 1; }
            short h0 = getTileType(cameraZ, heroIndex, 0);
            short h16 = getTileType(cameraZ, heroIndex + adj, 0);
            short hn16 = getTileType(cameraZ, heroIndex - adj, 0);
            // A type 18 tile under or beside the hero starts the ending, but only once, while
            // phase is 0.
            if ((h0 == 18 || h16 == 18 || hn16 == 18) && phase == 0) {
                phase = 1;
                messageId = 16;
                playSound(footerText);
            } else {
                short target = getTileType(cameraZ, heroIndex + dx, 0);
                byte bagType = -1;
                if (bagSlots[0] != 32767) bagType = items[bagSlots[0]].type;
                if (target == 1) {
                    short tY = (short) (tileData[(heroIndex + dx) * 5 + 4] >> 8 & 0xff);
                    short tV = (short) (tileData[(heroIndex + dx) * 5 + 4] & 0x7f);
                    short fB = (short) (tileData[(heroIndex + dx) * 5 + 4] & 0x80);
                    // A negative extra word (bit 15 set) is a reference to itemTable entry -(v+1).
                    // For example, -3 selects entry 2, bytes 6..8. Otherwise the word itself holds
                    // the row byte, a 7-bit value and a flag bit.
                    short mIdx = (short) -(tileData[(heroIndex + dx) * 5 + 4] + 1);
                    if ((tileData[(heroIndex + dx) * 5 + 4] & 0x8000) != 0) {
                        tY = (short) itemTable[mIdx * 3 + 1];
                        tV = (short) (itemTable[mIdx * 3 + 2] & 0x7f);
                        fB = (short) (itemTable[mIdx * 3 + 2] >> 7 & 1);
                    }
                    if (bagType == 8) {
                        if (fB != 0) {
                            // The carried type 8 item must match both values exactly. On success
                            // it is used up and the flag is cleared.
                            if (items[bagSlots[0]].frameStart == tY && items[bagSlots[0]].frameEnd == tV) {
                                itemTable[mIdx * 3 + 2] &= 0x7f;
                                collectTiles();
                                bagSlots[0] = 32767;
                                hudControl = 1;
                                byte rT = GameTables.targetRoomA[currentPos + dy];
                                if (facing == 3 || facing == 4) rT = GameTables.targetRoomB[currentPos + dy];
                                // itemTable has 20 entries of three bytes. 127 in byte 0 marks an
                                // empty entry. Only the first entry for this room whose value
                                // equals rT-1 is cleared.
                                for (int k = 0; k < 20; k++) {
                                    if (itemTable[k * 3] != 127 && itemTable[k * 3 + 1] == currentRoom && (itemTable[k * 3 + 2] & 0x7f) == rT - 1) {
                                        itemTable[k * 3 + 2] &= 0x7f;
                                        break;
                                    }
                                }
                                messageId = 15;
                                copyPoints();
                                exportState((int) tY, (int) tV);
                                playSound(footerText);
                            } else { messageId = 12; playSound(msgFail); }
                        }
                    } else if (fB != 0) { messageId = 11; playSound(msgFail); }
                } else if (bagType == 15) {
                    short fgT = getTileType(cameraZ, heroIndex, 0);
                    // Places the item on the tile in front when that tile is type 10, otherwise on
                    // the hero's own tile if that is type 10.
                    if (target != 10) dx = 0;
                    if ((target == 10 || fgT == 10)) {
                        items[bagSlots[0]].reset((short) (heroIndex + dx), (short) cameraZ, currentRoom);
                        int j = 0;
                        // Reuses the first free item slot, otherwise appends and grows
                        // placedCount.
                        for (; j < placedCount; j++) { if (itemSlots[j] == 32767) { itemSlots[j] = bagSlots[0]; break; } }
                        if (j == placedCount) { itemSlots[j] = bagSlots[0]; placedCount++; }
                        bagSlots[0] = 32767;
                        hudControl = 1;
                        blockedCell = currentPos;
                        playSound(footerText);
                    }
                } else if (bagType == 16) {
                    for (int j = 0; j < placedCount; j++) {
                        if (itemSlots[j] == 32767) continue;
                        // "Within reach" means the item's base is no more than one cell (2816)
                        // above the hero.
                        if (currentPos == items[itemSlots[j]].cell && items[itemSlots[j]].tileBase - cameraZ <= 2816) {
                            if (items[itemSlots[j]].type == 17) {
                                // Picking up from under the hero first moves the hero to the
                                // centre of respawnCell at floor height.
                                cameraX = respawnCell % 8 * 2816 + 1408;
                                cameraY = respawnCell / 8 * 2816 + 1408;
                                cameraZ = getTileMinDistance(respawnCell);
                                items[itemSlots[j]].restoreTiles();
                                // Uncovering a type 3 tile completes the room: the bag is cleared,
                                // message 15 is shown and the state is saved with the resume
                                // position.
                                if ((h0 = getTileType(items[itemSlots[j]].tileBase, items[itemSlots[j]].index, 0)) == 3) {
                                    bagSlots[0] = 32767;
                                    hudControl = 1;
                                    messageId = 15;
                                    copyPoints();
                                    exportState((int) resumeRoom, (int) resumeCell);
                                    playSound(footerText);
                                }
                                itemSlots[j] = 32767;
                                break;
                            }
                        } else if ((currentPos + dy) == items[itemSlots[j]].cell && (items[itemSlots[j]].tileBase - cameraZ <= 2816) && items[itemSlots[j]].type == 17) {
                            items[itemSlots[j]].restoreTiles();
                            if ((h0 = getTileType(items[itemSlots[j]].tileBase, items[itemSlots[j]].index, 0)) == 3) {
                                bagSlots[0] = 32767;
                                hudControl = 1;
                                messageId = 15;
                                copyPoints();
                                exportState((int) resumeRoom, (int) resumeCell);
                                playSound(footerText);
                            }
                            itemSlots[j] = 32767;
                            break;
                        }
                    }
                }
                // With an empty bag, a reachable type 17 item only produces warning message 13.
                if (bagSlots[0] == 32767) {
                    for (int j = 0; j < placedCount; j++) {
                        if (itemSlots[j] != 32767 && (((currentPos + dy) == items[itemSlots[j]].cell) || currentPos == items[itemSlots[j]].cell)) {
                            if (items[itemSlots[j]].tileBase - cameraZ <= 2816 && items[itemSlots[j]].type == 17) {
                                messageId = 13;
                                playSound(msgFail);
                            }
                        }
                    }
                }
                if (bagSlots[1] != 32767 && currentRoom == 32) {
                    // Returning the second bag item in room 32 restores one hero slot. 127 marks a
                    // slot that is still missing, so message 6 means every slot is filled.
                    heroSlots[items[bagSlots[1]].frameStart] = (byte) GameTables.heroFrames[0][items[bagSlots[1]].frameStart];
                    bagSlots[1] = 32767;
                    messageId = 6;
                    for (int j = 0; j < 6; j++) { if (heroSlots[j] == 127) { messageId = 15; break; } }
                    if (messageId == 6) {
                        bagSlots[0] = 0;
                        items[bagSlots[0]].frameStart = 0x3A;
                        items[bagSlots[0]].frameEnd = 0x1C;
                    }
                    hudControl = 1;
                    actionCount2 = 14;
                    copyPoints();
                    exportState((int) resumeRoom, (int) resumeCell);
                    playSound(footerText);
                }
                pendingKey = 0;
            }
            return;
        }
        // Unhandled non-zero keys are left pending. With no key, the idle animation 7 is set once.
        if (pendingKey != 0 || animIndex == 7 || animIndex == 5) return;
        animIndex = 7;
        setLevelMode((byte) 127);
    }

    // Menu key input handler
    private void handleMenuKey() {
        // -6, -7 and -5 all act as select. fadeLevel chooses the menu: 0 is the main menu and 1 is
        // the options menu.
        if (pendingKey == -6 || pendingKey == -7 || pendingKey == -5) {
            if (fadeLevel == 0) {
                if (menuSelection == 3) { introState = 9; }
                else if (menuSelection == 1) { loadPending = false; gameState = 14; }
                else if (menuSelection == 2) { gameState = 15; }
                else if (menuSelection == 5) { MainClass.exitApp(); }
                else if (menuSelection == 4) { gameState = 16; }
                else if (menuSelection == 0) {
                    gameState = 14;
                    itemIcon = null; arrowImage = null; digit0Image = null;
                    coinIcon = null; digit1Image = null;
                }
            } else if (fadeLevel == 1) {
                // ~x & 1 flips 0 and 1. For example, ~1 & 1 = 0 and ~0 & 1 = 1.
                if (menuSelection == 0) { MainClass.instance.vibration = (byte) (~MainClass.instance.vibration & 1); loadMessage((byte) 127); }
                else if (menuSelection == 1) { MainClass.instance.sound = (byte) (~MainClass.instance.sound & 1); loadMessage((byte) 127); }
                else { MainClass.instance.saveHiScore((byte) 0); introState = 1; dialogIndex = 0; }
            }
            pendingKey = 0;
        } else if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM2) {
            menuSelection--;
            // Selection wraps within frameLengths[fadeLevel] entries.
            if (menuSelection < 0) menuSelection = (byte) (GameTables.frameLengths[fadeLevel] - 1);
            // playerLevel tracks a running offset. Moving up adds the new entry's value, and
            // moving down subtracts the old entry's value before moving.
            playerLevel += (short) messageBytes[menuSelection];
            if (GameTables.endIndex[fadeLevel] == menuSelection) loadMessage((byte) 127);
            pendingKey = 0;
        } else if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM8) {
            playerLevel -= (short) messageBytes[menuSelection];
            menuSelection++;
            if (menuSelection > GameTables.frameLengths[fadeLevel] - 1) menuSelection = 0;
            if (GameTables.endIndex[fadeLevel] == menuSelection) loadMessage((byte) 127);
            pendingKey = 0;
        }
    }

    private void addSpriteCells(int slotIdx) {
        short m = getTileAttribute(slotIdx);
        // Byte 1 of a cellInfo entry is a position on the 8-wide room grid, turned into the
        // top-left tile of its 2x2 block. For example, position 10 (row 1, col 2) gives (16+2)*2 =
        // 36, covering tiles 36, 37, 52 and 53.
        int baseCell = (cellInfo[slotIdx * 3 + 1] / 8 * 16 + cellInfo[slotIdx * 3 + 1] % 8) * 2;
        short depth = (short) (cellInfo[slotIdx * 3 + 2] >> 4 & 0xF);
        setTileFlags((short) baseCell, (short) (objectDefs[m*4 + 1] & 0x7F), (short) objectDefs[m*4 + 0], depth, (short) (objectDefs[m*4 + 2] >> 4 & 0xF));
        // Bytes 2 and 3 of the definition hold four nibble heights for the block's corners, offset
        // by the depth nibble and scaled by 1408.
        short row0 = (short) (((objectDefs[m*4 + 2] >> 4 & 0xF) + depth) * 1408);
        short row1 = (short) (((objectDefs[m*4 + 2] & 0xF) + depth) * 1408);
        short row2 = (short) (((objectDefs[m*4 + 3] >> 4 & 0xF) + depth) * 1408);
        short row3 = (short) (((objectDefs[m*4 + 3] & 0xF) + depth) * 1408);
        // Heights are only raised, never lowered, so overlapping objects keep the tallest one.
        if (tileData[baseCell * 5] < row0) tileData[baseCell * 5] = row0;
        if (tileData[(baseCell + 1) * 5] < row1) tileData[(baseCell + 1) * 5] = row1;
        if (tileData[(baseCell + 16) * 5] < row2) tileData[(baseCell + 16) * 5] = row2;
        if (tileData[(baseCell + 17) * 5] < row3) tileData[(baseCell + 17) * 5] = row3;
    }

    private void handlePauseKey() {
        if (pendingKey != -6 && pendingKey != -7 && pendingKey != -5) {
            if (pendingKey == KEY_NUM2 && pauseState != 0) {
                pauseSelection--;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM8 && pauseState != 0) {
                pauseSelection++;
                pendingKey = 0;
            }
        } else {
            // The first select opens the pause menu and the second applies it: 0 resumes, 1
            // restarts the level, 2 exits.
            if (pauseState == 0) {
                pauseState = -1;
                pauseSelection = 0;
            } else {
                if (pauseSelection == 1) {
                    restartLevel();
                    roomDirty = 1;
                    currentRoom = 32767;
                } else if (pauseSelection == 2) {
                    MainClass.exitApp();
                }
                pauseState = 0;
            }
            pendingKey = 0;
        }
        // Selection is clamped to 0..2 rather than wrapped.
        if (pauseSelection < 0) {
            pauseSelection = 0;
        }
        if (pauseSelection > 2) {
            pauseSelection = 2;
        }
    }

    private synchronized void update() {
        // A pending transition takes the whole frame and is cleared once applied.
        if (introState != 0) {
            changeState(introState);
            introState = 0;
            return;
        }
        if (pauseState == 0) {
            ticks++;
            // Skips 0..4999 after wraparound, so the ticks == 1 start-up check can fire only once.
            if (ticks == 0) {
                ticks = 5000;
            }
        }
        processInput();
        if (gameState == 6) {
            return;
        }
        if (gameState == 2) {
            if (ticks == 1) {
                playSound(splashText);
            }
            if (loadProgress == 110) {
                return;
            }
            // Keeps requesting transition 127 until loadProgress reaches 110.
            introState = 127;
            return;
        }
        if (gameState == 1) {
            handleMenuKey();
            menuPending = true;
            return;
        }
        if (gameState == 9) {
            updateInfoScreen();
            return;
        }
        if (gameState == 14) {
            // Switches to the intro canvas only once per visit to the menu state.
            if (menuPending) {
                menuPending = false;
                menuReady = false;
                if (menu == null) {
                    menu = new IntroCanvas(this);
                }
                Display.getDisplay(MainClass.instance).setCurrent(menu);
                IntroCanvas.counter = -99;
                return;
            }
        } else {
            if (gameState == 4) {
                switch (loadStage) {
                    case 0:
                        loadLevel();
                        break;
                    case 1:
                        updatePlaying();
                        if (!gameStarted) {
                            gameStarted = true;
                        }
                        break;
                    case 2:
                        for (int i = 0; i < objectImageCount; i++) {
                            try {
                                objectImages[i] = Image.createImage(new StringBuffer().append("/filmation/r/obj/").append(i)
                                        .append(".png").toString());
                            } catch (IOException ignored) {}
                        }
                        loadStage = 1;
                        break;
                    case 3:
                        // Frees the object images in batches before the menu is shown
                        switch (loadSubStep) {
                            case 1:
                                for (int i = 0; i < 5; i++) {
                                    objectImages[i] = null;
                                }
                                break;
                            case 2:
                                for (int i = 5; i < 10; i++) {
                                    objectImages[i] = null;
                                }
                                break;
                            case 3:
                                for (int i = 10; i < 15; i++) {
                                    objectImages[i] = null;
                                }
                                break;
                            case 4:
                                for (int i = 15; i < 20; i++) {
                                    objectImages[i] = null;
                                }
                                break;
                            case 5:
                                for (int i = 20; i < 25; i++) {
                                    objectImages[i] = null;
                                }
                                break;
                            case 6:
                                for (int i = 25; i < objectImageCount; i++) {
                                    objectImages[i] = null;
                                }
                                break;
                            case 7:
                                if (menu == null) {
                                    menu = new IntroCanvas(this);
                                }
                                menu.state = 0;
                                IntroCanvas.counter = -99;
                                break;
                            case 8:
                                menuReady = false;
                                Display.getDisplay(MainClass.instance).setCurrent(menu);
                                loadStage = 2;
                                loadSubStep = 0;
                                break;
                            default:
                                break;
                        }
                        loadSubStep++;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (gameState == 15) {
                if (pendingKey == -7) {
                    promptTimer = -100;
                    soundEnabled = false;
                    // Both answers end up as -7, so either one leaves the prompt through the
                    // branch below.
                    pendingKey = -7;
                } else if (pendingKey == -6) {
                    promptTimer = -100;
                    soundEnabled = true;
                    pendingKey = -7;
                }
                if (pendingKey == -7) {
                    introState = 1;
                    dialogIndex = 0;
                    pendingKey = 0;
                    return;
                }
            } else {
                if (gameState == 16) {
                    updateInfoScreen();
                    return;
                }
                if (gameState == 30 && pendingKey != 0) {
                    MainClass.exitApp();
                }
            }
        }
    }

    private void updatePlaying() {
        handlePauseKey();
        if (pauseState == 0) {
            // The world is frozen while a message (any id but 127) is on screen.
            if (messageId == 127) {
                updateWorld();
                return;
            }
            // -1 marks a message that has not started yet.
            if (messageStart == -1) {
                messageStart = ticks;
                messageY = (short) messageBaseY;
                messageDuration = 14;
                if (messageId == 14) {
                    messageDuration = 30;
                }
            }
            if (ticks - messageStart > messageDuration) {
                messageId = 127;
                messageStart = -1;
                hudControl = 1;
                return;
            }
            // The message rises 10 per tick and then holds at messageBaseY - 40. With a base of
            // 100 it goes 90, 80, 70, 60 and stays at 60.
            messageY -= 10;
            if (messageY < messageBaseY - 40) {
                messageY += 10;
            }
        }
    }

    private static void setTileFlagsPacked(int cellIdx) {
        short m = getTileAttribute(cellIdx);
        // Bytes 2 and 3 of the definition become the high and low byte of the extra word for all
        // four tiles of the block.
        short high = (short) (objectDefs[m*4 + 2] << 8);
        short packed = (short) (high | (short) objectDefs[m*4 + 3]);
        int baseCell = (cellInfo[cellIdx * 3 + 1] / 8 * 16 + cellInfo[cellIdx * 3 + 1] % 8) * 2;
        tileData[baseCell * 5 + 4] = packed;
        tileData[(baseCell + 1) * 5 + 4] = packed;
        tileData[(baseCell + 16) * 5 + 4] = packed;
        tileData[(baseCell + 17) * 5 + 4] = packed;
    }
}
