package game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.core.AppState;

/**
 * Test helper: starts the packaged MIDlet suite once per JVM on MicroEmulator's headless device
 * (memory record store) and feeds keys through the canvas the way the phone does.
 */
final class Phone {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Canvas canvas;

    /** Boots the game and waits for its first screen (state 3) after the splash. */
    static synchronized void boot() {
        if (canvas != null)
            return;
        String jad = System.getProperty("program.jad", "target/Program.jad");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad,
                "MIDletMM"});
        waitFor("the canvas", 20000, () -> AppState.display != null && AppState.display.getCurrent() != null);
        canvas = (Canvas) AppState.display.getCurrent();
        waitFor("the first screen", 30000, () -> state() == 3 && MainGameScreen.phase == 3);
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

    /** A game action (UP, FIRE, ...) as the device's key code. */
    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses a key and holds it for about three frames, then releases it. */
    static void press(int keyCode) {
        hold(keyCode, 200);
    }

    static void hold(int keyCode, long ms) {
        down(keyCode);
        sleep(ms);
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

    /** Paints one frame of the canvas into a PNG (for looking at screens while developing). */
    static void shot(String path) {
        Image img = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        MainGameScreen.paint(img.getGraphics(), AppState.screenWidth, AppState.screenHeight);
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, img.getWidth(), img.getHeight(), rgb, 0, img.getWidth());
        try {
            ImageIO.write(out, "png", new File(path));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
