/**
 * A rock decoration, drawn behind the tiles. x and y are its tile, the column before the centring margin.
 */
public final class Rock {
    final int x;
    final int y;
    final int spriteId;

    public Rock(int x, int y, int spriteId) {
        this.x = x;
        this.y = y;
        this.spriteId = spriteId;
    }
}
