/*
 * Checks the hero's forms in level 1 entry 0: the ten-column form selector (GameScreen state 3)
 * and its countdown, refused and fatal switches, a healing pickup, the item box with its key and
 * barrier, the warp, and hints following setting 1. Methods run in name order with the letter
 * prefix and share the game that newGame starts once; each reloads the level, and d switches
 * invincibility on only for its own walk. dialog and closeDialog read and dismiss the text
 * LevelManager shows while its mode is not 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.FixedPoint;

/** Jobs 9 and 10 in level 1 entry 0: the form selector, pickups, the item box, the barrier, the warp, hints. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {
    @BeforeClass
    public static void newGame() {
        Play.newGame();
        GameProgress.setSetting((byte) 1, (byte) 0);
    }

    static byte countdown() {
        // Non-negative once a chosen form is accepted and its countdown runs, negative when the
        // choice is refused.
        return (Byte) Phone.get(GameScreen.class, "countdown");
    }

    /** The dialog LevelManager shows (mode 1 a trigger's, mode 2 a refusal), without line breaks. */
    static String dialog() {
        char[] t = LevelManager.mode == 2 ? (char[]) Phone.get(LevelManager.class, "currentText")
                : ((char[][]) Phone.get(LevelManager.class, "dialogTexts"))[(Byte) Phone.get(LevelManager.class, "activeTrigger")];
        return new String(t).replace('\n', ' ');
    }

    static void closeDialog() {
        // The left soft key is pressed until LevelManager is back in mode 0, so a chain of dialogs
        // is closed too.
        while (LevelManager.mode != 0)
            Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void a_theSelectorShowsTenFormsAndSwitchesWithItsCountdown() {
        Play.level(0, 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the form selector", 5000, () -> GameScreen.state == 3);
        // The selector opens on the current form's column.
        assertEquals(GameEngine.form, GameScreen.cursorCol);
        // From column 1, LEFT gives 0 and then wraps to 9, then 8; two RIGHT presses later go from
        // 8 to 9 and wrap to 0.
        for (int col : new int[] {0, 9, 8})
            {
                Phone.action(Phone.LEFT);
                assertEquals(col, GameScreen.cursorCol);
            }
        Phone.action(Phone.RIGHT);
        Phone.action(Phone.RIGHT);
        assertEquals(0, GameScreen.cursorCol);
        Phone.action(Phone.FIRE);
        assertTrue("the countdown runs", countdown() >= 0);
        Phone.waitFor("the switch", 5000, () -> GameEngine.form == 0 && GameScreen.state == 0);
    }

    @Test
    public void b_itRefusesAFormThatWouldNotFitAndAFatalSwitchKills() {
        Play.level(0, 0);
        assertEquals(9, Play.form(9));
        // Walking to x 0 leaves the hero against the left wall.
        Play.walkTo(0, Play.heroY());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the form selector", 5000, () -> GameScreen.state == 3);
        Phone.action(Phone.RIGHT);
        // Collision 2 marks a form that does not fit here.
        assertEquals("form 0 is wider than the gap to the wall", 2, (byte) Phone.get(GameScreen.class, "collision"));
        Phone.action(Phone.FIRE);
        // A refusal leaves the countdown negative and the selector open.
        assertTrue("refused", countdown() < 0 && GameScreen.state == 3);
        Phone.action(Phone.LEFT);
        Phone.action(Phone.FIRE);
        assertEquals("confirming the current form leaves", 0, GameScreen.state);

        // Zone values come in coordinate pairs: 0 and 1, 2 and 3, 4 and 5 are three spots of this
        // level.
        Play.walkTo(Zone.getValue(0), Zone.getValue(1));
        assertEquals(3, Play.form(3));
        Play.walkTo(Zone.getValue(2), Zone.getValue(3));
        // walkTo returns true when the hero arrives, so form 3 reached the point (40, 248) inside
        // solid ground.
        assertTrue("the digger walks into solid ground", Play.walkTo(40, 248));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the form selector", 5000, () -> GameScreen.state == 3);
        // Two LEFT presses from column 3 select form 1, and collision 3 marks that switch here as
        // fatal.
        Phone.action(Phone.LEFT);
        Phone.action(Phone.LEFT);
        assertEquals("fatal here", 3, (byte) Phone.get(GameScreen.class, "collision"));
        Phone.action(Phone.FIRE);
        Phone.waitFor("the fatal switch's text", 5000, () -> GameScreen.state == 1
                && GameEngine.messageChars != null && new String(GameEngine.messageChars).replace('\n', ' ').equals(Phone.text(112)));
    }

    @Test
    public void c_healingPickupsHeal() {
        Play.level(0, 0);
        // A hit of half of maxHealth leaves room for the pickup to heal.
        GameEngine.applyHit(FixedPoint.product((FixedPoint) Phone.get(GameEngine.class, "maxHealth"), FixedPoint.HALF));
        FixedPoint hurt = new FixedPoint(Play.health());
        // The centre of tile (5, 23): 5 * 16 + 8 = 88, 23 * 16 + 8 = 376.
        Play.walkTo(5 * 16 + 8, 23 * 16 + 8);
        assertTrue(Play.health().isGreater(hurt));
    }

    @Test
    public void d_theItemBoxOpensForTheLocksmithAndItsKeyOpensTheBarrier() {
        // Invincibility keeps actors from interrupting the long walk; it is switched off again at
        // the end.
        GameProgress.invincible = 1;
        Play.level(0, 0);
        Play.walkTo(Zone.getValue(2), Zone.getValue(3));
        Play.walkTo(Zone.getValue(4), Zone.getValue(5));
        // walkTo returns false when blocked, and the hero stays below y 160.
        assertFalse("the barrier holds", Play.walkTo(Zone.getValue(4), 100));
        assertTrue(Play.heroY() > 160);
        // barrierY divided by 80 is 2, so barrierY lies between 160 and 239.
        assertEquals(2, GameProgress.barrierY / 80);
        closeDialog();

        // In front of the box at (184, 350); FIRE there in the wrong form shows text 17.
        Play.walkTo(11 * 16 + 8, 20 * 16 + 30);
        Phone.action(Phone.FIRE);
        assertEquals(Phone.text(17), dialog());
        closeDialog();
        // Form 5 opens the box, which enters state 7 until the item animation ends.
        assertEquals(5, Play.form(5));
        Phone.action(Phone.FIRE);
        Phone.waitFor("the box opens", 5000, () -> GameScreen.state == 7);
        Phone.waitFor("the item", 5000, () -> !GameEngine.player.isAnimating());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("item 0 owned", 1, GameProgress.itemFlags[0]);
        assertTrue("the barrier is open", Play.walkTo(Zone.getValue(4), 100));
        GameProgress.invincible = 0;
    }

    @Test
    public void e_aWarpWorksOnlyInTheWarpFormAndEndsWithConfirm() {
        Play.level(0, 0);
        if (GameEngine.form != 1)
            Play.form(1);
        Play.walkTo(Zone.getValue(2), Zone.getValue(3));
        // Row y 126, then x 264 in front of the warp; text 18 answers FIRE in the wrong form.
        Play.walkTo(Zone.getValue(4), 16 * 6 + 30);
        Play.walkTo(16 * 16 + 8, 16 * 6 + 30);
        Phone.action(Phone.FIRE);
        assertEquals(Phone.text(18), dialog());
        closeDialog();
        assertEquals(9, Play.form(9));
        Phone.action(Phone.FIRE);
        // The hero is form 11 during the warp and back to form 9 when it ends.
        Phone.waitFor("the warp", 5000, () -> GameEngine.form == 11);
        Phone.waitFor("its first-time message", 5000, () -> GameScreen.state == 10);
        assertEquals(Phone.text(216), new String(GameProgress.messageChars).replace('\n', ' '));
        // The first press closes the first-time message, the second ends the warp.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the warp's end", 5000, () -> GameEngine.form == 9);
    }

    @Test
    public void f_hintsShowOnlyWhileTheHintSettingIsOn() {
        // Setting 1 at 1 switches hints on.
        GameProgress.setSetting((byte) 1, (byte) 1);
        Play.level(0, 0);
        // Left soft key -1 means no left label; 2 while a dialog is open.
        assertEquals(-1, MainGameScreen.leftSoftKey);
        Play.walkTo(Play.heroX(), Play.heroY() - 40);
        Phone.waitFor("the hint", 5000, () -> LevelManager.mode == 1);
        assertTrue(dialog().length() > 0);
        assertEquals("the dialog's soft key", 2, MainGameScreen.leftSoftKey);
        closeDialog();
        assertEquals(-1, MainGameScreen.leftSoftKey);

        GameProgress.setSetting((byte) 1, (byte) 0);
        Play.level(0, 0);
        Play.walkTo(Play.heroX(), Play.heroY() - 40);
        // A 300 ms wait gives the hint trigger time to fire; mode must stay 0.
        Phone.sleep(300);
        assertEquals("no hint", 0, LevelManager.mode);
    }
}
