import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public static byte runState;
    public static byte switchCount;
    public static byte actorCount;
    public byte displayMode;
    public static byte itemCount;
    public static byte blockCount;
    public static int markerCount;
    public static byte entityCount;
    public static byte animFrame;
    public static byte animStart;
    public static byte animIndex;
    public static byte animEnd;
    public static byte hudState;
    private long startTime;
    public static byte styleIndex;
    public static byte[] roomStyleData;
    public static byte messageStep;
    private byte heldUp;
    private byte heldDown;
    private byte heldLeft;
    private byte heldRight;
    public static byte[] switchStates;
    public static byte[] pendingSwitchStates;
    public static short viewOriginX;
    public static short viewOriginY;
    public static short scrollX;
    public static short scrollY;
    public static short[] tileData;
    private long lastTickTime;
    public static short currentRoom;
    public static int floorGap;
    public static byte[] inventory;
    public static byte[] objectTypes;
    public static byte[] cornerHeights;
    public static int score;
    public static Actor[] actors;
    private Font font;
    public static byte roomChanged;
    public static byte[] roomData;
    public static byte bonusCount;
    public static byte[] heroSlots;
    public static Graphics screenGraphics;
    public static SpriteCell[] items;
    private int frameCounter;
    public static byte lives;
    private byte[] menuLineWidths;
    public static byte facing;
    public static int verticalSpeed;
    public static short animSprite;
    public static byte onGround;
    public static byte moveState;
    public static short[] markerX;
    public static short[] markerY;
    public static int playerX;
    public static int playerY;
    public static int playerZ;
    public static byte[] roomStyle;
    public static byte[] roomCells;
    public static byte[] cellTypes;
    public static byte transitionTimer;
    public static Block[] blocks;
    public static byte pendingSave;
    public static short entryPoint;
    private byte menuScroll;
    public static short nextRoom;
    public static short roomTime;
    public static short roomTimeLimit;
    public static byte pushCount;
    public static byte switchSnapshot;
    public static short pickupCount;
    public static Random random;
    public static short level;
    public static int screenHeight;
    public static int screenWidth;
    private byte menuSelection;
    public static int selectedItem;
    public static int scrollOffset;
    private String menuText;
    private int[] lightOverlayRow;
    private int[] darkOverlayRow;
    public static byte playing;
    public static byte fallCounter;
    private byte menuPage;
    static Image screenImage;
    static Image labelImage;
    static Image fontImage;
    static Image image0;
    static Image image1;
    String[][] textReplacements;
    private int frameTime;

    // Fills the tile table of the current room: the 8x8 cell grid is split into 16x16 sub-tiles of 5 shorts each.
    private void buildRoomTiles() {
        for (int i1 = 0; i1 < 1280; i1++) {
            tileData[i1] = 0;
        }
        int cell = 0;
        int next = 0;
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 8) {
                if (row != 0 && row != 7 && col != 0 && col != 7) {
                    // Cell bytes follow the entity records in roomCells, three bytes per entity,
                    // then 36 bytes for the 6x6 interior read row by row. This is the same layout
                    // loadRoom copies.
                    cellTypes[cell] = roomCells[entityCount * 3 + next];
                    next++;
                    int sub = (row * 16 + col) * 2;
                    int type = row * 8 + col;
                    // Each cell type owns two bytes in cornerHeights holding four 4-bit corner
                    // heights, high nibble first. Each nibble is scaled by the 1408 sub-tile unit,
                    // so a nibble of 3 gives 4224.
                    tileData[sub * 5] = (short) ((cornerHeights[cellTypes[type] * 2] >> 4 & 0xf) * 1408);
                    tileData[(sub + 1) * 5] = (short) ((cornerHeights[cellTypes[type] * 2] & 0xf) * 1408);
                    tileData[(sub + 16) * 5] = (short) ((cornerHeights[cellTypes[type] * 2 + 1] >> 4 & 0xf) * 1408);
                    tileData[(sub + 1 + 16) * 5] = (short) ((cornerHeights[cellTypes[type] * 2 + 1] & 0xf) * 1408);
                } else {
                    // border cells are walls
                    int sub = (row * 16 + col) * 2;
                    // 512 puts type 2 in the high byte of field 1. lowestCorner answers 32767 for
                    // that type, which makes the border unreachable.
                    tileData[sub * 5 + 1] = 512;
                    tileData[(sub + 1) * 5 + 1] = 512;
                    tileData[(sub + 16) * 5 + 1] = 512;
                    tileData[(sub + 1 + 16) * 5 + 1] = 512;
                    setTileValue(sub, (short) 32767);
                    cellTypes[cell] = 0;
                }
                col++;
                cell++;
            }
        }
        // This runs after the tile grid is complete because the object handlers overwrite fields
        // of the tiles built above.
        for (int obj = 0; obj < entityCount; obj++) {
            short kind = getTileAttribute(obj);
            switch (objectTypes[kind * 4]) {
                case 0:
                case 4:
                case 5:
                case 19:
                    setTileLight(obj, (byte) 0);
                    break;
                case 1:
                    setTileTypes(obj);
                    break;
                case 2:
                    applyTileFrame(obj);
                    break;
                case 3:
                    setTileLight(obj, (byte) 1);
                    setTileFlags(obj);
                    break;
                case 6:
                case 7:
                    updateTileHeights(obj);
                    break;
                case 9:
                    placeItem(obj);
                    break;
                case 10:
                    setTileLight(obj, (byte) 1);
                    setTileCount(obj);
                    break;
                case 11:
                    setTileLight(obj, (byte) 1);
                    setTileCount(obj);
                    break;
                case 12:
                    setTileLight(obj, (byte) 0);
                    setTileFlag(obj);
                    break;
                case 13:
                    setTileLight(obj, (byte) 1);
                    spawnActor((short) 0, (short) obj);
                    break;
                case 18:
                    setTileLight(obj, (byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawFrame(Graphics graphics, Sprite sprite, int i1, int i2, int i3, int i4, int i5) {
        drawSprite(graphics, sprite, i1, 0, i2, i3, i4, i5);
    }

    private void drawFramePart(Graphics graphics, Sprite sprite, int i1, int i2, int i3, int i4, int i5, int i6) {
        drawSprite(graphics, sprite, i1, i2, i3, i4, i5, i6);
    }

    // Draws a translucent band, one row at a time, from xRange[0]..xRange[1] and yRange[0]..yRange[2].
    private void drawOverlay(Graphics graphics, int[] xRange, int[] yRange, int color) {
        // Only this exact colour selects the light row, and every other value draws the dark row.
        // Both rows hold screenWidth pixels, so xRange[1]-xRange[0] must not exceed screenWidth.
        int[] row = color == -1258291201 ? lightOverlayRow : darkOverlayRow;
        for (int y = yRange[0]; y < yRange[2]; y++) {
            graphics.drawRGB(row, 0, xRange[1] - xRange[0], xRange[0], y, xRange[1] - xRange[0], 1, true);
        }
    }

    private static int roomDataOffset(int room) {
        int pos = 0;
        for (int r = 0; r < room; r++) {
            pos += 2;
            // Each room record is 2 header bytes, a count byte, then count*3 entity bytes and 36
            // cell bytes. With 4 entities that is 2 + 1 + 12 + 36 = 51 bytes. Rooms are found by
            // walking from room 0.
            int length = roomData[pos++] * 3 + 36;
            pos += length;
        }
        return pos;
    }

    private static void spawnActor(short s1, short s2) {
        // Takes the first inactive slot. When all actorCount slots are in use the spawn is
        // silently dropped.
        for (int i1 = 0; i1 < actorCount; i1++) {
            if (actors[i1].active == 0) {
                actors[i1].spawn(s1, s2);
                return;
            }
        }
    }

    private static void spawnBlock(short s1, short s2, short s3, short s4, short s5) {
        // Same slot rule as spawnActor. A spawn with no free block slot is lost.
        for (int i1 = 0; i1 < blockCount; i1++) {
            if (blocks[i1].active == 0) {
                blocks[i1].init(s1, s2, s3, s4, s5);
                return;
            }
        }
    }

    /**
     * Returns the standing height and leaves ceiling minus floor in the static floorGap, so read
     * floorGap right after the call. mode 1 forces the gap to 0 when the cell has a lower layer.
     */
    public static int getFloorHeight(int cell, byte mode) {
        int col = cell % 8 << 1;
        int row = cell / 8 << 1;
        int sub = row * 16 + col;
        int top = highestCorner(cell);
        int floor = lowestCorner(cell);
        int ceiling = (tileData[sub * 5 + 3] >> 8) * 1408;
        if (tileData[sub * 5 + 1] != 0) {
            int type;
            // Upper types 4 and 5 take their ceiling from the low byte of field 3 instead of the
            // high byte.
            if ((type = tileData[sub * 5 + 1] >> 8 & 0xff) != 4 && type != 5) {
                if (ceiling <= floor || tileData[sub * 5 + 2] != 0) {
                    floor = top;
                }
            } else if ((ceiling = (tileData[sub * 5 + 3] & 0xff) * 1408) <= floor) {
                floor = top;
            }
        }
        if (floor != top) {
            // resting blocks in this cell raise the floor
            for (int b = 0; b < blockCount; b++) {
                if (blocks[b].active != 0 && cell == blocks[b].cell && blocks[b].moving == 0 && blocks[b].baseHeight <= floor) {
                    floor += blocks[b].height * 1408;
                }
            }
        }
        floorGap = ceiling - floor;
        if (mode == 1 && tileData[sub * 5 + 2] != 0) {
            floorGap = 0;
        }
        return floor;
    }

    private static int cellAt(short dx, short dy) {
        int row;
        // The >= 0 test is needed because integer division truncates toward zero. Offsets from
        // -2815 to -1 would otherwise map to row or column 0.
        if ((row = (playerY + dy) / 2816) < 8 && playerY + dy >= 0) {
            int col;
            if ((col = (playerX + dx) / 2816) < 8 && playerX + dx >= 0) {
                return row * 8 + col;
            }
            return -1;
        }
        return -1;
    }

    private static int subCellAt(short dx, short dy) {
        int row;
        if ((row = (playerY + dy) / 1408) < 16 && playerY + dy >= 0) {
            int col;
            if ((col = (playerX + dx) / 1408) < 16 && playerX + dx >= 0) {
                return row * 16 + col;
            }
            return -1;
        }
        return -1;
    }

    public static short surfaceTypeAt(int height, int sub, int size) {
        short lowerType = (short) (tileData[sub * 5 + 4] & 0xff);
        int lowerHeight = (tileData[sub * 5 + 3] & 0xff) * 1408;
        // A layer matches when height equals either its base or base plus size. 127 means nothing
        // matched.
        if (tileData[sub * 5 + 2] != 0 && (height == lowerHeight || height == lowerHeight + size)) {
            return lowerType;
        }
        short upperType = (short) (tileData[sub * 5 + 4] >> 8 & 0xff);
        int upperHeight = (tileData[sub * 5 + 3] >> 8 & 0xff) * 1408;
        if (tileData[sub * 5 + 1] != 0 && (height == upperHeight || height == upperHeight + size)) {
            return upperType;
        }
        return 127;
    }

    public static int lowestCorner(int cell) {
        int col = cell % 8 * 2;
        int row = cell / 8 * 2;
        int sub = row * 16 + col;
        int type;
        // Upper types 1 and 2 mark a cell with no usable floor, reported as 32767.
        if ((type = tileData[sub * 5 + 1] >> 8 & 0xff) != 2 && type != 1) {
            // Recomputes the minimum from the cell type's table entry. Later writes to field 0 of
            // the tile, which highestCorner reads, do not affect it.
            int h1 = (cornerHeights[cellTypes[cell] * 2] >> 4 & 0xf) * 1408;
            int h2 = (cornerHeights[cellTypes[cell] * 2] & 0xf) * 1408;
            int h3 = (cornerHeights[cellTypes[cell] * 2 + 1] >> 4 & 0xf) * 1408;
            int h4 = (cornerHeights[cellTypes[cell] * 2 + 1] & 0xf) * 1408;
            if (h1 > h2) {
                h1 = h2;
            }
            if (h1 > h3) {
                h1 = h3;
            }
            if (h1 > h4) {
                h1 = h4;
            }
            return h1;
        }
        return 32767;
    }

    public static short triggerTypeAt(int height, int sub, int size) {
        // The byte cast sign-extends, so type codes of 128 and above compare as negative.
        short lowerType = (short) (byte) (tileData[sub * 5 + 2] >> 8 & 0xff);
        int lowerHeight = (tileData[sub * 5 + 3] & 0xff) * 1408;
        if (lowerType == 1) {
            // Type 1 takes its height from field 0 rather than from field 3.
            lowerHeight = tileData[sub * 5];
        }
        int lowerEnabled = 1;
        if (lowerType == 11) {
            // For type 11 the low nibble of field 4 selects a switch and the higher bits give the
            // state it must be in. Room 52 always tests switch 0 for state 1.
            int switchIndex = tileData[sub * 5 + 4] & 0xf;
            int switchValue = tileData[sub * 5 + 4] >> 4;
            if (currentRoom == 52) {
                switchIndex = 0;
                switchValue = 1;
            }
            if (switchStates[switchIndex] != switchValue) {
                lowerEnabled = 0;
            }
        }
        if (tileData[sub * 5 + 2] != 0 && lowerEnabled == 1 && (height == lowerHeight || height == lowerHeight + size)) {
            return lowerType;
        }
        short upperType = (short) (tileData[sub * 5 + 1] >> 8 & 0xff);
        int upperHeight = (tileData[sub * 5 + 3] >> 8 & 0xff) * 1408;
        if (upperType == 1) {
            upperHeight = tileData[sub * 5];
        }
        int upperEnabled = 1;
        if (upperType == 11) {
            // The upper layer keeps its switch index and state in the high byte of field 4.
            int switchIndex = tileData[sub * 5 + 4] >> 8 & 0xf;
            int switchValue = tileData[sub * 5 + 4] >> 8 >> 4;
            if (currentRoom == 52) {
                switchIndex = 0;
                switchValue = 1;
            }
            if (switchStates[switchIndex] != switchValue) {
                upperEnabled = 0;
            }
        }
        if (tileData[sub * 5 + 1] != 0 && upperEnabled == 1 && (height == upperHeight || height == upperHeight + size)) {
            return upperType;
        }
        return 127;
    }

    private static int highestCorner(int cell) {
        int col = cell % 8 << 1;
        int row = cell / 8 << 1;
        int sub = row * 16 + col;
        short h1 = tileData[sub * 5];
        short h2 = tileData[(sub + 1) * 5];
        short h3 = tileData[(sub + 16) * 5];
        short h4 = tileData[(sub + 16 + 1) * 5];
        if (h1 < h2) {
            h1 = h2;
        }
        if (h1 < h3) {
            h1 = h3;
        }
        if (h1 < h4) {
            h1 = h4;
        }
        return h1;
    }

    // Text is split into sections by '|' and into lines by '\n', each line ending with '\r'.
    private String getText(byte line, byte section) {
        String text = "";
        int pos = 0;
        byte sectionNo = 0;
        // The wanted section and line must exist. The scan does not check textData's length and
        // would run off its end.
        while (sectionNo != section) {
            if (MainClass.instance.textData[pos] == 124) {
                sectionNo++;
            }
            pos++;
        }
        byte lineNo = 0;
        while (lineNo != line) {
            if (MainClass.instance.textData[pos] == 10) {
                lineNo++;
            }
            pos++;
        }
        for (; MainClass.instance.textData[pos] != 13; pos++) {
            // Each byte becomes one char, so only single-byte characters come through unchanged.
            text = new StringBuffer().append(text).append((char) MainClass.instance.textData[pos]).toString();
        }
        for (int r = 0; r < textReplacements.length; r++) {
            // The first pair whose key occurs anywhere in the line replaces the whole line.
            if (text.indexOf(textReplacements[r][0]) != -1) {
                text = textReplacements[r][1];
                break;
            }
        }
        if (text.equals("I can't carry another")) {
            text = "\u53ea\u80fd\u643a\u5e26\u4e00\u4e2a\u9053\u5177";
        }
        return text;
    }

    private static byte stepHeightAt(int height, int sub, int size) {
        // 8 is the default step. It drops to 0 only when standing on the lower layer's base or
        // top.
        int step = 8;
        int lowerHeight = (tileData[sub * 5 + 3] & 0xff) * 1408;
        if (tileData[sub * 5 + 2] != 0 && (height == lowerHeight || height == lowerHeight + size)) {
            step = 0;
        }
        return (byte) step;
    }

    // 127 picks the animation from the current move state and facing.
    private static void setAnimation(byte index) {
        animIndex = index;
        if (index == 127) {
            // Facings 1 and 3 pick the even animation of each pair and all other facings pick the
            // odd one. Walking is 2/3, state 5 is 4/5 and state 7 is 0/1.
            if (moveState == 7) {
                if (facing != 3 && facing != 1) {
                    animIndex = 1;
                } else {
                    animIndex = 0;
                }
            } else if (moveState == 6) {
                if (facing != 3 && facing != 1) {
                    animIndex = 3;
                } else {
                    animIndex = 2;
                }
            } else if (moveState == 5) {
                if (facing != 3 && facing != 1) {
                    animIndex = 5;
                } else {
                    animIndex = 4;
                }
            }
        }
        animStart = GameTables.animRanges[animIndex * 2];
        animEnd = GameTables.animRanges[animIndex * 2 + 1];
        animFrame = 0;
        animSprite = (short) GameTables.animFrames[animIndex][animFrame];
    }

    private void loadRoomStyle() {
        // Each style is a 54-byte block in roomStyleData.
        int offset = styleIndex * 54;
        for (int i1 = 0; i1 < 54; i1++) {
            roomStyle[i1] = roomStyleData[offset + i1];
        }
        scrollX = 0;
        scrollY = 0;
        prepareRoom();
        resetRoomObjects();
    }

    private static void clearActors() {
        for (int i1 = 0; i1 < actorCount; i1++) {
            actors[i1].active = 0;
        }
    }

    private void loadRoom() {
        int pos = roomDataOffset(currentRoom);
        styleIndex = roomData[pos++];
        roomTime = 0;
        roomTimeLimit = (short) roomData[pos++];
        // Scales the stored limit by 51479/32768, about 1.57, then adds one. For example 20 gives
        // 1029580 / 32768 = 31, then 32. A stored 0 still gives 1. The byte is signed, so stored
        // values of 128 and above come out negative.
        roomTimeLimit = (short) (roomTimeLimit * 51479 / 32768);
        roomTimeLimit++;
        entityCount = roomData[pos++];
        for (int i1 = 0; i1 < entityCount * 3 + 36; i1++) {
            roomCells[i1] = roomData[pos + i1];
        }
        viewOriginX = (short) (3 * GameTables.screenSize[0]);
        viewOriginY = (short) (1 * GameTables.screenSize[1] + (GameTables.screenSize[1] >> 1));
        clearBlocks();
        // Actors and blocks must be freed before buildRoomTiles. It spawns actors into the first
        // inactive slots, and clearing afterwards would drop them.
        clearActors();
        buildRoomTiles();
    }

    private void startGame() {
        level = 1;
        resetStats();
        resetLevelState();
        lives = 3;
        playing = 1;
    }

    private static void resetItems() {
        itemCount = 0;
        pickupCount = 0;
        for (int i1 = 0; i1 < 40; i1++) {
            items[i1].reset(i1);
        }
    }

    private void buildMenuText(byte selection) {
        // 127 keeps the current selection.
        if (selection != 127) {
            menuSelection = selection;
        }
        menuText = "";
        menuLineWidths = new byte[GameTables.menuLineCounts[menuPage]];
        int totalLines = 0;
        for (int p = 0; p < GameTables.menuLineCounts.length; p++) {
            totalLines += GameTables.menuLineCounts[p];
        }
        for (int line = 0; line < GameTables.menuLineCounts[menuPage]; line++) {
            int firstLine = 0;
            for (int p = 0; p < menuPage; p++) {
                firstLine += GameTables.menuLineCounts[p];
            }
            String text = getText((byte) (firstLine + line), (byte) 1);
            if (menuPage == 1) {
                if (line == 0) {
                    // Setting labels are stored after all menu lines, at totalLines plus the
                    // setting's value.
                    text = new StringBuffer().append(text).append(getText((byte) (totalLines + MainClass.instance.firstSetting), (byte) 1)).toString();
                }
                if (line == 1) {
                    text = new StringBuffer().append(text).append(getText((byte) (totalLines + MainClass.instance.secondSetting), (byte) 1)).toString();
                }
            }
            menuText = new StringBuffer().append(menuText).append(text).toString();
            // The width is stored in a byte, so widths above 127 wrap negative.
            menuLineWidths[line] = (byte) measureText(text);
        }
        menuText = new StringBuffer().append(menuText).append(menuText).append(menuText).toString();
    }

    private void placePlayer(int entry, byte direction) {
        int col = GameTables.entryCells[entry] % 16;
        int row = GameTables.entryCells[entry] / 16;
        moveState = 7;
        facing = direction;
        // entryCells index the 16x16 sub-tile grid, and 704 is half of 1408, which centres the
        // player. Entry cell 35 gives x = 3*1408+704 = 4928 and y = 2*1408+704 = 3520.
        playerX = col * 1408 + 704;
        playerY = row * 1408 + 704;
        playerZ = 0;
        verticalSpeed = 0;
        fallCounter = 0;
        onGround = 1;
        setAnimation((byte) 127);
    }

    private void openMenuPage(byte page) {
        this.menuPage = page;
        buildMenuText(GameTables.menuDefaultSelections[this.menuPage]);
    }

    private static void clearBlocks() {
        for (int i1 = 0; i1 < blockCount; i1++) {
            blocks[i1].active = 0;
        }
    }

    private void startWalking(int direction) {
        // Does not restart the walk animation when already walking the same way, and never
        // interrupts moveState 5.
        if ((direction != facing || moveState != 6) && moveState != 5) {
            moveState = 6;
            setAnimation((byte) 127);
        }
    }

    private void updateRoom() {
        pushCount = 0;
        if (nextRoom != currentRoom) {
            if (pendingSave != 0 || currentRoom == 30 && nextRoom == 37 && MainClass.instance.progressFlag == 32) {
                transitionTimer = 15;
                saveProgress((int) nextRoom, (int) entryPoint);
                pendingSave = 0;
            }
            switchSnapshot = -1;
            messageStep = 0;
            currentRoom = nextRoom;
            roomChanged = 1;
            facing = 2;
            // Entry points up to 8 face 2, 9 to 17 face 4, 18 to 24 face 1, and above 24 face 3.
            if (entryPoint > 8) {
                facing = 4;
            }
            if (entryPoint > 17) {
                facing = 1;
            }
            if (entryPoint > 24) {
                facing = 3;
            }
            placePlayer((int) entryPoint, facing);
            // The room tiles must exist before loadRoomStyle runs prepareRoom and resetRoomObjects
            // on them.
            loadRoom();
            loadRoomStyle();
            resetItems();
            prepareRoomObjects();
            prepareRoomExits();
        }
        // Pending states are committed and then zeroed every update, so a switch stays on only
        // while something sets it again each tick. Any change invalidates switchSnapshot.
        for (int i1 = 0; i1 < switchCount; i1++) {
            if (switchStates[i1] != pendingSwitchStates[i1]) {
                switchSnapshot = -1;
            }
            switchStates[i1] = pendingSwitchStates[i1];
            pendingSwitchStates[i1] = 0;
        }
    }

    private static void resetGameState() {
        for (int i1 = 0; i1 < 6; i1++) {
            // 127 marks an empty hero slot. Inventory entries are three bytes, and a first byte of
            // 127 marks the entry empty.
            heroSlots[i1] = 127;
        }
        for (int i1 = 0; i1 < 20; i1++) {
            inventory[i1 * 3] = 127;
        }
        for (int i1 = 0; i1 < markerCount; i1++) {
            markerX[i1] = 32767;
            markerY[i1] = 32767;
        }
        for (int i1 = 0; i1 < 40; i1++) {
            items[i1].active = 0;
            items[i1].cell = 32767;
        }
        // 32767 never equals nextRoom, so the next updateRoom always loads room 32 at entry 19.
        currentRoom = 32767;
        nextRoom = 32;
        entryPoint = 19;
        messageStep = 0;
        score = 0;
        bonusCount = 0;
    }

    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // Drawing the whole image shifted by srcX and srcY shows only the requested region inside
        // the clip. The clip is then reset to the full screen, discarding any clip set earlier.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void init() throws Exception {
        try {
            screenImage = Image.createImage("/filmation/r/screens0.png");
            labelImage = Image.createImage("/filmation/r/biaoqian.png");
            fontImage = Image.createImage("/filmation/r/font.png");
            image0 = Image.createImage("/filmation/r/0.png");
            image1 = Image.createImage("/filmation/r/1.png");
        } catch (Exception ignored) {}
        System.gc();
        startTime = nowMillis();
        lastTickTime = startTime;
        random = new Random();
        screenGraphics = null;
        transitionTimer = 127;
        selectedItem = -1;
        frameCounter = 0;
        heldRight = 0;
        heldUp = 0;
        heldLeft = 0;
        heldDown = 0;
        scrollOffset = 0;
        runState = 0;
        // screenWidth must already be set, because the overlay rows are sized from it.
        lightOverlayRow = new int[screenWidth];
        darkOverlayRow = new int[screenWidth];
        for (int i1 = 0; i1 < screenWidth; i1++) {
            lightOverlayRow[i1] = -1258291201;
            darkOverlayRow[i1] = -816491179;
        }
        // System face, bold style, small size.
        font = Font.getFont(0, 1, 8);
        loadTables();
        pendingSave = 0;
        setState((byte) 6);
        menuScroll = 0;
    }
}
