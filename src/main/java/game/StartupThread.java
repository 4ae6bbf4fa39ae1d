/*
 * Once the main screen reaches phase 1, sets the lock key from setting 4, loads the level, applies
 * the saved form and health, enters the room, starts the action music and saves progress.
 */
package game;

import app.core.AppState;
import app.core.GameUtil;
import app.core.SoundPlayer;

// Waits for the main screen to reach phase 1, then loads the level in the background
final class StartupThread extends Thread {
    public final void run() {
        try {
            // Busy-waits by yielding rather than sleeping.
            while (MainGameScreen.phase != 1)
                Thread.yield();

            Actor.initStats();

            // Values other than 0, 1 and 2 leave lockKey unchanged.
            switch (GameProgress.getSetting((byte)4)) {
                case 0:
                    GameScreen.lockKey = 2;
                    break;
                case 1:
                    GameScreen.lockKey = 65568;
                    break;
                case 2:
                    GameScreen.lockKey = 8;
                    break;
            }

            MainGameScreen.setMusicState((byte)5);
            // Form 11 is ended with endWarp and replaced by form 9 before setForm applies it.
            if (GameProgress.form == 11) {
                GameEngine.endWarp(true);
                GameProgress.form = 9;
            }

            // A failed load is only printed; the setup below still runs.
            try {
                LevelManager.loadLevel(GameProgress.levelId, GameProgress.stageId, AppState.midlet, AppState.screenWidth, AppState.screenHeight, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            GameEngine.setForm(GameProgress.form);
            GameEngine.refillHealth();
            GameEngine.initRoom();
            GameScreen.changeState((byte) 0);
            MainGameScreen.transitioning = true;
            SoundPlayer.play(MainGameScreen.actionMusic);
            GameProgress.saveCurrent();
            GameProgress.addScore(0);
            GameProgress.onLevelStart();
            GameEngine.updateMarker();
            // The mask lockKey gets for setting 1 is released and unheld so that a key held during
            // loading does not act in the new level.
            GameUtil.releaseKey(65568);
            GameUtil.unholdKey(65568);
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            ;
        }
    }
}
