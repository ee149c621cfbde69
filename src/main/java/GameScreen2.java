/*
 * Acts as the hub between the game's numbered screen states and the objects that serve them: the
 * gameplay screen, the world map (GameState), the board view and the action menu. For whichever
 * state number it is given, it routes the per-frame update (handleKey), painting (paintState,
 * paintOverlay), key events (handleKeyEvent), state changes (changeState) and staged loading
 * (getStepCount, loadStep, runStep, unloadStep) to the matching object. Player progress lives in
 * public static fields: arrays for 40 stages, unlocks, coins and hint flags. The constructor
 * initialises them, loadGameData fills them from the "gamedata" record, and handleKey writes them
 * back in the same field order when saveRequested is set. Settings go to a separate four-byte
 * "settings" record, and localised strings are cached by loadStrings, which runs again on every
 * language change. Menu-building callbacks pass through isAllowed, which drops items per screen
 * type.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every public static field is shared with other classes, and the constructor assigns all of the
 * progress fields, so building a second instance resets progress before loadGameData reads the
 * record again.
 */
public final class GameScreen2
{
    /**
     * Consumed by the next handleKey call. That call serialises progress to the "gamedata" record
     * unless cheats are on, and clears the flag in either case.
     */
    public static boolean saveRequested;

    /**
     * While set, each handleKey call pushes the current round score into the board view and
     * returns 8 until boardView.handleKey(1) reports false, and only then clears the flag.
     */
    public static boolean actionRequested;

    private DCDynamite host;

    private GameScreen gameScreen;

    /**
     * When true, runStep for state 31 loads level data in steps 8 to 17 and clears the flag at
     * step 17. It is set by changeState for states 0, 39 and 65536, by handleAction 19, and by
     * handleKey when the gameplay update returns 4.
     */
    private boolean resultPending;

    /**
     * Serves state 39: handleKey calls its update, runStep calls its setup, paintState draws its
     * map and sprites, and handleKeyEvent fills its key and digit masks.
     */
    private GameState worldMap;

    /**
     * Filled from text 93 by loadStrings, so it follows the current language.
     */
    public static String thousandsSeparator;

    public static String moneyFormat;

    /**
     * Set on entering state 39 and cleared on entering state 31. checkFlag(48) reports it, and
     * applyMenu uses it to strip items 1 to 3 from screen type 10.
     */
    private boolean menuOpen;
    /**
     * Created in loadStep(4, 0), advanced and drawn in state 23, and released and nulled in
     * unloadStep(4).
     */
    private Sprite introSprite;
    private Image logoImage;
    /**
     * Countdown in milliseconds for state 24. handleKey returns -2 once it drops below zero, and a
     * confirm key sets it to 0 to end the state on the next frame. Nothing in this class sets it
     * back to 5000.
     */
    private int timeoutMs = 5000;
    /**
     * The container last passed to changeState. handleAction reads selections and slider values
     * from it, so it must be set before those actions arrive.
     */
    private Container currentScreen;
    /**
     * Remembered so that a deferred music update in handleKey can pick the music for the state now
     * showing.
     */
    private int currentState;
    /**
     * Set by requestRefresh. The next handleKey call consumes it, defers a music update by one
     * frame and may return 6 for state 31.
     */
    private boolean refreshRequested;
    /**
     * The sound id last started by updateMusic. A value of -1 means nothing matches, which forces
     * the next updateMusic call to start playback again.
     */
    private int lastMusic = -1;
    /**
     * True only after the advert flow ends with a completed fetch (outcome 1). While it is true,
     * changeState and updateMusic leave the music alone for transitions that involve state 27.
     */
    private boolean returnFromAd;
    /**
     * Persisted as byte 3 of the settings record. isAllowed uses it to choose between menu items 1
     * and 5 of screen type 0 when adverts exist.
     */
    private boolean soundOn;
    /**
     * Compared with 27 in updateMusic to skip music changes when leaving the advert state.
     */
    private int previousState;
    /**
     * A value of -1 means no language has been chosen yet. checkFlag(40) then returns true and
     * isItemVisible keeps item 8. It is saved as a signed byte, so -1 survives a save and reload.
     */
    private int language = -1;
    // Key sequence that enables cheat mode
    private static final int[] keyCodeSequence = {55, 56, 55, 52};
    /**
     * Static, so once the sequence is entered it stays true for the rest of the run. It suppresses
     * saving in handleKey and enables key 57 on the map.
     */
    private static boolean cheatUnlocked = false;
    /**
     * Ring buffer with one slot per element of keyCodeSequence, holding the most recent actions.
     * It is allocated on the first recorded key press.
     */
    private int[] keyBuffer;
    /**
     * Counts the actions recorded. Each new action is written to slot keyIndex modulo the sequence
     * length, overwriting the oldest one.
     */
    private int keyIndex;
    /**
     * Notice built when the cheat sequence matches. paintOverlay draws it in state 0, and
     * handleKey disposes of it when overlayTimer runs out.
     */
    private Container overlay;
    /**
     * Milliseconds left for the overlay. It starts at 2000, handleKey subtracts each frame's dt,
     * and the overlay is disposed of at zero or below.
     */
    private int overlayTimer;

    /**
     * True when text 5, the "!.!"-separated link list read in runStep, exists. It gates menu items
     * 1 and 5 of screen type 0.
     */
    private boolean hasAds;

    /**
     * Recorded from the action menu's last non-zero result: true when that result was 4. When set,
     * labelFor shows text 18 for item 0 of group 3.
     */
    private boolean canUndo = false;

    /**
     * Serves states 25, 32 and 35, and also receives the round score when actionRequested is set.
     */
    private BoardView boardView;

    /**
     * Serves states 28 to 30, 33 and 34. checkFlag, loadStep and runStep also query it through
     * handleKey with different codes.
     */
    private TrialController actionMenu;

    /**
     * While false, handleKey asks for a repaint every frame. changeState clears it for states 0,
     * 4, 10 and 39.
     */
    public static boolean paused;

    /**
     * Result of actionMenu.handleKey(2), taken in loading step 0 of state 3. It decides whether
     * step 1 builds the action menu screens and is reported by checkFlag(41).
     */
    private boolean canContinue;

    /**
     * Result of boardView.handleKey(2), taken in loading step 2 of state 3. It decides whether
     * step 3 finishes the board view and is reported by checkFlag(43).
     */
    private boolean boardAvailable;

    /**
     * Set by requestExit. The next handleKey call clears it and returns 0 before any state is
     * updated.
     */
    private boolean exitRequested;

    /**
     * Created in the constructor and handed to GameScreen.setFonts, and later used by applyMenu
     * for screen types 7 and 8. It stays null if construction throws IOException.
     */
    private TextRenderer textFont;

