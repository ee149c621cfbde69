/**
 * Drives a 40-cell map screen as a state machine. setup is called in stages to allocate per-cell
 * arrays, load sprites, text and meters, and pick the first state; update is then called each
 * frame with the elapsed time dt. Each update applies a requested nextState to activeState with
 * entry actions, routes input to the message box, banner or map, and runs the active state's
 * logic, returning 0, 2 or 6 to the caller. The cell states, current cell and score live in static
 * GameScreen2 fields that this class reads and rewrites, and all scrolling goes through
 * stepScroll, which keeps one shared progress counter.
 */
public final class GameState {
  /**
   * Direction of the state-6 sweep: true while stateTimer counts down.
   */
  private boolean reversing;

  /**
   * -1 means no key is pending; clearKey resets it together with keyMask, so one press is handled
   * at most once.
   */
  int keyCode = -1;
  /**
   * Bit flags read by update: 0x10 acts like the action key, 4 and 8 follow the links, 2 steps to
   * the next cell and 1 to the previous one.
   */
  int keyMask;
  int digitMask;
  /**
   * Pause before the next move may start; startMove sets it to 100, and it is counted down only
   * while state 5 is active.
   */
  private int moveDelay;
  /**
   * While non-null, update discards key input every frame and ticks the banner; it is dropped once
   * its state reads 0.
   */
  TransitionBanner popup;
  MessageBox messageBox;
  /**
   * Requested state; update compares it with activeState at the start of the next call and runs
   * entry actions only when they differ.
   */
  int nextState;
  /**
   * Shared timer: it counts down for the state-2 scroll, ping-pongs between 0 and 40000 in state
   * 6, and counts up to 500 in state 7.
   */
  int stateTimer;
  int scrollX;
  int scrollY;
  String[] labels;
  Sprite[] iconSprites;
  Sprite[] baseSprites;
  Sprite[] columnMeters;
  String statusText;
  Sprite map;
  Sprite[] slotSprites;
  /**
   * State to enter after a reset; needsReset makes the next update force activeState to -1, so
   * this state's entry actions run even if it was already active.
   */
  int queuedState = -1;
  boolean needsReset;
  /**
   * Cells reached by keyMask bits 4 and 8, or -1 when there is none; recomputed by linkNeighbors.
   */
  private byte leftLink;
  private byte rightLink;

  final int margin = Screen.getWidth() - 4;
  /**
   * Static, so it is shared by every GameState instance; while it is -1, update returns 0 right
   * after applying transitions.
   */
  static int activeState;
  private Sprite[] gaugeSprites;
  /**
   * Per-cell countdown, started at 1500 when the action key hits a cell in state 2 or 4; while it
   * runs in state 0, that cell's sprite animates.
   */
  private int[] cooldowns;
  /**
   * Direction bit (1, 2, 4 or 8) that state 5 moves along; it is not cleared after the move.
   */
  private int pendingMove;
  private int[] cellPositions;
  /**
   * Shared by every stepScroll call: it accumulates dt up to 200 and resets to 0 only when a
   * scroll completes.
   */
  private int moveProgress;
  /**
   * Step of the state-4 sequence: 1 scrolls to toCell, 2 opens that cell, 4 scrolls back to the
   * current cell; any other value ends the state.
   */
  private int phase;
  private int fromCell;
  private int toCell;

