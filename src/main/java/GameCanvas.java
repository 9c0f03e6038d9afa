/*
 * Runs a tile-based isometric game on a MIDP Canvas, and also a timed logo screen that comes
 * before it. In game mode, run() re-queues itself with callSerially, spaces each pass at least 80
 * ms apart and calls update and then repaint. update dispatches on gameState. During play,
 * updateWorld steps the room, input, hero, actors and blocks, queues tile, item, block, actor and
 * hero records into drawCommands, and orders them for paintScreen. Room geometry lives in the
 * static tileData, a 16x16 grid of sub-tiles with five shorts each, rebuilt from roomData and
 * pieceTable whenever updateRoom loads a room. Nearly all state is static and shared between these
 * steps, so the call order inside updateWorld matters. In logo mode the second constructor
 * decrypts the built-in data table with RC4 under a SHA-1-derived key, giving 20 numbers and a
 * logo image, and run() counts shown frames before handing over to MainClass.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameTables is implemented for its constants, so tables such as frameSequences, tileLinks,
 * spriteSize and CHAR_WIDTHS are used here unqualified. The same object is the Canvas that paints
 * and the Runnable that drives the loop.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    // Constants
    private static final int COL_BLACK = 0x00000000;
    private static final int COL_WHITE = 0x00ffffff;
    /**
     * Pixel height of the HUD strip at the top of the screen. drawWorld clips the room below it,
     * drawPauseMenu centres in the space beneath it, and updateHeroMovement clamps and offsets
     * viewY by it.
     */
    private static final int HUD_HEIGHT = 27;
    /**
     * Each render record is six ints: type, x, y (the sort key), height, frame and cell;
     * drawCommands and cachedDrawCommands are indexed as record * DRAW_RECORD_SIZE + field.
     */
    private static final int DRAW_RECORD_SIZE = 6;
    // Soft key codes
    private static final int KEY_SOFT1 = -6;
    /**
     * Soft key codes as keyPressed receives them. handleMenuKey and handlePauseKey accept either
     * one, and also -5, as select. drawIntro and the state 15 handler tell them apart: soft key 1
     * turns music on and soft key 2 turns it off.
     */
    private static final int KEY_SOFT2 = -7;

    /**
     * Nonzero while the pause box is open; handlePauseKey stores -1. While it is set, update stops
     * advancing frameCount, updatePlaying skips the world, and playSound and startVibration do
     * nothing.
     */
    public static byte pauseOpen;
    /**
     * Bitmap font used by drawText; sprite frame n is the glyph for byte value n + 32. When it is
     * null, drawText switches to state 30 instead of drawing.
     */
    public static Sprite charSprite;
    public static byte switchCount;
    public static byte actorCount;
    /**
     * Countdown driven by loadStageAssets. enterState(2) sets it to 10. Each call runs the step
     * for the current value and then decrements, and a negative value means loading is finished.
     */
    public byte loadStep;
    public static byte itemSlotCount;
    public static byte blockCount;
    /**
     * Number of carried-item slots; initTables sets 2. checkItemPickup puts kinds 8, 15 and 16 in
     * slot 0 and kind 14 in slot 1.
     */
    public static int bagSize;
    public static byte roomObjectCount;
    /**
     * Index of the next frame to show in the current animation. updateHeroAnimation advances it,
     * and in death states 8 and 9 it serves as the death step counter that drawHero reads.
     */
    public static byte heroAnimFrame;
    /**
     * Frame count of the current animation, taken from animRanges. The death paths overwrite it
     * with 12 or 16.
     */
    public static byte heroAnimLength;
    /**
     * Row of frameSequences that the hero animation plays; setAnimation chooses it.
     */
    public static byte heroAnimIndex;
    /**
     * Second animRanges byte. 1 holds the last frame when the animation ends; 0 loops back to
     * frame 0.
     */
    public static byte holdLastFrame;
    /**
     * Consecutive frames spent walking into a pushable block. tryPushBlock pushes the block on the
     * fifth frame and resets the count to 0 whenever the hero stops pushing.
     */
    public static byte blockPushCount;
    /**
     * Time of the last game-loop pass; run() busy-waits until 80 ms after it.
     */
    private long lastFrameTime;
    public static byte roomStyleIndex;
    /**
     * Background layouts read from filmationFondos.bin, 54 bytes per style (6 columns by 9 rows).
     * The 2700-byte buffer therefore holds 50 styles, indexed by roomStyleIndex * 54.
     */
    public static byte[] roomStyleData;
    /**
     * Blink control for the two HUD bag slots; drawHud decodes it and counts it down.
     */
    public static byte hudBlinkState;
    public static Sprite backgroundSprite;
    /**
     * Data section of obj.bin. It is read at loadStep 8 and released at loadStep 4, together with
     * objectOffsets and objectSizes.
     */
    public static byte[] objectFileData;
    /**
     * Direction keys currently held. keyPressed sets one flag and clears the other three.
     * keyReleased clears a flag and pendingKey only if that flag was set, so releasing an older
     * key does not stop a newer one.
     */
    private byte downHeld;
    private byte leftHeld;
    private byte rightHeld;
    private byte upHeld;
    /**
     * Switch states used by drawing and trigger checks during this frame. updateRoom copies
     * pendingSwitchStates into it and then clears the pending copy.
     */
    public static byte[] switchStates;
    /**
     * Switch presses gathered during a frame, from the hero on a type 10 tile or from items
     * resting on one. They take effect at the next updateRoom.
     */
    public static byte[] pendingSwitchStates;
    public static Sprite sparkSprite;
    public static byte pauseSelection;
    /**
     * Screen offset of the room origin in pixels. loadRoom sets it from TILE_SIZE, and it is added
     * to every projected position when drawing.
     */
    public static short offsetX;
    public static short offsetY;
    /**
     * Top of the message strip. updatePlaying starts it at screenHeight and moves it up ten pixels
     * per frame.
     */
    public static short messageY;
    /**
     * Camera scroll added to every drawn position. updateHeroMovement recomputes both values each
     * frame from the hero's projected position and clamps them to the background; loadRoomStyle
     * zeroes them.
     */
    public static short viewX;
    public static short viewY;
    /**
     * For each of the 54 background cells, the tileImages slot that holds its pre-rendered
     * graphic. buildTileGrid fills it, and openUnlockedDoors may step an entry on to the following
     * slot.
     */
    public static byte[] tileImageSlots;
    /**
     * Geometry of the current room: 256 sub-tiles (16 by 16) of five shorts each. Short 0 is the
     * standing height. Short 1 is the upper layer and short 2 the lower layer, each with a type in
     * the high byte and frame + 1 in the low byte. Short 3 holds the two layers' base levels
     * (upper layer in the high byte), or a door's direction. Short 4 holds per-layer extras such
     * as exit targets, switch data and crumble counters.
     */
    public static short[] tileData;
    private long currentTime;
    /**
     * Room whose geometry is loaded. 32767 means none, which makes updateRoom reload nextRoom even
     * when it equals the last room.
     */
    public static short currentRoom;
    public static Sprite deathSprite;
    /**
     * Output of getFloorHeight: the gap from the computed floor up to the base of the upper layer.
     */
    public static int headroom;
    /**
     * Door records, 20 entries of three bytes each: group, target room, and target entry with the
     * lock flag in bit 7. 127 as the first byte marks the end of the used entries. Door tiles
     * refer to an entry as -(index + 1) in short 4.
     */
    public static byte[] doorLocks;
    /**
     * Piece definitions, four bytes per piece id. Byte 0 is the group; the other bytes mean
     * different things per group, such as frame, door target, corner heights or switch data.
     */
    public static byte[] pieceTable;
    /**
     * Two bytes per cell type, one nibble per corner height in units of 1408. The high and low
     * nibbles of byte 0 are the two top corners, and those of byte 1 the two bottom corners.
     */
    public static byte[] cornerHeights;
    /**
     * Frame counter of the ending sequence, 0 when the ending is not running. handleKeyInput
     * starts it at 1 and updateWorld advances it.
     */
    public static int endingTimer;
    public static Sprite enemySprite;
    public static Actor[] actors;
    private Font font;
    /**
     * One-shot flag set by updateRoom after a room change; updateHeroMovement consumes it.
     */
    public static byte roomChanged;
    /**
     * All room records from filmationPieHab_map.bin. Each record is style index, background y
     * value, object count, three bytes per object and 36 interior cell types; roomDataOffset walks
     * them.
     */
    public static byte[] roomData;
    /**
     * Step 0..9 of the ending's body-part sequence. It indexes endingOrder and SLOT_SET, so it
     * also picks where the body slots are drawn in room 32.
     */
    public static byte endingStep;
    public static byte sparkFrame;
    /**
     * Images for six body-part slots drawn in room 32; 127 marks an empty slot.
     */
    public static byte[] heroSlots;
    public static Graphics screenGraphics;
    /**
     * Screen state. update and paintScreen handle 1 title menu, 2 (after the intro), 3, 4 play, 6
     * intro, 7 end screen, 9 help, 14 switch to the intro canvas, 15 sound prompt, 16 info screen
     * and 30 fallback image.
     */
    public static byte gameState;
    /**
     * The 40 collectable objects of the whole game across all rooms. Each one records its room,
     * cell and height, so one array serves every room.
     */
    public static SpriteCell[] items;
    public static Image[] tileImages;
    public static Graphics[] tileGraphics;
    public static Image[] objectImages;
    /**
     * Indexes into items for the objects lying in the current room, with 32767 marking a free
     * slot. itemSlotCount counts the slots in use, including freed ones left in the middle.
     */
    public static short[] itemSlots;
    /**
     * Last key waiting to be handled. Directions, jump and use are already translated to KEY_NUM
     * codes. Whoever handles the key sets it back to 0.
     */
    private int pendingKey;
    public static int[] objectSizes;
    public static byte lives;
    public static byte flickerTimer;
    /**
     * Pixel width of each line on the current menu page, as measured by measureText.
     */
    private byte[] menuLineWidths;
    /**
     * Hero's cell on the 8x8 room grid (row * 8 + column), or -1 outside it.
     */
    public static short currentPos;
    /**
     * Cell seen on the previous frame, used to detect when the hero enters a new cell.
     */
    public static short lastPos;
    /**
     * The cell the hero was in before the current one. The type 17 removal under the hero moves
     * him back here.
     */
    public static short previousCell;
    /**
     * 1 moves toward -x, 2 toward +x, 3 toward -y and 4 toward +y, as updateHeroMovement applies
     * it.
     */
    public static byte facing;
    /**
     * Frames spent falling; each one adds 110 to the fall step in updatePosition.
     */
    public static byte fallCounter;
    /**
     * Floor height under the hero, recomputed in updatePosition each frame.
     */
    public static int heroFloor;
    public static short heroSpriteFrame;
    /**
     * 1 when standing on the floor, 0 in the air. A jump needs 1.
     */
    public static byte onGround;
    /**
     * getZoneCode result for the hero's cell: 0 when the hero fits under the cell's upper layer, 1
     * when on top of its highest corner, 127 otherwise.
     */
    public static byte heroZone;
    /**
     * Hero's sub-tile on the 16x16 grid, row * 16 + column.
     */
    public static short heroSubCell;
    /**
     * 5 jumping, 6 walking, 7 idle, 8 the pit death from tile type 4, 9 the death from tile type 5
     * or an actor.
     */
    public static byte heroState;
    public static Sprite frankenSprite;
    /**
     * Carried items as indexes into items, with 32767 for an empty slot.
     */
    public static short[] bagSlots;
    /**
     * Copy of bagSlots taken at checkpoints by snapshotBag. restoreBagSnapshot returns the bag to
     * it after a death.
     */
    public static short[] respawnBagSlots;
    /**
     * Hero position before this frame's move; collision code copies it back to undo a step.
     */
    public static int prevHeroX;
    public static int prevHeroY;
    /**
     * Hero position in world units: 2816 per cell and 1408 per sub-tile, so the 8-cell room spans
     * 0..22527 on each axis. heroZ uses the same unit, 1408 per level.
     */
    public static int heroX;
    public static int heroY;
    public static int heroZ;
    /**
     * The current room's background grid, 6 columns by 9 rows. The low seven bits are the tile
     * code and bit 7 mirrors the tile.
     */
    public static byte[] backgroundTiles;
    /**
     * The current room's record copied out of roomData: three bytes per object, then the 36
     * interior cell types.
     */
    public static byte[] roomRecord;
    /**
     * Cell type of each of the 64 cells; the border cells are 0.
     */
    public static byte[] cellTypes;
    public static Image hudImage;
    /**
     * Names handed to playSound. introSound also works as a flag: setGameState and enterState stop
     * the player and set it to null.
     */
    public static String failSound;
    public static String gameOverSound;
    public static String endingSound;
    public static String pickupSound;
    public static String introSound;
    public static String successSound;
    /**
     * Text line of section 0 shown in the message strip, or 127 for none. While a message is set,
     * updatePlaying freezes the world.
     */
    public static byte messageId;
    public static Image lifeFaceImage;
    /**
     * The 10 block slots of the current room. Inactive slots are free for spawnBlock.
     */
    public static Block[] blocks;
    /**
     * 1 after picking up a bag slot 1 item. The next room change then saves through exportState; a
     * death clears it.
     */
    public static byte savePending;
    /**
     * Room and entry to go to on the next updateRoom, which detects the change by nextRoom
     * differing from currentRoom.
     */
    public static short nextEntry;
    /**
     * Transition request consumed at the start of update. 0 means none, and 127 means advance
     * along setGameState's fixed chain.
     */
    static byte nextGameState;
    public static short nextRoom;
    /**
     * Number of entries in obj.bin. loadStep 4 loads images from 60 up to this count.
     */
    public static int objectCount;
    public static int[] objectOffsets;
    /**
     * Pixel offset of the background grid. backgroundOffsetY comes from the room record and is
     * also used to clamp viewY and to find door tiles.
     */
    public static short backgroundOffsetX;
    public static short backgroundOffsetY;
    /**
     * This frame's render records, DRAW_RECORD_SIZE ints each, with room for maxDrawRecords (40)
     * records.
     */
    public static int[] drawCommands;
    /**
     * Sorted copy of the static records (tiles and items) from the last sort. Setting
     * cachedDrawCount to -1 forces a new sort.
     */
    public static int[] cachedDrawCommands;
    /**
     * Records currently in drawCommands; updateRoom resets it to 0 at the start of every world
     * step.
     */
    public static byte drawCount;
    public static byte cachedDrawCount;
    public static byte maxDrawRecords;
    /**
     * Which short (1 or 2) mergeCellLayer last wrote the layer into.
     */
    public static byte layerField;
    /**
     * Cell where item pickup is suppressed, set after a refused pickup or a drop. It is cleared
     * once the hero stands elsewhere; 0 means no cell is blocked.
     */
    public static short blockedCell;
    public static Random random;
    /**
     * Shift left by mergeCellLayer: 8 for the upper layer, 0 for the lower. setCrumbleHits and
     * setSwitchByte use it to write that layer's byte of short 4.
     */
    public static byte bitOffset;
    /**
     * Nonzero asks drawWorld for one blank frame.
     */
    public static short blankScreenPending;
    /**
     * Logical screen size; the game-mode constructor fixes it at 240 by 320.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Full-screen pictures; drawEndScreen draws frame 1.
     */
    public static Sprite fullScreenSprite;
    private byte menuSelection;
    public static Sprite shadowSprite;
    /**
     * 1 during the ending's spark phase. drawWorld then draws sparkSprite, and buildDrawList
     * jitters the body parts.
     */
    public static byte flashing;
    /**
     * Position of the last drawn object with image 24; the spark is drawn there.
     */
    private static int sparkX;
    private static int sparkY;
    /**
     * Menu page opened when state 1 is entered.
     */
    private byte titleMenuPage;
    /**
     * Frame when the current message appeared, or -1 while none is showing.
     */
    public static int messageStartFrame;
    /**
     * Frames a message stays up: 14, or 30 for message 14.
     */
    public static short messageDuration;
    /**
     * Frames since the last state change; it does not advance while paused.
     */
    public static int frameCount;
    /**
     * Text of the current menu page; buildMenuText concatenates it three times.
     */
    private String menuText;
    /**
     * Running offset adjusted with menuLineWidths as the selection moves.
     */
    private short menuTextOffset;
    /**
     * One row of translucent white (ARGB 0xB4FFFFFF) and one of translucent grey (0xCF555555),
     * each screenWidth long. drawOverlay blits them row by row.
     */
    private int[] lightOverlayRow;
    private int[] darkOverlayRow;
    /**
     * Nonzero makes drawHud repaint the HUD; drawHud clears it after drawing.
     */
    public static byte hudNeedsRedraw;
    /**
     * Length and start time, in milliseconds, of the current vibration. checkVibrate stops the
     * vibration and zeroes the length.
     */
    static int vibrationDuration;
    static long vibrationStart;
    /**
     * Jump counter. handleKeyInput sets 14, the hero rises while it is above 7, and
     * updateHeroAnimation ends the jump when it reaches 0.
     */
    public static byte jumpTimer;
    /**
     * 0 is the main menu and 1 the options menu.
     */
    private byte menuPage;
    /**
     * Choice made at the sound prompt; false keeps playSound silent.
     */
    public boolean musicOn;
    /**
     * Title-screen images. They are released when a game starts and reloaded by drawTitle when
     * null.
     */
    static Image screenImage;
    static Image arrowImage;
    static Image menuStripImage;
    static Image firstSplashImage;
    static Image secondSplashImage;
	 /**
	  * English line fragments paired with replacements. getText replaces the whole line with the
	  * first pair whose fragment it contains.
	  */
	 String[][] textReplacements= new String[][] {
	new String[] { "checkpoint loaded", "任务失败..." }, new String[] { "Press any key", "按任意键" },
	new String[] { "I need a key", "需要钥匙" }, new String[] { "wrong key", "钥匙错误" },
	new String[] { "I need a hammer", "需要铁锤" }, new String[] { "let there be light", "确保明亮" },
	new String[] { "the monster LIVES", "妖怪增加" }, new String[] { "checkpoint reached", "开启" },
	new String[] { "Menu", "退出游戏" }, new String[] { "Continue", "继续游戏" }, new String[] { "Reset Room", "房间初始化" },
	new String[] { "I can't leap", "不能跳跃" }, new String[] { "make the monster live", "使怪物复活" } };
	private boolean gameStarted=false;
    /**
     * Frame counter of the intro. Setting it to -100 makes the next drawIntro leave the intro.
     */
    int introTimer;
    /**
     * Font for the loading screen and soft-key labels; its height also sizes the help text box.
     */
    static final Font defaultFont;
    static int defaultFontHeight;
	/**
	 * Help text, handed to textView on every help frame.
	 */
	String helpScreenText= "按：3、7、1、9数字键分别是上下左右移动游戏中的箱子等障碍可以作为道具来移动，按键0使用钥匙，移动方法：走到障碍前面，按方向键，物品随人物方向移动。冰块：推动后直线长距离运动。木箱：推动后直线一格移动。钥匙：打开上锁的屋子。目标：找齐屋子中央人物零件！利用你的智慧充分发挥物品的作用，利用一切能利用的障碍去挑战迷宫吧！ ";
    /**
     * Scrollable text box for the help and info screens, created on first use. Loading step 9
     * drops it.
     */
    ResourceLoader textView;
	String creditText= "示例软件公司|www.company.example|客服电话及邮箱|000-0000000|service@company.example|";
	/**
	 * Set by the menu. true starts a new game at loadStep 0; false restores the saved state
	 * instead.
	 */
	private boolean newGameRequested=true;
    IntroCanvas introCanvas;
	/**
	 * Play sub-state for state 4: 0 loading assets, 1 playing, 2 reloading object images after
	 * returning, 3 releasing them before leaving.
	 */
	int loadStage=0;
	/**
	 * Number of object images, counting from 0, freed when leaving play and reloaded on return.
	 */
	int objectImageCount=30;
	/**
	 * Step of the release sequence in loadStage 3; one step runs per update.
	 */
	int menuExitStep=0;
    /**
     * True while the intro canvas still has to be shown for state 14. The title menu sets it again
     * on every update.
     */
    boolean introCanvasPending;
    /**
     * false stops run() from updating and painting, for example while another Displayable is
     * current. run still re-queues itself meanwhile.
     */
    static boolean gameLoopRunning;
    /**
     * Twenty numeric strings taken from the decrypted data. paint passes each one through
     * decodeString during the logo frames. verifyChecksum2, 8 and 13 hash entries of this array.
     */
    private static String[] strings;
    /**
     * The encrypted table filled by the static block. loadStrings replaces it with the decrypted
     * payload and then drops it.
     */
    private static byte[] data;
    /**
     * How many strings paint has already passed through decodeString.
     */
    private int updateCount = 0;
    /**
     * Milliseconds per logo frame; the logo constructor sets 64.
     */
    private int frameDelay;
    /**
     * The logo loop in run() stops when baseStamp, advanced by frameDelay per shown frame, reaches
     * eventStamp: 2048 / 64 = 32 frames.
     */
    private long eventStamp;
    private static long baseStamp;
    private static MIDlet midlet;
    private Image logo;
    /**
     * Version byte that decryptBlob requires as the blob's first byte.
     */
    private byte displayMode = 2;
    /**
     * RC4 permutation state.
     */
    private final byte[] keyBuffer = new byte[256];
    /**
     * RC4 indexes i and j, kept between rc4Crypt calls.
     */
    private int pixelX;
    private int pixelY;
    /**
     * pixelW, pixelH, animStep, loadFlag and clockTicks are the five SHA-1 chaining words h0..h4,
     * in that order.
     */
    private int pixelW;
    private int pixelH;
    private int animStep;
    private int loadFlag;
    private int clockTicks;
    /**
     * Bits hashed so far in whole blocks, 512 per block.
     */
    private long byteCount;
    /**
     * Bytes waiting in block, always fewer than 64.
     */
    private int readCount;
    private byte[] block;
    /**
     * Message schedule of 80 words, reused by every sha1Block call.
     */
    private int[] pixelPalette;
    /**
     * Startup phase counter: 0 during the logo, 1 after the logo loop ends, 2 after the first
     * hideNotify. While it is below 1, nowMillis returns 0 and loadResource returns null.
     */
    private static int instanceCount;
    /**
     * Reference values. verifyChecksum2, 8 and 13 compare saltInt2, saltInt8 and saltLong13 with
     * hashName of a strings entry minus baseStamp.
     */
    private static int saltInt0 = -1480140048; private static long saltLong1 = 1333439271; private static int saltInt2 = -1923111440; private static long saltLong3 = -956485776; private static int saltInt4 = -93731927; private static long saltLong5 = 3172581; private static int saltInt6 = -270746416; private static long saltLong7 = 2080603819; private static int saltInt8 = -624049017; private static long saltLong9 = -126577053; private static int saltInt10 = 1402502940; private static long saltLong11 = 2041371898; private static int saltInt12 = 3172254; private static long saltLong13 = 2080603819; private static int saltInt14 = -1480140048; private static long saltLong15 = 3172581; private static int saltInt16 = -72193853; private static long saltLong17 = 466154551; private static int saltInt18 = 1788025160; private static long saltLong19 = 987902690;

    static {
        // Runs once when the class loads. It allocates the string and data arrays, creates the
        // default font and fills data with the fixed encrypted table that loadEncryptedData
        // decrypts.
        strings = new String[20];
        data = new byte[1083];
        instanceCount = 0;
        vibrationStart = 0L;
        vibrationDuration = 0;
        defaultFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 8);
        Font.getFont(0, 1, 16);
        defaultFont.stringWidth("\u5979");
        defaultFontHeight = defaultFont.getHeight();
        gameLoopRunning = true;
        Object unusedRef = null;
        byte[] tmp = new byte[1083];
        // 编码数据表
        data[0] = 2;
        data[1] = 20;
        data[2] = 5;
        data[3] = -17;
        data[4] = 5;
        data[5] = -4;
        data[6] = -110;
        data[7] = -57;
        data[8] = -120;
        data[9] = 99;
        data[10] = 17;
        data[11] = -35;
        data[12] = -88;
        data[13] = -76;
        data[14] = 22;
        data[15] = 33;
        data[16] = 113;
        data[17] = 21;
        data[18] = 31;
        data[19] = -123;
        data[20] = -103;
        data[21] = 100;
        data[22] = 13;
        data[23] = -9;
        data[24] = -14;
        data[25] = -12;
        data[26] = -42;
        data[27] = 40;
        data[28] = 89;
        data[29] = 1;
        data[30] = 71;
        data[31] = -45;
        data[32] = -80;
        data[33] = -10;
        data[34] = 4;
        data[35] = -19;
        data[36] = 7;
        data[37] = -85;
        data[38] = -61;
        data[39] = 37;
        data[40] = 87;
        data[41] = -59;
        data[42] = 71;
        data[43] = -21;
        data[44] = 11;
        data[45] = -8;
        data[46] = 81;
        data[47] = 118;
        data[48] = -19;
        data[49] = 72;
        data[50] = 87;
        data[51] = -73;
        data[52] = -28;
        data[53] = 23;
        data[54] = -47;
        data[55] = 24;
        data[56] = 111;
        data[57] = -121;
        data[58] = 126;
        data[59] = 109;
        data[60] = -84;
        data[61] = 39;
        data[62] = 83;
        data[63] = -92;
        data[64] = -77;
        data[65] = 67;
        data[66] = -52;
        data[67] = 27;
        data[68] = 110;
        data[69] = -123;
        data[70] = -117;
        data[71] = -11;
        data[72] = 127;
        data[73] = -34;
        data[74] = -18;
        data[75] = -16;
        data[76] = -82;
        data[77] = 86;
        data[78] = -25;
        data[79] = -99;
        data[80] = -48;
        data[81] = -126;
        data[82] = 59;
        data[83] = -108;
        data[84] = 96;
        data[85] = 55;
        data[86] = 106;
        data[87] = -22;
        data[88] = 98;
        data[89] = 39;
        data[90] = -39;
        data[91] = -62;
        data[92] = -95;
        data[93] = -7;
        data[94] = -30;
        data[95] = -40;
        data[96] = 19;
        data[97] = 11;
        data[98] = -55;
        data[99] = 19;
        data[100] = 66;
        data[101] = 85;
        data[102] = -93;
        data[103] = 48;
        data[104] = 71;
        data[105] = -56;
        data[106] = 9;
        data[107] = 100;
        data[108] = -12;
        data[109] = 108;
        data[110] = 76;
        data[111] = -103;
        data[112] = -28;
        data[113] = 69;
        data[114] = 55;
        data[115] = 92;
        data[116] = -93;
        data[117] = 36;
        data[118] = -84;
        data[119] = -44;
        data[120] = -39;
        data[121] = 70;
        data[122] = 31;
        data[123] = -84;
        data[124] = 96;
        data[125] = -102;
        data[126] = -54;
        data[127] = -56;
        data[128] = 94;
        data[129] = -5;
        data[130] = -100;
        data[131] = 21;
        data[132] = 48;
        data[133] = -17;
        data[134] = -6;
        data[135] = 19;
        data[136] = 91;
        data[137] = 84;
        data[138] = 30;
        data[139] = -23;
        data[140] = 50;
        data[141] = -64;
        data[142] = -116;
        data[143] = 113;
        data[144] = 32;
        data[145] = 105;
        data[146] = -93;
        data[147] = 92;
        data[148] = 122;
        data[149] = 5;
        data[150] = 14;
        data[151] = 15;
        data[152] = -32;
        data[153] = -11;
        data[154] = -76;
        data[155] = -84;
        data[156] = -55;
        data[157] = -34;
        data[158] = 93;
        data[159] = -121;
        data[160] = -94;
        data[161] = 70;
        data[162] = -74;
        data[163] = 68;
        data[164] = -73;
        data[165] = 61;
        data[166] = 118;
        data[167] = -6;
        data[168] = -95;
        data[169] = 123;
        data[170] = -9;
        data[171] = -60;
        data[172] = -116;
        data[173] = 119;
        data[174] = 71;
        data[175] = 13;
        data[176] = -93;
        data[177] = 58;
        data[178] = 119;
        data[179] = 26;
        data[180] = 66;
        data[181] = 60;
        data[182] = -65;
        data[183] = -32;
        data[184] = 70;
        data[185] = -17;
        data[186] = -105;
        data[187] = -26;
        data[188] = -44;
        data[189] = 37;
        data[190] = -23;
        data[191] = -113;
        data[192] = -39;
        data[193] = 102;
        data[194] = 87;
        data[195] = 88;
        data[196] = 18;
        data[197] = -22;
        data[198] = -119;
        data[199] = 7;
        data[200] = -13;
        data[201] = -108;
        data[202] = -116;
        data[203] = -64;
        data[204] = -1;
        data[205] = -107;
        data[206] = -3;
        data[207] = -98;
        data[208] = 73;
        data[209] = -124;
        data[210] = -67;
        data[211] = 60;
        data[212] = -122;
        data[213] = 49;
        data[214] = -61;
        data[215] = -120;
        data[216] = -59;
        data[217] = 4;
        data[218] = 51;
        data[219] = 122;
        data[220] = -123;
        data[221] = 106;
        data[222] = 94;
        data[223] = -120;
        data[224] = -19;
        data[225] = 110;
        data[226] = 30;
        data[227] = 63;
        data[228] = 99;
        data[229] = 11;
        data[230] = 82;
        data[231] = -25;
        data[232] = 65;
        data[233] = -7;
        data[234] = -60;
        data[235] = -66;
        data[236] = -113;
        data[237] = -107;
        data[238] = -89;
        data[239] = -93;
        data[240] = -54;
        data[241] = -46;
        data[242] = 104;
        data[243] = -16;
        data[244] = 113;
        data[245] = -117;
        data[246] = 4;
        data[247] = -64;
        data[248] = -41;
        data[249] = 25;
        data[250] = -35;
        data[251] = -12;
        data[252] = 88;
        data[253] = 122;
        data[254] = 24;
        data[255] = 74;
        data[256] = 62;
        data[257] = 37;
        data[258] = -106;
        data[259] = -79;
        data[260] = -47;
        data[261] = -90;
        data[262] = -43;
        data[263] = -93;
        data[264] = 29;
        data[265] = 23;
        data[266] = 59;
        data[267] = 41;
        data[268] = -62;
        data[269] = 122;
        data[270] = -75;
        data[271] = 48;
        data[272] = -34;
        data[273] = 20;
        data[274] = 91;
        data[275] = 53;
        data[276] = -15;
        data[277] = 103;
        data[278] = -42;
        data[279] = 1;
        data[280] = 3;
        data[281] = -1;
        data[282] = -64;
        data[283] = -3;
        data[284] = -32;
        data[285] = 2;
        data[286] = 126;
        data[287] = -4;
        data[288] = -54;
        data[289] = -79;
        data[290] = -37;
        data[291] = 55;
        data[292] = 24;
        data[293] = 24;
        data[294] = 27;
        data[295] = 117;
        data[296] = -19;
        data[297] = 36;
        data[298] = -94;
        data[299] = -3;
        data[300] = 110;
        data[301] = 101;
        data[302] = -6;
        data[303] = -92;
        data[304] = 10;
        data[305] = 107;
        data[306] = -117;
        data[307] = -125;
        data[308] = 97;
        data[309] = 55;
        data[310] = -125;
        data[311] = 95;
        data[312] = -102;
        data[313] = -92;
        data[314] = 43;
        data[315] = -86;
        data[316] = -52;
        data[317] = -74;
        data[318] = -76;
        data[319] = 37;
        data[320] = 43;
        data[321] = 120;
        data[322] = 116;
        data[323] = 115;
        data[324] = -128;
        data[325] = -69;
        data[326] = 49;
        data[327] = -74;
        data[328] = -62;
        data[329] = -80;
        data[330] = -19;
        data[331] = -80;
        data[332] = 46;
        data[333] = 48;
        data[334] = 83;
        data[335] = -126;
        data[336] = -59;
        data[337] = -109;
        data[338] = 59;
        data[339] = 24;
        data[340] = -35;
        data[341] = -86;
        data[342] = 7;
        data[343] = -43;
        data[344] = 84;
        data[345] = -63;
        data[346] = 45;
        data[347] = -124;
        data[348] = -71;
        data[349] = -98;
        data[350] = 63;
        data[351] = -115;
        data[352] = 123;
        data[353] = -92;
        data[354] = 67;
        data[355] = -12;
        data[356] = 75;
        data[357] = 118;
        data[358] = -66;
        data[359] = -32;
        data[360] = -35;
        data[361] = 90;
        data[362] = -41;
        data[363] = 51;
        data[364] = 33;
        data[365] = 5;
        data[366] = -7;
        data[367] = 25;
        data[368] = -93;
        data[369] = 2;
        data[370] = 10;
        data[371] = 74;
        data[372] = -25;
        data[373] = -33;
        data[374] = -7;
        data[375] = -47;
        data[376] = 46;
        data[377] = 74;
        data[378] = -45;
        data[379] = 2;
        data[380] = 4;
        data[381] = 17;
        data[382] = -57;
        data[383] = 62;
        data[384] = -104;
        data[385] = 25;
        data[386] = -116;
        data[387] = 3;
        data[388] = -24;
        data[389] = -98;
        data[390] = 90;
        data[391] = -61;
        data[392] = -106;
        data[393] = 52;
        data[394] = 108;
        data[395] = -84;
        data[396] = 123;
        data[397] = 35;
        data[398] = -96;
        data[399] = 8;
        data[400] = -108;
        data[401] = 6;
        data[402] = -108;
        data[403] = -53;
        data[404] = -5;
        data[405] = 36;
        data[406] = -89;
        data[407] = -126;
        data[408] = -46;
        data[409] = 70;
        data[410] = 60;
        data[411] = -6;
        data[412] = -110;
        data[413] = -100;
        data[414] = 31;
        data[415] = 6;
        data[416] = 5;
        data[417] = 11;
        data[418] = 0;
        data[419] = -26;
        data[420] = 85;
        data[421] = 80;
        data[422] = -56;
        data[423] = 76;
        data[424] = 70;
        data[425] = 98;
        data[426] = -61;
        data[427] = -93;
        data[428] = 70;
        data[429] = 116;
        data[430] = 62;
        data[431] = -107;
        data[432] = -59;
        data[433] = 38;
        data[434] = -54;
        data[435] = 122;
        data[436] = -58;
        data[437] = 79;
        data[438] = -83;
        data[439] = 14;
        data[440] = -54;
        data[441] = -120;
        data[442] = 84;
        data[443] = -53;
        data[444] = -50;
        data[445] = 99;
        data[446] = 112;
        data[447] = 30;
        data[448] = 123;
        data[449] = -26;
        data[450] = -44;
        data[451] = 63;
        data[452] = 87;
        data[453] = -71;
        data[454] = 63;
        data[455] = 103;
        data[456] = 81;
        data[457] = 78;
        data[458] = -78;
        data[459] = 33;
        data[460] = -122;
        data[461] = 95;
        data[462] = -88;
        data[463] = -67;
        data[464] = -52;
        data[465] = 20;
        data[466] = 91;
        data[467] = -52;
        data[468] = -100;
        data[469] = -48;
        data[470] = -28;
        data[471] = 67;
        data[472] = 65;
        data[473] = 107;
        data[474] = -20;
        data[475] = 30;
        data[476] = 87;
        data[477] = 119;
        data[478] = -4;
        data[479] = -96;
        data[480] = 26;
        data[481] = 19;
        data[482] = -22;
        data[483] = 126;
        data[484] = -105;
        data[485] = 82;
        data[486] = -6;
        data[487] = -60;
        data[488] = -53;
        data[489] = -27;
        data[490] = 55;
        data[491] = 106;
        data[492] = -68;
        data[493] = -112;
        data[494] = 113;
        data[495] = 122;
        data[496] = 62;
        data[497] = 61;
        data[498] = -39;
        data[499] = 16;
        data[500] = 115;
        data[501] = -100;
        data[502] = -73;
        data[503] = 7;
        data[504] = 66;
        data[505] = -57;
        data[506] = -38;
        data[507] = -114;
        data[508] = -128;
        data[509] = 93;
        data[510] = -89;
        data[511] = -78;
        data[512] = -101;
        data[513] = -88;
        data[514] = -2;
        data[515] = 24;
        data[516] = 26;
        data[517] = 8;
        data[518] = 81;
        data[519] = 2;
        data[520] = 19;
        data[521] = -111;
        data[522] = 27;
        data[523] = 89;
        data[524] = -36;
        data[525] = 42;
        data[526] = 16;
        data[527] = 58;
        data[528] = 64;
        data[529] = 15;
        data[530] = 48;
        data[531] = 119;
        data[532] = -104;
        data[533] = 27;
        data[534] = -87;
        data[535] = -116;
        data[536] = -66;
        data[537] = 51;
        data[538] = 46;
        data[539] = -73;
        data[540] = -38;
        data[541] = -46;
        data[542] = 85;
        data[543] = 96;
        data[544] = 49;
        data[545] = -92;
        data[546] = 93;
        data[547] = 50;
        data[548] = -35;
        data[549] = -21;
        data[550] = -65;
        data[551] = -51;
        data[552] = 47;
        data[553] = 94;
        data[554] = -18;
        data[555] = 67;
        data[556] = -21;
        data[557] = -5;
        data[558] = -114;
        data[559] = 124;
        data[560] = -96;
        data[561] = 33;
        data[562] = -97;
        data[563] = 54;
        data[564] = -49;
        data[565] = 29;
        data[566] = 75;
        data[567] = 28;
        data[568] = 91;
        data[569] = 119;
        data[570] = -64;
        data[571] = -100;
        data[572] = 14;
        data[573] = 78;
        data[574] = 113;
        data[575] = -84;
        data[576] = 63;
        data[577] = 42;
        data[578] = -6;
        data[579] = 69;
        data[580] = -105;
        data[581] = -120;
        data[582] = 15;
        data[583] = 1;
        data[584] = 73;
        data[585] = -20;
        data[586] = 106;
        data[587] = -4;
        data[588] = -67;
        data[589] = 67;
        data[590] = 98;
        data[591] = 34;
        data[592] = -1;
        data[593] = 98;
        data[594] = 34;
        data[595] = 34;
        data[596] = -63;
        data[597] = 106;
        data[598] = -92;
        data[599] = 34;
        data[600] = -34;
        data[601] = -6;
        data[602] = 119;
        data[603] = 43;
        data[604] = -41;
        data[605] = 73;
        data[606] = -61;
        data[607] = -59;
        data[608] = 74;
        data[609] = -6;
        data[610] = 12;
        data[611] = 43;
        data[612] = -41;
        data[613] = -18;
        data[614] = -74;
        data[615] = -72;
        data[616] = 12;
        data[617] = -124;
        data[618] = 93;
        data[619] = -53;
        data[620] = -5;
        data[621] = 61;
        data[622] = 22;
        data[623] = 90;
        data[624] = -76;
        data[625] = -75;
        data[626] = 29;
        data[627] = 122;
        data[628] = -5;
        data[629] = -45;
        data[630] = -17;
        data[631] = 87;
        data[632] = -105;
        data[633] = 44;
        data[634] = 74;
        data[635] = -60;
        data[636] = 6;
        data[637] = 111;
        data[638] = -9;
        data[639] = 106;
        data[640] = -50;
        data[641] = 56;
        data[642] = 55;
        data[643] = -38;
        data[644] = 3;
        data[645] = -85;
        data[646] = -37;
        data[647] = -5;
        data[648] = 106;
        data[649] = 81;
        data[650] = 79;
        data[651] = 7;
        data[652] = 16;
        data[653] = 26;
        data[654] = 52;
        data[655] = 4;
        data[656] = 88;
        data[657] = -33;
        data[658] = -109;
        data[659] = -121;
        data[660] = -102;
        data[661] = 84;
        data[662] = -23;
        data[663] = 2;
        data[664] = 69;
        data[665] = -91;
        data[666] = 80;
        data[667] = -4;
        data[668] = -71;
        data[669] = 64;
        data[670] = 49;
        data[671] = -122;
        data[672] = -58;
        data[673] = -114;
        data[674] = -116;
        data[675] = -94;
        data[676] = 46;
        data[677] = 87;
        data[678] = 53;
        data[679] = -21;
        data[680] = 76;
        data[681] = -52;
        data[682] = 19;
        data[683] = 106;
        data[684] = 15;
        data[685] = 113;
        data[686] = 23;
        data[687] = -72;
        data[688] = 44;
        data[689] = -24;
        data[690] = 111;
        data[691] = -127;
        data[692] = -95;
        data[693] = -59;
        data[694] = -115;
        data[695] = -45;
        data[696] = -109;
        data[697] = 13;
        data[698] = -37;
        data[699] = 90;
        data[700] = 102;
        data[701] = -37;
        data[702] = -82;
        data[703] = -17;
        data[704] = 42;
        data[705] = -38;
        data[706] = -112;
        data[707] = 22;
        data[708] = 81;
        data[709] = -45;
        data[710] = 49;
        data[711] = -112;
        data[712] = -67;
        data[713] = -1;
        data[714] = 52;
        data[715] = -34;
        data[716] = 59;
        data[717] = 79;
        data[718] = -44;
        data[719] = -50;
        data[720] = 49;
        data[721] = 57;
        data[722] = -65;
        data[723] = -23;
        data[724] = 47;
        data[725] = 122;
        data[726] = 81;
        data[727] = 82;
        data[728] = 116;
        data[729] = 59;
        data[730] = -60;
        data[731] = 16;
        data[732] = 115;
        data[733] = 9;
        data[734] = 28;
        data[735] = 50;
        data[736] = -117;
        data[737] = -91;
        data[738] = -56;
        data[739] = 30;
        data[740] = -118;
        data[741] = -20;
        data[742] = 101;
        data[743] = 35;
        data[744] = -25;
        data[745] = -87;
        data[746] = -66;
        data[747] = -71;
        data[748] = 44;
        data[749] = 34;
        data[750] = -87;
        data[751] = 86;
        data[752] = -95;
        data[753] = -119;
        data[754] = -119;
        data[755] = -61;
        data[756] = 65;
        data[757] = 23;
        data[758] = 94;
        data[759] = 32;
        data[760] = -78;
        data[761] = -27;
        data[762] = -2;
        data[763] = -12;
        data[764] = 91;
        data[765] = -22;
        data[766] = 46;
        data[767] = -45;
        data[768] = -103;
        data[769] = 82;
        data[770] = 11;
        data[771] = 91;
        data[772] = 4;
        data[773] = 74;
        data[774] = -69;
        data[775] = -24;
        data[776] = -79;
        data[777] = 79;
        data[778] = -52;
        data[779] = 7;
        data[780] = 127;
        data[781] = -54;
        data[782] = 98;
        data[783] = 68;
        data[784] = -66;
        data[785] = 6;
        data[786] = -126;
        data[787] = 100;
        data[788] = 97;
        data[789] = 25;
        data[790] = 125;
        data[791] = -10;
        data[792] = -122;
        data[793] = -35;
        data[794] = 65;
        data[795] = 40;
        data[796] = -97;
        data[797] = -113;
        data[798] = -11;
        data[799] = -8;
        data[800] = 1;
        data[801] = 90;
        data[802] = 30;
        data[803] = 39;
        data[804] = -67;
        data[805] = 18;
        data[806] = 48;
        data[807] = 102;
        data[808] = 119;
        data[809] = 3;
        data[810] = -116;
        data[811] = 4;
        data[812] = 82;
        data[813] = 125;
        data[814] = 30;
        data[815] = -4;
        data[816] = 61;
        data[817] = -63;
        data[818] = 27;
        data[819] = -14;
        data[820] = 94;
        data[821] = -121;
        data[822] = -90;
        data[823] = 5;
        data[824] = 4;
        data[825] = -79;
        data[826] = -40;
        data[827] = -86;
        data[828] = 84;
        data[829] = 120;
        data[830] = 69;
        data[831] = 7;
        data[832] = -23;
        data[833] = 123;
        data[834] = 29;
        data[835] = 59;
        data[836] = -1;
        data[837] = 27;
        data[838] = -38;
        data[839] = -14;
        data[840] = 40;
        data[841] = 79;
        data[842] = -127;
        data[843] = 109;
        data[844] = 5;
        data[845] = -2;
        data[846] = -14;
        data[847] = -19;
        data[848] = 87;
        data[849] = -122;
        data[850] = -7;
        data[851] = 119;
        data[852] = 75;
        data[853] = 19;
        data[854] = -116;
        data[855] = -74;
        data[856] = -99;
        data[857] = -124;
        data[858] = -128;
        data[859] = 10;
        data[860] = -70;
        data[861] = -26;
        data[862] = -28;
        data[863] = 61;
        data[864] = -6;
        data[865] = 127;
        data[866] = 8;
        data[867] = 107;
        data[868] = 86;
        data[869] = 32;
        data[870] = -51;
        data[871] = 1;
        data[872] = 123;
        data[873] = 62;
        data[874] = -6;
        data[875] = -68;
        data[876] = -94;
        data[877] = 16;
        data[878] = 119;
        data[879] = 44;
        data[880] = -86;
        data[881] = -110;
        data[882] = -40;
        data[883] = 39;
        data[884] = 2;
        data[885] = -113;
        data[886] = 14;
        data[887] = 2;
        data[888] = -44;
        data[889] = -80;
        data[890] = 46;
        data[891] = 45;
        data[892] = 105;
        data[893] = 39;
        data[894] = -96;
        data[895] = -109;
        data[896] = -109;
        data[897] = 107;
        data[898] = -49;
        data[899] = -118;
        data[900] = 17;
        data[901] = -54;
        data[902] = -95;
        data[903] = -119;
        data[904] = 40;
        data[905] = 43;
        data[906] = -87;
        data[907] = -53;
        data[908] = 21;
        data[909] = 53;
        data[910] = 43;
        data[911] = 109;
        data[912] = -67;
        data[913] = 35;
        data[914] = -125;
        data[915] = -80;
        data[916] = 27;
        data[917] = -86;
        data[918] = 114;
        data[919] = -36;
        data[920] = 42;
        data[921] = -118;
        data[922] = 42;
        data[923] = 28;
        data[924] = -73;
        data[925] = 34;
        data[926] = 43;
        data[927] = -46;
        data[928] = 97;
        data[929] = 92;
        data[930] = -48;
        data[931] = -19;
        data[932] = 77;
        data[933] = 123;
        data[934] = -94;
        data[935] = -33;
        data[936] = 36;
        data[937] = -1;
        data[938] = -93;
        data[939] = 7;
        data[940] = -77;
        data[941] = 6;
        data[942] = -79;
        data[943] = -51;
        data[944] = 95;
        data[945] = -24;
        data[946] = -66;
        data[947] = -48;
        data[948] = 56;
        data[949] = 96;
        data[950] = -51;
        data[951] = 50;
        data[952] = -98;
        data[953] = 76;
        data[954] = 64;
        data[955] = 84;
        data[956] = 96;
        data[957] = -48;
        data[958] = 86;
        data[959] = 114;
        data[960] = -44;
        data[961] = 127;
        data[962] = -35;
        data[963] = -124;
        data[964] = -42;
        data[965] = -72;
        data[966] = 54;
        data[967] = -101;
        data[968] = 63;
        data[969] = -25;
        data[970] = 98;
        data[971] = 70;
        data[972] = -84;
        data[973] = 58;
        data[974] = 52;
        data[975] = 116;
        data[976] = 71;
        data[977] = -75;
        data[978] = 96;
        data[979] = 9;
        data[980] = 29;
        data[981] = -37;
        data[982] = 66;
        data[983] = 59;
        data[984] = 91;
        data[985] = 44;
        data[986] = 36;
        data[987] = 95;
        data[988] = 25;
        data[989] = -68;
        data[990] = 3;
        data[991] = -121;
        data[992] = -74;
        data[993] = 43;
        data[994] = 8;
        data[995] = -3;
        data[996] = 101;
        data[997] = -93;
        data[998] = 75;
        data[999] = -41;
        data[1000] = 36;
        data[1001] = -95;
        data[1002] = 61;
        data[1003] = 44;
        data[1004] = -103;
        data[1005] = -64;
        data[1006] = 103;
        data[1007] = -30;
        data[1008] = -94;
        data[1009] = -70;
        data[1010] = 123;
        data[1011] = 124;
        data[1012] = 38;
        data[1013] = 19;
        data[1014] = -59;
        data[1015] = 66;
        data[1016] = -54;
        data[1017] = -82;
        data[1018] = 50;
        data[1019] = -28;
        data[1020] = -50;
        data[1021] = 92;
        data[1022] = -21;
        data[1023] = -14;
        data[1024] = 100;
        data[1025] = 45;
        data[1026] = 64;
        data[1027] = -73;
        data[1028] = -23;
        data[1029] = 53;
        data[1030] = -57;
        data[1031] = -63;
        data[1032] = -36;
        data[1033] = -7;
        data[1034] = -31;
        data[1035] = -79;
        data[1036] = 50;
        data[1037] = -128;
        data[1038] = -119;
        data[1039] = -2;
        data[1040] = 63;
        data[1041] = -54;
        data[1042] = 117;
        data[1043] = -116;
        data[1044] = 28;
        data[1045] = -106;
        data[1046] = 107;
        data[1047] = -57;
        data[1048] = 116;
        data[1049] = 18;
        data[1050] = -45;
        data[1051] = 42;
        data[1052] = 4;
        data[1053] = 35;
        data[1054] = -16;
        data[1055] = 35;
        data[1056] = 31;
        data[1057] = 123;
        data[1058] = -52;
        data[1059] = 25;
        data[1060] = -82;
        data[1061] = 113;
        data[1062] = 110;
        data[1063] = 24;
        data[1064] = -110;
        data[1065] = 106;
        data[1066] = -10;
        data[1067] = 35;
        data[1068] = -95;
        data[1069] = -35;
        data[1070] = 62;
        data[1071] = -17;
        data[1072] = 60;
        data[1073] = -20;
        data[1074] = -43;
        data[1075] = -39;
        data[1076] = 1;
        data[1077] = 18;
        data[1078] = -10;
        data[1079] = 116;
        data[1080] = -19;
        data[1081] = 113;
        data[1082] = 98;
    }


	/**
	 * Game-mode constructor. It sets full-screen mode, fixes the logical size at 240 by 320
	 * whatever getWidth reports, and runs init. An exception from init is swallowed, leaving the
	 * canvas partly set up.
	 */
	public GameCanvas()
	{
		this.introCanvasPending=true;
		setFullScreenMode(true);
		screenWidth=240;
		screenHeight=320;
		try
		{
			init();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Draws frame index of a sprite. A load-on-demand sprite reads "<imagePath><index>.png" on
	 * every call, between two gc calls, and draws it whole. Otherwise frameInfo holds either one
	 * width and height for a uniform grid, or width, height, x and y for each frame. In a
	 * row-major grid 100 px wide with 20 px frames, index 7 is column 2, row 1, so srcX is 40 and
	 * srcY is one frame height.
	 */
	private static void drawSprite(Graphics g, Sprite sprite, int index, int imageIndex, int x, int y, int align, int trans)
	{
		if(sprite.loadOnDemand)
		{
			System.gc();
			Image image=null;
			try
			{
				image=Image.createImage((new StringBuffer()).append(sprite.imagePath).append(index).append(".png").toString());
			}
			catch(Exception exception) { }
			g.drawImage(image, x, y, align);
			System.gc();
			return;
		}
		short w,h;
		int srcX, srcY;
		// Two or fewer entries mean every frame has the same size and the position is derived from
		// the index. columnMajor fills columns before rows.
		if(sprite.frameInfo.length <= 2)
		{
			w=sprite.frameInfo[0];
			h=sprite.frameInfo[1];
			if(!sprite.columnMajor)
			{
				int cols=sprite.images[imageIndex].getWidth() / w;
				srcX=(index % cols) * w;
				srcY=(index / cols) * h;
			}
			else
			{
				int rows=sprite.images[imageIndex].getHeight() / h;
				srcX=(index / rows) * w;
				srcY=(index % rows) * h;
			}
		}
		else
		{
			w=sprite.frameInfo[index * 4 + 0];
			h=sprite.frameInfo[index * 4 + 1];
			srcX=sprite.frameInfo[index * 4 + 2];
			srcY=sprite.frameInfo[index * 4 + 3];
		}
		// Frames can run past the bottom of one image into the next. The loop subtracts the
		// current image's height before imageIndex advances. With images 100 high, srcY 250 ends at
		// imageIndex + 2 and srcY 50.
		for(; srcY >= sprite.images[imageIndex].getHeight();
			srcY -= sprite.images[imageIndex++].getHeight()) ;
		// trans is a Sprite transform; callers pass 0, or 2 to mirror horizontally.
		g.drawRegion(sprite.images[imageIndex], srcX, srcY, w, h, trans, x, y, align);
	}

	/**
	 * Inserts one record at position insertAt, moving later records up one slot, and stores the
	 * isometric projection of the world point: screen x = (x - y) >> 7 and depth = (x + y) >> 8.
	 * For the centre of cell 9, x = y = 4224, which gives screen x 0 and depth 33. The caller must
	 * leave room for one more record.
	 */
	private static void addRenderRecord(int kind, int worldX, int worldY, int height, int frame, int cell, int insertAt)
	{
		// 每条记录占6个int，先把insertAt之后的记录后移一条
		int shiftCount=(drawCount - insertAt) * DRAW_RECORD_SIZE;
		int src;
		// The copy runs backwards from the last int so overlapping records are not overwritten.
		// Afterwards src is insertAt * 6 - 1, so src + 1 is the new record's first field.
		int dst=(src=drawCount * DRAW_RECORD_SIZE - 1) + DRAW_RECORD_SIZE;
		for(int step=0; step < shiftCount; step++)
			drawCommands[dst--]=drawCommands[src--];
		drawCommands[src + 1]=kind;
		drawCommands[src + 2]=worldX - worldY >> 7;
		drawCommands[src + 3]=worldX + worldY >> 8;
		drawCommands[src + 4]=height;
		drawCommands[src + 5]=frame;
		drawCommands[src + 6]=cell;
		drawCount++;
	}

	/**
	 * Advances the hero animation once per game step. States 8 and 9 step the death animations.
	 * When they pass heroAnimLength, they set currentRoom to 32767 so the next updateRoom reloads
	 * the room at nextEntry, or, with no lives left, raise message 14 with the game-over sound.
	 * State 5 counts jumpTimer down and then falls through to normal frame stepping, like the
	 * other states.
	 */
	private void updateHeroAnimation()
	{
		// Idle (7) and walking (6) go straight to the frame stepping at the end.
		if(heroState != 7)
			if(heroState == 5)
			{
				// updatePosition has already used this frame's jumpTimer, so decrementing here
				// moves the jump curve on for the next frame.
				jumpTimer--;
				if(jumpTimer == 0)
				{
					heroState=7;
					setAnimation((byte)127);
				}
			}
			else if(heroState == 8)
			{
				// State 8 advances every second frame, so its 12 frames last about 24 updates.
				// State 9 advances every frame through 16.
				if(frameCount % 2 == 0)
				{
					heroAnimFrame++;
					if(heroAnimFrame == heroAnimLength + 1)
					{
						// Forcing a reload, instead of placing the hero directly, rebuilds the
						// room's blocks, actors and item list as the room record describes them.
						currentRoom=32767;
						if(lives <= 0)
						{
							messageId=14;
							playSound(gameOverSound);
							return;
						}
						blankScreenPending=1;
						return;
					}
					if(heroAnimFrame == 8)
						startVibration(200);
				}
				return;
			}
			else if(heroState == 9)
			{
				heroAnimFrame++;
				if(heroAnimFrame == heroAnimLength + 1)
				{
					currentRoom=32767;
					if(lives <= 0)
					{
						messageId=14;
						playSound(gameOverSound);
						return;
					}
					blankScreenPending=1;
				}
				return;
			}
		// Shows frame heroAnimFrame and then advances. At heroAnimLength the index either stays on
		// the last frame or wraps to 0.
		heroSpriteFrame=frameSequences[heroAnimIndex][heroAnimFrame];
		heroAnimFrame++;
		if(heroAnimFrame == heroAnimLength)
			if(holdLastFrame == 1)
				heroAnimFrame=(byte)(heroAnimLength - 1);
			else
				heroAnimFrame=0;
	}

	/**
	 * Returns the 12-bit piece id of object objectIndex in roomRecord. The low nibble of byte 2
	 * gives bits 8..11 and byte 0 gives bits 0..7, so byte 0 = 0x34 with byte 2 = 0x21 gives
	 * 0x134, which is 308.
	 */
	public static short getPieceId(int objectIndex)
	{
		return (short)((roomRecord[objectIndex * 3 + 2] & 0xf) << 8 | roomRecord[objectIndex * 3] & 0xff);
	}

	/**
	 * Switches to state, or with 127 advances along a fixed chain: 6 to 2, 2 to 1, 1 to 4
	 * (stopping the intro music) and 7 to 1. Any other state stays unchanged under 127. frameCount
	 * restarts at 0, and enterState then does the entry work for the resulting state.
	 */
	private void setGameState(byte state)
	{
		System.gc();
		frameCount=0;
		// The title page is reset to 0 on both routes into state 1.
		if(state != 127)
			gameState=state;
		else
		{
			if(gameState == 6)
				gameState=2;
			else if(gameState == 2)
			{
				gameState=1;
				titleMenuPage=0;
			}
			else if(gameState == 1)
			{
				if(introSound != null)
				{
					MainClass.stopPlayer();
					introSound=null;
				}
				gameState=4;
			}
			else if(gameState == 7)
			{
				gameState=1;
				titleMenuPage=0;
			}
		}
		enterState();
	}

	/**
	 * Acts on the trigger under the hero after movement. While airborne it only cancels a move
	 * onto a wall or door cell, where lowestCorner is 32767. On the ground, type 4 and type 5 kill
	 * the hero, costing a life and restoring the bag snapshot. Type 3 is an exit and 12 starts a
	 * crumble. Type 10 presses a switch, and type 1 is a door that can be passed only when
	 * unlocked.
	 */
	private void checkTileEvents()
	{
		// Size 0 matches only exactly at a layer's base height. The 1408 version also matches when
		// heroZ is one level above the base.
		short tileType=triggerTypeAt(heroZ, heroSubCell, 0);
		short upperType=triggerTypeAt(heroZ, heroSubCell, 1408);
		if(onGround == 0)
		{
			if(lowestCorner(currentPos) == 32767)
			{
				heroX=prevHeroX;
				heroY=prevHeroY;
				return;
			}
		}
		else if(onGround == 1)
			if(tileType == 4)
			{
				playSound(failSound);
				heroState=8;
				// Snaps the hero to the cell's minimum-x, minimum-y corner; drawHero draws the pit
				// frames relative to this point.
				heroX=currentPos % 8 * 2816;
				heroY=currentPos / 8 * 2816;
				heroAnimLength=12;
				heroAnimFrame=0;
				savePending=0;
				// A life is lost and the bag goes back to the last snapshot, so items picked up
				// since then reappear. savePending is cancelled.
				lives--;
				restoreBagSnapshot();
				return;
			}
			else if(tileType == 5)
			{
				playSound(failSound);
				setAnimation((byte)6);
				heroState=9;
				heroAnimLength=16;
				heroAnimFrame=0;
				savePending=0;
				lives--;
				restoreBagSnapshot();
				return;
			}
			else if(tileType == 3)
			{
				// Element 4 of a 5-short cell record packs nextRoom in bits 8..15, nextEntry in
				// bits 0..6 and the lock flag in bit 7.
				nextRoom=(short)(tileData[heroSubCell * 5 + 4] >> 8 & 0xff);
				nextEntry=(short)(tileData[heroSubCell * 5 + 4] & 127);
				// Going back into the same room still needs a reload, so currentRoom is
				// invalidated when the target equals it.
				if(currentRoom == nextRoom)
					currentRoom=32767;
				blankScreenPending=1;
				// The bag at this moment is what a later death restores.
				snapshotBag();
				return;
			}
			else if(upperType == 12)
			{
				byte shift=layerShiftAt(heroZ, heroSubCell, 1408);
				int col=currentPos % 8 * 2;
				int row=currentPos / 8 * 2;
				int value;
				short cell=(short)(row * 16 + col);
				// 12 is the untouched crumble counter written by setCrumbleHits. Dropping it to 11
				// starts the countdown that addDrawEntry continues every frame.
				if((value=tileData[cell * 5 + 4] >> shift) == 12)
				{
					value--;
					tileData[cell * 5 + 4]=(short)(value << shift);
				}
				return;
			}
			else if(tileType == 10)
			{
				// This only marks the switch pending for the current frame. The press has to
				// repeat every frame, because updateRoom clears the pending states.
				pendingSwitchStates[switchIndexAt(heroZ, heroSubCell, 0)]=1;
				return;
			}
			else if(tileType == 1)
			{
				short targetRoom=(short)(tileData[heroSubCell * 5 + 4] >> 8 & 0xff);
				short targetEntry=(short)(tileData[heroSubCell * 5 + 4] & 127);
				// Bit 7 of the packed word is the lock flag of a door that stores its target
				// directly.
				short locked=(short)((byte)(tileData[heroSubCell * 5 + 4] & 128));
				short doorIndex=(short)(-(tileData[heroSubCell * 5 + 4] + 1));
				// With bit 15 set the field is -(entry + 1) into 3-byte rows of doorLocks, so -1
				// is row 0 and -3 is row 2.
				if((tileData[heroSubCell * 5 + 4] & 0x8000) != 0)
				{
					targetRoom=doorLocks[doorIndex * 3 + 1];
					targetEntry=(short)(doorLocks[doorIndex * 3 + 2] & 127);
					locked=(short)(doorLocks[doorIndex * 3 + 2] >> 7 & 1);
				}
				// A locked door blocks like a wall: the step is undone.
				if(locked != 0)
				{
					heroX=prevHeroX;
					heroY=prevHeroY;
					return;
				}
				nextRoom=targetRoom;
				nextEntry=targetEntry;
				if(currentRoom == nextRoom)
					currentRoom=32767;
				blankScreenPending=1;
				snapshotBag();
			}
	}

	/**
	 * Picks up the first item lying in the hero's cell at exactly the hero's height, unless
	 * pickups are suppressed here. Kinds 8, 15 and 16 go to bag slot 0 and kind 14 to slot 1;
	 * other kinds stay where they are. Returns true only when an item moved into the bag.
	 */
	private boolean checkItemPickup()
	{
		boolean pickedUp=false;
		for(int slot=0; slot < itemSlotCount; slot++)
			if(blockedCell == 0 && itemSlots[slot] != 32767 && heroZ == items[itemSlots[slot]].baseHeight && currentPos == items[itemSlots[slot]].cell)
			{
				byte kind=items[itemSlots[slot]].type;
				int bagIndex=127;
				if(kind == 8 || kind == 16 || kind == 15)
					bagIndex=0;
				else if(kind == 14)
					bagIndex=1;
				if(bagIndex != 127)
				{
					if(bagSlots[bagIndex] == 32767)
					{
						bagSlots[bagIndex]=itemSlots[slot];
						items[itemSlots[slot]].restoreTiles();
						itemSlots[slot]=32767;
						// 0xE holds a blink count of 7. With bagIndex in bit 0, the slot that
						// received the item blinks.
						hudBlinkState=(byte)(bagIndex | 0xe);
						hudNeedsRedraw=1;
						pickedUp=true;
						if(bagIndex == 1)
							savePending=1;
						playSound(pickupSound);
						break;
					}
					// When the slot is full, message 22 is shown, and blockedCell keeps it from
					// repeating until the hero leaves the cell.
					messageId=22;
					blockedCell=currentPos;
					break;
				}
			}
		return pickedUp;
	}

	/**
	 * Collision for the current facing. It first tries to push a block half a cell ahead, then
	 * probes the two sub-tiles 704 units ahead on either side of the line of travel. For facing 2
	 * the probes are (+704, -704) and (+704, +704).
	 */
	private void tryMoveByDirection()
	{
		if(facing == 2)
		{
			tryPushBlock((short)1, (short)0);
			resolveWallCollision((short)704, (short)-704, (short)704, (short)704);
			return;
		}
		if(facing == 1)
		{
			tryPushBlock((short)-1, (short)0);
			resolveWallCollision((short)-704, (short)-704, (short)-704, (short)704);
			return;
		}
		if(facing == 3)
		{
			tryPushBlock((short)0, (short)-1);
			resolveWallCollision((short)-704, (short)-704, (short)704, (short)-704);
			return;
		}
		if(facing == 4)
		{
			tryPushBlock((short)0, (short)1);
			resolveWallCollision((short)-704, (short)704, (short)704, (short)704);
		}
	}

	/**
	 * Kills the hero when an active actor in the same cell is dangerous. The death is the same one
	 * as tile type 5: animation 6, state 9, one life lost and the bag snapshot restored.
	 */
	private void checkActorTriggers()
	{
		int found=0;
		for(int actorIdx=0; actorIdx < actorCount; actorIdx++)
		{
			if(actors[actorIdx].active == 0 || actors[actorIdx].cell != currentPos)
				continue;
			boolean hit=true;
			if(actors[actorIdx].mode == 0)
			{
				// Mode 0 actors hit only in phases 1 to 3. Other actors hit when their elevation
				// lies within heroZ to heroZ + 7040.
				if(actors[actorIdx].phase == 0 || actors[actorIdx].phase > 3)
					hit=false;
			}
			else if(actors[actorIdx].height < heroZ || actors[actorIdx].height > heroZ + 7040)
				hit=false;
			if(hit != true)
				continue;
			found=1;
			break;
		}
		if(found == 1)
		{
			playSound(failSound);
			setAnimation((byte)6);
			heroState=9;
			heroAnimLength=16;
			heroAnimFrame=0;
			savePending=0;
			lives--;
			restoreBagSnapshot();
		}
	}

	/**
	 * Applies one frame of vertical motion, then pickups and tile triggers. While jumpTimer is
	 * above 7 the hero rises by 1571 - 110 * (14 - jumpTimer): 1571, 1461 and on down to 911 over
	 * seven frames, 8687 in all. Otherwise the hero falls by 801 + 110 * fallCounter until
	 * reaching heroFloor, or stands on it.
	 */
	private void updatePosition()
	{
		// heroZone 0 means the hero is under a layer, so the floor is the cell's bare ground
		// rather than the raised standing height.
		heroFloor=tileData[heroSubCell * 5];
		if(heroZone == 0)
			heroFloor=lowestCorner(currentPos);
		if(jumpTimer > 7)
			heroZ += 1571 - 110 * (14 - jumpTimer);
		else if(heroZ > heroFloor)
		{
			heroZ -= 801 + fallCounter * 110;
			if(heroZ < heroFloor)
				heroZ=heroFloor;
			fallCounter++;
			onGround=0;
		}
		else
		{
			heroZ=heroFloor;
			jumpTimer=0;
			// Landing during a jump leaves jumpTimer at 1, so updateHeroAnimation's decrement
			// reaches 0 this frame and ends the jump.
			if(heroState == 5)
				jumpTimer=1;
			fallCounter=0;
			onGround=1;
		}
		// A pickup this frame postpones the tile triggers to the next frame.
		if(!checkItemPickup())
			checkTileEvents();
	}

	/**
	 * Pushes a block the hero walks into. The block must sit in the cell 704 units ahead and rest
	 * at the hero's height. While canPush allows it, the hero is held in place (moved back by the
	 * walking step of 314), and the block moves after five consecutive frames. A jump never
	 * pushes.
	 */
	private void tryPushBlock(short dx, short dy)
	{
		if(heroState == 5)
			return;
		short blockIndex;
		if((blockIndex=findBlockAt((short)cellAt((short)(704 * dx), (short)(704 * dy)), heroZ)) != 32767)
		{
			if(blocks[blockIndex].canPush(facing))
			{
				blockPushCount++;
				if(blockPushCount >= 5)
				{
					blocks[blockIndex].push(facing);
					blockPushCount=0;
				}
				heroX -= 314 * dx;
				heroY -= 314 * dy;
				return;
			}
			blockPushCount=0;
			return;
		}
		blockPushCount=0;
	}

	/**
	 * Classifies the hero's height in cell. 0 means at or above the floor with heroZ + 7040 still
	 * below headroom. 1 means the hero does not fit there but stands at or above the cell's
	 * highest corner. 127 covers everything else. 7040 is five levels of 1408. The headroom comes
	 * from the getFloorHeight call just before.
	 */
	private static byte getZoneCode(int cell, byte mode)
	{
		int zone=127;
		int floor=getFloorHeight(cell, mode);
		if(heroZ >= floor)
			if(heroZ + 7040 < headroom)
				zone=0;
			else
			{
				int maxHeight=highestCorner(cell);
				if(heroZ >= maxHeight)
					zone=1;
			}
		return (byte)zone;
	}

	/**
	 * Returns the index of the first active block in cell that rests exactly at elevation, or
	 * 32767 if there is none.
	 */
	private static short findBlockAt(short cell, int elevation)
	{
		short found=32767;
		for(int idx=0; idx < blockCount; idx++)
		{
			if(blocks[idx].active == 0 || cell != blocks[idx].cell || elevation != blocks[idx].baseHeight)
				continue;
			found=(short)idx;
			break;
		}

		return found;
	}

	/**
	 * Stops the hero at walls using two probe points. A probe's gap is its sub-tile's standing
	 * height above heroZ. A probe is passable when the gap is within reach, or, when not jumping,
	 * when the hero fits under that cell's upper layer. Reach is 2816 (two levels) when walking
	 * and 1 when jumping. Probes outside the room count as blocked.
	 */
	private void resolveWallCollision(short firstDx, short firstDy, short secondDx, short secondDy)
	{
		int reach=2816;
		if(heroState == 5)
			reach=1;
		int firstTile=subCellAt(firstDx, firstDy);
		int firstCell=cellAt(firstDx, firstDy);
		int firstGap=0x7fffffff;
		if(firstTile != -1)
		{
			firstGap=tileData[firstTile * 5] - heroZ;
			if(getZoneCode(firstCell, (byte)0) == 0 && heroState != 5)
				firstGap=0;
		}
		int secondTile=subCellAt(secondDx, secondDy);
		int secondCell=cellAt(secondDx, secondDy);
		int secondGap=0x7fffffff;
		if(secondTile != -1)
		{
			secondGap=tileData[secondTile * 5] - heroZ;
			if(getZoneCode(secondCell, (byte)0) == 0 && heroState != 5)
				secondGap=0;
		}
		// A side is passable when its floor is no more than reach above the hero, or when its zone
		// code is 0. If one side is blocked, the hero slides past that cell. If both are blocked,
		// slideAwayFrom(-1) only undoes the move.
		if((firstTile != -1 && firstGap <= reach) || (secondTile != -1 && secondGap <= reach))
		{
			if(firstTile != -1 && firstGap <= reach)
			{
				if(secondTile == -1 || secondGap > reach)
					slideAwayFrom(secondTile);
				return;
			}
			slideAwayFrom(firstTile);
			return;
		}
		slideAwayFrom(-1);
	}

	/**
	 * Undoes the move along the facing axis. When a blocked sub-tile is given, it also nudges the
	 * hero 314 units sideways away from that sub-tile's centre, so he slides around corners. With
	 * -1 only the undo happens.
	 */
	private static void slideAwayFrom(int blockedTile)
	{
		// Sub-tile centre: index % 16 * 1408 + 704 across, index / 16 the same way down.
		int x=blockedTile % 16 * 1408 + 704;
		int y=blockedTile / 16 * 1408 + 704;
		int deltaX=heroX - x;
		int deltaY=heroY - y;
		if(facing == 2 || facing == 1)
		{
			if(blockedTile != -1)
				if(deltaY < 0)
					heroY -= 314;
				else
					heroY += 314;
			heroX=prevHeroX;
		}
		else if(facing == 3 || facing == 4)
		{
			if(blockedTile != -1)
				if(deltaX < 0)
					heroX -= 314;
				else
					heroX += 314;
			heroY=prevHeroY;
		}
	}

	/**
	 * Turns the 54 background codes into pre-rendered images. Equal codes share one slot. Codes
	 * 16, 17, 23 and 65 get an extra slot right after their own for a second image, and codes
	 * listed in tileLinks get their linked tile next. Each used slot is then drawn into its
	 * tileGraphics image.
	 */
	private void buildTileGrid()
	{
		// 255 marks a slot not yet used.
		int[] slots=new int[54];
		for(int i=0; i < 54; i++)
			slots[i]=255;
		int used=0;
		for(int keyIdx=0; keyIdx < 54; keyIdx++)
		{
			int slot;
			byte key=backgroundTiles[keyIdx];
			// Bit 7 is kept in the slot value, so a mirrored tile and its plain version get
			// separate slots.
			int flipBit=key & 0x80;
			int seen=0;
			slot=0;
			// When the code is not found, the loop ends with slot equal to used, the next free
			// slot.
			for(; slot < used && slots[slot] != 255; slot++)
				if(slots[slot] == key)
				{
					seen=1;
					break;
				}

			if(seen == 0)
			{
				slots[slot]=key;
				used++;
				if((key & 0x7f) == 16)
				{
					slots[used]=(byte)(60 | flipBit);
					used++;
				}
				else if((key & 0x7f) == 17)
				{
					slots[used]=(byte)(61 | flipBit);
					used++;
				}
				else if((key & 0x7f) == 23)
				{
					slots[used]=(byte)(62 | flipBit);
					used++;
				}
				else if((key & 0x7f) == 65)
				{
					slots[used]=(byte)(66 | flipBit);
					used++;
				}
				for(int pair=0; pair < 14; pair++)
				{
					if(key != tileLinks[pair * 2])
						continue;
					slots[used]=tileLinks[pair * 2 + 1];
					used++;
					break;
				}

			}
			// Each key maps to the slot of its first occurrence. tileGraphics needs one entry per
			// used slot.
			tileImageSlots[keyIdx]=(byte)slot;
		}

		for(int idx=0; idx < used; idx++)
		{
			byte tile=(byte)(slots[idx] & 0x7f);
			int trans=0;
			if((slots[idx] & 0x80) != 0)
				trans=2;
			// Anchor 20 is TOP | LEFT; transform 2 mirrors the tile for codes with bit 7 set.
			drawFrame(tileGraphics[idx], backgroundSprite, tile, 0, 0, 20, trans);
		}

	}

    // Fills the tile table of the current room: the 8x8 cell grid is split into 16x16 sub-tiles of 5 shorts each.
    private void buildRoomTiles() {
        // Every sub-tile starts at height 0 with empty layers, so nothing from the previous room
        // survives.
        for (int i = 0; i < 1280; i++) {
            tileData[i] = 0;
        }
        int cell = 0;
        int interiorIndex = 0;
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 8) {
                // The 36 interior cells take their corner heights from cornerHeights; the outer
                // ring becomes walls.
                if (row != 0 && row != 7 && col != 0 && col != 7) {
                    // Cell bytes follow the entity records in roomRecord, three bytes per entity,
                    // then 36 bytes for the 6x6 interior read row by row. This is the same layout
                    // loadRoom copies.
                    cellTypes[cell] = roomRecord[roomObjectCount * 3 + interiorIndex];
                    interiorIndex++;
                    int sub = (row * 16 + col) * 2;
                    // Each cell covers the 2x2 sub-tiles starting at (row * 16 + col) * 2. For
                    // example, a cornerHeights byte of 0x12 gives its first sub-tile 1408 and the
                    // next one 2816.
                    tileData[sub * 5] = (short) ((cornerHeights[cellTypes[cell] * 2] >> 4 & 0xf) * 1408);
                    tileData[(sub + 1) * 5] = (short) ((cornerHeights[cellTypes[cell] * 2] & 0xf) * 1408);
                    tileData[(sub + 16) * 5] = (short) ((cornerHeights[cellTypes[cell] * 2 + 1] >> 4 & 0xf) * 1408);
                    tileData[(sub + 1 + 16) * 5] = (short) ((cornerHeights[cellTypes[cell] * 2 + 1] & 0xf) * 1408);
                } else {
                    // border cells are walls
                    int sub = (row * 16 + col) * 2;
                    // 512 is type 2 in the high byte, the wall type that lowestCorner reports as
                    // 32767 and addDrawEntry skips.
                    tileData[sub * 5 + 1] = 512;
                    tileData[(sub + 1) * 5 + 1] = 512;
                    tileData[(sub + 16) * 5 + 1] = 512;
                    tileData[(sub + 1 + 16) * 5 + 1] = 512;
                    setCellHeight(sub, (short) 32767);
                    cellTypes[cell] = 0;
                }
                col++;
                cell++;
            }
        }
        // Every object is then applied by its group, byte 0 of its pieceTable entry. Groups not
        // listed add nothing here; the collectable groups were registered separately by
        // loadObjectLayout.
        for (int obj = 0; obj < roomObjectCount; obj++) {
            short pieceId = getPieceId(obj);
            switch (pieceTable[pieceId * 4]) {
                case 0:
                case 4:
                case 5:
                case 19:
                    mergeCellLayer(obj, (byte) 0);
                    break;
                case 1:
                    setDoorTiles(obj);
                    break;
                case 2:
                    setWallCell(obj);
                    break;
                case 3:
                    mergeCellLayer(obj, (byte) 1);
                    setExitTarget(obj);
                    break;
                case 6:
                case 7:
                    addBlock(obj);
                    break;
                case 9:
                    placeActor(obj);
                    break;
                case 10:
                    mergeCellLayer(obj, (byte) 1);
                    setSwitchByte(obj);
                    break;
                case 11:
                    mergeCellLayer(obj, (byte) 1);
                    setSwitchByte(obj);
                    break;
                case 12:
                    mergeCellLayer(obj, (byte) 0);
                    setCrumbleHits(obj);
                    break;
                case 13:
                    mergeCellLayer(obj, (byte) 1);
                    spawnActor((short) 0, (short) obj);
                    break;
                case 18:
                    mergeCellLayer(obj, (byte) 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws frame from the sprite's first image. Frames that run past its bottom continue into the
     * next image.
     */
    private void drawFrame(Graphics graphics, Sprite sprite, int frame, int x, int y, int anchor, int trans) {
        drawSprite(graphics, sprite, frame, 0, x, y, anchor, trans);
    }

    /**
     * Same as drawFrame, but starting from image imageIndex.
     */
    private void drawFramePart(Graphics graphics, Sprite sprite, int frame, int imageIndex, int x, int y, int anchor, int trans) {
        drawSprite(graphics, sprite, frame, imageIndex, x, y, anchor, trans);
    }

    // Draws a translucent band, one row at a time, from xRange[0]..xRange[1] and yRange[0]..yRange[2].
    private void drawOverlay(Graphics graphics, int[] xRange, int[] yRange, int color) {
        // The colour only chooses the row: 0xB4FFFFFF (-1258291201) picks the white row, and any
        // other colour the grey one. The width must not exceed screenWidth, the length of both
        // rows.
        int[] row = color == -1258291201 ? lightOverlayRow : darkOverlayRow;
        for (int y = yRange[0]; y < yRange[2]; y++) {
            graphics.drawRGB(row, 0, xRange[1] - xRange[0], xRange[0], y, xRange[1] - xRange[0], 1, true);
        }
    }

    /**
     * Byte offset of room's record in roomData, found by skipping every earlier record: two header
     * bytes, the object count byte, three bytes per object and 36 cell bytes. With object counts 4
     * and 1 for rooms 0 and 1, room 2 starts at 51 + 42 = 93.
     */
    private static int roomDataOffset(int room) {
        int pos = 0;
        for (int r = 0; r < room; r++) {
            pos += 2;
            int length = roomData[pos++] * 3 + 36;
            pos += length;
        }
        return pos;
    }

    /**
     * Gives a new actor the first free actor slot. When all six are active, the request is
     * dropped.
     */
    private static void spawnActor(short kind, short objectIndex) {
        for (int slot = 0; slot < actorCount; slot++) {
            if (actors[slot].active == 0) {
                actors[slot].spawn(kind, objectIndex);
                return;
            }
        }
    }

    /**
     * Same for blocks: the first inactive of the 10 slots, or nothing when none is free.
     */
    private static void spawnBlock(short tile, short image, short pieceType, short base, short blockHeight) {
        for (int slot = 0; slot < blockCount; slot++) {
            if (blocks[slot].active == 0) {
                blocks[slot].init(tile, image, pieceType, base, blockHeight);
                return;
            }
        }
    }

    /**
     * Returns the standing height and leaves ceiling minus floor in the static headroom, so read
     * headroom right after the call. mode 1 forces the gap to 0 when the cell has a lower layer.
     */
    public static int getFloorHeight(int cell, byte mode) {
        // The floor starts as the cell's lowest bare corner. An upper layer of a type other than 4
        // or 5 raises the floor to the highest corner when its base is not above that floor or a
        // lower layer also exists; otherwise the hero may stand under it. For types 4 and 5 the
        // lower base level serves as the ceiling. Idle blocks resting at or below the floor add
        // their height.
        int col = cell % 8 << 1;
        int row = cell / 8 << 1;
        int sub = row * 16 + col;
        int top = highestCorner(cell);
        int floor = lowestCorner(cell);
        int ceiling = (tileData[sub * 5 + 3] >> 8) * 1408;
        if (tileData[sub * 5 + 1] != 0) {
            int type;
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
                if (blocks[b].active != 0 && cell == blocks[b].cell && blocks[b].state == 0 && blocks[b].baseHeight <= floor) {
                    floor += blocks[b].height * 1408;
                }
            }
        }
        // Headroom is measured from the final floor, so a block under an overhang reduces it.
        headroom = ceiling - floor;
        if (mode == 1 && tileData[sub * 5 + 2] != 0) {
            headroom = 0;
        }
        return floor;
    }

    /**
     * Returns the cell under the hero offset by (dx, dy), or -1 outside the room. The >= 0 tests
     * are needed because Java division truncates toward zero: -100 / 2816 is 0.
     */
    private static int cellAt(short dx, short dy) {
        int row;
        if ((row = (heroY + dy) / 2816) < 8 && heroY + dy >= 0) {
            int col;
            if ((col = (heroX + dx) / 2816) < 8 && heroX + dx >= 0) {
                return row * 8 + col;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Same on the 16x16 sub-tile grid, at 1408 units per sub-tile.
     */
    private static int subCellAt(short dx, short dy) {
        int row;
        if ((row = (heroY + dy) / 1408) < 16 && heroY + dy >= 0) {
            int col;
            if ((col = (heroX + dx) / 1408) < 16 && heroX + dx >= 0) {
                return row * 16 + col;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Switch number of the layer whose base lies at height, or at height + size. The lower layer's
     * number is in the low byte of short 4 and the upper layer's in the high byte; 127 means
     * neither matches.
     */
    public static short switchIndexAt(int height, int sub, int size) {
        short lowerSwitch = (short) (tileData[sub * 5 + 4] & 0xff);
        int lowerHeight = (tileData[sub * 5 + 3] & 0xff) * 1408;
        if (tileData[sub * 5 + 2] != 0 && (height == lowerHeight || height == lowerHeight + size)) {
            return lowerSwitch;
        }
        short upperSwitch = (short) (tileData[sub * 5 + 4] >> 8 & 0xff);
        int upperHeight = (tileData[sub * 5 + 3] >> 8 & 0xff) * 1408;
        if (tileData[sub * 5 + 1] != 0 && (height == upperHeight || height == upperHeight + size)) {
            return upperSwitch;
        }
        return 127;
    }

    /**
     * Lowest of the four bare corner heights from cellTypes, so objects merged into tileData do
     * not count. Wall and door cells (upper type 2 or 1) return 32767.
     */
    public static int lowestCorner(int cell) {
        int col = cell % 8 * 2;
        int row = cell / 8 * 2;
        int sub = row * 16 + col;
        int type;
        if ((type = tileData[sub * 5 + 1] >> 8 & 0xff) != 2 && type != 1) {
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

    /**
     * Type of the layer whose base level is at height, or at height + size. The lower layer is
     * tried first, then the upper, and 127 means none. Door layers (type 1) compare against the
     * standing height in short 0. A type 11 layer counts only while switchStates holds the value
     * it stores; in room 52 it always checks switch 0 for the value 1.
     */
    public static short triggerTypeAt(int height, int sub, int size) {
        short lowerType = (byte) (tileData[sub * 5 + 2] >> 8 & 0xff);
        int lowerHeight = (tileData[sub * 5 + 3] & 0xff) * 1408;
        if (lowerType == 1) {
            lowerHeight = tileData[sub * 5];
        }
        int lowerEnabled = 1;
        if (lowerType == 11) {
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

    /**
     * Highest of the cell's four standing heights in tileData. Unlike lowestCorner, raised objects
     * and walls (32767) count here.
     */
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
        // Each call scans MainClass's text from the beginning, so the cost grows with the line's
        // position. Bytes become chars one at a time, so only single-byte text comes through
        // unchanged.
        String text = "";
        int pos = 0;
        byte sectionNo = 0;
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
            text = new StringBuffer().append(text).append((char) MainClass.instance.textData[pos]).toString();
        }
        // The first matching fragment wins, and its replacement stands for the whole line.
        for (int r = 0; r < textReplacements.length; r++) {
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

    /**
     * Returns 0 when the lower layer's base is at height (or height + size), and 8 otherwise. That
     * is the shift selecting the layer's byte in short 4.
     */
    private static byte layerShiftAt(int height, int sub, int size) {
        int shift = 8;
        int lowerHeight = (tileData[sub * 5 + 3] & 0xff) * 1408;
        if (tileData[sub * 5 + 2] != 0 && (height == lowerHeight || height == lowerHeight + size)) {
            shift = 0;
        }
        return (byte) shift;
    }

    // 127 picks the animation from the current move state and facing.
    private static void setAnimation(byte index) {
        heroAnimIndex = index;
        if (index == 127) {
            if (heroState == 7) {
                if (facing != 3 && facing != 1) {
                    heroAnimIndex = 1;
                } else {
                    heroAnimIndex = 0;
                }
            } else if (heroState == 6) {
                if (facing != 3 && facing != 1) {
                    heroAnimIndex = 3;
                } else {
                    heroAnimIndex = 2;
                }
            } else if (heroState == 5) {
                if (facing != 3 && facing != 1) {
                    heroAnimIndex = 5;
                } else {
                    heroAnimIndex = 4;
                }
            }
        }
        // animRanges holds two bytes per animation: frame count and hold flag. The first frame is
        // shown at once.
        heroAnimLength = GameTables.animRanges[heroAnimIndex * 2];
        holdLastFrame = GameTables.animRanges[heroAnimIndex * 2 + 1];
        heroAnimFrame = 0;
        heroSpriteFrame = GameTables.frameSequences[heroAnimIndex][heroAnimFrame];
    }

    /**
     * Loads the room's background layout, resets the camera, renders the tile images and then
     * opens unlocked doors, which needs tileData already built.
     */
    private void loadRoomStyle() {
        int offset = roomStyleIndex * 54;
        for (int i = 0; i < 54; i++) {
            backgroundTiles[i] = roomStyleData[offset + i];
        }
        viewX = 0;
        viewY = 0;
        buildTileGrid();
        openUnlockedDoors();
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].active = 0;
        }
    }

    /**
     * Copies currentRoom's record into roomRecord, sets the background offset and the fixed room
     * origin, clears blocks and actors, and rebuilds tileData, which spawns the room's blocks and
     * actors again.
     */
    private void loadRoom() {
        int pos = roomDataOffset(currentRoom);
        roomStyleIndex = roomData[pos++];
        backgroundOffsetX = 0;
        backgroundOffsetY = roomData[pos++];
        // Scales the stored value by 51479/32768 (about 1.571), truncating, then adds 1. A stored
        // 10 gives 15 + 1 = 16 pixels.
        backgroundOffsetY = (short) (backgroundOffsetY * 51479 / 32768);
        backgroundOffsetY++;
        roomObjectCount = roomData[pos++];
        for (int i = 0; i < roomObjectCount * 3 + 36; i++) {
            roomRecord[i] = roomData[pos + i];
        }
        // The room origin sits three tiles to the right and one and a half tiles down.
        offsetX = (short) (3 * GameTables.TILE_SIZE[0]);
        offsetY = (short) (1 * GameTables.TILE_SIZE[1] + (GameTables.TILE_SIZE[1] >> 1));
        clearBlocks();
        clearActors();
        buildRoomTiles();
    }

    /**
     * Starts play: requests a blank frame, resets the ending and level state, and gives three
     * lives. currentRoom 32767 makes the first update load nextRoom.
     */
    private void startGame() {
        blankScreenPending = 1;
        resetEndingStep();
        resetLevelState();
        lives = 3;
        hudNeedsRedraw = 1;
    }

    // The ending's last pose would stay on the slab: Continue does not reset it.
    private static void resetEndingStep() {
        endingStep = 0;
    }

    // State 4 starts in the loading branch; with the assets already loaded only step 0 runs.
    private void resetLevelState() {
        loadStage = 0;
        menuExitStep = 0;
        if (loadStep < 0) {
            loadStep = 0;
        }
        currentRoom = 32767;
    }

    // The hero's cell in the new room, also the cell the hammer puts him back on.
    private static void locateHero() {
        currentPos = (short) cellAt((short) 0, (short) 0);
        lastPos = currentPos;
        previousCell = currentPos;
        heroSubCell = (short) subCellAt((short) 0, (short) 0);
    }

    // Doors and exits are already set up by buildRoomTiles and openUnlockedDoors.
    private static void prepareRoomExits() {
    }

    // No lives left: the end screen, then any key goes to the title menu.
    private void gameOver() {
        nextGameState = 7;
    }

    /**
     * Rebuilds the list of items in the current room: the list is emptied, then applyTiles is
     * called on each of the 40 items with its index.
     */
    private static void resetItems() {
        itemSlotCount = 0;
        blockedCell = 0;
        for (int i = 0; i < 40; i++) {
            items[i].applyTiles(i);
        }
    }

    /**
     * Builds the lines of the current menu page from text section 1, taking the lines that follow
     * the earlier pages, and measures each line. On the options page the first two lines get the
     * word for the vibration or sound setting appended. Those words are the lines after all menu
     * pages, at totalLines + 0 or totalLines + 1. 127 keeps the current selection.
     */
    private void buildMenuText(byte selection) {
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
                    text = new StringBuffer().append(text).append(getText((byte) (totalLines + MainClass.instance.vibrationOn), (byte) 1)).toString();
                }
                if (line == 1) {
                    text = new StringBuffer().append(text).append(getText((byte) (totalLines + MainClass.instance.soundOn), (byte) 1)).toString();
                }
            }
            menuText = new StringBuffer().append(menuText).append(text).toString();
            menuLineWidths[line] = (byte) measureText(text);
        }
        menuText = new StringBuffer().append(menuText).append(menuText).append(menuText).toString();
    }

    /**
     * Places the hero idle on the floor at entry's sub-tile centre, facing direction. entryCells
     * uses the 16-wide sub-tile grid: 35 is column 3, row 2, giving x = 4928 and y = 3520.
     */
    private void placePlayer(int entry, byte direction) {
        int col = GameTables.entryCells[entry] % 16;
        int row = GameTables.entryCells[entry] / 16;
        heroState = 7;
        facing = direction;
        heroX = col * 1408 + 704;
        heroY = row * 1408 + 704;
        heroZ = 0;
        heroFloor = 0;
        jumpTimer = 0;
        onGround = 1;
        setAnimation((byte) 127);
    }

    private void openMenuPage(byte page) {
        this.menuPage = page;
        buildMenuText(GameTables.menuDefaultSelections[this.menuPage]);
    }

    private static void clearBlocks() {
        for (int i = 0; i < blockCount; i++) {
            blocks[i].active = 0;
        }
    }

    /**
     * direction is the facing from before this key, so walking on in the same direction keeps the
     * running animation.
     */
    private void startWalking(int direction) {
        // Does not restart the walk animation when already walking the same way, and never
        // interrupts heroState 5.
        if ((direction != facing || heroState != 6) && heroState != 5) {
            heroState = 6;
            setAnimation((byte) 127);
        }
    }

    /**
     * Loads a room when nextRoom differs from currentRoom, and commits this frame's switch
     * presses. Before a room change the game saves when a save is pending, or on the move from
     * room 30 to room 37 while the save is in room 32.
     */
    private void updateRoom() {
        drawCount = 0;
        if (nextRoom != currentRoom) {
            if (savePending != 0 || currentRoom == 30 && nextRoom == 37 && MainClass.instance.savedRoom == 32) {
                messageId = 15;
                exportState(nextRoom, nextEntry);
                savePending = 0;
            }
            // -1 invalidates the sorted cache, because the new room's tile records differ even if
            // their count matches.
            cachedDrawCount = -1;
            hudBlinkState = 0;
            currentRoom = nextRoom;
            roomChanged = 1;
            // Facing follows the entry number: up to 8 faces 2, 9..17 faces 4, 18..24 faces 1, and
            // above 24 faces 3.
            facing = 2;
            if (nextEntry > 8) {
                facing = 4;
            }
            if (nextEntry > 17) {
                facing = 1;
            }
            if (nextEntry > 24) {
                facing = 3;
            }
            placePlayer(nextEntry, facing);
            // The room tiles must exist before loadRoomStyle runs buildTileGrid and openUnlockedDoors
            // on them.
            loadRoom();
            loadRoomStyle();
            resetItems();
            locateHero();
            prepareRoomExits();
        }
        // Pending states are committed and then zeroed every update, so a switch stays on only
        // while something sets it again each tick. Any change invalidates cachedDrawCount.
        for (int i = 0; i < switchCount; i++) {
            if (switchStates[i] != pendingSwitchStates[i]) {
                cachedDrawCount = -1;
            }
            switchStates[i] = pendingSwitchStates[i];
            pendingSwitchStates[i] = 0;
        }
    }

    /**
     * New-game state: empty body slots, door list, bag and items, then start room 32 at entry 19
     * with the ending cleared.
     */
    private static void resetGameState() {
        for (int i = 0; i < 6; i++) {
            heroSlots[i] = 127;
        }
        for (int i = 0; i < 20; i++) {
            // Only the first byte of each door entry is reset; 127 there marks the end of the
            // list.
            doorLocks[i * 3] = 127;
        }
        for (int i = 0; i < bagSize; i++) {
            bagSlots[i] = 32767;
            respawnBagSlots[i] = 32767;
        }
        for (int i = 0; i < 40; i++) {
            items[i].active = 0;
            items[i].cell = 32767;
        }
        currentRoom = 32767;
        nextRoom = 32;
        nextEntry = 19;
        hudBlinkState = 0;
        endingTimer = 0;
        endingStep = 0;
    }

    /**
     * Draws the width x height region of image that starts at (srcX, srcY) to (x, y). It clips to
     * the target rectangle and offsets the whole image, then resets the clip to the full screen.
     */
    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads the title images, seeds random, clears input and message state, builds the overlay
     * rows and all tables, then enters state 6.
     */
    private void init() throws Exception {
        try {
            screenImage = Image.createImage("/filmation/r/screens0.png");
            arrowImage = Image.createImage("/filmation/r/biaoqian.png");
            menuStripImage = Image.createImage("/filmation/r/font.png");
            firstSplashImage = Image.createImage("/filmation/r/0.png");
            secondSplashImage = Image.createImage("/filmation/r/1.png");
        } catch (Exception ignored) {}
        System.gc();
        lastFrameTime = nowMillis();
        currentTime = lastFrameTime;
        random = new Random();
        screenGraphics = null;
        messageId = 127;
        messageStartFrame = -1;
        pendingKey = 0;
        upHeld = 0;
        downHeld = 0;
        rightHeld = 0;
        leftHeld = 0;
        frameCount = 0;
        pauseOpen = 0;
        lightOverlayRow = new int[screenWidth];
        darkOverlayRow = new int[screenWidth];
        for (int i = 0; i < screenWidth; i++) {
            lightOverlayRow[i] = -1258291201;
            darkOverlayRow[i] = -816491179;
        }
        font = Font.getFont(0, 1, 8);
        initTables();
        savePending = 0;
        // setGameState runs before nextGameState is cleared, so no transition is pending when the
        // loop starts.
        setGameState((byte) 6);
        nextGameState = 0;
    }

    /**
     * Synchronized on the canvas like update and paintScreen, so pendingKey and the held flags
     * never change in the middle of a game step. Directions, jump and use are translated to
     * KEY_NUM codes. Other keys leave pendingKey as it was, except in the states that take raw
     * keys.
     */
    protected final synchronized void keyPressed(int keyCode)
    {        
        // Key -7 outside state 1, and -5 unless in state 4 with difficulty 0, is stored raw;
        // every other key is translated below.
        if (keyCode == KEY_SOFT2 && gameState != 1 || keyCode == -5 && (gameState != 4 || pauseOpen != 0))
        {
            pendingKey = keyCode;
            if (gameState != 1 && gameState != 9)
            {
	            if (gameState == 7 || gameState == 3)
	            {
	                // In states 7 and 3, after the first frame, the key starts the fade (nextGameState
	                // 127) instead of being kept.
	                if (frameCount > 1)
	                {
	                    nextGameState = 127;
	                    pendingKey = 0;
	                    return;
	                }
	            }
            }
        }
        else
        {
            // States 6 and 15 take the raw code, because their handlers compare it with the soft
            // keys.
            if (gameState == 6 || gameState == 15)
            {
            	pendingKey = keyCode;
            	return;
            }
            // Soft key 1 during play starts the exit to the menu (loadStage 3), which frees images
            // before the display changes.
            if (keyCode == KEY_SOFT1 && gameState == 4 && loadStage == 1)
            {
				loadStage = 3;
				return;
            }
            if (keyCode == getKeyCode(UP) || keyCode == MainClass.altUpKey)
            {
                pendingKey = KEY_NUM2;
                upHeld = 1;
                leftHeld = downHeld = rightHeld = 0;
            }
            else if (keyCode == getKeyCode(DOWN) || keyCode == MainClass.altDownKey)
            {
                pendingKey = KEY_NUM8;
                downHeld = 1;
                leftHeld = upHeld = rightHeld = 0;
            }
            else if (keyCode == getKeyCode(LEFT) || keyCode == MainClass.altLeftKey)
            {
                pendingKey = KEY_NUM4;
                leftHeld = 1;
                upHeld = downHeld = rightHeld = 0;
            }
            else if (keyCode == getKeyCode(RIGHT) || keyCode == MainClass.altRightKey)
            {
            	pendingKey = KEY_NUM6;
                rightHeld = 1;
                upHeld = leftHeld = downHeld = 0;
            }
            else if (keyCode == MainClass.jumpKeyA || keyCode == MainClass.jumpKeyB || keyCode == -5)
            {
				pendingKey = KEY_NUM5;
            }
            else if (keyCode == MainClass.useKeyA || keyCode == MainClass.useKeyB)
            {
                pendingKey = KEY_NUM0;
            }
            // In states 6 and 7, any key after the third frame advances the state. pendingKey is
            // cleared so the key is not handled a second time.
            if (pauseOpen == 0 && frameCount > 3 && (gameState == 6 || gameState == 7))
            {
                nextGameState = 127;
                pendingKey = 0;
            }
        }
    }

    /**
     * Only play reacts to key releases. Releasing the held direction clears pendingKey, and
     * handleKeyInput then returns the hero to idle.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        if (gameState != 4)
        {
            return;
        }
        if ((keyCode == getKeyCode(UP) || keyCode == MainClass.altUpKey) && upHeld != 0)
        {
			upHeld = 0;
			pendingKey = 0;
			return;
        }
        if ((keyCode == getKeyCode(DOWN) || keyCode == MainClass.altDownKey) && downHeld != 0)
        {
			downHeld = 0;
			pendingKey = 0;
			return;
        }
        if ((keyCode == getKeyCode(LEFT) || keyCode == MainClass.altLeftKey) && leftHeld != 0)
        {
			leftHeld = 0;
			pendingKey = 0;
			return;
        }
        if ((keyCode == getKeyCode(RIGHT) || keyCode == MainClass.altRightKey) && rightHeld != 0)
        {
			rightHeld = 0;
			pendingKey = 0;
        }
    }
		   
    /**
     * Scans all 68 room records once, registering every collectable object in items and every
     * lockable door in doorLocks. roomRecord is used as scratch space and overwritten, so this
     * must not run while a room's record is still needed.
     */
    private void loadObjectLayout()
    {
        byte room = 0;
        while (room < 68)
        {
            int pos = roomDataOffset(room) + 2;
            byte objectsInRoom = roomData[pos++];     // número de objetos
            // Copies the whole record (3 bytes per object plus 36 cell bytes), because getPieceId
            // reads from roomRecord.
            for (int i = 0; i < objectsInRoom * 3 + 36; i++)
            {
                roomRecord[i] = roomData[pos + i];
            }
            for (byte i = 0; i < objectsInRoom; i++)
            {
				boolean alreadyListed = false;
                short pieceId = getPieceId(i);
                byte group;
                // pieceTable holds 4 bytes per piece, with the group in byte 0. Groups 8, 14, 15,
                // 16 and 17 become Items in the first inactive of the 40 slots; when all 40 are
                // active the object is dropped.
                if ((group = pieceTable[pieceId * 4]) == 8 || group == 16 || group == 14 || group == 15 || group == 17)
                {
                    byte baseLevel = 0;
                    // Turns the room position (row * 8 + column) into its top-left sub-tile.
                    // Position 27 gives (3 * 16 + 3) * 2 = 102.
                    short cell = (short)(roomRecord[i * 3 + 1] / 8 * 16 + roomRecord[i * 3 + 1] % 8);
                    cell *= 2;
                    baseLevel = (byte)(roomRecord[i * 3 + 2] >> 4 & 15);
                    for (byte j = 0; j < 40; ++j)
					{
                        if (items[j].active == 0)
                        {
                            items[j].init(cell, pieceTable[pieceId * 4 + 1], pieceId, baseLevel, room);
                            break;
                        }
                    }

                }
                else if (group == 1 && (pieceTable[pieceId * 4 + 2] & 0x80) != 0)
                {
					// Group 1 pieces with bit 7 of byte 2 set are recorded once in doorLocks, 3
					// bytes per entry, up to 20 entries; 127 in an entry's first byte marks the
					// end of the used entries.
					byte doorIndex = 0;
					// Buscar hasta el marcador de fin (127); salir si la entrada ya existe
                    while (doorIndex < 20 && doorLocks[doorIndex * 3] != 127)
						// Comprobación de que los datos son los mismos
						if ((doorLocks[doorIndex * 3] != group || doorLocks[doorIndex * 3 + 1] != pieceTable[pieceId * 4 + 1] || doorLocks[doorIndex * 3 + 2] != pieceTable[pieceId * 4 + 2]))
                        {	
							++doorIndex;
                        }
                        else
                        {
                            alreadyListed = true;
                            break;
                        }
                    // An identical door found in another room is stored only once.
                    if (!alreadyListed)
                    {
                        doorLocks[doorIndex * 3] = group;
                        doorLocks[doorIndex * 3 + 1] = pieceTable[pieceId * 4 + 1];
                        doorLocks[doorIndex * 3 + 2] = pieceTable[pieceId * 4 + 2];
                    }                   
                }
            }
            ++room;
        }
    }

    /**
     * 32767 means empty. When a target empties, the previous item becomes active again; when it
     * changes, the old item is reactivated and the new one deactivated, so bagSlots mirrors respawnBagSlots
     * afterwards.
     */
    private static void restoreBagSnapshot()
    {
        // Only the two bag slots are restored. 32767 in respawnBagSlots means the slot was empty
        // at the checkpoint.
        for (int i = 0; i < 2; ++i)
		{
            if (respawnBagSlots[i] == 32767)
            {
                if (bagSlots[i] != 32767)
				{
					items[bagSlots[i]].active = 1;
                    bagSlots[i] = 32767;
                }
            }
            else if (respawnBagSlots[i] != bagSlots[i])
            {
                if (bagSlots[i] != 32767)
				{
					items[bagSlots[i]].active = 1;
				}
                items[respawnBagSlots[i]].active = 0;
                bagSlots[i] = respawnBagSlots[i];
            }
        }
        hudNeedsRedraw = 1;
    }

    /**
     * Loads the last save from MainClass: items with a saved piece index, the body slots, 60 door
     * bytes, the bag, and the room and entry to resume at. Items whose saved piece index is 32767
     * keep their current data.
     */
    private static void restoreSavedState()
    {
        for (int i = 0; i < 40; ++i)
        {
            if (MainClass.instance.savedItems[i * 6 + 3] != 32767)
            {
                // Fields 1..5 hold tile, image, piece index, base level and room, the order init
                // expects. Field 0 is the active flag.
                items[i].init(MainClass.instance.savedItems[i * 6 + 1], MainClass.instance.savedItems[i * 6 + 2], MainClass.instance.savedItems[i * 6 + 3], MainClass.instance.savedItems[i * 6 + 4], MainClass.instance.savedItems[i * 6 + 5]);
                items[i].active = (byte)MainClass.instance.savedItems[i * 6];
            }
        }
        for (int i = 0; i < 6; ++i)
		{
			heroSlots[i] = MainClass.instance.savedBodyParts[i];
		}
        for (int i = 0; i < 60; ++i)
		{
			doorLocks[i] = MainClass.instance.savedDoors[i];
		}
        for (int i = 0; i < 2; ++i)
		{
			bagSlots[i] = MainClass.instance.savedBag[i];
		}
        nextRoom = (short)MainClass.instance.savedRoom;
        nextEntry = (short)MainClass.instance.savedEntry;
    }

    /**
     * Called repeatedly; each call runs the step for the current loadStep and then decrements it,
     * so loading goes from 9 down to 0 with a gc around each step to keep peak memory low. After
     * step 0 loadStep is -1 and no step runs.
     */
    private void loadStageAssets()
    {
        System.gc();
		// Carga por pasos: loadStep baja en cada llamada hasta 0
        if (loadStep == 9)
        {
            // Loading has begun. From here on, showNotify and hideNotify start and stop the loop
            // instead of being ignored.
            MainClass.beforeFirstLoad = false;
            
            // Menu images are released before the large background sprite is allocated.
            screenImage = null;
			arrowImage = null;
			menuStripImage = null;
			firstSplashImage = null;
			secondSplashImage  = null;
			menuText = null;
			textView = null;
            
            backgroundSprite = new Sprite(null, "/filmation/r/fondos+", 3658, 0, spriteWidth, spriteHeight, (byte)0, spriteSize);
        }
        else if (loadStep == 8)
        {
            try
            {
                DataInputStream dis = new DataInputStream(loadResource(getClass(), "/filmation/r/obj.bin"));
                // The obj.bin header holds the total size and element count as little-endian
                // 16-bit values, then two bytes that are skipped, then the end offset of every
                // element except the last.
                int i = (dis.read() & 255) + ((dis.read() & 255) << 8);   // i: informa del tamaño total
                int numElements;
                objectCount = numElements = (dis.read() & 255) + ((dis.read() & 255) << 8);// informa del número de elementos
                int offset = 0;
                // headerSize counts the 4 size bytes plus 2 bytes per element, because end offsets
                // are measured from the start of the file. With 3 elements the header is 10 bytes,
                // and ends of 30 and 50 with a total of 70 give sizes 20, 20 and 20 at offsets 0,
                // 20 and 40.
                int headerSize = numElements * 2 + 4;
                objectOffsets = new int[numElements];
                objectSizes = new int[numElements];
				dis.read();
				dis.read();
				int pos = 0;
                do
				{
                    objectOffsets[pos] = offset;
					int endOffset = (dis.read() & 255) + ((dis.read() & 255) << 8);
                    objectSizes[pos] = endOffset - headerSize - offset;
                    offset += objectSizes[pos];
                    ++pos;
                }
                while (pos < numElements - 1);
				// El último no se lee, se calcula a partir del tamaño total
                objectOffsets[pos] = offset;
                objectSizes[pos] = i - headerSize - offset;
                // Only the bytes after the header are kept.
                objectFileData = new byte[i - headerSize];
                dis.readFully(objectFileData);
                objectImages = new Image[numElements];
                dis.close();
            }
            catch (Exception ex)
            {
            }
        }
		// Cargamos las imágenes de objetos 0-19
        else if (loadStep == 7)
        {
            // A failed load leaves the slot null; drawObjects and drawHud load null slots when
            // they are drawn.
            for (int i = 0; i < 20; ++i)
			{
                try
                {
                	objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
        }
		// Cargamos las imágenes de objetos 20-39
        else if (loadStep == 6)
        {
            for (int i = 20; i < 40; ++i)
            {
                try
                {
                    objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
        	// Slots 19 and 22 are dropped again straight away and are loaded only when drawn.
        	objectImages[19] = null;
        	objectImages[22] = null;
        }
		// Cargamos las imágenes de objetos 40-51
        else if (loadStep == 5)
        {
            for (int i = 40; i < 52; ++i)
            {
                try
                {
                    objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
            // Same for slots 47, 48 and 51. Slots 52..59 are not loaded by any of these steps.
            objectImages[47] = null;
            objectImages[48] = null;
            objectImages[51] = null;
        }
        else if (loadStep == 4)
        {
            // Loads images from 60 up to objectCount, then drops the obj.bin data and tables.
            for (int i = 60; i < objectCount; ++i)
            {
                try
                {
                    objectImages[i] = Image.createImage("/filmation/r/obj/" + i + ".png");
                }
                catch (Exception ex)
                {
                }
            }
            objectFileData = null;
            objectOffsets = null;
            objectSizes = null;
        }
		// Cargamos el sprite de muerte
        else if (loadStep == 3)
        {
            deathSprite = new Sprite(null, "/filmation/r/muerte.png", 143, 0, deathWidth, deathHeight, (byte)0, deathSize);
        }
		// Se cargan los datos de decorado
        else if (loadStep == 2)
        {
            try
            {
                DataInputStream dis;
                for (dis = null; dis == null;)
				{
                    dis = new DataInputStream(loadResource(getClass(), "/filmation/r/filmationPieHab_map.bin"));
                }
                // The room file takes 7092 bytes and the background styles 2700.
                roomData = new byte[7092];
                dis.readFully(roomData);
                dis.close();
                for (dis = null; dis == null;)
				{
                    dis = new DataInputStream(loadResource(getClass(), "/filmation/r/filmationFondos.bin"));
                }
                roomStyleData = new byte[2700];
                dis.readFully(roomStyleData);
                dis.close();
                for (dis = null; dis == null;)
				{
                    dis = new DataInputStream(loadResource(getClass(), "/filmation/r/filmationPie.bin"));
                }
                // filmationPie.bin holds a big-endian short count of pieces and their 4-byte
                // entries, then a byte count of cell types with two bytes for each.
                int count = dis.readShort();
				// 4 bytes por pieza
                pieceTable = new byte[count * 4];
                dis.readFully(pieceTable);
                count = dis.readByte();
                cornerHeights = new byte[count << 1];
                dis.readFully(cornerHeights);
                dis.close();
            }
            catch (Exception ex)
            {
            }
            // Needs roomData and pieceTable, read just above; a read failure is swallowed and
            // the layout still runs.
            loadObjectLayout();
            // With no save yet, the starting state is saved at once, so restoreSavedState always
            // has data to read.
            if (MainClass.instance.saveExists == 0)
			{
				exportState(nextRoom, nextEntry);
			}
            frankenSprite = new Sprite(null, "/filmation/r/franken_t.png", 7, 0, frankenWidth, frankenHeight, (byte)0, frankenSize);
        }
		// Cargamos las sombras, los enemigos y las chispas
        else if (loadStep == 1)
        {
            shadowSprite = new Sprite(null, "/filmation/r/sombra_t.png", 2, 0, tileWidth, tileHeight, (byte)0, shadowSize);
            enemySprite = new Sprite(null, "/filmation/r/enemies.png", 14, 0, tileWidth, tileHeight, (byte)0, enemySize);
            sparkSprite = new Sprite(null, "/filmation/r/chispas.png", 3, 0, null, null, (byte)0, sparkSize);
        }
        else if (loadStep == 0)
        {
			// A new game resets everything and registers the items again. Continuing restores the
			// saved state and takes its bag as the snapshot.
			if (newGameRequested)
			{
            	resetGameState();
                loadObjectLayout();
				exportState(nextRoom, nextEntry);
			}
			else
			{
				restoreSavedState();
				snapshotBag();
			}
        	
            // loadStage 1 starts play on the next update; any key pressed while loading is
            // dropped.
            loadStage = 1;
            pendingKey = 0;
        }
        // The decrement also runs after step 0, leaving -1, which paintScreen shows as a full bar.
        --loadStep;
        System.gc();
    }

    /**
     * For each cell whose 2x2 block contains a door sub-tile, finds the background tile that draws
     * the door. If the door is unlocked and that tile's code is in tileKeys, the tile switches to
     * the next image slot and its code is cleared. Pairs before 12 also switch the tile one row
     * below. Runs after each room load and after a door is unlocked.
     */
    private static void openUnlockedDoors()
    {
        for (int blockRow = 0, offset = 0; blockRow < 8; blockRow++, offset += 16)
        {
            for (int blockCol = 0; blockCol < 8; blockCol++, offset += 2)
            {
				// Busca en el bloque 2x2 la primera celda de tipo 1
                int index = offset;
                short type;
				// The first sub-tile of the block whose upper layer type is 1 is used; blocks
				// without one are skipped.
				if ((type = (short)((tileData[index * 5 + 1] >> 8) & 255)) != 1)
				{
					index = offset + 1;
					if ((type = (short)((tileData[index * 5 + 1] >> 8) & 255)) != 1)
					{
						index = offset + 16;
						if ((type = (short)((tileData[index * 5 + 1] >> 8) & 255)) != 1)
						{
							index = offset + 16 + 1;
							type = (short)((tileData[index * 5 + 1] >> 8) & 255);
						}
					}
				}
				if (type != 1)
				{
					continue;
				}
				
				// obtén el elemento para la posición multitile
				short elem = (short)(tileData[index * 5] / 5632);        
				// 5632 is twice the 2816-unit cell size used in queueRoomItems. backgroundTiles and
				// tileImageSlots rows are 6 entries wide, so the camera bias and elem move n by whole
				// rows.
				short doorKeyIndex = spriteIndexTable[(tileData[index * 5 + 3] & 255) - 1];
				// For example, doorKeyIndex 20, a bias of -1 row and elem 1 give 20 - 6 - 6 = 8.
				short keyIdx = (short)((short)(doorKeyIndex + (-backgroundOffsetY / spriteSize[1])*6) - elem*6);
				byte key = backgroundTiles[keyIdx];
				// Bit 7 of short 4 is the lock flag of a door that stores its target directly.
				byte locked = (byte)((tileData[index * 5 + 4] >> 7) & 1);
				// A negative word 4 refers to doorLocks entry -(w+1), whose bit 7 of byte 2
				// replaces the cell's own bit. Example: w = -3 selects entry 2, read from
				// doorLocks[8].
				if ((tileData[index * 5 + 4] & 32768) != 0)
				{
                    short doorIndex = (short)-(tileData[index * 5 + 4] + 1);
					locked = (byte)((doorLocks[doorIndex * 3 + 2] >> 7) & 1);
				}

				int pair;
				for (pair = 0; pair < 14; pair++)
				{
					if (key == tileKeys[pair * 2])
					{
						break;
					}
				}

				if (pair < 14 && locked == 0)
				{
					// Stepping the slot by one shows the image stored after this code's. With the
					// code cleared, a later call compares 0 here instead.
					tileImageSlots[keyIdx]++;
					backgroundTiles[keyIdx] = 0;

					if (pair < 12)
					{
						tileImageSlots[keyIdx + 6]++;
						backgroundTiles[keyIdx + 6] = 0;
					}
				}
			}
        }
    }

    /**
     * While no flicker runs, each frame may start an 8-frame flicker. The frame count is tested
     * against a fresh modulus between 20 and 40 every time. drawTiles reads
     * TILE_ANIM_FLAGS[flickerTimer].
     */
    private static void tickFireTimer()
    {
        if (flickerTimer == 0)
        {
            if (frameCount % (20 + randomUpTo(20)) == 0)
            {
				flickerTimer = 8;
            }
        }
        else if (flickerTimer > 0)
        {
            flickerTimer--;
        }
    }

    private static void updateActors()
    {
        for (int i = 0; i < actorCount; i++)
        {
			actors[i].update();      
        }
    }

    /**
     * Queues both layers of every cell. offset is the cell's top-left sub-tile, (row * 16 + col) *
     * 2; it advances 2 per column, and the extra 16 per row makes 32 per row in all.
     */
    private void queueTiles()
    {
        for (int row = 0, offset = 0; row < 8; row++, offset += 16)
        {
            for (int col = 0; col < 8; col++, offset += 2)
            {
                addDrawEntry(offset, row, col, 0);
                addDrawEntry(offset, row, col, 1);
            }
        }
    }

    /**
     * Appends a record for every item lying in the room, and lets items hold down switch tiles
     * beneath them. The records are appended unsorted; buildDrawList orders them.
     */
    private static void queueRoomItems()
    {
        for (int i = 0; i < itemSlotCount; i++)
        {
            // 32767 marks an empty slot, as in bagSlots, respawnBagSlots and savedItems.
            if (itemSlots[i] != 32767)
            {
                if (triggerTypeAt(items[itemSlots[i]].baseHeight, items[itemSlots[i]].topLeftTile, 0) == 10)
                {
                    pendingSwitchStates[switchIndexAt(items[itemSlots[i]].baseHeight, items[itemSlots[i]].topLeftTile, 0)] = 1;
                }
                int x = items[itemSlots[i]].cell % 8 * 2816 + 1408;
                int y = items[itemSlots[i]].cell / 8 * 2816 + 1408;
                drawCommands[drawCount * DRAW_RECORD_SIZE] = 3;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 1] = x - y >> 7;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 2] = x + y >> 8;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 3] = items[itemSlots[i]].baseHeight >> 8;
				drawCommands[drawCount * DRAW_RECORD_SIZE + 4] = items[itemSlots[i]].image;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 5] = items[itemSlots[i]].cell;
                ++drawCount;
            }
        }
    }

    private void updateHeroMovement()
    {
        prevHeroX = heroX;
        prevHeroY = heroY;
        
        int speed;
        
        if (heroState == 6 || heroState == 5)
        {
			speed = (heroState == 6) ? 314 : 330;
            switch (facing)
            {
            case 2:
                heroX += speed;
                break;
            case 1:
                heroX -= speed;
                break;
            case 3:
                heroY -= speed;
                break;
            case 4:
                heroY += speed;
                break;
            }
        }
        // speed briefly holds the old room index, so previousCell gets the room the hero came from
        // whenever the room changes.
        speed = currentPos;
        currentPos = (short)cellAt((short)0, (short)0);
        if (lastPos != currentPos)
        {
            lastPos = currentPos;
            previousCell = (short)speed;
        }
        heroSubCell = (short)subCellAt((short)0, (short)0);
        if (currentPos != blockedCell)
        {
			blockedCell = 0;
        }
		if (heroState != 8 && heroState != 9)
		{
			tryMoveByDirection();
			currentPos = (short)cellAt((short)0, (short)0);
			heroSubCell = (short)subCellAt((short)0, (short)0);
			heroZone = getZoneCode(currentPos, (byte)0);
			// roomChanged is a one-shot flag that forces heroZone to 1 for this frame.
			if (roomChanged != 0)
			{
				heroZone = 1;
				roomChanged = 0;
			}
			updatePosition();
			checkActorTriggers();
			currentPos = (short)cellAt((short)0, (short)0);
			heroSubCell = (short)subCellAt((short)0, (short)0);
		}
        
        // Same isometric projection as queueRoomItems; viewX and viewY are then scaled by 130/256
        // and 121/256.
        short screenX = (short)(((heroX - heroY) >> 7) + offsetX);	// Pos X en pantalla del decorado
        short screenY = (short)(((heroX + heroY - heroZ) >> 8) + offsetY);	// Pos Y en pantalla del decorado
        viewX = (short)-((screenX - spriteSize[0]) * 130 >> 8);
        viewY = (short)-((screenY - (spriteSize[1] * 8 + (spriteSize[1] >> 1))) * 121 >> 8);
        
        if (viewX > 0)
        {
			viewX = 0;
        }
        // Limitar a la derecha
        else if (spriteSize[0] * 6 + viewX < screenWidth)
        {
			viewX = (short)(screenWidth - spriteSize[0] * 6);
        }
        // Limitar arriba y abajo
        if (viewY < -backgroundOffsetY + (spriteSize[1] >> 1))
        {
			viewY = (short)(-backgroundOffsetY + (spriteSize[1] >> 1));
        }
        else if (viewY > HUD_HEIGHT - backgroundOffsetY)
        {
			viewY = (short)(HUD_HEIGHT - backgroundOffsetY);
        }
        
        // Si el decorado cabe, se centra; si no, se desplaza según la posición
        int max = spriteSize[1] * 8 + (spriteSize[1] >> 1) + backgroundOffsetY;
        max = screenHeight - HUD_HEIGHT - max;
        int min = -backgroundOffsetY;
        // When the background is shorter than the space below the 27-pixel top offset it is
        // centred; otherwise viewY is interpolated by heroX+heroY, from min at 5632 to max at
        // 36608 (5632+30976).
        if (min - max < 0)
        {
            viewY = (short)(min + (max - min >> 1));
            viewY += HUD_HEIGHT;
            return;
        }
        viewY = (short)(min + (max - min) * (heroX + heroY - 5632) / 30976);
        viewY += HUD_HEIGHT;
    }
    
    private static void updateBlocks()
    {
        for (int i = 0; i < blockCount; i++)
		{
			blocks[i].update();
		}
    }

    private void enterState()
    {
        if (gameState == 1)
        {
			openMenuPage(titleMenuPage);
        }
        else if (gameState == 2)
		{
			System.gc();
			fullScreenSprite = new Sprite(null, "/filmation/r/screens*", 514, 0, screensWidth, screensHeight, (byte)0, null);
			// loadStep 10 matches no step in loadStageAssets, so its first call only lowers it to
			// 9.
			loadStep = 10;
		}
		else if (gameState == 3)
		{
			// introSound doubles as a flag, so the player is stopped only once per entry into
			// state 3.
			if (introSound != null)
			{
				MainClass.stopPlayer();
				introSound = null;
			}
		}
        else if (gameState != 9)
        {
            if (gameState == 4)
            {
                startGame();
            }
        }
    }

    /**
     * Builds this frame's painting order. When drawCount matches the last sorted count, the cached
     * order in cachedDrawCommands is copied back instead of sorting again. Room 32 slot overlays, blocks,
     * actors and the hero are then appended or inserted after the cached prefix.
     */
    private void buildDrawList() {
        if (drawCount != cachedDrawCount) {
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
            for (int i = 0; i < drawCount * DRAW_RECORD_SIZE; i++)
                cachedDrawCommands[i] = drawCommands[i];
            cachedDrawCount = drawCount;
        } else {
            for (int i = 0; i < cachedDrawCount * DRAW_RECORD_SIZE; i++)
                drawCommands[i] = cachedDrawCommands[i];
        } // end of if..else
        if (currentRoom == 32) {
            for (int i = 0; i < 6; i++) {
                if (heroSlots[i] == 127) continue;
                int jitter = 0;
                if (flashing == 1) jitter = randomUpTo(1);
                drawCommands[drawCount * DRAW_RECORD_SIZE] = 6;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 1] = GameTables.SLOT_POSITIONS[GameTables.SLOT_SET[endingStep]][i * 2] + jitter;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 2] = GameTables.SLOT_POSITIONS[GameTables.SLOT_SET[endingStep]][i * 2 + 1] + jitter;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 3] = 15;
                drawCommands[drawCount * DRAW_RECORD_SIZE + 4] = heroSlots[i];
                drawCommands[drawCount * DRAW_RECORD_SIZE + 5] = 0;
                drawCount++;
            } // end of for ( i=0...)
        }
        if (endingTimer <= 1) {
            for (int i = 0; i < blockCount; i++) {
                if (blocks[i].active == 0 || blocks[i].kind == 1 || blocks[i].pass != 0) continue;
                queueBlock(i);
            }
            for (int i = 0; i < blockCount; i++)
                if (blocks[i].active != 0 && blocks[i].kind == 1 && blocks[i].pass == 0)
                    queueBlock(i);
            for (int i = 0; i < blockCount; i++)
                if (blocks[i].active != 0 && blocks[i].pass == 1)
                    queueBlock(i);

            for (int i = 0; i < actorCount; i++)
                if (actors[i].active != 0) {
                    queueShadow(i);
                }
            for (int i = 0; i < actorCount; i++)
                if (actors[i].active != 0) {
                    queueActor(i);
                }
            int insertAt = drawCount;
            for (int i = drawCount - 1; i >= 0; i--) {
                if (!canDrawAt(i)) break;
                insertAt = i;
            }
            addRenderRecord(0, heroX, heroY, heroZ >> 8, heroSpriteFrame, currentPos, insertAt);
        } // end of if (endingTimer<=1)
    }

    private static boolean canDrawActor(int record, int depth, int actorIndex, int tileLevel, byte forShadow) {
        boolean behind = false;
        if (actors[actorIndex].mode != 0) {
            if (actors[actorIndex].mode == 2 && forShadow == 0)
                return false;
            int type = drawCommands[record * DRAW_RECORD_SIZE];
            int step = -1;
            if (actors[actorIndex].direction == 1)
                step = 1;
            else if (actors[actorIndex].direction == 3)
                step = 8;
            else if (actors[actorIndex].direction == 4)
                step = -8;
            int aheadLevel = highestCorner(actors[actorIndex].cell + step) >> 8;
            int backLevel = highestCorner(actors[actorIndex].cell - step) >> 8;
            if (type == 1 || type == 2 || type == 3) {
                getFloorHeight(drawCommands[record * DRAW_RECORD_SIZE + 5], (byte) 0);
                if (actors[actorIndex].height < headroom)
                    return true;
                if (drawCommands[record * DRAW_RECORD_SIZE + 5] == actors[actorIndex].cell)
                    return false;
                if (drawCommands[record * DRAW_RECORD_SIZE + 5] == actors[actorIndex].cell + step && aheadLevel == tileLevel)
                    return false;
                if (drawCommands[record * DRAW_RECORD_SIZE + 5] == actors[actorIndex].cell - step && backLevel == tileLevel)
                    return false;
            } else if (type == 5) {
                if (forShadow == 0)
                    return true;
            } // end of if (type==1..)
        } // end of if (actors[actorIndex].mode!=0)
        if (drawCommands[record * DRAW_RECORD_SIZE + 2] > depth)
            behind = true;
        else if (drawCommands[record * DRAW_RECORD_SIZE + 5] == drawCommands[(record + 1) * DRAW_RECORD_SIZE + 5])
            if (drawCommands[record * DRAW_RECORD_SIZE + 3] > drawCommands[(record + 1) * DRAW_RECORD_SIZE + 3])
                behind = true;
        return behind;
    }

    private void queueActor(int i) {
        if (actors[i].mode != 0 || actors[i].timer == 0) {
            int insertAt = drawCount;
            short posX = actors[i].posX;
            short posY = actors[i].posY;
            int level = actors[i].height >> 8;
            for (int r = drawCount - 1; r >= 0; r--) {
                if (!canDrawActor(r, posX + posY >> 8, i, level, (byte) 0))
                    break;
                insertAt = r;
            }
            int recordType = 4;
            if (actors[i].mode == 0) {
                addRenderRecord(4, posX, posY, level + GameTables.FRAME_Y_OFFSETS[actors[i].frame], GameTables.FRAME_IDS[actors[i].frame], actors[i].cell, insertAt);
                return;
            }
            int lift = 7;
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
            int drawHeight = level + (GameTables.ACTOR_FRAME_SIZES[(frame - 2 << 1) + 1] - lift);
            if (actors[i].direction == 1 || actors[i].direction == 2)
                frame |= 0x40;
            addRenderRecord(recordType, posX, posY, drawHeight, frame, actors[i].cell, insertAt);
        } // end of if (actors[i].mode!=0..)
    }

    private static boolean needsSwap(int i) {
        boolean swap = false;
        if (drawCommands[i * DRAW_RECORD_SIZE + 2] > drawCommands[(i + 1) * DRAW_RECORD_SIZE + 2])
            swap = true;
        else if (drawCommands[i * DRAW_RECORD_SIZE + 5] == drawCommands[(i + 1) * DRAW_RECORD_SIZE + 5]) {
            if (drawCommands[i * DRAW_RECORD_SIZE + 3] > drawCommands[(i + 1) * DRAW_RECORD_SIZE + 3])
                swap = true;
        } else if (drawCommands[i * DRAW_RECORD_SIZE + 2] == drawCommands[(i + 1) * DRAW_RECORD_SIZE + 2]) {
            int height = highestCorner(drawCommands[i * DRAW_RECORD_SIZE + 5]);
            int nextHeight = highestCorner(drawCommands[(i + 1) * DRAW_RECORD_SIZE + 5]);
            if (height == nextHeight) {
                if (drawCommands[i * DRAW_RECORD_SIZE + 1] > drawCommands[(i + 1) * DRAW_RECORD_SIZE + 1])
                    swap = true;
            } else if (height > nextHeight) swap = true;
        }
        return swap;
    }

    private boolean canDrawAt(int i) {
        boolean behind = false;
        int type = drawCommands[i * DRAW_RECORD_SIZE];
        int floorHere = tileData[heroSubCell * 5];
        if (heroZone == 0)
            floorHere = lowestCorner(currentPos);
        int tileX = heroX / 1408;
        int tileY = heroY / 1408;
        if (currentRoom == 32 && (tileX >= 10 || tileY >= 10))
            return false;
        if (type == 6) return true;
        int sideStep = -1;
        int sideTile = -1;
        int diagStep = -9;
        int diagTile = -17;
        int backStep = -8;
        int backTile = -16;
        if ((tileX & 1) != 0 && (tileY & 1) == 0) {
            sideStep = -8;
            sideTile = -16;
            diagStep = -7;
            diagTile = -15;
            backStep = 1;
            backTile = 1;
        } else if ((tileX & 1) != 0 && (tileY & 1) != 0) {
            sideStep = 8;
            sideTile = 16;
            diagStep = 9;
            diagTile = 17;
            backStep = 1;
            backTile = 1;
        } else if ((tileX & 1) == 0 && (tileY & 1) != 0) {
            sideStep = -1;
            sideTile = -1;
            diagStep = 7;
            diagTile = 15;
            backStep = 8;
            backTile = 16;
        }
        short sideFloor = tileData[(heroSubCell + sideTile) * 5];
        short diagFloor = tileData[(heroSubCell + diagTile) * 5];
        short backFloor = tileData[(heroSubCell + backTile) * 5];
        if (type == 1 || type == 2 || type == 3) {
            if (getZoneCode(drawCommands[i * DRAW_RECORD_SIZE + 5], (byte) 1) == 0)
                return true;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos)
                return false;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos + sideStep && sideFloor == floorHere)
                return false;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos + diagStep && diagFloor == floorHere && sideFloor == floorHere && backFloor == floorHere)
                return false;
            if (drawCommands[i * DRAW_RECORD_SIZE + 5] == currentPos + backStep && backFloor == floorHere)
                return false;
        } else if (type == 5) {
            if (heroZ >> 8 > drawCommands[i * DRAW_RECORD_SIZE + 3])
                return false;
            return true;
        }
        if (drawCommands[i * DRAW_RECORD_SIZE + 2] > (heroX + heroY >> 8))
            behind = true;
        return behind;
    }

    private static boolean canDrawBlock(int record, int depth, int blockIndex) {
        boolean behind = false;
        int type = drawCommands[record * DRAW_RECORD_SIZE];
        int level = blocks[blockIndex].baseHeight >> 8;
        if (blocks[blockIndex].kind == 1) {
            int step = -1;
            if (blocks[blockIndex].direction == 1) step = 1;
            else if (blocks[blockIndex].direction == 3) step = 8;
            else if (blocks[blockIndex].direction == 4) step = -8;
            int aheadLevel = highestCorner(blocks[blockIndex].cell + step) >> 8;
            if ((type == 1 || type == 2) && drawCommands[record * DRAW_RECORD_SIZE + 5] == blocks[blockIndex].cell + step && aheadLevel == level)
                return false;
        } // end of if (blocks[blockIndex].kind==1)
        if (drawCommands[record * DRAW_RECORD_SIZE + 5] == blocks[blockIndex].cell) {
            if (drawCommands[record * DRAW_RECORD_SIZE + 3] > blocks[blockIndex].baseHeight >> 8)
                behind = true;
        } else {
            if (drawCommands[record * DRAW_RECORD_SIZE + 2] > depth)
                behind = true;
            if (drawCommands[record * DRAW_RECORD_SIZE + 2] == depth)
                if (highestCorner(drawCommands[record * DRAW_RECORD_SIZE + 5]) > highestCorner(drawCommands[(record + 1) * DRAW_RECORD_SIZE + 5]))
                    behind = true;
        } // end of if..else
        return behind;
    }

    private void queueBlock(int i) {
        int x = blocks[i].cell % 8 * 2816 + 1408 + blocks[i].offsetX;
        int y = blocks[i].cell / 8 * 2816 + 1408 + blocks[i].offsetY;
        int insertAt = drawCount;
        for (int r = drawCount - 1; r >= 0; r--) {
            if (!canDrawBlock(r, x + y >> 8, i)) break;
            insertAt = r;
        } // end of for ( r=drawCount-1...)
        short frame = blocks[i].image;
        if (blocks[i].kind == 3)
            frame = (short) -((blocks[i].size + 1) / 2);
        addRenderRecord(2, x, y, blocks[i].baseHeight >> 8, frame, blocks[i].cell, insertAt);
    }

    private void queueShadow(int i) {
        if (actors[i].mode == 2) {
            int insertAt = drawCount;
            short posX = actors[i].posX;
            short posY = actors[i].posY;
            int level = highestCorner(actors[i].cell) >> 8;
            for (int r = drawCount - 1; r >= 0; r--) {
                if (!canDrawActor(r, posX + posY >> 8, i, level, (byte) 1)) break;
                insertAt = r;
            }
            addRenderRecord(7, posX, posY, level, 1, actors[i].cell, insertAt);
        }
    }


    protected final void paint(Graphics g) {
        if (instanceCount < 1) {
            if (updateCount < 20) {
                strings[updateCount] = decodeString(strings[updateCount]);
                updateCount++;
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

    private static void drawTiles(Graphics g) {
        int animated = 0;
        int tile = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                int variant = 0;
                int code;
                if ((code = backgroundTiles[tile] & 0x7f) == 0x17 || code == 65) {
                    if (frameCount % GameTables.TILE_ANIM_PERIODS[animated] == 0)
                        variant = 1;
                    ++animated;
                } else if ((code == 16 || code == 17) && GameTables.TILE_ANIM_FLAGS[flickerTimer] == 1) {
                    variant = 1;
                }
                g.drawImage(tileImages[tileImageSlots[tile++] + variant], col * GameTables.TILE_SIZE[0] + backgroundOffsetX + viewX, row * GameTables.TILE_SIZE[1] + backgroundOffsetY + viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (screenHeight > 9 * GameTables.TILE_SIZE[1] + backgroundOffsetY + viewY) {
            g.setColor(COL_BLACK);
            g.fillRect(0, 9 * GameTables.TILE_SIZE[1] + backgroundOffsetY + viewY, screenWidth, screenHeight - (9 * GameTables.TILE_SIZE[1] + backgroundOffsetY + viewY));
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
                    if (objectImages[image] == null)
                        try {
                            objectImages[image] = Image.createImage("/filmation/r/obj/" + image + ".png");
                        } catch (IOException ioexception) {
                            // Ignore - object image not found
                        }
                    g.drawRegion(objectImages[image], 0, 0, objectImages[image].getWidth(), objectImages[image].getHeight(), transform, x - (objectImages[image].getWidth() >> 1) + viewX + offsetX, y - GameTables.OBJECT_BASELINES[frame & 0x7f] + viewY + offsetY - height, Graphics.TOP | Graphics.LEFT);
                    if ((frame & 0x7f) == 24) {
                        sparkX = x;
                        sparkY = y - height;
                    }
                    break;
                }
                case 2: {
                    int frame = drawCommands[i * DRAW_RECORD_SIZE + 4];
                    int height = drawCommands[i * DRAW_RECORD_SIZE + 3];
                    int x = drawCommands[i * DRAW_RECORD_SIZE + 1];
                    int y = drawCommands[i * DRAW_RECORD_SIZE + 2];
                    if (frame < 0) {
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
                        drawFrame(screenGraphics, deathSprite, effect, drawCommands[i * DRAW_RECORD_SIZE + 1] - (GameTables.DEATH_SPRITE_SIZES[effect << 1] >> 1) + viewX + offsetX,
                                drawCommands[i * DRAW_RECORD_SIZE + 2] + viewY + offsetY - drawCommands[i * DRAW_RECORD_SIZE + 3], Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    }
                    int transform = 0;
                    // bit 0x40 selects the mirrored frame
                    if ((frame & 0x40) != 0)
                        transform = 2;
                    int actorFrame = frame & 0x3f;
                    drawFrame(screenGraphics, enemySprite, actorFrame - 2, drawCommands[i * DRAW_RECORD_SIZE + 1] - (GameTables.ACTOR_FRAME_SIZES[actorFrame - 2 << 1] >> 1) + viewX + offsetX,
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
                    objectImages[image] = null;
                    break;
                }
                case 7: {
                    int width;
                    int height;
                    // frameInfo holds either a single width and height, or four ints per frame
                    // with width and height first; indices 4 and 5 are frame 1's size.
                    if (shadowSprite.frameInfo.length == 2) {
                        width = shadowSprite.frameInfo[0];
                        height = shadowSprite.frameInfo[1];
                    } else {
                        width = shadowSprite.frameInfo[4];
                        height = shadowSprite.frameInfo[5];
                    }
                    drawFrame(screenGraphics, shadowSprite, 1, drawCommands[i * DRAW_RECORD_SIZE + 1] - (width >> 1) + viewX + offsetX, drawCommands[i * DRAW_RECORD_SIZE + 2] - drawCommands[i * DRAW_RECORD_SIZE + 3] - (height >> 1) + viewY + offsetY, Graphics.TOP | Graphics.LEFT, 0);
                    break;
                }
                default:
                    break;
            } // end of switch (drawCommands[..])
    }

    private void drawWorld(Graphics g) {
        // A nonzero blankScreenPending blanks the whole screen for one frame, leaving only the HUD, and
        // then clears itself.
        if (blankScreenPending != 0) {
            g.setColor(COL_BLACK);
            g.fillRect(0, 0, screenWidth, screenHeight);
            blankScreenPending = 0;
            hudNeedsRedraw = 1;
            drawHud(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        drawHud(g);
        g.setClip(0, HUD_HEIGHT, screenWidth, screenHeight - HUD_HEIGHT);
        drawTiles(g);
        g.setClip(0, (viewY + backgroundOffsetY) > HUD_HEIGHT ? (viewY + backgroundOffsetY) : HUD_HEIGHT, screenWidth, screenHeight - (viewY + backgroundOffsetY));
        drawObjects(g);
        if (flashing != 0) {
            int width;
            int height;
            if (sparkSprite.frameInfo.length == 2) {
                width = sparkSprite.frameInfo[0];
                height = sparkSprite.frameInfo[1];
            } else {
                width = sparkSprite.frameInfo[sparkFrame * 4 + 0];
                height = sparkSprite.frameInfo[sparkFrame * 4 + 1];
            }
            drawFrame(screenGraphics, sparkSprite, sparkFrame, sparkX - (width >> 1) + viewX + offsetX, sparkY - (height >> 2) + viewY + offsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (pauseOpen != 0)
            drawPauseMenu(g);
        if (messageId != 127)
            drawLabel(getText(messageId, (byte) 0), g, COL_BLACK, (short) screenWidth, messageY);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-1);
        g.setFont(defaultFont);
        g.drawString("\u6559\u7a0b", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u83dc\u5355", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawIntro(Graphics g) {
        // Frames 1–9 show firstSplashImage and frames 10–19 show secondSplashImage on white. From frame 20 the
        // sound prompt waits for a soft key.
        introTimer++;
        if (introTimer >= 0 && introTimer < 10) {
            g.drawImage(firstSplashImage, screenWidth / 2 - firstSplashImage.getWidth() / 2, screenHeight / 2 - firstSplashImage.getHeight() / 2, 0);
        } else if (introTimer >= 10 && introTimer < 20) {
            g.setColor(-1);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(secondSplashImage, screenWidth / 2 - secondSplashImage.getWidth() / 2, screenHeight / 2 - secondSplashImage.getHeight() / 2, 0);
        } else if (introTimer >= 20) {
            drawSoundPrompt(g);
            if (pendingKey == KEY_SOFT2) {
                // -100 sends the next frame into the reset branch, which zeroes the counter and
                // sets nextGameState to 127.
                introTimer = -100;
                musicOn = false;
                pendingKey = 0;
            } else if (pendingKey == KEY_SOFT1) {
                introTimer = -100;
                musicOn = true;
                pendingKey = 0;
            }
        } else {
            introTimer = 0;
            nextGameState = 127;
        }
    }

    private void drawTitle(Graphics g) {
        if (screenImage == null)
            try {
                screenImage = Image.createImage("/filmation/r/screens0.png");
                arrowImage = Image.createImage("/filmation/r/biaoqian.png");
                menuStripImage = Image.createImage("/filmation/r/font.png");
            } catch (IOException ioexception) {
                // Ignore - title image not found
            }
        g.drawImage(screenImage, (screenWidth) / 2, (screenHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
        int left = (screenWidth) / 2 - menuStripImage.getWidth() / 2;
        int width = menuStripImage.getWidth();
        // the menu strip holds six rows, one per entry
        int rowHeight = menuStripImage.getHeight() / 6;
        int top = (screenHeight) - rowHeight - 15;
        drawImageRegion(g, menuStripImage, left, top, 0, menuSelection * rowHeight, width, rowHeight);
        g.drawImage(arrowImage, left - 6 - arrowImage.getWidth(), top + 4, 0);
        g.drawImage(arrowImage, left + width + 6, top + 4, 0);
    }

    private void drawHero(int frame, int x, int y, int lift) {
        if (heroState == 8) {
            if (heroAnimFrame < heroAnimLength) {
                // Each pitDeathFrames row is a list of (frame, dx, dy) triples, one per drawn part.
                for (int part = 0; part < pitDeathFrames[heroAnimFrame].length / 3; part++) {
                    byte partFrame = pitDeathFrames[heroAnimFrame][part * 3];
                    byte partX = pitDeathFrames[heroAnimFrame][part * 3 + 1];
                    byte partY = pitDeathFrames[heroAnimFrame][part * 3 + 2];
                    drawFrame(screenGraphics, deathSprite, partFrame, x + partX + viewX + offsetX, y + partY + viewY + offsetY - lift, 20, 0);
                }
            }
        } else if (heroState == 9 && heroAnimFrame > 3) {
            if (heroAnimFrame < heroAnimLength) {
                // Mode 9 only starts drawing at heroAnimFrame 4, so step counts from 0.
                int step = heroAnimFrame - 4;
                // Only steps 0..5 draw this part. step >> 1 holds each of the three hazardDeathFrames
                // triples for two steps.
                if (step < 6) {
                    byte partFrame = hazardDeathFrames[(step >> 1) * 3];
                    byte partX = hazardDeathFrames[(step >> 1) * 3 + 1];
                    byte partY = hazardDeathFrames[(step >> 1) * 3 + 2];
                    drawFrame(screenGraphics, deathSprite, partFrame, x + partX + viewX + offsetX, y + partY + viewY + offsetY - lift, 20, 0);
                }
                int leftX = hazardDeathParts[1] - (step * 628 >> 8);
                int jointY = hazardDeathParts[2] - (step * (3143 - step * 314) >> 8);
                drawFrame(screenGraphics, deathSprite, hazardDeathParts[0], x + leftX + viewX + offsetX, y + jointY + viewY + offsetY - lift, 20, 0);
                int rightX = hazardDeathParts[4] + (step * 628 >> 8);
                drawFrame(screenGraphics, deathSprite, hazardDeathParts[3], x + rightX + viewX + offsetX, y + jointY + viewY + offsetY - lift, 20, 0);
            }
        } else {
            short floorLift = (short) (heroFloor >> 8);
            // Cel 1 is used once heroZ is more than 3142 above heroFloor, otherwise cel 0.
            int shadowCel = (heroZ - heroFloor) > 3142 ? 1 : 0;
            short shadowWidth = shadowSprite.frameInfo.length == 2 ? shadowSprite.frameInfo[0] : shadowSprite.frameInfo[(shadowCel * 4) + 0];
            short shadowHeight = shadowSprite.frameInfo.length == 2 ? shadowSprite.frameInfo[1] : shadowSprite.frameInfo[(shadowCel * 4) + 1];
            drawFrame(screenGraphics, shadowSprite, shadowCel, ((x - (shadowWidth >> 1)) + viewX) + offsetX, (((y - floorLift) - (shadowHeight >> 1)) + viewY) + offsetY, 20, 0);
            int transform = 0;
            if (facing == 2 || (facing == 1 && heroState != 9)) {
                transform = 2;
            }
            if (facing == 2 || (facing == 3 && heroState == 9)) {
                transform = 2;
            }
            drawFrame(screenGraphics, frankenSprite, frame, ((x - (frameSizes[frame << 1] >> 1)) + viewX) + offsetX, ((((y + 4) - frameSizes[(frame << 1) + 1]) + viewY) + offsetY) - lift, 20, transform);
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        if (pauseOpen != 0) {
            int rowHeight = font.getHeight() + 4;
            int left = (screenWidth - 160) >> 1;
            int top = (((screenHeight - HUD_HEIGHT) - (rowHeight * 3)) >> 1) + HUD_HEIGHT;
            graphics.setColor(COL_BLACK);
            graphics.fillRect(left - 1, top - 1, 162, (rowHeight * 3) + 2);
            graphics.setColor(-11184811);
            graphics.fillRect(left, top, 160, rowHeight * 3);
            graphics.setColor(-33024);
            // pauseSelection (0..2) picks the highlighted row.
            graphics.fillRect(left, top + (pauseSelection * rowHeight), 160, rowHeight);
            graphics.setFont(font);
            graphics.setColor(-1);
            graphics.drawString(getText((byte) 0, (byte) 0), screenWidth / 2, top + 2, 17);
            graphics.drawString(getText((byte) 3, (byte) 0), screenWidth / 2, (top + 2) + rowHeight, 17);
            graphics.drawString(getText((byte) 1, (byte) 0), screenWidth / 2, (top + 2) + (rowHeight << 1), 17);
        }
    }

    private void drawOverlaySprite(byte frame) {
        drawFrame(screenGraphics, fullScreenSprite, frame, 0, 0, 20, 0);
    }

    private void drawBottomBar(Graphics graphics) {
        graphics.setColor(-11184811);
        graphics.fillRect(0, screenHeight - 20, screenWidth, screenHeight - (screenHeight - 20));
        graphics.setColor(COL_BLACK);
        graphics.fillRect(0, screenHeight - 20, screenWidth, 1);
        drawText(getText((byte) 10, (byte) 0), screenWidth / 2, (screenHeight - 20) + 3, 1);
    }

    private static void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(COL_BLACK);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(COL_WHITE);
        graphics.drawString("是否开启音乐", screenWidth / 2, (screenHeight / 2) - 8, 17);
        graphics.drawString("是", 2, screenHeight - 2, 36);
        graphics.drawString("否", screenWidth - 2, screenHeight - 2, 40);
    }

    private void drawHelpScreen(Graphics graphics) {
        graphics.setColor(COL_BLACK);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawRoundRect(1, 1, screenWidth - 3, screenHeight - 3, 30, 30);
        graphics.setColor(0, 0, 255);
        graphics.drawRoundRect(10, 10, screenWidth - 21, screenHeight - 21, 30, 30);
        graphics.setColor(COL_WHITE);
        graphics.drawString("游戏帮助", screenWidth / 2, 12, 17);
        if (textView == null) {
            textView = new ResourceLoader(20, defaultFontHeight + 20, screenWidth - 40, screenHeight - (2 * (defaultFontHeight + 20)), -1, -1, 0, 0, true);
        }
        textView.setText(helpScreenText);
        textView.draw(graphics);
        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
    }

    private void drawInfoScreen(Graphics graphics) {
        graphics.setColor(COL_BLACK);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawRoundRect(1, 1, screenWidth - 3, screenHeight - 3, 30, 30);
        graphics.setColor(0, 0, 255);
        graphics.drawRoundRect(10, 10, screenWidth - 21, screenHeight - 21, 30, 30);
        graphics.setColor(COL_WHITE);
        if (textView == null) {
            textView = new ResourceLoader(20, defaultFontHeight + 20, screenWidth - 40, screenHeight - (2 * (defaultFontHeight + 20)), -1, -1, 0, 0, true);
        }
        textView.setText(creditText);
        textView.draw(graphics);
        graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
    }

    private synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics = graphics;
        if (gameState == 6) {
            drawIntro(graphics);
        } else if (gameState == 1) {
            drawTitle(graphics);
        } else if (gameState == 9) {
            drawHelpScreen(graphics);
        } else if (gameState == 7) {
            drawEndScreen(graphics);
        } else if (gameState == 4) {
            switch (loadStage) {
                case 0:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(0, screenHeight - 30, screenWidth, 10);
                    // The bar width is screenWidth / loadStep. For example, 176 / 4 = 44
                    // px. Zero or below draws the full bar and never divides.
                    if (loadStep > 0) {
                        graphics.fillRect(0, screenHeight - 30, screenWidth / loadStep, 10);
                    } else {
                        graphics.fillRect(0, screenHeight - 30, screenWidth, 10);
                    }
                    graphics.setFont(defaultFont);
                    graphics.drawString("资源加载中...", 0, ((screenHeight - 30) - 2) - defaultFontHeight, 0);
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
        } else if (gameState == 15) {
            drawSoundPrompt(graphics);
        } else if (gameState == 16) {
            drawInfoScreen(graphics);
        } else if (gameState == 30) {
            graphics.setColor(COL_BLACK);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(screenImage, screenWidth / 2, screenHeight / 2, 3);
        }
    }

    private static void drawHud(Graphics graphics) {
        // Bit 0 of hudBlinkState picks the HUD slot that blinks, and the upper bits count the blinks
        // left. For example, 7 means slot 1 with 3 blinks.
        byte blinkSlot = (byte) (hudBlinkState & 1);
        byte blinks = (byte) (hudBlinkState >> 1);
        int showFirst = 1;
        if (blinks != 0 && frameCount % 4 == 0) {
            hudNeedsRedraw = 1;
            blinks--;
            hudBlinkState = (byte) (blinkSlot | blinks << 1);
        }
        if (hudNeedsRedraw != 0) {
            if (hudImage == null) {
                try {
                    hudImage = Image.createImage("/filmation/r/marcador.png");
                    lifeFaceImage = Image.createImage("/filmation/r/mface.png");
                } catch (IOException e) {
                }
            }
            screenGraphics.drawImage(hudImage, screenWidth / 2, 0, 17);
            int faceX = 80;
            if (hudImage.getWidth() > screenWidth) {
                faceX = 80 - (hudImage.getWidth() - screenWidth) / 2;
            }
            // Faces are drawn 30 px apart, counting down from 3. With lives 2 the leftmost
            // place stays empty.
            for (int face = 3; face > 0; face--) {
                if (face <= lives) {
                    screenGraphics.drawImage(lifeFaceImage, faceX, 5, 20);
                }
                faceX += 30;
            }
            graphics.setClip(4, 4, 28, 19);
            if (bagSlots[0] != Short.MAX_VALUE) {
                if (blinks != 0 && blinkSlot == 0 && blinks % 2 == 0) {
                    showFirst = 0;
                }
                if (showFirst == 1) {
                    int image = items[bagSlots[0]].image & 127;
                    if (objectImages[image] == null) {
                        try {
                            objectImages[image] = Image.createImage(new StringBuffer().append("/filmation/r/obj/").append(image).append(".png").toString());
                        } catch (IOException e2) {
                        }
                    }
                    graphics.drawImage(objectImages[image], 18 - (objectImages[image].getWidth() >> 1), 13 - (objectImages[image].getHeight() >> 1), 20);
                    if (blinks <= 0) {
                        objectImages[image] = null;
                    }
                }
            }
            graphics.setClip(130, 4, 42, 19);
            int showSecond = 1;
            if (bagSlots[1] != Short.MAX_VALUE) {
                if (blinks != 0 && blinkSlot == 1 && blinks % 2 == 0) {
                    showSecond = 0;
                }
                if (showSecond == 1) {
                    int image = items[bagSlots[1]].image & 127;
                    if (objectImages[image] == null) {
                        try {
                            objectImages[image] = Image.createImage(new StringBuffer().append("/filmation/r/obj/").append(image).append(".png").toString());
                        } catch (IOException e3) {
                        }
                    }
                    graphics.drawImage(objectImages[image], 151 - (objectImages[image].getWidth() >> 1), 13 - (objectImages[image].getHeight() >> 1), 20);
                }
            }
            // The HUD is drawn again only when something sets hudNeedsRedraw again.
            hudNeedsRedraw = 0;
            if (blinks <= 0) {
                hudImage = null;
                lifeFaceImage = null;
            }
        }
    }

    private void drawEndScreen(Graphics graphics) {
        drawOverlaySprite((byte) 1);
        drawBottomBar(graphics);
    }

    private void playSound(String midiName) {
        if (MainClass.instance.soundOn == 1 && pauseOpen == 0 && musicOn) {
            MainClass.playMidi(midiName);
        }
    }

    private static void startVibration(int duration) {
        if (MainClass.instance.vibrationOn == 1 && pauseOpen == 0) {
            if (nowMillis() - vibrationStart >= vibrationDuration + 50) {
                if (duration < 150) {
                    duration = 150;
                }
                try {
                    vibrationStart = nowMillis();
                    vibrationDuration = duration;
                    Display.getDisplay(MainClass.instance).vibrate(1000);
                } catch (IllegalStateException e) {
                    vibrationDuration = 0;
                    Display.getDisplay(MainClass.instance).vibrate(0);
                }
            }
        }
    }

    /**
     * Bitmap text: glyph = byte - 32, and the advance comes from CHAR_WIDTHS. Bytes are indexed by
     * character position, so only single-byte characters line up.
     */
    private void drawText(String str, int x, int y, int anchor) {
        byte[] bytes = str.getBytes();
        int width = measureText(str);
        if ((anchor & 9) == 8) {
            x -= width;
        }
        if ((anchor & 9) == 1) {
            x -= width / 2;
        }
        for (int index = 0; index < str.length(); index++) {
            if (x > -10 || x < screenWidth) {
                // Without the font sprite, the first objectImageCount item images are released and the
                // game switches to state 30, a full-screen image. The text is not drawn.
                if (charSprite == null) {
                    gameState = 30;
                    for (int image = 0; image < objectImageCount; image++) {
                        objectImages[image] = null;
                    }
                    try {
                        screenImage = Image.createImage("/filmation/r/screens1.png");
                    } catch (IOException e) {
                    }
                    return;
                }
                if (charSprite.flags[0] == 4) {
                    drawFramePart(screenGraphics, charSprite, bytes[index] - 32, 1, x, y, 20, 0);
                } else {
                    drawFramePart(screenGraphics, charSprite, bytes[index] - 32, 0, x, y, 20, 0);
                }
            }
            x += CHAR_WIDTHS[bytes[index] - 32];
        }
    }

    private static void mergeCellLayer(int cellIndex, byte flat) {
        short tileAttribute = getPieceId(cellIndex);
        // a cell covers a 2x2 block of tiles, five shorts per tile
        int tile = ((roomRecord[(cellIndex * 3) + 1] / 8) * 16 + (roomRecord[(cellIndex * 3) + 1] % 8)) * 2;
        // The first layer goes to slot 1 with shift 8. If slot 1 is already taken it goes to slot
        // 2 with shift 0. setCrumbleHits and setSwitchByte reuse the bitOffset left here, so for the
        // same cell they must run after this.
        layerField = 1;
        bitOffset = 8;
        if (tileData[(tile * 5) + layerField] != 0) {
            layerField = 2;
            bitOffset = 0;
        }
        if (pieceTable[(tileAttribute * 4) + 1] != Byte.MAX_VALUE) {
            short value = (short) ((pieceTable[(tileAttribute * 4) + 1] + 1) & 0xff);
            tileData[(tile * 5) + layerField] = value;
            tileData[((tile + 1) * 5) + layerField] = value;
            tileData[((tile + 16) * 5) + layerField] = value;
            tileData[((tile + 1 + 16) * 5) + layerField] = value;
        }
        short high = (short) (pieceTable[(tileAttribute * 4) + 0] << 8);
        tileData[(tile * 5) + layerField] |= high;
        tileData[((tile + 1) * 5) + layerField] |= high;
        tileData[((tile + 16) * 5) + layerField] |= high;
        tileData[((tile + 1 + 16) * 5) + layerField] |= high;
        // The high nibble of roomRecord byte 2 is the base height in units of 1408.
        short base = (short) ((roomRecord[(cellIndex * 3) + 2] >> 4) & 15);
        tileData[(tile * 5) + 3] |= base << bitOffset;
        tileData[((tile + 1) * 5) + 3] |= base << bitOffset;
        tileData[((tile + 16) * 5) + 3] |= base << bitOffset;
        tileData[((tile + 1 + 16) * 5) + 3] |= base << bitOffset;
        // Each nibble of pieceTable bytes 2 and 3 is one corner's height above the base. For
        // example, base 2 and nibble 3 give 5 * 1408 = 7040.
        short height0 = (short) ((((pieceTable[(tileAttribute * 4) + 2] >> 4) & 15) + base) * 1408);
        short height1 = (short) (((pieceTable[(tileAttribute * 4) + 2] & 15) + base) * 1408);
        short height2 = (short) ((((pieceTable[(tileAttribute * 4) + 3] >> 4) & 15) + base) * 1408);
        short height3 = (short) (((pieceTable[(tileAttribute * 4) + 3] & 15) + base) * 1408);
        if (flat == 1) {
            height0 = (short) (base * 1408);
            height1 = (short) (base * 1408);
            height2 = (short) (base * 1408);
            height3 = (short) (base * 1408);
        }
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

    private static void setCrumbleHits(int cellIndex) {
        // Same cell to tile mapping as mergeCellLayer. Position value 10 gives row 1, column 2, so
        // tile (16 + 2) * 2 = 36, covering tiles 36, 37, 52 and 53.
        int tile = ((roomRecord[(cellIndex * 3) + 1] / 8) * 16 + (roomRecord[(cellIndex * 3) + 1] % 8)) * 2;
        tileData[(tile * 5) + 4] |= 12 << bitOffset;
        tileData[((tile + 1) * 5) + 4] |= 12 << bitOffset;
        tileData[((tile + 16) * 5) + 4] |= 12 << bitOffset;
        tileData[((tile + 1 + 16) * 5) + 4] |= 12 << bitOffset;
    }

    private static void setSwitchByte(int cellIndex) {
        short tileAttribute = getPieceId(cellIndex);
        int tile = ((roomRecord[(cellIndex * 3) + 1] / 8) * 16 + (roomRecord[(cellIndex * 3) + 1] % 8)) * 2;
        // Byte 2 of the tile type minus one is ORed in with the current bitOffset shift.
        int switchByte = pieceTable[(tileAttribute * 4) + 2] - 1;
        tileData[(tile * 5) + 4] |= switchByte << bitOffset;
        tileData[((tile + 1) * 5) + 4] |= switchByte << bitOffset;
        tileData[((tile + 16) * 5) + 4] |= switchByte << bitOffset;
        tileData[((tile + 1 + 16) * 5) + 4] |= switchByte << bitOffset;
    }

    private void handleHelpKeys() {
        if (pendingKey == KEY_SOFT2) {
            nextGameState = 1;
            titleMenuPage = 0;
            pendingKey = 0;
            textView.scrollLine = 0;
            return;
        }
        if (pendingKey == 50) {// up, number 2
            if (textView != null && textView.scrollLine > 0) {
                textView.scrollLine--;
            }
            pendingKey = 0;
            return;
        }
        if (pendingKey == 56) {// down, number 8
            if (textView != null) {
                textView.scrollLine++;
            }
            pendingKey = 0;
        }
    }

    /**
     * Resets a cell's four tiles. Fields are assigned, not ORed, so this must run before
     * mergeCellLayer, setCrumbleHits or setSwitchByte for the same cell.
     */
    private static void setDoorTiles(int cellIndex) {
        short tileAttribute = getPieceId(cellIndex);
        short group = pieceTable[(tileAttribute * 4) + 0];
        short targetRoom = pieceTable[(tileAttribute * 4) + 1];
        byte targetEntry = (byte) (pieceTable[(tileAttribute * 4) + 2] & Byte.MAX_VALUE);
        short ref = (short) ((targetRoom << 8) | targetEntry);
        // The doorLocks list holds up to 20 triples and ends at the first entry starting with
        // Byte.MAX_VALUE. A match stores -(slot + 1), giving -1..-20, which tells it apart from
        // the packed targetRoom << 8 | targetEntry value.
        for (int slot = 0; slot < 20 && doorLocks[(slot * 3) + 0] != Byte.MAX_VALUE; slot++) {
            if (doorLocks[(slot * 3) + 0] == group && doorLocks[(slot * 3) + 1] == targetRoom && (doorLocks[(slot * 3) + 2] & Byte.MAX_VALUE) == targetEntry) {
                ref = (short) (-(slot + 1));
                break;
            }
        }
        int tile = ((roomRecord[(cellIndex * 3) + 1] / 8) * 16 + (roomRecord[(cellIndex * 3) + 1] % 8)) * 2;
        short height = (short) (((roomRecord[(cellIndex * 3) + 2] >> 4) & 15) * 1408);
        byte dir = spriteIndexRefs[roomRecord[(cellIndex * 3) + 1]];
        if ((pieceTable[(tileAttribute * 4) + 3] & 1) != 0) {
            dir = spriteIndexRefs2[roomRecord[(cellIndex * 3) + 1]];
        }
        if ((pieceTable[(tileAttribute * 4) + 3] & 128) != 0) {
            tileData[tile * 5] = height;
            tileData[(tile * 5) + 1] = (short) (group << 8);
            tileData[(tile * 5) + 3] = dir;
            tileData[(tile * 5) + 4] = ref;
        } else {
            tileData[tile * 5] = Short.MAX_VALUE;
            tileData[(tile * 5) + 1] = 512;
        }
        if ((pieceTable[(tileAttribute * 4) + 3] & 64) != 0) {
            tileData[(tile + 1) * 5] = height;
            tileData[((tile + 1) * 5) + 1] = (short) (group << 8);
            tileData[((tile + 1) * 5) + 3] = dir;
            tileData[((tile + 1) * 5) + 4] = ref;
        } else {
            tileData[(tile + 1) * 5] = Short.MAX_VALUE;
            tileData[((tile + 1) * 5) + 1] = 512;
        }
        if ((pieceTable[(tileAttribute * 4) + 3] & 32) != 0) {
            tileData[(tile + 16) * 5] = height;
            tileData[((tile + 16) * 5) + 1] = (short) (group << 8);
            tileData[((tile + 16) * 5) + 3] = dir;
            tileData[((tile + 16) * 5) + 4] = ref;
        } else {
            tileData[(tile + 16) * 5] = Short.MAX_VALUE;
            tileData[((tile + 16) * 5) + 1] = 512;
        }
        if ((pieceTable[(tileAttribute * 4) + 3] & 16) != 0) {
            tileData[(tile + 1 + 16) * 5] = height;
            tileData[((tile + 1 + 16) * 5) + 1] = (short) (group << 8);
            tileData[((tile + 1 + 16) * 5) + 3] = dir;
            tileData[((tile + 1 + 16) * 5) + 4] = ref;
            return;
        }
        tileData[(tile + 1 + 16) * 5] = Short.MAX_VALUE;
        tileData[((tile + 1 + 16) * 5) + 1] = 512;
    }

    /**
     * Registers an object for this cell, using byte 1 of its four-byte pieceTable entry as the
     * object's value.
     */
    private void placeActor(int cellIndex) {
        short attr = getPieceId(cellIndex);
        spawnActor(pieceTable[attr * 4 + 1], (short) cellIndex);
    }

    // Per-frame world update; a non-zero phase runs the ending sequence
    private void updateWorld() {
        if (gameState == 4) {
            if (endingTimer != 0) {
                if (endingTimer == 1) {
                    // Runs once, on the first ending frame, because endingTimer is incremented below
                    // before the next frame.
                    nextRoom = 32;
                    nextEntry = 12;
                    blankScreenPending = 1;
                    sparkFrame = 0;
                } else if (endingTimer == 3) {
                    playSound(endingSound);
                }
                updateRoom();
                updateActors();
                queueTiles();
                buildDrawList();
                // Ending timeline in frames. Frames 21–39 cycle sparkFrame 0..2, advancing every
                // other tick. Frames 45–54 copy ten hero poses. Frame 55 shows message 17. After
                // frame 65 endingTimer returns to 0 and transition 7 is requested.
                endingTimer++;
                flashing = 0;
                if (endingTimer > 20 && endingTimer < 40) {
                    flashing = 1;
                    if (frameCount % 2 == 0) {
                        sparkFrame++;
                    }
                    if (sparkFrame == 3) {
                        sparkFrame = 0;
                        return;
                    }
                } else {
                    if (endingTimer >= 45 && endingTimer < 55) {
                        // endingStep runs 0..9 here and indexes endingOrder, which picks the
                        // bodyPartImages row for each step.
                        endingStep = (byte) (endingTimer - 45);
                        for (int i = 0; i < 6; i++) {
                            heroSlots[i] = GameTables.bodyPartImages[GameTables.endingOrder[endingStep]][i];
                        }
                        return;
                    }
                    if (endingTimer == 55) {
                        messageId = 17;
                        return;
                    }
                    if (endingTimer > 65) {
                        endingTimer = 0;
                        nextGameState = 7;
                        return;
                    }
                }
            } else {
                if (lives <= 0 && currentRoom == 32767) {
                    gameOver();
                    return;
                }
                updateRoom();
                handleKeyInput();
                updateHeroMovement();
                updateActors();
                updateBlocks();
                updateHeroAnimation();
                queueRoomItems();
                queueTiles();
                tickFireTimer();
                buildDrawList();
            }
        }
    }

    // Queues one tile layer for drawing
    private void addDrawEntry(int tile, int row, int col, int layer) {
        int shift = 8 - layer * 8;
        short tileVal = tileData[tile * 5 + 1 + layer];
        int cell = row * 8 + col;
        short tileType = (byte) (tileVal >> 8 & 0xFF);
        if (tileVal != 0 && tileType != 1 && tileType != 2) {
            short frame = (short) ((tileVal & 0xFF) - 1);
            short height = (short) ((tileData[tile * 5 + 3] >> shift & 0xFF) * 1408);
            if (tileType == 0x0A) {
                if (switchStates[tileData[tile * 5 + 4] >> shift & 0xFF] != 0) frame++;
            } else if (tileType == 0x13 && endingTimer > 1) {
                // Sinks the tile by up to 20<<8 = 5120 units, so it stops moving once endingTimer passes
                // 20.
                int sinkSteps = (endingTimer > 20) ? 20 : endingTimer;
                height -= sinkSteps << 8;
                cachedDrawCount = -1;
            } else if (tileType == 0x12) {
                if (endingTimer != 0) { frame++; cachedDrawCount = -1; }
            } else if (tileType == 0x0B) {
                // The extra byte holds a switchStates index in its low nibble and the value that index
                // must have in its high nibble. While they differ, the tile drops to floor height
                // and is not drawn here.
                int switchIndex = tileData[tile * 5 + 4] >> shift & 0xF;
                int switchValue = tileData[tile * 5 + 4] >> shift >> 4;
                if (currentRoom == 52) { switchIndex = 0; switchValue = 1; }
                short liftedHeight = height;
                if (switchStates[switchIndex] != switchValue) {
                    short floorHeight = (short) lowestCorner(cell);
                    setCellHeight(tile, floorHeight);
                    setFloorUnderBlock(tile, cell, floorHeight);
                    return;
                }
                setFloorUnderBlock(tile, cell, height);
                for (int i = 0; i < blockCount; i++) {
                    if (blocks[i].active != 0 && cell == blocks[i].cell && blocks[i].state == 0 && blocks[i].baseHeight <= height) liftedHeight += blocks[i].height * 1408;
                }
                setCellHeight(tile, liftedHeight);
            } else {
                int hits;
                if (tileType == 0x0C && (hits = tileData[tile * 5 + 4] >> shift) < 12) {
                    hits--;
                    tileData[tile * 5 + 4] = (short) (hits << shift);
                    if (hits == 0) {
                        tileData[tile * 5 + 1 + layer] = 0;
                        tileData[(tile + 1) * 5 + 1 + layer] = 0;
                        tileData[(tile + 16) * 5 + 1 + layer] = 0;
                        tileData[(tile + 17) * 5 + 1 + layer] = 0;
                        short floorHeight = (short) lowestCorner(cell);
                        setCellHeight(tile, floorHeight);
                        setFloorUnderBlock(tile, cell, floorHeight);
                        return;
                    }
                    if (hits < 2) return;
                    if (hits < 4) { frame++; cachedDrawCount = -1; }
                }
            }
            int x = col * 2816 + 1408;
            int y = row * 2816 + 1408;
            drawCommands[drawCount * DRAW_RECORD_SIZE + 0] = 1;
            drawCommands[drawCount * DRAW_RECORD_SIZE + 1] = x - y >> 7;
            drawCommands[drawCount * DRAW_RECORD_SIZE + 2] = x + y >> 8;
            drawCommands[drawCount * DRAW_RECORD_SIZE + 3] = height >> 8;
            drawCommands[drawCount * DRAW_RECORD_SIZE + 4] = frame;
            drawCommands[drawCount * DRAW_RECORD_SIZE + 5] = cell;
            drawCount++;
        }
    }

    // --- Key handling ---
    private void handleKeyInput() {
        // Hero state 5 (jumping) ignores all keys. States 8 and 9 (dying) discard the key.
        if (heroState == 5) return;
        if (heroState == 8 || heroState == 9) { pendingKey = 0; return; }
        byte prevFacing = facing;
        if (pendingKey == KEY_NUM4) { facing = 1; startWalking(prevFacing); return; }
        if (pendingKey == KEY_NUM6) { facing = 2; startWalking(prevFacing); return; }
        if (pendingKey == KEY_NUM2) { facing = 3; startWalking(prevFacing); return; }
        if (pendingKey == KEY_NUM8) { facing = 4; startWalking(prevFacing); return; }
        if (pendingKey == KEY_NUM5) {
            // Key 5 acts only while carrying with a non-zero heroZone. A type 15 item in the
            // first bag slot blocks it with message 5.
            if (heroState != 5 && onGround == 1 && heroZone != 0) {
                if (bagSlots[0] != 32767 && items[bagSlots[0]].type == 15) {
                    messageId = 5;
                    playSound(failSound);
                } else {
                    jumpTimer = 0x0E;
                    onGround = 0;
                    heroState = 5;
                    setAnimation((byte) 127);
                }
            }
            pendingKey = 0;
            return;
        }
        if (pendingKey == KEY_NUM0) {
            int tileStep = 1, cellStep = 1, sideStep = 16;
            if (facing == 4) { tileStep = 16; cellStep = 8; sideStep = 1; }
            else if (facing == 1) { tileStep = -1; cellStep = -1; }
            else if (facing == 3) { tileStep = -16; cellStep = -8; sideStep = 1; }
            short hereType = triggerTypeAt(heroZ, heroSubCell, 0);
            short sideType = triggerTypeAt(heroZ, heroSubCell + sideStep, 0);
            short otherSideType = triggerTypeAt(heroZ, heroSubCell - sideStep, 0);
            if ((hereType == 18 || sideType == 18 || otherSideType == 18) && endingTimer == 0) {
                endingTimer = 1;
                messageId = 16;
                playSound(successSound);
            } else {
                short frontType = triggerTypeAt(heroZ, heroSubCell + tileStep, 0);
                byte bagType = -1;
                if (bagSlots[0] != 32767) bagType = items[bagSlots[0]].type;
                if (frontType == 1) {
                    short targetRoom = (short) (tileData[(heroSubCell + tileStep) * 5 + 4] >> 8 & 0xff);
                    short targetEntry = (short) (tileData[(heroSubCell + tileStep) * 5 + 4] & 0x7f);
                    short locked = (short) (tileData[(heroSubCell + tileStep) * 5 + 4] & 0x80);
                    // A negative extra word (bit 15 set) is a reference to doorLocks entry -(v+1).
                    // For example, -3 selects entry 2, bytes 6..8. Otherwise the word itself holds
                    // the row byte, a 7-bit value and a flag bit.
                    short lockRow = (short) -(tileData[(heroSubCell + tileStep) * 5 + 4] + 1);
                    if ((tileData[(heroSubCell + tileStep) * 5 + 4] & 0x8000) != 0) {
                        targetRoom = doorLocks[lockRow * 3 + 1];
                        targetEntry = (short) (doorLocks[lockRow * 3 + 2] & 0x7f);
                        locked = (short) (doorLocks[lockRow * 3 + 2] >> 7 & 1);
                    }
                    if (bagType == 8) {
                        if (locked != 0) {
                            if (items[bagSlots[0]].doorRoomOrSlot == targetRoom && items[bagSlots[0]].doorEntry == targetEntry) {
                                doorLocks[lockRow * 3 + 2] &= 0x7f;
                                openUnlockedDoors();
                                bagSlots[0] = 32767;
                                hudNeedsRedraw = 1;
                                byte entryPlusOne = GameTables.wallEntryA[currentPos + cellStep];
                                if (facing == 3 || facing == 4) entryPlusOne = GameTables.wallEntryB[currentPos + cellStep];
                                // doorLocks has 20 entries of three bytes. 127 in byte 0 marks an
                                // empty entry. Only the first entry for this room whose value
                                // equals entryPlusOne-1 is cleared.
                                for (int k = 0; k < 20; k++) {
                                    if (doorLocks[k * 3] != 127 && doorLocks[k * 3 + 1] == currentRoom && (doorLocks[k * 3 + 2] & 0x7f) == entryPlusOne - 1) {
                                        doorLocks[k * 3 + 2] &= 0x7f;
                                        break;
                                    }
                                }
                                messageId = 15;
                                snapshotBag();
                                exportState(targetRoom, targetEntry);
                                playSound(successSound);
                            } else { messageId = 12; playSound(failSound); }
                        }
                    } else if (locked != 0) { messageId = 11; playSound(failSound); }
                } else if (bagType == 15) {
                    short ownType = triggerTypeAt(heroZ, heroSubCell, 0);
                    if (frontType != 10) tileStep = 0;
                    if ((frontType == 10 || ownType == 10)) {
                        items[bagSlots[0]].reset((short) (heroSubCell + tileStep), (short) heroZ, currentRoom);
                        int j = 0;
                        // Reuses the first free item slot, otherwise appends and grows
                        // itemSlotCount.
                        for (; j < itemSlotCount; j++) { if (itemSlots[j] == 32767) { itemSlots[j] = bagSlots[0]; break; } }
                        if (j == itemSlotCount) { itemSlots[j] = bagSlots[0]; itemSlotCount++; }
                        bagSlots[0] = 32767;
                        hudNeedsRedraw = 1;
                        blockedCell = currentPos;
                        playSound(successSound);
                    }
                } else if (bagType == 16) {
                    for (int j = 0; j < itemSlotCount; j++) {
                        if (itemSlots[j] == 32767) continue;
                        if (currentPos == items[itemSlots[j]].cell && items[itemSlots[j]].baseHeight - heroZ <= 2816) {
                            if (items[itemSlots[j]].type == 17) {
                                // Picking up from under the hero first moves the hero to the
                                // centre of previousCell at floor height.
                                heroX = previousCell % 8 * 2816 + 1408;
                                heroY = previousCell / 8 * 2816 + 1408;
                                heroZ = lowestCorner(previousCell);
                                items[itemSlots[j]].restoreTiles();
                                if (triggerTypeAt(items[itemSlots[j]].baseHeight, items[itemSlots[j]].topLeftTile, 0) == 3) {
                                    bagSlots[0] = 32767;
                                    hudNeedsRedraw = 1;
                                    messageId = 15;
                                    snapshotBag();
                                    exportState(nextRoom, nextEntry);
                                    playSound(successSound);
                                }
                                itemSlots[j] = 32767;
                                break;
                            }
                        } else if ((currentPos + cellStep) == items[itemSlots[j]].cell && (items[itemSlots[j]].baseHeight - heroZ <= 2816) && items[itemSlots[j]].type == 17) {
                            items[itemSlots[j]].restoreTiles();
                            if (triggerTypeAt(items[itemSlots[j]].baseHeight, items[itemSlots[j]].topLeftTile, 0) == 3) {
                                bagSlots[0] = 32767;
                                hudNeedsRedraw = 1;
                                messageId = 15;
                                snapshotBag();
                                exportState(nextRoom, nextEntry);
                                playSound(successSound);
                            }
                            itemSlots[j] = 32767;
                            break;
                        }
                    }
                }
                if (bagSlots[0] == 32767) {
                    for (int j = 0; j < itemSlotCount; j++) {
                        if (itemSlots[j] != 32767 && (((currentPos + cellStep) == items[itemSlots[j]].cell) || currentPos == items[itemSlots[j]].cell)) {
                            if (items[itemSlots[j]].baseHeight - heroZ <= 2816 && items[itemSlots[j]].type == 17) {
                                messageId = 13;
                                playSound(failSound);
                            }
                        }
                    }
                }
                if (bagSlots[1] != 32767 && currentRoom == 32) {
                    heroSlots[items[bagSlots[1]].doorRoomOrSlot] = GameTables.bodyPartImages[0][items[bagSlots[1]].doorRoomOrSlot];
                    bagSlots[1] = 32767;
                    messageId = 6;
                    for (int j = 0; j < 6; j++) { if (heroSlots[j] == 127) { messageId = 15; break; } }
                    if (messageId == 6) {
                        bagSlots[0] = 0;
                        items[bagSlots[0]].doorRoomOrSlot = 0x3A;
                        items[bagSlots[0]].doorEntry = 0x1C;
                    }
                    hudNeedsRedraw = 1;
                    hudBlinkState = 14;
                    snapshotBag();
                    exportState(nextRoom, nextEntry);
                    playSound(successSound);
                }
                pendingKey = 0;
            }
            return;
        }
        // Unhandled non-zero keys are left pending. With no key, the idle state 7 is set once.
        if (pendingKey != 0 || heroState == 7 || heroState == 5) return;
        heroState = 7;
        setAnimation((byte) 127);
    }

    // Menu key input handler
    private void handleMenuKey() {
        // -6, -7 and -5 all act as select. menuPage chooses the menu: 0 is the main menu and 1 is
        // the options menu.
        if (pendingKey == KEY_SOFT1 || pendingKey == KEY_SOFT2 || pendingKey == -5) {
            if (menuPage == 0) {
                if (menuSelection == 3) { nextGameState = 9; }
                else if (menuSelection == 1) { newGameRequested = false; gameState = 14; }
                else if (menuSelection == 2) { gameState = 15; }
                else if (menuSelection == 5) { MainClass.exitApp(); }
                else if (menuSelection == 4) { gameState = 16; }
                else if (menuSelection == 0) {
                    newGameRequested = true;
                    gameState = 14;
                    screenImage = null; arrowImage = null; menuStripImage = null;
                    firstSplashImage = null; secondSplashImage = null;
                }
            } else if (menuPage == 1) {
                if (menuSelection == 0) { MainClass.instance.vibrationOn = ~MainClass.instance.vibrationOn & 1; buildMenuText((byte) 127); }
                else if (menuSelection == 1) { MainClass.instance.soundOn = ~MainClass.instance.soundOn & 1; buildMenuText((byte) 127); }
                else { MainClass.instance.saveGameData((byte) 0); nextGameState = 1; titleMenuPage = 0; }
            }
            pendingKey = 0;
        } else if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM2) {
            menuSelection--;
            // Selection wraps within menuLineCounts[menuPage] entries.
            if (menuSelection < 0) menuSelection = (byte) (GameTables.menuLineCounts[menuPage] - 1);
            // menuTextOffset tracks a running offset. Moving up adds the new entry's value, and
            // moving down subtracts the old entry's value before moving.
            menuTextOffset += menuLineWidths[menuSelection];
            if (GameTables.endIndex[menuPage] == menuSelection) buildMenuText((byte) 127);
            pendingKey = 0;
        } else if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM8) {
            menuTextOffset -= menuLineWidths[menuSelection];
            menuSelection++;
            if (menuSelection > GameTables.menuLineCounts[menuPage] - 1) menuSelection = 0;
            if (GameTables.endIndex[menuPage] == menuSelection) buildMenuText((byte) 127);
            pendingKey = 0;
        }
    }

    private void addBlock(int cellIndex) {
        short attribute = getPieceId(cellIndex);
        // Byte 1 of a roomRecord entry is a position on the 8-wide room grid, turned into the
        // top-left tile of its 2x2 block. For example, position 10 (row 1, col 2) gives (16+2)*2 =
        // 36, covering tiles 36, 37, 52 and 53.
        int tile = (roomRecord[cellIndex * 3 + 1] / 8 * 16 + roomRecord[cellIndex * 3 + 1] % 8) * 2;
        short base = (short) (roomRecord[cellIndex * 3 + 2] >> 4 & 0xF);
        spawnBlock((short) tile, (short) (pieceTable[attribute*4 + 1] & 0x7F), pieceTable[attribute*4 + 0], base, (short) (pieceTable[attribute*4 + 2] >> 4 & 0xF));
        short height0 = (short) (((pieceTable[attribute*4 + 2] >> 4 & 0xF) + base) * 1408);
        short height1 = (short) (((pieceTable[attribute*4 + 2] & 0xF) + base) * 1408);
        short height2 = (short) (((pieceTable[attribute*4 + 3] >> 4 & 0xF) + base) * 1408);
        short height3 = (short) (((pieceTable[attribute*4 + 3] & 0xF) + base) * 1408);
        if (tileData[tile * 5] < height0) tileData[tile * 5] = height0;
        if (tileData[(tile + 1) * 5] < height1) tileData[(tile + 1) * 5] = height1;
        if (tileData[(tile + 16) * 5] < height2) tileData[(tile + 16) * 5] = height2;
        if (tileData[(tile + 17) * 5] < height3) tileData[(tile + 17) * 5] = height3;
    }

    private void handlePauseKey() {
        if (pendingKey != KEY_SOFT1 && pendingKey != KEY_SOFT2 && pendingKey != -5) {
            if (pendingKey == KEY_NUM2 && pauseOpen != 0) {
                pauseSelection--;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM8 && pauseOpen != 0) {
                pauseSelection++;
                pendingKey = 0;
            }
        } else {
            if (pauseOpen == 0) {
                pauseOpen = -1;
                pauseSelection = 0;
            } else {
                if (pauseSelection == 1) {
                    restoreSavedState();
                    snapshotBag();
                    blankScreenPending = 1;
                    currentRoom = 32767;
                } else if (pauseSelection == 2) {
                    MainClass.exitApp();
                }
                pauseOpen = 0;
            }
            pendingKey = 0;
        }
        if (pauseSelection < 0) {
            pauseSelection = 0;
        }
        if (pauseSelection > 2) {
            pauseSelection = 2;
        }
    }

    private synchronized void update() {
        if (nextGameState != 0) {
            setGameState(nextGameState);
            nextGameState = 0;
            return;
        }
        if (pauseOpen == 0) {
            frameCount++;
            if (frameCount == 0) {
                frameCount = 5000;
            }
        }
        checkVibrate();
        if (gameState == 6) {
            return;
        }
        if (gameState == 2) {
            if (frameCount == 1) {
                playSound(introSound);
            }
            if (loadStep == 110) {
                return;
            }
            // Keeps requesting transition 127 until loadStep reaches 110.
            nextGameState = 127;
            return;
        }
        if (gameState == 1) {
            handleMenuKey();
            introCanvasPending = true;
            return;
        }
        if (gameState == 9) {
            handleHelpKeys();
            return;
        }
        if (gameState == 14) {
            if (introCanvasPending) {
                introCanvasPending = false;
                gameLoopRunning = false;
                if (introCanvas == null) {
                    introCanvas = new IntroCanvas(this);
                }
                Display.getDisplay(MainClass.instance).setCurrent(introCanvas);
                IntroCanvas.lastKey = -99;
                return;
            }
        } else {
            if (gameState == 4) {
                switch (loadStage) {
                    case 0:
                        loadStageAssets();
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
                        switch (menuExitStep) {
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
                                if (introCanvas == null) {
                                    introCanvas = new IntroCanvas(this);
                                }
                                introCanvas.state = 0;
                                IntroCanvas.lastKey = -99;
                                break;
                            case 8:
                                gameLoopRunning = false;
                                Display.getDisplay(MainClass.instance).setCurrent(introCanvas);
                                loadStage = 2;
                                menuExitStep = 0;
                                break;
                            default:
                                break;
                        }
                        menuExitStep++;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (gameState == 15) {
                if (pendingKey == KEY_SOFT2) {
                    introTimer = -100;
                    musicOn = false;
                    pendingKey = KEY_SOFT2;
                } else if (pendingKey == KEY_SOFT1) {
                    introTimer = -100;
                    musicOn = true;
                    pendingKey = KEY_SOFT2;
                }
                if (pendingKey == KEY_SOFT2) {
                    nextGameState = 1;
                    titleMenuPage = 0;
                    pendingKey = 0;
                    return;
                }
            } else {
                if (gameState == 16) {
                    handleHelpKeys();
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
        if (pauseOpen == 0) {
            if (messageId == 127) {
                updateWorld();
                return;
            }
            if (messageStartFrame == -1) {
                messageStartFrame = frameCount;
                messageY = (short) screenHeight;
                messageDuration = 14;
                if (messageId == 14) {
                    messageDuration = 30;
                }
            }
            if (frameCount - messageStartFrame > messageDuration) {
                messageId = 127;
                messageStartFrame = -1;
                hudNeedsRedraw = 1;
                return;
            }
            // The message rises 10 per tick and then holds at screenHeight - 40. With a base of
            // 100 it goes 90, 80, 70, 60 and stays at 60.
            messageY -= 10;
            if (messageY < screenHeight - 40) {
                messageY += 10;
            }
        }
    }

    private static void setExitTarget(int cellIndex) {
        short attribute = getPieceId(cellIndex);
        short high = (short) (pieceTable[attribute*4 + 2] << 8);
        short packed = (short) (high | pieceTable[attribute*4 + 3]);
        int tile = (roomRecord[cellIndex * 3 + 1] / 8 * 16 + roomRecord[cellIndex * 3 + 1] % 8) * 2;
        tileData[tile * 5 + 4] = packed;
        tileData[(tile + 1) * 5 + 4] = packed;
        tileData[(tile + 16) * 5 + 4] = packed;
        tileData[(tile + 17) * 5 + 4] = packed;
    }

    private static void checkVibrate() {
        if (MainClass.instance.vibrationOn == 1 && vibrationDuration > 0) {
            // vibrate(0) stops vibration once vibrationDuration ms have passed since vibrationStart.
            if (nowMillis() - vibrationStart >= vibrationDuration) {
                Display.getDisplay(MainClass.instance).vibrate(0);
                vibrationDuration = 0;
            }
        }
    }

    private static void setWallCell(int cell) {
        short attribute = getPieceId(cell);
        // The second roomRecord byte packs row * 8 + column; this turns it into the top-left tile of
        // a 2x2 block in a 16-wide grid. For example 19 gives (2 * 16 + 3) * 2 = 70.
        cell = ((roomRecord[cell * 3 + 1] / 8) * 16 + roomRecord[cell * 3 + 1] % 8) * 2;
        // Only the first byte of the attribute's 4-byte pieceTable entry is used, placed in the
        // high byte.
        attribute = (short)(pieceTable[attribute * 4] << 8);
        tileData[cell * 5 + 1] = attribute;
        tileData[(cell + 1) * 5 + 1] = attribute;
        tileData[(cell + 16) * 5 + 1] = attribute;
        tileData[(cell + 1 + 16) * 5 + 1] = attribute;
        setCellHeight(cell, (short)32767);
    }

    private static int randomUpTo(int limit) {
        int value;
        return (value = Math.abs(random.nextInt()) % 100 / (101 / (limit + 1))) > limit ? limit : value;
    }

    public final void run() {
        if (instanceCount < 1) {
            while (baseStamp < this.eventStamp) {
                if (this.isShown()) {
                    long frameStart = System.currentTimeMillis();
                    this.tick3();
                    this.repaint();
                    this.serviceRepaints();
                    int elapsed = (int)(System.currentTimeMillis() - frameStart);
                    if (elapsed < this.frameDelay) {
                        try {
                            Thread.sleep((long)(this.frameDelay - elapsed));
                        } catch (Exception ignored) {
                        }
                        baseStamp += this.frameDelay;
                    } else {
                        baseStamp += this.frameDelay;
                    }
                }
            }

            this.advanceRunState();

            try {
                this.shutdown();
            } catch (Exception ignored) {
            }
        } else {
            if (gameLoopRunning) {
                try {
                    Thread.yield();
                    synchronized (this) {
                        this.wait(1L);
                    }
                } catch (Exception ignored) {
                }

                // hold each frame to at least 80 ms
                do {
                    this.currentTime = System.currentTimeMillis();
                } while (this.currentTime < this.lastFrameTime + 80L);

                this.lastFrameTime = this.currentTime;
                this.update();
                this.repaint();
            }

            if (MainClass.instance != null) {
                Display.getDisplay(MainClass.instance).callSerially(this);
            }
        }
    }

    private static void snapshotBag() {
        for(int i = 0; i < 2; ++i) {
            respawnBagSlots[i] = bagSlots[i];
        }

    }

    private static void exportState(int room, int entry) {
        int i = 0;

        while(true) {
            if(i >= 40) {
                for(i = 0; i < 6; ++i) {
                    MainClass.instance.savedBodyParts[i] = heroSlots[i];
                }

                for(i = 0; i < 2 * 30; ++i) {
                    MainClass.instance.savedDoors[i] = doorLocks[i];
                }

                for(i = 0; i < 2; ++i) {
                    MainClass.instance.savedBag[i] = bagSlots[i];
                }

                MainClass.instance.savedRoom = room;
                MainClass.instance.savedEntry = entry;
                MainClass.instance.saveExists = 1;
                MainClass.instance.saveGameData((byte)0);
                lives = 3;
                return;
            }

            // Each of the 40 items takes 6 consecutive shorts in savedItems.
            MainClass.instance.savedItems[0 + 6 * i] = items[i].active;
            MainClass.instance.savedItems[1 + i * 6] = items[i].topLeftTile;
            MainClass.instance.savedItems[2 + i * 6] = items[i].image;
            MainClass.instance.savedItems[3 + i * 6] = items[i].pieceIndex;
            MainClass.instance.savedItems[4 + i * 6] = (short)(items[i].baseHeight / 1408);
            MainClass.instance.savedItems[5 + i * 6] = items[i].room;
            ++i;
        }
    }

    private void drawLabel(String text, Graphics graphics, int color, short width, short top) {
        if (messageStartFrame != -1) {
            int fontHeight = this.font.getHeight();
            // The backing strip is centred and width wide, with 5 pixels of padding above and
            // below the text; nothing is drawn while messageStartFrame is -1.
            int[] xs = new int[]{screenWidth / 2 - width / 2, screenWidth / 2 + width / 2, screenWidth / 2 + width / 2, screenWidth / 2 - width / 2};
            int[] ys = new int[]{top, top, top + fontHeight + 10, top + fontHeight + 10};
            drawOverlay(screenGraphics, xs, ys, 0xB4FFFFFF);
            graphics.setColor(color);
            graphics.setFont(this.font);
            graphics.drawString(text, screenWidth / 2, top + 5, 17);
        }
    }

    /**
     * Array sizes follow the counts set here (6 actors, 10 blocks, 40 items, 2 points); resetGameState
     * runs only after all of them are allocated.
     */
    private static void initTables() {
        backgroundTiles = new byte[64 - 10];
        tileImages = new Image[32 + 1];
        tileGraphics = new Graphics[32 + 1];

        int i;
        for (i = 0; i < 32 + 1; ++i) {
            tileImages[i] = Image.createImage(IMAGE_SIZE[0], IMAGE_SIZE[1]);
            tileGraphics[i] = tileImages[i].getGraphics();
        }

        roomRecord = new byte[158];
        tileData = new short[1280];
        cellTypes = new byte[64];
        tileImageSlots = new byte[64 - 10];
        blankScreenPending = 0;
        actorCount = 6;
        actors = new Actor[actorCount];

        for (i = 0; i < actorCount; ++i) {
            actors[i] = new Actor();
        }

        blockCount = 10;
        blocks = new Block[blockCount];

        for (i = 0; i < blockCount; ++i) {
            blocks[i] = new Block();
        }

        switchCount = 4;
        pendingSwitchStates = new byte[switchCount];
        switchStates = new byte[switchCount];
        items = new SpriteCell[5 * 8];
        itemSlots = new short[6];

        for (i = 0; i < 5 * 8; ++i)
            items[i] = new SpriteCell();

        heroSlots = new byte[6];
        doorLocks = new byte[2 * 30];
        maxDrawRecords = 5 * 8;
        drawCommands = new int[maxDrawRecords * DRAW_RECORD_SIZE];
        cachedDrawCommands = new int[maxDrawRecords * DRAW_RECORD_SIZE];
        bagSize = 2;
        bagSlots = new short[bagSize];
        respawnBagSlots = new short[bagSize];
        resetGameState();
    }

    private static int measureText(String text) {
        byte[] bytes = text.getBytes();
        int length = text.length();
        int width = 0;

        for (int i = 0; i < length; ++i)
            width += CHAR_WIDTHS[bytes[i] - 32];

        return width;
    }

    private static void setCellHeight(int tile, short height) {
        tileData[tile * 5] = height;
        tileData[(tile + 1) * 5] = height;
        tileData[(tile + 16) * 5] = height;
        tileData[(tile + 1 + 16) * 5] = height;
    }

    private static void setFloorUnderBlock(int tile, int cell, int floorHeight) {
        for (int i = 0; i < blockCount; ++i) {
            // Only the first active, idle block of the matching type is considered; if its
            // topHeight differs, the method returns without trying the others.
            if (blocks[i].active != 0 && cell == blocks[i].cell && blocks[i].state == 0) {
                if (tileData[tile * 5] != blocks[i].topHeight)
                    return;

                blocks[i].place(tile);
                blocks[i].topLeft = (short) floorHeight;
                blocks[i].topRight = (short) floorHeight;
                blocks[i].bottomLeft = (short) floorHeight;
                blocks[i].bottomRight = (short) floorHeight;
                return;
            }
        }
    }

    public final void showNotify() {
        if (!MainClass.beforeFirstLoad) {
            gameLoopRunning = true;
            // Coming back opens the pause box; one already open keeps its row unapplied.
            if (pauseOpen == 0) {
                this.keyPressed(-7);
                this.keyReleased(-7);
            }
        }
    }

    public final void hideNotify() {
        // The first hide after startup only moves cursor from 1 to 2 and leaves gameLoopRunning
        // unchanged.
        if (instanceCount != 1) {
            if (!MainClass.beforeFirstLoad)
                gameLoopRunning = false;
        } else
            ++instanceCount;
    }

    /* RC4 key schedule */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + keyBuffer[i] + key[i % key.length]) & 0xFF;
            byte temp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = temp;
        }
        pixelX = 0;
        pixelY = 0;
    }

    private void rc4Crypt(byte input[], int inputOffset, byte output[], int outputOffset, int dataLength) {
        int x = this.pixelX;
        int y = this.pixelY;

        for (int i = 0; i < dataLength; i++) {
            x = (x + 1) & 0xFF;
            y = (y + keyBuffer[x]) & 0xFF;
            byte temp = keyBuffer[x];
            keyBuffer[x] = keyBuffer[y];
            keyBuffer[y] = temp;
            int keyIndex = (keyBuffer[x] + keyBuffer[y]) & 0xFF;
            output[outputOffset + i] = (byte) (input[inputOffset + i] ^ keyBuffer[keyIndex]);
        }
        pixelX = x;
        pixelY = y;
    }

    private static final int hashName(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;

        try {
            int i = bytes.length;

            while (i > 0) {
                --i;
                hash = hash * 147 ^ bytes[i];
            }

            return hash;
        } catch (Exception ignored) {
            return hash;
        }
    }

    public static long nowMillis() {
        if (instanceCount >= 1)
            return System.currentTimeMillis();
        else
            return 0;
    }

    public static InputStream loadResource(Class owner, String name) {
        if (instanceCount >= 1) {
            if (owner != null)
                return owner.getResourceAsStream(name);
            else {
                if (!name.startsWith("/"))
                    name = "/" + name;

                return "".getClass().getResourceAsStream(name);
            }
        } else
            return null;
    }

    private String decodeString(String data) {
        char[] chars = new char[data.length()];
        data.getChars(0, data.length(), chars, 0);

        int charCode = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ charCode++);
        }
        return new String(chars);
    }

    /* SHA-1 initial state */
    private void sha1Reset() {
        this.pixelW = 0x67452301;
        this.pixelH = 0xEFCDAB89;
        this.animStep = 0x98BADCFE;
        this.loadFlag = 0x10325476;
        this.clockTicks = 0;
        this.byteCount = 0;
        this.readCount = 0;
        this.clockTicks = 0xC3D2E1F0;
        this.block = new byte[64];
        this.pixelPalette = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /* processes one 64-byte SHA-1 block */
    private void sha1Block(byte[] buffer, int offset) {
        int i;
        int[] w = this.pixelPalette;
        int pos = offset;

        for (i = 0; i < 16; pos += 4) {
            w[i] = buffer[pos] << 24 | (buffer[pos + 1] & 255) << 16 | (buffer[pos + 2] & 255) << 8 | buffer[pos + 3] & 255;
            ++i;
        }

        for (int t = 16; t < 80; ++t) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }

        int a = this.pixelW;
        int b = this.pixelH;
        int c = this.animStep;
        int d = this.loadFlag;
        int e = this.clockTicks;
        int round;

        for (round = 0; round < 20; ++round) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 40; ++round) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 60; ++round) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 80; ++round) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.pixelW += a;
        this.pixelH += b;
        this.animStep += c;
        this.loadFlag += d;
        this.clockTicks += e;
        this.byteCount += 512L;
    }

    /* pads the last block once and writes the 20-byte digest */
    private final void sha1Finish(byte[] out, int offset) {
        byte[] buffer;
        if ((buffer = this.block) != null) {
            int pos = this.readCount;
            long bitLength = this.byteCount + (long) (pos << 3);
            buffer[pos++] = -128;
            // After the 0x80 byte there must be 8 free bytes for the bit length. For example
            // readCount 60 gives pos 61, so this block is zero-filled and hashed, and the length goes
            // into a fresh block.
            if (pos > 56) {
                while (pos < 64)
                    buffer[pos++] = 0;

                this.sha1Block(buffer, 0);
                pos = 0;
            }

            while (pos < 56)
                buffer[pos++] = 0;

            writeInt(buffer, 56, (int) (bitLength >> 32));
            writeInt(buffer, 60, (int) bitLength);
            this.sha1Block(buffer, 0);
            this.block = null;
            this.pixelPalette = null;
        }

        writeInt(out, offset, this.pixelW);
        writeInt(out, offset + 4, this.pixelH);
        writeInt(out, offset + 8, this.animStep);
        writeInt(out, offset + 12, this.loadFlag);
        writeInt(out, offset + 16, this.clockTicks);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
        // Tops up a partly filled buffer first, so readCount stays below 64 and buffered bytes are
        // hashed before newer input.
        if (this.readCount > 0) {
            int free = 64 - this.readCount;
            if (length >= free) {
                System.arraycopy(input, offset, this.block, this.readCount, free);
                this.sha1Block(this.block, 0);
                this.readCount = 0;
                offset += free;
                length -= free;
            }
        }

        while (length >= 64) {
            this.sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, this.block, this.readCount, length);
        this.readCount += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (instanceCount < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void advanceRunState() {
        ++instanceCount;
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /*
     * Blob layout: a version byte and 7 salt bytes, then RC4 data keyed with
     * SHA-1(salt + key). The plain text holds the size, a -1 marker, the payload
     * and a trailing SHA-1 over header and plain text.
     */
    private byte[] decryptBlob(byte[] key, byte[] blob) {
        int length = blob.length;
        if (length >= 36 && blob[0] == displayMode) {
            this.sha1Reset();
            this.sha1Update(blob, 1, 7);
            this.sha1Update(key, 0, key.length);
            this.rc4Init(this.sha1Digest());
            byte[] plain = new byte[length - 8];
            this.rc4Crypt(blob, 8, plain, 0, length - 8);
            this.sha1Reset();
            this.sha1Update(blob, 0, 8);
            this.sha1Update(plain, 0, length - 28);
            byte[] digest = this.sha1Digest();

            for (int i = 0; i < 20; ++i) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(this.decodeString("g31424h?").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("2h8642?6").getBytes(), 0, key, 8, 8);
            return this.decryptBlob(key, data);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void loadStrings() {
        try {
            data = this.loadEncryptedData();
            int offset = 0;

            for (int i = 0; i < strings.length; ++i) {
                strings[i] = "" + ((data[offset + 0] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                offset += 4;
            }
            this.logo = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.logo == null)
                midlet.notifyDestroyed();
        } catch (Exception ignored) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void shutdown() throws Exception {
        ((MainClass) midlet).restartInit();
        ((MainClass) midlet).resumeGame();
    }

    private void tick3() {
    }

    public GameCanvas(MIDlet midletInstance) {
        this.displayMode = (byte)2;
        this.frameDelay = 80 - 16;
        this.eventStamp = 128 << 4;
        baseStamp = 0L;
        midlet = midletInstance;
        this.loadStrings();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void start2() {
        (new Thread(this)).start();
    }

    /* true when the stored hash does not match */
    public static boolean verifyChecksum13() {
        return saltLong13 != hashName(strings[13]) - baseStamp;
    }

    public static boolean verifyChecksum8() {
        return saltInt8 != hashName(strings[8]) - baseStamp;
    }

    public static boolean verifyChecksum2() {
        return saltInt2 != hashName(strings[2]) - baseStamp;
    }
}