    /**
     * Until loadStep(0, 0) sets it, state 0 has one more loading step than sprite set 1 has
     * frames.
     */
    private boolean stageStarted;

    public static boolean shopHintShown;

    public static boolean itemHintShown;

    /**
     * Index into the 40-entry stage arrays. It is the first byte of the save record and selects
     * the level that runStep loads outside endless mode.
     */
    public static byte currentStage;

    /**
     * When true, runStep loads GameTables.specialStage instead of currentStage. Actions 5 and 4
     * set and clear it.
     */
    public static boolean endlessMode;

    /**
     * One state byte per stage. The constructor and the reset action give stages 0 to 27 the value
     * 2, stages 28 to 39 the value 4, and stages 0 to 2 the value 3. isAllowed treats 3 or 1 as
     * the qualifying values for the bonus menus.
     */
    public static byte[] stageStates;

    /**
     * A negative value read from a save becomes 0. The map draws a stage's column meter when this
     * is at least 1 and the stage state is not 2.
     */
    public static byte[] stageFlags;

    public static byte[] stageStars;

    /**
     * One byte per entry of GameTables.specialItemLevels, where 1 marks an unlocked item. The map
     * draws icon item+1 for unlocked items and item+7 otherwise.
     */
    public static byte[] unlocks;

    /**
     * Recounted by loadGameData, which adds one for each unlock byte equal to 1. It relies on the
     * constructor having zeroed it first.
     */
    public static byte unlockCount;

    /**
     * Summed by totalScore. Only the constructor allocates it, and the reset action zeroes it in
     * place.
     */
    public static int[] stageScores;

    /**
     * After a load it is taken from stageFlags of the current stage. New and reset games set it to
     * 0.
     */
    public static int currentScore;

    public static int totalCoins;

    public static int bestScore;

    public static boolean healthHintShown;

    public static boolean mapSweepShown;

    /**
     * When set, the next handleKey call runs updateMusic for currentState and clears it. A refresh
     * sets it so the music update lands one frame later.
     */
    public static boolean musicUpdatePending;

    public static boolean musicRestartPending;

    /**
     * When set, updateMusic clears it and forgets lastMusic, which makes the same music start
     * again.
     */
    public static boolean musicRestart;

    public static boolean spareFlag;

    public static boolean inGameplay;

    /**
     * Filled by loadStrings. Only indices 0, 1, 4 and 5 are assigned, so entries 2 and 3 stay
     * null.
     */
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

    /**
     * Order matters here. The static progress arrays are allocated and given defaults before
     * loadGameData overwrites them from the saved record, and the language is settled (from text
     * 7, a single-entry language table, or the settings record, which wins) before loadStrings
     * reads texts in that language. canUndo starts out equal to actionMenu.enabled, because
     * (enabled ? 4 : 2) == 4 holds only when enabled is true.
     */
    public GameScreen2(DCDynamite host, TextRenderer small, TextRenderer large, TextRenderer tiny, TextRenderer body)
    {
        this.host = host;
        worldMap = new GameState();
        menuOpen = false;

        gameScreen = new GameScreen();
        saveRequested = false;
        actionRequested = false;
        currentStage = 0;
        endlessMode = false;
        stageStates = new byte[40];
        stageFlags = new byte[40];
        stageStars = new byte[40];

        stageScores = new int[40];

        unlocks = new byte[GameTables.specialItemLevels.length];
        unlockCount = 0;
        currentScore = 0;
        totalCoins = 0;

        for (byte stage = 0; stage < 40; stage++)
        {
            if (stage < 28)
            {
                stageStates[stage] = 2;
            }
            else
            {
                stageStates[stage] = 4;
            }

            stageScores[stage] = 0;
        }

        for (byte item = 0; item < unlocks.length; item++)
        {
            unlocks[item] = 0;
        }

        stageStates[0] = 3;
        for (byte stage = 1; stage <= 2; stage++)
        {
            stageStates[stage] = 3;
        }

        shopHintShown = false;
        itemHintShown = false;
        healthHintShown = false;
        mapSweepShown = false;
        // hasAds depends only on whether text 5 exists, not on its content.
        hasAds = Screen.getText(5) != null;
        boardView = Screen.createBoardView();
        this.actionMenu = Screen.createTrialController();
        canUndo = (this.actionMenu.enabled ? 4 : 2) == 4;
        try
        {
            textFont = new TextRenderer(Font.getFont(32, 0, 8), 0,
                    -1);
        }
        catch (IOException e)
        {
        }
        GameScreen.setFonts(small, large, tiny, body, textFont);
        loadGameData();
        lastMusic = -1;
        if (Screen.getText(7) != null)
        {
            this.language = Screen.getLanguage();
        }
        else if (Screen.getLanguageTable().length == 1)
        {
            this.language = 0;
        }
        byte settings[];

        // Bytes 0, 1 and 3 of the record are language, volume and sound flag, matching what
        // saveSettings writes. A stored language of -1 keeps the "not chosen" state.
        if ((settings = Screen.readRecord("settings")) != null)
        {
            this.language = settings[0];
            host.setLanguage(this.language);
            Screen.setVolume(settings[1]);
            this.soundOn = settings[3] == 1;
        }
        loadStrings();
        musicUpdatePending = false;
        musicRestartPending = false;
        musicRestart = false;
    }

    /**
     * Takes effect on the next handleKey call. Resetting lastMusic makes the deferred music update
     * restart playback even when the id has not changed.
     */
    public final void requestRefresh()
    {
        refreshRequested = true;
        lastMusic = -1;
    }