  /**
   * Stages depend on each other: stage 0 allocates the arrays that stages 1 and 3 fill, stage 2
   * needs the map and positions from stage 1, and stage 3 reads currentScore. Stages 2 and 4 each
   * set nextState, so whichever of them runs later decides the first state update enters. Other
   * stage values do nothing.
   */
  public final void setup(int stage) {
    switch (stage) {
      case 0:
        // With activeState at -1, update stays idle until a later stage sets nextState.
        activeState = -1;
        pendingMove = -1;
        moveDelay = 0;
        stateTimer = 0;
        slotSprites = new Sprite[40];
        cooldowns = new int[40];
        columnMeters = new Sprite[40];
        cellPositions = new int[80];
        iconSprites = new Sprite[13];

        // On a reset, the existing message box and its queued messages are kept.
        if (!needsReset) {
          messageBox = new MessageBox();
          messageBox.initBorders();
          messageBox.clear();
        }
        return;
      case 1:
        // The map supplies each cell's rectangle, so it must be loaded before the position loop
        // below.
        map = new Sprite(SpriteLoader.load(262187), true);
        // Shared sprites: every cell given one of these draws the same instance, so a frame change
        // shows on all of them. The first two are parked on their last frame.
        baseSprites = new Sprite[4];
        baseSprites[0] = new Sprite(SpriteLoader.load(262299), false);
        baseSprites[0].setFrame(-1 + baseSprites[0].getFrameCount());
        baseSprites[1] = new Sprite(SpriteLoader.load(262297), false);
        baseSprites[1].setFrame(-1 + baseSprites[1].getFrameCount());
        baseSprites[2] = new Sprite(SpriteLoader.load(262332), false);
        baseSprites[3] = new Sprite(SpriteLoader.load(262333), false);
        int offset = 0;
        for (int cell = 0; cell < 40; cell++) {
          // cell positions are stored as x/y pairs
          cellPositions[offset] = map.getRect(cell).x;
          cellPositions[offset + 1] = map.getRect(cell).y;

          // State 0 and 4 cells use shared base sprites, while 2 and 3 get their own instances.
          // State 1 uses the shared one, except for the current cell while its score is still
          // below its flag, which gets a fresh sprite so state 3 can animate it alone.
          switch (GameScreen2.stageStates[cell]) {
            case 0:
              slotSprites[cell] = baseSprites[0];
              break;
            case 1:
              if (cell != GameScreen2.currentStage) {
                slotSprites[cell] = baseSprites[1];
                break;
              }
              if (GameScreen2.currentScore >= GameScreen2.stageFlags[GameScreen2.currentStage]) {
                slotSprites[cell] = baseSprites[1];
              } else {
                slotSprites[cell] =
                    new Sprite(SpriteLoader.load(262297), false);
              }
              break;
            case 2:
              slotSprites[cell] =
                  new Sprite(SpriteLoader.load(262298), true);
              break;
            case 3:
              // Cells 28 to 38 and cell 39 use different assets from the lower cells; each fresh
              // instance starts at frame 0 so state 4 can play it when the cell opens.
              if (cell >= 28) {
                if (cell == 39) {
                  slotSprites[cell] =
                      new Sprite(SpriteLoader.load(262333), false);
                } else {
                  slotSprites[cell] =
                      new Sprite(SpriteLoader.load(262332), false);
                }
              } else {
                slotSprites[cell] =
                    new Sprite(SpriteLoader.load(262299), false);
              }
              slotSprites[cell].setFrame(0);
              break;
            case 4:
              if (cell == 39) {
                slotSprites[cell] = baseSprites[3];
              } else {
                slotSprites[cell] = baseSprites[2];
              }
              break;
          }
          offset += 2;
        }

        iconSprites[0] = new Sprite(SpriteLoader.load(262314), true);
        iconSprites[1] = new Sprite(SpriteLoader.load(327764), false);
        iconSprites[1].setFrame(0);
        iconSprites[2] = new Sprite(SpriteLoader.load(327772), false);
        iconSprites[2].setFrame(0);
        iconSprites[3] = new Sprite(SpriteLoader.load(327767), false);
        iconSprites[3].setFrame(0);
        iconSprites[4] = new Sprite(SpriteLoader.load(327762), false);
        iconSprites[4].setFrame(0);
        iconSprites[5] = new Sprite(SpriteLoader.load(327766), false);
        iconSprites[5].setFrame(0);
        iconSprites[6] = new Sprite(SpriteLoader.load(327759), false);
        iconSprites[6].setFrame(0);
        iconSprites[7] = new Sprite(SpriteLoader.load(327768), false);
        iconSprites[7].setFrame(0);
        iconSprites[8] = new Sprite(SpriteLoader.load(327760), false);
        iconSprites[8].setFrame(0);
        iconSprites[9] = new Sprite(SpriteLoader.load(327765), false);
        iconSprites[9].setFrame(0);
        iconSprites[10] = new Sprite(SpriteLoader.load(327761), false);
        iconSprites[10].setFrame(0);
        iconSprites[11] = new Sprite(SpriteLoader.load(327770), false);
        iconSprites[11].setFrame(0);
        iconSprites[12] = new Sprite(SpriteLoader.load(327769), false);
        iconSprites[12].setFrame(0);
        // Cells 0 to 27 read text ids 168 to 195; cells 28 to 39 read 196 to 207 unless their
        // state is 4, which shows text 213 instead, so labels[30] is text 198 unless
        // stageStates[30] is 4.
        labels = new String[40];
        labels[0] = Screen.getText(168);
        labels[1] = Screen.getText(169);
        labels[2] = Screen.getText(170);
        labels[3] = Screen.getText(171);
        labels[4] = Screen.getText(172);
        labels[5] = Screen.getText(173);
        labels[6] = Screen.getText(174);
        labels[7] = Screen.getText(175);
        labels[8] = Screen.getText(176);
        labels[9] = Screen.getText(177);
        labels[10] = Screen.getText(178);
        labels[11] = Screen.getText(179);
        labels[12] = Screen.getText(180);
        labels[13] = Screen.getText(181);
        labels[14] = Screen.getText(182);
        labels[15] = Screen.getText(183);
        labels[16] = Screen.getText(184);
        labels[17] = Screen.getText(185);
        labels[18] = Screen.getText(186);
        labels[19] = Screen.getText(187);
        labels[20] = Screen.getText(188);
        labels[21] = Screen.getText(189);
        labels[22] = Screen.getText(190);
        labels[23] = Screen.getText(191);
        labels[24] = Screen.getText(192);
        labels[25] = Screen.getText(193);
        labels[26] = Screen.getText(194);
        labels[27] = Screen.getText(195);
        labels[28] = GameScreen2.stageStates[28] == 4 ? Screen.getText(213) : Screen.getText(196);
        labels[29] = GameScreen2.stageStates[29] == 4 ? Screen.getText(213) : Screen.getText(197);
        labels[30] = GameScreen2.stageStates[30] == 4 ? Screen.getText(213) : Screen.getText(198);
        labels[31] = GameScreen2.stageStates[31] == 4 ? Screen.getText(213) : Screen.getText(199);
        labels[32] = GameScreen2.stageStates[32] == 4 ? Screen.getText(213) : Screen.getText(200);
        labels[33] = GameScreen2.stageStates[33] == 4 ? Screen.getText(213) : Screen.getText(201);
        labels[34] = GameScreen2.stageStates[34] == 4 ? Screen.getText(213) : Screen.getText(202);
        labels[35] = GameScreen2.stageStates[35] == 4 ? Screen.getText(213) : Screen.getText(203);
        labels[36] = GameScreen2.stageStates[36] == 4 ? Screen.getText(213) : Screen.getText(204);
        labels[37] = GameScreen2.stageStates[37] == 4 ? Screen.getText(213) : Screen.getText(205);
        labels[38] = GameScreen2.stageStates[38] == 4 ? Screen.getText(213) : Screen.getText(206);
        labels[39] = GameScreen2.stageStates[39] == 4 ? Screen.getText(213) : Screen.getText(207);
        // The total score is grouped by formatScore before it is placed into the template text.
        statusText = Screen.format(
            Screen.getText(65629),
            new String[] {GameTimer.formatScore(GameScreen2.totalScore())});
        return;
      case 2:
        // This 5 is replaced by 3 if stage 4 runs afterwards.
        nextState = 5;
        // With dt 200 the progress reaches its cap in one call, so the view jumps straight onto
        // the current cell and the counter is back at 0 for later scrolls.
        stepScroll(200, GameScreen2.currentStage, GameScreen2.currentStage);
        fromCell = 0;
        toCell = 0;
        phase = 0;
        // Links compare cell y positions, so this must follow stage 1.
        linkNeighbors();
        return;
      case 3:
        // These three meters are swapped into the current cell by state 3 as its score rises.
        gaugeSprites = new Sprite[3];
        gaugeSprites[0] = new Sprite(SpriteLoader.load(262315), false);
        gaugeSprites[1] = new Sprite(SpriteLoader.load(262316), false);
        gaugeSprites[2] = new Sprite(SpriteLoader.load(262317), false);

        for (byte cell = 0; cell < 40; cell++) {
          // A cell's meter normally reflects its flag value. The current cell, while still below
          // its flag, uses score + 1 instead, so with flag 3 and score 1 it gets the level-2 meter
          // at frame 0 and animates from there.
          int level = GameScreen2.stageFlags[cell];
          boolean filling = false;

          if (cell == GameScreen2.currentStage
              && GameScreen2.currentScore < GameScreen2.stageFlags[cell]) {
            level = 1 + GameScreen2.currentScore;
            filling = true;
          }

          if (level <= 1) {
            columnMeters[cell] =
                new Sprite(SpriteLoader.load(262315), false);
          } else if (level == 2) {
            columnMeters[cell] =
                new Sprite(SpriteLoader.load(262316), false);
          } else {
            // Level 3 and above get their own meter; gaugeSprites[2] is left to state 3, which
            // swaps it in when it restarts the current meter.
            columnMeters[cell] =
                new Sprite(SpriteLoader.load(262317), false);
          }

          // Only the filling meter starts at frame 0; every other cell shows its meter's final
          // frame.
          if (filling) {
            columnMeters[GameScreen2.currentStage].setFrame(0);
          } else {
            columnMeters[cell].setFrame(
                -1 + columnMeters[cell].getFrameCount());
          }
        }
        break;
      case 4:
        nextState = 3;
        break;
    }
  }

