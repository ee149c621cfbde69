import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one colour with one of the phone's fonts.
 */
public final class TextRenderer {
    // Pixels that a line too long for its width has scrolled, advanced by setStyle.
    static int scrollOffset;
    private final Font font;
    private final int color;

    /**
     * The last argument is taken for the resource-backed fonts' signature and is not used.
     */
    public TextRenderer(Font font, int color, int unused) throws IOException {
        this.font = font;
        this.color = color;
    }

    public static void setStyle(int dt) {
        // Shared by every renderer. It grows by at least 1 pixel per call, so dt 100 adds 6.
        scrollOffset += dt / 20 + 1;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws one line clipped to maxWidth; a longer line scrolls through by scrollOffset.
     */
    public void drawWrapped(Graphics g, String text, int x, int y, int anchor, int maxWidth) {
        if (text == null) {
            return;
        }
        int width = font.stringWidth(text);
        if (width <= maxWidth) {
            drawString(g, text, x, y, anchor);
            return;
        }
        // The left edge of the clip box comes from the horizontal anchor bits; only BOTTOM moves
        // the top.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - maxWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? x - maxWidth : x;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - font.getHeight() : y;
        // clipRect intersects with the current clip, so the old clip is saved here and restored
        // after drawing.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, top, maxWidth, font.getHeight());
        // The text enters at the right edge and moves left. The period width + maxWidth lets it
        // leave fully before it restarts: widths 300 and 100 repeat every 400 pixels.
        drawString(g, text, left + maxWidth - scrollOffset % (width + maxWidth), top, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
