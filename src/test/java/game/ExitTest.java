/*
 * Drives the main menu's exit entry on the booted MIDlet: the question is answered once with the
 * right soft key, which keeps the menu and the MIDlet, then with the left soft key, which closes
 * it. Before each key atRest waits for main screen state 4, phase 3 and a menu Selector state of
 * 0. The final check reads the saved record to find the form set before the exit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import app.core.GameUtil;

/** Job 17: the main menu's exit asks, then saves and closes the MIDlet. */
public class ExitTest {
    /**
     * The MIDlet class is in the default package, which package game cannot import, so it is
     * loaded by name.
     */
    static Object midletCanvas() throws ClassNotFoundException {
        return Phone.get(Class.forName("MIDletMM"), "canvas");
    }

    static void atRest() {
        Phone.waitFor("the main menu", 20000, () -> Phone.state() == 4 && MainGameScreen.phase == 3
                && ((Selector) Phone.get(MainGameScreen.class, "gameMenu")).state == 0);
    }

    static void chooseExit() {
        atRest();
        // One UP from entry 0 wraps to entry 6, the exit, as MenuTest also shows.
        if (((Selector) Phone.get(MainGameScreen.class, "gameMenu")).getIndex() != 6)
            Phone.action(Phone.UP);
        atRest();
        Phone.action(Phone.FIRE);
        // State 10 is the question dialog.
        Phone.waitFor("the question", 5000, () -> Phone.state() == 10);
    }

    @Test
    public void exitAsksThenSavesAndCloses() throws ClassNotFoundException {
        Phone.boot();
        Phone.action(Phone.FIRE);
        // A distinct form value that the saved record must hold after the exit.
        GameProgress.form = 7;
        chooseExit();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.state());
        assertNotNull(midletCanvas());
        chooseExit();
        // Only a key-down is sent here; the press helper would wait for a frame to read the key
        // after the MIDlet has already closed.
        Phone.down(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to close", 10000, () -> {
            try {
                return midletCanvas() == null;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Byte 16 of record 1 in store "b10" holds the form that was set before exiting.
        assertEquals("the level was saved", 7, GameUtil.readRecord("b10", 1)[16]);
    }
}
