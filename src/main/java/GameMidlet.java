import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows the game's canvas and ends when the game asks to quit.
 */
public final class GameMidlet extends MIDlet {
    static GameMidlet midlet;
    static boolean repaintRequested;
    boolean quitRequested;
    private DCDynamite canvas;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas and its thread are made only on the
        // first call.
        if (canvas == null) {
            midlet = this;
            canvas = new DCDynamite();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This only raises the flag; the game's own loop is what stops.
        quitRequested = true;
    }

    void resume() {
        resumeRequest();
    }
}
