/**
 * Wraps a caller's array of cells as one group, storing the reference.
 */
public final class BlockGroup {
    final Cell[] blocks;

    public BlockGroup(Cell[] blocks, int x, int y) {
        this.blocks = blocks;
    }
}
