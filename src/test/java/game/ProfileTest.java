/*
 * Runs in name order on one profile screen. Test a fills all five slots and trims them to BDA, G,
 * M, P. Test b deletes BDA, leaving G first and active. Test c leaves the name entry open and
 * empty, and test d starts from there.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: profiles made by multi-tap name entry, chosen, shown and deleted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    @BeforeClass
    public static void toTheProfiles() {
        Phone.boot();
        Phone.action(Phone.FIRE);
        Phone.waitFor("the main menu", 20000, () -> Phone.state() == 4 && MainGameScreen.phase == 3);
        Phone.go(14);
    }

    /**
     * screenState is read as a Number, so the check does not depend on the field's numeric type.
     */
    static int screen() {
        return ((Number) Phone.get(GameProgress.class, "screenState")).intValue();
    }

    /**
     * An empty slot holds a null array and gives null, which test a uses to see that slot 4 is
     * free.
     */
    static String name(int slot) {
        char[] n = ((char[][]) Phone.get(GameProgress.class, "slotNames"))[slot];
        return n == null ? null : new String(n);
    }

    static String active() {
        return name(((Number) Phone.get(GameProgress.class, "currentSlot")).intValue());
    }

    /**
     * NUL characters are stripped, so unused places in the buffer do not count toward the typed
     * name.
     */
    static String typed() {
        return new String((char[]) Phone.get(GameProgress.class, "nameBuffer")).replace("\0", "");
    }

    /** Picks an entry in the screen's list: the info screen's choose/new/delete or a profile list. */
    static void pick(int entry) {
        // Screen 3 uses its choose/new/delete list; any other screen is taken to be showing the
        // profile list.
        Selector list = (Selector) Phone.get(GameProgress.class, screen() == 3 ? "listMenu" : "slotListMenu");
        for (int i = 0; list.getIndex() != entry; i++) {
            // The assert runs before each DOWN, so at most six presses are tried before the test
            // fails with the state and screen in its message.
            assertTrue("entry " + entry + " in state " + Phone.state() + "/" + screen(), i < 6);
            Phone.action(Phone.DOWN);
        }
        Phone.action(Phone.FIRE);
    }

    /** Multi-tap: each digit is a key press; 0 waits for the cursor to move on. */
    static void type(int... keys) {
        for (int k : keys) {
            if (k == 0)
                Phone.sleep(1100);
            else
                Phone.press(Canvas.KEY_NUM0 + k);
        }
    }

    /**
     * From screen 3 this picks entry 1, new, and then expects name entry, screen 1. Confirming
     * returns to screen 3.
     */
    static void create(int... keys) {
        if (screen() == 3)
            pick(1);
        assertEquals(1, screen());
        type(keys);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the profile screen", 5000, () -> screen() == 3);
    }

    @Test
    public void a_createChooseShowAndDeleteProfiles() {
        assertEquals("no profile yet: straight to the name", 1, screen());
        // Multi-tap: 2,2 gives B, then 3 (another key) gives D. The 0 waits out the timeout, so
        // the last 2 starts a fresh letter, A, instead of cycling the D.
        type(2, 2, 3, 0, 2);
        assertEquals("BDA", typed());
        // With no keys, this only confirms the name already typed.
        create();
        assertEquals("BDA", name(0));
        assertEquals("BDA", active());
        String info = new String((char[]) Phone.get(GameProgress.class, "infoText"));
        // The info text is the name, then text 59 and 0, then text 60; text 61 is absent, and it
        // ends with text 62 and 0.
        assertTrue(info, info.startsWith("BDA\n" + Phone.text(59) + "0\n" + Phone.text(60)));
        assertFalse(info, info.contains(Phone.text(61)));
        assertTrue(info, info.endsWith(Phone.text(62) + "0"));
        // Keys 4 to 7 each make a one-letter profile, G, J, M and P, filling slots 1 to 4; the
        // newest becomes active.
        for (int key = 4; key <= 7; key++)
            create(key);
        assertEquals("P", active());
        // Asking for a new profile with all five slots used brings up dialog text 57 instead of
        // the name entry.
        pick(1);
        Phone.waitFor("the dialog", 5000, () -> Phone.state() == 10);
        assertEquals(Phone.text(57), Phone.dialog());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the profile screen", 5000, () -> Phone.state() == 14 && screen() == 3);

        // Choose, then the second slot, makes G active and returns to screen 3.
        pick(0);
        pick(1);
        assertEquals("G", active());
        assertEquals(3, screen());

        // Delete, then slot 2 (J), asks with text 64. The right soft key declines, so J stays; a
        // second FIRE on the same list entry confirms.
        pick(2);
        pick(2);
        Phone.waitFor("the dialog", 5000, () -> Phone.state() == 10);
        assertEquals(Phone.text(64), Phone.dialog());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the list", 5000, () -> Phone.state() == 14);
        assertEquals("J", name(2));
        Phone.action(Phone.FIRE);
        Phone.waitFor("the dialog", 5000, () -> Phone.state() == 10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the profile screen", 5000, () -> Phone.state() == 14 && screen() == 3);
        // After the delete, M moves up into slot 2 and slot 4 empties, while G stays active.
        assertEquals("M", name(2));
        assertNull(name(4));
        assertEquals("G", active());
    }

    /** Fault: deleting a profile above the active one made the next profile active. */
    @Test
    public void b_deletingAnotherProfileKeepsTheActiveOne() {
        assertEquals("G", active());
        // Delete, then slot 0 (BDA): G moves to slot 0 and must still be the active profile.
        pick(2);
        pick(0);
        Phone.waitFor("the dialog", 5000, () -> Phone.state() == 10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the profile screen", 5000, () -> Phone.state() == 14 && screen() == 3);
        assertEquals("G", name(0));
        assertEquals("G", active());
    }

    /** Fault: erasing the letter just typed erased the one before it, or left the screen. */
    @Test
    public void c_eraseRemovesTheLetterJustTyped() {
        pick(1);
        // Keys 2 then 3 type A then D. One erase leaves A, 4 adds G, and two more erases empty the
        // buffer while staying on screen 1.
        type(2, 3);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("A", typed());
        type(4);
        assertEquals("AG", typed());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("", typed());
        assertEquals(1, screen());
    }

    /** Fault: the key that left the name entry went on to leave the profile screen too. */
    @Test
    public void d_backFromTheNameEntryReturnsToTheProfileScreen() {
        assertEquals(1, screen());
        // With the name empty, the right soft key leaves to screen 3 and must stay on state 14.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(300);
        assertEquals(3, screen());
        assertEquals(14, Phone.state());
    }
}
