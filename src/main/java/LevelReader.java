import java.io.DataInputStream;
import java.io.IOException;

public final class LevelReader {
    Block[] items;

    /**
     * Skips a 16-byte header of four ints. A short count follows, then one tagged record per item;
     * unknown tags leave null entries but consume no data.
     */
    public LevelReader(int levelId, GameContext ctx) throws IOException {
        Block obj;
        DataInputStream in = Screen.openStream(levelId);
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        this.items = new Block[in.readShort()];
        for (int i = 0; i < this.items.length; i++) {
            switch (in.readUnsignedByte()) {
                case 0:
                    obj = new Block(new BlockData(in));
                    break;
                default:
                    obj = null;
                    break;
            }
            this.items[i] = obj;
        }
    }
}