  /**
   * Returns 0, except 2 when the action key is used in state 0 on a cell whose state is not 2 or
   * 4, and 6 on key 13 or once state 7 has run for 500. Transitions and their entry actions run
   * first, then input, then the active state's logic, then the banner tick, so a state requested
   * this frame takes effect on the next call.
   */
  public final int update(int dt) {
    // A reset forces a fresh entry into queuedState even if it equals the current state; with
    // queuedState -1 the screen goes idle.
    if (needsReset) {
      activeState = -1;
      nextState = queuedState;
      queuedState = -1;
      needsReset = false;
    }
    // Entry actions: 0 submits the total score and asks for a save, 1 sets the timer to 6000 and
    // scrolls to the right edge, 2 flags a music restart, 4 starts at phase 1, and 6 starts the
    // sweep at the right edge with the timer at 40000 heading down.
    if (nextState != activeState) {
      if (nextState == 0) {
        AudioManager.getInstance().submitScore(GameScreen2.totalScore());
        GameScreen2.saveRequested = true;
      } else if (nextState == 1) {
        stateTimer = 6000;
        scrollX = map.getWidth() - Screen.getWidth();
      } else if (nextState == 2) {
        GameScreen2.musicUpdatePending = true;
        GameScreen2.musicRestart = true;
      } else if (nextState == 4) {
        phase = 1;
      } else if (nextState == 6) {
        GameScreen2.mapSweepShown = true;
        GameScreen2.saveRequested = true;
        stateTimer = 40000;
        reversing = true;
      }
      activeState = nextState;
      // The soft keys are rebuilt for the state just entered.
      playFeedback();
    }

    if (activeState == -1) {
      return 0;
    }

    // An open message box takes the key and then clears it, so the map logic below sees no input.
    if (messageBox.isShowing()) {
      messageBox.handleKey(keyCode, keyMask);
      clearKey();
    }

    // A banner blocks all input, and the soft keys are rebuilt every frame while it is shown.
    if (popup != null) {
      clearKey();
      playFeedback();
    }

    if (map != null) {
      map.update(dt);
    }

    // Codes 32, 39 and 46 are the action soft keys that playFeedback posts for cell states 0, 1
    // and 2 or 4; 13 is the other soft key it posts in state 0.
    if (keyCode != -1) {
      if (keyCode == 32 || keyCode == 39 || keyCode == 46) {
        if (activeState == 0) {
          // A cell in state 2 or 4 is not entered: its 1500 cooldown starts, and a banner is shown
          // whose type depends on the cell, 65631 for 39, 65630 for 28 to 38 and 65628 below 28.
          if (GameScreen2.stageStates[GameScreen2.currentStage] == 2
              || GameScreen2.stageStates[GameScreen2.currentStage] == 4) {
            cooldowns[GameScreen2.currentStage] = 1500;
            clearKey();
            if (GameScreen2.currentStage == 39) {
              showPopup(-1, 65631);
            } else if (GameScreen2.currentStage >= 28) {
              showPopup(-1, 65630);
            } else {
              showPopup(-1, 65628);
            }
          } else {
            clearKey();
            Screen.clearSoftKeys();
            return 2;
          }
        } else {
          clearKey();
        }
      } else if (keyCode == 13) {
        clearKey();
        Screen.clearSoftKeys();
        return 6;
      }
    } else if ((keyMask & 0x10) != 0) {
      clearKey();
      if (activeState == 0) {
        if (GameScreen2.stageStates[GameScreen2.currentStage] == 2
            || GameScreen2.stageStates[GameScreen2.currentStage] == 4) {
          cooldowns[GameScreen2.currentStage] = 1500;
          if (GameScreen2.currentStage == 39) {
            showPopup(-1, 65631);
          } else if (GameScreen2.currentStage >= 28) {
            showPopup(-1, 65630);
          } else {
            showPopup(-1, 65628);
          }
        } else {
          Screen.clearSoftKeys();
          return 2;
        }
      }
    // direction keys are bit flags in keyMask; the pending move keeps the flag
    } else if ((keyMask & 4) != 0) {
      // A link is followed only when it exists and leads to another cell; the move itself runs in
      // state 5.
      if (activeState == 0 && leftLink != -1
          && GameScreen2.currentStage != leftLink) {
        pendingMove = 4;
        nextState = 5;
      }
    } else if ((keyMask & 8) != 0) {
      if (activeState == 0 && rightLink != -1
          && GameScreen2.currentStage != rightLink) {
        pendingMove = 8;
        nextState = 5;
      }
    } else if ((keyMask & 2) != 0) {
      // Together the two tests allow any cell below 28, so from 27 a forward move goes to cell 39,
      // as state 5 does; cells 28 and above cannot move forward.
      if (activeState == 0) {
        if (1 + GameScreen2.currentStage < 28) {
          pendingMove = 2;
          nextState = 5;
        } else if (GameScreen2.currentStage < 28) {
          pendingMove = 2;
          nextState = 5;
        }
      }
    } else if ((keyMask & 1) != 0) {
      // Backward moves go from a cell n in 1 to 27 to n - 1 and from 39 back to 27; cells 0 and 28
      // to 38 have no backward move.
      if (activeState == 0) {
        if (GameScreen2.currentStage < 28) {
          if (GameScreen2.currentStage - 1 >= 0) {
            pendingMove = 1;
            nextState = 5;
          }
        } else if (GameScreen2.currentStage == 39) {
          pendingMove = 1;
          nextState = 5;
        }
      }
    }
    // scrollX is the full scroll range scaled by stateTimer/6000, so at 3000 the view sits
    // halfway; at 0 the state moves on to 3.
    if (activeState == 2) {
      stateTimer -= dt;

      if (stateTimer < 0) {
        stateTimer = 0;
      }

      scrollX = (map.getWidth() - Screen.getWidth()) * stateTimer / 6000;
      if (stateTimer <= 0) {
        nextState = 3;
      }
    } else if (activeState == 3) {
      switch (GameScreen2.stageStates[GameScreen2.currentStage]) {
        case 0:
        // Stays in state 0 unless some cell from the current one upward is in state 3; the first
        // such cell becomes the target of a state-4 scroll.
        case 4:
          nextState = 0;
          for (byte cell = GameScreen2.currentStage; cell < 40; cell++) {
            if (GameScreen2.stageStates[cell] == 3) {
              fromCell = GameScreen2.currentStage;
              toCell = cell;
              nextState = 4;
              break;
            }
          }
          break;
        case 1:
          // From cell 2, any of cells 3 and 4 in state 2 move to state 3. From a later cell, the
          // first state-2 cell in 3 to 27 and the one after it move to state 3, but only when no
          // state-0 or state-3 cell comes before it in that range. Each gets a fresh sprite for
          // its opening animation.
          if (GameScreen2.currentStage == 2) {
            for (int j = GameScreen2.currentStage + 1; j <= GameScreen2.currentStage + 2; j++) {
              if (GameScreen2.stageStates[j] == 2) {
                GameScreen2.stageStates[j] = 3;
                slotSprites[j] =
                    new Sprite(SpriteLoader.load(262299), false);
              }
            }
          } else if (GameScreen2.currentStage > 2) {
            int start = -1;

            for (int k = 3; k < 28; k++) {
              if (GameScreen2.stageStates[k] == 0
                  || GameScreen2.stageStates[k] == 3) {
                start = -1;
                break;
              }

              if (GameScreen2.stageStates[k] == 2) {
                start = k;
                break;
              }
            }

            if (start > -1) {
              for (int l = start; l < start + 2; l++) {
                if (l < 28) {
                  GameScreen2.stageStates[l] = 3;
                  slotSprites[l] =
                      new Sprite(SpriteLoader.load(262299), false);
                }
              }
            }
          }

          // The current cell's sprite plays first; only once it has finished does the meter or the
          // jump to another cell proceed.
          slotSprites[GameScreen2.currentStage].update(dt);
          if (slotSprites[GameScreen2.currentStage].isFinished()) {
            byte target = -1;
            // Already at its flag: go back to state 0, but jump to the lowest cell in state 3 if
            // there is one.
            if (GameScreen2.currentScore >= GameScreen2.stageFlags[GameScreen2.currentStage]) {
              nextState = 0;

              for (byte cell = 0; cell < 40; cell++) {
                if (GameScreen2.stageStates[cell] == 3) {
                  target = cell;
                  break;
                }
              }
            } else {
              // Each time the meter finishes, the score rises by one. With flag 3 and score 1 it
              // becomes 2, the meter is swapped for the third gauge and restarts, and one more
              // pass reaches 3.
              columnMeters[GameScreen2.currentStage].update(dt);
              if (columnMeters[GameScreen2.currentStage].isFinished()) {
                GameScreen2.currentScore++;
                if (GameScreen2.currentScore >= GameScreen2.stageFlags[GameScreen2.currentStage]) {
                  // Clamped so the score never exceeds the flag.
                  GameScreen2.currentScore = GameScreen2.stageFlags[GameScreen2.currentStage];

                  nextState = 0;
                  if (nextState != 6) {
                    // The lowest cell in state 3 always wins and stops the scan. Until then, a
                    // cell below 28 takes a neighbouring state-0 cell, the upper neighbour winning
                    // if both qualify. A cell from 28 up takes its right link, else its left link,
                    // and if that lands on a state-1 cell below 28, it shifts to a neighbouring
                    // state-0 cell.
                    for (byte cell = 0; cell < 40; cell++) {
                      if (GameScreen2.stageStates[cell] == 3) {
                        target = cell;
                        break;
                      }

                      if (GameScreen2.currentStage < 28) {
                        if (cell < 28
                            && GameScreen2.stageStates[cell] == 0
                            && (cell == GameScreen2.currentStage - 1
                                || cell < 28
                                && cell == GameScreen2.currentStage + 1)) {
                          target = cell;
                        }
                      } else if (target == -1) {
                        if (rightLink > -1) {
                          target = rightLink;
                        } else if (leftLink > -1) {
                          target = leftLink;
                        }

                        if (target > -1 && target < 28
                            && GameScreen2.stageStates[target] == 1) {
                          if (target - 1 >= 0
                              && GameScreen2.stageStates[target - 1] == 0) {
                            target--;
                          } else if (target + 1 < 28
                              && GameScreen2.stageStates[target + 1] == 0) {
                            target++;
                          }
                        }
                      }
                    }
                  }
                } else {
                  // Below the flag, the current cell gets the gauge matching its new score,
                  // replayed from frame 0; these gauges are single shared instances.
                  if (GameScreen2.currentScore == 1) {
                    columnMeters[GameScreen2.currentStage] = gaugeSprites[1];
                  } else {
                    columnMeters[GameScreen2.currentStage] = gaugeSprites[2];
                  }

                  columnMeters[GameScreen2.currentStage].setFrame(0);
                }
              }
            }

            // A jump makes the target the current cell at once and scrolls there in state 4, whose
            // entry sets phase 1.
            if (target > -1) {
              fromCell = GameScreen2.currentStage;
              toCell = target;
              GameScreen2.currentStage = target;
              linkNeighbors();
              nextState = 4;
            }
          }
          break;
        case 2:
          // A current cell in state 2 returns straight to state 0.
          nextState = 0;
          break;
        case 3:
          // The current cell itself is waiting to open, so state 4 scrolls over zero distance and
          // then plays it.
          fromCell = GameScreen2.currentStage;
          toCell = GameScreen2.currentStage;
          nextState = 4;
          break;
        default:
          break;
      }
    } else if (activeState == 4) {
      if (phase == 1) {
        if (stepScroll(dt, fromCell, toCell)) {
          phase = 2;
        }
      } else if (phase == 2) {
        // The cell is opened only while it is in state 3: its sprite plays, then its messages are
        // queued and it becomes state 0.
        if (GameScreen2.stageStates[toCell] == 3) {
          slotSprites[toCell].update(dt);
          if (slotSprites[toCell].isFinished()) {
            // Each stageOpenMessages row holds pairs: the odd entry is a string id, and the even
            // entry is passed along with it to enqueue. Cells past the end of the table queue
            // nothing.
            if (toCell < GameTables.stageOpenMessages.length) {
              for (byte entry = 0; entry < GameTables.stageOpenMessages[toCell].length; entry += 2) {
                messageBox.show(
                  Screen.getText(GameTables.stageOpenMessages[toCell][entry + 1]),
                  GameTables.stageOpenMessages[toCell][entry]
                );
              }
            }
            if (GameScreen2.stageStates[toCell] != 1) {
              GameScreen2.stageStates[toCell] = 0;
            }
            // Openings are chained: the next higher state-3 cell is scrolled to in phase 1,
            // starting from the cell just opened; if none is left, phase 4 scrolls back to the
            // current cell.
            fromCell = toCell;
            toCell = GameScreen2.currentStage;
            phase = 4;
            for (int m = fromCell + 1; m < 40; m++) {
              if (GameScreen2.stageStates[m] == 3) {
                toCell = m;
                phase = 1;
                break;
              }
            }
          }
        } else {
          // Nothing to open, so the sequence ends at once and asks for a save.
          toCell = -1;
          fromCell = -1;
          phase = 0;
          nextState = 0;
          GameScreen2.saveRequested = true;
        }
      } else if (phase == 4) {
        if (stepScroll(dt, fromCell, toCell)) {
          toCell = -1;
          fromCell = -1;
          phase = 0;
          nextState = 0;
          GameScreen2.saveRequested = true;
        }
      } else {
        // Phase 0, or any other value, leaves state 4 at once.
        nextState = 0;
      }
    } else if (activeState == 5) {
      // After moveDelay runs out, the view scrolls towards the target cell, and the current cell
      // changes only on the call where the scroll completes.
      if (moveDelay <= 0) {
        if (pendingMove == 2) {
          // A forward move from 27 leads to 39, matching the input rules.
          if (GameScreen2.currentStage + 1 >= 28) {
            if (stepScroll(dt, GameScreen2.currentStage, 39)) {
              GameScreen2.currentStage = 39;
              startMove();
            }
          } else {
            if (stepScroll(dt, GameScreen2.currentStage, 1 + GameScreen2.currentStage)) {
              GameScreen2.currentStage++;
              startMove();
            }
          }
        } else if (pendingMove == 1) {
          if (GameScreen2.currentStage == 39) {
            if (stepScroll(dt, GameScreen2.currentStage, 27)) {
              GameScreen2.currentStage = 27;
              startMove();
            }
          } else if (stepScroll(dt, GameScreen2.currentStage, GameScreen2.currentStage - 1)) {
            GameScreen2.currentStage--;
            startMove();
          }
        } else if (pendingMove == 4) {
          if (leftLink >= 0 && stepScroll(dt, GameScreen2.currentStage, leftLink)) {
            GameScreen2.currentStage = leftLink;
            startMove();
          }
        } else if (pendingMove == 8) {
          if (rightLink >= 0 && stepScroll(dt, GameScreen2.currentStage, rightLink)) {
            GameScreen2.currentStage = rightLink;
            startMove();
          }
        }
      } else {
        // The delay counts down only while state 5 is active and never drops below 0.
        moveDelay = Math.max(moveDelay - dt, 0);
      }
    } else if (activeState == 6) {
      // Ping-pong sweep: the timer falls from 40000 to 0, then rises back, and so on; scrollX
      // follows it, so at 20000 the view is at half the scroll range.
      if (reversing) {
        stateTimer -= dt;
        if (stateTimer < 0) {
          stateTimer = 0;
          reversing = false;
        }
      } else {
        stateTimer += dt;
        if (stateTimer >= 40000) {
          stateTimer = 40000;
          reversing = true;
        }
      }
      scrollX = (map.getWidth() - Screen.getWidth()) * stateTimer / 40000;
      int result = messageBox.update(dt);

      // A message box result of 2 ends the state-6 sweep.
      if (result == 2) {
        nextState = 7;
        stateTimer = 0;
      }
    } else if (activeState == 7) {
      // Waits 500 after the sweep, then returns 6 on every call; the banner tick below is never
      // reached in this state.
      stateTimer += dt;
      if (stateTimer >= 500) {
        return 6;
      }
      return 0;
    } else if (activeState == 0) {
      // Every cooldown runs down by dt. A state-2 cell animates while its cooldown is positive and
      // snaps back to frame 0 once it runs out.
      for (int i = 0; i < cooldowns.length; i++) {
        if (cooldowns[i] > 0) {
          cooldowns[i] -= dt;
          if (GameScreen2.stageStates[i] == 2) {
            if (cooldowns[i] <= 0) {
              slotSprites[i].setFrame(0);
            } else {
              slotSprites[i].update(dt);
            }
          }
        }
      }

      // Queued message box messages play only while no banner is shown. Once the queue empties, the
      // keys are posted again.
      if (!messageBox.isIdle() && popup == null) {
        messageBox.update(dt);
        if (messageBox.isIdle()) {
          playFeedback();
        }
      }

      iconSprites[0].update(dt);
    }

    // When the banner finishes, it is dropped and the soft keys are rebuilt without it.
    if (popup != null) {
      popup.tick(dt);
      if (popup.getState() == 0) {
        popup = null;
        playFeedback();
      }
    }

    return 0;
  }

