import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tile templates, in groups. The stream holds a group count byte; each group a cell count
 * byte, then per cell a signed type byte (-1 for no cell) and the colour of its placeholder image
 * as an int (-1 for no image).
 */
public final class TileSet {
    final BlockGroup[] groups;

    public TileSet(int resourceId, GameContext context) throws IOException {
        DataInputStream in = Screen.openStream(resourceId);
        groups = new BlockGroup[in.readUnsignedByte()];
        for (int i = 0; i < groups.length; i++) {
            Cell[] cells = new Cell[in.readUnsignedByte()];
            for (int j = 0; j < cells.length; j++) {
                // Read signed, so the byte 0xFF gives -1.
                int type = in.readByte();
                int color = in.readInt();
                // A missing cell leaves a null slot, so cell indexes keep stream order; its colour
                // int is still read.
                if (type != -1) {
                    cells[j] = new Cell(type, color);
                }
            }
            groups[i] = new BlockGroup(cells, 0, 0);
        }
        in.close();
    }
}
