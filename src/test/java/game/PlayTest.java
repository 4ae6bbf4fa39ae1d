/*
 * Runs on one phone booted once, in name order, so each test starts where the one before left the
 * game. Test a makes the profile that Play.level later saves positions into. Tests b and c turn on
 * invincibility and put it back only at their end, and the pause-menu checks in e rely on the
 * entry order the other tests also step through.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import app.core.AppState;
import app.core.FixedPoint;
import app.core.ResourceLoader;
import app.core.SoundPlayer;

/** Jobs 6, 7 and 19: a new game and continue, playing a level to its end, the bonus code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /**
     * The score text is a char array that may carry padding, so it is trimmed before parsing; any
     * non-digit left in it makes parseLong throw.
     */
    static long score() {
        return Long.parseLong(new String((char[]) Phone.get(GameProgress.class, "scoreText")).trim());
    }

    @Test
    public void a_newGameScrollsTheStoryThenTheFirstLevelAndContinueResumes() {
        Phone.action(Phone.FIRE);
        Phone.waitFor("the menu", 10000, () -> Phone.state() == 4 && MainGameScreen.phase == 3);
        // FIRE is sent only once the menu's selector reports state 0, the condition this wait
        // names "at rest".
        Phone.waitFor("the menu at rest", 5000, () -> ((Selector) Phone.get(MainGameScreen.class, "gameMenu")).state == 0);
        Phone.action(Phone.FIRE);
        Phone.waitFor("the name entry", 10000, () -> Phone.state() == 15);
        // One tap of 2 is the single letter of the new profile; the left soft key confirms the
        // name.
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the story", 10000, () -> Phone.state() == 17 && MainGameScreen.phase == 3);
        // The dialog is compared with text 217 with its newlines turned into spaces, so line
        // breaks play no part in the match.
        assertEquals(Phone.text(217).replace('\n', ' '), Phone.dialog());
        // dialogY is sampled, then again 500 ms later; a smaller value means the text moved up.
        short y = (Short) Phone.get(MainGameScreen.class, "dialogY");
        Phone.sleep(500);
        assertTrue("the story scrolls", (Short) Phone.get(MainGameScreen.class, "dialogY") < y);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the level's name", 10000, () -> Phone.state() == 5);
        assertEquals(Phone.text(91), new String((char[]) Phone.get(MainGameScreen.class, "subtitle")));
        // A new game shows text 91 as the subtitle without the header; the continued game below
        // shows text 97 with it.
        assertFalse("no header for a new game", MainGameScreen.showHeader);
        Play.waitForPlay();
        assertEquals(0, LevelManager.levelId);
        assertEquals(0, LevelManager.stageId);

        // A saved position of level 1, stage 2 is written straight into the progress, so that the
        // continue can be told apart from a fresh start at 0/0.
        GameProgress.levelId = 1;
        GameProgress.stageId = 2;
        GameProgress.saveCurrent();
        Phone.press(Phone.SOFT_RIGHT);
        Selector pause = (Selector) Phone.get(MainGameScreen.class, "menu");
        // UP is pressed until the pause menu's index reaches 6, the entry whose FIRE brings up the
        // quit question.
        while (pause.getIndex() != 6)
            Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        Phone.waitFor("the quit question", 5000, () -> Phone.state() == 10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu", 20000, () -> Phone.state() == 4 && MainGameScreen.phase == 3);
        Phone.waitFor("the menu at rest", 5000, () -> ((Selector) Phone.get(MainGameScreen.class, "gameMenu")).state == 0);
        // A newGame value of 0 is taken to mean the menu's first entry now continues the saved
        // game.
        assertEquals("the first entry continues", 0, GameProgress.newGame);
        Phone.action(Phone.FIRE);
        Phone.waitFor("play", 10000, () -> Phone.state() == 5);
        assertEquals(Phone.text(97), new String((char[]) Phone.get(MainGameScreen.class, "subtitle")));
        assertTrue("the header above it", MainGameScreen.showHeader);
        Play.waitForPlay();
        assertEquals(1, LevelManager.levelId);
        assertEquals(2, LevelManager.stageId);
    }

    @Test
    public void b_walkingThePathToItsEndCompletesTheLevelAndConfirmGoesOn() {
        // Setting 1, which SaveTest labels hints, is set to 0. Invincibility keeps the walk from
        // ending in a defeat.
        GameProgress.setSetting((byte) 1, (byte) 0);
        GameProgress.invincible = 1;
        Play.level(0, 1);
        long before = score();
        int scrollY = LevelManager.scrollY;
        // Zone values come in x,y pairs: point i sits at 2i and 2i+1, so i = 3 reads values 6 and
        // 7. Point 0 is skipped, and the walk stops as soon as play leaves state 0.
        for (int i = 1; i < Zone.getCount() && GameScreen.state == 0; i++)
            Play.walkTo(Zone.getValue(i << 1), Zone.getValue((i << 1) + 1));
        // the state is set first, then the music and the score
        Phone.waitFor("the level's end", 5000,
                () -> GameScreen.state == 4 && score() >= before + ResourceLoader.getInt(10));
        assertSame("the victory music", MainGameScreen.victoryMusic, SoundPlayer.current);
        // The vertical scroll must differ from its value at the start, which shows the camera
        // moved with the hero.
        assertTrue("the camera followed", LevelManager.scrollY != scrollY);
        // FIRE at the level's end goes on to the next entry of the same pak: 0/1 becomes 0/2.
        Phone.action(Phone.FIRE);
        Play.waitForPlay();
        assertEquals(0, LevelManager.levelId);
        assertEquals(2, LevelManager.stageId);
        GameProgress.invincible = 0;
    }

    @Test
    public void c_wallsAndTheWrongWayHoldTheHero() {
        GameProgress.setSetting((byte) 1, (byte) 0);
        GameProgress.invincible = 1;
        Play.level(0, 1);
        // UP is held down across a 300 ms hold of RIGHT, so both keys act together; y falls as the
        // hero moves up.
        int x = Play.heroX(), y = Play.heroY();
        Phone.down(Phone.code(Phone.UP));
        Phone.hold(Phone.code(Phone.RIGHT), 300);
        Phone.up(Phone.code(Phone.UP));
        assertTrue("up and right at once move on both axes", Play.heroX() > x && Play.heroY() < y);
        Play.walkTo(x, y);
        // The target 200 pixels below cannot be reached, yet the hero ends strictly between the
        // start and the target, so it moved until the wall stopped it.
        assertFalse("the border wall below holds", Play.walkTo(x, y + 200));
        assertTrue(Play.heroY() > y && Play.heroY() < y + 200);
        assertFalse((Boolean) Phone.get(GameScreen.class, "messageVisible"));
        // past the first turn the path goes up; walking back left beyond its band is the wrong way
        Play.walkTo(Zone.getValue(2), Zone.getValue(3));
        // From the first turn the hero first goes 30 pixels above the start. The walk left toward
        // the start's x then fails more than 20 pixels short, and a message appears.
        Play.walkTo(Play.heroX(), y - 30);
        assertFalse(Play.walkTo(x, Play.heroY()));
        assertTrue(Play.heroX() > x + 20);
        assertTrue((Boolean) Phone.get(GameScreen.class, "messageVisible"));
        GameProgress.invincible = 0;
    }

    @Test
    public void d_bonusCodeGivesTheSecretTrophyThenStepsLevelsAndInvincibility() {
        Play.level(0, 0);
        // The array is fetched once before the keys are sent; the wait then reads its slot 25 as
        // the game changes it.
        byte[] counts = (byte[]) Phone.get(GameProgress.class, "trophyCounts");
        for (int key : new int[] {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM7})
            Phone.press(key);
        Phone.waitFor("the secret trophy", 5000, () -> counts[25] == 1);
        // A message screen (state 10) the trophy may bring up is closed with FIRE before the
        // checks go on.
        if (GameScreen.state == 10)
            Phone.action(Phone.FIRE);
        assertEquals(0, ((byte[]) Phone.get(GameProgress.class, "trophyHidden"))[25]);
        // The pound key steps forward one level entry and the star key back one; each waits for
        // play again.
        Phone.press(Canvas.KEY_POUND);
        Play.waitForPlay();
        assertEquals(1, LevelManager.stageId);
        Phone.press(Canvas.KEY_STAR);
        Play.waitForPlay();
        assertEquals(0, LevelManager.stageId);
        // The 0 key toggles invincibility. While it is on, a hit of 5 must leave health equal to
        // the value kept before the hit.
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(1, GameProgress.invincible);
        FixedPoint health = new FixedPoint(Play.health());
        GameEngine.applyHit(FixedPoint.of(5));
        assertTrue("invincible", Play.health().isEqual(health));
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(0, GameProgress.invincible);
    }

    /** Job 13: the right soft key and the phone hiding the game pause it; the pause menu asks before leaving. */
    @Test
    public void e_pauseByKeyOrByThePhoneAndThePauseMenu() throws Exception {
        Play.level(0, 1);
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key alone toggles between pause (state 2) and play (state 0).
        assertEquals(2, GameScreen.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.state);
        // pauseApp and startApp are driven through the emulator's MIDlet bridge, the way the phone
        // hides and shows the game.
        MIDletBridge.getMIDletAccess(AppState.midlet).pauseApp();
        assertEquals("the phone hid the game", 2, GameScreen.state);
        MIDletBridge.getMIDletAccess(AppState.midlet).startApp();
        Phone.sleep(300);
        // Entry 6 of the pause menu must still show text 151 after the resume.
        assertEquals(Phone.text(151), Phone.frame("menu", 6));
        // Two DOWN presses reach the entry that toggles setting 0, labelled vibration in SaveTest.
        // The check 1 - vibration takes the setting to be 0 or 1.
        Phone.action(Phone.DOWN);
        Phone.action(Phone.DOWN);
        byte vibration = GameProgress.getSetting((byte) 0);
        Phone.action(Phone.FIRE);
        assertEquals(1 - vibration, GameProgress.getSetting((byte) 0));
        // Three UP presses go back past the start to the exit entry. Its question is text 16, and
        // the right soft key declines it, returning to the pause screen.
        Phone.action(Phone.UP);
        Phone.action(Phone.UP);
        Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        Phone.waitFor("the exit question", 5000, () -> Phone.state() == 10);
        assertEquals(Phone.text(16), Phone.dialog());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause again", 5000, () -> Phone.state() == 5 && GameScreen.state == 2);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.state);
    }
}
