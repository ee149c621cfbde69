import javax.microedition.lcdui.Image;

/**
 * One tile template of the tile set: its type, and the image that bind attaches. The art is a
 * placeholder: the image is a 28-pixel square of the cell's colour, none where the colour is -1.
 */
public final class Cell {
    int type;
    Image image;
    private final int color;

    Cell(int type, int color) {
        this.type = type;
        this.color = color;
    }

    public void bind(GameContext context) {
        // Binds only once: an image already attached is kept, and colour -1 never gets one.
        if (image == null && color != -1) {
            image = context.getImage(color);
        }
    }
}
