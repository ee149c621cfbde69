/*
 * Shows a column of cells on a bordered panel, each with optional text, sprite and image, and an
 * optional centred label on top. setGrid sizes the parallel per-item arrays and must come before
 * any index-based setter. measureWidth and measureHeight give a size for setSize or setBounds, and
 * paint and text scrolling use that box. handleKey turns key presses into a selection move, a
 * slider step, a scroll or an activation, and findCell hands each activation to the caller once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The widget behind menus, dialogs and text boxes: a column of cells (text, a sprite or an image)
 * on a panel. Grid types 4 and 5 are menus, whose cells are items to select; an item with a value
 * is a slider from 0 to 5. Other types are text, which scrolls when it is taller than the box.
 */
public final class Container {
    private static final int PANEL = 0xf4ecd8;
    private static final int BORDER = 0x604020;
    /**
     * Grid type 4 or 5 makes this a menu with a selection; any other type makes it scrolling text.
     */
    private int type;
    private String[] texts = new String[0];
    private Sprite[] sprites = new Sprite[0];
    private Image[] images = new Image[0];
    /**
     * The id findCell reports next to the index; -1 for items added without one.
     */
    private int[] ids = new int[0];
    /**
     * Slider level per item, or -1 for no slider; a slider adds 8 pixels to the cell height and a
     * bar to the drawing.
     */
    private int[] values = new int[0];
    /**
     * Hidden items keep their slots, so the indices of the rest never shift.
     */
    private boolean[] removed = new boolean[0];
    private TextRenderer small;
    private TextRenderer large;
    private TextRenderer body;
    private String label;
    /**
     * Gap in pixels added below the label and below each cell, and once more at the end of the
     * content.
     */
    private int spacing = 4;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Stays -1 until the first cell of a menu is set; text containers keep -1.
     */
    private int selected = -1;
    /**
     * Pixel offset of the content; handleKey keeps it between 0 and contentHeight minus height,
     * and layout sets it back to 0.
     */
    private int scroll;
    /**
     * Pending {index, id}; cleared on each read by findCell and by onShow.
     */
    private int[] activated;

    /**
     * Replaces every per-item array, so earlier cells, values and removals are lost; ids and
     * values start at -1 and the selection is cleared.
     */
    public void setGrid(int type, int items, int style) {
        this.type = type;
        texts = new String[items];
        sprites = new Sprite[items];
        images = new Image[items];
        ids = new int[items];
        values = new int[items];
        removed = new boolean[items];
        for (int i = 0; i < items; i++) {
            ids[i] = -1;
            values[i] = -1;
        }
        selected = -1;
    }

    public int getType() {
        return type;
    }

    /**
     * A text cell; id is what findCell reports when the item is chosen.
     */
    public void setCell(int index, int style, String text, Image[] cellImages, int id) {
        texts[index] = text;
        images[index] = cellImages == null ? null : cellImages[0];
        ids[index] = id;
        // The first cell set in a menu, whatever its index, becomes the selection; later cells
        // leave it where it is.
        if (selected == -1 && isMenu()) {
            selected = index;
        }
    }

    public void setSpriteCell(int index, int style, String text, Sprite sprite, int id) {
        setCell(index, style, text, null, id);
        sprites[index] = sprite;
    }

    /**
     * Delegates with id -1, so findCell reports -1 as the id of these items.
     */
    public void addTextImages(int index, String text, Image[] cellImages, int normalColor, int selectedColor, int fontId) {
        setCell(index, 0, text, cellImages, -1);
    }

    public void addTextSprite(int index, String text, Sprite sprite, int normalColor, int selectedColor, int fontId) {
        setSpriteCell(index, 0, text, sprite, -1);
    }

    public void addDialogImages(int index, String text, Image[] cellImages, String[] buttons, Image[] leftImages, int leftId) {
        setCell(index, 0, text, cellImages, -1);
    }

    public void addDialogSprite(int index, String text, Sprite sprite, String[] buttons, Sprite leftSprite, int leftId) {
        setSpriteCell(index, 0, text, sprite, -1);
    }

    public void setLabel(String text, Sprite sprite, int index) {
        label = text;
    }

    public void setLabelImage(String text, Image image, int index) {
        label = text;
    }

    public void setFonts(TextRenderer small, TextRenderer large, TextRenderer body) {
        this.small = small;
        this.large = large;
        this.body = body;
    }

