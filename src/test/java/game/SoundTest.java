package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.core.SoundPlayer;

/**
 * Job 3: the first screen's choice and the options' sound entry decide whether the menu and level
 * music start. This machine has no audio device, so the test checks which track is current and
 * whether the game got as far as creating its player.
 */
public class SoundTest {
    static Object player(String track) {
        return Phone.field(Phone.get(MainGameScreen.class, track), "player");
    }

    /** The loop sets the state before it starts the track, so the test waits for the player. */
    static void started(String track) {
        Phone.waitFor(track + " started", 15000, () -> player(track) != null && SoundPlayer.playing);
    }

    static void inPlay(int state) {
        Phone.waitFor("play in state " + state, 30000,
                () -> Phone.state() == 5 && MainGameScreen.phase == 3 && GameScreen.state == state);
    }

    /** Opens the pause menu, confirms its sound entry and resumes play. */
    static void toggleSoundInPause() {
        Phone.press(Phone.SOFT_RIGHT);
        inPlay(2);
        Phone.action(Phone.DOWN);
        Phone.action(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        inPlay(0);
    }

    static void toMenu() {
        Phone.waitFor("the main menu", 30000, () -> Phone.state() == 4 && MainGameScreen.phase == 3
                && ((Selector) Phone.get(MainGameScreen.class, "gameMenu")).state == 0);
    }

    @Test
    public void soundFollowsTheFirstScreenAndTheSoundEntry() {
        Phone.boot();
        Phone.press(Phone.SOFT_RIGHT);
        toMenu();
        assertEquals(0, SoundPlayer.getSetting(2));
        assertSame(Phone.get(MainGameScreen.class, "musicPlayer"), SoundPlayer.current);
        assertNull("menu music silent", player("musicPlayer"));

        Phone.action(Phone.FIRE);
        Phone.waitFor("the name entry", 10000, () -> Phone.state() == 15);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the story", 10000, () -> Phone.state() == 17);
        Phone.press(Phone.SOFT_LEFT);
        inPlay(0);
        assertSame(MainGameScreen.actionMusic, SoundPlayer.current);
        assertNull("level music silent", player("actionMusic"));

        toggleSoundInPause();
        assertEquals(1, SoundPlayer.getSetting(2));
        started("actionMusic");
        toggleSoundInPause();
        assertEquals(0, SoundPlayer.getSetting(2));
        assertFalse("level music stopped", SoundPlayer.playing);

        Phone.press(Phone.SOFT_RIGHT);
        inPlay(2);
        while (((Selector) Phone.get(MainGameScreen.class, "menu")).getIndex() != 6)
            Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        toMenu();
        assertNull("menu music silent", player("musicPlayer"));
        Phone.go(9);
        Phone.action(Phone.DOWN);
        Phone.action(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        toMenu();
        assertSame(Phone.get(MainGameScreen.class, "musicPlayer"), SoundPlayer.current);
        started("musicPlayer");
    }
}
