package game;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import app.core.AppState;
import app.core.GameUtil;

/**
 * Test helper: starts the packaged MIDlet suite once per JVM on MicroEmulator's headless device
 * (memory record store) and feeds keys through the canvas the way the phone does.
 */
final class Phone {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Canvas canvas;

    /**
     * Boots the game and waits for its first screen (state 3) after the splash. The game's own
     * repaint and serviceRepaints paint the canvas on the device's event thread into the headless
     * display's image, between two updates as on the phone; shot reads that image.
     */
    static synchronized void boot() {
        if (canvas != null)
            return;
        String jad = System.getProperty("program.jad", "target/Program.jad");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad,
                "MIDletMM"});
        waitFor("the canvas", 20000, () -> AppState.midlet != null && display().getCurrent() != null);
        canvas = (Canvas) display().getCurrent();
        waitFor("the first screen", 30000, () -> state() == 3 && MainGameScreen.phase == 3);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(AppState.midlet).getDisplayAccess();
    }

    /** The main screen's state (MainGameScreen.currentState). */
    static int state() {
        return ((Number) get(MainGameScreen.class, "currentState")).intValue();
    }

    static Object get(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An instance field of the game's, whatever its access. */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(int id) {
        return new String(MainGameScreen.stringTable.getText(id));
    }

    /** The open dialog's text, as before its lines were wrapped. */
    static String dialog() {
        return new String(((char[][]) get(MainGameScreen.class, "dialogLines"))[0]).replace('\n', ' ');
    }

    /** Row i of one of the main screen's menus (a Selector field) as it shows. */
    static String frame(String menu, int i) {
        return new String(((char[][]) field(get(MainGameScreen.class, menu), "entries"))[i]);
    }

    /** A game action (UP, FIRE, ...) as the device's key code. */
    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void down(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses a key and holds it for about three frames, then releases it. */
    static void press(int keyCode) {
        hold(keyCode, 250);
    }

    /**
     * The device delivers keys on its event thread and a release drops a press no frame has read,
     * so the key is let go only after the event thread has passed it on and a frame has committed it.
     */
    static void hold(int keyCode, long ms) {
        down(keyCode);
        sleep(ms);
        CountDownLatch delivered = new CountDownLatch(1);
        AppState.display.callSerially(delivered::countDown);
        waitFor("the key's delivery", 5000, () -> delivered.getCount() == 0);
        waitFor("a frame to read the key", 5000, () -> get(GameUtil.class, "keysPending").equals(GameUtil.getKeys()));
        up(keyCode);
        sleep(100);
    }

    static void action(int gameAction) {
        press(code(gameAction));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(30);
        }
    }

    /** Asks the main screen for a state, as the game's own transitions do, and waits for it. */
    static void go(int state) {
        MainGameScreen.requestState((byte) state);
        waitFor("state " + state, 20000, () -> state() == state && MainGameScreen.phase == 3);
    }

    /** The last painted screen as a PNG (for looking at screens while developing). */
    static void shot(String path) {
        Image screen = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        BufferedImage out = new BufferedImage(screen.getWidth(null), screen.getHeight(null), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(screen, 0, 0, null);
        try {
            ImageIO.write(out, "png", new File(path));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
