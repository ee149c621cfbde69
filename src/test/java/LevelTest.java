/*
 * Starts the game, plays a stage and leaves it on the game menu, then loads each stage from 40
 * down to 0 in all seven phases through GameScreen, checking that every stage leaves a map with at
 * least one cell. The map loaded last is then compared with src/main/data/levels/a.txt, letter by
 * letter for tile types and by # for background 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.Test;

public class LevelTest {
    @Test
    public void everyStageLoadsAndTheMapMatchesItsTextForm() throws Exception {
        Phone.start();
        Phone.playStage();
        // in the game menu the level is not updated while it is loaded again
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(10));
        GameScreen gameScreen = Phone.gameScreen();
        // Counting down leaves stage 0, phase 6 as the map loaded last, which is the one the text
        // comparison reads.
        for (int stage = 40; stage >= 0; stage--) {
            for (int phase = 0; phase <= 6; phase++) {
                gameScreen.loadLevel(stage, phase);
            }
            GameMap map = (GameMap) Phone.get(gameScreen, "map");
            assertTrue(map.getRows() * map.getColumns() > 0);
        }
        Vector rows = new Vector();
        BufferedReader in = new BufferedReader(new FileReader("src/main/data/levels/a.txt"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            rows.addElement(line);
        }
        in.close();
        int top = rows.indexOf("map") + 1;
        GameMap map = (GameMap) Phone.get(gameScreen, "map");
        assertEquals(rows.size() - top, map.getRows());
        String[] text = {"S", "W", "G", "r", "$", "b"};
        int[] types = {13, 25, 33, 41, 36, 50};
        for (int row = 0; row < map.getRows(); row++) {
            String line = (String) rows.elementAt(top + row);
            for (int column = 0; column < line.length(); column++) {
                // A letter found in text selects the type at the same index, so "G", index 2,
                // means that cell must be type 33; other characters give -1 and skip the type
                // check.
                int kind = java.util.Arrays.asList(text).indexOf(line.substring(column, column + 1));
                if (kind != -1) {
                    assertEquals(types[kind], map.getTileType(column + row * map.getColumns()));
                }
                if (line.charAt(column) == '#') {
                    assertEquals(30, map.getBackground(column + row * map.getColumns()));
                }
            }
        }
    }
}
