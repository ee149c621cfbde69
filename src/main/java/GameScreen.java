/*
 * Runs one level of a grid-based digging game and draws it on a MIDP Graphics target. A caller
 * first builds the subsystems with enterScreen steps 0 to 6 and the level with loadLevel phases 0
 * to 6, then calls update and paint every frame and passes key events to keyEvent. keyEvent turns
 * keys into a bitmask of held directions plus one pending command code, and handleButtons consumes
 * both inside update. update first applies any state queued by requestState, then runs the branch
 * for gameState, and paint draws the matching screen from the same fields. Score, the banner
 * message queue, level data and fonts are static and shared, and a non-zero update result tells
 * the caller to leave the screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * update and paint branch on gameState. State 1 is normal play and 2 is free camera scrolling.
 * States 3 and 4 run the ItemMenu in its modes 0 and 1, 5 and 6 come before play, and 7 is the
 * results screen. States 8 and 9 count the death delay up and back down, 10 plays the mystery box,
 * 12 and 14 wait on a dialog, 13 runs the tile reveal, and -1 paints black.
 */
public final class GameScreen {

    static {
        fullRepaint = false;
    }

    /**
     * capacityLevel is static, so constructing a screen resets the carry limit index that paint
     * looks up in GameTables.carryLimits for every later level, not only for this instance.
     */
    public GameScreen() {
        artifactAnimator = new ArtifactAnimator();
        capacityLevel = 0;
    }

    // Returns the current game state
    public final int getState() {
        return gameState;
    }

    // Ticks the onscreen item menu
    public final void tickMenu() {
        // itemBar only exists once enterScreen(0) has run, so this may safely be called earlier
        // and then does nothing.
        if (itemBar != null) {
            itemBar.tick();
        }
    }

    // Creates the subsystems and loads the sprites, one step per call
    public final void enterScreen(int id) {
        // The caller steps id from 0 to 6 across calls, one piece per call. The order matters:
        // step 6 calls initBorders on the MessageBox built in step 3. Both are skipped while
        // loading is set by suspend, so a resumed screen keeps its existing message box and
        // whatever it was showing.
        switch (id) {
            case 0:
                // The item list is created only on the first setup and then kept with its
                // contents; loadLevel phase 6 clears and refills it for each level.
                if (itemBar == null) {
                    itemBar = new ItemList();
                    return;
                }
                break;
            case 1:
                placedBomb = new Facing();
                return;
            case 2:
                shopMenu = new ItemMenu();
                return;
            case 3:
                if (!loading) {
                    messageSystem = new MessageBox();
                    return;
                }
                break;
            case 4:
                // CellEffects comes from getInstance rather than a constructor, so its per-level
                // state is cleared by the reset call in loadLevel phase 6, not here.
                cellEffects = CellEffects.getInstance();
                return;
            case 5:
                effectSystem = new EffectManager(0);
                return;
            case 6:
                arrowLeft = SpriteLoader.getAnimation(262231);
                arrowRight = SpriteLoader.getAnimation(262232);
                arrowUp = SpriteLoader.getAnimation(262233);
                arrowDown = SpriteLoader.getAnimation(262234);
                arrowLeftHold = SpriteLoader.getAnimation(262235);
                arrowRightHold = SpriteLoader.getAnimation(262236);
                arrowUpHold = SpriteLoader.getAnimation(262237);
                arrowDownHold = SpriteLoader.getAnimation(262238);
                // Clearing the held-arrow flags keeps paintScrollArrows from drawing the held
                // variants left over from an earlier session before any key is pressed.
                scrollingLeft = false;
                scrollingRight = false;
                scrollingUp = false;
                scrollingDown = false;
                if (!loading) {
                    messageSystem.initBorders();
                }
                aimMarker = SpriteLoader.getAnimation(262239);
                digMarker = SpriteLoader.getAnimation(262240);
                hudBackground = SpriteLoader.getAnimation(262295);
                healthBar = SpriteLoader.getAnimation(262241);
                healthFill = SpriteLoader.getAnimation(262242);
                // The health bar starts on frame 0; applyPenalty later plays it in a loop when
                // health falls under 15 percent, and loadLevel resets it again.
                healthBar.play(0, 0, true);
                milestoneOn = SpriteLoader.getAnimation(262319);
                milestoneOn.play(0, 1, false);
                milestoneOff = SpriteLoader.getAnimation(262318);
                milestoneOff.play(0, 1, false);
                scoreBar = SpriteLoader.getAnimation(262243);
                scoreFill = SpriteLoader.getAnimation(262244);
                scoreLossFill = SpriteLoader.getAnimation(262245);
                smallDigits = SpriteLoader.getAnimation(262246);
                greyDigits = SpriteLoader.getAnimation(262247);
                bigDigits = SpriteLoader.getAnimation(262248);
                // Setting lastGold to -1 makes the first HUD paint rebuild goldText from the
                // current gold count, because paint compares the two and rebuilds only on a
                // difference.
                goldText = "0";
                lastGold = -1;
                mysteryGood = SpriteLoader.getAnimation(262249);
                mysteryBad = SpriteLoader.getAnimation(262250);
                mysteryBanner = SpriteLoader.getAnimation(262251);
                mysteryBannerEnd = SpriteLoader.getAnimation(262252);
                targetSprite = SpriteLoader.getAnimation(262253);
                sparkleEffect = new Sprite(SpriteLoader.load(262254), false);
                flashEffect = new Sprite(SpriteLoader.load(262255), false);
                // Only entries 7 and 8 of resultIcons are used by update, paint and
                // fillResultStats: 7 is shown after a medal or a positive endless score, 8
                // otherwise. fillResultStats rewinds both to frame 0 before each results screen.
                resultIcons = new Sprite[] {
                    SpriteLoader.getAnimation(262256), SpriteLoader.getAnimation(262257), SpriteLoader.getAnimation(262258),
                    SpriteLoader.getAnimation(262259), SpriteLoader.getAnimation(262260), SpriteLoader.getAnimation(-1),
                    SpriteLoader.getAnimation(-1), SpriteLoader.getAnimation(262359), SpriteLoader.getAnimation(327757)
                };
                // specialSprites holds one sprite per medal level 1 to 3 and is indexed by
                // medalLevel - 1 in buildPauseMenu. clearDialogs drops the array, so this step has
                // to run again before another results screen with a medal is built.
                specialSprites = new Sprite[3];
                specialSprites[0] = new Sprite(SpriteLoader.load(262261), true);
                specialSprites[1] = new Sprite(SpriteLoader.load(-1), true);
                specialSprites[2] = new Sprite(SpriteLoader.load(-1), true);
                break;
            default:
                break;
        }
    }

    // Schedules a game state change for the next update
    public final void requestState(int state) {
        nextState = state;
        if (nextState == 7) {
            gameState = -1;
        }
    }

    // Fills the result table shown on the results screen
    private void fillResultStats() {
        // Columns 1 and 2 of each goalStats row are cleared here, so a value is never carried over
        // from an earlier call. Column 0 is the stat type and column 3 is the goal.
        for (byte b = 0; b < goalStats.length; b++) {
            goalStats[b][1] = 0;
            goalStats[b][2] = 0;
        }
        // medalLevel climbs through the three thresholds in order. With bronze 10000, silver
        // 20000, gold 30000 and a score of 25000 it ends at 2; a score below bronze leaves it at
        // 0.
        medalLevel = 0;
        if (score >= levelData.bronzeScore) {
            medalLevel = 1;
            if (score >= levelData.silverScore) {
                medalLevel = 2;
                if (score >= levelData.goldScore) {
                    medalLevel = 3;
                }
            }
        }
        // pointsValue, the formatted bronze score, is refreshed only on a scored level with no
        // medal, which is also the only case in which buildPauseMenu shows it.
        if (medalLevel <= 0 && !isTutorialLevel()) {
            pointsValue = GameTimer.formatNumber(levelData.bronzeScore, true);
        }
        resultIcons[7].setFrame(0);
        resultIcons[8].setFrame(0);
        // Each case writes a fixed row (goalStats[1] for type 1 and so on), which relies on
        // loadLevel putting stat type k into row k. Rows marked -1 fall through to default and are
        // skipped.
        for (byte b = 0; b < goalStats.length; b++) {
            switch (goalStats[b][0]) {
                case 0:
                    // Row 0 holds the endless score on the special stage and the level score
                    // elsewhere. The pause view (inMenu) writes column 1 and the final results
                    // write column 2, and buildPauseMenu reads the matching column.
                    if (isTutorialLevel()) {
                        if (inMenu) {
                            goalStats[0][1] = endlessScore;
                            break;
                        }
                        goalStats[0][2] = endlessScore;
                        break;
                    }
                    if (inMenu) {
                        goalStats[0][1] = score;
                        break;
                    }
                    goalStats[0][2] = score;
                    break;
                case 1:
                    // The deepest row reached goes in column 2 and is compared with the goal in
                    // column 3. Once the depth passes the goal, the text is capped at goal / goal:
                    // a max depth of 12 with a goal of 10 shows 10 / 10.
                    goalStats[1][2] = map.getMaxDepth();
                    if (goalStats[1][2] > goalStats[1][3]) {
                        depthValue = new StringBuffer().append(goalStats[1][3]).append(" / ").append(goalStats[1][3]).toString();
                        break;
                    }
                    depthValue = new StringBuffer().append(goalStats[1][2]).append(" / ").append(goalStats[1][3]).toString();
                    break;
                case 2:
                    // Counts targets whose third field is 1, meaning collected. With 5 targets of
                    // which 3 are collected, pagesValue reads 3 / 5, since column 3 was set to the
                    // target count by loadLevel.
                    for (byte b1 = 0; b1 < bonusTargets.length; b1++) {
                        if (bonusTargets[b1][2] == 1) {
                            goalStats[2][2]++;
                        }
                    }
                    pagesValue = new StringBuffer().append(goalStats[2][2]).append(" / ").append(goalStats[2][3]).toString();
                    break;
                case 3:
                    // Rows 3 and 4 store 1 in column 2 when the special item or the flag goal was
                    // reached; buildPauseMenu turns that into a yes or no label.
                    if (specialItemFound) {
                        goalStats[3][2] = 1;
                    }
                    break;
                case 4:
                    if (flagGoalReached) {
                        goalStats[4][2] = 1;
                    }
                    break;
                case 5:
                    goldValue = GameTimer.formatNumber(goalStats[5][1], true);
                    break;
                case 6:
                    rewardValue = GameTimer.formatNumber(goalStats[6][1], true);
                    break;
                default:
                    break;
            }
        }
        // scoreValue is taken from column 1 here. buildPauseMenu replaces it with column 2
        // whenever inMenu is false, so the final results show the final column.
        scoreValue = GameTimer.formatNumber(goalStats[0][1], true);
    }

    // Checks whether the level has a flag goal
    private boolean hasFlagStat(int type) {
        // Scans for stat type 4, which loadLevel assigns only when the level has a flag goal.
        // update and applyMove use the answer to pick the start position over the checkpoint, and
        // reason 66 over 63.
        for (byte b = 0; b < goalStats.length; b++) {
            if (goalStats[b][0] == 4) {
                return true;
            }
        }
        return false;
    }

    // Reveals hidden tiles one after another while the camera follows them
    private void tickReveal(int elapsed) {
        // A null revealTiles marks the first call of a sequence. That call collects the tiles,
        // aims the camera at the first one and returns. Later calls uncover one tile each time the
        // camera has stopped and the 200 ms pause has run out.
        if (revealTiles == null) {
            revealIndex = 0;
            revealDelay = 0;
            // The mystery reveal (state 13) picks 3 tiles and the shop reveal effect picks 12,
            // each found from the player's position.
            revealTiles = new int[gameState == 13 ? 3 : 12];
            for (byte b = 0; b < revealTiles.length; b++) {
                // Each tile found is revealed at once, so the next findTile skips it. All of
                // them are then hidden again so they can be revealed one by one.
                revealTiles[b] = map.findTile(gameState == 13, player.getTileX(), player.getTileY());
                map.reveal(revealTiles[b] % map.getColumns(), revealTiles[b] / map.getColumns(), 1, 1);
            }
            for (byte b = 0; b < revealTiles.length; b++) {
                map.hide(revealTiles[b] % map.getColumns(), revealTiles[b] / map.getColumns(), 1, 1);
            }
            // A first entry above -1 means at least one tile was found. The camera target centres
            // that tile and is clamped so the view stays inside the map. For example, tile 130 on
            // a 10-column map is column 0, row 13, so x = 0 - width / 2 is negative and clamps to
            // 0.
            if (revealTiles[0] > -1) {
                int x = revealTiles[revealIndex] % map.getColumns() * 28 - (Screen.getWidth() >> 1);
                int y = revealTiles[revealIndex] / map.getColumns() * 28 - (Screen.getHeight() >> 1);
                if (x < 0) {
                    x = 0;
                } else if (x > map.getPixelWidth() - Screen.getWidth()) {
                    x = map.getPixelWidth() - Screen.getWidth();
                }
                if (y < 0) {
                    y = 0;
                } else if (y > map.getPixelHeight() - Screen.getHeight()) {
                    y = map.getPixelHeight() - Screen.getHeight();
                }
                setCameraTarget(x, y);
                return;
            }
            // Nothing hidden was found: the shop effect ends at once, the mystery reveal goes back
            // to play, and no sequence plays.
            if (gameState == 13) {
                requestState(1);
            }
            shopMenu.effect = -1;
            revealTiles = null;
            return;
        }
        // revealDelay counts down the pause after each reveal. While it is still at or above 0 the
        // call ends there; an overshoot below 0 is zeroed and the rest of the step runs in the
        // same call.
        if (revealDelay > 0) {
            revealDelay -= elapsed;
            if (revealDelay >= 0) {
                return;
            }
            revealDelay = 0;
        }
        // revealIndex runs up to revealTiles.length + 1, which marks the return to the player. The
        // <= means the step at length is still taken. Setting length+1 before that step keeps the
        // index in range.
        if (revealIndex <= revealTiles.length) {
            // targetX and targetY are both -1 only once updateCamera has reached the target on
            // each axis, so a tile is uncovered only after the camera has arrived over it.
            if (targetX == -1 && targetY == -1) {
                int col = revealTiles[revealIndex] % map.getColumns();
                int row = revealTiles[revealIndex] / map.getColumns();
                map.reveal(col, row, 1, 1);
                revealDelay = 200;
                revealIndex++;
                // The sequence moves on to the next tile only while entries remain and are valid.
                // Otherwise the index jumps past the end and the camera heads back to the player,
                // and the closing branch below runs once it arrives there.
                if (revealIndex < revealTiles.length && revealTiles[revealIndex] > -1) {
                    int x = revealTiles[revealIndex] % map.getColumns() * 28 - (Screen.getWidth() >> 1);
                    int y = revealTiles[revealIndex] / map.getColumns() * 28 - (Screen.getHeight() >> 1);
                    if (x < 0) {
                        x = 0;
                    } else if (x > map.getPixelWidth() - Screen.getWidth()) {
                        x = map.getPixelWidth() - Screen.getWidth();
                    }
                    if (y < 0) {
                        y = 0;
                    } else if (y > map.getPixelHeight() - Screen.getHeight()) {
                        y = map.getPixelHeight() - Screen.getHeight();
                    }
                    setCameraTarget(x, y);
                    return;
                }
                revealIndex = revealTiles.length + 1;
                centerOnPlayer();
                return;
            }
            updateCamera(elapsed);
            return;
        }
        // The camera is back at the player. The mystery reveal returns to play; the shop effect is
        // cleared so that ItemMenu mode 2 falls back to mode 0; and revealTiles goes back to null
        // so the next sequence starts from scratch.
        if (targetX == -1 && targetY == -1) {
            if (gameState == 13) {
                requestState(1);
            } else {
                shopMenu.effect = -1;
                revealIndex = 0;
            }
            revealTiles = null;
            return;
        }
        updateCamera(elapsed);
    }

