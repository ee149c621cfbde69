import java.util.Hashtable;

/**
 * The sprite bank. /sprites.txt lists every sprite definition as text, one per line: id, frame
 * width and height, frame count, frame time in ms, colour (hex, -1 for none), anchor x and y, then
 * any number of rectangles as x y width height, relative to the anchor.
 */
public final class SpriteLoader {
    private static Hashtable definitions;
    /**
     * Holds one shared Sprite per id. Playing instances are built over it and share its rectangle
     * array.
     */
    private static final Hashtable cache = new Hashtable();

    /**
     * A fresh playing instance of the sprite, or null for -1.
     */
    public static Sprite getAnimation(int id) {
        Sprite data = load(id);
        return data == null ? null : new Sprite(data, false);
    }

    /**
     * The shared data of the sprite, loaded once; null for -1.
     */
    public static Sprite load(int id) {
        if (id == -1) {
            return null;
        }
        Integer key = new Integer(id);
        Sprite data = (Sprite) cache.get(key);
        if (data == null) {
            // The text file is read once, on the first load that misses the cache.
            if (definitions == null) {
                definitions = readDefinitions();
            }
            // The id must be listed in /sprites.txt.
            int[] v = (int[]) definitions.get(key);
            // Seven fields follow the id and the rest come in fours. 15 values give 2 rectangles;
            // a short trailing group is dropped, so 13 values give 1.
            Rect[] rects = new Rect[(v.length - 7) / 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new Rect(v[7 + i * 4], v[8 + i * 4], v[9 + i * 4], v[10 + i * 4]);
            }
            data = new Sprite(v[0], v[1], v[2], v[3], v[4], v[5], v[6], rects);
            cache.put(key, data);
        }
        return data;
    }

    private static Hashtable readDefinitions() {
        Hashtable table = new Hashtable();
        String[] lines = Screen.readLines("/sprites.txt");
        for (int i = 0; i < lines.length; i++) {
            String[] words = Screen.split(lines[i].trim(), ' ');
            // A line needs the id and all seven fields; lines starting with # are comments.
            if (words.length > 7 && !words[0].startsWith("#")) {
                int[] values = new int[words.length - 1];
                for (int j = 0; j < values.length; j++) {
                    // The colour is hex and parsed as a long, so values above 7fffffff still fit.
                    // The cast keeps the low 32 bits, and -1 stays -1.
                    values[j] = j == 4 ? (int) Long.parseLong(words[5], 16) : Integer.parseInt(words[j + 1]);
                }
                table.put(Integer.valueOf(words[0]), values);
            }
        }
        return table;
    }

    /**
     * Sprites load on first use, so no group has preload steps.
     */
    public static int getFrameCount(int group) {
        return 0;
    }

    public static void preloadFrames(int group, int index, int level) {
    }
}
