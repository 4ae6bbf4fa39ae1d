/*
 * Makes profile A, then profile D, and gives D its own form, new-game flag and trophy count. Three
 * options entries are then changed. All profile data in memory is wiped, the splash's loading is
 * run again, and each value must come back. Choosing A afterwards must bring A's own values, not
 * D's.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 18: profiles, their progress and their settings come back from the record store. */
public class SaveTest {
    static int current() {
        return ((Number) Phone.get(GameProgress.class, "currentSlot")).intValue();
    }

    static void newProfile(int key) {
        // Each profile name is the single letter of one key press, so 2 gives A and 3 gives D.
        Phone.waitFor("the name entry", 5000, () -> ((Number) Phone.get(GameProgress.class, "screenState")).intValue() == 1);
        Phone.press(Canvas.KEY_NUM0 + key);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the profile", 5000, () -> ((Number) Phone.get(GameProgress.class, "screenState")).intValue() == 3);
    }

    static void settled(int state) {
        Phone.waitFor("state " + state, 30000, () -> Phone.state() == state && MainGameScreen.phase == 3);
    }

    @Test
    public void profilesProgressAndSettingsSurviveARestart() {
        Phone.boot();
        Phone.action(Phone.FIRE);
        settled(4);
        Phone.go(14);
        newProfile(2);
        // DOWN then FIRE picks the profile screen's new entry for the second profile, which
        // becomes the current one.
        Phone.action(Phone.DOWN);
        Phone.action(Phone.FIRE);
        newProfile(3);
        GameProgress.form = 6;
        GameProgress.newGame = 0;
        ((byte[]) Phone.get(GameProgress.class, "trophyCounts"))[3] = 2;
        Phone.press(Phone.SOFT_RIGHT);
        settled(4);
        Phone.go(9);
        // After each row count of DOWN presses, FIRE changes that entry; the checks below expect
        // vibration 0, hints 0 and language 1.
        for (int row : new int[] {2, 1, 3}) {
            for (int i = 0; i < row; i++)
                Phone.action(Phone.DOWN);
            Phone.action(Phone.FIRE);
        }
        Phone.press(Phone.SOFT_RIGHT);
        settled(4);

        // A restart: everything in memory goes, then the splash runs the game's loading again.
        Phone.set(GameProgress.class, "slotNames", new char[5][]);
        Phone.set(GameProgress.class, "slotScores", new long[5]);
        Phone.set(GameProgress.class, "trophyCounts", new byte[26]);
        Phone.set(GameProgress.class, "currentSlot", (byte) -1);
        GameProgress.form = 1;
        GameProgress.newGame = 1;
        Phone.set(MainGameScreen.class, "loadStep", (byte) 0);
        Phone.set(MainGameScreen.class, "subPhase", (byte) 0);
        Phone.go(2);
        settled(3);

        assertEquals("A", ProfileTest.name(0));
        assertEquals("D", ProfileTest.name(1));
        assertEquals(1, current());
        assertEquals(6, GameProgress.form);
        assertEquals(0, GameProgress.newGame);
        assertEquals(2, ((byte[]) Phone.get(GameProgress.class, "trophyCounts"))[3]);
        assertEquals("vibration", 0, GameProgress.getSetting((byte) 0));
        assertEquals("hints", 0, GameProgress.getSetting((byte) 1));
        assertEquals("language", 1, GameProgress.getSetting((byte) 5));

        Phone.action(Phone.FIRE);
        settled(4);
        Phone.go(14);
        // Choose, then the first slot, makes A current; A's form and trophy count must be its own.
        Phone.action(Phone.FIRE);
        Phone.action(Phone.FIRE);
        assertEquals(0, current());
        assertEquals("A keeps its own progress", 1, GameProgress.form);
        assertEquals(0, ((byte[]) Phone.get(GameProgress.class, "trophyCounts"))[3]);
    }
}
