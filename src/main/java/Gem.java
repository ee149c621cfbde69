/**
 * A gem decoration, drawn in front of the tiles. x and y are its tile, the column before the centring margin.
 */
public final class Gem {
    /**
     * The column is without the centring margin; MapState adds the margin when it places the gem.
     */
    final int x;
    final int y;
    final int spriteId;

    public Gem(int x, int y, int spriteId) {
        this.x = x;
        this.y = y;
        this.spriteId = spriteId;
    }
}
