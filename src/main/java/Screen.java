import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The phone: screen size, strings, keys, soft keys, records, resources, images and sound.
 * Strings are read from /lang.txt (one language a line: name, then code) and /text_CODE.txt (one
 * string a line: id, then the text); formats take {0}, {1}, ... for their arguments.
 */
public final class Screen {
    private static Canvas canvas;
    /**
     * Keys are Integer ids.
     */
    private static Hashtable texts = new Hashtable();
    private static String[][] languages;
    // The language the player chose, -1 until one is chosen.
    static int language = -1;
    /**
     * Eight slots; a ninth addSoftKey starts again at slot 0.
     */
    private static int[] softKeys = new int[8];
    private static int[] softKeyTypes = new int[8];
    static int softKeyCount;
    private static int volume = 3;
    private static Player player;

    static void init(Canvas host) {
        canvas = host;
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    public static int getSoftkeyHeight() {
        // The soft key bar's height is the default font's height plus 4 px.
        return Font.getDefaultFont().getHeight() + 4;
    }

    static void loadTexts(int index) {
        texts = new Hashtable();
        // Column 1 of the language table is the code; for example, the code "en" reads
        // /text_en.txt.
        String[] lines = readLines("/text_" + getLanguageTable()[index][1] + ".txt");
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            // Lines with no space, or starting with one, are skipped.
            if (space > 0) {
                texts.put(Integer.valueOf(lines[i].substring(0, space)), lines[i].substring(space + 1));
            }
        }
    }

    /**
     * The string with that id in the current language, or null where it has none.
     */
    public static String getText(int id) {
        // Until loadTexts has run, the table is empty and every id gives null.
        return (String) texts.get(new Integer(id));
    }

    public static String format(String pattern, String[] args) {
        StringBuffer out = new StringBuffer(pattern);
        // Only the first {i} of each index is replaced, in argument order. For example, "{0} of
        // {1}" with 3 and 5 gives "3 of 5".
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            String text = out.toString();
            int at = text.indexOf(mark);
            if (at >= 0) {
                out = new StringBuffer(text.substring(0, at)).append(args[i]).append(text.substring(at + mark.length()));
            }
        }
        return out.toString();
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // The loop runs one past the end to close the last part. Empty parts are dropped; for
        // example, "a,,b," gives a and b.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                if (i > start) {
                    parts.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    static String[] readLines(String name) {
        try {
            // Lines split on \n only, so a \r before each \n stays at the end of its line.
            return split(new String(readAll(Screen.class.getResourceAsStream(name)), "UTF-8"), '\n');
        } catch (IOException e) {
            return new String[0];
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The loop stops at end of stream (-1) and also on a read of 0.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Digit keys keep their codes; the game actions give the codes of the digits that stand for
     * them on a keypad: up 50, left 52, fire 53, right 54, down 56. Only the phone's own keys,
     * which have negative codes, are asked for their game action.
     */
    public static int keyToAction(int keyCode) {
        // Codes of zero or more are returned unchanged.
        if (keyCode >= 0) {
            return keyCode;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                // A negative key with no mapped game action keeps its own code.
                return keyCode;
        }
    }

    public static void clearSoftKeys() {
        softKeyCount = 0;
    }

    /**
     * The last two soft keys added are the ones shown, the earlier on the left: keys added over
     * others, as a message's, take their place.
     */
    public static void addSoftKey(int id, int type) {
        // Once all eight slots are used, every earlier key is dropped and filling starts again.
        if (softKeyCount == softKeys.length) {
            softKeyCount = 0;
        }
        softKeys[softKeyCount] = id;
        softKeyTypes[softKeyCount++] = type;
    }

    static int getSoftKey(int position) {
        // Position 0 is the left key, 1 the right. For example, after 5 adds, position 0 reads
        // index 3 and position 1 index 4. -1 means no key.
        int index = softKeyCount < 2 ? position : softKeyCount - 2 + position;
        return index < softKeyCount ? softKeys[index] : -1;
    }

    public static int getKeyType(int id) {
        // The first match wins, so for a repeated id the type added earliest is returned.
        for (int i = 0; i < softKeyCount; i++) {
            if (softKeys[i] == id) {
                return softKeyTypes[i];
            }
        }
        return -1;
    }

    public static void requestRepaint() {
        GameMidlet.repaintRequested = true;
    }

    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first record is read; the result is null where there is none or the store
            // fails.
            byte[] data = records.hasNextElement() ? records.nextRecord() : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Keeps data as the record's only content; null deletes the record.
     */
    public static void writeRecord(String name, byte[] data, int unused) {
        try {
            // Deleting the whole store first keeps exactly one record. The third argument is
            // ignored.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // there was none yet
        }
        if (data == null) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public static DataInputStream openStream(int id) throws IOException {
        InputStream in = Screen.class.getResourceAsStream("/data/" + id + ".bin");
        // A missing resource becomes an IOException, so callers handle a single error.
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(in);
    }

    public static byte[] loadBlock(int id) {
        try {
            return readAll(openStream(id));
        } catch (IOException e) {
            // The result is null where the resource is missing or cannot be read.
            return null;
        }
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Plays the sound resource, looping it forever for -1, at the current volume; volume 0 is
     * silence.
     */
    public static void playSound(int id, int loops) {
        // Only one sound plays at a time; starting one stops the last.
        stopSound();
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Screen.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            // Volume is set after realize, while the player can hand out its controls.
            setVolume(volume);
            player.start();
        } catch (IOException e) {
            player = null;
        } catch (MediaException e) {
            player = null;
        } catch (IllegalArgumentException e) {
            // MicroEmulator throws this where the machine has no sound line.
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Volume runs from 0 (off) to 5.
     */
    public static void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // The 0 to 5 volume maps onto VolumeControl's 0 to 100; for example, 3 gives 60.
                control.setLevel(volume * 20);
            }
        }
    }

    public static String[][] getLanguageTable() {
        // The table is read once and kept for the program's life.
        if (languages == null) {
            String[] lines = readLines("/lang.txt");
            languages = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                // Split on spaces into name then code, so a language name must be one word or the
                // code leaves column 1.
                languages[i] = split(lines[i], ' ');
            }
        }
        return languages;
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * The phone has no browser and no native menu here: links and menus are not opened.
     */
    public static void openLink(String url) {
    }

    public static void showMenu(int id, int titleId, String text, int flags) {
    }

    public static String readProperty(String name) {
        // midlet is set in startApp, so this works only after the program has started.
        return GameMidlet.midlet.getAppProperty(name);
    }

    public static BoardView createBoardView() {
        return new BoardView();
    }

    public static TrialController createTrialController() {
        return new TrialController();
    }
}
