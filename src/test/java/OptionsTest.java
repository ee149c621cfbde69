/*
 * Drives the options screens by key presses and checks what reaches the settings and gamedata
 * records, the switch of every text on a language change, the reset of progress, the cheat code
 * and the ranking of endless scores. NAME_ASCENDING runs the endless score test first and the
 * cheat code test last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each test starts and ends on the main menu; the cheat code, which stops saving, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theVolumeSliderIsSavedInTheSettingsLayout() throws Exception {
        Phone.openOptions();
        assertTrue(Phone.waitFor(4));
        int volume = Screen.getVolume();
        // LEFT lowers the volume by one step; after RIGHT_SOFT leaves to the main menu, the saved
        // record holds the new value.
        Phone.press(Phone.LEFT);
        assertEquals(volume - 1, Screen.getVolume());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(0));
        byte[] settings = Screen.readRecord("settings");
        // The settings record is four bytes, byte 0 the language index and byte 1 the volume.
        assertEquals(4, settings.length);
        assertEquals(Screen.getLanguage(), settings[0]);
        assertEquals(volume - 1, settings[1]);
    }

    @Test
    public void theLanguageListSwitchesEveryText() throws Exception {
        Phone.openOptions();
        assertTrue(Phone.waitFor(4));
        // DOWN and FIRE open the list the test waits on as screen 9; one more DOWN picks the
        // second entry, whose texts are German, saved as index 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(9));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4));
        assertEquals("Spielen", Screen.getText(260));
        assertEquals("Ziele", GameScreen2.levelInfoTexts[0]);
        assertEquals(1, Screen.readRecord("settings")[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(9));
        // FIRE without moving picks the entry the list opens on, and the texts return to English.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4));
        assertEquals("Play", Screen.getText(260));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(0));
    }

    @Test
    public void resetProgressAsksAndThenClearsTheSavedGame() throws Exception {
        GameScreen2.stageStates[9] = 1;
        GameScreen2.saveRequested = true;
        // The pause gives the game time to act on the save request, so the gamedata record exists
        // before the reset.
        Thread.sleep(300);
        assertNotNull(Screen.readRecord("gamedata"));
        Phone.openOptions();
        assertTrue(Phone.waitFor(4));
        // UP and FIRE open the confirmation the test waits on as screen 17, and FIRE accepts it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(17));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4));
        assertNull(Screen.readRecord("gamedata"));
        assertEquals(2, GameScreen2.stageStates[9]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(0));
    }

    @Test
    public void typingTheCheatCodeTurnsItOnFromTheLastFourKeys() throws Exception {
        int[] keys = {49, 55, 56, 55, 56, 55, 52};
        for (int i = 0; i < keys.length; i++) {
            // Cheats must stay off after each of the first six keys and turn on only with the
            // seventh, leaving an overlay on the game.
            assertTrue(!GameScreen2.cheatsEnabled());
            Phone.press(keys[i]);
        }
        assertTrue(GameScreen2.cheatsEnabled());
        assertNotNull(Phone.get(Phone.game(), "overlay"));
    }

    @Test
    public void anEndlessScoreIsRankedOnTheScoreBoard() throws Exception {
        GameScreen gameScreen = Phone.gameScreen();
        java.lang.reflect.Field score = GameScreen.class.getDeclaredField("endlessScore");
        score.setAccessible(true);
        // Scores of 700 and then 900 are submitted; the board must rank 900 first and 700 second.
        score.setInt(gameScreen, 700);
        GameScreen2.actionRequested = true;
        Thread.sleep(300);
        score.setInt(gameScreen, 900);
        GameScreen2.actionRequested = true;
        Thread.sleep(300);
        assertEquals(1, BoardView.sizes[4]);
        assertEquals(900, BoardView.cells[0][0][0]);
        assertEquals(700, BoardView.cells[0][0][1]);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(25));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(0));
    }
}
