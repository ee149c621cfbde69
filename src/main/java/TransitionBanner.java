/*
 * Shows a horizontally centred panel that grows from nothing to full size, holds a text Container
 * while open, then shrinks away. tick drives the states over a progress value from 0 to 300: state
 * 1 grows, state 2 holds and feeds time to the dialog, state 3 shrinks, and state 0 means
 * finished, which callers read through getState. handleKey and close move an open banner to state
 * 3. render draws the bar once progress reaches 75, and the text only in state 2.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionBanner {
    /**
     * Fill colour indexed by kind; render skips the bar for kind 2.
     */
    private static final int[] BAR_COLORS = {16777215, 9456675, 16777215};
    private int width;
    private int height;
    private int y;
    private int state;
    private int progress;
    private int time;
    private int kind;
    private Container dialog;

    /**
     * Starts in state 1 with progress 0, centred vertically for the given height.
     */
    private TransitionBanner(int width, int height, int kind) {
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.y = (Screen.getHeight() >> 1) - (height >> 1);
        this.progress = 0;
        this.state = 1;
        this.dialog = null;
    }

    /**
     * Makes a kind 0 banner, passing (width, y, 0, height, -1, textId) on.
     */
    TransitionBanner(int width, int y, int height, int textId) {
        this(width, y, 0, height, -1, textId);
    }

    TransitionBanner(int width, int y, int kind, int height, int extra, int textId) {
        this(width, height, kind);
        // A y of -1 keeps the centred position.
        if (y != -1) {
            this.y = y;
        }

        this.dialog = new Container();
        this.dialog.setGrid(1, 4, 3);
        this.dialog.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
        this.dialog.setAnchor(2);
        this.dialog.setFonts(GameScreen.largeFont, GameScreen.titleFont, null);
        this.dialog.setCell(0, 1, Screen.getText(textId), null, -1);
        // A height of -1 sizes the banner to its text, capped at 90% of the screen height.
        if (height == -1) {
            int fitted = this.dialog.measureHeight(width, Screen.getHeight() * 90 / 100);
            this.dialog.setSize(width, fitted);
            this.height = fitted;
        } else {
            this.dialog.setSize(width, height);
        }

        this.dialog.layout();
    }

    public final void render(Graphics graphics) {
        int screenWidth = Screen.getWidth();
        if (this.progress >= 75) {
            if (this.kind != 2) {
                // The bar scales with progress; e.g. width 200 at progress 150 gives 100. It stays
                // centred horizontally but grows downward from y.
                int barWidth = Math.min(this.width, this.width * Math.abs(this.progress) / 300);
                int barHeight = Math.min(this.height, this.height * Math.abs(this.progress) / 300);
                int barX = (screenWidth >> 1) - (barWidth >> 1);
                int barY = this.y;
                graphics.setColor(BAR_COLORS[this.kind]);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                graphics.setColor(0);
                // Black outline one pixel outside the fill.
                graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            }

            if (this.dialog != null) {
                if (this.state == 2) {
                    this.dialog.paint(graphics, screenWidth / 2 - this.width / 2, this.y);
                }
            }
        }

    }

    public final void tick(int elapsed) {
        switch(this.state) {
            case 1:
                this.progress = Math.min(this.progress + elapsed, 300);
                if (this.progress == 300) {
                    this.setState(2);
                }
                break;
            case 2:
                this.time += elapsed;
                if (this.dialog != null) {
                    this.dialog.update(elapsed);
                }
                break;
            case 3:
                // Shrinks from the current progress, so a banner closed while still growing
                // shrinks from wherever it had reached.
                this.progress = Math.max(this.progress - elapsed, 0);
                if (this.progress == 0) {
                    this.setState(0);
                }
        }

    }

    /**
     * Only an open banner (state 2) reacts. Action 53 with type 0 closes it, other actions with
     * types 0 and 1 go to the dialog, and type 3 with key 1 also closes it.
     */
    public final void handleKey(int key, int type) {
        if (this.state == 2) {
            if (type == 0 || type == 1) {
                switch(Screen.keyToAction(key)) {
                    case 53:
                        if (type == 0) {
                            this.setState(3);
                        }
                        break;
                    default:
                        if (this.dialog != null) {
                            this.dialog.handleKey(key, type);
                            return;
                        }
                }

            } else if (type == 3 && key == 1) {
                this.setState(3);
            }

        }
    }

    public final void close() {
        this.setState(3);
    }

    /**
     * Entering state 2 pins progress at 300, so the bar is always full while the text shows.
     */
    private void setState(int newState) {
        if (newState == 2) {
            this.progress = 300;
        }

        this.state = newState;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Resets the dialog position to (1, 0) and lays it out again; both package constructors create
     * the dialog.
     */
    public final void restart() {
        this.dialog.setPosition(1, 0);
        this.dialog.layout();
    }
}