  /**
   * The banner gets a width of 4/5 of the screen, a height of 1/12 and a y at half the screen
   * height, so a 240 by 320 screen gives 192, 26 and 160; the soft keys then switch to the
   * banner's single key.
   */
  private void showPopup(int unused, int type) {
    int width = (4 * Screen.getWidth()) / 5;
    int height = Screen.getHeight() / 12;
    int y = (4 * Screen.getHeight()) / 8;
    popup = new TransitionBanner(width, y, 1, height, -1, type);
    playFeedback();
  }

  /**
   * Finishes a move onto the new current cell: the next move waits 100, the screen returns to
   * state 0, the score is set to the new cell's flag value, and the links are recomputed.
   */
  private void startMove() {
    moveDelay = 100;
    nextState = 0;
    GameScreen2.currentScore = GameScreen2.stageFlags[GameScreen2.currentStage];
    linkNeighbors();
  }

  // Finds the cell paired with the current one and files it as left or right link by its y position.
  private void linkNeighbors() {
    leftLink = -1;
    rightLink = -1;
    // stageLinks is a flat list of cell pairs, and the first pair containing the current cell
    // decides the link. The byte counters limit stageLinks and itemIds to 127 entries.
    for (byte pair = 0; pair < GameTables.stageLinks.length; pair += 2) {
      if (GameScreen2.currentStage == GameTables.stageLinks[pair]) {
        byte linked = -1;

        // This loop finds the partner only when it is a valid index into itemIds; a partner
        // outside 0 to itemIds.length - 1 leaves no link.
        for (byte item = 0; item < GameTables.itemIds.length; item++) {
          if (item == GameTables.stageLinks[pair + 1]) {
            linked = item;
            break;
          }
        }

        if (linked != -1) {
          // A partner with a smaller y goes to leftLink, any other to rightLink; with the current
          // cell at y 120 and the partner at y 80, the partner becomes leftLink.
          if (cellPositions[(linked << 1) + 1] < cellPositions[(GameScreen2.currentStage << 1) + 1]) {
            leftLink = (byte) linked;
          } else {
            rightLink = (byte) linked;
          }
        }

        return;
      }

      // Same lookup when the current cell is the second element of the pair.
      if (GameScreen2.currentStage == GameTables.stageLinks[pair + 1]) {
        byte linked = -1;

        for (byte item = 0; item < GameTables.itemIds.length; item++) {
          if (item == GameTables.stageLinks[pair]) {
            linked = item;
            break;
          }
        }

        if (linked != -1) {
          if (cellPositions[(linked << 1) + 1] < cellPositions[(GameScreen2.currentStage << 1) + 1]) {
            leftLink = (byte) linked;
          } else {
            rightLink = (byte) linked;
          }
        }

        return;
      }
    }
  }

