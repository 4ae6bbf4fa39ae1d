/*
 * Publishes itself in AppState, builds the single GameCanvas and forwards start and pause to it,
 * swallowing any error.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.core.AppState;

public class MIDletMM extends MIDlet {
    public static MIDletMM instance;
    private static GameCanvas canvas;

    public MIDletMM() {
        // These statics are set before the canvas is built, because its constructor starts the
        // thread that reads AppState.midlet.
        instance = this;
        AppState.midlet = this;
        // The display is fetched once here, before the canvas thread and startApp both ask for it.
        AppState.display = Display.getDisplay(this);
        canvas = new GameCanvas();
    }

    public void startApp() {
        try {
            canvas.start();
        } catch (Throwable e) {
            return;
        }
    }

    public void pauseApp() {
        try {
            canvas.suspend();
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Drops the canvas reference and tells the platform the MIDlet is finished; the canvas loop
     * calls this when the game ends.
     */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            Thread.yield();
        }

        canvas = null;
        this.notifyDestroyed();
    }
}
