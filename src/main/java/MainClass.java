/*
 * Is the MIDlet behind the game. The first startApp builds a GameCanvas and calls start2, and
 * later calls reach startGame. startGame allocates the save arrays, loads settings and progress
 * from the HiScore record store along with texts, sound paths and the font sprite, then shows a
 * new GameCanvas and schedules it with callSerially. saveGameData and loadGameData share one fixed
 * record layout. Static helpers play MIDI resources through one shared Player and cut images into
 * slice tables.
 */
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

public class MainClass extends MIDlet implements GameTables {
    /**
     * loadMidi replaces this reference, and stopPlayer winds the current Player down without
     * clearing it.
     */
    static Player musicPlayer;
    public GameCanvas gameCanvas;
    public byte[] savedDoors;
    public byte[] savedBodyParts;
    public short[] savedItems;
    public static MainClass instance;
    /**
     * Resource path of the loaded MIDI; stopPlayer sets it to null.
     */
    static String currentMidi;
    public short[] savedBag;
    public int savedEntry;
    public int saveExists;
    public int savedRoom;
    public static RecordStore recordStore;
    public int soundOn;
    private boolean started;
    public byte[] textData;
    public int vibrationOn;
    public static int useKeyA;
    public static int useKeyB;
    public static int altLeftKey;
    public static int altUpKey;
    public static int jumpKeyA;
    public static int jumpKeyB;
    public static int altDownKey;
    public static int altRightKey;
    /**
     * startGame does nothing unless this is true.
     */
    static boolean beforeFirstLoad;
    /**
     * Zero until the first startApp, which raises it so that later calls go to startGame.
     */
    public static int startCount;

