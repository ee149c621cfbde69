/*
 * Reads a binary map resource into a flat array of width times height cells, each taken from a
 * TileSet group or left null. The header lists which TileSet groups the map uses, and each tile
 * byte indexes those groups laid end to end.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A tile-map layer built from a binary map resource. Maps a flat grid of
 * tile indices to {@link Cell} templates pulled from groups of a
 * {@link TileSet}.
 */
public final class TileMap
{
    public TileMap(int resourceIndex, GameContext context, TileSet tileSet) throws IOException
    {
        DataInputStream stream = Screen.openStream(resourceIndex);
        width = stream.readInt();
        height = stream.readInt();

        int groupCount = stream.readUnsignedByte();
        BlockGroup[] groups = new BlockGroup[groupCount];
        for(int index = 0; index < groupCount; index++)
        {
            groups[index] = tileSet.groups[stream.readUnsignedByte()];
        }

        tiles = new Cell[width * height];
        for(int index = 0; index < tiles.length; index++)
        {
            int rawTile = stream.readByte();
            // A byte of -1 leaves the cell null; otherwise groups are skipped until the index
            // fits, e.g. group sizes 4 and 6 with byte 7 give block 3 of the second group.
            if(rawTile != -1)
            {
                int groupIndex = -1;
                int groupSize;
                while(true)
                {
                    groupIndex++;
                    groupSize = groups[groupIndex].blocks.length;
                    if(rawTile >= groupSize)
                    {
                        rawTile -= groupSize;
                    } else
                    {
                        break;
                    }
                }
                // The group's Cell itself is bound and stored, so all tiles with the same index
                // share one object.
                Cell template = groups[groupIndex].blocks[rawTile];
                template.bind(context);
                tiles[index] = template;
            }
        }
        stream.close();
    }

    int width;
    int height;
    Cell[] tiles;
}
