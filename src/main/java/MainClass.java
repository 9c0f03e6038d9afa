import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. Static fields hold the running instance, the shared music player and layout
 * values. instance is only set in initStatics.
 */
public class MainClass extends MIDlet implements GameTables {
    static Player musicPlayer;
    public GameCanvas gameCanvas;
    public byte[] flagBytes;
    public byte[] itemBytes;
    public short[] stateShorts;
    public static MainClass instance;
    static String currentMidi;
    public short[] scores;
    public int level;
    public int bestScore;
    public int lives;
    public static RecordStore recordStore;
    public int hiScoreTop;
    private boolean started;
    public byte[] textData;
    public int hiScoreCount;
    public static int originX;
    public static int originY;
    public static int cellWidthA;
    public static int cellWidthB;
    public static int cellHeightA;
    public static int cellHeightB;
    public static int iconX;
    public static int iconY;
    static boolean midiEnabled;
    public static int startCount;

    static {
        System.gc();
        currentMidi = null;
        musicPlayer = null;
        startCount = 0;
        midiEnabled = true;
    }

    public void destroyApp(boolean b) {
    }

    /**
     * Returns 4 shorts per slice: width, height, x, y. With no size table the image is cut into
     * sliceCnt full-width strips, so a 120-high image with sliceCnt 3 gives strips 40 high at y 0,
     * 40 and 80. Integer division drops leftover rows: 100 high in 3 gives strips of 33, and the
     * last row is never covered.
     */
    static short[] buildSliceTable(short[] ts, int sliceCnt, Image back) {
        int imgH = 1;
        int imgW = 1;
        // If the size cannot be read, the image counts as 1 by 1.
        try {
            imgH = back.getHeight();
            imgW = back.getWidth();
        } catch (Exception e) {
        }

        if (ts == null) {
            // Zero slices would divide by zero below, so zero counts as one.
            if (sliceCnt == 0) {
                sliceCnt = 1;
            }
            short[] spr = new short[sliceCnt * 4];
            short sliceY = 0;
            short sliceW = (short) imgW;
            short sliceH = (short) (imgH / sliceCnt);
            for (int n = 0; n < sliceCnt; n++) {
                spr[n * 4 + 2] = 0;
                spr[n * 4 + 3] = sliceY;
                spr[n * 4 + 0] = sliceW;
                spr[n * 4 + 1] = sliceH;
                sliceY += sliceH;
            }
            return spr;
        }
        // A -1 marker returns only the whole image size as two shorts, not the 4-per-slice layout.
        if (ts[0] == -1) {
            short[] spr = new short[2];
            spr[0] = (short) imgW;
            spr[1] = (short) imgH;
            return spr;
        }
        // A single slice also returns two shorts: the first size pair from ts.
        if (sliceCnt == 1) {
            short[] spr = new short[2];
            spr[0] = ts[0];
            spr[1] = ts[1];
            return spr;
        }
        // ts holds width/height pairs. Slices stack top-down. A new column starts, shifted right
        // by the widest slice so far, when the next slice would pass the image bottom. With pairs
        // (10,30) and a 50-high image, three slices land at (0,0), (10,0) and (20,0).
        short colWidth = 0;
        short sliceX = 0;
        short sliceY = 0;
        int idx = 0;
        short[] spr = new short[sliceCnt * 4];
        for (int n = 0; n < sliceCnt; n++) {
            // start a new column once the slice would run past the image bottom
            if (sliceY + ts[idx * 2 + 1] > back.getHeight()) {
                sliceY = 0;
                sliceX += colWidth;
                colWidth = 0;
            }
            spr[n * 4 + 2] = sliceX;
            spr[n * 4 + 3] = sliceY;
            spr[n * 4 + 0] = ts[idx * 2];
            spr[n * 4 + 1] = ts[idx * 2 + 1];
            sliceY += ts[idx * 2 + 1];
            if (colWidth < spr[n * 4 + 0]) {
                colWidth = spr[n * 4 + 0];
            }
            idx++;
            // When ts has fewer pairs than slices, pairs are reused from the start.
            if (idx * 2 >= ts.length) {
                idx = 0;
            }
        }
        return spr;
    }

    public void pauseApp() {
    }

