/*
 * Plays real stages through Phone's helpers and checks gold and score, the stage result and its
 * saved state, medals, the treasure map and the endless run, plus two checks on freshly built
 * MessageBox and ArtifactAnimator objects. Tests that play end with Phone.toMainMenu, so the next
 * test in name order starts on the main menu; private fields and methods are reached by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int gameState() throws Exception {
        return ((Integer) Phone.get(Phone.gameScreen(), "gameState")).intValue();
    }

    @Test
    public void digsGoldCashesItInAndFinishesTheStageWithAMedal() throws Exception {
        GameScreen2.currentStage = 0;
        Phone.playStage();
        Unit player = (Unit) Phone.get(Phone.gameScreen(), "player");
        Phone.digAndCashIn();
        // Cashing in the three chunks empties the player's gold and gives exactly 3000 points.
        assertEquals(0, player.getGold());
        assertEquals(3000, GameScreen.score);
        // the shop's last item finishes the level
        Phone.press(Phone.FIRE, 1000);
        Phone.press(Phone.FIRE);
        ItemMenu shop = (ItemMenu) Phone.get(Phone.gameScreen(), "shopMenu");
        // RIGHT moves through the shop, at most 20 times, until the selected slot holds id 6; two
        // LEFT_SOFT presses then take it and reach state 7.
        for (int i = 0; i < 20 && shop.slotIds[shop.selected] != 6; i++) {
            Phone.press(Phone.RIGHT, 400);
        }
        Phone.press(Phone.LEFT_SOFT, 1500);
        Phone.press(Phone.LEFT_SOFT, 1500);
        assertEquals(7, gameState());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(39));
        // Leaving the result goes to screen 39, the one playStage starts from, with stage 0 saved
        // as state 1, flag 1 and score 3000.
        assertEquals(1, GameScreen2.stageStates[0]);
        assertEquals(1, GameScreen2.stageFlags[0]);
        assertEquals(3000, GameScreen2.stageScores[0]);
        Phone.toMainMenu();
    }

    @Test
    public void theLevelGoalsOfTheGameMenuShowTheMedalReached() throws Exception {
        GameScreen2.currentStage = 0;
        Phone.playStage();
        Phone.digAndCashIn();
        // The game menu's second item returns to screen 31 with inMenu set, showing medal level 1
        // for the 3000 points.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(10));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(31));
        assertEquals(1, ((Number) Phone.get(Phone.gameScreen(), "medalLevel")).intValue());
        assertTrue(Phone.gameScreen().inMenu);
        Phone.toMainMenu();
    }

    @Test
    public void aTreasureMapWithNothingLeftHiddenGoesBackToPlay() throws Exception {
        GameScreen2.currentStage = 0;
        Phone.playStage();
        GameMap map = (GameMap) Phone.get(Phone.gameScreen(), "map");
        // With every cell revealed, asking for state 13 must fall back to state 1 within 1.5 s.
        map.reveal(0, 0, map.getColumns(), map.getRows());
        Phone.call(Phone.gameScreen(), "requestState", new Object[] {new Integer(13)});
        Thread.sleep(1500);
        assertEquals(1, gameState());
        Phone.toMainMenu();
    }

    @Test
    public void aQueuedMessageWithoutTextLeavesTheShownOneDrawn() throws Exception {
        MessageBox box = new MessageBox();
        box.initBorders();
        box.show("Dig", 1);
        box.update(0);
        // A later show with null text, after the first was taken in by an update, must leave
        // hasText true.
        box.show(null, 1);
        assertEquals(Boolean.TRUE, Phone.get(box, "hasText"));
    }

    @Test
    public void theArtifactScreenDrawsNoArtifactPastTheSeventh() throws Exception {
        ArtifactAnimator artifact = new ArtifactAnimator();
        artifact.reset();
        // Seven unlocks must render without throwing; the finally puts 0 back so other tests start
        // with no unlocks.
        GameScreen2.unlockCount = 7;
        try {
            artifact.setActive(true);
            artifact.render(Image.createImage(240, 320).getGraphics());
        } finally {
            GameScreen2.unlockCount = 0;
        }
    }

    @Test
    public void theMedalFollowsTheBronzeSilverAndGoldScores() throws Exception {
        GameScreen2.currentStage = 1;
        Phone.playStage();
        Level level = GameScreen.levelData;
        // Each medal is tried at its threshold and one below: bronze-1 gives 0, bronze 1, silver
        // 2, gold-1 still 2, gold 3.
        int[] scores = {level.bronzeScore - 1, level.bronzeScore, level.silverScore, level.goldScore - 1, level.goldScore};
        int[] medals = {0, 1, 2, 2, 3};
        for (int i = 0; i < scores.length; i++) {
            GameScreen.score = scores[i];
            Phone.call(Phone.gameScreen(), "fillResultStats", new Object[0]);
            assertEquals(medals[i], ((Number) Phone.get(Phone.gameScreen(), "medalLevel")).intValue());
        }
        Phone.toMainMenu();
    }

    @Test
    public void theEndlessRunScoresDugGoldAndKeepsTheBestScore() throws Exception {
        // Two DOWNs and FIRE on the main menu start the endless run, which must be on
        // GameTables.specialStage.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.intoPlay();
        assertEquals(GameTables.specialStage, GameScreen.getCurrentLevel());
        GameMap map = (GameMap) Phone.get(Phone.gameScreen(), "map");
        Unit player = (Unit) Phone.get(Phone.gameScreen(), "player");
        // a nugget under the first row of dirt
        int below = player.getTileX() + (player.getTileY() + 2) * map.getColumns();
        // Tile type 31 goes two rows below the player and the mine manager's entry there is set;
        // DOWN is held until endlessScore moves, expected to reach 1250.
        map.placeTile(below, -99, 31);
        MineManager.getInstance().set(below, -2, 1);
        for (int i = 0; i < 10 && ((Integer) Phone.get(Phone.gameScreen(), "endlessScore")).intValue() == 0; i++) {
            Phone.hold(Phone.DOWN, 400);
        }
        assertEquals(1250, ((Integer) Phone.get(Phone.gameScreen(), "endlessScore")).intValue());
        java.lang.reflect.Field time = GameScreen.class.getDeclaredField("timeLeftInMs");
        time.setAccessible(true);
        // With one millisecond left the run ends: within 1.5 s state 7 shows and 1250 becomes the
        // best score.
        time.setInt(Phone.gameScreen(), 1);
        Thread.sleep(1500);
        assertEquals(7, gameState());
        assertEquals(1250, GameScreen2.bestScore);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(0));
    }
}