    static {
        // Runs once when the class loads, before any startApp.
        System.gc();
        currentMidi = null;
        musicPlayer = null;
        startCount = 0;
        beforeFirstLoad = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Returns 4 shorts per slice: width, height, x, y. With no size table the image is cut into
     * sliceCount full-width strips, so a 120-high image with sliceCount 3 gives strips 40 high at y 0,
     * 40 and 80. Integer division drops leftover rows: 100 high in 3 gives strips of 33, and the
     * last row is never covered.
     */
    static short[] buildSliceTable(short[] sizes, int sliceCount, Image image) {
        // These start at 1 by 1, so a null image or a failed query still gives a size to divide.
        int imgH = 1;
        int imgW = 1;
        try {
            imgH = image.getHeight();
            imgW = image.getWidth();
        } catch (Exception e) {
        }

        if (sizes == null) {
            if (sliceCount == 0) {
                sliceCount = 1;
            }
            short[] table = new short[sliceCount * 4];
            short sliceY = 0;
            short sliceW = (short) imgW;
            short sliceH = (short) (imgH / sliceCount);
            for (int slice = 0; slice < sliceCount; slice++) {
                table[slice * 4 + 2] = 0;
                table[slice * 4 + 3] = sliceY;
                table[slice * 4 + 0] = sliceW;
                table[slice * 4 + 1] = sliceH;
                sliceY += sliceH;
            }
            return table;
        }
        // A first size of -1 means the whole image: the result holds only width and height, 2
        // shorts rather than 4 per slice.
        if (sizes[0] == -1) {
            short[] table = new short[2];
            table[0] = (short) imgW;
            table[1] = (short) imgH;
            return table;
        }
        // A single slice likewise returns only the first width and height pair, with no position.
        if (sliceCount == 1) {
            short[] table = new short[2];
            table[0] = sizes[0];
            table[1] = sizes[1];
            return table;
        }
        // Otherwise slices fill columns from top to bottom, cycling through the size pairs.
        // Example: a 64-high image, sizes {16, 32} and 3 slices give (0,0), then (0,32), then a
        // new column at (16,0) because 64 + 32 passes 64.
        short colWidth = 0;
        short sliceX = 0;
        short sliceY = 0;
        int pairIndex = 0;
        short[] table = new short[sliceCount * 4];
        for (int slice = 0; slice < sliceCount; slice++) {
            // start a new column once the slice would run past the image bottom
            if (sliceY + sizes[pairIndex * 2 + 1] > image.getHeight()) {
                sliceY = 0;
                sliceX += colWidth;
                colWidth = 0;
            }
            table[slice * 4 + 2] = sliceX;
            table[slice * 4 + 3] = sliceY;
            table[slice * 4 + 0] = sizes[pairIndex * 2];
            table[slice * 4 + 1] = sizes[pairIndex * 2 + 1];
            sliceY += sizes[pairIndex * 2 + 1];
            // A column is as wide as its widest slice, so the next column starts clear of it.
            if (colWidth < table[slice * 4 + 0]) {
                colWidth = table[slice * 4 + 0];
            }
            pairIndex++;
            // Pairs repeat when they run out: 2 pairs over 5 slices use pairs 0, 1, 0, 1, 0.
            if (pairIndex * 2 >= sizes.length) {
                pairIndex = 0;
            }
        }
        return table;
    }

    public void pauseApp() {
    }

    public static void exitApp() {
        // instance is cleared after notifyDestroyed, so any later read of it sees null.
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * The record holds 5 ints, 240 shorts, 6 bytes, 60 bytes and 2 shorts: 20 + 480 + 6 + 60 + 4 =
     * 570 bytes. The arrays must be allocated first, as startGame does. createRecord 1 adds the
     * record, which becomes record 1 in an empty store; any other value overwrites record 1.
     */
    public final void saveGameData(byte createRecord) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int n;
            out.writeInt(this.soundOn);
            out.writeInt(this.vibrationOn);
            out.writeInt(this.saveExists);
            out.writeInt(this.savedRoom);
            out.writeInt(this.savedEntry);
            for (n = 0; n < 240; n++) {
                out.writeShort(this.savedItems[n]);
            }
            for (n = 0; n < 6; n++) {
                out.writeByte(this.savedBodyParts[n]);
            }
            for (n = 0; n < 60; n++) {
                out.writeByte(this.savedDoors[n]);
            }
            for (n = 0; n < 2; n++) {
                out.writeShort(this.savedBag[n]);
            }
            // Closing flushes the data stream before the bytes are taken.
            out.close();
            byte[] record = bytes.toByteArray();
            // Any exception here, such as setRecord on a store without record 1, is swallowed, so
            // callers get no sign that the save failed.
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if (createRecord == 1) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void playMidi(String midiName) {
        try {
            loadMidi(midiName);
            // Errors from loading or starting are dropped, so a missing file just means no music.
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    private static void loadMidi(String midiName) {
        // The previous Player is wound down before its reference is replaced.
        stopPlayer();
        try {
            currentMidi = midiName;
            InputStream ins = new Object().getClass().getResourceAsStream(midiName);
            musicPlayer = Manager.createPlayer(ins, "audio/midi");
            // realize and prefetch happen here so that start in playMidi begins with little delay.
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception e) {
        }
    }

    private static void releasePlayer() {
        try {
            // Only drops the reference; the Player is not stopped or closed here.
            musicPlayer = null;
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void stopPlayer() {
        if (musicPlayer != null) {
            try {
                // The checks run in sequence, so a started Player goes through all three: stop
                // leaves it PREFETCHED, deallocate leaves it REALIZED, and close ends it.
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                if (musicPlayer.getState() == Player.REALIZED) {
                    musicPlayer.close();
                }
                currentMidi = null;
            } catch (Exception e) {
                currentMidi = null;
            }
        }
    }

    public void startApp() {
        // The first start only builds a GameCanvas and calls start2; the game itself is entered
        // through startGame on later calls.
        if (startCount == 0) {
            GameCanvas screen = new GameCanvas(this);
            screen.start2();
            startCount++;
            return;
        }
        startGame();
    }

    private void loadGameData() {
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // A fresh store gets default scores and an initial record. The store is closed first
            // because saveGameData opens it again.
            if (recordStore.getNumRecords() == 0) {
                this.soundOn = 1;
                this.vibrationOn = 1;
                this.saveExists = 0;
                recordStore.closeRecordStore();
                saveGameData((byte) 1);
            } else {
                // Read order must match saveGameData. A short record throws, keeping the fields
                // read so far and skipping the rest.
                byte[] record = recordStore.getRecord(1);
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(record));
                this.soundOn = inputStream.readInt();
                this.vibrationOn = inputStream.readInt();
                this.saveExists = inputStream.readInt();
                this.savedRoom = inputStream.readInt();
                this.savedEntry = inputStream.readInt();
                int n;
                for (n = 0; n < 240; n++) {
                    this.savedItems[n] = inputStream.readShort();
                }
                for (n = 0; n < 6; n++) {
                    this.savedBodyParts[n] = inputStream.readByte();
                }
                for (n = 0; n < 60; n++) {
                    this.savedDoors[n] = inputStream.readByte();
                }
                for (n = 0; n < 2; n++) {
                    this.savedBag[n] = inputStream.readShort();
                }
                inputStream.close();
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Sound paths are set after the record load, whether or not that load succeeded.
        releasePlayer();
        GameCanvas.introSound = "/filmation/r/inicio.mid";
        GameCanvas.pickupSound = "/filmation/r/cogerDejar.mid";
        GameCanvas.successSound = "/filmation/r/exito.mid";
        GameCanvas.failSound = "/filmation/r/fracaso.mid";
        GameCanvas.gameOverSound = "/filmation/r/gameOver.mid";
        GameCanvas.endingSound = "/filmation/r/mostro.mid";
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/filmation/r/Textos.txt"));
            // Reads up to 1017 bytes, as many reads as that takes; the rest of the buffer stays
            // zero.
            this.textData = new byte[1017];
            int n = 0;
            int r;
            // A read that returns -1 at end of file, or 0, ends the loop early.
            while (n < this.textData.length && (r = dis.read(this.textData, n, this.textData.length - n)) > 0) {
                n += r;
            }
            dis.close();
        } catch (Exception r) {
        }

        // The font sprite takes fontWidth, fontFlags and fontSize through GameTables.
        GameCanvas.charSprite = new Sprite(null, "/filmation/r/topgam_total.png", 134, 0, fontWidth, fontFlags, (byte) 0, fontSize);
    }

    public void initStatics() {
        // Clearing started lets startGame run again, and instance becomes the MIDlet that
        // FrameTimer and IntroCanvas use to reach the Display.
        this.started = false;
        instance = this;
        FrameTimer.frameCount = 1;
        // 48 to 57 are the MIDP key codes for 0 to 9: 1, 3, 7 and 9 go to the alternate
        // directions, 0 to use and 5 to jump, with each A and B pair set to the same key.
        altLeftKey = 49;
        altUpKey = 51;
        altDownKey = 55;
        altRightKey = 57;
        useKeyA = 48;
        useKeyB = 48;
        jumpKeyA = 53;
        jumpKeyB = 53;
    }

    public void startGame() {
        // Runs once until initStatics clears started, and only while beforeFirstLoad is set.
        if (!this.started) {
            if (beforeFirstLoad) {
                this.started = true;
                System.gc();
                // The arrays are created before loadGameData, which reads the record into them.
                this.savedItems = new short[240];
                this.savedBodyParts = new byte[6];
                this.savedDoors = new byte[60];
                this.savedBag = new short[2];
                loadGameData();
                this.gameCanvas = new GameCanvas();
                Display.getDisplay(this).setCurrent(this.gameCanvas);
                this.gameCanvas.repaint();
                // callSerially takes a Runnable, so this queues the canvas's run on the event
                // thread after the repaint request.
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
