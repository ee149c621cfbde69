import javax.microedition.lcdui.Graphics;

/**
 * The item bar of play: how many of each item the player holds, which is selected, and the bar
 * that opens over the bottom of the screen. Items 0-3 are bombs, 4 the dig tool, 6 the
 * finish-level item.
 */
public final class ItemList {
    /**
     * Indexed by item. The -1 at item 5 gives it no name, so tick stores an empty string for it.
     */
    private static final int[] TEXT_IDS = {124, 125, 126, 127, 129, -1, 158};
    static Sprite[] previews;
    int[] counts = new int[7];
    int selected = -1;
    // 0 closed, 1 opening, 2 open, 3 closing; -1 closed at once, its soft keys not yet restored
    int openState;
    int scrollOffset;
    boolean scrollLeft;
    private int timer;
    private boolean enabled = true;
    private final String[] names = new String[7];
    private final Sprite[] icons = new Sprite[7];

    public ItemList() {
        // previews is static, so each new ItemList replaces the previews every other user sees.
        previews = new Sprite[5];
        for (int i = 0; i < 5; i++) {
            // Sprite ids run on from item 0 to item 4. Item 5 gets no icon, and item 6's icon is
            // loaded separately below.
            previews[i] = SpriteLoader.getAnimation(262198 + i);
            icons[i] = SpriteLoader.getAnimation(262198 + i);
        }
        icons[6] = SpriteLoader.getAnimation(262208);
        // Names are filled in at creation as well as on each language change.
        tick();
    }

    /**
     * Reads the item names again, after a change of language.
     */
    public void tick() {
        for (int i = 0; i < 7; i++) {
            names[i] = TEXT_IDS[i] == -1 ? "" : Screen.getText(TEXT_IDS[i]);
        }
    }

    public void addItem(int item, int count) {
        counts[item] += count;
    }

    public void consume(int item) {
        // -1 means nothing is selected. Counts never drop below zero.
        if (item != -1 && counts[item] > 0) {
            counts[item]--;
        }
    }

    public void clear() {
        for (int i = 0; i < 7; i++) {
            counts[i] = 0;
        }
        selected = -1;
        openState = 0;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public int getItemCount() {
        int kinds = 0;
        for (int i = 0; i < 7; i++) {
            if (counts[i] > 0) {
                kinds++;
            }
        }
        return kinds;
    }

    public boolean isOpen() {
        return openState > 0;
    }

    public boolean isActive() {
        return openState == 2;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Opens the bar on an item held, or closes it.
     */
    public void toggle() {
        if (openState <= 0) {
            if (enabled && !isEmpty()) {
                // Picks the first item held. The loop ends because isEmpty was false, so at least
                // one count is positive.
                if (selected == -1 || counts[selected] == 0) {
                    selected = 0;
                    while (counts[selected] == 0) {
                        selected++;
                    }
                }
                openState = 1;
                timer = 0;
            }
        } else {
            openState = 3;
            timer = 0;
        }
    }

    /**
     * Returns 1 when the bar has closed and the game must set its soft keys again; while the bar
     * is open its own keys are 41 (use) and 5 (back).
     */
    public int update(int ms) {
        // scrollOffset climbs to 28 and stays there; for example, a 40 ms update adds 6. draw
        // slides the icon by what is left of the 28.
        scrollOffset = Math.min(28, scrollOffset + ms / 8 + 1);
        // -1 skips the animation but still reports 1 once, so the game restores its soft keys.
        if (openState == -1) {
            openState = 0;
            return 1;
        }
        if (openState == 1 || openState == 3) {
            timer += ms;
            // Opening and closing each last 200 ms.
            if (timer >= 200) {
                if (openState == 3) {
                    openState = 0;
                    return 1;
                }
                openState = 2;
                Screen.clearSoftKeys();
                Screen.addSoftKey(41, 0);
                Screen.addSoftKey(5, 0);
            }
        }
        return 0;
    }

    public void draw(Graphics g) {
        if (openState <= 0 || selected == -1) {
            return;
        }
        int height = 44;
        // The bar shows in proportion to timer; for example, at timer 100 while opening, 22 of the
        // 44 px show.
        int shown = openState == 2 ? height : openState == 1 ? height * timer / 200 : height - height * timer / 200;
        int top = Screen.getHeight() - Screen.getSoftkeyHeight() - shown;
        int center = Screen.getWidth() / 2;
        Container.drawPanel(g, 0, top, Screen.getWidth(), height, 0xf4ecd8, 0x604020, 0);
        // The icon starts 28 px off to the side that scrollLeft picks and settles at the centre.
        int slide = (28 - scrollOffset) * (scrollLeft ? -1 : 1);
        if (icons[selected] != null) {
            icons[selected].draw(g, center + slide, top + 16);
        }
        // The arrows show only when another kind of item is held to switch to.
        if (getItemCount() > 1) {
            GameScreen.smallFont.drawString(g, "<", 8, top + 8, Graphics.TOP | Graphics.LEFT);
            GameScreen.smallFont.drawString(g, ">", Screen.getWidth() - 8, top + 8, Graphics.TOP | Graphics.RIGHT);
        }
        GameScreen.smallFont.drawString(g, names[selected] + " x" + counts[selected], center, top + height - 2,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
