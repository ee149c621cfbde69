/*
 * Runs the game as a full-screen canvas. Key events from the system thread are queued, and the run
 * loop drains the queue each frame, feeds the keys to the current menu and to GameScreen2, and
 * turns the code GameScreen2 returns into the next screen through successor. enter changes screens
 * in a fixed order: loading with a progress bar, back-link bookkeeping, building the menu from
 * MENUS, telling the game, then soft keys. paint draws the loading bar, a menu overlay or the
 * screen itself, then the soft-key bar.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the main loop, moves between the screens, builds the menus and
 * draws the soft keys. Screens: 23 intro, 24 logo, 0 main menu, 4 options, 8 and 9 language
 * lists, 10 game and map menu, 17 reset confirmation, 19 help, 25 score board, 26 and 27
 * adverts, 28-30 trial, 31 play, 39 world map.
 */
public final class DCDynamite extends Canvas implements Runnable {
    // A menu: its screen, then the grid type, item count and style, then one row per item: index,
    // text id, action (-1 none) and the screen it leads to (-1 stay, -3 back). Index -1 is the row
    // of any item not listed.
    private static final int[][][] MENUS = {
        {{0, 4, 12, 0}, {0, 0, -1, 30}, {1, 266, 2, 26}, {2, 260, 4, 39}, {4, 261, 5, 31}, {5, 266, 2, 27},
            {7, 262, -1, 4}, {8, 263, -1, 19}, {10, 264, -1, 25}, {11, 265, 3, -1}},
        {{4, 4, 8, 0}, {1, 267, 21, -1}, {4, 268, -1, 9}, {5, 269, 26, -1}, {6, 270, 27, -1}, {7, 271, -1, 17}},
        {{8, 4, 0, 0}, {-1, 0, 28, 0}},
        {{9, 4, 0, 0}, {-1, 0, 24, 4}},
        {{10, 4, 9, 0}, {0, 272, -1, -3}, {1, 273, 11, 31}, {2, 274, 19, 31}, {3, 275, -1, 39}, {5, 267, 12, -1},
            {8, 276, -1, 0}},
        {{17, 17, 1, 0}, {0, 279, 25, 4}},
        {{19, 1, 1, 0}, {0, 280, -1, -3}},
    };
    /**
     * Codes the soft keys send; input handles them itself instead of passing them to the menu.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private final GameScreen2 game;
    /**
     * Current screen; -1 until the first enter, and paint draws nothing then.
     */
    private int state = -1;
    /**
     * For each screen below 40, the screen back() returns to.
     */
    private final int[] backTo = new int[40];
    private Container menu;
    /**
     * The MENUS entry of the current menu, or null when the screen has none.
     */
    private int[][] rows;
    /**
     * -1 except while loading, when paint shows only the progress bar.
     */
    private int loadPercent = -1;
    /**
     * Filled by keyPressed and keyReleased on the event thread and emptied by frame, both while
     * holding the lock on keyCodes; keys beyond 32 in one frame are dropped.
     */
    private final int[] keyCodes = new int[32];
    private final int[] keyEvents = new int[32];
    // the keys taken from the queue for one frame
    private final int[] frameCodes = new int[32];
    private final int[] frameEvents = new int[32];
    private int keyCount;

