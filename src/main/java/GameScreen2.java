import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
{
    public static boolean saveRequested;

    public static boolean actionRequested;

    private DCDynamite host;

    private GameScreen hud;

    private boolean resultPending;

    private GameState levelView;

    public static String primaryLink;

    public static String secondaryLink;

    private boolean menuOpen;
    private Sprite textBox;
    private Image logoImage;
    private int timeoutMs = 5000;
    private Container currentScreen;
    private int lastEvent;
    private boolean refreshRequested;
    private int lastBacklight = -1;
    private boolean returnFromAd;
    private boolean soundOn;
    private int lastCommand;
    private int language = -1;
    // Key sequence that enables cheat mode
    private static final int[] keyCodeSequence = {55, 56, 55, 52};
    private static boolean cheatUnlocked = false;
    private int[] keyBuffer;
    private int keyIndex;
    private Container overlay;
    private int overlayTimer;

    private boolean hasAds;

    private boolean canUndo = false;

    private BoardView boardView;

    private TrialController actionMenu;

    public static boolean paused;

    private boolean canContinue;

    private boolean boardAvailable;

    private boolean exitRequested;

    private TextRenderer textFont;

    private boolean stageStarted;

    public static boolean optionOne;

    public static boolean optionTwo;

    public static byte currentStage;

    public static boolean autoPlay;

    public static byte[] stageStates;

    public static byte[] stageFlags;

    public static byte[] stageStars;

    public static byte[] unlocks;

    public static byte unlockCount;

    public static int[] stageScores;

    public static int currentScore;

    public static int totalCoins;

    public static int bestScore;

    public static boolean optionThree;

    public static boolean optionFour;

    public static boolean stateChanged;

    public static boolean pendingJump;

    public static boolean debugFlag;

    public static boolean spareFlag;

    public static boolean inGameplay;

    public static String[] levelInfoTexts;

    public static String[] helpLabels;

    public static String[] itemLabels;

    public static String[] messageLabels;

    public static String titleLabel;

    public static String[] buttonLabels;

    public static String[] hintLabels;

    public static String footerLabel;

    public static String subtitleLabel;

    public static String[] optionLabels;

    public GameScreen2(DCDynamite host, TextRenderer font1, TextRenderer font2, TextRenderer font3, TextRenderer font4)
    {
        this.host = host;
        levelView = new GameState();
        menuOpen = false;

        hud = new GameScreen();
        saveRequested = false;
        actionRequested = false;
        currentStage = 0;
        autoPlay = false;
        stageStates = new byte[40];
        stageFlags = new byte[40];
        stageStars = new byte[40];

        stageScores = new int[40];

        unlocks = new byte[GameTables.specialItemLevels.length];
        unlockCount = 0;
        currentScore = 0;
        totalCoins = 0;

        // Stages 0 to 27 start in state 2 and stages 28 to 39 start in state 4; stages 0 to 2 are
        // then set to state 3. The reset in handleAction repeats this pattern and has to stay the
        // same.
        for (byte y = 0; y < 40; y++)
        {
            if (y < 28)
            {
                stageStates[y] = 2;
            }
            else
            {
                stageStates[y] = 4;
            }

            stageScores[y] = 0;
        }

        for (byte y = 0; y < unlocks.length; y++)
        {
            unlocks[y] = 0;
        }

        stageStates[0] = 3;
        for (byte y = 1; y <= 2; y++)
        {
            stageStates[y] = 3;
        }

        optionOne = false;
        optionTwo = false;
        optionThree = false;
        optionFour = false;
        // The advert entries are available only when string 5 is present; isAllowed and runStep
        // both depend on this.
        hasAds = Screen.getText(5) != null;
        boardView = Screen.createBoardView();
        this.actionMenu = Screen.createTrialController();
        // A true value means the trial controller is enabled. The constructed 4/2 value only feeds
        // this comparison, and the same rule (result 4 means undo is allowed) is reapplied in
        // handleKey.
        canUndo = (this.actionMenu.enabled ? 4 : 2) == 4;
        try
        {
            // If the font cannot be built, textFont stays null and that null is passed to
            // GameScreen.setFonts and later to applyMenu.
            textFont = new TextRenderer(Font.getFont(32, 0, 8), 0,
                    -1);
        }
        catch (IOException ioexception)
        {
        }
        GameScreen.setFonts(font1, font2, font3, font4, textFont);
        loadGameData();
        lastBacklight = -1;
        if (Screen.getText(7) != null)
        {
            this.language = Screen.getLanguage();
        }
        else if (Screen.getLanguageTable().length == 1)
        {
            this.language = 0;
        }
        byte abyte0[];

        // Stored settings override the language chosen just above, so a saved language always wins
        // over the detected or single-table default.
        if ((abyte0 = Screen.readRecord("settings")) != null)
        {
            this.language = abyte0[0];
            host.setLanguage(this.language);
            Screen.setVolume(abyte0[1]);
            this.soundOn = abyte0[3] == 1;
        }
        loadStrings();
        stateChanged = false;
        pendingJump = false;
        debugFlag = false;
    }

    public final void requestRefresh()
    {
        refreshRequested = true;
        lastBacklight = -1;
    }

    /**
     * Runs once per frame for the active state key. A return of -1 means keep going; any other
     * value is a transition code for the caller. A pending save and a pending board action are
     * handled first, regardless of the key.
     */
    public final int handleKey(int key, int dt)
    {
        if (saveRequested)
        {
            // Saving is skipped while isRunning() is true, which is whenever the key sequence has
            // been entered, but saveRequested is still cleared below so the request is dropped
            // rather than retried.
            if (!cheatsEnabled()) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                // The save layout is a fixed sequence that loadGameData reads back in the same
                // order: stage byte, four option bytes, coin int, 40 records of three bytes plus
                // an int score, one byte per unlock, three GameScreen bytes, then the best score
                // int. Adding, removing or reordering a field here without the same change there
                // shifts every later read.
                DataOutputStream dataoutputstream = new DataOutputStream(
                        bytearrayoutputstream);
                try
                {
                    dataoutputstream.writeByte(currentStage);
                    if (optionOne)
                    {
                        dataoutputstream.writeByte(1);
                    }
                    else
                    {
                        dataoutputstream.writeByte(0);
                    }
                    if (optionTwo)
                    {
                        dataoutputstream.writeByte(1);
                    }
                    else
                    {
                        dataoutputstream.writeByte(0);
                    }
                    if (optionThree)
                    {
                        dataoutputstream.writeByte(1);
                    }
                    else
                    {
                        dataoutputstream.writeByte(0);
                    }
                    if (optionFour)
                    {
                        dataoutputstream.writeByte(1);
                    }
                    else
                    {
                        dataoutputstream.writeByte(0);
                    }
                    dataoutputstream.writeInt(totalCoins);
                    byte byte0 = 0;
                    // Each stage takes 7 bytes (three bytes and one int), so the 40 stages use 280
                    // bytes of the record.
                    for (; byte0 < 40; byte0++)
                    {
                        dataoutputstream.writeByte(stageStates[byte0]);
                        dataoutputstream.writeByte(stageFlags[byte0]);
                        dataoutputstream.writeByte(stageStars[byte0]);
                        dataoutputstream.writeInt(stageScores[byte0]);
                    }

                    for (byte0 = 0; byte0 < unlocks.length; byte0++)
                    {
                        dataoutputstream.writeByte(unlocks[byte0]);
                    }

                    dataoutputstream.writeByte(GameScreen.capacityLevel);
                    dataoutputstream.writeByte(GameScreen.difficulty);
                    dataoutputstream.writeByte(GameScreen.digRange);
                    dataoutputstream.writeInt(bestScore);
                    dataoutputstream.close();
                    Screen.writeRecord("gamedata", bytearrayoutputstream.toByteArray(),
                            0);
                }
                catch (IOException ioexception)
                {
                }
            }
            saveRequested = false;
        }
        if (actionRequested)
        {
            // The round score is placed in a one-element array because compute takes an array. Its
            // result goes into sizes[4] after sizes[2] is cleared.
            int ai[] = { hud.getRoundScore() };
            BoardView.sizes[2] = 0;
            BoardView.sizes[4] = boardView.compute(0, ai);
            // While the board still reports activity, the method returns 8 every frame and
            // actionRequested stays set, so the action is tried again on the next frame.
            if (boardView.handleKey(1))
                return 8;
            actionRequested = false;
        }
        if (stateChanged)
        {
            updateBacklight(lastEvent);
            stateChanged = false;
        }
        if (!paused)
            GameMidlet.repaintRequested = true;

        if (exitRequested)
        {
            exitRequested = false;
            return 0;
        }
        // After a refresh the backlight update is deferred to the next frame through pendingInput.
        // A key of 31 returns 6 only when the HUD is in none of the busy states and no message or
        // menu is pending.
        if (refreshRequested)
        {
            refreshRequested = false;
            stateChanged = true;
            if (hud.getState() == 5 || hud.inMenu || hud.isMessageBusy()
                    || hud.hasPendingMenu())
                pendingJump = true;
            if (key == 31 && hud.getState() != 3 && hud.getState() != 4 && hud.getState() != 7
                    && hud.getState() != 11 && !hud.isMessageBusy() && !hud.hasPendingMenu() &&
                    hud.getState() != 5 && !hud.inMenu && hud.getState() != 14 && hud.getState() != 12)
                return 6;
        }
        switch (key)
        {
        case 19:
        case 36:
        case 37:
        case 38:
            hud.messageBox.advance(dt);
            break;

        case 23:
            if (textBox.isFinished())
            {
                return -2;
            }
            textBox.update(dt);
            break;

        case 24:
            timeoutMs -= dt;
            if (timeoutMs < 0)
                return -2;
            break;

        case 25:
            if (boardView.update(dt) != 0)
                return -3;
            break;

        case 26:
        case 27:
        {
            GameMidlet.repaintRequested = true;
            int result = 0;
            // adTimer keeps growing while an advert is shown and drives the arrow animation in
            // paintState.
            AdManager.adTimer += dt;
            int outcome;
            // With no link entries the advert state ends immediately, with outcome 2.
            if (AdManager.linkUrls.length == 0)
                outcome = 2;
            else
            {
                Container container = null;
                if (AdManager.adIndex >= 0)
                    container = AdManager.adScreens[AdManager.adIndex];
                else if (AdManager.adIndex == -1)
                    container = AdManager.splashScreen;
                else if (AdManager.adIndex == -2)
                    container = AdManager.errorScreen;
                int[] buttonAt;
                // The first frame on a new container just makes it current and calls onShow. Taps
                // are only checked from the next frame on, when currentAd already matches.
                if (AdManager.currentAd != null && AdManager.currentAd == container)
                {
                    if ((buttonAt = AdManager.currentAd.findCell(dt)) != null)
                    {
                        // A negative linkIndex means the splash or error screen. A tap on the
                        // error screen (-2) returns to the advert saved before it; a tap on the
                        // splash closes the adverts.
                        if (AdManager.linkIndex < 0)
                        {
                            if (AdManager.linkIndex == -2)
                            {
                                AdManager.adIndex = AdManager.savedIndex;
                            }
                            else
                            {
                                result = 2;
                            }
                        }
                        else
                        {
                            if (buttonAt[1] == AdManager.targetId)
                            {
                                AdManager.currentLink = AdManager.linkUrls[AdManager.linkIndex];
                                // A "nolink" entry shows the error screen instead of starting a
                                // fetch. The loading flag makes sure only one fetch thread runs at
                                // a time.
                                if (AdManager.currentLink.equals("nolink"))
                                {
                                    AdManager.savedIndex = AdManager.linkIndex;
                                    AdManager.adIndex = -2;
                                }
                                else if (!AdManager.loading)
                                {
                                    AdManager.loading = true;
                                    new Thread(new AdManager()).start();
                                }
                            }
                            else
                            {
                                result = 2;
                            }
                        }
                    }
                }
                else
                {
                    AdManager.linkIndex = AdManager.adIndex;
                    AdManager.currentAd = container;
                    container.onShow();
                }
                // A finished fetch ends the advert state with result 1, which later sets
                // returnFromAd.
                if (AdManager.loading && AdManager.fetchDone)
                {
                    result = 1;
                    AdManager.loading = false;
                }
                // On any ending result all advert screens and arrows are dropped, so the next
                // visit has to rebuild them through runStep state 27.
                if (result != 0)
                {
                    AdManager.linkIndex = 0;
                    AdManager.adIndex = 0;
                    Screen.clearSoftKeys();
                    AdManager.currentAd = null;
                    AdManager.adScreens = null;
                    AdManager.splashScreen = null;
                    AdManager.errorScreen = null;
                    AdManager.arrowLeft = null;
                    AdManager.arrowRight = null;
                }
                outcome = result;
            }
            if (outcome != 0)
            {
                // Only a completed fetch (outcome 1) counts as returning from an advert. This flag
                // makes changeState and updateBacklight leave the backlight alone for state 27.
                returnFromAd = outcome == 1;
                return -3;
            }
            break;
        }
        case 28:
        case 29:
        case 30:
        case 33:
        case 34:
        {
            int result = actionMenu.update(dt);
            if (result != 0)
            {
                // As in the constructor, a controller result of 4 allows undo. Key 30 returns -3,
                // while the other keys that share this branch return -2.
                canUndo = result == 4;
                if (key == 30)
                    return -3;
                return -2;
            }
            break;
        }
        case 31:
        {
            int result = hud.update(dt);
            TextRenderer.setStyle(dt);
            if (result == 1)
            {
                return 6;
            }
            if (result == 2)
            {
                // A HUD result of 2 returns 9 only while the HUD is in state 6 or 7; otherwise it
                // returns -2.
                if (hud.getState() != 7 && hud.getState() != 6)
                    return -2;
                return 9;
            }
            if (result == 4)
            {
                resultPending = true;
                return 16;
            }
            if (result == 3)
            {
                return 10;
            }
            break;
        }
        case 32:
        case 35:
            if (boardView.update(dt) != 0)
                return -2;
            break;
        case 39:
        {
            int result = levelView.update(dt);
            TextRenderer.setStyle(dt);
            if (result == 2)
            {
                return -2;
            }
            if (result == 1)
            {
                return 6;
            }
            if (result == 6)
            {
                return 7;
            }
            break;
        }
        default:
            break;
        }
        // The overlay opened by the key sequence is disposed once its 2000 ms countdown runs out.
        if (overlayTimer > 0)
        {
            overlayTimer = overlayTimer - dt;
            if (overlayTimer <= 0)
            {
                if (overlay != null)
                {
                    overlay.dispose();
                    overlay = null;
                }
            }
        }
        return -1;
    }

    public final void paintState(int state, Graphics graphics)
    {
        int i;
        int offsetX;
        int offsetY;
        int k2;
        int off;
        switch (state)
        {
        case 23:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            textBox.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
            return;

        case 24:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            offsetX = Screen.getWidth() >> 1;
            offsetY = Screen.getHeight() >> 1;
            graphics.drawImage(logoImage, offsetX, offsetY, 3);
            return;
        case 25:
        case 32:
        case 35:
            clearScreen(graphics);
            if (boardView.content != null)
            {
                boardView.content.paint(graphics, 0, 0);
            }
            return;
        case 27:
        case 26:
            clearScreen(graphics);
            if (AdManager.linkIndex < 0)
            {
                if (AdManager.linkIndex == -1)
                    AdManager.splashScreen.paint(graphics, 0, 0);
                if (AdManager.linkIndex == -2)
                    AdManager.errorScreen.paint(graphics, 0, 0);
                return;
            }
            if (AdManager.currentAd != null)
            {
                off = 0;
                if (AdManager.adCount > 1)
                {
                    // With more than one advert the content is shifted right by the arrow width
                    // plus 5, which leaves room for the left arrow.
                    off = AdManager.arrowRight.getWidth() + 5;
                }
                AdManager.currentAd.paint(graphics, off, 0);
                if (AdManager.linkIndex > -1 && AdManager.adCount > 1)
                {
                    // The arrows move by 0 to 4 pixels, one step every 120 ms. For example,
                    // adTimer 1300 gives 1300/120 = 10, and 10 % 5 = 0.
                    int k3 = AdManager.adTimer / 120 % 5;
                    graphics.drawImage(AdManager.arrowLeft, 5 - k3, Screen.getHeight() / 2, 6);
                    graphics.drawImage(AdManager.arrowRight, Screen.getWidth() - 5 + k3, Screen.getHeight() / 2, 10);
                }
            }
            break;
        case 28:
        case 29:
        case 30:
        case 33:
        case 34:
            clearScreen(graphics);
            if (actionMenu.enabled && actionMenu.screen != null)
            {
                actionMenu.screen.paint(graphics, 0, 0);
            }
            return;
        case 31:
            hud.paint(graphics);
            return;
        case 39:
            GameState gamestate = levelView;
            // Mode -1 means the map has been unloaded (see handleAction 17), so nothing is drawn.
            if (GameState.activeState != -1)
            {
                offsetX = -gamestate.scrollX;
                offsetY = Screen.getHeight() >> 1;
                offsetY -= gamestate.scrollY;
                // When half the map height is smaller than the screen, the screen is filled first
                // so no area is left uncovered around the map.
                if (gamestate.map.getHeight() >> 1 < Screen.getHeight())
                {
                    graphics.setColor(5644810);
                    graphics.fillRect(0
                                      , 0
                                      , Screen.getWidth()
                                      , Screen.getHeight());
                }
                gamestate.map.draw(graphics, offsetX, offsetY);
                for (int byte0 = 0; byte0 < 40; byte0++)
                {
                    Rect sm = gamestate.map.getRect(byte0);
                    i = sm.x;
                    k2 = gamestate.map.getRect(byte0).y;
                    gamestate.slotSprites[byte0].draw(graphics, offsetX + i,
                            offsetY + k2);
                    // A stage gets an overlay only once its flag is at least 1 and it is not in
                    // state 2.
                    if ((stageFlags[byte0] >= 1) && (stageStates[byte0] != 2) && (gamestate.columnMeters[byte0] != null))
                    {
                        gamestate.columnMeters[byte0].draw(graphics, offsetX + i, offsetY + k2);
                    }
                }

                for (byte objectTypeID1 = 0; objectTypeID1 < GameTables.specialItemLevels.length; objectTypeID1++)
                {
                    Rect sm1 = gamestate.map.getRect(GameTables.specialItemLevels[objectTypeID1]);
                    i = sm1.x;
                    k2 = gamestate.map.getRect(
GameTables.specialItemLevels[objectTypeID1]).y;
                    if (unlocks[objectTypeID1] == 1)
                    {
                        // Icons 1 and up are for unlocked entries and icons 7 and up for locked
                        // ones, so the icon array must hold at least 7 plus the number of unlock
                        // entries.
                        gamestate.iconSprites[objectTypeID1 + 1].draw(graphics, offsetX + i, offsetY + k2 + 60);
                    }
                    else
                    {
                        gamestate.iconSprites[objectTypeID1 + 7].draw(graphics, offsetX + i, offsetY + k2 + 60);
                    }
                }
                i = gamestate.map.getRect(currentStage).x;
                k2 = gamestate.map.getRect(currentStage).y;
                if (GameState.activeState == 0 || GameState.activeState == 5)
                {
                    gamestate.iconSprites[0].draw(graphics, offsetX + i, offsetY + k2);
                    if (gamestate.stateTimer <= 0)
                    {
                        GameScreen.bodyFont.drawWrapped(graphics, gamestate.labels[currentStage]
                                                  ,
                                Screen.getWidth() >> 1,
                                4,
                                17, gamestate.margin);
                        GameScreen.bodyFont.drawString(graphics,
                                gamestate.statusText, Screen.getWidth() >> 1, Screen.getHeight()
                                        - (Screen.getHeight() >> 3), 33);
                    }
                }
                if (gamestate.popup != null)
                {
                    gamestate.popup.render(graphics);
                }
                gamestate.timeline.render(graphics);
            }
            return;
        default:
            break;
        }
    }

    /**
     * Records the screen and event now showing. Case 39 deliberately falls through into 65536 so
     * it also sets resultPending.
     */
    public final void changeState(int k, int state, Container container)
    {
        switch (state)
        {
        case 0:
            paused = false;
            if (k == 27)
                container.selectItem(5);
            resultPending = true;
            break;
        case 4:
        case 10:
            paused = false;
            break;
        case 31:
            menuOpen = false;
            break;
        case 39:
            paused = false;
            menuOpen = true;
        case 65536:
            resultPending = true;
            break;
        default:
            break;
        }
        // Leaving the screens with key 4 or 10 saves the settings.
        if (k == 4 || k == 10)
            saveSettings();
        lastCommand = k;
        if (!returnFromAd || k != 27)
        {
            updateBacklight(state);
        }
        currentScreen = container;
        lastEvent = state;
    }

    public final void handleKeyEvent(int type, int key, int event)
    {
        int k1 = Screen.keyToAction(key);
        // Confirm means either the action key with code 53 pressed, or a pointer event of key type
        // 0.
        boolean flag2 = event == 0 && k1 == 53 || event == 3
                && Screen.getKeyType(key) == 0;
        switch (type)
        {
        case 0:
            // A ring buffer holds the last N actions. After each write, the oldest-to-newest order
            // starting at keyIndex+1 is compared with keyCodeSequence. For example, with length 4
            // and keyIndex 7 the write goes to slot 3, and the check reads slots 0, 1, 2, 3.
            if (event == 0 && Screen.getText(16) != null)
            {
                if (keyBuffer == null)
                {
                    keyBuffer = new int[keyCodeSequence.length];
                }
                keyBuffer[keyIndex % keyCodeSequence.length]
                        = k1;
                boolean flag = false;
                for (int i = 0; i < keyCodeSequence.length && !flag; i++)
                {
                    if (keyBuffer[(keyIndex + i + 1) % keyCodeSequence.length] != keyCodeSequence[i])
                    {
                        flag = true;
                    }
                }

                if (!flag)
                {
                    cheatUnlocked = true;
                    // The overlay is three quarters of the screen size, centered, with the
                    // soft-key bar removed from the height.
                    int width = Screen.getWidth() - (Screen.getWidth() >> 2);
                    int height = Screen.getHeight() - (Screen.getHeight() >> 2) - Screen.getSoftkeyHeight();
                    int left = Screen.getWidth() - width >> 1;
                    int top = Screen.getHeight() - height >> 1;
                    overlayTimer = 2000;
                    overlay = new Container();
                    overlay.setGrid(1, 1, 3);
                    overlay.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
                    overlay.setCell(0, 1, Screen.getText(20), (Image[]) null, -1);
                    overlay.setPosition(1, 0);
                    overlay.setValue(4);
                    overlay.setBounds(left, top, width, height);
                }
                keyIndex++;
            }
            break;
        case 8:
            if (event == 0 && (k1 == 50 || k1 == 56))
            {
                int i1 = currentScreen.getSelectedIndex();
                Screen.openLink(Screen.getLanguageTable()[i1][1]);
                return;
            }
            break;
        // State 23 falls through into 24, but the type == 24 test stops the timeout skip from
        // running for 23.
        case 23:
            if (flag2)
            {
                textBox.setFrame(textBox.getFrameCount() - 1);
            }
        case 24:
            if (type == 24 && flag2)
            {
                timeoutMs = 0;
                return;
            }
            break;
        case 25:
        case 32:
        case 35:
            if (boardView.content != null)
            {
                boardView.content.handleKey(key, event);
            }
            return;
        case 26:
        case 27:
            if (AdManager.currentAd != null)
            {
                if (AdManager.adScreens != null)
                {
                    int i2 = 0;
                    if (event == 0)
                    {
                        i2 = Screen.keyToAction(key);
                    }
                    if (AdManager.linkIndex >= 0)
                    {
                        if (i2 == 52)
                        {
                            // Keys 52 and 54 step through the adverts and wrap around at both
                            // ends.
                            AdManager.adIndex--;
                            if (AdManager.adIndex < 0)
                            {
                                AdManager.adIndex = AdManager.adScreens.length - 1;
                            }
                        }
                        else if (i2 == 54)
                        {
                            AdManager.adIndex++;
                            if (AdManager.adIndex > AdManager.adScreens.length - 1)
                            {
                                AdManager.adIndex = 0;
                            }
                        }
                    }
                }
                AdManager.currentAd.handleKey(key, event);
            }
            return;
        case 28:
        case 29:
        case 30:
        case 33:
        case 34:
            if (actionMenu.enabled && !actionMenu.done)
            {
                Container c = actionMenu.screen;
                if (c != null)
                {
                    c.handleKey(key, event);
                }
                return;
            }
            return;
        case 31:
        case 36:
        case 37:
        case 38:
            hud.keyEvent(key, event);
            return;
        case 39:
            GameState gamestate = levelView;
            if (gamestate.timeline.isShowing())
                gamestate.timeline.handlePointer(key, event);
            if (gamestate.popup != null)
            {
                gamestate.popup.handleKey(key, event);
                if (event == 0 && Screen.keyToAction(key) == 53 || event == 3
                        && key == 1)
                    gamestate.popup.close();
            }
            if (event == 0 || event == 1)
            {
                int flag = 0;
                switch (Screen.keyToAction(key))
                {
                case 56:
                    flag = 8;
                    break;
                case 54:
                    flag = 2;
                    break;
                case 52:
                    flag = 1;
                    break;
                case 50:
                    flag = 4;
                    break;
                case 53:
                    flag = 16;
                    break;
                default:
                    break;
                }
                if (event == 0)
                {
                    // keyMask packs direction and confirm as bits: 1 = 52, 2 = 54, 4 = 50, 8 = 56,
                    // 16 = 53. digitMask holds one bit per key code from 48 to 57 while that key
                    // is down.
                    gamestate.keyMask |= flag;
                    if (key >= 48 && key <= 57)
                        gamestate.digitMask |= 1 << key - 48;
                    if (cheatsEnabled() && GameState.activeState == 0)
                    {
                        // While the key-sequence mode is on in map mode 0, key 57 sets every stage
                        // not in state 1 back to state 0 and its default tile.
                        if (key == 57)
                        {
                            for (int i = 0; i < 40; i++)
                            {
                                if (stageStates[i] != 1)
                                {
                                    stageStates[i] = 0;
                                    gamestate.slotSprites[i] = gamestate.baseSprites[0];
                                }
                            }
                        }
                        else if (key == 49)
                        {
                            return;
                        }
                    }
                }
                else
                {
                    gamestate.keyMask &= ~flag;
                    if (key >= 48 && key <= 57)
                    {
                        gamestate.digitMask &= ~(1 << (key - 48));
                        return;
                    }
                }
            }
            else if (event == 3)
            {
                gamestate.keyCode = key;
            }
            return;
        default:
            break;
        }
    }

    public final boolean checkFlag(int action)
    {
        switch (action)
        {
        case 65544:
            return true;

        case 40:
            if (language == -1)
                return true;
            return false;

        case 46:
            return false;

        case 47:
            return false;
        case 48:
            return menuOpen;
        case 41:
            return canContinue;

        case 42:
            return true;

        case 43:
            return boardAvailable;

        case 44:
            return actionMenu.handleKey(3);

        case 45:
            return actionMenu.handleKey(5);
        }
        return false;
    }

    public final void paintOverlay(int state, Graphics graphics, Container currentScreen)
    {
        if (isMenuScreen(currentScreen))
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        }
        else
        {
            clearScreen(graphics);
        }
        currentScreen.paint(graphics);
        if (state == 0 && overlay != null)
        {
            overlay.paint(graphics);
        }

        if (state == 19)
        {
            hud.messageBox.render(graphics);
        }
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setColor(7582968);
        graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
    }

    public final void handleAction(int action)
    {
        switch (action)
        {
        case -291:
        case -290:
        case -289:
        case -288:
        case -287:
        case -285:
        case -284:
        case -283:
        case -282:
        case -281:
        case -279:
        case -278:
        case -277:
        case -276:
        case -275:
        case -273:
        case -272:
        case -271:
        case -270:
        case -269:
        case -266:
        case -265:
        case -264:
        case -263:
        case -262:
        case -260:
        case -259:
        case -258:
        case -257:
        case -256:
            return;
        case -267:
            currentStage = 25;
            return;
        case -274:
            currentStage = 26;
            return;

        case -292:
            currentStage = 29;
            return;

        case -286:
            currentStage = 28;
            return;

        case -280:
            currentStage = 27;
            return;

        case -261:
            currentStage = 39;
            return;

        case 24:
            language = currentScreen.getSelectedIndex();
            if (language != Screen.getLanguage())
            {
                host.setLanguage(language);
                loadStrings();
                saveSettings();
                return;
            }
            break;

        case 11:
            hud.openPauseMenu();
            return;

        case 16:
            hud.suspend();
            return;

        case 3:
            GameMidlet.midlet.quitRequested = true;
            return;

        case 2:
            soundOn = true;
            saveSettings();
            return;

        case 5:
            autoPlay = true;
            hud.resetWarning(false);
            return;

        case 4:
            autoPlay = false;
            hud.requestRefresh();
            return;

        case 14:
        case 15:
        case 22:
        case 23:
        case 25:
            // A full reset deletes the save record and rebuilds every progress field the way the
            // constructor does. stageScores is cleared in place, not reallocated.
            Screen.writeRecord("gamedata", null, 1);
            for (int i = 0; i < BoardView.sizes[0]; i++)
            {
                for (int byte0 = 0; byte0 < 5; byte0++)
                {
                    for (int byte1 = 0; byte1 < BoardView.sizes[1]; byte1++)
                    {
                        BoardView.cells[i][byte0][byte1] = 0;
                    }
                }
            }

            BoardView.reset();

            currentStage = 0;
            autoPlay = false;
            optionOne = false;
            optionTwo = false;
            optionThree = false;
            optionFour = false;
            stageStates = new byte[40];
            stageFlags = new byte[40];
            stageStars = new byte[40];
            currentScore = 0;
            for (byte byte0 = 0; byte0 < 40; byte0++)
            {
                if (byte0 < 28)
                    stageStates[byte0] = 2;
                else
                {
                    stageStates[byte0] = 4;
                }
                stageScores[byte0] = 0;
            }
            for (byte byte1 = 0; byte1 < unlocks.length; byte1++)
            {
                unlocks[byte1] = 0;
            }

            unlockCount = 0;

            bestScore = 0;
            totalCoins = 0;
            stageStates[0] = 3;
            for (byte j = 1; j <= 2; j++)
            {
                stageStates[j] = 3;
            }
            return;
        case 17:
            levelView.needsReset = true;
            // The current mode is stored before it is set to -1, so the map stops painting and can
            // be restored later.
            levelView.queuedState = GameState.activeState;
            GameState.activeState = -1;
            levelView.nextState = -1;
            return;

        case 18:
            hud.requestState(7);
            return;

        case 12:
        case 13:
        case 20:
        case 21:
        {
            // Action 21 reads the backlight level from item 1 of the screen, and the other actions
            // read it from item 5.
            int j = action == 21 ? 1 : 5;
            Screen.setVolume(currentScreen.getValue(j));
            saveSettings();
            Screen.playSound(65539, 1);
        }
            return;

        case 26:
            setSoundMode(true);
            return;

        case 27:
            setSoundMode(false);
            return;

        case 28:
        {
            language = currentScreen.getSelectedIndex();
            host.setLanguage(language);
            loadStrings();
            saveSettings();
            return;
        }
        case 19:
            resultPending = true;
            break;
        default:
            break;
        }
    }

    public final String labelFor(int group1, int group2, int index)
    {
        switch (group1)
        {
        case 0:
            if (index == 0)
            {
                return actionMenu.getLabel();
            }
            else
            {
                if (index == 9)
                {
                    return null;
                }

                if (index == 3)
                    return null;
            }
            break;

        case 3:
            if (index == 0)
            {
                if (canUndo)
                    group2 = 18;
            }
            break;
        default:

            if (group2 == -2 && (group1 == 4 && index == 3 || group1 == 10
                    && index == 6))
            {
                return null;
            }
        }
        return Screen.getText(group2);
    }

    public final void applyMenu(int type, Container currentScreen, int mode)
    {
        if (mode == 0)
            return;

        if (mode == 1)
        {
            switch (type)
            {
            default:
                return;

            case 7:
                currentScreen.setFonts(null, textFont, textFont);

                break;

            case 8:
                currentScreen.setFonts(null, textFont, textFont);
                return;
            }
            return;
        }
        if (mode == 2)
        {
            int k = Screen.getVolume();
            switch (type)
            {
            case 4:
                currentScreen.setIndexValue(1, k);
                break;

            case 10:
                currentScreen.setIndexValue(5, k);
                if (menuOpen)
                {
                    currentScreen.removeItem(1);
                    currentScreen.removeItem(2);
                    currentScreen.removeItem(3);
                    currentScreen.setEnabled(false);
                }
                if (hud != null)
                {
                    if (hud.getState() == 3 || hud.getState() == 4)
                    {
                        currentScreen.removeItem(1);
                    }
                    currentScreen.setEnabled(false);
                }
                break;

            case 17:
            default:
                break;

            case 19:
                hud.messageBox.reset();
                hud.messageBox.setActive(true);
                break;
            }
        }
    }

    public final boolean isItemVisible(int index)
    {
        if (index == 8 || index == 9)
        {
            if (index == 8 && language != -1)
            {
                return false;
            }
            if ((Screen.getLanguageTable()).length == 1)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isFocusKey(int key, int event)
    {
        if (event == 1)
        {
            if (key == 0 || key == 2)
            {
                return true;
            }
        }
        return false;
    }

    public final int getStepCount(int state)
    {
        switch (state)
        {
        case 0:
            // Before the stage has started, one extra step (param 0) is added ahead of the frame
            // preloads; loadStep offsets the frame index by 1 to match.
            if (stageStarted)
            {
                return SpriteLoader.getFrameCount(1);
            }
            else
            {
                return SpriteLoader.getFrameCount(1) + 1;
            }

        case 2:
            return SpriteLoader.getFrameCount(2);

        case 3:
            return 6;

        case 4:
            // The two steps before the frame preloads load the text sprite and the logo; loadStep
            // offsets by 2 to match.
            return SpriteLoader.getFrameCount(0) + 2;

        }
        return 0;
    }

    public final void loadStep(int state, int param)
    {
        ("loadStateGroup group " + state + " step " + param).toString();

        switch (state)
        {
        case 0:
            if (param == 0)
            {
                if (!stageStarted)
                {
                    stageStarted = true;
                }
            }
            else
                SpriteLoader.preloadFrames(1, param - 1, 0);

            break;

        case 2:
            SpriteLoader.preloadFrames(2, param, GameScreen.getCurrentLevel());
            break;
        case 3:
            if (param == 0)
            {
                canContinue = actionMenu.handleKey(2);
            }
            else if (param == 1)
            {
                if (canContinue)
                {
                    actionMenu.buildScreens();
                }
            }
            else if (param == 2)
            {
                boardAvailable = boardView.handleKey(2);
            }
            else if (param == 3)
            {
                if (boardAvailable)
                {
                    boardView.finish();
                }
            }
            break;

        case 4:
            if (param == 0)
            {
                textBox = new Sprite(SpriteLoader.load(262186), false);
            }
            else if (param == 1)
            {
                if (logoImage == null)
                {
                    logoImage = Screen.loadImage(65537);
                }
            }
            else
            {
                SpriteLoader.preloadFrames(0, param - 2, 0);
            }
            break;

        }
    }

    public final void unloadStep(int state)
    {
        switch (state)
        {
        case 4:
            textBox.release();
            textBox = null;
            logoImage = null;
            break;

        case 2:
            hud.clearDialogs();
            break;
        }
    }

    public static int getRepeatDelay(int stateKey)
    {
        switch (stateKey)
        {
        default:
            return 0;

        case 25:
        case 26:
        case 27:
        case 30:
        case 38:
            return 100;

        case 31:
            return 18;

        case 39:
            return 6;
        }
    }

    public final void setActive(boolean active)
    {
        if (active)
        {
            Screen.stopSound();
            lastBacklight = -1;
        }
        else
        {
            GameMidlet.midlet.resume();
        }
    }

    public final void runStep(int state, int step)
    {
        switch (state)
        {
        case 31:
            hud.enterScreen(step);
            // From step 8 on the level is loaded in chunks numbered from 0. resultPending is
            // cleared after step 17, the ninth chunk, so a later entry does not load it again.
            if (step >= 8 && resultPending)
            {
                try
                {
                    if (autoPlay) {
                        hud.loadLevel(GameTables.specialStage, step - 8);
                    } else {
                        hud.loadLevel(currentStage, step - 8);
                    }
                }
                catch (IOException e3)
                {
                    e3.printStackTrace();
                }
                if (step >= 8 + 9)
                {
                    resultPending = false;
                }
            }
            break;
        case 30:
            if (step == 1)
            {
                actionMenu.handleKey(4);
                actionMenu.buildScreens();
                return;
            }
            break;

        case 25:
            if (step == 1)
            {
                boardView.handleKey(0);
                boardView.finish();
                return;
            }
            break;

        case 26:
            return;

        case 27:
            if (step == 1)
            {
                byte abyte0[] = Screen.loadBlock(131075);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                        abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                try
                {
                    // The block holds a count byte, then four ints per entry. They are stored by
                    // field index first, so adSettings[field][entry].
                    byte count = datainputstream.readByte();
                    int index = 0;
                    AdManager.adSettings = new int[4][count];
                    for (; index < count; index++)
                    {
                        int j1 = 0;
                        for (; j1 < 4; j1++)
                        {
                            AdManager.adSettings[j1][index] = datainputstream.readInt();
                        }
                    }

                    datainputstream.close();
                    bytearrayinputstream.close();
                }
                catch (IOException ioexception)
                {
                }
                Screen.showMenu(34, 65660, null, 0);
                String adlinks[];
                String s;
                if ((s = Screen.getText(5)) != null)
                {
                    // Count the "!.!"-separated link entries
                    int k = 0;
                    // The count is the number of separators plus one, but a trailing separator
                    // adds nothing. For example, "a!.!b" gives 2 and "a!.!" gives 1.
                    for (int i1 = 0; i1 < s.length();)
                    {
                        k++;
                        i1 = s.indexOf("!.!", i1);
                        if (i1 == -1)
                        {
                            break;
                        }
                        i1 += "!.!".length();
                    }

                    adlinks = new String[k];
                    int j1 = 0;
                    String s1 = Screen.getText(65661);
                    for (int l1 = 0; l1 < k; l1++)
                    {
                        int k1 = s.indexOf("!.!", j1);
                        if (k1 == -1)
                        {
                            k1 = s.length();
                        }
                        // An empty segment between two separators becomes "nolink".
                        if (j1 < k1)
                        {
                            String s2;
                            if ("none".equals(s2 = s.substring(j1, k1)))
                            {
                                adlinks[l1] = null;
                            }
                            else if ("nolink".equals(s2))
                            {
                                adlinks[l1] = "nolink";
                            }
                            else
                            {
                                // Missing query parameters are appended with defaults. The "lng"
                                // check has no "=", so any existing text containing "lng" stops it
                                // from being added.
                                if (s2.indexOf("aid=") == -1)
                                {
                                    s2 = s2 + "&aid=4";
                                }
                                if (s2.indexOf("clk=") == -1)
                                {
                                    s2 = s2 + "&clk=0";
                                }
                                if (s2.indexOf("car=") == -1)
                                {
                                    s2 = s2 + "&car=" + Screen.getText(
                                            2);
                                }
                                if (s2.indexOf("lng") == -1)
                                {
                                    s2 = s2 + "&lng=" + s1;
                                }
                                adlinks[l1] = s2;
                            }
                        }
                        else
                        {
                            adlinks[l1] = "nolink";
                        }
                        String s3;
                        // A non-empty application property for this index overrides the parsed
                        // entry. "none" or a value equal to string 25 turns it into null.
                        if ((s3 = Screen.readProperty("DCHOC-GMG-" + l1)) != null
                                && !s3.equals(""))
                        {
                            s3 = s3.trim();
                            if (s3.equals("none") || s3.equals(Screen.getText(25)))
                            {
                                s3 = null;
                            }
                            adlinks[l1] = s3;
                        }

                        j1 = k1 + "!.!".length();
                    }
                }
                else
                {
                    adlinks = (new String[] { "none" });
                }
                AdManager.configure(AdManager.adSettings[1], AdManager.adSettings[3],
                        AdManager.adSettings[0], AdManager.adSettings[2], adlinks, 34, 5);
                return;
            }
            break;

        case 38:
            return;

        case 39:
            levelView.setup(step);
            break;
        default:
            break;
        }
    }

    public final void resetLevelView(int state, int previousState)
    {
        switch (state)
        {
        case 39:
            if (previousState != 10)
            {
                GameState gamestate;
                if ((gamestate = levelView).iconSprites != null)
                {
                    int i = (gamestate.iconSprites).length;
                    // Counts down from the end so every icon is released before the array is
                    // dropped. Returning from state 10 keeps the map loaded.
                    while (--i >= 0)
                    {
                        if (gamestate.iconSprites[i] != null)
                        {
                            gamestate.iconSprites[i].release();
                        }
                    }
                    gamestate.iconSprites = null;
                }
                if (gamestate.map != null)
                {
                    gamestate.map.release();
                    gamestate.map = null;
                }

                gamestate.timeline = null;

                gamestate.needsReset = false;
            }
            break;

        default:
        }
    }

    /**
     * Turning on keeps a non-zero backlight level and raises 0 to 3. Turning off always sets the
     * level to 0.
     */
    private static void setSoundMode(boolean enabled)
    {
        int i = Screen.getVolume();

        if (enabled)
        {
            if (i == 0)
            {
                i = 0x3;
            }
        }
        else
            i = 0;
        Screen.setVolume(i);
    }

    private void updateBacklight(int event)
    {
        // Right after returning from an advert, backlight changes for the advert state are
        // skipped.
        if (returnFromAd && (event == 27 || lastCommand == 27))
        {
            return;
        }
        int i = -1;

        if (debugFlag)
        {
            debugFlag = false;
            lastBacklight = -1;
        }
        switch (event)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 22:
        case 24:
        case 25:
        case 35:
            i = 131072;
            break;
        case 31:
            switch (hud.getState())
            {
            case 3:
                i = 131072;
                break;
            default:
                i = 131072;
                break;
            }
            break;
        case 39:
        case 65536:
        case 65537:
        case 65538:
        case 65539:
        case 65540:
        case 65541:
            i = 131072;
            break;
        default:
            break;
        }
        // setMode is called only when the value changes. Setting lastBacklight to -1 forces the
        // next call to apply it again.
        if (i == -1)
            Screen.stopSound();
        else if (i != lastBacklight)
        {
            Screen.playSound(i, -1);
        }
        lastBacklight = i;
    }

    /**
     * The settings record is 4 bytes: language, backlight level, an unused byte left at 0, and the
     * sound flag. The constructor reads indices 0, 1 and 3 back, so the positions must match.
     */
    private void saveSettings()
    {
        byte abyte0[];

        (abyte0 = new byte[4])[0] = (byte) language;
        abyte0[1] = (byte) Screen.getVolume();
        abyte0[3] = soundOn ? (byte) 1 : (byte) 0;

        Screen.writeRecord("settings", abyte0, 1);
    }

    /**
     * Reads the record written in handleKey in exactly the same field order. If the record is
     * missing, the defaults set by the constructor stay in place; an IOException partway through
     * leaves the fields read so far in place and the rest at their defaults.
     */
    private static void loadGameData()
    {
        byte abyte0[];

        if ((abyte0 = Screen.readRecord("gamedata")) != null)
        {
            try
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(
                        bytearrayinputstream);
                currentStage = datainputstream.readByte();
                optionOne = datainputstream.readByte() == 1;
                optionTwo = datainputstream.readByte() == 1;
                optionThree = datainputstream.readByte() == 1;
                optionFour = datainputstream.readByte() == 1;

                totalCoins = datainputstream.readInt();

                for (byte byte0 = 0; byte0 < 40; byte0++)
                {
                    stageStates[byte0] = datainputstream.readByte();
                    // A negative stored state is replaced with 2, the value the constructor gives
                    // to stages below 28.
                    if (stageStates[byte0] < 0)
                    {
                        stageStates[byte0] = 2;
                    }

                    stageFlags[byte0] = datainputstream.readByte();
                    if (stageFlags[byte0] < 0)
                    {
                        stageFlags[byte0] = 0;
                    }

                    stageStars[byte0] = datainputstream.readByte();
                    stageScores[byte0] = datainputstream.readInt();
                }

                for (byte byte0 = 0; byte0 < unlocks.length; byte0++)
                {
                    unlocks[byte0] = datainputstream.readByte();
                    // unlockCount is only incremented here and never reset first, so it relies on
                    // this method running once, right after the constructor set it to 0.
                    if (unlocks[byte0] == 1)
                    {
                        unlockCount++;
                    }
                }

                GameScreen.capacityLevel = datainputstream.readByte();
                GameScreen.difficulty = datainputstream.readByte();
                GameScreen.digRange = datainputstream.readByte();
                bestScore = datainputstream.readInt();

                // currentStage comes straight from the record and indexes the 40-entry arrays with
                // no range check. stageFlags is already clamped to 0 or more above, so the
                // negative branch here never applies.
                currentScore = stageFlags[currentStage] >= 0 ? stageFlags[currentStage]
                        : 0;

                return;
            }
            catch (IOException ioexception)
            {
                return;
            }
        }
    }

    public final void requestExit()
    {
        exitRequested = true;
    }

    private static boolean isMenuScreen(Container container)
    {
        if ((container.getType() == 4 || container.getType() == 5))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isAllowed(int type, int index)
    {
        switch (type)
        {
        default:
            return true;
        case 0:
            if (index == 6)
            {
                return false;
            }
            if (index == 1)
            {
                return hasAds && !soundOn;
            }
            if (index == 5)
            {
                return hasAds && soundOn;
            }
            if (index == 0)
            {
                return actionMenu.getLabel() != null;
            }
            if (index == 9)
            {
                return false;
            }
            if (index == 3)
                return false;
            break;

        case 4:
            if (index == 0)
            {
                return false;
            }
            if (index == 1)
            {
                return true;
            }
            if (index == 2)
            {
                return false;
            }

            if (index == 4)
            {
                return Screen.getLanguageTable().length > 1;
            }
            if (index == 3)
                return false;
            break;

        case 10:
            if (index == 4)
            {
                return false;
            }
            if (index == 5)
            {
                return true;
            }
            if (index == 7)
                return false;
            if (index == 6)
                return false;
            if (index == 2)
            {
                return GameScreen.getCurrentLevel() != GameTables.specialStage;
            }

            break;

        case 65536:
            if (index == 5)
            {
                // Item 5 on these screens is shown only when the linked stage is in state 3 or 1.
                return stageStates[39] == 3
                        || stageStates[39] == 1 ? true : false;
            }

            if (index == 4 || index == 3)
            {
                return true;
            }

            if (index == 2)
            {
                return true;
            }
            break;

        case 65537:
            if (index == 3 || index == 4)
            {
                return true;
            }
            if (index == 5)
            {
                return stageStates[25] == 3
                        || stageStates[25] == 1 ? true : false;
            }
            break;
        case 65538:
            if (index == 0 || index == 1 || index == 2 || index == 3 || index == 4)
            {
                return true;
            }

            if (index == 5)
            {
                return stageStates[29] == 3
                        || stageStates[29] == 1 ? true : false;
            }
            break;
        case 65539:
            if (index == 3 || index == 4)
            {
                return true;
            }

            if (index == 5)
            {
                return stageStates[26] == 3
                        || stageStates[26] == 1 ? true : false;
            }
            break;

        case 65540:
            if (index == 3 || index == 4)
            {
                return true;
            }

            if (index == 5)
            {
                return stageStates[27] == 3
                        || stageStates[27] == 1 ? true : false;
            }
            break;

        case 65541:
            if (index == 0 || index == 1 || index == 2 || index == 3 || index == 4)
            {
                return true;
            }

            if (index == 5)
            {
                return stageStates[28] == 3
                        || stageStates[28] == 1 ? true : false;
            }
            break;
        }
        return true;
    }

    public final void addMenuItem(int type, Container m, int index, int index_transition, int direction)
    {
        String as[][];
        if (type == 8 || type == 9)
        {
            as = Screen.getLanguageTable();
            m.setGrid(index, as.length, direction);
            // Type 8 lists entries with style 28 and type 9 with style 24. There is one item for
            // each row of the level table.
            int l = type == 8 ? 28 : 24;

            for (int l1 = 0; l1 < as.length; l1++)
            {
                m.setCell(l1, 0, as[l1][0], (Image[]) null, l);
            }

            return;
        }
        if (type == 17)
        {
            m.setGrid(3, index_transition, direction);
        }
        else
        {
            m.setGrid(index, index_transition, direction);
        }
    }

    public static void applyLabel(Container container, String s, Sprite sprite, int index)
    {
        container.setLabel(sprite == null ? s : null, sprite, index);
    }

    public static void applyLabelImage(Container container, String s, Image image, int index)
    {
        String tmp = s;
        if (image != null)
        {
            tmp = null;
        }

        container.setLabelImage(tmp, image, index);
    }

    public static void applyPosition(Container container, int right, int bottom)
    {
        container.setPosition(right, bottom);
    }

    public final void addButton(int type, Container container, int index_buttons, int index_text,
             String tmp, Sprite spr, Image images[], int backColor)
    {
        if (isAllowed(type, index_buttons))
        {
            if (spr != null)
                container.setSpriteCell(index_buttons, index_text, tmp, spr, backColor);
            else
                container.setCell(index_buttons, index_text, tmp, images, backColor);

            if (type == 0 && index_buttons == 1)
                container.setDelays(index_buttons, new int[]{300, 300, 300, 300, 1000, 300});
        }
    }

    public final void addDialog(int type, Container cont,
                    int index_buttons,
                    String txtImageId, Sprite txtSprite, Image[] txtImage,
                    String[] buttons, Sprite leftSprite, Image[] leftImage, int leftImageId)
    {
        if (isAllowed(type, index_buttons))
        {
            if ((txtSprite == null) && (leftSprite == null))
                cont.addDialogImages(index_buttons, txtImageId, txtImage, buttons, leftImage, leftImageId);
            else
                cont.addDialogSprite(index_buttons, txtImageId, txtSprite, buttons, leftSprite, leftImageId);
        }
    }

    public final void addTextButton(int type, Container container, int index,
                    String txt, Sprite sprite, Image[] image,
                    int normalHashCode, int selectHashCode, int FontId)
    {
        if (isAllowed(type, index))
        {
            if (sprite != null)
                container.addTextSprite(index, txt, sprite,
                                normalHashCode, selectHashCode, FontId);
            else
                container.addTextImages(index, txt, image, normalHashCode,
                            selectHashCode, FontId);
        }
    }

    public static void applyValue(Container container, int value)
    {
        container.setValue(value);
    }

    public final void layoutScreen(Container container)
    {
        int i = Screen.getWidth();
        int j = Screen.getHeight();
        int k = 0;
        int l = 0;
        if (isMenuScreen(container))
        {
            int i1 = Screen.getWidth();
            int k1 = Screen.getHeight() - Screen.getSoftkeyHeight();
            i = container.measureWidth(i1);
            j = container.measureHeight(i, k1);
            // Menu screens are centered in the area above the soft keys; all other screens fill
            // the whole display.
            k = i1 - i >> 1;
            l = k1 - j >> 1;
        }
        container.setBounds(k, l, i, j);
    }

    public static boolean isNonBlocking(int type)
    {
        switch (type)
        {
        case 23:
        case 24:
        case 7:
        case 8:
            return false;

        default:
            return true;
        }
    }

    public final void drawLoading(Graphics g, int percentage)
    {
        int i = Screen.getWidth();
        int j = Screen.getHeight();
        g.setColor(12217416);
        g.fillRect(0, 0, i, j);
        ("load " + percentage).toString();
        Screen.clearSoftKeys();
        int barWidth = i >> 1;
        int barHeight = Math.max(j >> 6, 5);
        int barX = i - barWidth >> 1;
        int barY = j - barHeight >> 1;
        // The fill spans the inner width, with 2 pixels of border on each side. For example, a
        // 240-pixel screen gives a 120-pixel bar, and 50% gives (116 * 50) / 100 = 58.
        int fill = (barWidth - 4) * percentage / 100;
        g.setColor(0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0xffffff);
        g.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
    }

    public static int totalScore()
    {
        int total = 0;
        // This is the sum of all 40 stage scores; it is int arithmetic and is not clamped.
        for (byte i = 0; i < 40; i++)
        {
            total += stageScores[i];
        }
        return total;
    }

    private void loadStrings()
    {
        Screen.getText(92);

        levelInfoTexts = new String[6];
        levelInfoTexts[0] = Screen.getText(214);
        levelInfoTexts[1] = Screen.getText(215);
        levelInfoTexts[4] = Screen.getText(218);
        levelInfoTexts[5] = Screen.getText(219);
        Screen.getText(65632);
        helpLabels = new String[6];

        helpLabels[0] = Screen.getText(59);
        helpLabels[1] = Screen.getText(61);
        helpLabels[2] = Screen.getText(88);
        helpLabels[3] = Screen.getText(90);
        helpLabels[4] = Screen.getText(89);
        helpLabels[5] = Screen.getText(91);

        itemLabels = new String[GameTables.itemTextIds.length];

        for (byte byte3 = 0; byte3 < GameTables.itemTextIds.length; byte3++)
        {
            itemLabels[byte3] = Screen.getText(GameTables.itemTextIds[byte3]);
        }

        messageLabels = new String[17];
        messageLabels[0] = Screen.getText(65604);
        messageLabels[1] = Screen.getText(65605);
        messageLabels[2] = Screen.getText(65607);
        messageLabels[3] = Screen.getText(65608);
        messageLabels[4] = Screen.getText(65609);
        messageLabels[5] = Screen.getText(65610);
        messageLabels[6] = Screen.getText(65611);
        messageLabels[7] = Screen.getText(65612);
        messageLabels[8] = Screen.getText(65613);
        messageLabels[9] = Screen.getText(65614);
        messageLabels[10] = Screen.getText(65615);
        messageLabels[11] = Screen.getText(65616);
        messageLabels[12] = Screen.getText(65623);
        messageLabels[13] = Screen.getText(65624);
        messageLabels[14] = Screen.getText(65625);
        messageLabels[15] = Screen.getText(65626);
        messageLabels[16] = Screen.getText(65627);
        titleLabel = Screen.getText(65606);

        buttonLabels = new String[2];
        buttonLabels[0] = Screen.getText(85);
        buttonLabels[1] = Screen.getText(156);

        hintLabels = new String[9];
        hintLabels[0] = Screen.getText(143);
        hintLabels[1] = Screen.getText(144);
        hintLabels[2] = Screen.getText(145);
        hintLabels[3] = Screen.getText(146);
        hintLabels[4] = Screen.getText(147);
        hintLabels[5] = Screen.getText(148);
        hintLabels[6] = Screen.getText(149);
        hintLabels[7] = Screen.getText(150);
        hintLabels[8] = Screen.getText(151);

        footerLabel = Screen.getText(152);
        subtitleLabel = Screen.getText(153);

        optionLabels = new String[2];
        optionLabels[0] = Screen.getText(7);
        optionLabels[1] = Screen.getText(8);

        primaryLink = Screen.getText(93);
        secondaryLink = Screen.getText(94);

        if (hud != null)
        {
            hud.tickMenu();
        }
    }

    public static boolean cheatsEnabled() {

        // This becomes true only after the key sequence in handleKeyEvent is entered, and stays
        // true for the rest of the run.
        if (cheatUnlocked) return true;
        return false;
    }

}
