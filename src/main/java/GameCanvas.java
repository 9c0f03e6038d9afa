import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implementing GameTables lets this class use that interface's constants without qualifying them.
 * Runnable means run() can be handed to a Thread to drive the game.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    /**
     * Most game state is static, so every GameCanvas instance shares it. Creating a new canvas
     * does not reset it, so anything that must start fresh has to be reassigned explicitly.
     */
    public static byte difficulty;
    public static Sprite charSprite;
    public static byte chapter;
    public static byte actorCount;
    public byte fadeStep;
    public static byte flagF;
    /**
     * Counters held in a byte wrap from 127 to -128 on increment, so any count that can pass 127
     * needs a range check or a wider type.
     */
    public static byte bulletCount;
    public static int pointCount;
    public static byte lives;
    public static byte animFrame2;
    public static byte frameCount2;
    public static byte levelIndex;
    public static byte livesLeft;
    public static byte blockPushCount;
    private long lastFrameTime;
    public static byte level;
    public static byte[] objectData;
    public static byte actionCount;
    public static Sprite actorList;
    public static byte[] mapData;
    private byte actionCount2;
    private byte selectIndex;
    private byte scrollStep;
    private byte waitTimer;
    public static byte[] flagTable;
    public static byte[] stateTable;
    public static Sprite hudSprite;
    public static byte heroDirection;
    /**
     * Short fields hold -32768 to 32767. Arithmetic on them is done in int, so storing a result
     * back needs a (short) cast, which silently truncates out-of-range values.
     */
    public static short offsetX;
    public static short offsetY;
    public static short energy;
    public static short viewX;
    public static short viewY;
    public static byte[] decodeIndex;
    public static short[] tileData;
    private long lastKeyTime;
    public static short currentRoom;
    public static Sprite mapSprite;
    public static int distanceToWall;
    public static byte[] itemTable;
    public static byte[] audioBuffer;
    public static byte[] pieExtra;
    public static int phase;
    public static Sprite confirmMenu;
    public static Actor[] actors;
    private Font font;
    public static byte fontHeight;
    public static byte[] charWidths;
    public static byte animFrame;
    public static byte blinkCount;
    public static byte[] heroSlots;
    public static Graphics screenGraphics;
    public static byte gameState;
    public static SpriteCell[] items;
    public static Image[] frameImages;
    public static Graphics[] frameGraphics;
    public static Image[] objectImages;
    public static short[] itemSlots;
    private int keyState;
    public static int[] hitBoxes;
    public static byte bonusLevel;
    public static byte bonusLives;
    private byte[] buffer;
    public static short currentPos;
    public static short lastPos;
    public static short cameraSpeed;
    public static byte facing;
    public static byte fallCounter;
    public static int cursorX;
    public static short attackValue;
    public static byte carrying;
    public static byte holdTimer;
    public static short heroIndex;
    public static byte cameraMode;
    public static Sprite frankenSprite;
    public static short[] bagSlots;
    public static short[] enemyY;
    public static int prevCameraX;
    public static int prevCameraY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffset;
    public static byte[] encodedKeys;
    public static byte[] cellInfo;
    public static byte[] chunkBuf;
    public static Image backgroundImage;
    public static String msgFail;
    public static String helpText;
    public static String aboutText;
    public static String errorText;
    public static String dialogText;
    public static String footerText;
    public static byte messageId;
    public static Image titleImage;
    public static Block[] blocks;
    public static byte cheatFlag;
    public static short energyLevel;
    private byte introState;
    public static short maxEnergy;
    public static int highScore;
    public static int[] objectOffsets;
    public static short cursorX2;
    public static short cameraBias;
    public static int[] drawCommands;
    public static int[] costTable;
    public static byte drawCount;
    public static byte drawCountCopy;
    public static byte maxItems;
    public static byte bitShift;
    public static short blockedCell;
    public static Random random;
    public static byte bitOffset;
    public static short ammoCount;
    public static int screenHeight;
    public static int screenWidth;
    public static Sprite inventoryMenu;
    private byte menuState;
    public static Sprite cursorSprite;
    public static byte flashing;
    private static int labelX;
    private static int labelY;
    private byte dialogIndex;
    public static int menuIndex;
    public static short stageTime;
    public static int frameCount;
    private String currentName;
    private short playerLevel;
    private int[] savedValues;
    private int[] workValues;
    public static byte hudVisible;
    static int tickCount;
    static long lastTick;
    public static byte combatFlag;
    private byte fadeLevel;
    public boolean introDone;
    static Image panelImage;
    static Image arrowImage;
    static Image iconImage;
    static Image barImage;
    static Image frameImage;
    String[][] dialogLines;
    private boolean debugFlag;
    int scrollOffset;
    /**
     * This is a blank static final, so it must be assigned exactly once during class
     * initialization and cannot be replaced afterwards.
     */
    static final Font defaultFont;
    static int textWidth;
    String helpText2;
    TextView textView;
    String creditText;
    private boolean loadPending;
    Loader loader;
    int loadStage;
    int frameLimit;
    int frameIndex;
    boolean isLoaded;
    static boolean debugMode;
    private static String[] strings;
    private static byte[] data;
    private int updateCount = 0;
    private int frameDelay;
    private long eventStamp;
    private static long baseStamp;
    private static MIDlet midlet;
    private Image logo;
    private byte displayMode = 2;
    /**
     * The reference is final and always points at the same 256 entries, though their contents can
     * change. Valid indices are 0 to 255. Java bytes are signed (-128 to 127), so an index taken
     * from a byte must be masked with & 0xFF first; otherwise a value such as (byte) 0x90 gives
     * index -112 and throws.
     */
    private final byte[] keyBuffer = new byte[256];
    private int pixelX;
    private int pixelY;
    private int pixelW;
    private int pixelH;
    private int animStep;
    private int loadFlag;
    private int clockTicks;
    private long byteCount;
    private int readCount;
    private byte[] block;
    private int[] pixelPalette;
    private static int instanceCount;
    private static int saltInt0 = -1480140048; private static long saltLong1 = 1333439271; private static int saltInt2 = -1923111440; private static long saltLong3 = -956485776; private static int saltInt4 = -93731927; private static long saltLong5 = 3172581; private static int saltInt6 = -270746416; private static long saltLong7 = 2080603819; private static int saltInt8 = -624049017; private static long saltLong9 = -126577053; private static int saltInt10 = 1402502940; private static long saltLong11 = 2041371898; private static int saltInt12 = 3172254; private static long saltLong13 = 2080603819; private static int saltInt14 = -1480140048; private static long saltLong15 = 3172581; private static int saltInt16 = -72193853; private static long saltLong17 = 466154551; private static int saltInt18 = 1788025160; private static long saltLong19 = 987902690;
}