    /**
     * Runs one frame for state key with dt elapsed milliseconds and returns -1 to stay, or a code
     * the caller uses to change state. The steps run in a fixed order: a pending save, the pending
     * board action, the deferred music update, the repaint request, exit, refresh, the per-state
     * update, and finally the overlay timer. The ad states reuse dt as the argument to findCell.
     */
    public final int handleKey(int key, int dt)
    {
        if (saveRequested)
        {
            // Saving is skipped while cheatsEnabled() is true, which is whenever the key sequence
            // has been entered, but saveRequested is still cleared below so the request is dropped
            // rather than retried.
            if (!cheatsEnabled()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(
                        bytes);
                try
                {
                    out.writeByte(currentStage);
                    if (shopHintShown)
                    {
                        out.writeByte(1);
                    }
                    else
                    {
                        out.writeByte(0);
                    }
                    if (itemHintShown)
                    {
                        out.writeByte(1);
                    }
                    else
                    {
                        out.writeByte(0);
                    }
                    if (healthHintShown)
                    {
                        out.writeByte(1);
                    }
                    else
                    {
                        out.writeByte(0);
                    }
                    if (mapSweepShown)
                    {
                        out.writeByte(1);
                    }
                    else
                    {
                        out.writeByte(0);
                    }
                    out.writeInt(totalCoins);
                    byte stage = 0;
                    for (; stage < 40; stage++)
                    {
                        out.writeByte(stageStates[stage]);
                        out.writeByte(stageFlags[stage]);
                        out.writeByte(stageStars[stage]);
                        out.writeInt(stageScores[stage]);
                    }

                    for (stage = 0; stage < unlocks.length; stage++)
                    {
                        out.writeByte(unlocks[stage]);
                    }

                    out.writeByte(GameScreen.capacityLevel);
                    out.writeByte(GameScreen.difficulty);
                    out.writeByte(GameScreen.digRange);
                    out.writeInt(bestScore);
                    // If writing throws IOException nothing is stored, but the request is still
                    // cleared below.
                    out.close();
                    Screen.writeRecord("gamedata", bytes.toByteArray(),
                            0);
                }
                catch (IOException e)
                {
                }
            }
            saveRequested = false;
        }
        if (actionRequested)
        {
            // The board view sees a single-element score array built from the current round score.
            int scores[] = { gameScreen.getRoundScore() };
            BoardView.sizes[2] = 0;
            BoardView.sizes[4] = boardView.compute(0, scores);
            // Returning 8 here leaves actionRequested set, so this step repeats next frame until
            // handleKey(1) returns false.
            if (boardView.handleKey(1))
                return 8;
            actionRequested = false;
        }
        if (musicUpdatePending)
        {
            updateMusic(currentState);
            musicUpdatePending = false;
        }
        if (!paused)
            GameMidlet.repaintRequested = true;

        if (exitRequested)
        {
            exitRequested = false;
            return 0;
        }
        // After a refresh the music update is deferred to the next frame through
        // musicUpdatePending. A key of 31 returns 6 only when the HUD is in none of the busy states
        // and no message or menu is pending.
        if (refreshRequested)
        {
            refreshRequested = false;
            musicUpdatePending = true;
            if (gameScreen.getState() == 5 || gameScreen.inMenu || gameScreen.isMessageBusy()
                    || gameScreen.hasPendingMenu())
                musicRestartPending = true;
            if (key == 31 && gameScreen.getState() != 3 && gameScreen.getState() != 4 && gameScreen.getState() != 7
                    && gameScreen.getState() != 11 && !gameScreen.isMessageBusy() && !gameScreen.hasPendingMenu() &&
                    gameScreen.getState() != 5 && !gameScreen.inMenu && gameScreen.getState() != 14 && gameScreen.getState() != 12)
                return 6;
        }
        switch (key)
        {
        case 19:
        case 36:
        case 37:
        case 38:
            // States 19 and 36 to 38 only advance the artifact animation. Their key input goes to
            // gameScreen through handleKeyEvent.
            gameScreen.artifactAnimator.advance(dt);
            break;

        case 23:
            // A confirm key jumps the sprite to its last frame in handleKeyEvent, so the check
            // here ends the intro on the following frame.
            if (introSprite.isFinished())
            {
                return -2;
            }
            introSprite.update(dt);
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

        // Runs the advert flow. adIndex picks the container: 0 or above is an advert screen, -1
        // the splash screen, -2 the error screen. A container not yet shown becomes currentAd,
        // copies adIndex into linkIndex and gets onShow; later frames test for an activated cell.
        // Result 2 ends the flow at once, a completed background fetch gives 1, and any non-zero
        // result clears all AdManager screens and images.
        case 26:
        case 27:
        {
            GameMidlet.repaintRequested = true;
            int result = 0;
            AdManager.adTimer += dt;
            int outcome;
            // With no links at all, the flow ends immediately with outcome 2.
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
                if (AdManager.currentAd != null && AdManager.currentAd == container)
                {
                    if ((buttonAt = AdManager.currentAd.findCell(dt)) != null)
                    {
                        if (AdManager.linkIndex < 0)
                        {
                            // On the error screen an activated cell returns to the advert saved
                            // when a "nolink" entry was chosen. On the splash screen it ends the
                            // flow.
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
                                // A "nolink" entry switches to the error screen. Any other link
                                // starts one background fetch, and the loading flag stops a second
                                // thread from starting while one runs.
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
                    // Switching adIndex in handleKeyEvent lands here on the next frame, so the new
                    // screen is shown before it can be activated.
                    AdManager.linkIndex = AdManager.adIndex;
                    AdManager.currentAd = container;
                    container.onShow();
                }
                if (AdManager.loading && AdManager.fetchDone)
                {
                    result = 1;
                    AdManager.loading = false;
                }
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
                // makes changeState and updateMusic leave the music alone for state 27.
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
            // A non-zero result ends the menu. State 30 returns -3 and the other menu states
            // return -2.
            int result = actionMenu.update(dt);
            if (result != 0)
            {
                canUndo = result == 4;
                if (key == 30)
                    return -3;
                return -2;
            }
            break;
        }
        case 31:
        {
            // Gameplay results map to transition codes: 1 gives 6, 3 gives 10, 4 gives 16 and
            // marks a level reload as pending, and 2 gives 9 only when the gameplay state is 6 or
            // 7, otherwise -2.
            int result = gameScreen.update(dt);
            TextRenderer.setStyle(dt);
            if (result == 1)
            {
                return 6;
            }
            if (result == 2)
            {
                if (gameScreen.getState() != 7 && gameScreen.getState() != 6)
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
            // Map results map to codes: 2 gives -2, 1 gives 6 and 6 gives 7. Any other result
            // stays on the map.
            int result = worldMap.update(dt);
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
        // The overlay timer runs in every state, so the cheat notice expires even if the screen
        // changes.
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

    /**
     * Draws the frame for state. State 23 and 24 centre the intro sprite or logo on white (anchor
     * 3 is horizontal plus vertical centre), the board and menu states paint their container over
     * the background from clearScreen, and state 39 builds the scrolled world map by hand.
     */
    public final void paintState(int state, Graphics graphics)
    {
        int x;
        int offsetX;
        int offsetY;
        int y;
        int offset;
        switch (state)
        {
        case 23:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            introSprite.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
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
            // A negative linkIndex means the splash screen (-1) or the error screen (-2) is up,
            // and these are painted without arrows.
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
                offset = 0;
                // With more than one advert the content is shifted right by the arrow width plus
                // 5. The arrows bob by (adTimer / 120) % 5 pixels; at adTimer 1500 the shift is 12
                // % 5 = 2, so the left arrow sits at x 3 and the right arrow at width minus 3.
                // Anchors 6 and 10 are left and right edges, vertically centred.
                if (AdManager.adCount > 1)
                {
                    offset = AdManager.arrowRight.getWidth() + 5;
                }
                AdManager.currentAd.paint(graphics, offset, 0);
                if (AdManager.linkIndex > -1 && AdManager.adCount > 1)
                {
                    int shift = AdManager.adTimer / 120 % 5;
                    graphics.drawImage(AdManager.arrowLeft, 5 - shift, Screen.getHeight() / 2, 6);
                    graphics.drawImage(AdManager.arrowRight, Screen.getWidth() - 5 + shift, Screen.getHeight() / 2, 10);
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
            gameScreen.paint(graphics);
            return;
        case 39:
            // While activeState is -1 (set by action 17) the map draws nothing, which covers the
            // time its resources are being rebuilt.
            if (GameState.activeState != -1)
            {
                // The map origin is shifted left by scrollX and down by half the screen height
                // less scrollY, and every sprite below is placed at that origin plus its stage
                // rectangle.
                offsetX = -worldMap.scrollX;
                offsetY = Screen.getHeight() >> 1;
                offsetY -= worldMap.scrollY;
                // When half the map height is smaller than the screen, the screen is filled first
                // so uncovered areas are not left from the last frame.
                if (worldMap.map.getHeight() >> 1 < Screen.getHeight())
                {
                    graphics.setColor(5644810);
                    graphics.fillRect(0
                                      , 0
                                      , Screen.getWidth()
                                      , Screen.getHeight());
                }
                worldMap.map.draw(graphics, offsetX, offsetY);
                for (int stage = 0; stage < 40; stage++)
                {
                    x = worldMap.map.getRect(stage).x;
                    y = worldMap.map.getRect(stage).y;
                    worldMap.slotSprites[stage].draw(graphics, offsetX + x,
                            offsetY + y);
                    if ((stageFlags[stage] >= 1) && (stageStates[stage] != 2) && (worldMap.columnMeters[stage] != null))
                    {
                        worldMap.columnMeters[stage].draw(graphics, offsetX + x, offsetY + y);
                    }
                }

                // Item icons sit 60 pixels below the stage that carries the item.
                for (byte item = 0; item < GameTables.specialItemLevels.length; item++)
                {
                    x = worldMap.map.getRect(GameTables.specialItemLevels[item]).x;
                    y = worldMap.map.getRect(GameTables.specialItemLevels[item]).y;
                    if (unlocks[item] == 1)
                    {
                        worldMap.iconSprites[item + 1].draw(graphics, offsetX + x, offsetY + y + 60);
                    }
                    else
                    {
                        worldMap.iconSprites[item + 7].draw(graphics, offsetX + x, offsetY + y + 60);
                    }
                }
                x = worldMap.map.getRect(currentStage).x;
                y = worldMap.map.getRect(currentStage).y;
                // The cursor icon and the stage label appear only in map states 0 and 5. The texts
                // wait until stateTimer has run out.
                if (GameState.activeState == 0 || GameState.activeState == 5)
                {
                    worldMap.iconSprites[0].draw(graphics, offsetX + x, offsetY + y);
                    if (worldMap.stateTimer <= 0)
                    {
                        GameScreen.bodyFont.drawWrapped(graphics, worldMap.labels[currentStage]
                                                  ,
                                Screen.getWidth() >> 1,
                                4,
                                17, worldMap.margin);
                        GameScreen.bodyFont.drawString(graphics,
                                worldMap.statusText, Screen.getWidth() >> 1, Screen.getHeight()
                                        - (Screen.getHeight() >> 3), 33);
                    }
                }
                if (worldMap.popup != null)
                {
                    worldMap.popup.render(graphics);
                }
                worldMap.messageBox.render(graphics);
            }
            return;
        default:
            break;
        }
    }

    /**
     * Records a move from previous to state onto container. It adjusts the pause, menu and reload
     * flags, saves settings when leaving screen 4 or 10, and updates music. currentScreen and
     * currentState change last, so saveSettings and updateMusic still run while the old screen is
     * current.
     */
    public final void changeState(int previous, int state, Container container)
    {
        switch (state)
        {
        case 0:
            paused = false;
            if (previous == 27)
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
        // State 39 has no break and falls into the 65536 case, so entering the map also marks a
        // reload as pending.
        case 39:
            paused = false;
            menuOpen = true;
        case 65536:
            resultPending = true;
            break;
        default:
            break;
        }
        // Leaving screen 4 or 10 saves the settings.
        if (previous == 4 || previous == 10)
            saveSettings();
        previousState = previous;
        // Music is left alone only on a return from state 27 after a completed advert fetch.
        if (!returnFromAd || previous != 27)
        {
            updateMusic(state);
        }
        currentScreen = container;
        currentState = state;
    }

    /**
     * Routes a key event for screen type. event 0 is treated as a press, 1 as a release and 3 as a
     * pointer-style event whose key is a code rather than a key. confirm is true for a press
     * mapping to action 53, or for event 3 when Screen.getKeyType reports 0.
     */
    public final void handleKeyEvent(int type, int key, int event)
    {
        int action = Screen.keyToAction(key);
        boolean confirm = event == 0 && action == 53 || event == 3
                && Screen.getKeyType(key) == 0;
        switch (type)
        {
        case 0:
            // The cheat check runs only on presses in state 0 and only when text 16 exists.
            if (event == 0 && Screen.getText(16) != null)
            {
                if (keyBuffer == null)
                {
                    keyBuffer = new int[keyCodeSequence.length];
                }
                keyBuffer[keyIndex % keyCodeSequence.length]
                        = action;
                boolean mismatch = false;
                // Comparison starts at the oldest slot, (keyIndex + 1) modulo the length, and
                // wraps. After four presses a, b, c, d, keyIndex is 3, so the slots are checked in
                // the order 0, 1, 2, 3, that is a, b, c, d, against the sequence in order.
                for (int i = 0; i < keyCodeSequence.length && !mismatch; i++)
                {
                    if (keyBuffer[(keyIndex + i + 1) % keyCodeSequence.length] != keyCodeSequence[i])
                    {
                        mismatch = true;
                    }
                }

                if (!mismatch)
                {
                    cheatUnlocked = true;
                    // The notice is three quarters of the width and of the height less the
                    // soft-key bar, centred. On a 240 by 320 screen with a 40-pixel bar that is
                    // 180 by 200 at x 30, y 60.
                    int width = Screen.getWidth() - (Screen.getWidth() >> 2);
                    int height = Screen.getHeight() - (Screen.getHeight() >> 2) - Screen.getSoftkeyHeight();
                    int left = Screen.getWidth() - width >> 1;
                    int top = Screen.getHeight() - height >> 1;
                    overlayTimer = 2000;
                    overlay = new Container();
                    overlay.setGrid(1, 1, 3);
                    overlay.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
                    overlay.setCell(0, 1, Screen.getText(20), null, -1);
                    overlay.setPosition(1, 0);
                    overlay.setValue(4);
                    overlay.setBounds(left, top, width, height);
                }
                keyIndex++;
            }
            break;
        case 8:
            // Pressing action 50 or 56 opens the link in column 1 of the language-table row that
            // the current screen has selected.
            if (event == 0 && (action == 50 || action == 56))
            {
                int selected = currentScreen.getSelectedIndex();
                Screen.openLink(Screen.getLanguageTable()[selected][1]);
                return;
            }
            break;
        case 23:
            // A confirm on the intro jumps to its last frame and falls into the next case, where
            // the type == 24 test makes state 23 break instead of returning.
            if (confirm)
            {
                introSprite.setFrame(introSprite.getFrameCount() - 1);
            }
        case 24:
            if (type == 24 && confirm)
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
                    int adKey = 0;
                    if (event == 0)
                    {
                        adKey = Screen.keyToAction(key);
                    }
                    // Left (action 52) and right (action 54) cycle through the adverts with
                    // wrap-around, but only while an advert rather than the splash or error screen
                    // is up. The key is still forwarded to the current container afterwards.
                    if (AdManager.linkIndex >= 0)
                    {
                        if (adKey == 52)
                        {
                            AdManager.adIndex--;
                            if (AdManager.adIndex < 0)
                            {
                                AdManager.adIndex = AdManager.adScreens.length - 1;
                            }
                        }
                        else if (adKey == 54)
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
            gameScreen.keyEvent(key, event);
            return;
        case 39:
            if (worldMap.messageBox.isShowing())
                worldMap.messageBox.handlePointer(key, event);
            if (worldMap.popup != null)
            {
                worldMap.popup.handleKey(key, event);
                // Confirm, or event 3 with key 1, closes the popup after the popup has handled the
                // key.
                if (event == 0 && Screen.keyToAction(key) == 53 || event == 3
                        && key == 1)
                    worldMap.popup.close();
            }
            if (event == 0 || event == 1)
            {
                int bit = 0;
                // Directions and action 53 map to bits in keyMask: 52 is 1, 54 is 2, 50 is 4, 56
                // is 8 and 53 is 16. Presses set the bit and releases clear it. Other actions map
                // to 0 and leave the mask unchanged.
                switch (Screen.keyToAction(key))
                {
                case 56:
                    bit = 8;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 52:
                    bit = 1;
                    break;
                case 50:
                    bit = 4;
                    break;
                case 53:
                    bit = 16;
                    break;
                default:
                    break;
                }
                if (event == 0)
                {
                    worldMap.keyMask |= bit;
                    // Raw key codes 48 to 57 also set bit key minus 48 in digitMask; key 51, for
                    // example, sets 1 << 3, which is 8.
                    if (key >= 48 && key <= 57)
                        worldMap.digitMask |= 1 << key - 48;
                    if (cheatsEnabled() && GameState.activeState == 0)
                    {
                        // With cheats on in map state 0, key 57 sets every stage whose state is
                        // not 1 to 0 and gives it base sprite 0.
                        if (key == 57)
                        {
                            for (int i = 0; i < 40; i++)
                            {
                                if (stageStates[i] != 1)
                                {
                                    stageStates[i] = 0;
                                    worldMap.slotSprites[i] = worldMap.baseSprites[0];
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
                    worldMap.keyMask &= ~bit;
                    if (key >= 48 && key <= 57)
                    {
                        worldMap.digitMask &= ~(1 << (key - 48));
                        return;
                    }
                }
            }
            else if (event == 3)
            {
                worldMap.keyCode = key;
            }
            return;
        default:
            break;
        }
    }

    /**
     * Answers the menu framework's yes/no query for action. Actions 44 and 45 do not read a field;
     * they pass codes 3 and 5 to the action menu's handleKey and return its result. Unlisted
     * actions give false.
     */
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

    /**
     * Menu screens (container types 4 and 5) get a white backdrop, others the colour from
     * clearScreen. The cheat notice is drawn on top only in state 0, and the artifact animation
     * only in state 19.
     */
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
            gameScreen.artifactAnimator.render(graphics);
        }
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setColor(7582968);
        graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
    }

    /**
     * Applies a menu action. The listed negative actions do nothing, and six negative actions
     * choose a bonus stage, the same stages whose states isAllowed checks for types 65536 to
     * 65541. Positive actions handle language, volume, sound, endless mode, pause and reset of all
     * progress.
     */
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

        // Language selection here applies and saves only when the choice differs from the active
        // language. Action 28 applies it unconditionally.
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
            gameScreen.openPauseMenu();
            return;

        case 16:
            gameScreen.suspend();
            return;

        case 3:
            GameMidlet.midlet.quitRequested = true;
            return;

        case 2:
            soundOn = true;
            saveSettings();
            return;

        case 5:
            endlessMode = true;
            gameScreen.resetWarning(false);
            return;

        case 4:
            endlessMode = false;
            gameScreen.requestRefresh();
            return;

        case 14:
        case 15:
        case 22:
        case 23:
        case 25:
            // Resetting deletes the gamedata record through mode 1 with a null buffer, zeroes
            // every board cell over sizes[0] tables, 5 columns and sizes[1] rows, and then
            // restores the same defaults as the constructor. stageScores keeps its array and is
            // zeroed in place.
            Screen.writeRecord("gamedata", null, 1);
            for (int table = 0; table < BoardView.sizes[0]; table++)
            {
                for (int column = 0; column < 5; column++)
                {
                    for (int row = 0; row < BoardView.sizes[1]; row++)
                    {
                        BoardView.cells[table][column][row] = 0;
                    }
                }
            }

            BoardView.reset();

            currentStage = 0;
            endlessMode = false;
            shopHintShown = false;
            itemHintShown = false;
            healthHintShown = false;
            mapSweepShown = false;
            stageStates = new byte[40];
            stageFlags = new byte[40];
            stageStars = new byte[40];
            currentScore = 0;
            for (byte stage = 0; stage < 40; stage++)
            {
                if (stage < 28)
                    stageStates[stage] = 2;
                else
                {
                    stageStates[stage] = 4;
                }
                stageScores[stage] = 0;
            }
            for (byte item = 0; item < unlocks.length; item++)
            {
                unlocks[item] = 0;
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
        // Hides the map by setting activeState to -1 and keeps the previous state in queuedState.
        // needsReset tells the map to rebuild, and resetLevelView clears it.
        case 17:
            worldMap.needsReset = true;
            worldMap.queuedState = GameState.activeState;
            GameState.activeState = -1;
            worldMap.nextState = -1;
            return;

        case 18:
            gameScreen.requestState(7);
            return;

        case 12:
        case 13:
        case 20:
        case 21:
        {
            // Action 21 reads the volume from item 1 of the screen, and the other actions
            // read it from item 5.
            int item = action == 21 ? 1 : 5;
            Screen.setVolume(currentScreen.getValue(item));
            saveSettings();
            Screen.playSound(65539, 1);
        }
            return;

        // Actions 26 and 27 change the volume but do not call saveSettings.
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

    /**
     * Chooses the text for a menu item. Item 0 of group 0 comes from the action menu and items 3
     * and 9 of group 0 are hidden with null. Item 0 of group 3 switches to text 18 when canUndo is
     * set. A group2 of -2 hides item 3 of group 4 and item 6 of group 10. Everything else is
     * Screen.getText(group2).
     */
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

    /**
     * mode 0 does nothing, mode 1 sets fonts for screen types 7 and 8, and mode 2 loads values.
     * The volume slider is item 1 on type 4 and item 5 on type 10, the same items handleAction
     * reads back.
     */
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
            int volume = Screen.getVolume();
            switch (type)
            {
            case 4:
                currentScreen.setIndexValue(1, volume);
                break;

            case 10:
                currentScreen.setIndexValue(5, volume);
                if (menuOpen)
                {
                    currentScreen.removeItem(1);
                    currentScreen.removeItem(2);
                    currentScreen.removeItem(3);
                    currentScreen.setEnabled(false);
                }
                // gameScreen is assigned in the constructor, so this branch disables a type 10
                // screen in every call. During gameplay states 3 and 4 it also drops item 1.
                if (gameScreen != null)
                {
                    if (gameScreen.getState() == 3 || gameScreen.getState() == 4)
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
                gameScreen.artifactAnimator.reset();
                gameScreen.artifactAnimator.setActive(true);
                break;
            }
        }
    }

    /**
     * Items 8 and 9 are hidden when only one language exists. Item 8 is also hidden once a
     * language has been stored.
     */
    public final boolean isItemVisible(int index)
    {
        if (index == 8 || index == 9)
        {
            if (index == 8 && language != -1)
            {
                return false;
            }
            if (Screen.getLanguageTable().length == 1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for a release (event 1) of key 0 or 2.
     */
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

    /**
     * Returns how many loadStep calls a state needs. Example: if sprite set 1 has 10 frames, state
     * 0 takes 11 steps before stageStarted is set and 10 after it. State 4 adds two steps for the
     * intro sprite and the logo.
     */
    public final int getStepCount(int state)
    {
        switch (state)
        {
        case 0:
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
            return SpriteLoader.getFrameCount(0) + 2;

        }
        return 0;
    }

    /**
     * Performs one loading step. Parameters above the fixed steps map to frames with an offset:
     * state 0 preloads frame param - 1 and state 4 frame param - 2. For state 3 only params 0 to 3
     * do work, although getStepCount asks for 6.
     */
    public final void loadStep(int state, int param)
    {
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
                // Step 0 must precede step 1, and step 2 must precede step 3, because the later
                // steps read the flag the earlier one sets.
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
                introSprite = new Sprite(SpriteLoader.load(262186), false);
            }
            else if (param == 1)
            {
                // The logo is loaded once and kept until unloadStep(4) clears it.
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

    /**
     * State 4 frees the intro sprite and the logo, so loadStep(4, 0) must run again before state
     * 23 or 24 is drawn.
     */
    public final void unloadStep(int state)
    {
        switch (state)
        {
        case 4:
            introSprite.release();
            introSprite = null;
            logoImage = null;
            break;

        case 2:
            gameScreen.clearDialogs();
            break;
        }
    }

    /**
     * Returns a per-state repeat delay: 100 for the board, advert and menu states, 18 for
     * gameplay, 6 for the map and 0 otherwise.
     */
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

    /**
     * true stops the sound and forgets lastMusic, so the next updateMusic restarts it. false calls
     * the midlet's resume.
     */
    public final void setActive(boolean active)
    {
        if (active)
        {
            Screen.stopSound();
            lastMusic = -1;
        }
        else
        {
            GameMidlet.midlet.resume();
        }
    }

    /**
     * Runs one transition step of a state. In state 31 every step reaches gameScreen.enterScreen.
     * While a reload is pending, steps 8 to 17 load level chunks 0 to 9 and the flag is cleared at
     * step 17. A load failure is printed and the steps continue.
     */
    public final void runStep(int state, int step)
    {
        switch (state)
        {
        case 31:
            gameScreen.enterScreen(step);
            if (step >= 8 && resultPending)
            {
                try
                {
                    if (endlessMode) {
                        gameScreen.loadLevel(GameTables.specialStage, step - 8);
                    } else {
                        gameScreen.loadLevel(currentStage, step - 8);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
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
                // The advert block starts with a count byte, then four ints for each advert,
                // stored field-major as adSettings[field][index]. A short block leaves the array
                // partly filled after the swallowed IOException.
                byte block[] = Screen.loadBlock(131075);
                ByteArrayInputStream bytes = new ByteArrayInputStream(
                        block);
                DataInputStream in = new DataInputStream(bytes);
                try
                {
                    byte count = in.readByte();
                    AdManager.adSettings = new int[4][count];
                    for (int index = 0; index < count; index++)
                    {
                        for (int field = 0; field < 4; field++)
                        {
                            AdManager.adSettings[field][index] = in.readInt();
                        }
                    }

                    in.close();
                    bytes.close();
                }
                catch (IOException e)
                {
                }
                Screen.showMenu(34, 65660, null, 0);
                String links[];
                String linkText;
                if ((linkText = Screen.getText(5)) != null)
                {
                    // Count the "!.!"-separated link entries
                    int linkCount = 0;
                    // Counts entries. "a!.!b" counts 1, finds the separator at 1, moves to 4,
                    // counts 2 and stops when no further separator is found, giving 2. A trailing
                    // "a!.!" gives 1 because the position reaches the length, and an empty text
                    // gives 0.
                    for (int position = 0; position < linkText.length();)
                    {
                        linkCount++;
                        position = linkText.indexOf("!.!", position);
                        if (position == -1)
                        {
                            break;
                        }
                        position += "!.!".length();
                    }

                    links = new String[linkCount];
                    int start = 0;
                    String language = Screen.getText(65661);
                    for (int entry = 0; entry < linkCount; entry++)
                    {
                        int end = linkText.indexOf("!.!", start);
                        if (end == -1)
                        {
                            end = linkText.length();
                        }
                        // An empty entry between two separators becomes "nolink", while "none"
                        // becomes null. Other entries get the aid, clk, car and lng parameters
                        // appended where missing.
                        if (start < end)
                        {
                            String link;
                            if ("none".equals(link = linkText.substring(start, end)))
                            {
                                links[entry] = null;
                            }
                            else if ("nolink".equals(link))
                            {
                                links[entry] = "nolink";
                            }
                            else
                            {
                                if (link.indexOf("aid=") == -1)
                                {
                                    link = link + "&aid=4";
                                }
                                if (link.indexOf("clk=") == -1)
                                {
                                    link = link + "&clk=0";
                                }
                                if (link.indexOf("car=") == -1)
                                {
                                    link = link + "&car=" + Screen.getText(
                                            2);
                                }
                                if (link.indexOf("lng") == -1)
                                {
                                    link = link + "&lng=" + language;
                                }
                                links[entry] = link;
                            }
                        }
                        else
                        {
                            links[entry] = "nolink";
                        }
                        String property;
                        // A non-empty application property for this entry replaces the parsed
                        // link. Its trimmed value becomes null when it is "none" or equals text
                        // 25.
                        if ((property = Screen.readProperty("DCHOC-GMG-" + entry)) != null
                                && !property.equals(""))
                        {
                            property = property.trim();
                            if (property.equals("none") || property.equals(Screen.getText(25)))
                            {
                                property = null;
                            }
                            links[entry] = property;
                        }

                        start = end + "!.!".length();
                    }
                }
                else
                {
                    links = (new String[] { "none" });
                }
                // The settings rows are passed in the order 1, 3, 0, 2, not in storage order.
                AdManager.configure(AdManager.adSettings[1], AdManager.adSettings[3],
                        AdManager.adSettings[0], AdManager.adSettings[2], links, 34, 5);
                return;
            }
            break;

        case 38:
            return;

        case 39:
            worldMap.setup(step);
            break;
        default:
            break;
        }
    }

    /**
     * Releases the map's icon sprites (from the last index down), the map image and the message
     * box, then clears needsReset. Coming back from screen 10 keeps them, so the map shows again
     * without reloading.
     */
    public final void resetLevelView(int state, int previousState)
    {
        switch (state)
        {
        case 39:
            if (previousState != 10)
            {
                if (worldMap.iconSprites != null)
                {
                    int i = worldMap.iconSprites.length;
                    while (--i >= 0)
                    {
                        if (worldMap.iconSprites[i] != null)
                        {
                            worldMap.iconSprites[i].release();
                        }
                    }
                    worldMap.iconSprites = null;
                }
                if (worldMap.map != null)
                {
                    worldMap.map.release();
                    worldMap.map = null;
                }

                worldMap.messageBox = null;

                worldMap.needsReset = false;
            }
            break;

        default:
        }
    }

    /**
     * Turning on keeps a non-zero volume and raises 0 to 3. Turning off always sets the
     * volume to 0.
     */
    private static void setSoundMode(boolean enabled)
    {
        int volume = Screen.getVolume();

        if (enabled)
        {
            if (volume == 0)
            {
                volume = 3;
            }
        }
        else
            volume = 0;
        Screen.setVolume(volume);
    }

    /**
     * Picks the music for event, plays it only if it differs from lastMusic, and stops sound for
     * states it does not list. Every listed state, including every gameplay sub-state, currently
     * maps to the same id, 131072, so moving between listed states does not restart playback.
     */
    private void updateMusic(int event)
    {
        // Right after returning from an advert, music changes for the advert state are
        // skipped.
        if (returnFromAd && (event == 27 || previousState == 27))
        {
            return;
        }
        int music = -1;

        if (musicRestart)
        {
            musicRestart = false;
            lastMusic = -1;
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
            music = 131072;
            break;
        case 31:
            switch (gameScreen.getState())
            {
            case 3:
                music = 131072;
                break;
            default:
                music = 131072;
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
            music = 131072;
            break;
        default:
            break;
        }
        // playSound is called only when the music changes. Setting lastMusic to -1 forces the
        // next call to start it again.
        if (music == -1)
            Screen.stopSound();
        else if (music != lastMusic)
        {
            Screen.playSound(music, -1);
        }
        lastMusic = music;
    }

    /**
     * The settings record is 4 bytes: language, volume, an unused byte left at 0, and the
     * sound flag. The constructor reads indices 0, 1 and 3 back, so the positions must match.
     */
    private void saveSettings()
    {
        // Byte 2 is never assigned and stays 0.
        byte settings[] = new byte[4];

        settings[0] = (byte) language;
        settings[1] = (byte) Screen.getVolume();
        settings[3] = soundOn ? (byte) 1 : (byte) 0;

        Screen.writeRecord("settings", settings, 1);
    }

    /**
     * Reads the record in the order handleKey writes it. Negative stage states become 2 and
     * negative stage flags become 0. A record cut short throws IOException, which keeps the fields
     * read so far and leaves the rest at their constructor defaults.
     */
    private static void loadGameData()
    {
        byte record[];

        if ((record = Screen.readRecord("gamedata")) != null)
        {
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                currentStage = in.readByte();
                shopHintShown = in.readByte() == 1;
                itemHintShown = in.readByte() == 1;
                healthHintShown = in.readByte() == 1;
                mapSweepShown = in.readByte() == 1;

                totalCoins = in.readInt();

                for (byte stage = 0; stage < 40; stage++)
                {
                    stageStates[stage] = in.readByte();
                    if (stageStates[stage] < 0)
                    {
                        stageStates[stage] = 2;
                    }

                    stageFlags[stage] = in.readByte();
                    if (stageFlags[stage] < 0)
                    {
                        stageFlags[stage] = 0;
                    }

                    stageStars[stage] = in.readByte();
                    stageScores[stage] = in.readInt();
                }

                // unlockCount is only incremented here, so it is correct only because the
                // constructor zeroes it first.
                for (byte item = 0; item < unlocks.length; item++)
                {
                    unlocks[item] = in.readByte();
                    if (unlocks[item] == 1)
                    {
                        unlockCount++;
                    }
                }

                GameScreen.capacityLevel = in.readByte();
                GameScreen.difficulty = in.readByte();
                GameScreen.digRange = in.readByte();
                bestScore = in.readInt();

                currentScore = stageFlags[currentStage] >= 0 ? stageFlags[currentStage]
                        : 0;

                return;
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    public final void requestExit()
    {
        exitRequested = true;
    }

    /**
     * Container types 4 and 5 count as menus: they get a white backdrop and are sized to their
     * content and centred by layoutScreen.
     */
    private static boolean isMenuScreen(Container container)
    {
        return container.getType() == 4 || container.getType() == 5;
    }

    /**
     * Decides whether item index belongs on a screen of type. Unlisted types and indices give
     * true. Types 65536 to 65541 show item 5 only when stage 39, 25, 29, 26, 27 or 28 respectively
     * has state 3 or 1.
     */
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
            // The item 2 test on type 10 keeps this item off while the special stage is being
            // played.
            if (index == 2)
            {
                return GameScreen.getCurrentLevel() != GameTables.specialStage;
            }

            break;

        case 65536:
            if (index == 5)
            {
                return stageStates[39] == 3
                        || stageStates[39] == 1;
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
                        || stageStates[25] == 1;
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
                        || stageStates[29] == 1;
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
                        || stageStates[26] == 1;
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
                        || stageStates[27] == 1;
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
                        || stageStates[28] == 1;
            }
            break;
        }
        return true;
    }

    /**
     * Language screens 8 and 9 get one cell per language-table row, using column 0 as the label.
     * Their ids, 28 and 24, lead to the two language actions in handleAction. Type 17 forces grid
     * type 3; other types use gridType.
     */
    public final void addMenuItem(int type, Container container, int gridType, int items, int style)
    {
        String languages[][];
        if (type == 8 || type == 9)
        {
            languages = Screen.getLanguageTable();
            container.setGrid(gridType, languages.length, style);
            // Type 8 lists entries with id 28 and type 9 with id 24. There is one item for
            // each row of the language table.
            int id = type == 8 ? 28 : 24;

            for (int row = 0; row < languages.length; row++)
            {
                container.setCell(row, 0, languages[row][0], null, id);
            }

            return;
        }
        if (type == 17)
        {
            container.setGrid(3, items, style);
        }
        else
        {
            container.setGrid(gridType, items, style);
        }
    }

    public static void applyLabel(Container container, String s, Sprite sprite, int index)
    {
        // A sprite replaces the text, so the string is passed only when there is no sprite.
        // applyLabelImage below does the same for an image.
        container.setLabel(sprite == null ? s : null, sprite, index);
    }

    public static void applyLabelImage(Container container, String s, Image image, int index)
    {
        container.setLabelImage(image == null ? s : null, image, index);
    }

    public static void applyPosition(Container container, int right, int bottom)
    {
        container.setPosition(right, bottom);
    }

    /**
     * Skips items that isAllowed rejects. Button 1 of type 0 also gets per-frame delays of 300 ms,
     * with the fifth frame held for 1000 ms.
     */
    public final void addButton(int type, Container container, int index, int style,
             String text, Sprite sprite, Image images[], int id)
    {
        if (isAllowed(type, index))
        {
            if (sprite != null)
                container.setSpriteCell(index, style, text, sprite, id);
            else
                container.setCell(index, style, text, images, id);

            if (type == 0 && index == 1)
                container.setDelays(index, new int[]{300, 300, 300, 300, 1000, 300});
        }
    }

    public final void addDialog(int type, Container container,
                    int index,
                    String text, Sprite sprite, Image[] images,
                    String[] buttons, Sprite leftSprite, Image[] leftImages, int leftId)
    {
        if (isAllowed(type, index))
        {
            // The image form is used only when neither sprite is given. Otherwise the sprite form
            // is used, even with one sprite null.
            if ((sprite == null) && (leftSprite == null))
                container.addDialogImages(index, text, images, buttons, leftImages, leftId);
            else
                container.addDialogSprite(index, text, sprite, buttons, leftSprite, leftId);
        }
    }

    public final void addTextButton(int type, Container container, int index,
                    String text, Sprite sprite, Image[] images,
                    int normalColor, int selectedColor, int fontId)
    {
        if (isAllowed(type, index))
        {
            if (sprite != null)
                container.addTextSprite(index, text, sprite,
                                normalColor, selectedColor, fontId);
            else
                container.addTextImages(index, text, images, normalColor,
                            selectedColor, fontId);
        }
    }

    public static void applyValue(Container container, int value)
    {
        container.setValue(value);
    }

    /**
     * Non-menu screens fill the display. Menus measure themselves within the area above the soft
     * keys and are centred there; a 200 by 150 menu in a 240 by 280 area sits at x 20, y 65.
     */
    public final void layoutScreen(Container container)
    {
        int width = Screen.getWidth();
        int height = Screen.getHeight();
        int x = 0;
        int y = 0;
        if (isMenuScreen(container))
        {
            int areaWidth = Screen.getWidth();
            int areaHeight = Screen.getHeight() - Screen.getSoftkeyHeight();
            width = container.measureWidth(areaWidth);
            height = container.measureHeight(width, areaHeight);
            x = areaWidth - width >> 1;
            y = areaHeight - height >> 1;
        }
        container.setBounds(x, y, width, height);
    }

    /**
     * Returns false only for types 23, 24, 7 and 8.
     */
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

    /**
     * Draws a bar half the screen wide and max(height / 64, 5) high, centred, with a 2-pixel inset
     * for the fill. On 240 by 320 at 50 percent, the bar is 120 by 5 at x 60, y 157, and the fill
     * is 116 * 50 / 100 = 58 pixels wide and 1 high.
     */
    public final void drawLoading(Graphics g, int percentage)
    {
        int width = Screen.getWidth();
        int height = Screen.getHeight();
        g.setColor(12217416);
        g.fillRect(0, 0, width, height);
        Screen.clearSoftKeys();
        int barWidth = width >> 1;
        int barHeight = Math.max(height >> 6, 5);
        int barX = width - barWidth >> 1;
        int barY = height - barHeight >> 1;
        int fill = (barWidth - 4) * percentage / 100;
        g.setColor(0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0xffffff);
        g.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
    }

    /**
     * Adds the scores of all 40 stages with no clamp on the sum.
     */
    public static int totalScore()
    {
        int total = 0;
        for (byte i = 0; i < 40; i++)
        {
            total += stageScores[i];
        }
        return total;
    }

    /**
     * Rebuilds every cached string array from the current language. It is called from the
     * constructor and from each language change, and it asks gameScreen to refresh its menu when
     * gameScreen exists.
     */
    private void loadStrings()
    {
        levelInfoTexts = new String[6];
        levelInfoTexts[0] = Screen.getText(214);
        levelInfoTexts[1] = Screen.getText(215);
        levelInfoTexts[4] = Screen.getText(218);
        levelInfoTexts[5] = Screen.getText(219);
        helpLabels = new String[6];

        helpLabels[0] = Screen.getText(59);
        helpLabels[1] = Screen.getText(61);
        helpLabels[2] = Screen.getText(88);
        helpLabels[3] = Screen.getText(90);
        helpLabels[4] = Screen.getText(89);
        helpLabels[5] = Screen.getText(91);

        itemLabels = new String[GameTables.itemTextIds.length];

        for (byte item = 0; item < GameTables.itemTextIds.length; item++)
        {
            itemLabels[item] = Screen.getText(GameTables.itemTextIds[item]);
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

        thousandsSeparator = Screen.getText(93);
        moneyFormat = Screen.getText(94);

        if (gameScreen != null)
        {
            gameScreen.tickMenu();
        }
    }

    /**
     * Reflects only cheatUnlocked, which handleKeyEvent sets and nothing in this class clears.
     */
    public static boolean cheatsEnabled() {

        return cheatUnlocked;
    }

}