    public void setFont(TextRenderer font) {
        body = font;
    }

    /**
     * At least one font must be set before text is measured, wrapped, painted or scrolled.
     */
    private TextRenderer textFont() {
        return body != null ? body : large != null ? large : small;
    }

    private TextRenderer titleFont() {
        return large != null ? large : textFont();
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    // The meaning of these settings is not known; they change nothing here.
    public void setPosition(int right, int bottom) {
    }

    public void setAnchor(int anchor) {
    }

    public void setValue(int value) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void setDelays(int index, int[] delays) {
    }

    public void onShow() {
        activated = null;
    }

    /**
     * Any value other than -1 makes the item a slider; this setter does not limit it to 0-5, only
     * handleKey's steps do.
     */
    public void setIndexValue(int index, int value) {
        values[index] = value;
    }

    public int getValue(int index) {
        return values[index];
    }

    /**
     * Hides the item with that index; the other items keep their indices.
     */
    public void removeItem(int index) {
        // A removed selection passes to the next shown item; if none is shown, the selection stays
        // on the removed index.
        removed[index] = true;
        if (selected == index) {
            move(1);
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void selectItem(int index) {
        // Out-of-range and hidden indices leave the selection unchanged.
        if (index < texts.length && isShown(index)) {
            selected = index;
        }
    }

    /**
     * The item chosen since the last call, as {index, id}, or null.
     */
    public int[] findCell(int unused) {
        // Read-and-clear, so each activation is handled once.
        int[] cell = activated;
        activated = null;
        return cell;
    }

    private boolean isMenu() {
        return type == 4 || type == 5;
    }

    private boolean isShown(int index) {
        // An empty slot left by setGrid counts as hidden, so navigation, layout and paint all skip
        // it.
        return !removed[index] && (texts[index] != null || sprites[index] != null || images[index] != null);
    }

    /**
     * Tries offsets 1 to n in the step direction with wrap-around; adding texts.length * i keeps
     * the sum non-negative when step is -1. Example: 5 items, selected 0, step -1, i = 1 gives (0
     * - 1 + 5) % 5 = 4.
     */
    private void move(int step) {
        for (int i = 1; i <= texts.length; i++) {
            int next = (selected + step * i + texts.length * i) % texts.length;
            if (isShown(next)) {
                selected = next;
                return;
            }
        }
    }

    /**
     * Key events: 0 press, 1 release, 3 soft key. On text, fire or a soft key closes it (findCell
     * reports {-1, -1}).
     */
    public void handleKey(int key, int event) {
        // This runs before the press-only filter so that soft-key events (3) reach text
        // containers; menus do not react to event 3.
        if (!isMenu() && (event == 3 || event == 0 && Screen.keyToAction(key) == 53)) {
            activated = new int[] {-1, -1};
            return;
        }
        // Only presses go further; releases are ignored.
        if (event != 0) {
            return;
        }
        int action = Screen.keyToAction(key);
        if (!isMenu()) {
            int lineHeight = textFont().getHeight();
            if (action == 50) {
                scroll = Math.max(0, scroll - lineHeight);
            } else if (action == 56) {
                scroll = Math.max(0, Math.min(scroll + lineHeight, contentHeight(width) - height));
            }
            return;
        }
        // A menu with no cell set has no selection and ignores keys.
        if (selected == -1) {
            return;
        }
        if (action == 50) {
            move(-1);
        } else if (action == 56) {
            move(1);
        } else if ((action == 52 || action == 54) && values[selected] != -1) {
            // Action 54 adds one and 52 subtracts one, kept within 0-5, and the change is reported
            // at once; on items without a slider these actions do nothing.
            values[selected] = Math.max(0, Math.min(5, values[selected] + (action == 54 ? 1 : -1)));
            activated = new int[] {selected, ids[selected]};
        } else if (action == 53) {
            activated = new int[] {selected, ids[selected]};
        }
    }

    public void update(int dt) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].update(dt);
            }
        }
    }

    /**
     * Greedy wrap: words are added while the line still fits maxWidth. A single word wider than
     * maxWidth stays alone on its line, and empty text gives no lines.
     */
    private Vector wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        String[] words = Screen.split(text, ' ');
        String line = "";
        TextRenderer font = textFont();
        for (int i = 0; i < words.length; i++) {
            String longer = line.length() == 0 ? words[i] : line + " " + words[i];
            if (font.stringWidth(longer) > maxWidth && line.length() > 0) {
                lines.addElement(line);
                line = words[i];
            } else {
                line = longer;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }

    /**
     * Text, sprite and image are drawn from the same cell top, so the cell is as tall as the
     * tallest of them, plus 8 for a slider and the spacing. Example: 2 text lines of 14 pixels
     * with a slider and spacing 4 give 28 + 8 + 4 = 40.
     */
    private int cellHeight(int index, int w) {
        int h = 0;
        if (texts[index] != null) {
            // Wraps to w - 8, as paint does, to keep 4 pixels on each side.
            h = wrap(texts[index], w - 8).size() * textFont().getHeight();
        }
        if (sprites[index] != null) {
            h = Math.max(h, sprites[index].getHeight());
        }
        if (images[index] != null) {
            h = Math.max(h, images[index].getHeight());
        }
        if (values[index] != -1) {
            h += 8;
        }
        return h + spacing;
    }

    private int contentHeight(int w) {
        // paint starts the label and cells one spacing below the box top and adds spacing after
        // the label; the final spacing in the return matches that top gap.
        int h = label != null ? titleFont().getHeight() + spacing : 0;
        for (int i = 0; i < texts.length; i++) {
            if (isShown(i)) {
                h += cellHeight(i, w);
            }
        }
        return h + spacing;
    }

    /**
     * Only unwrapped text and the label count; sprites and images do not widen the box. 24 pixels
     * of margin are added, then the total is capped at maxWidth.
     */
    public int measureWidth(int maxWidth) {
        int w = label != null ? titleFont().stringWidth(label) : 0;
        for (int i = 0; i < texts.length; i++) {
            if (isShown(i) && texts[i] != null) {
                w = Math.max(w, textFont().stringWidth(texts[i]));
            }
        }
        return Math.min(maxWidth, w + 24);
    }

    /**
     * Takes the width because wrapping, and so the height, depends on it.
     */
    public int measureHeight(int w, int maxHeight) {
        return Math.min(maxHeight, contentHeight(w));
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void layout() {
        scroll = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int left, int top) {
        drawPanel(g, left, top, width, height, PANEL, BORDER, 0);
        // The caller's clip is saved after the panel is drawn and restored at the end; clipping to
        // the box keeps scrolled cells from spilling out.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, top, width, height);
        int center = left + width / 2;
        int cellTop = top + spacing - scroll;
        if (label != null) {
            titleFont().drawString(g, label, center, cellTop, Graphics.TOP | Graphics.HCENTER);
            cellTop += titleFont().getHeight() + spacing;
        }
        for (int i = 0; i < texts.length; i++) {
            if (!isShown(i)) {
                continue;
            }
            int h = cellHeight(i, width);
            // The selection frame starts half a spacing above the cell and is as tall as the cell.
            if (isMenu() && i == selected) {
                g.setColor(BORDER);
                g.drawRect(left + 3, cellTop - spacing / 2, width - 7, h - 1);
            }
            if (sprites[i] != null) {
                sprites[i].draw(g, center, cellTop + sprites[i].getPivot());
            }
            if (images[i] != null) {
                g.drawImage(images[i], center, cellTop, Graphics.TOP | Graphics.HCENTER);
            }
            if (texts[i] != null) {
                Vector lines = wrap(texts[i], width - 8);
                for (int j = 0; j < lines.size(); j++) {
                    textFont().drawString(g, (String) lines.elementAt(j), center, cellTop + j * textFont().getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (values[i] != -1) {
                // The bar sits in the 8 pixels that cellHeight adds, just above the spacing. Its
                // fill is value * 12 wide, so 5 fills all 60 inner pixels of the 61-wide frame.
                int barTop = cellTop + h - spacing - 7;
                g.setColor(BORDER);
                g.drawRect(center - 31, barTop, 61, 5);
                g.fillRect(center - 30, barTop + 1, values[i] * 12, 4);
            }
            cellTop += h;
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int fill, int border, int style) {
        g.setColor(fill);
        g.fillRect(x, y, width, height);
        g.setColor(border);
        // Uses width - 1 and height - 1 because drawRect covers one pixel more than its size,
        // which keeps the border inside the fill.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public void dispose() {
        // Drops every cell but keeps the grid type.
        setGrid(type, 0, 0);
    }
}
