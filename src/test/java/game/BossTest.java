package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.FixedPoint;

/** Job 12: each world's boss opens a fight with its dialog and holds the exit; the last one ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    @BeforeClass
    public static void newGame() {
        Play.newGame();
        GameProgress.setSetting((byte) 1, (byte) 0);
        GameProgress.invincible = 1;
    }

    static Actor boss() {
        for (Object a : (Object[]) Phone.get(Actor.class, "actors"))
            if ((Byte) Phone.field(a, "kind") == 2)
                return (Actor) a;
        throw new AssertionError("no boss");
    }

    /** Walks the path until the boss shows and its fight opens; walking on past it while it speaks is held. */
    static void bossSpeaks(int pak) {
        Play.level(pak, 3);
        for (int i = 1; i < Zone.getCount() && GameScreen.state == 0; i++)
            Play.walkTo(Zone.getValue(i << 1), Zone.getValue((i << 1) + 1));
        assertEquals("the fight", 5, GameScreen.state);
        assertTrue(Actor.isDialogOpen() && Actor.isBossFight());
        assertEquals(Phone.text(114 + pak), new String((char[]) Phone.get(Actor.class, "dialogText")).replace('\n', ' '));
        // while the boss speaks the hero stands: walking on to the exit does not end the stage
        walkToTheExit();
        assertEquals("the fight holds while the boss speaks", 5, GameScreen.state);
        assertTrue("the boss stands", Actor.isDialogOpen());
    }

    static void walkToTheExit() {
        int last = Zone.getCount() - 1;
        Play.walkTo(Zone.getValue(last << 1), Zone.getValue((last << 1) + 1));
    }

    /** The boss's fight, its dialog read and closed; returns the boss. */
    static Actor meetTheBoss(int pak) {
        bossSpeaks(pak);
        for (int i = 0; i < 2 && Actor.isDialogOpen(); i++)
            Phone.press(Phone.SOFT_LEFT);
        assertTrue("the dialog closed", !Actor.isDialogOpen() && Actor.isBossFight());
        return boss();
    }

    @Test
    public void a_aWorldsBossHoldsTheExitUntilItFalls() {
        Actor boss = meetTheBoss(0);
        walkToTheExit();
        assertEquals("the exit is shut", 5, GameScreen.state);
        // a short fight: the boss is left with one blow's health, and the hero's shots do the rest
        ((FixedPoint) Phone.field(boss, "health")).setValue(1);
        Phone.waitFor("its fall", 30000, () -> GameScreen.state == 0);
        assertTrue(!Actor.isBossFight());
        for (int i = 0; i < 5 && GameScreen.state == 0; i++)
            walkToTheExit();
        assertEquals("the exit opened", 4, GameScreen.state);
    }

    @Test
    public void b_theLastBossEndsTheGameWithCreditsAndTheMenu() {
        Actor boss = meetTheBoss(3);
        ((FixedPoint) Phone.field(boss, "health")).setValue(1);
        Phone.waitFor("the game's end", 30000, () -> GameScreen.state == 8);
        // the warp devices met were never used, so the trophy for using every one is not given
        Phone.sleep(300);
        assertEquals(0, ((byte[]) Phone.get(GameProgress.class, "trophyCounts"))[24]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the credits", 5000, () -> GameScreen.state == 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu", 20000, () -> Phone.state() == 4);
    }

    /** A death while the boss speaks ends its fight, and the hero walks again from the room's start. */
    @Test
    public void c_aDeathWhileTheBossSpeaksLeavesTheHeroFreeToWalk() {
        bossSpeaks(1);
        GameProgress.invincible = 0;
        GameEngine.kill();
        GameProgress.invincible = 1;
        GameEngine.energy = 0; // no full-energy message after the room restarts
        Phone.waitFor("the death sequence", 10000, () -> GameScreen.state == 1
                && !GameEngine.prompt.isAnimating() && !GameEngine.message.isAnimating());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the room again", 5000, () -> GameScreen.state == 0);
        assertTrue("the hero walks", Play.walkTo(Zone.getValue(2), Zone.getValue(3)));
    }
}
