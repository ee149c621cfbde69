import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game once per test run in MicroEmulator's headless phone, on the test's own class
 * loader, and drives it through the canvas's keys.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    private static DCDynamite canvas;

    static synchronized DCDynamite start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((GameMidlet.midlet == null || Display.getDisplay(GameMidlet.midlet).getCurrent() == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = (DCDynamite) Display.getDisplay(GameMidlet.midlet).getCurrent();
        }
        return canvas;
    }

    static int screen() throws Exception {
        Field field = DCDynamite.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(canvas);
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(80);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /**
     * Waits up to 15 s for the screen; false if it did not come.
     */
    static boolean waitFor(int screen) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (screen() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return screen() == screen;
    }
}
