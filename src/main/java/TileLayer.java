import java.io.IOException;

/**
 * A grid of tiles, read as a TileMap.
 */
public class TileLayer {
    final int width;
    final int height;
    final Cell[] tiles;

    public TileLayer(int resourceId, GameContext context, TileSet tileSet) throws IOException {
        // Takes the map's size and its cell array itself, which stays shared with the map.
        TileMap map = new TileMap(resourceId, context, tileSet);
        width = map.width;
        height = map.height;
        tiles = map.tiles;
    }
}
