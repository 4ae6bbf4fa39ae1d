/*
 * A watcher thread polls the emulator every 5 ms while the phone boots. It records each change of
 * state, splash subphase and centre colour, and the load steps seen during the splash. The flag
 * set after boot stops it. The tests then run in name order: the splash record first, then the
 * first screen's language, which leaves the menu for the options and credits checks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import app.core.AppState;

/** Jobs 1 and 2: the splash, the first screen's language, the options' language entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** What the splash showed, in order: state, subphase and the picture at the screen's centre. */
    static final List<String> splash = new ArrayList<>();
    /**
     * firstLoadStep stays -1 until the first splash sample, so only that first step is kept.
     */
    static int firstLoadStep = -1, lastSplashLoadStep;

    /**
     * volatile so the watcher thread sees the flag the test thread sets once boot returns.
     */
    static volatile boolean booted;

    @BeforeClass
    public static void bootWatchingTheSplash() {
        Thread watcher = new Thread(() -> {
            while (!booted) {
                if (AppState.midlet != null) {
                    if (Phone.state() == 2) {
                        int step = (Byte) Phone.get(MainGameScreen.class, "loadStep");
                        firstLoadStep = firstLoadStep < 0 ? step : firstLoadStep;
                        lastSplashLoadStep = step;
                    }
                    String seen = Phone.state() + "/" + Phone.get(MainGameScreen.class, "subPhase") + "/" + centre();
                    // An entry is added only when it differs from the last one, so the list holds
                    // changes, not every sample.
                    if (splash.isEmpty() || !splash.get(splash.size() - 1).equals(seen))
                        splash.add(seen);
                }
                Phone.sleep(5);
            }
        });
        watcher.start();
        Phone.boot();
        booted = true;
    }

    static String centre() {
        try {
            BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                    .getDisplayImage()).getImage();
            // The alpha byte is masked off before matching. Any unlisted colour, and any failure
            // while reading the display, gives "-".
            switch (img.getRGB(120, 160) & 0xFFFFFF) {
                case 0x8E1B1B: case 0xB71C1C: return "red";
                case 0x606060: return "black";
                case 0x2E7D32: return "green";
                default: return "-";
            }
        } catch (RuntimeException e) {
            return "-";
        }
    }

    static void toLanguageEntry() {
        Phone.go(9);
        Selector options = (Selector) Phone.get(MainGameScreen.class, "menu");
        while (options.getIndex() != 6)
            Phone.action(Phone.UP);
    }

    @Test
    public void a_splashPicturesFadeInTurnWhileLoadingRunsThenTheFirstScreen() {
        String shown = String.join(" ", splash);
        int red = shown.indexOf("2/0/red"), black = shown.indexOf("2/1/black"), green = shown.indexOf("2/2/green");
        assertTrue(shown, red >= 0 && black > red && green > black);
        // A subphase-3 entry must come between red and black and between black and green.
        assertTrue("a fade between pictures: " + shown, shown.indexOf("2/3/", red) < black && shown.indexOf("2/3/", black) < green);
        // Loading must still be below step 20 at the first splash sample and reach 20 or more
        // before the splash ends.
        assertTrue("loading ran during the splash", firstLoadStep < 20 && lastSplashLoadStep >= 20);
        assertEquals(3, Phone.state());
    }

    @Test
    public void b_leftAndRightCycleThreeLanguagesAndTheTextsFollow() {
        byte first = GameProgress.getSetting((byte) 5);
        String question = Phone.text(41);
        List<String> seen = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Phone.action(Phone.RIGHT);
            // Each RIGHT moves the language on by one, modulo 3. For a start of 2 this gives 0, 1
            // and 2, so the third text matches the first, and one LEFT goes back.
            assertEquals((first + i) % 3, GameProgress.getSetting((byte) 5));
            seen.add(Phone.text(41));
        }
        assertEquals(question, seen.get(2));
        assertNotEquals(question, seen.get(0));
        assertNotEquals(seen.get(0), seen.get(1));
        Phone.action(Phone.LEFT);
        assertEquals((first + 2) % 3, GameProgress.getSetting((byte) 5));
        assertEquals(seen.get(1), Phone.text(41));

        Phone.action(Phone.FIRE);
        Phone.waitFor("the main menu", 20000, () -> Phone.state() == 4 && MainGameScreen.phase == 3);
        for (int i = 1; i <= 3; i++) {
            toLanguageEntry();
            Phone.action(Phone.FIRE);
            // The options language entry also moves one step per FIRE, starting from first + 2,
            // and the menu texts must follow at once.
            assertEquals((first + 2 + i) % 3, GameProgress.getSetting((byte) 5));
            assertEquals(Phone.text(147), Phone.frame("menu", 0));
            assertEquals(Phone.text(1), Phone.frame("optionsMenu", 6));
        }
        assertEquals(seen.get(1), Phone.text(41));
    }

    /** Fault: the credits text was built once, so it stayed in the language it was first seen in. */
    @Test
    public void c_creditsFollowTheLanguage() {
        Phone.go(7);
        // The credits text is read and then read again after one language step; it must change and
        // still start with text 157.
        String before = new String((char[]) Phone.get(MainGameScreen.class, "creditsText"));
        assertTrue(before.startsWith(Phone.text(157)));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", 20000, () -> Phone.state() == 4 && MainGameScreen.phase == 3);
        toLanguageEntry();
        Phone.action(Phone.FIRE);
        Phone.go(7);
        String after = new String((char[]) Phone.get(MainGameScreen.class, "creditsText"));
        assertNotEquals(before, after);
        assertTrue(after.startsWith(Phone.text(157)));
    }
}
