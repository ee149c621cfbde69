/*
 * Builds an item table from a level stream: after four header ints it reads a short count, then
 * one tag byte per item, where tag 0 is parsed through StreamObjectReader into an ObjectEntry and
 * any other tag leaves a null slot.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelReader {
    ObjectEntry[] items;

    public LevelReader(int levelId, GameContext ctx) throws IOException {
        ObjectEntry obj;
        DataInputStream in = Screen.openStream(levelId);
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        this.items = new ObjectEntry[in.readShort()];
        for (int i = 0; i < this.items.length; i++) {
            switch (in.readUnsignedByte()) {
                case 0:
                    obj = new ObjectEntry(new StreamObjectReader(in));
                    break;
                default:
                    obj = null;
                    break;
            }
            this.items[i] = obj;
        }
        in.close();
    }
}