  /**
   * Moves the view a share of the way between two cells, with moveProgress out of 200 as the
   * share. It returns true on the call that reaches 200, which also resets the progress for the
   * next scroll. The source cell is centred horizontally: from x 100 to x 300 on a 240-wide
   * screen, progress 100 gives 100 - 120 + 100 = 80.
   */
  private boolean stepScroll(int dt, int fromCell, int toCell) {
    moveProgress = moveProgress + dt;

    if (moveProgress >= 200) {
      moveProgress = 200;
    }

    int i = cellPositions[toCell << 1] - cellPositions[fromCell << 1];
    int j = (moveProgress * i) / 200;

    scrollX = cellPositions[fromCell << 1] - (Screen.getWidth() >> 1) + j;

    // Clamped so the view never shows area past either edge of the map.
    if (scrollX < 0) {
      scrollX = 0;
    } else if (scrollX + Screen.getWidth() > map.getWidth()) {
      scrollX = map.getWidth() - Screen.getWidth();
    }

    // Vertical scrolling applies only when the map is taller than the screen. The pivot terms
    // cancel, leaving the y difference, and the result is clamped to half the map height either
    // way.
    if (Screen.getHeight() < map.getHeight()) {
      int k =
          cellPositions[(toCell << 1) + 1]
              + map.getPivot()
              - (cellPositions[(fromCell << 1) + 1] + map.getPivot());
      int l = (moveProgress * k) / 200;

      scrollY = cellPositions[(fromCell << 1) + 1] + l;
      if (scrollY > map.getHeight() >> 1) {
        scrollY = map.getHeight() >> 1;
      } else if (scrollY < -(map.getHeight() >> 1)) {
        scrollY = -(map.getHeight() >> 1);
      }
    } else {
      scrollY = 0;
    }

    if (moveProgress == 200) {
      moveProgress = 0;
      return true;
    } else {
      return false;
    }
  }

  private void clearKey() {
    keyCode = -1;
    keyMask = 0;
  }

  /**
   * Rebuilds the soft keys. Nothing changes while the message box shows without a banner, and a
   * banner posts only key 1. State 0 posts the action key for the current cell's state (39, 32 or
   * 46, none for state 3) plus 13, and every other state is left with no soft keys.
   */
  private void playFeedback() {
    if (popup == null && messageBox.isShowing()) {
      return;
    }

    Screen.clearSoftKeys();

    if (popup != null) {
      Screen.addSoftKey(1, 0);
    } else if (activeState == 0) {
      if (GameScreen2.stageStates[GameScreen2.currentStage] == 1) {
        Screen.addSoftKey(39, 0);
      } else if (GameScreen2.stageStates[GameScreen2.currentStage] == 0) {
        Screen.addSoftKey(32, 0);
      } else if (GameScreen2.stageStates[GameScreen2.currentStage] == 2
          || GameScreen2.stageStates[GameScreen2.currentStage] == 4) {
        Screen.addSoftKey(46, 0);
      }

      Screen.addSoftKey(13, 0);
    }
  }
}
