import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, on the test's own class loader (each test
 * class runs in its own JVM, so each gets a fresh phone and fresh records), and drives it through
 * the canvas's keys.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static DCDynamite canvas;

    /**
     * Starts the game and, on its first start, chooses the first language: the main menu shows.
     */
    static void start() throws Exception {
        // Records live in memory, so each JVM starts without saved data. The system class loader
        // lets tests read the game's static fields.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "GameMidlet"});
        // Waits up to 20 s for the midlet to show its canvas.
        long end = System.currentTimeMillis() + 20000;
        while ((GameMidlet.midlet == null || Display.getDisplay(GameMidlet.midlet).getCurrent() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        canvas = (DCDynamite) Display.getDisplay(GameMidlet.midlet).getCurrent();
        // Screen 8 is the first-start language choice. FIRE takes the first language and leads to
        // the main menu, screen 0.
        waitFor(8);
        press(FIRE);
        waitFor(0);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target means a static field. Only fields declared on the class itself are found.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Object target, String name, Object[] args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matches by name and argument count only, taking the first such method.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static GameScreen2 game() throws Exception {
        return (GameScreen2) get(canvas, "game");
    }

    static GameScreen gameScreen() throws Exception {
        return (GameScreen) get(game(), "gameScreen");
    }

    static int screen() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    static void press(int key) throws Exception {
        hold(key, 80);
    }

    /**
     * Presses the key and gives the game ms to act on it.
     */
    static void press(int key, int ms) throws Exception {
        hold(key, 80);
        Thread.sleep(ms);
    }

    static void openOptions() throws Exception {
        // Options is the fourth item of the main menu.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(4);
    }

    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        // Each key is held 80 ms, then 150 ms pass before the next one.
        Thread.sleep(150);
    }

    /**
     * Waits up to 15 s for the screen; false if it did not come.
     */
    static boolean waitFor(int screen) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms; the screen is checked once more after the wait.
        while (screen() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return screen() == screen;
    }

    /**
     * From the main menu, plays the stage that is current on the map, past its goals and intro
     * messages.
     */
    static void playStage() throws Exception {
        press(DOWN);
        press(FIRE);
        // Screen 39 is the stage map.
        waitFor(39);
        Thread.sleep(1500);
        press(FIRE);
        intoPlay();
    }

    /**
     * On stage 0: digs the three-chunk nugget three rows down, climbs back and cashes it in at
     * the shop, two tiles to the left.
     */
    static void digAndCashIn() throws Exception {
        Unit player = (Unit) get(gameScreen(), "player");
        // Digs at most 25 times for 400 ms each, stopping at 3 gold.
        for (int i = 0; i < 25 && player.getGold() < 3; i++) {
            hold(DOWN, 400);
        }
        for (int i = 0; i < 10 && player.getTileY() > 3; i++) {
            hold(UP, 250);
            Thread.sleep(250);
        }
        for (int i = 0; i < 10 && player.getTileX() > 2; i++) {
            hold(LEFT, 250);
            Thread.sleep(250);
        }
        Thread.sleep(1500);
    }

    /**
     * From play or the map, the game menu's last item leads to the main menu.
     */
    static void toMainMenu() throws Exception {
        // the first presses close any message that is up
        for (int i = 0; i < 10 && screen() != 10; i++) {
            // Screen 31 is play, where LEFT_SOFT opens the game menu, screen 10.
            press(screen() == 31 ? LEFT_SOFT : RIGHT_SOFT, 1000);
        }
        press(UP);
        press(FIRE);
        waitFor(0);
    }

    /**
     * Waits for the level to load and closes its goals and intro messages.
     */
    static void intoPlay() throws Exception {
        waitFor(31);
        long end = System.currentTimeMillis() + 20000;
        // Presses FIRE until play runs (gameState 1) with no message left, for at most 20 s.
        while ((((Integer) get(gameScreen(), "gameState")).intValue() != 1 || !((MessageBox) get(gameScreen(), "messageSystem")).isIdle())
                && System.currentTimeMillis() < end) {
            press(FIRE);
            Thread.sleep(400);
        }
        Thread.sleep(500);
    }
}
