/**
 * A named rectangle of a sprite frame, relative to the frame's anchor.
 */
public final class Rect {
    final int x;
    final int y;
    final int width;
    final int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
