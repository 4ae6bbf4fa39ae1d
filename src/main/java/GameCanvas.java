/*
 * Runs the game on its own thread. The constructor starts run, which reads the screen size and app
 * properties, loads data, then repeatedly updates and repaints MainGameScreen until update returns
 * true, and then destroys the MIDlet. Lifecycle calls (showNotify and hideNotify, plus start and
 * suspend from the MIDlet) flip the static paused flag that the loop thread polls. paint draws
 * through an off-screen image only when the device does not double-buffer. Key events are turned
 * into single-bit masks by mapKeyCode and handed to GameUtil, and the loop commits them once per
 * frame.
 */
import game.MainGameScreen;

import app.core.AppState;
import app.core.GameUtil;
import app.core.ResourceLoader;
import app.core.SoundPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Off-screen buffer, created in run only when isDoubleBuffered is false; while it is null,
     * paint draws straight to the screen.
     */
    private static Image frame;
    /**
     * Static and written by lifecycle callbacks while the loop thread reads it.
     */
    private static boolean paused;
    private boolean shown = false;

    public GameCanvas() {
        // Full-screen mode is set before the thread starts, so the size run reads is the
        // full-screen size.
        this.setFullScreenMode(true);
        (new Thread(this)).start();
    }

    protected final void showNotify() {
        this.resume();
    }

    protected final void hideNotify() {
        pause();
    }

    private void resume() {
        try {
            // Only the first show calls setCurrent; later showNotify calls just clear paused. shown
            // is set first, since setCurrent's showNotify may come back at once on another thread.
            if(!shown) {
                shown = true;
                Display.getDisplay(AppState.midlet).setCurrent(this);
            }

            paused = false;
        } catch (Throwable e) {
            ;
        }

    }

    /**
     * The game screen handles back and any playing music is stopped before the loop is marked
     * paused.
     */
    private static void pause() {
        try {
            MainGameScreen.handleBack();
            if (SoundPlayer.playing) {
                SoundPlayer.stopPlayer(SoundPlayer.current);
            }

            paused = true;
        } catch (Throwable e) {
            ;
        }

    }

    public final void start() {
        this.resume();
    }

    public final void suspend() {
        pause();
    }

    public final void run() {
        try {
            AppState.setScreenSize(this.getWidth(), this.getHeight());
            if (!this.isDoubleBuffered()) {
                frame = Image.createImage(AppState.screenWidth, AppState.screenHeight);
            }

            AppState.setVersion(AppState.midlet.getAppProperty("MIDlet-Version"));
            AppState.display = Display.getDisplay(AppState.midlet);

            try {
                String lang = AppState.midlet.getAppProperty("default-lang");
                if (lang != null) {
                    // A missing property leaves defaultLanguage as it is, and a non-number sets -1.
                    // The cast keeps only the low byte, so 300 gives 44.
                    AppState.defaultLanguage = (byte)Integer.parseInt(lang);
                }
            } catch (Exception e) {
                AppState.defaultLanguage = -1;
            }

            ResourceLoader.load("ConstData.bin", AppState.midlet);
            MainGameScreen.loadResources();
            long frameStart = 0L;

            // Main loop; ends when the game screen asks to quit
            while(true) {
                try {
                    while (true) {
                        // While paused, the loop calls handleBack and clears keys every 90 ms, so
                        // presses made while hidden are dropped rather than acted on after
                        // resuming.
                        if (paused) {
                            MainGameScreen.handleBack();
                            GameUtil.clearKeys();
                            Thread.sleep(90L);
                        } else {
                            frameStart = System.currentTimeMillis();
                            GameUtil.commitKeys();
                            // A true result from update is the only way out of both loops.
                            if (MainGameScreen.update()) {
                                break;
                            }

                            this.repaint();
                            this.serviceRepaints();
                            Thread.yield();
                            frameStart = System.currentTimeMillis() - frameStart;
                            // The sleep pads each frame to about 66 ms but is never under 2 ms: a
                            // 50 ms frame sleeps 16 ms, and a 70 ms frame sleeps 2 ms.
                            Thread.sleep(Math.max(2L, 66L - frameStart));
                        }
                    }
                    break;
                } catch (Throwable e) {
                    ;
                }
            }
        } catch (Exception e) {
            ;
        }

        // If destroyApp throws, notifyDestroyed is called directly so the app still exits.
        try {
            MIDletMM.instance.destroyApp(true);
        } catch (Throwable e) {
            MIDletMM.instance.notifyDestroyed();
        }

    }

    public final void paint(Graphics graphics) {
        try {
            Graphics target = frame == null ? graphics : frame.getGraphics();
            MainGameScreen.paint(target, AppState.screenWidth, AppState.screenHeight);
            if (frame != null) {
                // Reset the clip so the whole buffer is copied.
                graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable e) {
            ;
        }

    }

    protected final void keyPressed(int keyCode) {
        int key;
        if ((key = this.mapKeyCode(keyCode)) != 0) {
            GameUtil.pressKey(key);
        }

    }

    /**
     * Unlike keyPressed, a release is passed on even when the code maps to 0.
     */
    protected final void keyReleased(int keyCode) {
        GameUtil.setHeld(keyCode = this.mapKeyCode(keyCode));
        GameUtil.releaseKey(keyCode);
    }

    // Translates a device key code into the game's key bit mask
    private int mapKeyCode(int keyCode) {
        // Every press and release resets GameUtil.keyIndex here.
        GameUtil.keyIndex = -1;
        int mappedKey = 0;
        // Each result is a single bit, so several held keys can share one mask.
        switch (keyCode) {
            case KEY_NUM0: mappedKey = 1; break;
            case KEY_NUM1: mappedKey = 2; break;
            case KEY_NUM2: mappedKey = 4; break;
            case KEY_NUM3: mappedKey = 8; break;
            case KEY_NUM4: mappedKey = 16; break;
            case KEY_NUM5: mappedKey = 32; break;
            case KEY_NUM6: mappedKey = 64; break;
            case KEY_NUM7: mappedKey = 128; break;
            case KEY_NUM8: mappedKey = 256; break;
            case KEY_NUM9: mappedKey = 512; break;
            case KEY_STAR: mappedKey = 2048; break;
            case KEY_POUND: mappedKey = 1024; break;
        }

        // Digits are checked first, so a key that is both a digit and a game action gets its digit
        // bit: KEY_NUM2 gives 4, not UP's 4096.
        if (mappedKey == 0) {
            try {
                int action = this.getGameAction(keyCode);
                switch (action) {
                    case LEFT:  mappedKey = 16384; break;
                    case RIGHT: mappedKey = 32768; break;
                    case UP:    mappedKey = 4096; break;
                    case DOWN:  mappedKey = 8192; break;
                }
            } catch (Throwable e) {
            }
        }

        if (mappedKey == 0) {
            // Raw codes -7 and -11 share one bit; -6 has its own.
            switch (keyCode) {
                case -7:
                    mappedKey = 262144;
                    break;
                case -6:
                    mappedKey = 131072;
                    break;
                case -11:
                    mappedKey = 262144;
                    break;
            }
        }

        try {
            // FIRE is tried last and reuses 32, the KEY_NUM5 bit, so both count as the same key.
            if (mappedKey == 0) {
                int action = this.getGameAction(keyCode);
                if (action == FIRE) {
                    mappedKey = 32;
                }
            }
        } catch (Throwable e) {
        }

        // 0 means the game does not use the key.
        return mappedKey;
    }
}
