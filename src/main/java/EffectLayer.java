import java.io.DataInputStream;
import java.io.IOException;

/**
 * The falling-rock region of a level. The stream holds rate, delay, minX, maxX, minY and maxY
 * as ints, then a count int and that many ints of region data.
 */
public final class EffectLayer {
    final int rate;
    final int delay;
    final int minX;
    final int maxX;
    final int minY;
    final int maxY;
    final int[] data;

    /**
     * Fields are read in stream order. The count int sizes data, so a negative count throws.
     */
    public EffectLayer(int resourceId) throws IOException {
        DataInputStream in = Screen.openStream(resourceId);
        rate = in.readInt();
        delay = in.readInt();
        minX = in.readInt();
        maxX = in.readInt();
        minY = in.readInt();
        maxY = in.readInt();
        data = new int[in.readInt()];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readInt();
        }
        in.close();
    }
}