    DCDynamite() {
        setFullScreenMode(true);
        Screen.init(this);
        Screen.loadTexts(0);
        TextRenderer small = null;
        TextRenderer large = null;
        TextRenderer tiny = null;
        TextRenderer body = null;
        // A renderer not yet built when an IOException is thrown reaches GameScreen2 as null.
        try {
            small = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x101010, -1);
            large = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x101010, -1);
            tiny = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x303030, -1);
            body = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x101010, -1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        game = new GameScreen2(this, small, large, tiny, body);
    }

    void setLanguage(int language) {
        Screen.language = language;
        // Menus already built keep the label strings they were given until they are built again.
        Screen.loadTexts(language);
    }

    public void run() {
        loadGroup(4);
        enter(23);
        long last = System.currentTimeMillis();
        while (!GameMidlet.midlet.quitRequested) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            if (GameMidlet.repaintRequested) {
                GameMidlet.repaintRequested = false;
                repaint();
                // Waits for paint to finish so drawing does not overlap the next frame's updates.
                serviceRepaints();
            }
            try {
                // Aims at 40 ms per frame and sleeps at least 5 ms; a frame that took 12 ms sleeps
                // 28.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        GameMidlet.midlet.notifyDestroyed();
    }

    private void frame(int dt) {
        int count;
        // Copies the queue under the lock, so input handling runs without holding it.
        synchronized (keyCodes) {
            count = keyCount;
            System.arraycopy(keyCodes, 0, frameCodes, 0, count);
            System.arraycopy(keyEvents, 0, frameEvents, 0, count);
            keyCount = 0;
        }
        int entered = state;
        // Once a key changes the screen, the rest of this frame's keys are dropped.
        for (int i = 0; i < count && state == entered; i++) {
            input(frameCodes[i], frameEvents[i]);
        }
        int code = game.handleKey(state, dt);
        // Codes -1 and 8 keep the screen; any other code moves on through successor, unless input
        // already changed the screen this frame.
        if (code != -1 && code != 8 && state == entered) {
            int next = successor(code);
            if (next != -1) {
                enter(next);
            }
        }
    }

    private void input(int code, int event) {
        if (code == LEFT_SOFT_KEY || code == RIGHT_SOFT_KEY) {
            if (event != 0) {
                return;
            }
            // Soft-key id 0 confirms the selected item as if it had been chosen, and id 5 goes
            // back; without a menu the id goes to the game as event 3.
            int id = Screen.getSoftKey(code == LEFT_SOFT_KEY ? 0 : 1);
            if (menu != null) {
                if (id == 0) {
                    int[] cell = {menu.getSelectedIndex(), -1};
                    choose(cell);
                } else if (id == 5) {
                    back();
                }
            } else if (id != -1) {
                game.handleKeyEvent(state, id, 3);
            }
            return;
        }
        // Other keys reach the game first, then the menu, and any activation from the menu is
        // handled at once.
        game.handleKeyEvent(state, code, event);
        if (menu != null) {
            menu.handleKey(code, event);
            int[] cell = menu.findCell(0);
            if (cell != null) {
                choose(cell);
            }
        }
    }

    private int[] row(int index) {
        for (int i = 1; i < rows.length; i++) {
            if (rows[i][0] == index) {
                return rows[i];
            }
        }
        // Falls back to the last row when it is a -1 catch-all, otherwise to the first item row.
        // Example: screen 8 lists only a catch-all, so every language item runs action 28 and
        // leads to screen 0.
        return rows[rows.length - 1][0] == -1 ? rows[rows.length - 1] : rows[1];
    }

    private void choose(int[] cell) {
        int[] chosen = row(cell[0]);
        // The row's action runs before navigation; a row that stays on the screen lets the game
        // apply the menu again with pass 2.
        if (chosen[2] != -1) {
            game.handleAction(chosen[2]);
        }
        if (chosen[3] == -3) {
            back();
        } else if (chosen[3] != -1) {
            enter(chosen[3]);
        } else {
            game.applyMenu(state, menu, 2);
        }
    }

    /**
     * Leaving the game menu re-arms the map (action 17) or resumes the level (action 16).
     */
    private void back() {
        if (state == 10) {
            game.handleAction(game.checkFlag(48) ? 17 : 16);
        }
        enter(backTo[state]);
    }

    private int successor(int code) {
        switch (state) {
            case 23:
                return 24;
            case 24:
                // The logo leads to the first language list when flag 40 is set and item 8 is
                // visible, otherwise to the main menu.
                return game.checkFlag(40) && game.isItemVisible(8) ? 8 : 0;
            case 31:
                // Play: code 6 opens the game menu, 16 enters play again, 9 or -2 opens the map,
                // and anything else opens the main menu. The map stays on -1 for other codes.
                return code == 6 ? 10 : code == 16 ? 31 : code == 9 || code == -2 ? 39 : 0;
            case 39:
                return code == -2 ? 31 : code == 7 || code == 6 ? 10 : -1;
            default:
                // On other screens -2 and -3 go back, and every other code returns to the main
                // menu.
                return code == -2 || code == -3 ? backTo[state] : 0;
        }
    }

    private void loadGroup(int group) {
        int steps = game.getStepCount(group);
        for (int i = 0; i < steps; i++) {
            game.loadStep(group, i);
            // Progress after each step: 4 steps show 25, 50, 75, then 100; 0 steps show nothing.
            showLoading(100 * (i + 1) / steps);
        }
    }

    private void showLoading(int percent) {
        loadPercent = percent;
        repaint();
        serviceRepaints();
    }

    private void enter(int next) {
        // Sees the old and the new screen before anything is unloaded.
        game.resetLevelView(state, next);
        // the game menu keeps the level's dialog sprites: its Level goals item draws the medal
        if (state == 31 && next != 10) {
            game.unloadStep(2);
        }
        // Leaving the logo frees group 4 and loads groups 3 and 0.
        if (state == 24) {
            game.unloadStep(4);
            loadGroup(3);
            loadGroup(0);
        }
        int steps = GameScreen2.getRepeatDelay(next);
        for (int i = 0; i < steps; i++) {
            game.runStep(next, i);
            // Play loads group 2 right after its step 8.
            if (next == 31 && i == 8) {
                loadGroup(2);
            }
            showLoading(100 * (i + 1) / steps);
        }
        loadPercent = -1;
        // Records the way back unless the current screen already leads back to next, so going back
        // does not make a loop. Example: 0 to 4 sets backTo[4] = 0, and 4 to 9 sets backTo[9] = 4.
        // Going back from 9 to 4 leaves backTo[4] at 0. A state of -1 is looked up in slot 0.
        if (next < 40 && backTo[state < 0 ? 0 : state] != next) {
            backTo[next] = state;
        }
        menu = build(next);
        // Called before state changes, so the game gets both the old and the new screen.
        game.changeState(state, next, menu);
        state = next;
        if (menu != null) {
            // Menu screens get the confirm id 0 and, on screens other than the main menu for which
            // isNonBlocking holds, the back id 5; the score board and trial screens without a menu
            // get only back.
            Screen.clearSoftKeys();
            Screen.addSoftKey(0, 0);
            if (state != 0 && GameScreen2.isNonBlocking(state)) {
                Screen.addSoftKey(5, 3);
            }
        } else if (state == 25 || state >= 28 && state <= 30) {
            Screen.clearSoftKeys();
            Screen.addSoftKey(5, 3);
        }
        GameMidlet.repaintRequested = true;
    }

    private Container build(int screen) {
        rows = null;
        for (int i = 0; i < MENUS.length; i++) {
            // The last entry whose header names the screen wins.
            if (MENUS[i][0][0] == screen) {
                rows = MENUS[i];
            }
        }
        if (rows == null) {
            return null;
        }
        Container c = new Container();
        game.addMenuItem(screen, c, rows[0][1], rows[0][2], rows[0][3]);
        c.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
        // The game applies the menu with pass 1 before the items are added and with pass 2 after.
        // Items for which labelFor returns null leave their slot empty, and catch-all rows add no
        // item.
        game.applyMenu(screen, c, 1);
        for (int i = 1; i < rows.length; i++) {
            if (rows[i][0] != -1) {
                String text = game.labelFor(screen, rows[i][1], rows[i][0]);
                if (text != null) {
                    game.addButton(screen, c, rows[i][0], 0, text, null, null, rows[i][2]);
                }
            }
        }
        game.applyMenu(screen, c, 2);
        game.layoutScreen(c);
        return c;
    }

    protected void paint(Graphics g) {
        // The loading bar replaces all other drawing.
        if (loadPercent >= 0) {
            game.drawLoading(g, loadPercent);
            return;
        }
        if (state == -1) {
            return;
        }
        if (menu != null) {
            game.paintOverlay(state, g, menu);
        } else {
            game.paintState(state, g);
        }
        // Resets the clip, which screen painting may have narrowed, before drawing the soft-key
        // bar.
        g.setClip(0, 0, getWidth(), getHeight());
        if (Screen.softKeyCount > 0) {
            int height = Screen.getSoftkeyHeight();
            g.setColor(0x202020);
            g.fillRect(0, getHeight() - height, getWidth(), height);
            g.setColor(0xffffff);
            g.setFont(Font.getDefaultFont());
            // Labels are text ids 310 plus the soft-key id; the right label is left out when its
            // id is -1.
            String left = Screen.getText(310 + Screen.getSoftKey(0));
            String right = Screen.getSoftKey(1) == -1 ? null : Screen.getText(310 + Screen.getSoftKey(1));
            if (left != null) {
                g.drawString(left, 3, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (right != null) {
                g.drawString(right, getWidth() - 3, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    private void queue(int code, int event) {
        synchronized (keyCodes) {
            // When the queue is full, new keys are dropped.
            if (keyCount < keyCodes.length) {
                keyCodes[keyCount] = code;
                keyEvents[keyCount++] = event;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        queue(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        queue(keyCode, 1);
    }

    protected void hideNotify() {
        game.setActive(true);
    }

    protected void showNotify() {
        game.setActive(false);
        game.requestRefresh();
    }
}