    /**
     * instance is null after this call.
     */
    public static void exitApp() {
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Record layout is five ints, 240 shorts, 6 bytes, 60 bytes and 2 shorts, 570 bytes in all.
     * loadGameData reads the same order, so both must change together. A b of 1 adds a record to
     * an empty store, where it gets ID 1. Any other value overwrites record 1. Failures are
     * swallowed and nothing is saved.
     */
    public final void saveHiScore(byte b) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bas);
        try {
            int n;
            das.writeInt(this.hiScoreTop);
            das.writeInt(this.hiScoreCount);
            das.writeInt(this.bestScore);
            das.writeInt(this.lives);
            das.writeInt(this.level);
            for (n = 0; n < 240; n++) {
                das.writeShort(this.stateShorts[n]);
            }
            for (n = 0; n < 6; n++) {
                das.writeByte(this.itemBytes[n]);
            }
            for (n = 0; n < 60; n++) {
                das.writeByte(this.flagBytes[n]);
            }
            for (n = 0; n < 2; n++) {
                das.writeShort(this.scores[n]);
            }
            das.close();
            byte[] dat = bas.toByteArray();
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if (b == (byte) 1) {
                recordStore.addRecord(dat, 0, dat.length);
            } else {
                recordStore.setRecord(1, dat, 0, dat.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any current tune and starts the new one. Errors leave the game silent rather than
     * failing.
     */
    static void playMidi(String midiName) {
        try {
            loadMidi(midiName);
            musicPlayer.start();
            System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    private static void loadMidi(String midiName) {
        stopPlayer();
        try {
            // currentMidi is set before the player is created, so it names the tune even if
            // loading fails.
            currentMidi = midiName;
            InputStream ins = new Object().getClass().getResourceAsStream(midiName);
            musicPlayer = Manager.createPlayer(ins, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * Only drops the reference. The player is not stopped or closed here.
     */
    private static void releasePlayer() {
        try {
            musicPlayer = null;
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void stopPlayer() {
        if (musicPlayer != null) {
            try {
                // State is re-read after each step, so a started player is stopped, deallocated
                // and then closed in one call.
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                if (musicPlayer.getState() == Player.REALIZED) {
                    musicPlayer.close();
                }
                // musicPlayer still refers to the closed player. Only currentMidi is cleared, also
                // when a step throws.
                currentMidi = null;
            } catch (Exception e) {
                currentMidi = null;
            }
        }
    }

    /**
     * The first call only builds a GameCanvas and calls start2. Every later call goes to
     * startGame.
     */
    public void startApp() {
        if (startCount == 0) {
            GameCanvas screen = new GameCanvas(this);
            screen.start2();
            startCount++;
            return;
        }
        startGame();
    }

    /**
     * Fills the arrays allocated in startGame, so they must exist before this runs.
     */
    private void loadGameData() {
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // A fresh store gets default scores and an initial record. The store is closed first
            // because saveHiScore opens it again.
            if (recordStore.getNumRecords() == 0) {
                this.hiScoreTop = 1;
                this.hiScoreCount = 1;
                this.bestScore = 0;
                recordStore.closeRecordStore();
                saveHiScore((byte) 1);
            } else {
                // Read order must match saveHiScore. A short record throws, keeping the fields
                // read so far and skipping the rest.
                byte[] dat = recordStore.getRecord(1);
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(dat));
                this.hiScoreTop = inputStream.readInt();
                this.hiScoreCount = inputStream.readInt();
                this.bestScore = inputStream.readInt();
                this.lives = inputStream.readInt();
                this.level = inputStream.readInt();
                int n;
                for (n = 0; n < 240; n++) {
                    this.stateShorts[n] = inputStream.readShort();
                }
                for (n = 0; n < 6; n++) {
                    this.itemBytes[n] = inputStream.readByte();
                }
                for (n = 0; n < 60; n++) {
                    this.flagBytes[n] = inputStream.readByte();
                }
                for (n = 0; n < 2; n++) {
                    this.scores[n] = inputStream.readShort();
                }
                inputStream.close();
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        releasePlayer();
        // These GameCanvas fields receive MIDI resource paths.
        GameCanvas.dialogText = "/filmation/r/inicio.mid";
        GameCanvas.errorText = "/filmation/r/cogerDejar.mid";
        GameCanvas.footerText = "/filmation/r/exito.mid";
        GameCanvas.msgFail = "/filmation/r/fracaso.mid";
        GameCanvas.helpText = "/filmation/r/gameOver.mid";
        GameCanvas.aboutText = "/filmation/r/mostro.mid";
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/filmation/r/Textos.txt"));
            // Reads up to 1017 bytes, as many reads as that takes; the rest of the buffer stays
            // zero.
            this.textData = new byte[1017];
            int n = 0;
            int r;
            while (n < this.textData.length && (r = dis.read(this.textData, n, this.textData.length - n)) > 0) {
                n += r;
            }
            dis.close();
        } catch (Exception r) {
        }

        GameCanvas.charSprite = new Sprite((Sprite) null, "/filmation/r/topgam_total.png", 134, 0, TITLE_FRAMES, TITLE_FLAGS, (byte) 0, TITLE_LAYER);
    }

    public void initStatics() {
        // Clearing started lets startGame run again.
        this.started = false;
        instance = this;
        FrameTimer.frameCount = 1;
        cellWidthA = 49;
        cellWidthB = 51;
        iconX = 55;
        iconY = 57;
        originX = 48;
        originY = 48;
        cellHeightA = 53;
        cellHeightB = 53;
    }

    public void startGame() {
        // Runs once until initStatics clears started, and only while midiEnabled is set.
        if (!this.started) {
            if (midiEnabled) {
                this.started = true;
                System.gc();
                this.stateShorts = new short[240];
                this.itemBytes = new byte[6];
                this.flagBytes = new byte[60];
                this.scores = new short[2];
                loadGameData();
                this.gameCanvas = new GameCanvas();
                Display.getDisplay(this).setCurrent(this.gameCanvas);
                this.gameCanvas.repaint();
                // Schedules gameCanvas's run on the display's serial queue after the canvas is
                // shown and a repaint is queued.
                Display.getDisplay(this).callSerially(this.gameCanvas);
            }
        }
    }

    public void restartInit() {
        initStatics();
    }

    public void resumeGame() {
        startGame();
    }
}
