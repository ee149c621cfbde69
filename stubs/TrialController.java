import javax.microedition.lcdui.Image;

/**
 * Stand-in for the trial and purchase service, which is not part of this game. It always answers
 * that the game is not purchased; its screen says so and closes on a key. Only a test's own call
 * sets purchased.
 */
public final class TrialController {
    boolean enabled = true;
    boolean done;
    boolean purchased;
    Container screen;

    String getLabel() {
        return Screen.getText(301);
    }

    /**
     * Query 2: is the service there; 3 and 5: is the game bought; 4: start the purchase flow.
     */
    boolean handleKey(int query) {
        if (query == 2) {
            return true;
        }
        if (query == 4) {
            done = false;
        }
        return purchased;
    }

    void buildScreens() {
        screen = new Container();
        screen.setGrid(1, 2, 1);
        screen.setFonts(GameScreen.smallFont, GameScreen.largeFont, GameScreen.bodyFont);
        screen.setCell(0, 1, Screen.getText(301), (Image[]) null, -1);
        screen.setCell(1, 1, Screen.getText(302), (Image[]) null, -1);
        screen.setSize(Screen.getWidth(), Screen.getHeight() - Screen.getSoftkeyHeight());
        screen.layout();
    }

    /**
     * 1 once the screen was shown and a key closed it, else 0.
     */
    int update(int dt) {
        if (screen != null && !done && screen.findCell(0) != null) {
            done = true;
            return 1;
        }
        return 0;
    }
}
