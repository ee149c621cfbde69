import java.io.DataInputStream;
import java.io.IOException;

/**
 * The decorations of a level. The stream holds a count short, then per decoration its kind byte
 * (0 Rock, 1 Gem, 2 Pickup), tile column and row bytes and its sprite id int.
 */
public final class ObjectLayer {
    final MapData[] objects;

    public ObjectLayer(int resourceId) throws IOException {
        DataInputStream in = Screen.openStream(resourceId);
        // The count is a signed short.
        objects = new MapData[in.readShort()];
        for (int i = 0; i < objects.length; i++) {
            int kind = in.readByte();
            // Column and row are signed bytes, read before the margin is added.
            int x = in.readByte();
            int y = in.readByte();
            int spriteId = in.readInt();
            if (kind == 0) {
                objects[i] = new MapData(new Rock(x, y, spriteId));
            } else if (kind == 1) {
                objects[i] = new MapData(new Gem(x, y, spriteId));
            } else {
                objects[i] = new MapData(new Pickup(x, y, spriteId));
            }
        }
        in.close();
    }
}