    // Main update; returns a non-zero code when the screen should be left
    public final int update(int elapsed) {
        // A queued state change uses the whole tick: the setup for the new state runs, gameState
        // is replaced, input is dropped and 0 is returned without advancing game time.
        if (nextState != -1) {
            switch (nextState) {
                case 1:
                    if (gameState == 3) {
                        GameScreen2.musicUpdatePending = true;
                    }
                    break;
                // Entering the shop sets the musicUpdatePending flag and then shares the setup with
                // the inventory state 4.
                case 3:
                    GameScreen2.musicUpdatePending = true;
                    // falls through
                case 4:
                    clearMessages();
                    // If the score counter is still catching up, it is settled before the menu
                    // opens. shownScore jumps to score, carried gold is reset, and the cashing
                    // count-up and floating effects are cleared, so the menu starts from final
                    // funds.
                    if (shownScore != score) {
                        shownScore = score;
                        player.resetGold();
                        cashPending = true;
                        scoreTimer = 0;
                        goldChunksToCash = 0;
                        effectSystem.clear();
                    }
                    // ItemMenu.open gets mode 0 from state 3 and mode 1 from state 4, together
                    // with the funds, the carried gold valued at 1000 per unit, the level index,
                    // the item list and this screen as host.
                    if (nextState == 3) {
                        shopMenu.open(0, shownScore, player.getGold() * 1000, levelSelection, itemBar, this);
                    } else {
                        shopMenu.open(1, shownScore, player.getGold() * 1000, levelSelection, itemBar, this);
                    }
                    // scrollX and scrollY are fixed point with 7 fractional bits, so 128 units
                    // make one pixel. The cursor starts two tiles left of and above the player, so
                    // the 4 by 4 target area used by handleButtons and paintMap covers the player.
                    // For example, a player at tile (5, 9) gives scrollX = 84 << 7 = 10752, tileX
                    // 3 and tileY 7.
                    scrollX = 28 * (player.getTileX() - 2) << 7;
                    scrollY = 28 * (player.getTileY() - 2) << 7;
                    tileX = (scrollX >> 7) / 28;
                    tileY = (scrollY >> 7) / 28;
                    if (nextState == 3) {
                        // Each first-entry hint is shown once: its flag lives in GameScreen2 and
                        // saveRequested is raised so the flag can be stored with the save.
                        if (!GameScreen2.shopHintShown) {
                            messageSystem.show(Screen.getText(121), 8);
                            GameScreen2.shopHintShown = true;
                            GameScreen2.saveRequested = true;
                        }
                        shopMenu.updateSoftKeys();
                    } else if (!GameScreen2.itemHintShown) {
                        messageSystem.show(Screen.getText(122), 9);
                        GameScreen2.itemHintShown = true;
                        GameScreen2.saveRequested = true;
                    }
                    break;
                case 5:
                    GameScreen2.musicUpdatePending = true;
                    // The level info dialog lists the three medal scores, and popupIcons holds the
                    // icons that buildLevelCompleteDialog places after each score.
                    popupTitle = GameTimer.formatNumber(levelData.bronzeScore, true);
                    popupLine1 = GameTimer.formatNumber(levelData.silverScore, true);
                    popupLine2 = GameTimer.formatNumber(levelData.goldScore, true);
                    popupIcons = new Sprite[3];
                    popupIcons[0] = new Sprite(SpriteLoader.load(262263), true);
                    popupIcons[1] = new Sprite(SpriteLoader.load(-1), true);
                    popupIcons[2] = new Sprite(SpriteLoader.load(-1), true);
                    showLockedTip = false;
                    showBonusTip = false;
                    showPerkTip = false;
                    showFlagTip = false;
                    if (levelData.targetDepth > 0) {
                        showLockedTip = true;
                        // The depth goal is shown minus 4, which matches the goal set in goalStats
                        // and the check in handleMapEvents.
                        GameScreen2.levelInfoTexts[2] = Screen.format(Screen.getText(216),
                                new String[] {String.valueOf(levelData.targetDepth - 4)});
                    }
                    if (bonusTargets.length > 0) {
                        showBonusTip = true;
                        GameScreen2.levelInfoTexts[3] = Screen.format(Screen.getText(217),
                                new String[] {String.valueOf(bonusTargets.length)});
                    }
                    // The special item tip shows only when this level holds a special item that is
                    // not yet unlocked. When unlocks is null, the check is skipped and no tip is
                    // shown.
                    if (GameScreen2.unlocks != null) {
                        for (byte b = 0; b < GameTables.specialItemLevels.length; b++) {
                            if (GameTables.specialItemLevels[b] == levelSelection && GameScreen2.unlocks[b] == 0) {
                                showPerkTip = true;
                                break;
                            }
                        }
                    }
                    if (levelData.hasFlag) {
                        showFlagTip = true;
                    }
                    levelCompleteDialog = null;
                    buildLevelCompleteDialog();
                    break;
                case 7:
                    GameScreen2.musicUpdatePending = true;
                    messageSystem.clear();
                    clearMessages();
                    itemBar.openState = -1;
                    hintTextTicks = 1000;
                    // In endless mode, results are built and saveRequested and actionRequested are
                    // raised, but no stage score or medal is stored.
                    if (GameScreen2.endlessMode) {
                        GameScreen2.saveRequested = true;
                        GameScreen2.actionRequested = true;
                        fillResultStats();
                        pauseDialog = null;
                        buildPauseMenu();
                        break;
                    }
                    // stageScores keeps the best score per stage. earnedBonus is credited to
                    // totalCoins only when this run matches or beats it: a previous best of 30000
                    // and a score of 30000 both update the best and credit the bonus.
                    if (score >= GameScreen2.stageScores[levelSelection]) {
                        GameScreen2.stageScores[levelSelection] = score;
                        GameScreen2.totalCoins += earnedBonus;
                    }
                    fillResultStats();
                    // currentScore is loaded with the medal stored so far for the stage, with
                    // negative stored values counting as 0. stageFlags and stageStates change only
                    // when the new medal is higher.
                    GameScreen2.currentScore = GameScreen2.stageFlags[levelSelection] >= 0 ? GameScreen2.stageFlags[levelSelection] : 0;
                    if (medalLevel > GameScreen2.currentScore) {
                        GameScreen2.stageFlags[levelSelection] = medalLevel;
                        GameScreen2.stageStates[levelSelection] = 1;
                    }
                    pauseDialog = null;
                    buildPauseMenu();
                    GameScreen2.saveRequested = true;
                    break;
                default:
                    break;
            }
            // Leaving state 6 for any other state shows the level's intro messages and resets the
            // milestone count. levelIntroMessages holds pairs per level: the even entry is the
            // message style passed to show and the odd entry is the text id.
            if (gameState == 6 && nextState != 6 && nextState != -1) {
                if (levelSelection < GameTables.levelIntroMessages.length) {
                    boolean showIntro = true;
                    // On the special stage the intro plays only the first time after resetWarning
                    // has cleared showedWarning. On other levels it is skipped once stageStars for
                    // the stage is non-zero.
                    if (levelSelection == GameTables.specialStage) {
                        if (showedWarning) {
                            showIntro = false;
                        } else {
                            showedWarning = true;
                        }
                    }
                    if (!isTutorialLevel() && GameScreen2.stageStars[levelSelection] != 0) {
                        showIntro = false;
                    }
                    if (showIntro) {
                        for (byte b = 0; b < GameTables.levelIntroMessages[levelSelection].length; b += 2) {
                            messageSystem.show(Screen.getText(GameTables.levelIntroMessages[levelSelection][b + 1]),
                                    GameTables.levelIntroMessages[levelSelection][b]);
                        }
                    }
                }
                // Milestone counting restarts at 0. The first milestone target is announced in the
                // banner queue except on level 0, and the info dialog icons are released.
                if (!isTutorialLevel()) {
                    milestonesReached = 0;
                    if (levelSelection != 0) {
                        enqueueMessage(Screen.format(GameScreen2.helpLabels[0], new String[] {GameTimer.formatScore(milestones[milestonesReached])}));
                    }
                    popupIcons = null;
                }
            }
            // The state is swapped only after the setup above, so each setup case can still test
            // the old gameState, as case 1 does when coming from state 3.
            gameState = nextState;
            nextState = -1;
            menuTicks = 0;
            closeMenu();
            clearInput();
            // Softkeys are refreshed here only when no message is active. Otherwise the refresh
            // waits until the message system goes idle and update sets screenDirty.
            if (messageSystem.isIdle()) {
                playMusicForState();
            }
            return 0;
        }
        if (screenDirty) {
            playMusicForState();
            screenDirty = false;
        }
        // Updates are batched: elapsed time builds up until at least 16 ms have passed, and then
        // one step covers all of it. The step is capped at 333 ms so a stall cannot move the game
        // far at once. For example, calls every 10 ms give a 20 ms step on every other call, while
        // a 1 s stall gives one 333 ms step.
        tickCounter += elapsed;
        if (tickCounter < 16) {
            return 0;
        }
        int step;
        if ((step = tickCounter) > 333) {
            step = 333;
        }
        tickCounter = 0;
        // inGameplay is true only in play and free camera with the pause menu closed.
        if (gameState != 1 && gameState != 2 || inMenu) {
            GameScreen2.inGameplay = false;
        } else {
            GameScreen2.inGameplay = true;
        }
        // While the pause menu is open, only the buttons and the pause dialog advance; the map,
        // player, enemies and timers are frozen.
        if (inMenu) {
            handleButtons(step);
            if (pauseDialog != null) {
                pauseDialog.update(step);
            }
            return 0;
        }
        // menuTicks collects step time: the free camera converts it into scroll speed, and the
        // mystery banner uses it as the text position.
        menuTicks += step;
        if (gameState != 3 && gameState != 4) {
            // State 6 moves straight on to play on either branch, whether or not a message is
            // showing.
            if (gameState == 6) {
                if (messageSystem.isIdle()) {
                    requestState(1);
                } else {
                    requestState(1);
                }
            } else if (gameState == 12) {
                dialog.update(step);
            } else if (gameState == 5) {
                if (levelCompleteDialog != null) {
                    levelCompleteDialog.update(step);
                }
            } else if (gameState == 7) {
                // On a failed scored level, one random failure hint shows on entering results,
                // because the transition set hintTextTicks to 1000 and this branch resets it to 0.
                if (medalLevel <= 0 && !isTutorialLevel() && hintTextTicks >= 1000) {
                    hintTextTicks = 0;
                    messageSystem.show(Screen.getText(GameTables.failHints[GameTimer.nextRandom() % GameTables.failHints.length]), 0);
                }
                // The result icon animation loops: icon 7 after a medal and icon 8 after a
                // failure. On the special stage with an endless score of 0, icon 8 is held on
                // frame 0 instead.
                if (medalLevel > 0 && !isTutorialLevel()) {
                    resultIcons[7].update(step);
                    if (resultIcons[7].isFinished()) {
                        resultIcons[7].setFrame(0);
                    }
                } else if (!isTutorialLevel() && medalLevel <= 0) {
                    resultIcons[8].update(step);
                    if (resultIcons[8].isFinished()) {
                        resultIcons[8].setFrame(0);
                    }
                } else if (isTutorialLevel() && endlessScore <= 0) {
                    resultIcons[8].setFrame(0);
                }
                if (pauseDialog != null) {
                    pauseDialog.update(step);
                }
            } else {
                // The reveal state skips the camera, player and HUD updates below, because
                // tickReveal drives the camera itself.
                if (gameState == 13) {
                    tickReveal(step);
                    return 0;
                }
                // Free camera mode only animates the arrows. Each held variant runs only while the
                // camera is scrolling in that direction.
                if (gameState == 2) {
                    arrowUp.update(step);
                    arrowRight.update(step);
                    arrowDown.update(step);
                    arrowLeft.update(step);
                    if (scrollingUp) {
                        arrowUpHold.update(step);
                    }
                    if (scrollingDown) {
                        arrowDownHold.update(step);
                    }
                    if (scrollingRight) {
                        arrowRightHold.update(step);
                    }
                    if (scrollingLeft) {
                        arrowLeftHold.update(step);
                    }
                } else if (gameState == 1) {
                    // In play, a mystery box that ended with id 2 in state 10 is resumed here. Its
                    // branch in updateEvent then requests the reveal state.
                    if (mysteryId != -1) {
                        updateEvent(step);
                    }
                    collectCash();
                    updateTargets(step);
                    // Score collected by the player moves into score, and scoreTimer = 1 restarts
                    // the HUD count-up from shownScore.
                    if (player.getCollectedScore() > 0) {
                        score += player.getCollectedScore();
                        scoreTimer = 1;
                        player.resetBonusScore();
                    }
                    if (itemBar.isActive()) {
                        aimMarker.update(step);
                        digMarker.update(step);
                    }
                } else if (gameState == 8) {
                    gameTimer += step;
                    // After 500 ms of death delay, the player is placed at the start on flag
                    // levels and on the checkpoint tile otherwise. The camera jumps there without
                    // easing, and state 9 then counts the same timer back down.
                    if (gameTimer >= 500) {
                        if (hasFlagStat(4)) {
                            byte[] start = levelData.startPosition;
                            player.setPosition(start[0], start[1]);
                            player.setAlive(true);
                        } else {
                            moveToCheckpoint();
                        }
                        scrollTo(player.getX(), player.getY());
                        cameraX = targetX;
                        cameraY = targetY;
                        requestState(9);
                    }
                } else if (gameState == 9) {
                    gameTimer -= step;
                    if (gameTimer <= 0) {
                        // Respawn completes here. The death message picked by deathReason is shown
                        // (style 9 for reason 66, style 8 otherwise). Then 20 health and 4000
                        // score are taken, with the score floored at 0, and items are enabled
                        // again.
                        requestState(1);
                        if (deathReason == 66) {
                            messageSystem.show(Screen.getText(deathReason), 9);
                        } else {
                            messageSystem.show(Screen.getText(deathReason), 8);
                        }
                        applyPenalty(20);
                        score = Math.max(0, score - 4000);
                        scoreTimer = 1;
                        itemBar.setEnabled(true);
                        collectCash();
                    }
                } else if (gameState == 10) {
                    updateEvent(step);
                }
                // The common tick below runs for every state that reaches this block other than
                // 13: play, free camera, death, respawn and mystery box alike.
                updateCamera(step);
                updateHud(step);
                player.update(step, effectSystem, unitManager);
                int moves;
                // Costs that performAction deferred for move results 13 to 16 are charged here
                // through applyMove, one tick after the move.
                if ((moves = player.consumePendingBonus()) > 0) {
                    applyMove(moves);
                }
                // The flag goal is met once the player reaches a tile row above 4. It is awarded
                // once, and levels without a flag start with flagGoalReached true so it is never
                // awarded there.
                if (!flagGoalReached && player.getTileY() < 4) {
                    flagGoalReached = true;
                    addBonus(4);
                }
                // An endless gold pickup scores 1250 times (comboLevel + 1): at comboLevel 2 each
                // pickup is worth 3750, shown as a floating number above the player.
                if (player.consumeGoldCollected()) {
                    endlessScore += 1250 * (comboLevel + 1);
                    effectSystem.spawn(12, player.getX(), player.getY() - player.getHeight() * 3 / 4, 1250 * (comboLevel + 1));
                }
                // consumeStateChanged is read only once per tick, and the result is reused below
                // for enemy contact, the floor combo and the after-step checks.
                boolean stepped = player.consumeStateChanged();
                if (!isTutorialLevel()) {
                    int col = player.getX() / 28;
                    int row = player.getY() / 28;
                    int tile = map.getTileAt(col, row);
                    // Tile 53 and background 57 kill at once. The reasons are text ids that state
                    // 9 later shows as the death message.
                    if (tile == 53) {
                        killPlayer(66);
                    } else if (map.getBackground(col + row * map.getColumns()) == 57) {
                        killPlayer(63);
                    }
                    // When unitManager.tick reports true, contact is checked without the flag and
                    // hurts only in player states 0 and 2. Otherwise it is checked with the flag
                    // and hurts unless a step finished this tick, since the step block below
                    // checks contact itself. Type 1 enemies cost 10 health; other enemies cost one
                    // gold chunk.
                    if (unitManager.tick(step)) {
                        int enemy = unitManager.collide(player, false);
                        if ((player.getState() == 0 || player.getState() == 2) && enemy >= 0) {
                            if (unitManager.getType(enemy) == 1) {
                                hitPlayer(0, 10);
                            } else {
                                hitPlayer(1000, 0);
                            }
                        }
                    } else {
                        int enemy = unitManager.collide(player, true);
                        if (!stepped && enemy >= 0) {
                            if (unitManager.getType(enemy) == 1) {
                                hitPlayer(0, 10);
                            } else {
                                hitPlayer(1000, 0);
                            }
                        }
                    }
                    spawnEnemies();
                    if (cellEffects.update(step, map, effectSystem)) {
                        unitManager.refresh(map);
                    }
                    mineManager.update(step);
                }
                // The camera follows the player only while no camera target is being eased to and
                // the item bar is closed, so reveals and item previews keep their own view.
                if ((gameState == 1 || gameState == 10) && targetX == -1 && !itemBar.isOpen()) {
                    centerOnPlayer();
                }
                map.update(step, effectSystem, unitManager);
                // nearTop is true while the view starts within the first five tile rows, and it is
                // passed to the effect update. An effect result of 15 while cashPending is set
                // restocks the player.
                boolean nearTop = map.getTileRow() <= 4;
                if (effectSystem.update(step, nearTop) == 15 && cashPending) {
                    player.restock();
                }
                handleMapEvents();
                // When falling rocks move, enemies get a refreshed map. A player whose own tile is
                // now walkable is killed, using reason 66 on flag levels and 63 otherwise, and an
                // open item bar is closed.
                boolean rocksMoved = fallingRock.update(step, map, cellEffects);
                if (!isTutorialLevel() && rocksMoved) {
                    unitManager.refresh(map);
                    if (map.isWalkable(player.getTileIndex())) {
                        if (hasFlagStat(4)) {
                            killPlayer(66);
                        } else {
                            killPlayer(63);
                        }
                        if (itemBar.isOpen()) {
                            itemBar.toggle();
                        }
                    }
                }
                // The endless timer runs only while no item bar, message, info, results, pause or
                // free camera is active.
                if (isTutorialLevel()) {
                    if (gameState != 11) {
                        if (!itemBar.isOpen() && !messageSystem.isShowing() && gameState != 5 && gameState != 7 && !inMenu
                                && gameState != 2) {
                            timeLeftInMs -= step;
                        }
                        // comboTimer counts up from 0 after each new floor and switches off at -1
                        // after 3 s. paint blinks the floor banner during that time.
                        if (comboTimer >= 0) {
                            comboTimer += step;
                            if (comboTimer > 3000) {
                                comboTimer = -1;
                            }
                        }
                        floorPending.update(step);
                        floorReached.update(step);
                        // A new floor is reached every 10 rows: at comboLevel 0 the target is
                        // floor row 11, which is tile row 14. The bonus time falls by 1.5 s per
                        // floor: 25 s at first and 1 s at comboLevel 16. From comboLevel 17 it is
                        // not positive and nothing is added, though comboLevel still rises.
                        if (stepped && getFloorRow() == 1 + (comboLevel + 1) * 10) {
                            int bonusTime = 25000 - comboLevel * 1500;
                            comboLevel++;
                            comboTimer = 0;
                            if (bonusTime > 0) {
                                timeLeftInMs += bonusTime;
                                effectSystem.spawn(16, player.getX(), player.getY() - player.getHeight() / 2, bonusTime / 1000);
                            }
                        }
                        // When time runs out, the item bar is emptied, a better endless score
                        // becomes the stored best with newHighScore set, and the results state is
                        // requested.
                        if (timeLeftInMs <= 0) {
                            itemBar.clear();
                            if (endlessScore > GameScreen2.bestScore) {
                                GameScreen2.bestScore = endlessScore;
                                newHighScore = true;
                            }
                            requestState(7);
                        }
                    }
                }
                // After each completed step the map, the fog and the hazards are refreshed, and
                // enemy contact is checked. hitTaken is reset so the next hit can count.
                if (stepped) {
                    map.updateReach(player.getTileY());
                    map.revealAround(player.getTileIndex());
                    checkHazards();
                    int enemy;
                    if ((enemy = unitManager.collide(player, false)) >= 0) {
                        if (unitManager.getType(enemy) == 1) {
                            hitPlayer(0, 10);
                        } else {
                            hitPlayer(1000, 0);
                        }
                    }
                    // hitPlayer allows one hit per step, and this reset re-arms it.
                    hitTaken = false;
                }
                // An item bar update result of 1 refreshes the softkeys, for instance when the bar
                // opens or closes.
                if (itemBar.update(step) == 1) {
                    playMusicForState();
                }
                updateMilestones();
                // Bonus item sequence: effectState 1 plays the sparkle, which on finishing opens
                // item state 4 and moves to 2. The flash then plays once and effectState returns
                // to 0. Both wait while a message is active.
                if (messageSystem.isIdle()) {
                    if (effectState == 1) {
                        sparkleEffect.update(step);
                        if (sparkleEffect.isFinished()) {
                            effectState = 2;
                            requestState(4);
                            sparkleEffect.setFrame(0);
                        }
                    } else if (effectState == 2) {
                        flashEffect.update(step);
                        if (flashEffect.isFinished()) {
                            effectState = 0;
                            flashEffect.setFrame(0);
                        }
                    }
                }
            }
        } else {
            // Menu states 3 and 4. The labelled block computes shopResult, where 2 means the menu
            // has closed and play must resume.
            ItemMenu shop = shopMenu;
            int shopResult;
            shopTick: {
                // requestedMode is the mode asked for. The entry work for a new mode runs once, on
                // the first tick it differs from menuState.
                if (shop.menuState != shop.requestedMode) {
                    shop.menuState = shop.requestedMode;
                    shop.updateSoftKeys();
                    if (shop.menuState == 1) {
                        if (shop.slotIds[shop.selected] == -1) {
                            shop.title = "";
                        } else {
                            shop.title = Screen.getText(123);
                        }
                    } else if (shop.menuState == 2) {
                        shop.activate(shop.slotIds[shop.selected], (byte) 1);
                    } else if (shop.menuState == 3) {
                        // Mode 3 closes the menu and drops its sprites. The early break skips the
                        // timers, which would read those sprites, and the tail below returns to
                        // play.
                        shop.loading = true;
                        shop.sprites = null;
                        shop.itemSprites = null;
                        shopResult = 2;
                        break shopTick;
                    }
                }
                // slideOffset animates a move between slots. It starts at 200 or -200 when the
                // selection changes and steps toward 0 by the elapsed time. The text and item are
                // refreshed on the first tick, while the offset still equals its start value. With
                // 40 ms steps a slide takes 5 ticks.
                if (shop.slideOffset > 0) {
                    if (shop.slideOffset == 200) {
                        shop.hintText = Screen.getText(shop.itemIds[shop.slotIds[shop.selected]]);
                        TextRenderer.scrollOffset = 0;
                        shop.updateItem(shop.slotIds[shop.selected]);
                    }
                    shop.slideOffset -= step;
                    if (shop.slideOffset < 0) {
                        shop.slideOffset = 0;
                    }
                } else if (shop.slideOffset < 0) {
                    if (shop.slideOffset == -200) {
                        shop.hintText = Screen.getText(shop.itemIds[shop.slotIds[shop.selected]]);
                        shop.updateItem(shop.slotIds[shop.selected]);
                    }
                    shop.slideOffset += step;
                    if (shop.slideOffset > 0) {
                        shop.slideOffset = 0;
                    }
                } else {
                    shop.panel.update(step);
                }
                shopTimers: {
                    // Type 1 shops close themselves when delay runs out.
                    if (shop.mode == 1 && shop.delay > 0) {
                        shop.delay -= step;
                        if (shop.delay <= 0) {
                            shop.requestedMode = 3;
                            break shopTimers;
                        }
                    }
                    // busyTimer hides the softkeys and blocks menu input in handleButtons until it
                    // runs out, then returns the menu to mode 0.
                    if (shop.busyTimer > 0) {
                        Screen.clearSoftKeys();
                        shop.busyTimer -= step;
                        if (shop.busyTimer <= 0) {
                            shop.requestedMode = 0;
                            shop.busyTimer = 0;
                        }
                    }
                    // Mode 2 waits for an item effect to finish; once the effect is cleared, the
                    // menu returns to mode 0.
                    if (shop.menuState == 2 && shop.effect == -1) {
                        shop.requestedMode = 0;
                    }
                    // When the popup finishes, menuState is set to -1. That makes the mode
                    // comparison at the top of the next tick rerun the entry work for the mode the
                    // popup had interrupted.
                    if (shop.popup != null) {
                        shop.popup.tick(step);
                        if (shop.popup.getState() == 0) {
                            shop.popup = null;
                            shop.requestedMode = shop.menuState;
                            shop.menuState = -1;
                        }
                    }
                    if (!shop.loading) {
                        // itemUsed plays the use animation once, and a slide cuts it short. The
                        // arrow timers keep the left and right arrow sprites animating for one run
                        // after a press, then rewind them.
                        if (shop.itemUsed) {
                            shop.animTime += step;
                            if (shop.animTime >= shop.sprites[3].getDuration() - 1 || shop.slideOffset != 0) {
                                shop.animTime = 0;
                                shop.sprites[3].setFrame(0);
                                shop.itemUsed = false;
                            }
                        }
                        if (shop.rightArrowTimer > 0) {
                            shop.rightArrowTimer -= step;
                            shop.sprites[1].update(step);
                            if (shop.rightArrowTimer <= 0) {
                                shop.sprites[1].setFrame(0);
                            }
                        }
                        if (shop.leftArrowTimer > 0) {
                            shop.leftArrowTimer -= step;
                            shop.sprites[0].update(step);
                            if (shop.leftArrowTimer <= 0) {
                                shop.sprites[0].setFrame(0);
                            }
                        }
                    }
                }
                shopResult = 0;
            }
            // In state 3 the menu's funds are the score, so a purchase shows up as a change in the
            // HUD count-up.
            if (gameState == 3 && score != shopMenu.funds) {
                scoreTimer = 1;
                score = shopMenu.funds;
            }
            if (shopResult == 2) {
                requestState(1);
            }
            int effect;
            // Effects chosen in the menu run here. Effect 7 is the multi-tile reveal: it runs on
            // every tick and returns early, skipping messages and banners. The others apply once
            // and are then cleared: 8 uncovers the 4 by 4 block at the cursor, 9 gives 20 health
            // and a tip, and the rest show a text.
            if ((effect = shopMenu.effect) != -1) {
                if (effect == 7) {
                    tickReveal(step);
                    handleButtons(step);
                    return 0;
                }
                if (effect == 8) {
                    map.reveal(tileX, tileY, 4, 4);
                } else if (effect == 9) {
                    health += 20;
                    healthBar.play(0, 0, true);
                    messageSystem.show(shopMenu.nextTip(), 8);
                } else if (effect == 11) {
                    messageSystem.show(Screen.getText(65638), 8);
                } else if (effect == 12) {
                    messageSystem.show(Screen.getText(65639), 8);
                } else if (effect == 13) {
                    messageSystem.show(Screen.getText(65640), 8);
                } else if (effect == 14) {
                    messageSystem.show(Screen.getText(65641), 8);
                } else if (effect == 15) {
                    messageSystem.show(Screen.getText(65641), 8);
                } else if (effect == 16) {
                    messageSystem.show(Screen.getText(65641), 8);
                } else if (effect == 17) {
                    messageSystem.show(Screen.getText(65648), 8);
                } else if (effect == 18) {
                    messageSystem.show(Screen.getText(65648), 8);
                } else if (effect == 19) {
                    messageSystem.show(Screen.getText(65648), 8);
                }
                shopMenu.effect = -1;
            }
            updateMilestones();
            updateHud(step);
        }
        // When a message ends, screenDirty makes the next update refresh the softkeys. The
        // artifact animation advances only while no message is active. Its result 2 ends it,
        // raises the music flags, and ends the level when lives and health are spent, at 40 per
        // life.
        if (!messageSystem.isIdle()) {
            messageSystem.update(step);
            if (messageSystem.isIdle()) {
                screenDirty = true;
            }
        } else if (messageSystem.isIdle()) {
            if (artifactAnimator.getState() == 1) {
                screenDirty = true;
            }
            int result = artifactAnimator.advance(step);
            if (result == 2) {
                screenDirty = true;
                GameScreen2.musicUpdatePending = true;
                if (GameScreen2.musicRestartPending) {
                    GameScreen2.musicRestartPending = false;
                    GameScreen2.musicRestart = true;
                }
                if (lives * 40 + health <= 0) {
                    requestState(7);
                }
            }
        }
        // Banner queue: a banner slides in, stays 5 s and slides out, and then shiftMessages
        // brings up the next queued text. bannerOffset is fixed point with 7 fractional bits and
        // moves bannerSpeed units per ms.
        if (gameState != 2) {
            if (banner != null) {
                if (bannerTimer < 5000) {
                    if (bannerOffset < 0) {
                        bannerOffset += step * bannerSpeed;
                        if (bannerOffset >= 0) {
                            bannerOffset = 0;
                        }
                    } else {
                        bannerTimer += step;
                        if (activeSlot != -1) {
                            if (messageQueue[1] != null) {
                                bannerTimer = 5000;
                            } else if (((byte[]) null)[activeSlot] != 0) {
                                bannerTimer = 0;
                            }
                        }
                    }
                } else {
                    bannerOffset -= step * bannerSpeed;
                    if (bannerOffset < -(banner.getHeight() << 7)) {
                        shiftMessages();
                    }
                }
            } else if (messageQueue[0] != null) {
                // A new banner is built only when neither the artifact animation nor a message box
                // is active. Its width leaves room for the health bar icon, but it is never
                // narrower than half the screen.
                if (artifactAnimator.getState() == 0 && messageSystem.isIdle()) {
                    banner = new Container();
                    banner.setGrid(1, 1, 1);
                    banner.setFonts(smallFont, largeFont, bodyFont);
                    banner.setSpacing(8);
                    banner.setCell(0, 1, messageQueue[0], null, -1);
                    int iconWidth = healthBar.getWidth();
                    int iconPivot = healthBar.getPivot();
                    int width = Math.max(Screen.getWidth() + iconPivot - iconWidth * 3 / 2, Screen.getWidth() / 2);
                    int height = banner.measureHeight(width, Screen.getHeight() / 2);
                    banner.setSize(width, height);
                    banner.layout();
                    bannerTimer = 0;
                    bannerOffset = -(banner.getHeight() << 7);
                    // Speed grows with the text height: a banner four large-font lines tall moves
                    // 30 + 16 = 46 units per ms, about 0.36 px.
                    bannerSpeed = 30 + (banner.getHeight() / largeFont.getHeight() << 2);
                    screenDirty = true;
                }
            }
        }
        // A message box that is showing closes an open item bar.
        if (messageSystem.isShowing() && itemBar.isOpen()) {
            itemBar.openState = -1;
        }
        if (shakeTimer > 0) {
            shakeTimer -= step;
        }
        int result;
        // Button handling runs last, so its exit code, if any, is what update returns to the
        // caller.
        if ((result = handleButtons(step)) != 0) {
            return result;
        }
        return 0;
    }

