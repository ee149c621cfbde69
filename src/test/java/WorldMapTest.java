/*
 * Drives the world map (screen 39) from the main menu by key presses, after setting static
 * GameScreen2 fields such as currentStage and stageStates directly. The phone starts once for all
 * tests, and no method order is fixed. So each key-driven test ends by returning to the main menu
 * (screen 0), where the next openMap expects to begin. The last two tests skip the screen: one
 * updates a fresh GameState by hand, and one saves progress and reads it back with loadGameData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldMapTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static GameState map() throws Exception {
        return (GameState) Phone.get(Phone.game(), "worldMap");
    }

    /**
     * Must start on the main menu: DOWN then FIRE leads to screen 39, and the sleep gives the map
     * two seconds before the first key.
     */
    private static void openMap() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(39));
        Thread.sleep(2000);
    }

    @Test
    public void walksTheMapIsRefusedByALockedStageAndOpensAnOpenOne() throws Exception {
        // Stage 2 is set to 0 and stage 3 to 2. Three RIGHT moves go from 0 to 3, where FIRE only
        // raises a popup and the screen stays 39.
        GameScreen2.currentStage = 0;
        GameScreen2.stageStates[2] = 0;
        GameScreen2.stageStates[3] = 2;
        openMap();
        Phone.press(Phone.RIGHT, 1000);
        Phone.press(Phone.RIGHT, 1000);
        Phone.press(Phone.RIGHT, 1000);
        assertEquals(3, GameScreen2.currentStage);
        Phone.press(Phone.FIRE, 300);
        assertNotNull(map().popup);
        assertEquals(39, Phone.screen());
        // LEFT_SOFT closes the popup; LEFT moves back to stage 2, which FIRE enters, so the
        // current level is 2.
        Phone.press(Phone.LEFT_SOFT, 1000);
        Phone.press(Phone.LEFT, 1000);
        Phone.press(Phone.FIRE);
        Phone.intoPlay();
        assertEquals(2, GameScreen.getCurrentLevel());
        // In play, LEFT_SOFT opens screen 10, and its fourth item leads back to the map.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(10));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(39));
        Phone.toMainMenu();
        assertEquals(0, Phone.screen());
    }

    @Test
    public void upAndDownFollowTheLinksAndStage27LeadsTo39() throws Exception {
        // From 4, UP reaches 28 and DOWN returns to 4; from 27, RIGHT reaches 39.
        GameScreen2.currentStage = 4;
        openMap();
        Phone.press(Phone.UP, 1200);
        assertEquals(28, GameScreen2.currentStage);
        Phone.press(Phone.DOWN, 1200);
        assertEquals(4, GameScreen2.currentStage);
        Phone.toMainMenu();
        assertEquals(0, Phone.screen());
        GameScreen2.currentStage = 27;
        openMap();
        Phone.press(Phone.RIGHT, 1200);
        assertEquals(39, GameScreen2.currentStage);
        Phone.toMainMenu();
        assertEquals(0, Phone.screen());
    }

    @Test
    public void aFinishedStageUnlocksTheNextTwoStagesOnTheMap() throws Exception {
        // Stage 2 is set to 1 and stages 3 and 4 to 2. The loop waits up to ten seconds for stage
        // 4 to turn 0; afterwards stage 3 must be 0 too, while stage 5 stays 2.
        GameScreen2.currentStage = 2;
        GameScreen2.stageStates[2] = 1;
        GameScreen2.stageStates[3] = 2;
        GameScreen2.stageStates[4] = 2;
        openMap();
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen2.stageStates[4] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(0, GameScreen2.stageStates[3]);
        assertEquals(0, GameScreen2.stageStates[4]);
        assertEquals(2, GameScreen2.stageStates[5]);
        Phone.toMainMenu();
        assertEquals(0, Phone.screen());
    }

    @Test
    public void theSweepCountsItsTimerDownOncePerFrame() throws Exception {
        // setup runs for stages 0 to 4 before the static activeState is set. update(1000) then
        // takes stateTimer from 6000 to 5000, so one frame lowers it by dt.
        GameState sweep = new GameState();
        for (int stage = 0; stage <= 4; stage++) {
            sweep.setup(stage);
        }
        GameState.activeState = 2;
        sweep.nextState = 2;
        sweep.stateTimer = 6000;
        sweep.update(1000);
        assertEquals(5000, sweep.stateTimer);
    }

    @Test
    public void theSavedProgressIsReadBackInTheSameLayout() throws Exception {
        GameScreen2.currentStage = 7;
        GameScreen2.totalCoins = 1234;
        GameScreen2.stageStates[7] = 1;
        GameScreen2.stageFlags[7] = 2;
        GameScreen2.stageScores[7] = 9000;
        GameScreen2.unlocks[1] = 1;
        GameScreen2.bestScore = 4321;
        GameScreen.digRange = 2;
        // The flag asks for a save; the 300 ms sleep gives it time before the fields are cleared.
        GameScreen2.saveRequested = true;
        Thread.sleep(300);
        // The clone holds the expected states, since stageStates is replaced by a new 40-byte
        // array before the load.
        byte[] states = (byte[]) GameScreen2.stageStates.clone();
        GameScreen2.stageStates = new byte[40];
        GameScreen2.stageFlags = new byte[40];
        GameScreen2.totalCoins = 0;
        GameScreen2.bestScore = 0;
        GameScreen2.unlockCount = 0;
        GameScreen.digRange = 0;
        Phone.call(GameScreen2.class, "loadGameData", new Object[0]);
        assertEquals(7, GameScreen2.currentStage);
        assertEquals(1234, GameScreen2.totalCoins);
        assertArrayEquals(states, GameScreen2.stageStates);
        assertEquals(2, GameScreen2.stageFlags[7]);
        assertEquals(9000, GameScreen2.stageScores[7]);
        // unlockCount was cleared to 0; after the load it must be 1, with unlocks[1] set to 1
        // before the save.
        assertEquals(1, GameScreen2.unlockCount);
        assertEquals(4321, GameScreen2.bestScore);
        assertEquals(2, GameScreen.digRange);
        assertEquals(2, GameScreen2.currentScore);
    }
}
