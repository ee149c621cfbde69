import java.io.IOException;

/**
 * The grid of ground tiles under the object tiles.
 */
public final class GroundLayer extends TileLayer {
    /**
     * This reads its grid exactly as TileLayer does; only its type marks it as ground.
     */
    public GroundLayer(int resourceId, GameContext context, TileSet tileSet) throws IOException {
        super(resourceId, context, tileSet);
    }
}