    // Cashes the carried gold when the player stands at a cash point
    private void collectCash() {
        int tile;
        // Cashing starts only when no earlier cashing or score count-up is running and the player
        // carries gold while standing on one of the listed tile types. Each unit is worth 1000,
        // added to score at once. updateHud then removes the chunks one by one during the 500 ms
        // count-up.
        if (goldChunksToCash == 0 && scoreTimer == 0 && player.getGold() > 0
                && ((tile = player.getCurrentTileType()) == 13 || tile == 14 || tile == 11 || tile == 12 || tile == 26
                        || tile == 27 || tile == 28)) {
            score += player.getGold() * 1000;
            scoreTimer = 1;
            cashTicks = 0;
            goldChunksToCash = player.getGold();
            effectSystem.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, goldChunksToCash * 1000);
        }
    }

    // Kills the player; the reason is the id of the message shown afterwards
    private void killPlayer(int reason) {
        // Only play and free camera can kill. The state changes only on the next update, so a
        // second kill in the same tick overwrites deathReason and restarts the timer.
        if (gameState == 1 || gameState == 2) {
            player.setAlive(false);
            deathReason = reason;
            requestState(8);
            gameTimer = 0;
            itemBar.setEnabled(false);
        }
    }

    // Checks for hazards on and below the player
    private void checkHazards() {
        int hazard;
        // Hazard codes 2, 11 and 3 on the player's own tile cost one gold chunk, and they kill
        // with reason 64 when the hit cannot move the player clear. While the player is turning
        // and not on a ladder, the same codes on the tile below also hit.
        if (((hazard = cellEffects.getHazard(player.getTileIndex())) == 2 || hazard == 11 || hazard == 3)
                && !hitPlayer(1000, 0)) {
            killPlayer(64);
        }
        int below;
        if (player.isTurning() && !map.isLadderTile(player.getTileIndex())
                && ((below = cellEffects.getHazard(player.getTileIndex() + map.getColumns())) == 2 || below == 11
                        || below == 3)) {
            hitPlayer(1000, 0);
        }
    }

    // Hits the player; returns false when the hit kills
    private boolean hitPlayer(int goldLoss, int healthLoss) {
        // A returned true means the hit was absorbed or ignored. It is false only when
        // tryWalkToOpenTile reports a kill.
        if (!hitTaken && !player.isAboveGround()) {
            if (!player.tryWalkToOpenTile(unitManager)) {
                return false;
            }
            hitTaken = true;
            if (healthLoss > 0) {
                applyPenalty(healthLoss);
            } else if (player.getGold() > 0) {
                effectSystem.spawnHit(player.getTileX() * 28 + 14, player.getTileY() * 28 + 14);
                effectSystem.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, -goldLoss);
                player.removeGoldChunk();
            }
        }
        return true;
    }

    // Handles events raised by the map: special item, mystery box, bonus item
    private void handleMapEvents() {
        int event;
        // consumePendingEvent gives one event code per tick: 1 the special item, 0 a mystery box,
        // 2 a bonus item. Anything else only reaches the depth check at the end.
        if ((event = map.consumePendingEvent()) == 1) {
            specialItemFound = true;
            addBonus(3);
            // The unlock for this level's slot is recorded. When every special item has been
            // found, stageStates[39] is set to 3; otherwise the message says how many remain and
            // the help dialog is no longer pending. The 50000 bonus follows.
            for (byte b = 0; b < GameTables.specialItemLevels.length; b++) {
                if (GameTables.specialItemLevels[b] == levelSelection) {
                    GameScreen2.unlocks[b] = 1;
                    GameScreen2.unlockCount++;
                    break;
                }
            }
            if (GameScreen2.unlockCount >= GameTables.specialItemLevels.length) {
                messageSystem.show(Screen.getText(77), 9);
                GameScreen2.stageStates[39] = 3;
            } else {
                messageSystem.show(Screen.format(Screen.getText(76), new String[] {
                    String.valueOf(GameTables.specialItemLevels.length - GameScreen2.unlockCount)
                }), 9);
                pendingHelpDialog = false;
            }
            score += 50000;
            scoreTimer = 1;
            clearMessages();
            artifactAnimator.setActive(false);
            GameScreen2.saveRequested = true;
        } else if (event == 0) {
            // Picks a random mystery id among 8, retrying for up to 10 draws until an enabled one
            // comes up. If none of the draws is enabled, the last one is used anyway.
            int tries = 10;
            do {
                mysteryId = GameTimer.nextRandom() % 8;
            } while (--tries > 0 && !mysteryEnabled[mysteryId]);
            mysteryPositive = false;
            mysteryBad.play(0, 1, true);
            mysteryGood.play(0, 1, true);
            mysteryBanner.play(0, 1, true);
            mysteryBannerEnd.play(0, 1, true);
            mysteryMessage = GameScreen2.itemLabels[mysteryId];
            // Ids 2 to 5 count as good for the opening animation. Ids 4 and 6 set
            // shopMenu.discountPercent to -50 or 25, and id 7 starts a shield. All three last 40
            // points of later costs, which applyPenalty counts down.
            switch (mysteryId) {
                case 2:
                    mysteryPositive = true;
                    break;
                case 3:
                case 5:
                    mysteryPositive = true;
                    break;
                case 4:
                    mysteryPositive = true;
                    priceEffectTicks = 40;
                    shopMenu.discountPercent = -50;
                    break;
                case 6:
                    priceEffectTicks = 40;
                    shopMenu.discountPercent = 25;
                    break;
                case 7:
                    shieldTicks = 40;
                    break;
                default:
                    break;
            }
            requestState(10);
        } else if (event == 2) {
            if (isTutorialLevel()) {
                itemBar.addItem(2, 1);
                playMusicForState();
                effectSystem.spawn(17, player.getX(), player.getY() - player.getHeight() / 2, 1);
            } else {
                effectState = 1;
            }
        }
        // The depth goal is awarded once, when the deepest row reached passes the goal, and its
        // bonus adds 2000 and queues a banner.
        if (!depthGoalReached && levelData.targetDepth > 0 && map.getMaxDepth() >= levelData.targetDepth - 4) {
            depthGoalReached = true;
            addBonus(1);
        }
    }

    // Plays the mystery box animation and applies its effect
    private void updateEvent(int elapsed) {
        // Both opening animations advance together. The chosen effect applies on the tick the good
        // one finishes, even though paint may be showing the bad one.
        mysteryGood.update(elapsed);
        mysteryBad.update(elapsed);
        if (mysteryGood.isFinished()) {
            // Each effect applies once, and mysteryId goes to -1 after it. Id 2 is the exception:
            // it stays, so that in play this method runs again and its branch requests the reveal
            // state.
            if (mysteryId != -1) {
                switch (mysteryId) {
                    case 0:
                        addShakeTime(3000);
                        fallingRock.trigger(map, 30, player.getTileX(), player.getTileY(), shieldTicks > 0);
                        break;
                    case 1:
                        map.revealTile(player.getTileIndex());
                        break;
                    case 2:
                        if (gameState == 1) {
                            mysteryId = -1;
                            requestState(13);
                            return;
                        }
                        break;
                    case 3:
                        effectSystem.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, 5000);
                        score += 5000;
                        scoreTimer = 1;
                        break;
                    case 5:
                        effectSystem.spawn(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, 40);
                        lives++;
                        break;
                    default:
                        break;
                }
                if (mysteryId != 2) {
                    mysteryId = -1;
                }
            }
            // While the banner intro plays, menuTicks is held at 0. Once it ends, menuTicks grows,
            // and paint scrolls the text in from the right and sets menuTicks to Integer.MIN_VALUE
            // when the text has left the screen. Only then does the end animation play, after
            // which play resumes.
            mysteryBanner.update(elapsed);
            if (!mysteryBanner.isFinished()) {
                menuTicks = 0;
            }
            if (menuTicks < 0) {
                menuTicks = Integer.MIN_VALUE;
                mysteryBannerEnd.update(elapsed);
                if (mysteryBannerEnd.isFinished()) {
                    requestState(1);
                }
            }
        }
    }

    // Collects bonus targets the player stands on
    private void updateTargets(int elapsed) {
        // Collecting happens in two phases. Standing on a target marks it and shows a message. The
        // reward (20000 points and a 6 by 6 reveal around the player) comes on the first idle tick
        // after that message closes, and the group bonus comes once no uncollected target is left.
        if (bonusTargets.length == 0) {
            return;
        }
        if (messageSystem.isIdle()) {
            boolean remaining = false;
            if (currentTarget > -1) {
                score += 20000;
                scoreTimer = 1;
                map.reveal(player.getTileX() - 3, player.getTileY() - 3, 6, 6);
                currentTarget = -1;
                effectSystem.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, 20000);
                for (byte b = 0; b < bonusTargets.length; b++) {
                    if (bonusTargets[b][2] == 0) {
                        remaining = true;
                        break;
                    }
                }
                if (!remaining) {
                    addBonus(2);
                }
            }
            // Besides finding the target under the player, this loop sets remaining, which decides
            // whether the target sprite still needs animating.
            for (byte b = 0; b < bonusTargets.length; b++) {
                if (bonusTargets[b][2] == 0) {
                    remaining = true;
                    if (player.getTileX() == bonusTargets[b][0] && player.getTileY() == bonusTargets[b][1]) {
                        messageSystem.show(Screen.getText(75), 2);
                        bonusTargets[b][2] = 1;
                        currentTarget = b;
                        break;
                    }
                }
            }
            if (remaining) {
                targetSprite.update(elapsed);
            }
        }
    }

    // Spawns ground and air enemies when their counters run out
    private void spawnEnemies() {
        // The spawn counters grow only in applyPenalty, by each cost paid, so spawning follows
        // what the player spends rather than time. The first spawn waits for firstGroundSpawn and
        // later ones for the interval. A counter set to -1 after a failed spawn stops that kind
        // for the rest of the level.
        if (groundSpawnTicks > -1) {
            if (levelData.groundEnemies > 0
                    && (!groundSpawned && groundSpawnTicks >= levelData.firstGroundSpawn
                            || groundSpawnTicks >= levelData.groundSpawnInterval)) {
                groundSpawned = true;
                groundSpawnTicks = 0;
                byte tries = 0;
                // Up to three random tiles are tried. The player's tile and tiles that are not
                // open are skipped, and the first usable tile ends the loop whether or not the
                // spawn succeeds.
                while (tries < 3) {
                    int col = GameTimer.nextRandom() % map.getColumns();
                    int row = GameTimer.nextRandom() % map.getRows();
                    if (player.getTileX() == col && player.getTileY() == row || !map.isOpen(col, row)) {
                        tries++;
                        continue;
                    }
                    if (unitManager.spawn(0, col, row) < 0) {
                        groundSpawnTicks = -1;
                    }
                    break;
                }
            }
        }
        if (airSpawnTicks > -1) {
            if (levelData.airEnemies > 0
                    && (!airSpawned && airSpawnTicks >= levelData.firstAirSpawn
                            || airSpawnTicks >= levelData.airSpawnInterval)) {
                airSpawned = true;
                airSpawnTicks = 0;
                for (byte b = 0; b < 3; b++) {
                    int col = GameTimer.nextRandom() % map.getColumns();
                    // Air enemies pick rows in the lower half of the map, with up to three draws.
                    // A tile that is not open is still used with a 15 in 100 chance.
                    int row = GameTimer.nextRandom() % (map.getRows() >> 1) + (map.getRows() >> 1);
                    if (player.getTileX() != col || player.getTileY() != row) {
                        int chance = GameTimer.nextRandom() % 100;
                        if (map.isOpen(col, row) || chance < 15) {
                            if (unitManager.spawn(1, col, row) < 0) {
                                airSpawnTicks = -1;
                            }
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    // Updates the score counting, gold cashing and the HUD animations
    private void updateHud(int elapsed) {
        if (isTutorialLevel()) {
            return;
        }
        // scoreTimer runs from 1 to 500 ms as the HUD count-up. When it ends, gold that was being
        // cashed is reset and cashPending is cleared; otherwise cashPending is set.
        if (scoreTimer > 0) {
            scoreTimer += elapsed;
            if (scoreTimer >= 500) {
                scoreTimer = 0;
                if (goldChunksToCash > 0) {
                    player.resetGold();
                    cashPending = false;
                } else {
                    cashPending = true;
                }
                goldChunksToCash = 0;
            }
        }
        // Gold chunks are removed evenly during the count-up: with 4 chunks one goes every 125 ms.
        // Each sends a particle from the bottom centre of the view to the score bar's rect 2.
        if (goldChunksToCash > 0 && score > shownScore && scoreTimer > 0 && scoreTimer < 500) {
            cashTicks += elapsed;
            while (cashTicks > 500 / goldChunksToCash) {
                cashTicks -= 500 / goldChunksToCash;
                player.removeGoldChunk();
                Rect target = scoreBar.getRect(2);
                int x = target.x;
                int y = target.y;
                effectSystem.spawnParticle(15, (Screen.getWidth() >> 1) + cameraX, Screen.getHeight() + cameraY, x,
                        Integer.MIN_VALUE, y);
            }
        }
        healthBar.update(elapsed);
        healthFill.update(elapsed);
        // milestoneAnimTimes holds the signed animation time of each milestone mark. Positive
        // grows up to the "on" length and negative grows down to the "off" length.
        for (int i = 0; i < 3; i++) {
            if (milestoneAnimTimes[i] > 0) {
                milestoneAnimTimes[i] = Math.min(milestoneOn.getDuration(), milestoneAnimTimes[i] + elapsed);
            } else if (milestoneAnimTimes[i] < 0) {
                milestoneAnimTimes[i] = Math.max(-milestoneOff.getDuration(), milestoneAnimTimes[i] - elapsed);
            }
        }
        // The help dialog opens once the last milestone mark has fully lit, provided a help dialog
        // is still pending.
        boolean lastReached = milestoneAnimTimes[2] == milestoneOn.getDuration();
        if (pendingHelpDialog && lastReached) {
            pendingHelpDialog = false;
            showDialog(0, 12);
        }
    }

    // Handles menu selections, commands and held keys
    private int handleButtons(int elapsed) {
        // An open message box takes all input, and that input is then dropped.
        if (messageSystem.isShowing()) {
            messageSystem.handleKey(pendingKey, keyState);
            clearInput();
            return 0;
        }
        if (gameState != 3 && gameState != 4) {
            if (itemBar.isOpen()) {
                ItemList menu = itemBar;
                // keys is a copy of the held bitmask set by keyEvent: 1 left, 2 right, 4 up, 8
                // down, 16 fire. A pending command clears the copy so the same tick does not also
                // act on held keys.
                int keys = keyState;
                int key = pendingKey;
                int chosen;
                menuInput: {
                    if (menu.isActive()) {
                        if (key != -1) {
                            keys = 0;
                            // Command 41 uses the selected item at once, while command 5 only
                            // closes the bar.
                            if (key == 41) {
                                menu.toggle();
                                menu.consume(menu.selected);
                                chosen = menu.selected;
                                break menuInput;
                            }
                            if (key == 5) {
                                menu.toggle();
                            }
                        }
                        if (!menu.isEmpty()) {
                            // Right and left cycle through the 7 slots, skipping slots with a zero
                            // count. The loop can end because more than one item is present.
                            if (menu.getItemCount() > 1) {
                                if ((keys & 2) != 0) {
                                    do {
                                        menu.selected = (menu.selected + 1) % 7;
                                    } while (menu.counts[menu.selected] == 0);
                                    menu.scrollOffset = 0;
                                    menu.scrollLeft = false;
                                } else if ((keys & 1) != 0) {
                                    do {
                                        menu.selected--;
                                        if (menu.selected == -1) {
                                            menu.selected = 6;
                                        }
                                    } while (menu.counts[menu.selected] == 0);
                                    menu.scrollOffset = 0;
                                    menu.scrollLeft = true;
                                }
                            }
                            if ((keys & 0x10) != 0) {
                                menu.toggle();
                                menu.consume(menu.selected);
                                chosen = menu.selected;
                            } else {
                                chosen = -1;
                            }
                        } else {
                            chosen = -1;
                        }
                    } else {
                        chosen = -1;
                    }
                }
                // Slots 0 to 3 are bombs: their kind and the player's tile are recorded, and
                // performAction(18) detonates them. Slot 4 digs, and slot 6 opens dialog 1, which
                // leads to state 14.
                if (chosen != -1) {
                    if (chosen <= 3) {
                        placedBomb.item = chosen;
                        placedBomb.x = player.getTileX();
                        placedBomb.y = player.getTileY();
                        performAction(18, 1);
                    } else if (chosen == 4) {
                        int tile;
                        int col = (tile = player.getTileIndex()) % map.getColumns();
                        int row = tile / map.getColumns();
                        // Digging clears up to digRange + 1 tiles on the player's row, tried in
                        // the order centre, right, left, two right, two left. A tile qualifies
                        // when it is standable, breakable, free of objects and has a non-zero mine
                        // value, and dug counts toward the limit. For example, digRange 1 clears
                        // at most two tiles.
                        int dug = 0;
                        if (map.canStand(tile) && !map.isUnbreakable(col, row) && !map.hasObject(tile)
                                && mineManager.getValue(tile) != 0) {
                            dug++;
                            mineManager.set(tile, 0, 0);
                            fallingRock.remove(tile);
                        }
                        if (digRange + 1 > dug && col < map.getColumns() - 2 && map.canStand(tile + 1)
                                && !map.isUnbreakable(col + 1, row) && !map.hasObject(tile + 1)
                                && mineManager.getValue(tile + 1) != 0) {
                            dug++;
                            mineManager.set(tile + 1, 0, 0);
                            fallingRock.remove(tile + 1);
                        }
                        if (digRange + 1 > dug && col > 1 && map.canStand(tile - 1) && !map.isUnbreakable(col - 1, row)
                                && !map.hasObject(tile - 1) && mineManager.getValue(tile - 1) != 0) {
                            dug++;
                            mineManager.set(tile - 1, 0, 0);
                            fallingRock.remove(tile - 1);
                        }
                        if (digRange + 1 > dug && col < map.getColumns() - 3 && map.canStand(tile + 2)
                                && !map.isUnbreakable(col + 2, row) && !map.hasObject(tile + 2)
                                && mineManager.getValue(tile + 2) != 0) {
                            dug++;
                            mineManager.set(tile + 2, 0, 0);
                            fallingRock.remove(tile + 2);
                        }
                        if (digRange + 1 > dug && col > 2 && map.canStand(tile - 2) && !map.isUnbreakable(col - 2, row)
                                && !map.hasObject(tile - 2) && mineManager.getValue(tile - 2) != 0) {
                            dug++;
                            mineManager.set(tile - 2, 0, 0);
                            fallingRock.remove(tile - 2);
                        }
                        // nothing dug: the item is given back
                        if (dug == 0 && chosen < 9) {
                            itemBar.addItem(4, 1);
                        }
                    } else if (chosen == 6) {
                        showDialog(1, 14);
                    }
                }
                clearInput();
                return 0;
            }
        } else {
            ItemMenu shop = shopMenu;
            int keys = keyState;
            int key = pendingKey;
            int handled;
            shopInput: {
                // Input is ignored while a popup is shown or the menu is busy, and it is still
                // cleared afterwards.
                if (shop.popup == null && shop.busyTimer <= 0) {
                    if (key != -1) {
                        keys = 0;
                        if (shop.menuState == 0) {
                            // Mode 0 browses the slots, mode 1 moves a target cursor, and mode 2
                            // waits for an effect. In mode 2, command 14 skips a running reveal on
                            // the host screen by uncovering all of its tiles and clearing it.
                            if (key == 40 || key == 45 || key == 0) {
                                shop.activate(shop.slotIds[shop.selected], (byte) 0);
                                handled = 1;
                                break shopInput;
                            }
                            if (key == 5) {
                                shop.requestedMode = 3;
                                handled = 1;
                                break shopInput;
                            }
                        } else if (shop.menuState == 1) {
                            if (key == 10) {
                                shop.activate(shop.slotIds[shop.selected], (byte) 1);
                            } else if (key == 11) {
                                shop.requestedMode = 0;
                            }
                        } else if (shop.menuState == 2 && key == 14) {
                            GameScreen game;
                            if ((game = shop.host).revealTiles != null) {
                                for (byte b = 0; b < game.revealTiles.length; b++) {
                                    game.map.reveal(game.revealTiles[b] % game.map.getColumns(),
                                            game.revealTiles[b] / game.map.getColumns(), 1, 1);
                                }
                                game.revealIndex = game.revealTiles.length + 1;
                                game.shopMenu.effect = -1;
                                game.revealDelay = 0;
                                game.revealTiles = null;
                            }
                            shop.requestedMode = 0;
                        }
                    }
                    if (shop.menuState == 0) {
                        if ((keys & 2) != 0) {
                            shop.rightArrowTimer = shop.sprites[1].getDuration();
                            // Moving right needs a filled next slot among the 20 and no leftward
                            // slide in progress. Moving left needs an earlier slot and no
                            // rightward slide.
                            if (shop.selected < 19 && shop.slotIds[shop.selected + 1] != -1 && shop.slideOffset >= 0) {
                                shop.selected++;
                                shop.slideOffset = 200;
                            }
                        } else if ((keys & 1) != 0) {
                            shop.leftArrowTimer = shop.sprites[0].getDuration();
                            if (shop.selected > 0 && shop.slideOffset <= 0) {
                                shop.selected--;
                                shop.slideOffset = -200;
                            }
                        } else if ((keys & 0x10) != 0 && shop.slideOffset <= 0) {
                            shop.activate(shop.slotIds[shop.selected], (byte) 0);
                        }
                        handled = 1;
                    } else if (shop.menuState == 1) {
                        // In mode 1, input counts as handled only when fire was pressed. Held
                        // arrows therefore stay in keyState for the cursor movement below.
                        if ((keys & 0x10) == 0) {
                            handled = 0;
                        } else {
                            shop.activate(shop.slotIds[shop.selected], (byte) 1);
                            handled = 1;
                        }
                    } else {
                        handled = 1;
                    }
                } else {
                    handled = 1;
                }
            }
            if (shopMenu.menuState == 1) {
                // moves the target cursor of an item over the map
                int halfWidth = Screen.getWidth() >> 1;
                int halfHeight = Screen.getHeight() >> 1;
                // The cursor moves 40 fixed-point units per ms, about 0.31 px per ms. It is
                // clamped so the whole 4 by 4 area stays on the map, and scrollX or scrollY is
                // snapped to match.
                if ((keyState & 2) != 0) {
                    scrollX += elapsed * 40;
                }
                if ((keyState & 1) != 0) {
                    scrollX -= elapsed * 40;
                }
                if ((keyState & 4) != 0) {
                    scrollY -= elapsed * 40;
                }
                if ((keyState & 8) != 0) {
                    scrollY += elapsed * 40;
                }
                tileX = (scrollX >> 7) / 28;
                tileY = (scrollY >> 7) / 28;
                if (tileX < 0) {
                    tileX = 0;
                    scrollX = 0;
                } else if (tileX + 4 >= map.getColumns()) {
                    tileX = map.getColumns() - 4;
                    scrollX = tileX * 28 << 7;
                }
                if (tileY < 0) {
                    tileY = 0;
                    scrollY = 0;
                } else if (tileY + 4 >= map.getRows()) {
                    tileY = map.getRows() - 4;
                    scrollY = tileY * 28 << 7;
                }
                // The camera centres on the 4 by 4 area, since 56 px is half of its 112 px side,
                // and the result is clamped to the map.
                cameraX = Math.max(0, (scrollX >> 7) + 56 - halfWidth);
                if (cameraX > map.getPixelWidth() - Screen.getWidth()) {
                    cameraX = map.getPixelWidth() - Screen.getWidth();
                }
                cameraY = Math.max(0, (scrollY >> 7) + 56 - halfHeight);
                if (cameraY > map.getPixelHeight() - Screen.getHeight()) {
                    cameraY = map.getPixelHeight() - Screen.getHeight();
                }
            }
            if (handled != 0) {
                clearInput();
            }
        }
        // Commands still pending after the handlers above: 9 and 15 return exit codes 1 and 2, and
        // 13 and 39 give 3 and 4 on the special stage results. 43 and 2 go to results, 44 and 7
        // return to play, and 1 confirms the artifact animation, closes the pause menu, or leaves
        // the level info.
        if (pendingKey != -1) {
            int key = pendingKey;
            clearInput();
            if (key == 9) {
                return 1;
            }
            if (key == 5) {
                if (gameState == 2) {
                    centerOnPlayer();
                    requestState(1);
                }
            } else {
                if (key == 15) {
                    return 2;
                }
                if (key == 42) {
                    if (!messageSystem.isShowing()) {
                        itemBar.toggle();
                    }
                } else if (key == 39) {
                    int result;
                    if ((result = checkEndlessExit()) != -1) {
                        return result;
                    }
                } else if (key == 13) {
                    if (isTutorialLevel() && gameState == 7) {
                        dialog = null;
                        return 3;
                    }
                } else if (key != 43 && key != 2) {
                    if (key != 44 && key != 7) {
                        if (key == 1) {
                            if (artifactAnimator.getState() == 2) {
                                artifactAnimator.setState(3);
                                pendingHelpDialog = true;
                            }
                            if (inMenu) {
                                closeMenu();
                                screenDirty = true;
                            }
                            if (gameState == 5) {
                                requestState(6);
                            }
                        }
                    } else {
                        if (gameState == 14) {
                            GameScreen2.musicUpdatePending = true;
                        }
                        dialog = null;
                        requestState(1);
                    }
                } else {
                    dialog = null;
                    requestState(7);
                }
            }
        }
        // Held keys act per state. In play, each held direction attempts a move on every tick.
        // Fire confirms the artifact animation, acts on player state 2, or opens the shop on one
        // of the listed tiles, and it is then cleared.
        switch (gameState) {
            case 1:
            case 10:
                if (inMenu) {
                    if ((keyState & 0x10) != 0) {
                        closeMenu();
                        screenDirty = true;
                        GameScreen2.inGameplay = true;
                    }
                    clearInput();
                    return 0;
                }
                if ((keyState & 2) != 0) {
                    performAction(0, 1);
                }
                if ((keyState & 1) != 0) {
                    performAction(0, 3);
                }
                if ((keyState & 4) != 0) {
                    performAction(0, 0);
                }
                if ((keyState & 8) != 0) {
                    performAction(0, 2);
                }
                if ((keyState & 0x10) != 0) {
                    if (artifactAnimator.getState() == 2) {
                        artifactAnimator.setState(3);
                        pendingHelpDialog = true;
                    } else if (player.getState() == 2) {
                        player.move(-1, null);
                    } else {
                        int tile;
                        if ((tile = player.getCurrentTileType()) == 12 || tile == 13 || tile == 14 || tile == 26 || tile == 27
                                || tile == 28) {
                            requestState(3);
                        }
                    }
                    keyState = 0;
                }
                break;
            case 2: {
                if (inMenu) {
                    if ((keyState & 0x10) != 0) {
                        closeMenu();
                        screenDirty = true;
                        GameScreen2.inGameplay = true;
                    }
                    clearInput();
                    return 0;
                }
                // The free camera moves 1 px per 5 ms of held time and keeps the remainder:
                // menuTicks of 23 moves 4 px and keeps 3. Releasing every direction resets the
                // count.
                int speed = 0;
                while (menuTicks >= 5) {
                    menuTicks -= 5;
                    speed++;
                }
                if ((keyState & 2) != 0) {
                    scrollingRight = true;
                    cameraX = Math.min(map.getPixelWidth() - Screen.getWidth(), cameraX + speed);
                } else {
                    scrollingRight = false;
                }
                if ((keyState & 1) != 0) {
                    scrollingLeft = true;
                    cameraX = Math.max(0, cameraX - speed);
                } else {
                    scrollingLeft = false;
                }
                if ((keyState & 4) != 0) {
                    scrollingUp = true;
                    cameraY = Math.max(0, cameraY - speed);
                } else {
                    scrollingUp = false;
                }
                if ((keyState & 8) != 0) {
                    scrollingDown = true;
                    cameraY = Math.min(map.getPixelHeight() - Screen.getHeight(), cameraY + speed);
                } else {
                    scrollingDown = false;
                }
                if (!scrollingLeft && !scrollingRight && !scrollingUp && !scrollingDown) {
                    menuTicks = 0;
                }
                break;
            }
            case 5:
                if ((keyState & 0x10) != 0) {
                    requestState(6);
                }
                break;
            // On the results screen, fire returns exit 2, or exit 4 on the special stage.
            case 7:
                if ((keyState & 0x10) != 0) {
                    int result;
                    if ((result = checkEndlessExit()) != -1) {
                        return result;
                    }
                    pauseDialog = null;
                    return 2;
                }
                break;
            case 12:
                if ((keyState & 0x10) != 0) {
                    dialog = null;
                    requestState(1);
                }
                break;
            case 14:
                if ((keyState & 0x10) != 0) {
                    dialog = null;
                    requestState(7);
                }
                break;
            default:
                if (inMenu) {
                    if ((keyState & 0x10) != 0) {
                        closeMenu();
                        screenDirty = true;
                        GameScreen2.inGameplay = true;
                    }
                    clearInput();
                    return 0;
                }
                break;
        }
        return 0;
    }

    // Closes the pause menu
    private void closeMenu() {
        // The music flags are raised only when a menu was actually open.
        if (inMenu) {
            GameScreen2.musicUpdatePending = true;
            if (GameScreen2.musicRestartPending) {
                GameScreen2.musicRestartPending = false;
                GameScreen2.musicRestart = true;
            }
        }
        inMenu = false;
    }

    /**
     * Returns exit code 4 from the special stage results after dropping the dialog, and -1 when
     * the key should be handled as usual.
     */
    private int checkEndlessExit() {
        if (isTutorialLevel() && gameState == 7) {
            dialog = null;
            return 4;
        }
        return -1;
    }

    // Updates the reached score milestones
    private void updateMilestones() {
        // Milestones move by at most one step per call, except when skipping. A score that fell
        // below the last reached milestone lowers the count and starts that mark's off animation.
        // Otherwise the next milestone lights when reached, and further ones already below
        // shownScore are passed without animation. With milestones 10000, 20000, 30000, shownScore
        // 25000, score 26000 and none reached, the first lights and the count jumps to 2.
        if (isTutorialLevel()) {
            return;
        }
        if (milestonesReached > 0 && milestones[milestonesReached - 1] > score) {
            milestonesReached--;
            milestoneAnimTimes[milestonesReached] = -1;
            return;
        }
        if (milestonesReached >= milestones.length) {
            return;
        }
        if (milestones[milestonesReached] <= score) {
            milestoneAnimTimes[milestonesReached] = 1;
            milestonesReached++;
            while (milestonesReached < milestones.length && milestones[milestonesReached] <= shownScore) {
                milestonesReached++;
            }
        }
    }

    // Takes health from the player and handles warnings and lost lives
    private void applyPenalty(int cost) {
        if (isTutorialLevel()) {
            return;
        }
        // A positive cost shows a floating loss above the player. The enemy spawn counters grow by
        // the cost, health falls by it, and the shield and price effects wear down by it.
        if (cost > 0) {
            effectSystem.spawn(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, -cost);
        }
        if (groundSpawnTicks > -1) {
            groundSpawnTicks += cost;
        }
        if (airSpawnTicks > -1) {
            airSpawnTicks += cost;
        }
        health -= cost;
        if (shieldTicks > 0) {
            shieldTicks -= cost;
        }
        // Health is read as lives times 40 plus health and compared with the level's starting
        // lives plus one, times 40. With 2 lives the maximum is 120, so a total of 15 gives 12.5
        // percent, and anything under 15 percent starts the looping health bar warning.
        int total = lives * 40 + health;
        float percent;
        if ((percent = (float) (total * 100) / (levelData.lives * 40 + 40)) < 15.0F && healthBar.isFinished()) {
            healthBar.play(0, -1, true);
        }
        byte b = 0;
        // The first threshold the percent has fallen to, at an index below healthWarnings, shows
        // one message. healthWarnings then drops by one, which limits how many more can fire. The
        // first warning at index 0 uses a one-time hint box instead of the banner.
        while (b < GameTables.healthWarnings.length) {
            if (!(percent <= GameTables.healthWarnings[b]) || healthWarnings <= b) {
                b++;
                continue;
            }
            if (!GameScreen2.healthHintShown && b == 0) {
                messageSystem.show(Screen.getText(62), 9);
                GameScreen2.healthHintShown = true;
            } else {
                enqueueMessage(Screen.format(GameScreen2.helpLabels[1],
                        new String[] {String.valueOf((int) percent)}));
            }
            healthWarnings--;
            break;
        }
        if (priceEffectTicks > 0) {
            priceEffectTicks -= cost;
            if (priceEffectTicks <= 0) {
                shopMenu.discountPercent = 0;
            }
        }
        // Health below 1 borrows 40 from a life each round: health 5 with a cost of 12 becomes -7,
        // then 33 with one life fewer. Losing the last life ends the level unless the artifact
        // animation is running.
        while (health <= 0) {
            health += 40;
            if (lives == 0 && artifactAnimator.getState() == 0) {
                requestState(7);
            }
            lives--;
        }
    }

    // Moves the player (action 0) or places a bomb (action 18)
    private void performAction(int action, int direction) {
        // No action happens while the artifact animation runs or the pause menu is open.
        if (artifactAnimator.getState() != 0) {
            return;
        }
        if (inMenu) {
            return;
        }
        boolean apply = true;
        int cost = moveCosts[action];
        switch (action) {
            case 0: {
                // move returns a move result that indexes moveCosts. Result -3 is treated as
                // result 0 with the counter primed, so that move costs 1. Other negative results
                // block the move and, in player states 0 and 3, stop held movement. Results 13 to
                // 16 defer their cost to the next update.
                int result = player.move(direction, unitManager);
                map.revealAround(player.getTargetTileIndex());
                if (result == -3) {
                    result = 0;
                    moveCounter = 5 + difficulty;
                }
                if (result != 16 && result != 13 && result != 14 && result != 15) {
                    if (result < 0) {
                        if (player.getState() == 0 || player.getState() == 3) {
                            keyState = 0;
                        }
                        apply = false;
                        break;
                    }
                    cost = moveCosts[result];
                    // Every (5 + difficulty)th move costs 1 instead of its tile cost: with
                    // difficulty 0 that is the fifth move, the tenth, and so on.
                    moveCounter++;
                    if (moveCounter >= 5 + difficulty) {
                        moveCounter = 0;
                        cost = 1;
                    }
                    break;
                }
                player.setPendingBonus(moveCosts[result]);
                apply = false;
                break;
            }
            case 18:
                // A bomb shakes the screen for 1 s and kills a player standing on hazard 12. It
                // then detonates in the bomb's direction with its power and clears the placed
                // bomb, so paint stops drawing the preview.
                addShakeTime(1000);
                if (cellEffects.getHazard(player.getTileIndex()) == 12) {
                    killPlayer(65);
                }
                map.detonate(player.getTileX(), player.getTileY(), Facing.getDirection(placedBomb.item),
                        GameTables.bombPowers[placedBomb.item], effectSystem, unitManager);
                placedBomb.item = -1;
                centerOnPlayer();
                break;
            default:
                break;
        }
        if (apply) {
            applyMove(cost);
        }
        fullRepaint = false;
    }

    // Applies the cost of a move and updates what depends on the player position
    private void applyMove(int cost) {
        // The order is: enemies react, the cost is paid, rocks near the player are triggered, and
        // then the rock timers, cell effects and the hazards under a standing player are updated.
        unitManager.updateUnits(player);
        applyPenalty(cost);
        int playerCol = player.getTileX();
        int playerRow = player.getTileY();
        fallingRock.trigger(map, 0, playerCol, playerRow, shieldTicks > 0);
        int columns = map.getColumns();
        boolean nearby = false;
        // Each of the 20 rock slots that holds a position is dropped when its tile is not open,
        // the tile above or below is not walkable, or its mine value is 0. Timers below 20 count
        // up and jump from 11 to 19. A rock at timer 30 within two tiles of the player shakes the
        // screen.
        for (int i = 0; i < 20; i++) {
            if (fallingRock.positions[i] != -1) {
                int col = fallingRock.positions[i] % columns;
                int row = fallingRock.positions[i] / columns;
                if (!map.isOpen(col, row) || !map.isWalkableAt(col, row - 1) || !map.isWalkableAt(col, row + 1)
                        || MineManager.getInstance().getValue(fallingRock.positions[i]) == 0) {
                    fallingRock.positions[i] = -1;
                }
                if (fallingRock.timers[i] < 20) {
                    fallingRock.timers[i]++;
                    if (fallingRock.timers[i] == 11) {
                        int[] timers = fallingRock.timers;
                        GameTimer.nextRandom();
                        timers[i] = 19;
                    }
                }
                if (fallingRock.timers[i] == 30 && Math.abs(col - playerCol) < 3 && Math.abs(row - playerRow) < 3) {
                    nearby = true;
                }
            }
        }
        if (nearby) {
            addShakeTime(1000);
        }
        cellEffects.tick(map);
        if (player.getState() == 0) {
            checkHazards();
        }
    }

    private void paintBackground(Graphics graphics) {
        GameTimer.fillHorizontal(graphics, hudBackground, 0, 0, Screen.getWidth());
    }

    // Draws the score bar; loss is the part of the bar drawn as lost
    private void paintHud(Graphics g, int loss) {
        // The score bar shows progress toward the gold score in milestones[2]. When that is 0, as
        // on the special stage, only the background is drawn.
        paintBackground(g);
        if (milestones[2] > 0) {
            int displayScore = shownScore;
            // The displayed score runs from shownScore to score over the 500 ms count-up:
            // shownScore 1000, score 3000 and scoreTimer 250 show 2000. Once the count-up has
            // ended, shownScore catches up to score.
            if (shownScore != score) {
                if (scoreTimer == 0) {
                    displayScore = shownScore = score;
                } else {
                    displayScore = Math.min(score, displayScore + (score - shownScore) * scoreTimer / 500);
                }
            }
            scoreBar.draw(g, 0, 0);
            Rect label = scoreBar.getRect(1);
            drawNumber(g, smallDigits, displayScore, label.x, scoreBar.getRect(1).y, 20);
            int barX = scoreBar.getRect(0).x;
            int barY = scoreBar.getRect(0).y;
            int barWidth;
            int fillWidth;
            // A positive score always shows at least a 1 px fill, even when its share of the bar
            // rounds down to 0.
            if ((fillWidth = (barWidth = scoreBar.getRect(0).width) * displayScore / milestones[2]) <= 0 && displayScore > 0) {
                fillWidth = 1;
            }
            g.setClip(barX, barY, fillWidth, Screen.getHeight());
            scoreFill.draw(g, barX, barY);
            g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            // loss marks a price: the right end of the fill, as wide as the price, is redrawn with
            // the loss sprite. When the price is at least the displayed score, the whole fill is
            // redrawn.
            if (loss > 0) {
                int lossX = barX;
                int lossWidth = barWidth * displayScore / milestones[2];
                if (displayScore - loss > 0) {
                    int width = barWidth * loss / milestones[2];
                    lossX += lossWidth - width;
                    lossWidth = width;
                }
                g.setClip(lossX, barY, lossWidth, Screen.getHeight());
                scoreLossFill.draw(g, barX, barY);
                g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            }
            Rect bar = scoreBar.getRect(0);
            int markY = barY + (bar.height >> 1);
            // Each milestone mark sits at its share of the bar width, and the sign of its
            // animation time picks the on or off sprite.
            for (int k = 0; k < 3; k++) {
                if (milestoneAnimTimes[k] >= 0) {
                    milestoneOn.drawAtTime(g, barX + barWidth * milestones[k] / milestones[2], markY, milestoneAnimTimes[k]);
                } else {
                    milestoneOff.drawAtTime(g, barX + barWidth * milestones[k] / milestones[2], markY, -milestoneAnimTimes[k]);
                }
            }
        }
    }

    private static int drawNumber(Graphics g, Sprite font, int number, int x, int y, int anchor) {
        // Counts the digits so drawFormattedNumber draws no leading zeros: 0 to 9 give 1 digit,
        // 100 gives 3.
        int divisor = 1;
        int digits = 1;
        while (divisor * 10 <= number) {
            divisor *= 10;
            digits++;
        }
        return drawFormattedNumber(g, font, number, digits, ' ', false, x, y, anchor);
    }

    // Draws a number with a digit sprite; digits < 0 draws as many as needed
    public static int drawFormattedNumber(Graphics g, Sprite font, int number, int digits, char unit, boolean signed,
            int x, int y, int anchor) {
        // Frames 0 to 9 are digits, 10 is the currency sign, 11 and 12 are plus and minus, and 13
        // to 15 are the T, S and D units. The separator frame is 16 for bigDigits and 12 for the
        // small fonts, one higher when the thousands separator is a comma; other fonts get no
        // separator.
        int width = 0;
        int separator = -1;
        if (font == bigDigits) {
            separator = 16;
        }
        if (font == smallDigits || font == greyDigits) {
            separator = 12;
        }
        if (separator != -1 && GameScreen2.thousandsSeparator.startsWith(",")) {
            separator++;
        }
        String text;
        int length;
        // The width is measured first, frame by frame, so the anchor can shift x before anything
        // is drawn.
        int i = length = (text = String.valueOf(Math.abs(number))).length();
        while (--i >= 0) {
            font.setFrame(text.charAt(i) - 48);
            width += font.getRect(0).width;
        }
        if (separator != -1 && length > 3) {
            font.setFrame(separator);
            // The width allows (length - 1) / 3 separators. For 1234567 that is 2 separators,
            // matching the two drawn after the 1 and after the 4; 100000 has one.
            int separators = (length - 1) / 3;
            width += separators * font.getRect(0).width;
        }
        if (unit == '$') {
            font.setFrame(10);
            width += font.getRect(0).width;
        } else if (unit == 'T') {
            font.setFrame(13);
            width += font.getRect(0).width;
        } else if (unit == 'S') {
            font.setFrame(14);
            width += font.getRect(0).width;
        } else if (unit == 'D') {
            font.setFrame(15);
            width += font.getRect(0).width;
        }
        if (signed) {
            if (number >= 0) {
                font.setFrame(11);
            } else {
                font.setFrame(12);
            }
            width += font.getRect(0).width;
        }
        int leftEdge = -1;
        // Anchor bit 1 centres the text, bit 8 right-aligns it, bit 16 moves it down by the font
        // height and bit 2 by half of that.
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            leftEdge = x -= width;
        }
        if ((anchor & 0x10) != 0) {
            y += font.getHeight();
        } else if ((anchor & 2) != 0) {
            y += font.getHeight() >> 1;
        }
        if (signed) {
            if (number >= 0) {
                font.setFrame(11);
            } else {
                font.setFrame(12);
            }
            font.draw(g, x, y);
            x += font.getRect(0).width;
        }
        int remaining = Math.abs(number);
        int divisor = 1;
        // A positive digits value fixes the count and pads with leading zeros, so 5 drawn with 3
        // digits gives 005. A negative value uses as many digits as the number needs.
        if (digits >= 0) {
            while (--digits > 0) {
                divisor *= 10;
            }
        } else {
            for (; divisor * 10 <= remaining; divisor *= 10) {
            }
        }
        // The currency sign leads when moneyFormat starts with $, and unit is then cleared so the
        // sign is not repeated after the number.
        if (unit == '$' && GameScreen2.moneyFormat.startsWith("$")) {
            font.setFrame(10);
            font.draw(g, x, y);
            x += font.getRect(0).width;
            unit = ' ';
        }
        while (divisor != 0) {
            int digit = remaining / divisor;
            font.setFrame(digit);
            int charWidth = font.getRect(0).width;
            font.draw(g, x, y);
            x += charWidth;
            remaining -= digit * divisor;
            // length counts the digits from this one to the end, so a value of 1 mod 3 means a
            // full group of three follows this digit.
            if (separator != -1 && length > 3 && length % 3 == 1) {
                font.setFrame(separator);
                font.draw(g, x, y);
                x += font.getRect(0).width;
            }
            divisor /= 10;
            length--;
        }
        if (unit != ' ') {
            if (unit == '$') {
                font.setFrame(10);
            } else if (unit == 'T') {
                font.setFrame(13);
            } else if (unit == 'S') {
                font.setFrame(14);
            } else if (unit == 'D') {
                font.setFrame(15);
            }
            font.draw(g, x, y);
            x += font.getRect(0).width;
        }
        // Returns the x after the number, or the left edge for right-aligned text, so callers can
        // chain numbers toward the left as the endless timer does.
        if (leftEdge == -1) {
            return x;
        }
        return leftEdge;
    }

    // Draws the uncollected bonus targets that are visible
    private void paintTargets(Graphics g, int xOffset, int yOffset) {
        // A target is drawn at the bottom centre of its tile only while uncollected and where both
        // isCovered and isOpen hold for its tile.
        for (byte b = 0; b < bonusTargets.length; b++) {
            if (bonusTargets[b][2] == 0 && map.isCovered(bonusTargets[b][1] * map.getColumns() + bonusTargets[b][0])
                    && map.isOpen(bonusTargets[b][0], bonusTargets[b][1])) {
                targetSprite.draw(g, bonusTargets[b][0] * 28 + 14 - xOffset, bonusTargets[b][1] * 28 + 28 - yOffset);
            }
        }
    }

    // Moves the camera towards its target
    private void updateCamera(int speed) {
        // The camera eases 1 px per ms of step on each axis independently. An axis with value -1
        // has no target, and reaching the target sets it back to -1.
        if (targetX != -1) {
            if (targetX > cameraX) {
                cameraX = Math.min(targetX, cameraX + speed);
            } else if (targetX < cameraX) {
                cameraX = Math.max(targetX, cameraX - speed);
            }
            if (cameraX == targetX) {
                targetX = -1;
            }
        }
        if (targetY != -1) {
            if (targetY > cameraY) {
                cameraY = Math.min(targetY, cameraY + speed);
            } else if (targetY < cameraY) {
                cameraY = Math.max(targetY, cameraY - speed);
            }
            if (cameraY == targetY) {
                targetY = -1;
            }
        }
    }

    private void setCameraTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    private void scrollTo(int x, int y) {
        // Centres the view on a point, clamped at 0 only; paint clamps the far edge.
        setCameraTarget(Math.max(0, x - Screen.getWidth() / 2), Math.max(0, y - Screen.getHeight() / 2));
    }

    private void centerOnPlayer() {
        scrollTo(player.getX(), player.getY());
    }

    // Main rendering method
    public final void paint(Graphics g) {
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        int xOffset = 0;
        int yOffset = 0;
        // Shake moves the view by an offset of nextRandom % 4 - 2 on each axis, redrawn on every
        // paint.
        if (shakeTimer > 0) {
            xOffset = GameTimer.nextRandom() % 4 - 2;
            yOffset = GameTimer.nextRandom() % 4 - 2;
        }
        if (gameState == -1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (gameState != 3 && gameState != 4) {
            if (gameState == 13) {
                paintMap(g);
            } else if (gameState == 7) {
                paintFadeOverlay(g);
            } else {
                int camX;
                // The view is clamped to the far map edge before the map is drawn.
                if ((camX = cameraX + xOffset) >= map.getPixelWidth() - screenWidth) {
                    camX = map.getPixelWidth() - screenWidth;
                }
                int camY;
                if ((camY = cameraY + yOffset) >= map.getPixelHeight() - screenHeight) {
                    camY = map.getPixelHeight() - screenHeight;
                }
                map.setView(camX, camY);
                map.draw(g, 0, 0);
                paintActionPath(g, camX, camY);
                // The placed bomb preview is drawn at its recorded tile for any kind but 5.
                if (placedBomb.item != -1) {
                    int viewX = map.getViewX();
                    int viewY = map.getViewY();
                    if (placedBomb.item != 5) {
                        int item = placedBomb.item;
                        ItemList.previews[item].draw(g, placedBomb.x * 28 - viewX + 14, (placedBomb.y + 1) * 28 - viewY);
                    }
                }
                // The drawing order sets the overlap: map, action path, bomb, cell effects, rocks,
                // player, targets and enemies, then floor markers and the HUD on top.
                if (!isTutorialLevel()) {
                    cellEffects.render(g, camX, camY, map, map.getMapState());
                }
                fallingRock.draw(g, map);
                player.draw(g, camX, camY);
                if (!isTutorialLevel()) {
                    paintTargets(g, camX, camY);
                    unitManager.draw(g, camX, camY);
                }
                paintFloor(g, camY);
                if (isTutorialLevel()) {
                    paintBackground(g);
                    scorePanel.draw(g, 0, 0);
                    Rect scoreRect = scorePanel.getRect(0);
                    drawNumber(g, smallDigits, endlessScore, scoreRect.x, scoreRect.y + smallDigits.getHeight(), 0);
                    timerPanel.draw(g, screenWidth, 0);
                    int timerX = screenWidth + timerPanel.getRect(0).x;
                    int timerY = timerPanel.getRect(0).y + smallDigits.getHeight();
                    // The endless timer is drawn as minutes:seconds from the right edge with
                    // right-aligned numbers, each call returning the left edge for the next.
                    // Seconds below 10 get an extra 0. The drawing then steps back one glyph width
                    // for the colon (frame 11) and draws the minutes ending there, so 65000 ms
                    // shows 1:05.
                    if (timeLeftInMs / 1000 % 60 < 10) {
                        int secondsX = drawNumber(g, smallDigits, timeLeftInMs / 1000 % 60, timerX, timerY, 8);
                        int colonX = drawNumber(g, smallDigits, 0, secondsX, timerY, 8) - smallDigits.getRect(0).width;
                        smallDigits.setFrame(11);
                        smallDigits.draw(g, colonX, timerY);
                        drawNumber(g, smallDigits, timeLeftInMs / 1000 / 60, colonX, timerY, 8);
                    } else {
                        int colonX = drawNumber(g, smallDigits, timeLeftInMs / 1000 % 60, timerX, timerY, 8)
                                - smallDigits.getRect(0).width;
                        smallDigits.setFrame(11);
                        smallDigits.draw(g, colonX, timerY);
                        drawNumber(g, smallDigits, timeLeftInMs / 1000 / 60, colonX, timerY, 8);
                    }
                    // While comboTimer runs, the floor banner blinks 400 ms on and 400 ms off,
                    // showing the number of the new floor, comboLevel + 1.
                    if (comboTimer >= 0 && comboTimer % 800 < 400) {
                        floorBanner.draw(g, screenWidth / 2, screenHeight);
                        Rect bannerRect = floorBanner.getRect(0);
                        drawNumber(g, floorDigits, comboLevel + 1, screenWidth / 2 + bannerRect.x,
                                screenHeight + bannerRect.y + bannerRect.height / 2 + floorDigits.getHeight() / 2, 4);
                    }
                } else if (gameState != 2) {
                    paintHud(g, 0);
                    healthBar.draw(g, screenWidth, 0);
                    // The health fill is clipped from the bottom by total over the maximum: with 2
                    // starting lives the maximum is 120, so a total of 60 fills half the bar.
                    int total = lives * 40 + health;
                    Rect bar;
                    int barHeight;
                    int fill = (barHeight = (bar = healthBar.getRect(1)).height) * total / ((levelData.lives + 1) * 40);
                    g.setClip(0, bar.y + (barHeight - fill), screenWidth, fill);
                    healthFill.draw(g, screenWidth + bar.x, bar.y);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawNumber(g, smallDigits, total, screenWidth + healthBar.getRect(0).x, healthBar.getRect(0).y, 17);
                    int gold;
                    // goldText is rebuilt only when the gold count changes, as gold / carry limit
                    // for the current capacity level.
                    if ((gold = player.getGold()) != lastGold) {
                        lastGold = gold;
                        goldText = null;
                        goldText = new StringBuffer().append(gold).append("/").append(GameTables.carryLimits[capacityLevel]).toString();
                    }
                    bodyFont.drawString(g, goldText, Screen.getWidth() >> 1, Screen.getHeight(), 33);
                }
                effectSystem.draw(g, camX, camY);
                paintScrollArrows(g);
                boolean noMessage = !messageSystem.isShowing();
                // The item bar is hidden in free camera, level info and results, under a dialog,
                // and while a message is showing.
                if (gameState != 2 && gameState != 5 && gameState != 7 && dialog == null && noMessage) {
                    itemBar.draw(g);
                }
                if (gameState == 10) {
                    if (!mysteryGood.isFinished()) {
                        if (mysteryPositive) {
                            mysteryGood.draw(g, screenWidth >> 1, screenHeight >> 1);
                        } else {
                            mysteryBad.draw(g, screenWidth >> 1, screenHeight >> 1);
                        }
                    } else {
                        // The mystery banner sits 8/10 down the screen. Its text enters from the
                        // right edge and moves 80 px per second of menuTicks; once the text has
                        // passed the left edge, menuTicks is set to Integer.MIN_VALUE, which
                        // switches to the end banner.
                        int bannerY = (screenHeight << 3) / 10;
                        if (menuTicks >= 0) {
                            GameTimer.fillHorizontal(g, mysteryBanner, 0, bannerY, screenWidth);
                            int textX = screenWidth - menuTicks * 80 / 1000;
                            largeFont.drawString(g, mysteryMessage, textX,
                                    bannerY + (largeFont.getHeight() - mysteryBanner.getHeight() >> 1), 36);
                            if (textX + largeFont.stringWidth(mysteryMessage) < 0) {
                                menuTicks = Integer.MIN_VALUE;
                            }
                        } else {
                            GameTimer.fillHorizontal(g, mysteryBannerEnd, 0, bannerY, screenWidth);
                        }
                    }
                }
                if (effectState == 1) {
                    sparkleEffect.draw(g, screenWidth >> 1, screenHeight >> 1);
                } else if (effectState == 2) {
                    flashEffect.draw(g, screenWidth >> 1, screenHeight >> 1);
                }
            }
        } else {
            // Menu modes 1 and 2 paint over the map, so the cursor and the running effect can be
            // seen.
            if (shopMenu.menuState == 1 || shopMenu.menuState == 2) {
                paintMap(g);
            }
            ItemMenu shop = shopMenu;
            if (!shop.loading) {
                int sw = Screen.getWidth();
                int sh = Screen.getHeight();
                int cx = sw >> 1;
                int cy = sh >> 1;
                if (shop.menuState == 0) {
                    g.setColor(9456675);
                    g.fillRect(0, 0, sw, sh);
                    // In mode 0, when the screen runs the menu in mode 0, the HUD shows the price
                    // as score about to be lost. The loss is 0 when the slot's second field is 0
                    // or less.
                    if (shop.mode == 0) {
                        int price = shop.itemData[shop.slotIds[shop.selected]][0];
                        if (shop.itemData[shop.slotIds[shop.selected]][1] <= 0) {
                            price = 0;
                        }
                        shop.host.paintHud(g, price);
                    }
                    // Slots are spaced 1.5 card widths apart. A slide offset of 200 shifts the row
                    // by one full spacing, and 100 by half of one.
                    int step = shop.sprites[3].getWidth() + (shop.sprites[3].getWidth() >> 1);
                    int ox = cx;
                    int oy = cy - shop.sprites[3].getPivot();
                    if (shop.slideOffset != 0) {
                        ox += shop.slideOffset * step / 200;
                    }
                    for (int bx = shop.sprites[6].getWidth(); bx < sw - shop.sprites[8].getWidth(); bx += shop.sprites[7].getWidth()) {
                        shop.sprites[7].draw(g, bx, oy - (sh >> 2) + shop.sprites[7].getHeight());
                    }
                    shop.sprites[6].draw(g, 0, oy - (sh >> 2) + shop.sprites[7].getHeight());
                    shop.sprites[8].draw(g, sw, oy - (sh >> 2) + shop.sprites[7].getHeight());
                    int maxWidth = Screen.getWidth() * 80 / 100;
                    smallFont.drawWrapped(g, shop.hintText, cx, oy - (sh >> 2), 17, maxWidth);
                    shop.sprites[5].draw(g, cx, oy);
                    shop.sprites[4].draw(g, cx, oy);
                    // The card frame follows animTime, advancing one frame per duration / frame
                    // count ms.
                    shop.sprites[3].setFrame(shop.animTime / (shop.sprites[3].getDuration() / shop.sprites[3].getFrameCount()));
                    shop.sprites[3].draw(g, ox, oy);
                    if (shop.slotIds[0] != -1) {
                        if (shop.slideOffset == 0) {
                            // Stock (with -1 shown as 0) and price are drawn unless the slot's
                            // third field is 5. The price uses the normal digits when canUse
                            // passes, the grey digits when it fails but stock remains, and is not
                            // drawn otherwise.
                            if (shop.itemData[shop.slotIds[shop.selected]][2] != 5) {
                                int xStart = Screen.getWidth() >> 1;
                                int stock;
                                if ((stock = shop.itemData[shop.slotIds[shop.selected]][1]) == -1) {
                                    stock = 0;
                                }
                                bodyFont.drawString(g, String.valueOf(stock),
                                        xStart + shop.sprites[4].getRect(0).x + (shop.sprites[4].getRect(0).width >> 1),
                                        oy + shop.sprites[4].getRect(0).y, 17);
                                int priceY = oy + (shop.sprites[5].getHeight() >> 1);
                                if (shop.mode == 0) {
                                    if (shop.canUse(shop.slotIds[shop.selected])) {
                                        drawFormattedNumber(g, smallDigits, shop.itemData[shop.slotIds[shop.selected]][0], -1, '$',
                                                false, xStart, priceY, 33);
                                    } else if (shop.itemData[shop.slotIds[shop.selected]][1] > 0) {
                                        drawFormattedNumber(g, greyDigits, shop.itemData[shop.slotIds[shop.selected]][0], -1, '$',
                                                false, xStart, priceY, 33);
                                    }
                                    if (shop.itemData[shop.slotIds[shop.selected]][2] == 0) {
                                        bodyFont.drawString(g, shop.statusText, xStart, priceY, 17);
                                    }
                                }
                            }
                            shop.panel.paint(g, 6, oy + (shop.sprites[5].getHeight() >> 1) + tinyFont.getHeight() - 10);
                        }
                        if (shop.sprites[3].getCurrentFrame() == 0) {
                            shop.drawItem(g, shop.slotIds[shop.selected], ox, oy);
                        }
                        // Neighbour slots are drawn at each spacing out to the screen edge: left
                        // ones while the index stays at or above 0, right ones while it is below
                        // 20 and the slot is filled.
                        int offsetStep = 1;
                        for (int offset = step; offset < sw; offset += step) {
                            int left;
                            if ((left = shop.selected - offsetStep) >= 0) {
                                shop.sprites[2].draw(g, ox - offset, oy);
                                shop.drawItem(g, shop.slotIds[left], ox - offset, oy);
                                shop.sprites[0].draw(g, cx, oy);
                            }
                            int right;
                            if ((right = shop.selected + offsetStep) < 20 && shop.slotIds[right] != -1) {
                                shop.sprites[2].draw(g, ox + offset, oy);
                                shop.drawItem(g, shop.slotIds[right], ox + offset, oy);
                                shop.sprites[1].draw(g, cx, oy);
                            }
                            offsetStep++;
                        }
                        if (shop.popup != null) {
                            shop.popup.render(g);
                        }
                    }
                } else if (shop.menuState == 1) {
                    smallFont.drawString(g, shop.title, cx, 8, 17);
                }
            }
        }
        if (gameState == 5) {
            if (levelCompleteDialog != null) {
                levelCompleteDialog.paint(g, popupX, popupY);
            }
            fullRepaint = false;
        }
        // The dialog, artifact animation, pause overlay, message box and banner are drawn last so
        // they sit above everything. The banner hangs below the score label, offset by its
        // fixed-point slide.
        if (dialog != null) {
            dialog.paint(g, screenWidth - dialog.getWidth() >> 1, screenHeight - dialog.getHeight() >> 1);
        }
        if (artifactAnimator.getState() == 2) {
            artifactAnimator.render(g);
        }
        if (inMenu) {
            paintFadeOverlay(g);
        }
        messageSystem.render(g);
        if (banner != null && gameState != 2) {
            Rect label = scoreBar.getRect(1);
            int bannerY = label.y + label.height;
            banner.paint(g, 4, bannerY + (bannerOffset >> 7));
        }
    }

    // Builds the results dialog, also used as pause menu
    private void buildPauseMenu() {
        // The grid has 23 rows: 0 title; 2 to 5 score and missing points; 6 to 9 gold and reward;
        // 10 and 11 floor; 12 and 13 depth; 14 and 15 pages; 16 and 17 special item; 18 and 19
        // flag; 20 result icon; 21 medal or new best; 22 closing text. Rows that are never set
        // stay empty.
        pauseDialog = new Container();
        pauseDialog.setGrid(1, 23, 3);
        pauseDialog.setFonts(smallFont, largeFont, bodyFont);
        pauseDialog.setSpacing(8);
        // The title is the pause title when inMenu. Otherwise it is a success or failure label
        // chosen by medal, and the special stage uses label 12 for its final results.
        if (isTutorialLevel()) {
            if (inMenu) {
                scoreValue = GameTimer.formatNumber(goalStats[0][1], true);
                pauseDialog.setCell(0, 1, GameScreen2.titleLabel, null, -1);
            } else {
                scoreValue = GameTimer.formatNumber(goalStats[0][2], true);
                pauseDialog.setCell(0, 1, GameScreen2.messageLabels[12], null, -1);
            }
        } else if (inMenu) {
            pauseDialog.setCell(0, 1, GameScreen2.titleLabel, null, -1);
        } else {
            scoreValue = GameTimer.formatNumber(goalStats[0][2], true);
            if (medalLevel > 0) {
                pauseDialog.setCell(0, 1, GameScreen2.messageLabels[0], null, -1);
            } else {
                pauseDialog.setCell(0, 1, GameScreen2.messageLabels[1], null, -1);
            }
        }
        pauseDialog.setCell(1, 1, "", null, -1);
        // On the special stage, row 3 is reused as stat type 7 holding the reached floor, so the
        // loop shows a floor line there instead of the special item line.
        if (isTutorialLevel()) {
            goalStats[3][0] = 7;
            goalStats[3][1] = getFloorRow();
        }
        for (byte b = 0; b < goalStats.length; b++) {
            switch (goalStats[b][0]) {
                case 0:
                    pauseDialog.setCell(2, 1, GameScreen2.messageLabels[14], null, -1);
                    pauseDialog.setCell(3, 1, scoreValue, null, -1);
                    if (medalLevel <= 0 && !isTutorialLevel()) {
                        pauseDialog.setCell(4, 1, GameScreen2.messageLabels[3], null, -1);
                        pauseDialog.setCell(5, 1, pointsValue, null, -1);
                    }
                    break;
                case 1:
                    pauseDialog.setCell(12, 1, GameScreen2.messageLabels[5], null, -1);
                    pauseDialog.setCell(13, 1, depthValue, null, -1);
                    break;
                case 2:
                    pauseDialog.setCell(14, 1, GameScreen2.messageLabels[4], null, -1);
                    pauseDialog.setCell(15, 1, pagesValue, null, -1);
                    break;
                case 3:
                    pauseDialog.setCell(16, 1, GameScreen2.messageLabels[6], null, -1);
                    pauseDialog.setCell(17, 1, goalStats[b][2] == 1 ? GameScreen2.optionLabels[0] : GameScreen2.optionLabels[1],
                            null, -1);
                    break;
                case 4:
                    pauseDialog.setCell(18, 1, GameScreen2.messageLabels[7], null, -1);
                    pauseDialog.setCell(19, 1, goalStats[b][2] == 1 ? GameScreen2.optionLabels[0] : GameScreen2.optionLabels[1],
                            null, -1);
                    break;
                case 5:
                    pauseDialog.setCell(6, 1, GameScreen2.messageLabels[13], null, -1);
                    pauseDialog.setCell(7, 1, goldValue, null, -1);
                    break;
                case 6:
                    pauseDialog.setCell(8, 1, GameScreen2.messageLabels[14], null, -1);
                    pauseDialog.setCell(9, 1, rewardValue, null, -1);
                    break;
                case 7: {
                    String floorText = Screen.format(GameScreen2.messageLabels[15],
                            new String[] {String.valueOf(goalStats[b][1])});
                    pauseDialog.setCell(10, 1, GameScreen2.messageLabels[5], null, -1);
                    pauseDialog.setCell(11, 1, floorText, null, -1);
                    break;
                }
                default:
                    break;
            }
        }
        if (!isTutorialLevel()) {
            if (medalLevel > 0) {
                pauseDialog.setSpriteCell(20, 1, null, resultIcons[7], -1);
            } else {
                pauseDialog.setSpriteCell(20, 1, null, resultIcons[8], -1);
            }
        } else if (isTutorialLevel()) {
            if (endlessScore > 0) {
                pauseDialog.setSpriteCell(20, 1, null, resultIcons[7], -1);
            } else {
                pauseDialog.setSpriteCell(20, 1, null, resultIcons[8], -1);
            }
        }
        if (isTutorialLevel()) {
            if (newHighScore) {
                pauseDialog.setCell(21, 1, GameScreen2.messageLabels[16], null, -1);
            }
        } else {
            if (medalLevel > 0) {
                // medalLevel 1..3 picks the medal sprite. specialSprites is emptied by
                // clearDialogs, so it has to be reloaded before this runs again.
                pauseDialog.setSpriteCell(21, 1, null, specialSprites[medalLevel - 1], -1);
            }
            if (gameState == 7) {
                // messageLabels 8..11 is chosen by medal level, with 8 meaning no medal.
                pauseDialog.setCell(22, 1, GameScreen2.messageLabels[8 + medalLevel], null, -1);
            }
        }
        // The dialog is sized to 90 percent of the width and 80 percent of the height above the
        // softkeys, then centred through popupX and popupY, which paintFadeOverlay uses.
        pauseDialog.setSize(Screen.getWidth() * 9 / 10, (Screen.getHeight() - Screen.getSoftkeyHeight() << 2) / 5);
        pauseDialog.layout();
        popupX = Screen.getWidth() - pauseDialog.getWidth() >> 1;
        popupY = Screen.getHeight() - pauseDialog.getHeight() >> 1;
    }

    // Builds the dialog shown before a level starts
    private void buildLevelCompleteDialog() {
        // Rows: 0 title; 2 to 7 the three medal scores, each followed by its icon; 8 the tips
        // header; 9 to 12 the depth, pages, special item and flag tips. popupIcons must already be
        // set, which the state 5 setup does.
        levelCompleteDialog = new Container();
        levelCompleteDialog.setGrid(1, 13, 3);
        levelCompleteDialog.setFonts(smallFont, largeFont, bodyFont);
        levelCompleteDialog.setSpacing(8);
        levelCompleteDialog.setCell(0, 1, GameScreen2.levelInfoTexts[0], null, -1);
        levelCompleteDialog.setCell(1, 1, "", null, -1);
        levelCompleteDialog.setCell(2, 1, popupTitle, null, -1);
        levelCompleteDialog.setSpriteCell(3, 1, null, popupIcons[0], -1);
        levelCompleteDialog.setCell(4, 1, popupLine1, null, -1);
        levelCompleteDialog.setSpriteCell(5, 1, null, popupIcons[1], -1);
        levelCompleteDialog.setCell(6, 1, popupLine2, null, -1);
        levelCompleteDialog.setSpriteCell(7, 1, null, popupIcons[2], -1);
        if (showLockedTip || showBonusTip || showPerkTip || showFlagTip) {
            levelCompleteDialog.setCell(8, 1, GameScreen2.levelInfoTexts[1], null, -1);
            if (levelData.targetDepth > 0) {
                levelCompleteDialog.setCell(9, 1, GameScreen2.levelInfoTexts[2], null, -1);
            }
            if (bonusTargets.length > 0) {
                levelCompleteDialog.setCell(10, 1, GameScreen2.levelInfoTexts[3], null, -1);
            }
            if (GameScreen2.unlocks != null) {
                for (byte b = 0; b < GameTables.specialItemLevels.length; b++) {
                    if (GameTables.specialItemLevels[b] == levelSelection && GameScreen2.unlocks[b] == 0) {
                        levelCompleteDialog.setCell(11, 1, GameScreen2.levelInfoTexts[4], null, -1);
                    }
                }
            }
            if (levelData.hasFlag) {
                levelCompleteDialog.setCell(12, 1, GameScreen2.levelInfoTexts[5], null, -1);
            }
        }
        // The dialog takes 80 percent of the width and of the height above the softkeys, and is
        // centred.
        levelCompleteDialog.setSize((Screen.getWidth() << 2) / 5, (Screen.getHeight() - Screen.getSoftkeyHeight() << 2) / 5);
        levelCompleteDialog.layout();
        popupX = Screen.getWidth() - levelCompleteDialog.getWidth() >> 1;
        popupY = Screen.getHeight() - levelCompleteDialog.getHeight() >> 1;
    }

    // Marks the tiles the selected item would affect
    private void paintActionPath(Graphics g, int cameraX, int cameraY) {
        // Although it runs during paint, this also moves the camera target through scrollTo and
        // fills markedTiles, so aiming an item steers the view.
        if (itemBar.isActive()) {
            if (itemBar.selected != -1) {
                int playerScreenX = player.getTileX() * 28 - cameraX;
                int playerScreenY = player.getTileY() * 28 - cameraY;
                markedCount = 0;
                int item;
                // Bombs: direction 2 goes down and 0 goes up, and the camera aims at the middle of
                // the blast. Direction 3 is horizontal and first asks calcBlastPower how far the
                // blast reaches to the left.
                if ((item = itemBar.selected) <= 3) {
                    int orientation = Facing.getDirection(item);
                    int power = GameTables.bombPowers[item];
                    int powerToExplodeLeft = 0;
                    int targetGridPos = player.getTileIndex();
                    if (orientation == 2) {
                        scrollTo(playerScreenX + cameraX, playerScreenY + (power / 2 + 1) * 28 + cameraY);
                    } else if (orientation == 0) {
                        scrollTo(playerScreenX + cameraX, playerScreenY - (power / 2 - 1) * 28 + cameraY);
                    } else if (orientation == 3) {
                        powerToExplodeLeft = map.calcBlastPower(player.getTileX(), player.getTileY(), power);
                        int horizontalOffset = 0;
                        // When the whole power fits on the left, the path starts one tile left of
                        // the player. When none fits, it becomes a rightward path one tile longer.
                        if (powerToExplodeLeft == power) {
                            horizontalOffset = -(powerToExplodeLeft / 2 - 1) * 28;
                            if (orientation == 3) {
                                playerScreenX -= 28;
                                targetGridPos--;
                            }
                        }
                        if (powerToExplodeLeft == 0) {
                            orientation = 1;
                            power++;
                            horizontalOffset = power / 2 * 28;
                        }
                        scrollTo(playerScreenX + horizontalOffset + cameraX, playerScreenY + cameraY);
                    }
                    if (orientation == 2) {
                        playerScreenY += 28;
                        targetGridPos += map.getColumns();
                    } else if (orientation == 0) {
                        playerScreenY -= 28;
                        targetGridPos -= map.getColumns();
                    }
                    // Walks power tiles from the start, storing each clear tile in markedTiles and
                    // marking it with aimMarker. The marker is skipped on the player's own tile,
                    // and for bomb 3 when the player's tile index is 58 or 59. A blocked tile ends
                    // the path, except in the horizontal case, where the remainder continues to
                    // the right of the player.
                    for (int i = power - 1; i >= 0; i--) {
                        if (!map.isClearAt(targetGridPos)) {
                            if (orientation != 3) {
                                return;
                            }
                            while (powerToExplodeLeft > 0) {
                                powerToExplodeLeft--;
                                i--;
                            }
                            orientation = 1;
                            playerScreenX = (player.getTileX() + 1) * 28 - cameraX;
                            targetGridPos = player.getTileIndex() + 1;
                        } else {
                            int playerTile;
                            if (targetGridPos != player.getTileIndex()
                                    && ((playerTile = player.getTileIndex()) != 58 && playerTile != 59 || item != 3)) {
                                aimMarker.draw(g, playerScreenX, playerScreenY);
                            }
                            // markedTiles holds up to 20 marked tiles.
                            markedTiles[markedCount++] = targetGridPos;
                            if (orientation == 2) {
                                playerScreenY += 28;
                                targetGridPos += map.getColumns();
                            } else if (orientation == 0) {
                                playerScreenY -= 28;
                                targetGridPos -= map.getColumns();
                            } else if (orientation == 3) {
                                playerScreenX -= 28;
                                targetGridPos--;
                                powerToExplodeLeft--;
                                if (powerToExplodeLeft < 0) {
                                    orientation = 1;
                                    playerScreenX = (player.getTileX() + 1) * 28 - cameraX;
                                    targetGridPos = player.getTileIndex() + 1;
                                }
                            } else if (orientation == 1) {
                                playerScreenX += 28;
                                targetGridPos++;
                            }
                            if (targetGridPos >= map.getTileCount()) {
                                return;
                            }
                        }
                    }
                } else if (item == 4) {
                    int tile;
                    int col = (tile = player.getTileIndex()) % map.getColumns();
                    int row = tile / map.getColumns();
                    int marked = 0;
                    if (map.canStand(tile) && !map.isUnbreakable(col, row) && !map.hasObject(tile) && mineManager.getValue(tile) != 0) {
                        marked++;
                        markedTiles[markedCount++] = tile;
                        digMarker.draw(g, playerScreenX, playerScreenY);
                    }
                    if (digRange > 0) {
                        if (digRange + 1 > marked && col < map.getColumns() - 2) {
                            if (map.canStand(tile + 1) && !map.isUnbreakable(col + 1, row) && !map.hasObject(tile + 1)
                                    && mineManager.getValue(tile + 1) != 0) {
                                marked++;
                                markedTiles[markedCount++] = tile + 1;
                                digMarker.draw(g, playerScreenX + 28, playerScreenY);
                            }
                        } else if (digRange + 1 > marked && col > 1 && map.canStand(tile - 1) && !map.isUnbreakable(col - 1, row)
                                && !map.hasObject(tile - 1) && mineManager.getValue(tile - 1) != 0) {
                            marked++;
                            markedTiles[markedCount++] = tile - 1;
                            digMarker.draw(g, playerScreenX - 28, playerScreenY);
                        }
                    }
                    if (digRange > 1) {
                        if (digRange + 1 > marked && col < map.getColumns() - 3) {
                            if (map.canStand(tile + 2) && !map.isUnbreakable(col + 2, row) && !map.hasObject(tile + 2)
                                    && mineManager.getValue(tile + 2) != 0) {
                                markedTiles[markedCount++] = tile + 2;
                                digMarker.draw(g, playerScreenX + 56, playerScreenY);
                                return;
                            }
                        } else if (digRange + 1 > marked && col > 2 && map.canStand(tile - 2) && !map.isUnbreakable(col - 2, row)
                                && !map.hasObject(tile - 2) && mineManager.getValue(tile - 2) != 0) {
                            markedTiles[markedCount++] = tile - 2;
                            digMarker.draw(g, playerScreenX - 56, playerScreenY);
                        }
                    }
                }
                return;
            }
        }
    }

    // Draws scrolling arrows to indicate the directions the camera can move
    private void paintScrollArrows(Graphics graphics) {
        // Arrows show only in free camera and the menu states, on each side toward which the
        // camera can still move; the held variant shows while scrolling that way.
        if (gameState == 2 || gameState == 3 || gameState == 4) {
            if (cameraX != 0) {
                if (scrollingLeft) {
                    arrowLeftHold.draw(graphics, 0, Screen.getHeight() >> 1);
                } else {
                    arrowLeft.draw(graphics, 0, Screen.getHeight() >> 1);
                }
            }
            if (cameraX < map.getPixelWidth() - Screen.getWidth()) {
                if (scrollingRight) {
                    arrowRightHold.draw(graphics, Screen.getWidth(), Screen.getHeight() >> 1);
                } else {
                    arrowRight.draw(graphics, Screen.getWidth(), Screen.getHeight() >> 1);
                }
            }
            if (cameraY != 0) {
                if (scrollingUp) {
                    arrowUpHold.draw(graphics, Screen.getWidth() >> 1, 0);
                } else {
                    arrowUp.draw(graphics, Screen.getWidth() >> 1, 0);
                }
            }
            if (cameraY < map.getPixelHeight() - Screen.getHeight()) {
                if (scrollingDown) {
                    arrowDownHold.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight());
                    return;
                }
                arrowDown.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight());
            }
        }
    }

    // Draws the map with the tiles an item can target striped in green or red
    private void paintMap(Graphics g) {
        // Draws the visible tiles plus one extra tile each way and stripes open tiles by the
        // current menu effect: green where the effect can apply and red where it cannot. State 13
        // draws as effect 7.
        map.setView(cameraX, cameraY);
        map.draw(g, 0, 0);
        paintTargets(g, map.getViewX(), map.getViewY());
        int startCol = map.getTileColumn();
        int startRow = map.getTileRow();
        int endCol = Math.min(map.getColumns(), startCol + Screen.getWidth() / 28 + 1);
        int endRow = Math.min(map.getRows(), startRow + Screen.getHeight() / 28 + 1);
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                if (map.isOpen(col, row)) {
                    boolean highlight = true;
                    boolean green = false;
                    int state = shopMenu.effect;
                    if (gameState == 13) {
                        state = 7;
                    }
                    // Effect 4 is green under a diggable closed tile, and 11 and 14 the reverse.
                    // Effects 12 and 13 are green above a closed tile, and 15 with open tiles
                    // below and to both sides. Effect 9 stripes every open tile red, while 7, 8
                    // and unlisted effects draw no stripes.
                    switch (state) {
                        case 4:
                            if (map.isDiggable(col, row - 1) && !map.isOpen(col, row - 1)) {
                                green = true;
                            }
                            break;
                        case 7:
                        case 8:
                            green = true;
                            // falls through: these effects draw no stripes
                        default:
                            highlight = false;
                            break;
                        case 9:
                            break;
                        case 11:
                        case 14:
                            if (map.isDiggable(col, row - 1) && !map.isOpen(col, row - 1)) {
                                break;
                            }
                            green = true;
                            break;
                        case 12:
                        case 13:
                            if (!map.isOpen(col, row + 1)) {
                                green = true;
                            }
                            break;
                        case 15:
                            if (map.isOpen(col, row + 1) && map.isOpen(col - 1, row) && map.isOpen(col + 1, row)) {
                                green = true;
                            }
                            break;
                    }
                    if (highlight) {
                        if (green) {
                            // The colours are 0x00FF00 green and 0xFF0000 red in the RGB format of
                            // Graphics.setColor.
                            g.setColor(65280);
                        } else {
                            g.setColor(16711680);
                        }
                        // The stripes are horizontal lines every 2 px across the 28 px tile, so
                        // the map stays visible under them.
                        for (int i = 0; i < 28; i += 2) {
                            g.drawLine(col * 28 - map.getViewX(), row * 28 - map.getViewY() + i, col * 28 - map.getViewX() + 28,
                                    row * 28 - map.getViewY() + i);
                        }
                    }
                }
                // The cursor tile gets a yellow (0xFFFF00) 112 px square, the 4 by 4 area, when
                // the selected slot's item id is 8.
                if (row == tileY && col == tileX) {
                    g.setColor(16776960);
                    ItemMenu shop;
                    if ((shop = shopMenu).itemIds[shop.selected] == 8) {
                        g.drawRect(col * 28 - map.getViewX(), row * 28 - map.getViewY(), 112, 112);
                    }
                }
            }
        }
        if (shopMenu.menuState != 2) {
            paintScrollArrows(g);
        }
    }

    // Draws the results dialog on a plain background
    private void paintFadeOverlay(Graphics g) {
        // The results backdrop is drawn only once a pause or results dialog exists.
        if (pauseDialog != null) {
            g.setColor(12217416);
            g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            pauseDialog.paint(g, popupX, popupY);
        }
        fullRepaint = false;
    }

    // Handles key events; type 0 is pressed, 1 released, 3 a command
    public final void keyEvent(int keyCode, int eventType) {
        // Key events go first to whatever is on top: the message box, dialog, info dialog, pause
        // or results dialog, or the shop popup or panel. The shop item is refreshed on a fire
        // press or a command.
        if (messageSystem.isShowing()) {
            messageSystem.handlePointer(keyCode, eventType);
        } else if (gameState != 3 && gameState != 4) {
            if (gameState == 12) {
                if (dialog != null) {
                    dialog.handleKey(keyCode, eventType);
                }
            } else if (gameState == 5) {
                if (levelCompleteDialog != null) {
                    levelCompleteDialog.handleKey(keyCode, eventType);
                }
            } else if ((gameState == 7 || inMenu) && pauseDialog != null) {
                pauseDialog.handleKey(keyCode, eventType);
            }
        } else {
            ItemMenu shop = shopMenu;
            if (shop.popup != null) {
                shop.popup.handleKey(keyCode, eventType);
            } else if (shop.slotIds[shop.selected] != -1) {
                shop.panel.handleKey(keyCode, eventType);
                if (eventType == 0 && Screen.keyToAction(keyCode) == 53 || eventType == 3) {
                    shop.updateItem(shop.slotIds[shop.selected]);
                }
            }
        }
        // Event type 3 is a command, kept in pendingKey for handleButtons. Other types besides
        // press and release are ignored.
        if (eventType != 0 && eventType != 1) {
            if (eventType == 3) {
                pendingKey = keyCode;
            }
            return;
        }
        // Game actions 50, 52, 53, 54 and 56 map to the up 4, left 1, fire 16, right 2 and down 8
        // bits, which are set on press and cleared on release.
        int gameAction = Screen.keyToAction(keyCode);
        int directionBitmask = 0;
        switch (gameAction) {
            // Action 48, on release, switches play to free camera, and switches free camera back
            // to play with the camera returning to the player.
            case 48:
                if (!itemBar.isOpen() && !messageSystem.isShowing() && !inMenu) {
                    if (gameState != 1 && gameState != 2 || eventType != 1) {
                        break;
                    }
                    if (gameState == 1) {
                        requestState(2);
                        break;
                    }
                    centerOnPlayer();
                    requestState(1);
                }
                break;
            case 49:
                // The shortcuts below act only when cheatsEnabled returns true.
                if (GameScreen2.cheatsEnabled()) {
                    itemBar.addItem(2, 5);
                    itemBar.addItem(3, 5);
                    itemBar.addItem(0, 5);
                    itemBar.addItem(1, 5);
                    clearInput();
                }
                break;
            case 50:
                directionBitmask = 4;
                break;
            case 51:
                if (GameScreen2.cheatsEnabled()) {
                    health += 100;
                    clearInput();
                }
                break;
            case 52:
                directionBitmask = 1;
                break;
            case 53:
                directionBitmask = 16;
                break;
            case 54:
                directionBitmask = 2;
                break;
            case 55:
                if (GameScreen2.cheatsEnabled()) {
                    player.restock();
                    clearInput();
                }
                break;
            case 56:
                directionBitmask = 8;
                break;
            case 57:
                // On release, this sets the score to the gold score and resets the stored medal.
                // It unlocks this level's special item if still locked, then charges all remaining
                // health through applyPenalty, which ends a scored level.
                if (GameScreen2.cheatsEnabled() && eventType == 1) {
                    shownScore = 100000;
                    score = levelData.goldScore;
                    GameScreen2.stageFlags[levelSelection] = -1;
                    byte b = 0;
                    while (b < GameTables.specialItemLevels.length) {
                        if (GameTables.specialItemLevels[b] != levelSelection || GameScreen2.unlocks[b] != 0) {
                            b++;
                            continue;
                        }
                        specialItemFound = true;
                        addBonus(3);
                        GameScreen2.unlocks[b] = 1;
                        GameScreen2.unlockCount++;
                        clearMessages();
                        GameScreen2.saveRequested = true;
                        if (GameScreen2.unlockCount >= GameTables.specialItemLevels.length) {
                            GameScreen2.stageStates[39] = 3;
                        }
                        artifactAnimator.setActive(false);
                        break;
                    }
                    applyPenalty(lives * 40 + health);
                    clearInput();
                }
                break;
            default:
                break;
        }
        if (eventType == 0) {
            keyState |= directionBitmask;
            return;
        }
        keyState &= ~directionBitmask;
    }

    public final void suspend() {
        // When suspended in state 3, the state is blanked and the menu is queued again, so it
        // reopens with fresh setup on resume. loading keeps enterScreen and loadLevel from
        // replacing or clearing the message box.
        if (gameState == 3) {
            GameScreen2.musicUpdatePending = true;
            gameState = -1;
            nextState = 3;
        }
        clearInput();
        screenDirty = true;
        loading = true;
    }

    public final void requestRefresh() {
        screenDirty = true;
    }

    private void clearInput() {
        pendingKey = -1;
        keyState = 0;
    }

    // Sets the softkey commands for the current state
    private void playMusicForState() {
        // Sets the softkeys for the current state using the command codes that handleButtons
        // reacts to: 9 and 42 in play, 15 on results, 39 and 13 on special stage results, and 2
        // and 7 in dialogs.
        Screen.clearSoftKeys();
        switch (gameState) {
            case 0:
            case 2:
                if (inMenu) {
                    Screen.addSoftKey(1, 0);
                    break;
                }
                Screen.addSoftKey(5, 3);
                break;
            case 1:
                if (artifactAnimator.getState() == 2) {
                    Screen.addSoftKey(1, 1);
                    break;
                }
                if (inMenu) {
                    Screen.addSoftKey(1, 0);
                    break;
                }
                Screen.addSoftKey(9, 0);
                if (!itemBar.isEmpty()) {
                    Screen.addSoftKey(42, 0);
                }
                break;
            case 3:
            case 4:
                shopMenu.updateSoftKeys();
                break;
            case 5:
                Screen.addSoftKey(1, 0);
                break;
            case 6:
                break;
            case 7:
                if (isTutorialLevel()) {
                    Screen.addSoftKey(39, 0);
                    Screen.addSoftKey(13, 0);
                    break;
                }
                Screen.addSoftKey(15, 0);
                break;
            case 11:
                Screen.addSoftKey(2, 0);
                Screen.addSoftKey(7, 0);
                break;
            case 12:
                Screen.addSoftKey(2, 0);
                Screen.addSoftKey(7, 0);
                break;
            case 14:
                Screen.addSoftKey(2, 0);
                Screen.addSoftKey(7, 0);
                break;
            default:
                if (inMenu) {
                    Screen.addSoftKey(1, 0);
                }
                break;
        }
        if (messageSystem != null) {
            messageSystem.dismissIfDone();
        }
    }

    // Loads a level step by step
    public final void loadLevel(int levelId, int phase) throws IOException {
        // Phase 0 picks the level, blanks the screen and queues state 6 for the special stage or 5
        // otherwise. Phases 1 to 6 must follow in order, since each uses what earlier phases built
        // through loader, tileset and levelData.
        if (phase == 0) {
            levelObjects = null;
            gameState = -1;
            levelSelection = levelId;
            inMenu = false;
            if (isTutorialLevel()) {
                requestState(6);
            } else {
                requestState(5);
            }
            loader = new GameContext();
            return;
        }
        if (phase == 1) {
            tileset = new TileSet(1703961, loader);
            return;
        }
        if (phase == 2) {
            levelData = new Level(GameTables.levelResources[levelId], loader, tileset);
            return;
        }
        if (phase == 3) {
            // Binds every non-null cell of every tile group to the loader, walking both arrays
            // from the end.
            for (int i = tileset.groups.length - 1; i >= 0; i--) {
                BlockGroup tileGroup;
                for (int j = (tileGroup = tileset.groups[i]).blocks.length - 1; j >= 0; j--) {
                    Cell tileData;
                    if ((tileData = tileGroup.blocks[j]) != null) {
                        tileData.bind(loader);
                    }
                }
            }
            return;
        }
        if (phase == 4) {
            int mapId;
            if (isTutorialLevel()) {
                // The special stage uses one of three random map ids; other levels take the id
                // from level data.
                mapId = GameTimer.nextRandom() % 3;
            } else {
                mapId = levelData.tilesetId;
            }
            map = new GameMap(mapId);
            int viewW = Screen.getWidth();
            int viewH = Screen.getHeight();
            map.setViewSize(viewW, viewH);
            map.setTileSet(tileset);
            return;
        }
        if (phase == 5) {
            cameraY = 0;
            cameraX = 0;
            setCameraTarget(-1, -1);
            // mysteryEnabled maps each mystery id to the level flag that allows it, and
            // handleMapEvents retries its draws against it.
            mysteryEnabled = new boolean[8];
            mysteryEnabled[0] = levelData.quakeEnabled;
            mysteryEnabled[5] = levelData.extraLifeEnabled;
            mysteryEnabled[2] = levelData.treasureMapEnabled;
            mysteryEnabled[3] = levelData.cashBonusEnabled;
            mysteryEnabled[1] = levelData.revealEnabled;
            mysteryEnabled[7] = levelData.shieldEnabled;
            mysteryEnabled[6] = levelData.priceRiseEnabled;
            mysteryEnabled[4] = levelData.discountEnabled;
            TaggedValue[] layerData = levelData.layers;
            // The map size comes from the last layer of kind 1. The special stage is made 20 times
            // as tall, and a map narrower than the screen is widened to one tile more than fits: a
            // 240 px screen gives 9 columns. coreMapWidth keeps the original width for centring.
            mapWidth = 0;
            mapHeight = 0;
            for (int i = 0; i < layerData.length; i++) {
                TaggedValue mapLayer;
                if ((mapLayer = layerData[i]) != null) {
                    if (mapLayer.kind == 1) {
                        TileLayer sizeData = (TileLayer) mapLayer.payload;
                        mapWidth = sizeData.width;
                        mapHeight = sizeData.height;
                    }
                }
            }
            coreMapWidth = mapWidth;
            if (isTutorialLevel()) {
                mapHeight *= 20;
            }
            if (mapWidth * 28 < Screen.getWidth()) {
                mapWidth = Screen.getWidth() / 28 + 1;
            }
            earnedBonus = 0;
            map.setMapSize(mapWidth, mapHeight);
            mineManager = MineManager.getInstance();
            mineManager.attach(map);
            fallingRock = null;
            bonusTargets = new int[0][0];
            specialItemFound = false;
            depthGoalReached = false;
            artifactAnimator.setState(0);
            for (byte b = 0; b < GameTables.specialItemLevels.length; b++) {
                if (GameTables.specialItemLevels[b] == levelSelection) {
                    artifactAnimator.reset();
                    break;
                }
            }
            effectState = 0;
            int margin;
            for (int k = 0; k < layerData.length; k++) {
                TaggedValue layer;
                if ((layer = layerData[k]) != null) {
                    switch (layer.kind) {
                        case 0: {
                            GroundLayer groundData;
                            Cell[] groundTiles = (groundData = (GroundLayer) layer.payload).tiles;
                            int srcWidth = groundData.width;
                            int srcHeight = groundData.height;
                            // margin centres the core map in the widened width: a core of 7 in a
                            // width of 9 gives 1. Margin columns copy the first tile of their row.
                            margin = (mapWidth - coreMapWidth) / 2;
                            if (isTutorialLevel()) {
                                if (coreMapWidth != mapWidth) {
                                    Cell[] widened = new Cell[mapWidth * mapHeight];
                                    for (int row = 0; row < srcHeight; row++) {
                                        for (int col = 0; col < coreMapWidth; col++) {
                                            widened[margin + col + row * mapWidth] = groundTiles[col + row * coreMapWidth];
                                        }
                                        for (int col = 0; col < margin; col++) {
                                            widened[col + row * mapWidth] = groundTiles[row * coreMapWidth];
                                        }
                                        for (int col = coreMapWidth + margin; col < mapWidth; col++) {
                                            widened[col + row * mapWidth] = groundTiles[row * coreMapWidth];
                                        }
                                    }
                                    groundTiles = widened;
                                    srcWidth = mapWidth;
                                }
                                // The special stage ground is extended to 20 times the height. The
                                // first rows are the level, and every row below repeats its
                                // second-to-last row.
                                Cell[] expandedTiles = new Cell[srcWidth * srcHeight * 20];
                                for (int row = 0; row < srcHeight; row++) {
                                    for (int col = 0; col < srcWidth; col++) {
                                        expandedTiles[col + row * srcWidth] = groundTiles[col + row * srcWidth];
                                    }
                                }
                                // the rows below the level repeat its second last row
                                for (int row = srcHeight; row < srcHeight * 20; row++) {
                                    for (int col = 0; col < srcWidth; col++) {
                                        expandedTiles[col + row * srcWidth] = groundTiles[col + (srcHeight - 2) * srcWidth];
                                    }
                                }
                                map.setGround(expandedTiles);
                                break;
                            }
                            if (groundTiles.length < mapWidth * mapHeight) {
                                Cell[] widened = new Cell[mapWidth * mapHeight];
                                for (int row = 0; row < mapHeight; row++) {
                                    for (int col = 0; col < coreMapWidth; col++) {
                                        widened[margin + col + row * mapWidth] = groundTiles[col + row * coreMapWidth];
                                    }
                                    for (int col = 0; col < margin; col++) {
                                        widened[col + row * mapWidth] = groundTiles[row * coreMapWidth];
                                    }
                                    for (int col = coreMapWidth + margin; col < mapWidth; col++) {
                                        widened[col + row * mapWidth] = groundTiles[row * coreMapWidth];
                                    }
                                }
                                map.setGround(widened);
                                break;
                            }
                            // Ground that already fills the map is used as is, except that tile
                            // type 61 is stored as 23.
                            for (int i = 0; i < groundTiles.length; i++) {
                                if (groundTiles[i] != null) {
                                    if (groundTiles[i].type == 61) {
                                        groundTiles[i].type = 23;
                                    }
                                }
                            }
                            map.setGround(groundTiles);
                            break;
                        }
                        case 1: {
                            TileLayer tileData;
                            Cell[] mapTiles = (tileData = (TileLayer) layer.payload).tiles;
                            int mapTileHeight = tileData.height;
                            margin = (mapWidth - coreMapWidth) / 2;
                            if (isTutorialLevel()) {
                                if (coreMapWidth != mapWidth) {
                                    Cell[] widened = new Cell[mapWidth * mapHeight];
                                    for (int row = 0; row < mapTileHeight; row++) {
                                        for (int col = 0; col < coreMapWidth; col++) {
                                            widened[margin + col + row * mapWidth] = mapTiles[col + row * coreMapWidth];
                                        }
                                        for (int col = 0; col < margin; col++) {
                                            widened[col + row * mapWidth] = mapTiles[row * coreMapWidth];
                                        }
                                        for (int col = coreMapWidth + margin; col < mapWidth; col++) {
                                            widened[col + row * mapWidth] = mapTiles[row * coreMapWidth];
                                        }
                                    }
                                    mapTiles = widened;
                                }
                                int width;
                                Cell[] expandedTiles = new Cell[(width = mapWidth) * mapTileHeight * 20];
                                for (int row = 0; row < mapTileHeight; row++) {
                                    for (int col = 0; col < width; col++) {
                                        expandedTiles[col + row * width] = mapTiles[col + row * width];
                                    }
                                }
                                for (int row = mapTileHeight; row < mapTileHeight * 20; row++) {
                                    for (int col = 0; col < width; col++) {
                                        expandedTiles[col + row * width] = mapTiles[col + (mapTileHeight - 2) * width];
                                    }
                                }
                                // scatters obstacles in bands of five rows
                                for (int row = mapTileHeight; row < mapTileHeight * 20; row += 5) {
                                    int[] placed = {0, 0, 0, 0, 0, 0, 0, 0};
                                    int band = (row - mapTileHeight) / 5;
                                    for (int kind = 0; kind < GameTables.obstacleCounts[band].length; kind++) {
                                        while (placed[kind] < GameTables.obstacleCounts[band][kind]) {
                                            int pos;
                                            if ((pos = GameTimer.nextRandom() % (mapWidth - 2) + 1 + (row + GameTimer.nextRandom() % 5) * width)
                                                    < expandedTiles.length) {
                                                // Placements are pulled inside the core columns.
                                                // Kind 5 clears a vertical run of 2 to 5 tiles
                                                // upward, and kinds 4 and 7 clear a horizontal run
                                                // leftward, with 7 also setting a tile at its right
                                                // end. Kind 6 copies a tile where the background is
                                                // 30, and other kinds copy one of two sample tiles
                                                // from the level's first rows.
                                                if (kind != 4 && kind != 7) {
                                                    if (kind == 5) {
                                                        int col = pos % mapWidth;
                                                        while (col < margin + 1) {
                                                            col++;
                                                            pos++;
                                                        }
                                                        while (col >= margin + coreMapWidth - 1) {
                                                            col--;
                                                            pos--;
                                                        }
                                                        int length = GameTimer.nextRandom() % 6;
                                                        int remaining = Math.max(length, 2);
                                                        while (remaining > 0) {
                                                            map.placeTileWithFlags(pos, 8, -99, false, false);
                                                            expandedTiles[pos] = null;
                                                            remaining--;
                                                            pos -= mapWidth;
                                                        }
                                                    } else if (kind == 6) {
                                                        int col = pos % mapWidth;
                                                        while (col < margin + 1) {
                                                            col++;
                                                            pos++;
                                                        }
                                                        while (col >= margin + coreMapWidth - 1) {
                                                            col--;
                                                            pos--;
                                                        }
                                                        if (map.getBackground(pos) == 30) {
                                                            expandedTiles[pos] = mapTiles[margin + 2 * mapWidth];
                                                        }
                                                    } else {
                                                        int col = pos % mapWidth;
                                                        while (col < margin + 1) {
                                                            col++;
                                                            pos++;
                                                        }
                                                        while (col >= margin + coreMapWidth - 1) {
                                                            col--;
                                                            pos--;
                                                        }
                                                        expandedTiles[pos] = mapTiles[margin + kind + GameTimer.nextRandom() % 2 * mapWidth];
                                                    }
                                                } else {
                                                    int length = GameTimer.nextRandom() % 6;
                                                    int remaining = Math.max(length, 2);
                                                    int col = pos % mapWidth;
                                                    while (col - remaining < margin + 1) {
                                                        col++;
                                                        pos++;
                                                    }
                                                    while (col + remaining >= margin + coreMapWidth - 1) {
                                                        col--;
                                                        pos--;
                                                    }
                                                    while (remaining > 0 && col > margin) {
                                                        map.placeTileWithFlags(pos, 8, -99, false, false);
                                                        expandedTiles[pos] = null;
                                                        remaining--;
                                                        pos--;
                                                    }
                                                    if (kind == 7) {
                                                        expandedTiles[pos + 1] = mapTiles[margin + 1 + 2 * mapWidth];
                                                    }
                                                }
                                            }
                                            placed[kind]++;
                                        }
                                    }
                                }
                                map.setTiles(expandedTiles);
                                break;
                            }
                            // Regular levels smaller than the padded size are widened the same way
                            // as the ground layer.
                            if (mapTiles.length < mapWidth * mapHeight) {
                                Cell[] widened = new Cell[mapWidth * mapHeight];
                                for (int row = 0; row < mapHeight; row++) {
                                    for (int col = 0; col < coreMapWidth; col++) {
                                        widened[margin + col + row * mapWidth] = mapTiles[col + row * coreMapWidth];
                                    }
                                    for (int col = 0; col < margin; col++) {
                                        widened[col + row * mapWidth] = mapTiles[row * coreMapWidth];
                                    }
                                    for (int col = coreMapWidth + margin; col < mapWidth; col++) {
                                        widened[col + row * mapWidth] = mapTiles[row * coreMapWidth];
                                    }
                                }
                                map.setTiles(widened);
                                break;
                            }
                            map.setTiles(mapTiles);
                            break;
                        }
                        case 3: {
                            EffectLayer entitiesData = (EffectLayer) layer.payload;
                            // The rock layer gets the map width and margin, so its positions line
                            // up with the widened map.
                            fallingRock = new Explosions(mapWidth, entitiesData.data, entitiesData.rate, entitiesData.delay,
                                    entitiesData.minX, entitiesData.maxX, entitiesData.minY, entitiesData.maxY,
                                    (mapWidth - coreMapWidth) / 2);
                            break;
                        }
                        case 6:
                            levelObjects = ((ObjectLayer) layer.payload).objects;
                            break;
                        case 7: {
                            currentTarget = -1;
                            ObjectEntry[] objData;
                            if ((objData = ((LevelReader) layer.payload).items) != null) {
                                // Bonus targets are stored as column, row and a collected flag
                                // starting at 0, with the column shifted by the margin.
                                bonusTargets = new int[objData.length][3];
                                for (byte b = 0; b < bonusTargets.length; b++) {
                                    byte[] coords = ((StreamObjectReader) objData[b].data).coords;
                                    bonusTargets[b][0] = coords[0] + (mapWidth - coreMapWidth) / 2;
                                    bonusTargets[b][1] = coords[1];
                                    bonusTargets[b][2] = 0;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return;
        }
        if (phase == 6) {
            // Levels without a rock layer get an empty one, because update, paint and applyMove
            // use fallingRock without a null check.
            if (fallingRock == null) {
                fallingRock = new Explosions(mapWidth, null, 0, 0, 0, 0, 0, 0, 0);
            }
            cellEffects.reset();
            // Scans every tile: types 31 to 37 set mine values from goldSteps and 38 reuses entry
            // 4. Type 51 sets a cell effect state, 24 replaces the tile and sets one, and 7
            // replaces the tile and zeroes its mine value.
            for (int i = map.getTileCount() - 1; i >= 0; i--) {
                int object;
                if ((object = map.getTileType(i)) >= 31 && object <= 37) {
                    mineManager.set(i, -2, GameTables.goldSteps[object - 31]);
                } else if (object == 38) {
                    mineManager.set(i, -2, GameTables.goldSteps[4]);
                }
                if (object == 51) {
                    cellEffects.setState(i, 10, map.getColumns());
                } else if (object == 24) {
                    map.placeTile(i, -99, -98);
                    cellEffects.setState(i, 0, map.getColumns());
                } else if (object == 7) {
                    map.placeTile(i, -99, -98);
                    mineManager.set(i, 0, 0);
                }
            }
            if (isTutorialLevel()) {
                floorReached = new Sprite(SpriteLoader.load(262320), true);
                floorPending = new Sprite(SpriteLoader.load(262321), true);
                floorLine = new Sprite(SpriteLoader.load(262322), true);
                scorePanel = new Sprite(SpriteLoader.load(262326), true);
                timerPanel = new Sprite(SpriteLoader.load(262327), true);
                floorBanner = new Sprite(SpriteLoader.load(262336), true);
                floorDigits = new Sprite(SpriteLoader.load(262335), true);
            }
            lives = levelData.lives;
            health = 40;
            healthWarnings = GameTables.healthWarnings.length;
            // moveCosts is indexed both by move results 0 to 18 and by action 18, the bomb, so it
            // needs 19 entries.
            if (moveCosts == null) {
                moveCosts = new int[19];
            }
            moveCosts[0] = levelData.tileCost0;
            moveCosts[1] = levelData.tileCost1;
            moveCosts[2] = levelData.tileCost2;
            moveCosts[3] = levelData.tileCost3;
            moveCosts[4] = levelData.tileCost4;
            moveCosts[5] = levelData.tileCost5;
            moveCosts[6] = levelData.tileCost6;
            moveCosts[7] = levelData.tileCost7;
            moveCosts[8] = levelData.tileCost8;
            moveCosts[9] = levelData.tileCost9;
            moveCosts[10] = levelData.tileCost10;
            moveCosts[11] = levelData.tileCost11;
            moveCosts[12] = levelData.tileCost12;
            moveCosts[13] = levelData.tileCost13;
            moveCosts[14] = levelData.tileCost14;
            moveCosts[15] = levelData.tileCost15;
            moveCosts[16] = levelData.tileCost16;
            moveCosts[17] = levelData.tileCost17;
            moveCosts[18] = levelData.tileCost18;
            itemBar.clear();
            // The special stage starts with 3 of item 2, while other levels get their item counts
            // from level data.
            if (isTutorialLevel()) {
                itemBar.addItem(2, 3);
                itemBar.addItem(1, 0);
                itemBar.addItem(0, 0);
            } else {
                itemBar.addItem(2, levelData.itemCount2);
                itemBar.addItem(3, levelData.itemCount3);
                itemBar.addItem(1, levelData.itemCount1);
                itemBar.addItem(4, levelData.itemCount4);
                itemBar.addItem(0, levelData.itemCount0);
            }
            player = new Unit(map, isTutorialLevel());
            player.resetAnimationSet(false);
            byte[] start = levelData.startPosition;
            player.setPosition(start[0], start[1]);
            effectSystem.clear();
            map.loadMap(levelObjects, player.getTileIndex(), (mapWidth - coreMapWidth) / 2);
            if (isTutorialLevel()) {
                map.hide(0, 10, mapWidth, mapHeight);
                map.revealAround(player.getTileIndex());
            }
            // The camera starts centred on the player and clamped to the map.
            if (player.getX() > Screen.getWidth() >> 1) {
                cameraX = Math.min(map.getPixelWidth() - Screen.getWidth(), player.getX() - (Screen.getWidth() >> 1));
            } else if (player.getX() < Screen.getWidth() >> 1) {
                cameraX = Math.max(0, player.getX() - (Screen.getWidth() >> 1));
            }
            if (player.getY() > Screen.getHeight() >> 1) {
                cameraY = Math.min(map.getPixelHeight() - Screen.getHeight(), player.getY() - (Screen.getHeight() >> 1));
            } else if (player.getY() < Screen.getHeight() >> 1) {
                cameraY = Math.max(0, player.getY() - (Screen.getHeight() >> 1));
            }
            unitManager = new UnitManager(levelData.groundEnemies, levelData.airEnemies, map);
            groundSpawnTicks = 0;
            airSpawnTicks = 0;
            clearMessages();
            if (!loading) {
                messageSystem.clear();
            }
            // The score starts at the level's start score with shownScore equal to it, so no
            // count-up plays.
            shownScore = score = levelData.startScore;
            // Every stat row is first marked unused with type -1, then row k gets type k for each
            // goal the level has. Row 0, the score, is always used.
            for (byte b = 0; b < goalStats.length; b++) {
                goalStats[b][0] = -1;
            }
            goalStats[0][0] = 0;
            if (!isTutorialLevel()) {
                milestones[0] = levelData.bronzeScore;
                milestones[1] = levelData.silverScore;
                milestones[2] = levelData.goldScore;
            }
            if (levelData.targetDepth > 0) {
                goalStats[1][0] = 1;
                goalStats[1][3] = levelData.targetDepth - 4;
            }
            if (bonusTargets.length > 0) {
                goalStats[2][0] = 2;
                goalStats[2][3] = bonusTargets.length;
            }
            // A special item that is already unlocked is removed from the map by replacing the
            // first tile of type 49 found from the end. Otherwise the item becomes goal row 3.
            if (GameScreen2.unlocks != null) {
                for (byte b = 0; b < GameTables.specialItemLevels.length; b++) {
                    if (GameTables.specialItemLevels[b] == levelSelection) {
                        if (GameScreen2.unlocks[b] == 1) {
                            // already found: removes the special item from the map
                            int i = map.getTileCount() - 1;
                            while (true) {
                                if (i < 0) {
                                    break;
                                }
                                if (map.getTileType(i) == 49) {
                                    map.placeTileWithFlags(i, -99, -98, true, false);
                                    break;
                                }
                                i--;
                            }
                            break;
                        }
                        goalStats[3][0] = 3;
                        goalStats[3][3] = 1;
                        break;
                    }
                }
            }
            // Levels without a flag count the flag goal as met, so update never awards it.
            if (levelData.hasFlag) {
                flagGoalReached = false;
                goalStats[4][0] = 4;
                goalStats[4][3] = 1;
            } else {
                flagGoalReached = true;
            }
            healthBar.play(0, 0, true);
            markedCount = 0;
            mysteryId = -1;
            markedTiles = new int[20];
            priceEffectTicks = 0;
            deathReason = -1;
            moveCounter = 0;
            hitTaken = false;
            cashPending = true;
            groundSpawned = false;
            airSpawned = false;
            for (int i = 0; i < 3; i++) {
                milestoneAnimTimes[i] = 0;
            }
            // pendingHelpDialog makes updateHud open the help dialog the first time the last
            // milestone lights, unless a special item find cleared it first.
            pendingHelpDialog = true;
            comboLevel = 0;
            // The endless timer starts at 60 s and the floor combo at 0, with the banner timer
            // off.
            timeLeftInMs = 60000;
            endlessScore = 0;
            newHighScore = false;
            comboTimer = -1;
            shieldTicks = 0;
            // Clearing loading lets the next enterScreen create a new message box, and the loader
            // and tile set are released once the level is built.
            loading = false;
            loader = null;
            tileset = null;
        }
    }

    private static void addBonus(int type) {
        // Each goal adds 2000 to the static score and queues its banner text: types 1 to 4 use
        // help labels 3, 4, 2 and 5.
        score += 2000;
        if (type == 3) {
            enqueueMessage(GameScreen2.helpLabels[2]);
            return;
        }
        if (type == 1) {
            enqueueMessage(GameScreen2.helpLabels[3]);
            return;
        }
        if (type == 2) {
            enqueueMessage(GameScreen2.helpLabels[4]);
            return;
        }
        if (type == 4) {
            enqueueMessage(GameScreen2.helpLabels[5]);
        }
    }

    // Opens the pause menu
    public final void openPauseMenu() {
        // The menu opens with fresh stats for the pause view, drops queued banners and rebuilds
        // the dialog from scratch.
        if (itemBar.isOpen()) {
            itemBar.openState = -1;
        }
        inMenu = true;
        fillResultStats();
        screenDirty = true;
        clearMessages();
        pauseDialog = null;
        buildPauseMenu();
    }

    // Shakes the screen for at least the given time
    private void addShakeTime(int duration) {
        if (duration > shakeTimer) {
            shakeTimer = duration;
        }
    }

    public static void enqueueMessage(String message) {
        // Fills the first free slot of the 3 shared slots; a message that arrives when all three
        // are full is dropped.
        for (byte b = 0; b < messageQueue.length; b++) {
            if (messageQueue[b] == null) {
                messageQueue[b] = message;
                return;
            }
        }
    }

    private void clearMessages() {
        for (byte b = 0; b < messageQueue.length; b++) {
            messageQueue[b] = null;
        }
        banner = null;
    }

    // Removes the shown message and moves the others up
    private void shiftMessages() {
        // Slot 0 is the one shown in the banner. Later messages move up one place, stopping at the
        // first empty slot.
        if (messageQueue[0] != null) {
            messageQueue[0] = null;
            banner = null;
            for (byte b = 1; b < messageQueue.length; b++) {
                if (messageQueue[b] == null) {
                    return;
                }
                messageQueue[b - 1] = messageQueue[b];
                messageQueue[b] = null;
            }
        }
    }

    public static void setFonts(TextRenderer small, TextRenderer large, TextRenderer tiny, TextRenderer body, TextRenderer title) {
        smallFont = small;
        largeFont = large;
        tinyFont = tiny;
        bodyFont = body;
        titleFont = title;
    }

    // Puts the player on the checkpoint tile
    private void moveToCheckpoint() {
        // The first tile of type 12 in index order becomes the respawn point. With none on the
        // map, the player's position and alive flag are left unchanged.
        int tileCount = map.getTileCount();
        for (int i = 0; i < tileCount; i++) {
            if (map.getTileType(i) == 12) {
                player.setAlive(true);
                player.setPosition(i % map.getColumns(), i / map.getColumns());
                return;
            }
        }
    }

    public static int getCurrentLevel() {
        return levelSelection;
    }

    private static boolean isTutorialLevel() {
        // The special stage is the only level for which this returns true, and throughout the
        // class it selects the endless timed mode.
        if (levelSelection == GameTables.specialStage) {
            return true;
        }
        return false;
    }

    public final int getRoundScore() {
        return endlessScore;
    }

    // Shows a dialog with the given text and then goes to the given state
    public final void showDialog(int messageId, int nextState) {
        // The item bar is closed first. The dialog is 80 percent of the screen width and as tall
        // as its text, and the change to nextState takes effect on the next update.
        if (itemBar.isOpen()) {
            itemBar.toggle();
        }
        dialog = new Container();
        dialog.setGrid(1, 1, 3);
        dialog.setFonts(smallFont, largeFont, bodyFont);
        dialog.setSpacing(8);
        dialog.setCell(0, 1, GameScreen2.buttonLabels[messageId], null, -1);
        int height = dialog.measureHeight((Screen.getWidth() << 3) / 10, (Screen.getHeight() - Screen.getSoftkeyHeight() << 3) / 10);
        dialog.setSize((Screen.getWidth() << 3) / 10, height);
        dialog.layout();
        requestState(nextState);
        clearInput();
    }

    private int getFloorRow() {
        // Tile row 4 is floor row 1, so tile row 14 is floor row 11.
        return player.getTileY() - 4 + 1;
    }

    // Draws the floor markers of the endless level
    private void paintFloor(Graphics g, int yOffset) {
        if (!isTutorialLevel()) {
            return;
        }
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        int rowIndex;
        // Floor markers fall every 10 rows, starting at the first multiple of 10 at or after ten
        // rows above the view top: a view row of 37 starts at row 30, floor 3. Each is drawn at
        // (row + 4) * 28 px, floors up to comboLevel use the reached sprite, and floor 0 gets no
        // marker.
        for (rowIndex = map.getTileRow() - 10; rowIndex % 10 != 0; rowIndex++) {
        }
        int floor = rowIndex / 10;
        int drawY = (rowIndex + 4) * 28;
        int i = 0;
        while (i < 2 + screenHeight / 28 / 10) {
            if (floor != 0) {
                if (floor > comboLevel) {
                    floorPending.draw(g, 0, drawY - yOffset);
                } else {
                    floorReached.draw(g, 0, drawY - yOffset);
                }
                Rect tileFrame = floorReached.getRect(0);
                int tileWidth = tileFrame.width;
                GameTimer.fillHorizontal(g, floorLine, tileWidth, drawY - yOffset, screenWidth - tileWidth);
            }
            drawY += 280;
            i++;
            floor++;
        }
    }

    public final void resetWarning(boolean flag) {
        // Clearing showedWarning lets the special stage intro play again the next time state 6
        // ends.
        showedWarning = false;
    }

    public final boolean isMessageBusy() {
        // Reports false until enterScreen step 3 has created the message box.
        if (messageSystem != null) {
            return messageSystem.isShowing();
        }
        return false;
    }

    public final void clearDialogs() {
        // specialSprites is dropped along with the dialogs, so enterScreen(6) must run again
        // before a results screen with a medal is built.
        levelCompleteDialog = null;
        pauseDialog = null;
        specialSprites = null;
    }

    public final boolean hasPendingMenu() {
        // True while the artifact animation is in any state but 0; update and performAction hold
        // back while it runs.
        if (artifactAnimator != null && artifactAnimator.getState() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Held keys as a bitmask: 1 left, 2 right, 4 up, 8 down, 16 fire.
     */
    private int keyState;
    /**
     * Command code from a type 3 key event, or -1 when none is pending; clearInput resets it.
     */
    private int pendingKey = -1;
    private int gameState;
    /**
     * A queued state, or -1 when none is queued; update applies it before anything else.
     */
    private int nextState;
    private int gameTimer;
    private int menuTicks;
    private int tickCounter;
    /**
     * Set when the softkeys need refreshing; the next update calls playMusicForState and then
     * clears it.
     */
    private boolean screenDirty;
    private boolean showedWarning;
    private static int levelSelection;
    public boolean inMenu;
    private int milestonesReached;
    /**
     * Bronze, silver and gold scores for the milestone marks; they stay 0 on the special stage.
     */
    private int[] milestones = new int[3];
    /**
     * Signed animation time per milestone mark: positive while lighting and negative while going
     * out.
     */
    private int[] milestoneAnimTimes = new int[3];
    private boolean specialItemFound;
    private boolean flagGoalReached;
    private boolean depthGoalReached;
    private boolean pendingHelpDialog;
    private Unit player;
    /**
     * Set by the first hit after a step and cleared after the next completed step, allowing one
     * hit per step.
     */
    private boolean hitTaken;
    private UnitManager unitManager;
    /**
     * Cost paid since the last ground spawn, or -1 once spawning has stopped for the level.
     */
    private int groundSpawnTicks;
    private boolean groundSpawned;
    private int airSpawnTicks;
    private boolean airSpawned;
    private GameMap map;
    /**
     * Top-left of the view in map pixels.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Camera easing target in pixels, or -1 per axis when there is none.
     */
    private int targetX;
    private int targetY;
    /**
     * Cursor position in menu mode 1, in fixed point with 128 units per pixel.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Top-left tile of the 4 by 4 cursor area.
     */
    private int tileX;
    private int tileY;
    private Sprite arrowLeft;
    private Sprite arrowRight;
    private Sprite arrowUp;
    private Sprite arrowDown;
    private Sprite arrowLeftHold;
    private Sprite arrowRightHold;
    private Sprite arrowUpHold;
    private Sprite arrowDownHold;
    private boolean scrollingLeft;
    private boolean scrollingRight;
    private boolean scrollingUp;
    private boolean scrollingDown;
    private int lives;
    /**
     * Health within the current life, from 1 to 40 after applyPenalty; lives holds the spare
     * lives.
     */
    private int health;
    /**
     * Moves since the last one that cost 1.
     */
    private int moveCounter;
    /**
     * How many health warnings can still fire.
     */
    private int healthWarnings;
    private ItemList itemBar;
    /**
     * Score shown before the current count-up began.
     */
    private static int shownScore;
    public static int score;
    /**
     * 0 when idle, otherwise the milliseconds into the 500 ms score count-up.
     */
    private int scoreTimer;
    public static int capacityLevel;
    public static int difficulty;
    public static int digRange;
    private ItemMenu shopMenu;
    public static int earnedBonus;
    private int priceEffectTicks;
    /**
     * Index into revealTiles; revealTiles.length + 1 means the camera is returning to the player.
     */
    private int revealIndex = 0;
    private int revealDelay = 0;
    private int[] revealTiles = null;
    private Container dialog;
    /**
     * Bonus item sequence stage: 0 idle, 1 sparkle, 2 flash.
     */
    private byte effectState;
    private Sprite sparkleEffect;
    private Sprite flashEffect;
    public ArtifactAnimator artifactAnimator;
    private MineManager mineManager;
    private Facing placedBomb;
    private Explosions fallingRock;
    private CellEffects cellEffects;
    private int shakeTimer;
    private Sprite aimMarker;
    private Sprite digMarker;
    private EffectManager effectSystem;
    /**
     * Up to three banner texts, shared by every instance; slot 0 is shown.
     */
    private static String[] messageQueue = new String[3];
    private int bannerTimer;
    private Container banner;
    /**
     * Vertical banner slide in fixed point; it is negative while the banner is hidden or moving.
     */
    private int bannerOffset;
    private int bannerSpeed;
    private MessageBox messageSystem;
    private int deathReason;
    private boolean showLockedTip;
    private boolean showBonusTip;
    private boolean showPerkTip;
    private boolean showFlagTip;
    private Sprite[] popupIcons;
    private String popupTitle;
    private String popupLine1;
    private String popupLine2;
    private int hintTextTicks;
    /**
     * 0 for no medal, up to 3 for the top medal.
     */
    private byte medalLevel;
    /**
     * Eight rows of type, pause value, final value and goal, with type -1 marking an unused row.
     */
    private int[][] goalStats = new int[8][4];
    private Sprite[] resultIcons;
    private String pagesValue = "";
    private String depthValue = "";
    private String rewardValue = "";
    private String goldValue = "";
    private String scoreValue = "";
    private String pointsValue = "";
    private Sprite healthBar;
    private Sprite healthFill;
    private Sprite hudBackground;
    private Sprite scoreBar;
    private Sprite scoreFill;
    private Sprite scoreLossFill;
    private Sprite milestoneOn;
    private Sprite milestoneOff;
    public static Sprite bigDigits;
    private static Sprite smallDigits;
    private static Sprite greyDigits;
    /**
     * Gold chunks still to remove during the current cashing.
     */
    private int goldChunksToCash;
    public static boolean cashPending;
    private int cashTicks;
    private Sprite mysteryGood;
    private Sprite mysteryBad;
    private Sprite mysteryBanner;
    private Sprite mysteryBannerEnd;
    /**
     * The mystery effect waiting to apply, or -1 when there is none.
     */
    private int mysteryId;
    private boolean mysteryPositive;
    private String mysteryMessage;
    /**
     * Shield time left, counted in health cost units.
     */
    private int shieldTicks;
    private boolean[] mysteryEnabled;
    private int currentTarget;
    /**
     * One row per target: column, row, and 1 once collected.
     */
    private int[][] bonusTargets;
    private Sprite targetSprite;
    private int popupX;
    private int popupY;
    private Sprite[] specialSprites;
    private String goldText;
    private int lastGold = -1;
    private Container levelCompleteDialog;
    private Container pauseDialog;
    private int[] moveCosts;
    /**
     * Tiles the current item preview would affect, up to 20.
     */
    private int[] markedTiles;
    private int markedCount;
    /**
     * Set by suspend and cleared at the end of loadLevel; while set, the message box is kept.
     */
    private boolean loading;
    public static Level levelData;
    private int mapWidth;
    private int mapHeight;
    /**
     * Level width before padding to the screen width.
     */
    private int coreMapWidth;
    private MapData[] levelObjects;
    private TileSet tileset;
    private GameContext loader;
    private static boolean fullRepaint;
    public static TextRenderer smallFont;
    public static TextRenderer largeFont;
    public static TextRenderer tinyFont;
    public static TextRenderer bodyFont;
    public static TextRenderer titleFont;
    private int activeSlot = -1;
    /**
     * Endless mode time left in ms.
     */
    private int timeLeftInMs;
    private int endlessScore;
    /**
     * Floors completed in endless mode; it scales the gold score and lowers the bonus time.
     */
    private int comboLevel;
    private boolean newHighScore;
    /**
     * Milliseconds since the last new floor, or -1 when the banner is off.
     */
    private int comboTimer;
    private Sprite floorReached;
    private Sprite floorPending;
    private Sprite floorLine;
    private Sprite scorePanel;
    private Sprite timerPanel;
    private Sprite floorBanner;
    private Sprite floorDigits;
}
