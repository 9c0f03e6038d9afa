import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public static byte difficulty;
    public static byte chapter;
    public static byte actorCount;
    public byte spareByte;
    public static byte bulletCount;
    public static int pointCount;
    public static byte lives;
    public static byte animFrame2;
    private long lastFrameTime;
    public static byte level;
    public static byte[] backgroundData;
    public static byte[] mapData;
    public static byte[] flagTable;
    public static byte[] decodeIndex;
    public static short[] tileData;
    private long lastFrameTime2;
    public static byte[] itemTable;
    public static byte[] audioBuffer;
    public static Actor[] actors;
    private Font font;
    public static byte[] heroSlots;
    public static Graphics screenGraphics;
    public static SpriteCell[] items;
    public static Image[] tileImages;
    public static Graphics[] frameGraphics;
    public static short[] itemSlots;
    public static byte bonusLevel;
    public static short[] bagSlots;
    public static short[] enemyY;
    public static byte[] encodedKeys;
    public static byte[] cellInfo;
    public static byte[] chunkBuf;
    public static Block[] blocks;
    public static int[] drawCommands;
    public static int[] costTable;
    public static byte maxItems;
    public static Random random;
    public static short ammoCount;
    public static int screenWidth;
    public static int menuIndex;
    static int tickCount;
    static long elapsedTime;
    static boolean debugMode;
    private static String[] strings;
    private static byte[] data;
    private int frameDelay;
    private long eventStamp;
    private static long baseStamp;
    private static MIDlet midlet;
    private Image logo;
    private byte displayMode;
    private final byte[] keyBuffer;
    private int pixelX;
    private int pixelY;
    private int pixelW;
    private int pixelH;
    private int animStep;
    private int loadFlag;
    private int clockTicks;
    private long byteCount;
    private int bufLen;
    private byte[] block;
    private int[] pixelPalette;
    private static int cursor;
    private static int saltInt2 = -1923111440;
    private static int saltInt8 = -624049017;
    private static long saltLong13 = 2080603819;

    private static void checkVibrate() {
        if (MainClass.instance.vibrationMode == 1 && tickCount > 0) {
            // vibrate(0) stops vibration once tickCount ms have passed since elapsedTime.
            if (nowMillis() - elapsedTime >= (long)tickCount) {
                Display.getDisplay(MainClass.instance).vibrate(0);
                tickCount = 0;
            }
        }
    }

    private static void applyCell(int cell) {
        short attribute = getTileAttribute(cell);
        // The second cellInfo byte packs row * 8 + column; this turns it into the top-left tile of
        // a 2x2 block in a 16-wide grid. For example 19 gives (2 * 16 + 3) * 2 = 70.
        cell = ((cellInfo[cell * 3 + 1] / 8) * 16 + cellInfo[cell * 3 + 1] % 8) * 2;
        // Only the first byte of the attribute's 4-byte audioBuffer entry is used, placed in the
        // high byte.
        attribute = (short)(audioBuffer[attribute * 4] << 8);
        tileData[cell * 5 + 1] = attribute;
        tileData[(cell + 1) * 5 + 1] = attribute;
        tileData[(cell + 16) * 5 + 1] = attribute;
        tileData[(cell + 1 + 16) * 5 + 1] = attribute;
        setTileValue(cell, (short)32767);
    }

    /**
     * Maps 0..99 into 0..limit. For limit 4, 101 / 5 = 20 and 99 / 20 = 4. For limit 2, 101 / 3 =
     * 33 and 99 / 33 = 3, which is clamped to 2. limit must stay at most 100, or the divisor
     * becomes 0.
     */
    private static int randomUpTo(int limit) {
        int value;
        return (value = Math.abs(random.nextInt()) % 100 / (101 / (limit + 1))) > limit ? limit : value;
    }

    public final void run() {
        // Before cursor reaches 1, the first loop advances baseStamp by frameDelay (64) per shown
        // frame until it reaches eventStamp (2048), which takes 32 frames. While the canvas is
        // hidden, the loop spins without advancing.
        if (cursor < 1) {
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

            // Moves cursor to 1, which enables nowMillis, loadResource and currentDisplayable.
            this.advanceRunState();

            try {
                this.shutdown();
            } catch (Exception ignored) {
            }
        } else {
            if (debugMode) {
                try {
                    Thread.yield();
                    this.wait(1L);
                } catch (Exception ignored) {
                }

                // hold each frame to at least 80 ms
                do {
                    this.lastFrameTime2 = System.currentTimeMillis();
                } while (this.lastFrameTime2 < this.lastFrameTime + 80L);

                this.lastFrameTime = this.lastFrameTime2;
                this.tick2();
                this.repaint();
            }

            if (MainClass.instance != null) {
                // Reschedules itself on the event thread, so later frames run through callSerially
                // rather than a loop.
                Display.getDisplay(MainClass.instance).callSerially(this);
            }
        }
    }

    private static void copyPoints() {
        for(int i = 0; i < 2; ++i) {
            enemyY[i] = bagSlots[i];
        }

    }

    private static void exportState(int lives, int level) {
        int i = 0;

        while(true) {
            if(i >= 40) {
                for(i = 0; i < 6; ++i) {
                    MainClass.instance.itemBytes[i] = heroSlots[i];
                }

                for(i = 0; i < 2 * 30; ++i) {
                    MainClass.instance.flagBytes[i] = itemTable[i];
                }

                for(i = 0; i < 2; ++i) {
                    MainClass.instance.scores[i] = bagSlots[i];
                }

                MainClass.instance.lives = lives;
                MainClass.instance.level = level;
                MainClass.instance.bestScore = (byte)1;
                MainClass.instance.saveHiScore((byte)0);
                bonusLevel = 3;
                return;
            }

            // Each of the 40 items takes 6 consecutive shorts in stateShorts.
            MainClass.instance.stateShorts[0 + 6 * i] = (short)items[i].active;
            MainClass.instance.stateShorts[1 + i * 6] = items[i].index;
            MainClass.instance.stateShorts[2 + i * 6] = (short)items[i].direction;
            MainClass.instance.stateShorts[3 + i * 6] = items[i].layer;
            MainClass.instance.stateShorts[4 + i * 6] = (short)(items[i].tileBase / 1408);
            MainClass.instance.stateShorts[5 + i * 6] = items[i].stage;
            ++i;
        }
    }

    private void drawLabel(String text, Graphics graphics, int color, short width, short top) {
        if (menuIndex != -1) {
            int fontHeight = this.font.getHeight();
            // The backing strip is centred and width wide, with 5 pixels of padding above and
            // below the text; nothing is drawn while menuIndex is -1.
            int[] xs = new int[]{screenWidth / 2 - width / 2, screenWidth / 2 + width / 2, screenWidth / 2 + width / 2, screenWidth / 2 - width / 2};
            int[] ys = new int[]{top, top, top + fontHeight + 10, top + fontHeight + 10};
            drawStrip(screenGraphics, xs, ys, 0xB4FFFFFF);
            graphics.setColor(color);
            graphics.setFont(this.font);
            graphics.drawString(text, screenWidth / 2, top + 5, 17);
        }
    }

    /**
     * Array sizes follow the counts set here (6 actors, 10 blocks, 40 items, 2 points); resetState
     * runs only after all of them are allocated.
     */
    private static void initTables() {
        encodedKeys = new byte[64 - 10];
        tileImages = new Image[32 + 1];
        frameGraphics = new Graphics[32 + 1];

        int i;
        for (i = 0; i < 32 + 1; ++i) {
            tileImages[i] = Image.createImage(IMAGE_SIZE[0], IMAGE_SIZE[1]);
            frameGraphics[i] = tileImages[i].getGraphics();
        }

        cellInfo = new byte[158];
        tileData = new short[1280];
        chunkBuf = new byte[64];
        decodeIndex = new byte[64 - 10];
        ammoCount = 0;
        actorCount = 6;
        actors = new Actor[actorCount];

        for (i = 0; i < actorCount; ++i) {
            actors[i] = new Actor();
        }

        bulletCount = 10;
        blocks = new Block[bulletCount];

        for (i = 0; i < bulletCount; ++i) {
            blocks[i] = new Block();
        }

        chapter = 4;
        flagTable = new byte[chapter];
        mapData = new byte[chapter];
        items = new SpriteCell[5 * 8];
        itemSlots = new short[6];

        for (i = 0; i < 5 * 8; ++i)
            items[i] = new SpriteCell();

        heroSlots = new byte[6];
        itemTable = new byte[2 * 30];
        maxItems = 5 * 8;
        drawCommands = new int[maxItems * 6];
        costTable = new int[maxItems * 6];
        pointCount = 2;
        bagSlots = new short[pointCount];
        enemyY = new short[pointCount];
        resetState();
    }

    private static int measureText(String text) {
        byte[] bytes = text.getBytes();
        int length = text.length();
        int width = 0;

        for (int i = 0; i < length; ++i)
            width += CHAR_WIDTHS[bytes[i] - 32];

        return width;
    }

    /**
     * Writes field 0 of the four tiles in a 2x2 block. Each tile has 5 shorts and tileData holds
     * 256 tiles, so cell + 17 must stay below 256.
     */
    private static void setTileValue(int cell, short value) {
        tileData[cell * 5] = value;
        tileData[(cell + 1) * 5] = value;
        tileData[(cell + 16) * 5] = value;
        tileData[(cell + 1 + 16) * 5] = value;
    }

    private static void attachBullet(int tile, int type, int value) {
        for (int i = 0; i < bulletCount; ++i) {
            // Only the first active, idle block of the matching type is considered; if its
            // tileValue differs, the method returns without trying the others.
            if (blocks[i].active != 0 && type == blocks[i].type && blocks[i].state == 0) {
                if (tileData[tile * 5] != blocks[i].tileValue)
                    return;

                blocks[i].place(tile);
                blocks[i].topLeft = (short) value;
                blocks[i].topRight = (short) value;
                blocks[i].bottomLeft = (short) value;
                blocks[i].bottomRight = (short) value;
                return;
            }
        }
    }

    public final void showNotify() {
        if (!MainClass.midiEnabled) {
            debugMode = true;
            this.keyPressed(-7);
            this.keyReleased(-7);
        }
    }

    public final void hideNotify() {
        // The first hide after startup only moves cursor from 1 to 2 and leaves debugMode
        // unchanged.
        if (cursor != 1) {
            if (!MainClass.midiEnabled)
                debugMode = false;
        } else
            ++cursor;
    }

    /* RC4 key schedule */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // keyBuffer holds signed bytes, but adding them and masking with 0xFF gives the same
            // index as unsigned arithmetic, e.g. -1 + 1 & 0xFF = 0 = (255 + 1) & 0xFF.
            j = (j + keyBuffer[i] + key[i % key.length]) & 0xFF;
            byte temp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = temp;
        }
        // pixelX and pixelY carry the RC4 stream indices between rc4Crypt calls, so they must
        // start at zero after a new key.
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
        // Returns 0 until the startup loop has finished.
        if (cursor >= 1)
            return System.currentTimeMillis();
        else
            return 0;
    }

    public static InputStream loadResource(Class owner, String name) {
        if (cursor >= 1) {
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

    /**
     * Each char is reduced by 1, then XORed with its position (0, 1, 2, ...).
     */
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
        this.bufLen = 0;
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
            // The first byte needs no mask because shifting left by 24 discards its sign
            // extension.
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

        // The four round constants are the standard SHA-1 ones written in decimal; the negative
        // ones are their two's complement form.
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
            int pos = this.bufLen;
            // byteCount already counts bits (512 per block), so only the buffered bytes need
            // converting; it is taken before padding changes pos.
            long bitLength = this.byteCount + (long) (pos << 3);
            buffer[pos++] = -128;
            // After the 0x80 byte there must be 8 free bytes for the bit length. For example
            // bufLen 60 gives pos 61, so this block is zero-filled and hashed, and the length goes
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
            // Dropping the buffers makes a second finish call only rewrite the digest; sha1Reset
            // must run before hashing anything else.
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
        // Tops up a partly filled buffer first, so bufLen stays below 64 and buffered bytes are
        // hashed before newer input.
        if (this.bufLen > 0) {
            int free = 64 - this.bufLen;
            if (length >= free) {
                System.arraycopy(input, offset, this.block, this.bufLen, free);
                this.sha1Block(this.block, 0);
                this.bufLen = 0;
                offset += free;
                length -= free;
            }
        }

        // Whole blocks are hashed straight from the input without copying.
        while (length >= 64) {
            this.sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, this.block, this.bufLen, length);
        this.bufLen += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (cursor < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void advanceRunState() {
        ++cursor;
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
        // The first byte must equal displayMode, which the constructor sets to 2; any other value
        // is rejected before any hashing.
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
            // The stored size must be at least length - 36, or the copy below throws; a larger
            // size leaves zero bytes at the end of the result.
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
            // The 16-byte key is built from two decoded 8-char strings; any failure, including a
            // rejected blob, makes this return null.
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
                // The payload starts with big-endian ints that are stored as decimal text, one per
                // string; the image data begins at offset 80, so at most 20 ints fit before it.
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

    /**
     * The four black copies offset by one pixel form an outline under the white text; anchor 20 is
     * TOP | LEFT.
     */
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
        this.keyBuffer = new byte[256];
        // A 64 ms frame delay and a 2048 target give the 32 startup frames counted in run.
        this.frameDelay = 80 - 16;
        this.eventStamp = 128 << 4;
        baseStamp = 0L;
        midlet = midletInstance;
        // Strings and the logo are loaded before the canvas is shown; on failure the MIDlet is
        // already being destroyed.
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
