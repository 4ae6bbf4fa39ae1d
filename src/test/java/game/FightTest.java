/*
 * Plays level 1 entry 1 (entry 0 in the last test) to check actor patrol, chase, shooting and
 * falling, and the hero's health, energy, shield, special, melee strike and shot direction.
 * Methods run in name order with the letter prefix, each reloading its level with Play.level, but
 * all share the booted game and GameProgress counters, and newGame runs once for the class.
 * Private game fields are read through Phone.get and Phone.field. Waits poll the live game rather
 * than stepping it, so each timeout bounds how long a behaviour may take.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.FixedPoint;
import app.core.SoundPlayer;

/** Jobs 8 and 11: actors patrol, chase, shoot and fall; the hero's health, energy, death and special. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    @BeforeClass
    public static void newGame() {
        Play.newGame();
        // Setting 1 at 0 switches hint dialogs off (FormTest turns them on with 1), so none
        // interrupt the fights.
        GameProgress.setSetting((byte) 1, (byte) 0);
    }

    static Actor actor(int i) {
        return (Actor) ((Object[]) Phone.get(Actor.class, "actors"))[i];
    }

    /** The actor that walks the given route of the level. */
    static Actor onRoute(int route) {
        // The first actor with a matching route byte is returned; when none matches, the
        // AssertionError names the route.
        for (Object a : (Object[]) Phone.get(Actor.class, "actors"))
            if ((Byte) Phone.field(a, "route") == route)
                return (Actor) a;
        throw new AssertionError("no actor on route " + route);
    }

    static boolean live(Actor a) {
        // State 0 is alive; any other state byte counts as fallen.
        return (Byte) Phone.field(a, "state") == 0;
    }

    static int counter(String name) {
        Object v = Phone.get(GameProgress.class, name);
        // A counter is either a per-entry byte array read at the current pakIndex or a single
        // number; in level 1 entry 1, felledCounts is read at index 1.
        return v instanceof byte[] ? ((byte[]) v)[LevelManager.pakIndex] : ((Number) v).intValue();
    }

    /** Level 1 entry 1: a melee actor and a shooter patrol their routes, out of the hero's reach. */
    @Test
    public void a_actorsPatrolTheirRoutesWhileTheHeroIsFar() {
        Play.level(0, 1);
        Actor melee = onRoute(0), shooter = onRoute(1);
        int y = melee.posY;
        int[] m = {melee.posX, melee.posX}, sx = {shooter.posX, shooter.posX}, sy = {shooter.posY, shooter.posY};
        // Fifty samples 100 ms apart, about five seconds, widening the min and max of each
        // coordinate.
        for (int i = 0; i < 50; i++) {
            Phone.sleep(100);
            m[0] = Math.min(m[0], melee.posX);
            m[1] = Math.max(m[1], melee.posX);
            assertEquals("the melee actor keeps to its row", y, melee.posY);
            sx[0] = Math.min(sx[0], shooter.posX);
            sx[1] = Math.max(sx[1], shooter.posX);
            sy[0] = Math.min(sy[0], shooter.posY);
            sy[1] = Math.max(sy[1], shooter.posY);
        }
        // Tiles are 16 pixels: the melee route must span more than two tiles and stay between
        // pixels 192 and 288, tile columns 12 to 18.
        assertTrue("back and forth within its route", m[1] - m[0] > 32 && m[0] >= 12 * 16 && m[1] <= 18 * 16);
        // The shooter's horizontal and vertical extents are summed, so a loop moving along either
        // axis passes the 32-pixel bound.
        assertTrue("the shooter walks its loop", sx[1] - sx[0] + sy[1] - sy[0] > 32);
        // Mode 0 is patrolling; the chase tests below wait for mode 1.
        assertEquals(0, melee.mode);
        assertEquals(0, shooter.mode);
        assertTrue(live(melee) && live(shooter));
    }

    /** An actor that sees the hero chases and hurts it on touch; the ranged hero shoots it down. */
    @Test
    public void b_aMeleeActorChasesAndHurtsTheHeroAndFallsToItsShots() {
        Play.level(0, 1);
        Actor melee = onRoute(0);
        // Health is captured before the fight so the later isGreater sees any loss.
        FixedPoint health = new FixedPoint(Play.health());
        // TWO is the full health bar.
        assertTrue("a full health bar", ((FixedPoint) Phone.get(GameEngine.class, "healthBar")).isEqual(FixedPoint.TWO));
        int energy = GameEngine.energy, felled = counter("totalFelled"), stageFelled = counter("felledCounts");
        // Standing 36 pixels below the melee actor puts the hero in its sight.
        Play.walkTo(melee.posX, melee.posY + 36);
        Phone.waitFor("the chase", 5000, () -> melee.mode == 1);
        Phone.waitFor("a touch", 5000, () -> health.isGreater(Play.health()));
        assertTrue("hits fill the energy", GameEngine.energy > energy);
        assertTrue("and empty the health bar", FixedPoint.TWO.isGreater((FixedPoint) Phone.get(GameEngine.class, "healthBar")));
        // The hero keeps fighting on its own here; the actor must fall within 10 seconds.
        Phone.waitFor("its fall", 10000, () -> !live(melee));
        // Both the total and this entry's felled counts rise by exactly one.
        assertEquals(felled + 1, counter("totalFelled"));
        assertEquals(stageFelled + 1, counter("felledCounts"));
        assertTrue(counter("encounterCounts") >= 2);
    }

    /** A shooter in line with the hero fires, and its bullet hurts; the aim marker finds it. */
    @Test
    public void c_aShooterInLineFiresBulletsThatHurt() {
        Play.level(0, 1);
        Actor shooter = onRoute(1);
        FixedPoint health = new FixedPoint(Play.health());
        // Stepping 90 pixels right on the same row puts the hero in line with the shooter.
        Play.walkTo(Play.heroX() + 90, Play.heroY());
        Phone.waitFor("it sees the hero", 15000, () -> shooter.mode == 1);
        Phone.waitFor("a bullet", 10000, () -> health.isGreater(Play.health()));
        Phone.waitFor("the marker on it", 10000, () -> (Short) Phone.get(GameEngine.class, "markerFrame") == 58);
    }

    /** At no health the death sequence and a death text show, and confirm restarts the room. */
    @Test
    public void d_atNoHealthTheHeroDiesAndConfirmRestartsTheRoom() {
        Play.level(0, 1);
        Actor melee = onRoute(0);
        int x = Play.heroX();
        Play.walkTo(x + 40, Play.heroY());
        // kill brings the hero to no health at once instead of waiting for hits.
        GameEngine.kill();
        assertEquals(1, GameScreen.state);
        assertSame("the death music", MainGameScreen.deathMusic, SoundPlayer.current);
        String text = new String(GameEngine.messageChars).replace('\n', ' ');
        // The death text is one of texts 110, 111 or 113, compared without the wrap's newlines.
        assertTrue(text, text.equals(Phone.text(110)) || text.equals(Phone.text(111)) || text.equals(Phone.text(113)));
        // The confirm key is pressed only after both the prompt and the message stop animating.
        Phone.waitFor("the death sequence", 10000, () -> !GameEngine.prompt.isAnimating() && !GameEngine.message.isAnimating());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the room again", 5000, () -> GameScreen.state != 1);
        // The restarted room puts the hero back at the x recorded before the 40-pixel walk.
        assertEquals(x, Play.heroX());
        assertFalse(GameEngine.isDead());
        assertTrue(live(melee) && melee.mode == 0);
    }

    /** Items raise the shield at full energy; holding the special key fells the actors on screen. */
    @Test
    public void e_theShieldTakesHitsAndTheSpecialFellsTheActorsOnScreen() {
        Play.level(0, 1);
        GameEngine.setForm((byte) 0);
        GameProgress.itemFlags[1] = 1;
        // One below the maximum: the hit's energy gain brings energy to full, which with item 1
        // owned raises the shield.
        GameEngine.energy = (byte) (GameEngine.maxEnergy - 1);
        FixedPoint health = new FixedPoint(Play.health());
        GameEngine.applyHit(FixedPoint.ONE);
        assertEquals(GameEngine.maxEnergy, GameEngine.energy);
        assertEquals("the shield is up", 1, GameEngine.shieldActive);
        FixedPoint hurt = new FixedPoint(Play.health());
        // With the shield up, a second hit leaves health at its value after the first and spends
        // energy instead.
        GameEngine.applyHit(FixedPoint.ONE);
        assertTrue("the shield took it", Play.health().isEqual(hurt) && GameEngine.energy < GameEngine.maxEnergy);
        // Item 1 is cleared again because later tests share GameProgress.
        GameProgress.itemFlags[1] = 0;

        // Walking 110 pixels right brings both actors onto the screen for the special.
        Play.walkTo(Play.heroX() + 110, Play.heroY());
        GameEngine.energy = GameEngine.maxEnergy;
        Actor melee = onRoute(0), shooter = onRoute(1);
        byte[] trophies = (byte[]) Phone.get(GameProgress.class, "trophyCounts");
        // The special adds to trophy 17 or 18, so their sum is compared before and after.
        int special = trophies[17] + trophies[18];
        // the lock key moves to key 1 (the options' lock key entry), so 5 is only the special's key
        GameProgress.setSetting((byte) 4, (byte) 0);
        // Lock setting 0 pairs with lock key 2, as MenuTest's options table shows.
        GameScreen.lockKey = 2;
        // FIRE is held with a bare key-down until actionState reaches 5, the special, and only
        // then released.
        Phone.down(Phone.code(Phone.FIRE));
        Phone.waitFor("the special", 5000, () -> GameEngine.actionState == 5);
        Phone.up(Phone.code(Phone.FIRE));
        // The special ends with energy drained to 0.
        Phone.waitFor("the special's end", 10000, () -> GameEngine.actionState != 5 && GameEngine.energy == 0);
        assertFalse(live(melee) || live(shooter));
        assertEquals(special + 1, trophies[17] + trophies[18]);
    }

    /** A close-combat form strikes an actor it touches. */
    @Test
    public void f_aMeleeFormStrikes() {
        Play.level(0, 1);
        GameEngine.setForm((byte) 0);
        Actor melee = onRoute(0);
        FixedPoint health = new FixedPoint((FixedPoint) Phone.field(melee, "health"));
        // The actor keeps moving, so the hero walks to its current spot up to five times, stopping
        // once actionState is 1.
        for (int i = 0; i < 5 && GameEngine.actionState != 1; i++)
            Play.walkTo(melee.posX, melee.posY);
        Phone.waitFor("the strike", 8000, () -> health.isGreater((FixedPoint) Phone.field(melee, "health")));
    }

    /** At the start of level 1 the patrol walks above the hero: the hero's shots at it fly up the screen. */
    @Test
    public void g_aShotFiredUpMovesUpTheScreen() {
        Play.level(0, 0);
        // Play.form switches to form 1 only when the entry did not already start in it.
        if (GameEngine.form != 1)
            assertEquals(1, Play.form(1));
        Actor above = onRoute(0);
        assertTrue(above.posY < Play.heroY());
        Object[] pool = (Object[]) Phone.get(Bullet.class, "pool");
        Object shot = null;
        long end = System.currentTimeMillis() + 10000;
        // The pool is polled without sleeping for up to 10 seconds; the last live bullet with
        // hitType 1 and dir 1 in a pass is kept.
        while (shot == null && System.currentTimeMillis() < end)
            for (Object b : pool)
                if ((Boolean) Phone.field(b, "alive") && (Byte) Phone.field(b, "hitType") == 1 && (Byte) Phone.field(b, "dir") == 1)
                    shot = b;
        assertTrue("a shot fired up", shot != null);
        int x = ((FixedPoint) Phone.field(shot, "posX")).toInt(), y = ((FixedPoint) Phone.field(shot, "posY")).toInt();
        Phone.sleep(100);
        // After 100 ms an upward shot has a smaller y and the same x.
        assertTrue("it flies up", ((FixedPoint) Phone.field(shot, "posY")).toInt() < y);
        assertEquals(x, ((FixedPoint) Phone.field(shot, "posX")).toInt());
    }
}
