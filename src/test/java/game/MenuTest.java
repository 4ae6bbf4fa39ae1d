/*
 * Drives the main menu (state 4) and the screens it opens, the options (9), the trophies (8), help
 * (6) and credits (7), with keys sent to the booted MIDlet. Methods run in name order with the
 * letter prefix, and the one booted game carries over between them; inTheMainMenu returns to the
 * main menu unless the main screen is already in state 3 or 4. Before each key, atRest waits for
 * the wanted state with phase 3 and, for the main menu, its Selector's state 0. Trophy counts are
 * written straight into GameProgress so locked, hidden and earned entries can be reached.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.AppState;
import app.core.SoundPlayer;

/** Jobs 4, 14, 15 and 16: the main menu, the options, the trophies, help and credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /** Each test after the first starts in the main menu, whatever the one before left. */
    @Before
    public void inTheMainMenu() {
        // State 3 is the first screen, which only the first test leaves by pressing FIRE.
        if (Phone.state() != 3 && Phone.state() != 4)
            Phone.go(4);
    }

    static Selector menu() {
        return (Selector) Phone.get(MainGameScreen.class, "gameMenu");
    }

    static void atRest(int state) {
        Phone.waitFor("state " + state, 20000, () -> Phone.state() == state && MainGameScreen.phase == 3);
        if (state == 4)
            Phone.waitFor("the menu at rest", 5000, () -> menu().state == 0);
    }

    /** Moves the main menu's selection down to an entry and confirms it. */
    static void choose(int entry) {
        atRest(4);
        while (menu().getIndex() != entry) {
            Phone.action(Phone.DOWN);
            atRest(4);
        }
        Phone.action(Phone.FIRE);
    }

    static byte[] trophyCounts() {
        return (byte[]) Phone.get(GameProgress.class, "trophyCounts");
    }

    static int trophies(String field) {
        return ((Number) Phone.get(GameProgress.class, field)).intValue();
    }

    @Test
    public void a_mainMenuSlidesInMovesAndOpensEachEntry() {
        Phone.action(Phone.FIRE);
        Phone.waitFor("the main menu", 20000, () -> Phone.state() == 4);
        // Selector state 2 while the entries slide in, 0 at rest.
        assertEquals("entries slide in", 2, menu().state);
        atRest(4);
        Phone.action(Phone.DOWN);
        assertEquals(1, menu().getIndex());
        atRest(4);
        Phone.action(Phone.UP);
        atRest(4);
        // UP from entry 0 wraps to entry 6, the last.
        Phone.action(Phone.UP);
        assertEquals(6, menu().getIndex());
        atRest(4);
        Phone.action(Phone.DOWN);
        // The state each of entries 0 to 5 opens; entry 6 asks the exit question instead.
        int[] opens = {15, 8, 9, 14, 6, 7};
        for (int entry = 0; entry < opens.length; entry++) {
            choose(entry);
            atRest(opens[entry]);
            // The right soft key is pressed until the main menu is back, however many screens deep
            // the entry went.
            while (Phone.state() != 4)
                Phone.press(Phone.SOFT_RIGHT);
        }
        choose(6);
        atRest(10);
        // Entry 6 asks text 16 in state 10, and the right soft key declines.
        assertEquals(Phone.text(16), Phone.dialog());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.state());
    }

    @Test
    public void b_optionsChangeEachSettingAndResetOnlyAfterConfirmation() {
        Phone.go(9);
        Selector options = (Selector) Phone.get(MainGameScreen.class, "menu");
        // The setting behind each of rows 0 to 4; -1 marks row 1, which reads sound setting 2 from
        // SoundPlayer.
        int[] settings = {2, -1, 0, 1, 3};
        for (int row = 0; row < settings.length; row++) {
            int setting = settings[row];
            java.util.function.IntSupplier value = () -> setting < 0 ? SoundPlayer.getSetting(2) : GameProgress.getSetting((byte) setting);
            int before = value.getAsInt();
            Phone.action(Phone.FIRE);
            // FIRE flips the setting between 0 and 1, so a value before of 1 gives 0.
            assertEquals("row " + row, 1 - before, value.getAsInt());
            // Row 0 shows texts 139 and 140, the others 137 and 138.
            String on = row == 0 ? Phone.text(139) : Phone.text(137), off = row == 0 ? Phone.text(140) : Phone.text(138);
            assertEquals(before == 1 ? off : on, Phone.frame("optionsMenu", row));
            Phone.action(Phone.DOWN);
        }
        // Each row is {lock setting, lockKey, label text}; three FIRE presses on row 5 go through
        // settings 0, 2 and 1.
        int[][] lockKeys = {{0, 2, 142}, {2, 8, 143}, {1, 65568, 141}};
        for (int[] lock : lockKeys) {
            Phone.action(Phone.FIRE);
            assertEquals(lock[0], GameProgress.getSetting((byte) 4));
            assertEquals(lock[1], GameScreen.lockKey);
            assertEquals(Phone.text(lock[2]), Phone.frame("optionsMenu", 5));
        }
        // Two DOWN presses go from row 5 to row 7, the reset.
        Phone.action(Phone.DOWN);
        Phone.action(Phone.DOWN);
        assertEquals(7, options.getIndex());
        // A non-default form shows whether the reset ran: cancel keeps 5, confirm brings back 1.
        GameProgress.form = 5;
        Phone.action(Phone.FIRE);
        atRest(10);
        Phone.press(Phone.SOFT_RIGHT);
        atRest(9);
        assertEquals("cancel keeps the progress", 5, GameProgress.form);
        Phone.action(Phone.FIRE);
        atRest(10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the reset", 5000, () -> GameProgress.form == 1 && Phone.state() == 10);
        assertEquals(Phone.text(13), Phone.dialog());
        Phone.press(Phone.SOFT_LEFT);
        atRest(9);
        Phone.press(Phone.SOFT_RIGHT);
        atRest(4);
    }

    @Test
    public void c_trophiesScrollShowLockedAndHiddenOnesAndOpenDetails() {
        // Trophy 2 is given a count of 3, which its detail text shows first as "(§3)".
        trophyCounts()[2] = 3;
        choose(1);
        atRest(8);
        // Six DOWN presses reach index 6, and the list scrolls a page to offset 6.
        for (int i = 0; i < 6; i++)
            Phone.action(Phone.DOWN);
        assertEquals(6, ((Selector) Phone.get(GameProgress.class, "trophyMenu")).getIndex());
        assertEquals("the list turns a page", 6, trophies("scrollOffset"));
        // Four UP presses go back to trophy 2.
        for (int i = 0; i < 4; i++)
            Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        assertEquals("detail", 1, trophies("trophyView"));
        assertTrue(new String((char[]) Phone.get(GameProgress.class, "menuText")).startsWith("(\u00a73)"));
        Phone.action(Phone.FIRE);
        assertEquals(0, trophies("trophyView"));
        Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        assertEquals(Phone.text(154), new String((char[]) Phone.get(GameProgress.class, "menuText")));
        Phone.action(Phone.FIRE);
        // Two UP presses go from trophy 1 to 0 and wrap to 25, the last, with offset 25.
        Phone.action(Phone.UP);
        Phone.action(Phone.UP);
        assertEquals(25, ((Selector) Phone.get(GameProgress.class, "trophyMenu")).getIndex());
        assertEquals("the last page", 25, trophies("scrollOffset"));
        Phone.action(Phone.FIRE);
        assertEquals("a locked hidden trophy stays closed", 0, trophies("trophyView"));
        Phone.press(Phone.SOFT_RIGHT);
        atRest(4);
    }

    /** Fault: the secret trophy stayed closed even once earned. */
    @Test
    public void d_anEarnedSecretTrophyOpensItsDetail() {
        // A count of 1 earns trophy 25, which must then open its detail.
        trophyCounts()[25] = 1;
        choose(1);
        atRest(8);
        // UP is pressed until the selection reaches trophy 25.
        while (((Selector) Phone.get(GameProgress.class, "trophyMenu")).getIndex() != 25)
            Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        assertEquals(1, trophies("trophyView"));
        Phone.press(Phone.SOFT_RIGHT);
        atRest(4);
    }

    @Test
    public void e_helpShowsItsTextAndCreditsScrollWithTheVersionBackToTheMenu() {
        choose(4);
        atRest(6);
        Phone.press(Phone.SOFT_RIGHT);
        choose(5);
        atRest(7);
        String credits = new String((char[]) Phone.get(MainGameScreen.class, "creditsText"));
        assertTrue(credits.contains(new String(AppState.versionChars)));
        // creditsY must drop within 500 ms as the credits scroll up.
        short top = (Short) Phone.get(MainGameScreen.class, "creditsY");
        Phone.sleep(500);
        assertTrue("scrolls", (Short) Phone.get(MainGameScreen.class, "creditsY") < top);
        // FIRE is held with a bare key-down until the main menu returns, then released.
        Phone.down(Phone.code(Phone.FIRE));
        Phone.waitFor("the credits' end", 60000, () -> Phone.state() == 4);
        Phone.up(Phone.code(Phone.FIRE));
    }
}
