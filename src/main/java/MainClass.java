/*
 * Starts the MIDlet and keeps its saved settings. The first startApp loads record 1 of the
 * "HiScore" store into scores, musicOn, vibrationOn and thirdScore, or seeds the store from
 * GameTables.scoreDefaults when it is empty. It then puts three MIDI players and three splash
 * images into GameScreen's static fields and runs a GameScreen on a new thread. saveScores and
 * loadScores share the static store field, and each opens and closes the store around its own
 * access. quit ends the MIDlet through the static instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Scores are stored as nine ints in a fixed order: six scores, then musicOn, vibrationOn and thirdScore.
 * saveScores and loadScores must use the same order.
 */
public class MainClass extends MIDlet {
    private GameScreen gameLoop;
    public int[] scores;
    /**
     * Set by the constructor and cleared by quit, which calls through it before clearing it.
     */
    public static MainClass instance;
    public byte flag;
    public static RecordStore store;
    public int thirdScore;
    public int musicOn;
    public int vibrationOn;

    static {
        System.gc();
    }

    public MainClass() {
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Returns a realized player for /resources/<name>.mid, or null if any step throws, so the
     * GameScreen player fields may hold null.
     */
    private Player loadMidi(String name) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/resources/" + name + ".mid"), "audio/midi");
            player.realize();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public void pauseApp() {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * The record is nine 4-byte ints, 36 bytes in all. scores must already hold six entries.
     */
    public void saveScores(byte mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 6; i++) {
                dataOut.writeInt(scores[i]);
            }
            dataOut.writeInt(musicOn);
            dataOut.writeInt(vibrationOn);
            dataOut.writeInt(thirdScore);
            dataOut.close();
            byte[] bytes = baos.toByteArray();
            store = RecordStore.openRecordStore("HiScore", true);
            // Mode 1 creates the record; otherwise record 1 is overwritten.
            try {
                if (mode == 1) {
                    // In a new store the first added record gets ID 1, which is the ID that
                    // loadScores reads and that later saves overwrite.
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public void startApp() {
        // On a resume the game and its thread are still there.
        if (gameLoop != null) {
            return;
        }
        // scores must exist before loadScores fills it.
        scores = new int[6];
        System.gc();
        loadScores();
        gameLoop = new GameScreen();
        Thread thread = new Thread(gameLoop);
        thread.start();
    }

    private void loadScores() {
        try {
            store = RecordStore.openRecordStore("HiScore", true);
            if (store.getNumRecords() == 0) {
                // Empty store: seed it with the default values.
                for (int i = 0; i < 6; i++) {
                    scores[i] = GameTables.scoreDefaults[i];
                }
                musicOn = 1;
                vibrationOn = 1;
                thirdScore = GameTables.scoreDefaults[4];
                store.closeRecordStore();
                // saveScores opens the store again by itself, so this handle is closed first. Mode
                // 1 makes it add the first record.
                saveScores((byte) 1);
            } else {
                byte[] bytes = store.getRecord(1);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
                for (int i = 0; i < 6; i++) {
                    scores[i] = dataIn.readInt();
                }
                musicOn = dataIn.readInt();
                vibrationOn = dataIn.readInt();
                thirdScore = dataIn.readInt();
                dataIn.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // This runs after the catch, so the media still loads when reading the store fails.
        GameScreen.titleMusic = loadMidi("sainz");
        GameScreen.menuMusic = loadMidi("logo");
        GameScreen.sfxPlayer = loadMidi("go");
        GameScreen.musicPlayer = null;
        GameScreen.splashImages[0] = GameScreen.loadImage("/resources/ruido.png");
        GameScreen.splashImages[1] = GameScreen.loadImage("/resources/topgam.png");
        GameScreen.splashImages[2] = GameScreen.loadImage("/resources/presents.png");
    }
}
