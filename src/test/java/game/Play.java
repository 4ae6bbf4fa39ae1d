package game;

import javax.microedition.lcdui.Canvas;

import app.core.FixedPoint;

/** Test helper for play: starts games and levels the player's way and walks the hero with keys. */
final class Play {
    /** A new game from the menu's first entry: a new profile "A", the story skipped, level 1 entry 0. */
    static void newGame() {
        Phone.boot();
        Phone.action(Phone.FIRE);
        Phone.waitFor("the menu", 10000, () -> Phone.state() == 4 && MainGameScreen.phase == 3);
        Phone.go(15);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the story", 10000, () -> Phone.state() == 17);
        Phone.press(Phone.SOFT_LEFT);
        waitForPlay();
    }

    /** Continues the saved game at the given level entry (pak 0-3, entry 0-3) from the menu. */
    static void level(int pak, int entry) {
        Phone.go(4);
        GameProgress.levelId = (byte) pak;
        GameProgress.stageId = (byte) entry;
        GameProgress.saveCurrent();
        Phone.go(5);
        waitForPlay();
    }

    /** Waits for play to run, past a one-off message (a trophy, full energy) the start may show. */
    static void waitForPlay() {
        Phone.waitFor("play", 30000, () -> Phone.state() == 5 && GameScreen.state == 0
                && MainGameScreen.phase == 3 && !LevelManager.pendingSwap);
        Phone.sleep(300);
        if (GameScreen.state == 10)
            Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("play", 5000, () -> GameScreen.state == 0);
    }

    /** Switches form through the selector (left soft key), as far as it allows; returns the form. */
    static int form(int col) {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the form selector", 5000, () -> GameScreen.state == 3);
        while (GameScreen.cursorCol != col)
            Phone.action(Phone.RIGHT);
        Phone.action(Phone.FIRE);
        Phone.waitFor("the switch", 5000, () -> GameScreen.state != 3 || (Byte) Phone.get(GameScreen.class, "countdown") < 0);
        return GameEngine.form;
    }

    static int heroX() {
        return LevelManager.toWorldX(GameEngine.posX.toInt());
    }

    static int heroY() {
        return LevelManager.toWorldY(GameEngine.posY.toInt());
    }

    static FixedPoint health() {
        return (FixedPoint) Phone.get(GameEngine.class, "health");
    }

    /**
     * Holds the arrow keys toward the world point until the hero's centre is within 6 pixels, it
     * stops moving or the play screen changes (a fight, the level's end); returns whether it got there.
     */
    static boolean walkTo(int x, int y) {
        int lastX = Integer.MIN_VALUE, lastY = 0, still = 0;
        int held = 0, screen = GameScreen.state;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && GameScreen.state == screen) {
            int dx = x - heroX(), dy = y - heroY();
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6)
                break;
            int keys = (dx > 6 ? 1 : dx < -6 ? 2 : 0) | (dy > 6 ? 4 : dy < -6 ? 8 : 0);
            if (keys != held) {
                release(held & ~keys);
                press(keys & ~held);
                held = keys;
            }
            Phone.sleep(66);
            still = heroX() == lastX && heroY() == lastY ? still + 1 : 0;
            if (still > 15)
                break;
            lastX = heroX();
            lastY = heroY();
        }
        release(held);
        Phone.sleep(150);
        return Math.abs(x - heroX()) <= 6 && Math.abs(y - heroY()) <= 6;
    }

    private static void press(int keys) {
        if ((keys & 1) != 0) Phone.down(Phone.code(Phone.RIGHT));
        if ((keys & 2) != 0) Phone.down(Phone.code(Phone.LEFT));
        if ((keys & 4) != 0) Phone.down(Phone.code(Phone.DOWN));
        if ((keys & 8) != 0) Phone.down(Phone.code(Phone.UP));
    }

    private static void release(int keys) {
        if ((keys & 1) != 0) Phone.up(Phone.code(Phone.RIGHT));
        if ((keys & 2) != 0) Phone.up(Phone.code(Phone.LEFT));
        if ((keys & 4) != 0) Phone.up(Phone.code(Phone.DOWN));
        if ((keys & 8) != 0) Phone.up(Phone.code(Phone.UP));
    }
}
