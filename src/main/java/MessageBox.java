/*
 * Queues up to ten messages and shows them one at a time in a framed text box. show stores each
 * message in the first free slot of three parallel arrays, where slot 0 holds the message on
 * screen. update opens a Container for slot 0 and runs a timer-driven transition in and out, and
 * it shifts the queue down when a message leaves. handleKey advances or flushes the queue through
 * advanceQueue, and dismissIfDone registers the soft keys that handleKey reacts to once the box is
 * fully in. initBorders must run first, since it allocates the arrays and loads the frame sprites
 * that render tiles.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    /**
     * Width of the text area, leaving a 12 px margin on each side to match the x of 12 that render
     * draws from. Both sizes are read once, when the class is initialised.
     */
    private static int TEXT_WIDTH = Screen.getWidth() - 24;
    /**
     * One eighteenth of the screen height; openDialog reserves two of these, e.g. 17 px each on a
     * 320 px tall screen.
     */
    private static int LINE_HEIGHT = Screen.getHeight() / 18;
    private Container dialog;
    /**
     * When true the timer counts down toward 0 as the box comes in; when false it counts up past
     * 300, and then the box is removed.
     */
    private boolean closing;
    /**
     * 0 means the box is settled and drawable; a value from 1 to 300 means a transition is
     * running.
     */
    private int timer;
    /**
     * Frame pieces as render places them: 0, 2, 3 and 5 are the corners, 1 and 4 the top and
     * bottom edges, 6 and 7 the left and right edges.
     */
    private Sprite[] borders;
    private Sprite[] icons;
    private String[] texts;
    /**
     * Parallel to texts and delays, with -1 marking an empty slot.
     */
    private int[] kinds;
    /**
     * Per-slot wait, in the same units as update's elapsed; advanceQueue does nothing while slot
     * 0's wait is above 0.
     */
    private int[] delays;
    /**
     * False for an empty text, which stops render from drawing the box.
     */
    private boolean hasText;
    /**
     * Height of the white area between the top and bottom edges, set by openDialog.
     */
    private int boxHeight;

    /**
     * Allocates the queue and loads the frame sprites; show, update and render index these arrays
     * without checks.
     */
    public final void initBorders() {
        this.icons = new Sprite[10];
        this.icons[0] = SpriteLoader.getAnimation(-1);
        this.icons[2] = SpriteLoader.getAnimation(-1);
        this.icons[7] = SpriteLoader.getAnimation(-1);
        this.icons[8] = SpriteLoader.getAnimation(-1);
        this.icons[9] = SpriteLoader.getAnimation(-1);
        this.borders = new Sprite[10];
        this.borders[0] = SpriteLoader.getAnimation(262168);
        this.borders[1] = SpriteLoader.getAnimation(262166);
        this.borders[2] = SpriteLoader.getAnimation(262171);
        this.borders[3] = SpriteLoader.getAnimation(262167);
        this.borders[4] = SpriteLoader.getAnimation(262169);
        this.borders[5] = SpriteLoader.getAnimation(262170);
        this.borders[6] = SpriteLoader.getAnimation(262173);
        this.borders[7] = SpriteLoader.getAnimation(262172);
        this.borders[8] = SpriteLoader.getAnimation(262174);
        this.borders[9] = SpriteLoader.getAnimation(262175);
        this.texts = new String[10];
        this.kinds = new int[10];
        this.delays = new int[10];

        // An empty slot has a null text, kind -1 and no delay, the same state that clear restores.
        for (byte index = 0; index < this.texts.length; ++index) {
            this.texts[index] = null;
            this.kinds[index] = -1;
            this.delays[index] = 0;
        }

    }

    /**
     * True when slot 0 holds no message, either because its text is null or because its kind is
     * -1.
     */
    public final boolean isIdle() {
        if (this.texts[0] != null && this.kinds[0] != -1) {
            return false;
        }
        return true;
    }

    public final boolean isShowing() {
        if (this.dialog != null) {
            return true;
        }
        return false;
    }

    /**
     * Puts the text in the first free slot; a full queue drops it. A null text is stored as an
     * empty string, which marks the box as having no text once it is in slot 0.
     */
    public final void show(String text, int kind) {
        for (byte slot = 0; slot < this.texts.length; ++slot) {
            if (this.texts[slot] == null) {
                if (text == null) {
                    text = "";
                }
                // The flag follows slot 0, the message on screen.
                if (slot == 0) {
                    this.hasText = !text.equals("");
                }

                this.texts[slot] = text;
                this.kinds[slot] = kind;
                this.delays[slot] = 0;
                if (slot != 0) {
                    return;
                }

                if (kind != 6 && kind != 9) {
                    return;
                }
                break;
            }
        }

    }

    /**
     * Drops the dialog and empties every slot; timer and closing keep their values.
     */
    public final void clear() {
        this.dialog = null;

        for (byte index = 0; index < this.texts.length; ++index) {
            this.texts[index] = null;
            this.kinds[index] = -1;
            this.delays[index] = 0;
        }

    }

    public final void handlePointer(int code, int type) {
        if (this.isShowing()) {
            this.dialog.handleKey(code, type);
        }

    }

    /**
     * Keys 1 and 15, or flag bit 16, step to the next message. Key 14 first empties slots 1 to 9,
     * so that step closes the current message and nothing follows.
     */
    public final void handleKey(int key, int flags) {
        if (key == 1 || key == 15 || (flags & 16) != 0) {
            this.advanceQueue();
        } else if (key == 14) {
            for (byte index = 1; index < this.texts.length; ++index) {
                this.texts[index] = null;
                this.kinds[index] = -1;
                this.delays[index] = 0;
            }

            this.advanceQueue();
        }

    }

    /**
     * Only refreshes: while a message is pending it requests a repaint, and once timer is 0 it
     * adds soft key 15 (when GameState.activeState is 1) or key 1, plus key 14.
     */
    public final void dismissIfDone() {
        if (!this.isIdle()) {
            Screen.requestRepaint();
            if (this.timer == 0) {
                if (GameState.activeState == 1) {
                    Screen.addSoftKey(15, 0);
                } else {
                    Screen.addSoftKey(1, 0);
                }

                Screen.addSoftKey(14, 0);
            }
        }

    }

    private void advanceQueue() {
        if (this.delays[0] == 0 && this.timer == 0) {
            boolean sameGroup = false;
            // Two kinds form one group if they are equal or both lie in 3 to 5. E.g. kinds 3 and 5
            // swap the text in place, while kinds 2 and 3 make the box leave first.
            sameGroup = this.kinds[0] == this.kinds[1] ? true : (this.kinds[0] == 3 || this.kinds[0] == 4 || this.kinds[0] == 5) && (this.kinds[1] == 3 || this.kinds[1] == 4 || this.kinds[1] == 5 ? true : false);
            if (sameGroup) {
                // Moves slots 1 to 9 down by one, overwriting slot 0 and leaving slot 9 empty,
                // then opens the next text without a transition.
                for (byte slot = 1; slot < this.texts.length; ++slot) {
                    this.shiftEntry(slot, slot - 1);
                }

                this.openDialog();
            } else {
                // Starts the leaving transition: update counts up from 1 and removes the message
                // once the timer passes 300.
                this.timer = 1;
                this.closing = false;
                // A pending music restart becomes an active one as the box starts to leave.
                if (GameScreen2.musicRestartPending) {
                    GameScreen2.musicUpdatePending = true;
                    GameScreen2.musicRestartPending = false;
                    GameScreen2.musicRestart = true;
                }
            }

            this.dismissIfDone();
        }

    }

    private void shiftEntry(int from, int to) {
        this.texts[to] = this.texts[from];
        this.kinds[to] = this.kinds[from];
        this.delays[to] = this.delays[from];
        this.texts[from] = null;
        this.kinds[from] = -1;
        this.delays[from] = 0;
    }

    /**
     * Returns 2 when the last queued message has just been removed, otherwise 0. With no dialog
     * and a message waiting, it opens one with timer 300 and closing set, so the box counts down
     * as it comes in.
     */
    public final int update(int elapsed) {
        if (this.isShowing()) {
            this.dialog.update(elapsed);
            (new StringBuffer()).append("mCharacterInfoScreenTimer ").append(this.timer).toString();
            if (this.timer > 0) {
                // The step ranges from 20% extra at timer 300 to 80% less near 0, and is at least
                // 1. E.g. elapsed 50 gives a step of 60 at timer 300 and 15 at timer 30.
                int speedup = this.timer * 100 / 300 - 80;
                if (this.closing) {
                    this.timer -= Math.max(elapsed + speedup * elapsed / 100, 1);
                    if (this.timer < 0) {
                        this.timer = 0;
                    }

                    // The box is fully in, so the soft keys are registered now.
                    if (this.timer == 0) {
                        this.dismissIfDone();
                    }
                } else {
                    this.timer += Math.max(elapsed + speedup * elapsed / 100, 1);
                    if (this.timer > 300) {
                        this.dialog = null;
                        this.texts[0] = null;
                        this.kinds[0] = -1;

                        // Pulls the following messages down, stopping at the first empty slot.
                        for (int slot = 1; slot < this.texts.length && this.texts[slot] != null; ++slot) {
                            this.shiftEntry(slot, slot - 1);
                        }

                        if (this.kinds[0] == -1) {
                            return 2;
                        }

                        if (this.delays[0] > 0) {
                            Screen.requestRepaint();
                        }
                    }
                }
            } else if (this.delays[0] > 0) {
                this.delays[0] -= elapsed;
                if (this.delays[0] <= 0) {
                    this.delays[0] = 0;
                    this.advanceQueue();
                }
            }
        } else if (!this.isIdle()) {
            this.timer = 300;
            this.closing = true;
            this.openDialog();
        }

        return 0;
    }

    /**
     * Builds the Container for slot 0's text, so texts[0] must be non-null here.
     */
    private void openDialog() {
        this.dialog = new Container();
        if (this.texts[0].equals("")) {
            this.hasText = false;
        } else {
            this.hasText = true;
        }

        this.dialog.setGrid(1, 1, 1);
        this.dialog.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
        this.dialog.setAnchor(2);
        this.dialog.setCell(0, 1, this.texts[0], null, -1);
        this.boxHeight = Screen.getHeight() - 16;
        this.boxHeight -= this.borders[4].getHeight();
        this.boxHeight = this.dialog.measureHeight(TEXT_WIDTH, this.boxHeight + (LINE_HEIGHT << 1));
        // The box height becomes 70% of the screen height, replacing the measured value; e.g. a
        // 320 px screen gives 224.
        this.boxHeight = Screen.getHeight() * 70 / 100;
        if (this.boxHeight > this.boxHeight + (LINE_HEIGHT << 1)) {
            this.boxHeight += LINE_HEIGHT << 1;
        }

        // The Container gets the full height. boxHeight then loses two LINE_HEIGHTs for the framed
        // area, e.g. 224 - 34 = 190, but never drops below one small-font line.
        this.dialog.setSize(TEXT_WIDTH, this.boxHeight);
        this.boxHeight -= LINE_HEIGHT << 1;
        if (this.boxHeight < GameScreen.smallFont.getHeight()) {
            this.boxHeight = GameScreen.smallFont.getHeight();
        }

        this.dialog.layout();
        Screen.requestRepaint();
        this.dismissIfDone();
    }

    /**
     * Draws only when the box is settled and has text: first a white area, then the tiled edges,
     * then the corners and the text.
     */
    public final void render(Graphics graphics) {
        if (this.dialog != null && !this.isIdle()) {
            int screenWidth = Screen.getWidth();
            int screenHeight = Screen.getHeight();
            if (this.timer == 0 && this.hasText) {
                graphics.setColor(16777215);
                graphics.fillRect(12, 16, TEXT_WIDTH, this.boxHeight);
                // The clip stops the top and bottom edge tiles at the box's right end; the bottom
                // row sits at 16 + boxHeight, so the clip includes its height.
                graphics.setClip(0, 0, 12 + TEXT_WIDTH, 16 + this.boxHeight + this.borders[4].getHeight());

                for (int x = 12; x < 12 + TEXT_WIDTH; x += this.borders[1].getWidth()) {
                    this.borders[1].draw(graphics, x, 16);
                    this.borders[4].draw(graphics, x, 16 + this.boxHeight);
                }

                // The side tiles are clipped where the bottom edge begins, so they do not run over
                // it.
                graphics.setClip(0, 0, 12 + TEXT_WIDTH + this.borders[7].getWidth(), 16 + this.boxHeight);

                for (int y = 16; y < 16 + this.boxHeight; y += this.borders[6].getHeight()) {
                    this.borders[6].draw(graphics, 12, y);
                    this.borders[7].draw(graphics, 12 + TEXT_WIDTH, y);
                }

                // The corners go last, with the clip removed, so they cover the ends of the edge
                // tiles.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.borders[0].draw(graphics, 12, 16);
                this.borders[2].draw(graphics, 12 + TEXT_WIDTH, 16);
                this.borders[3].draw(graphics, 12, 16 + this.boxHeight);
                this.borders[5].draw(graphics, 12 + TEXT_WIDTH, 16 + this.boxHeight);
                // The text is painted from one LINE_HEIGHT above the frame's top edge.
                this.dialog.paint(graphics, 12, 16 - LINE_HEIGHT);
            }
        }

    }
}
