/*
 * Caches one 28 by 28 tile image per colour. The first request for a colour paints a filled square
 * with a darker one-pixel outline and stores it under that colour, and later requests return the
 * stored image.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What one level load shares: the tile images, made once per colour.
 */
public final class GameContext {
    private final Hashtable images = new Hashtable();

    Image getImage(int color) {
        Integer key = new Integer(color);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = Image.createImage(28, 28);
            Graphics g = image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 28, 28);
            // Halves each colour channel for the outline: shifting right one bit lets a channel's
            // low bit spill into the next, and the 0x7f7f7f mask clears those bits, so 0xff8040
            // becomes 0x7f4020.
            g.setColor(color >> 1 & 0x7f7f7f);
            g.drawRect(0, 0, 27, 27);
            images.put(key, image);
        }
        return image;
    }
}
