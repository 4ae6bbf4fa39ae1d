package game;

// Waits for the loading phase, then switches to the next state.
final class LoaderThread extends Thread {

	public final void run() {
		try {
			while (MainGameScreen.phase != 1) {
				Thread.yield();
			}
			MainGameScreen.setMusicState(MainGameScreen.getNextState());
			MainGameScreen.showGameMenu();
			MainGameScreen.transitioning = true;
		} catch (Exception exception) {
		}
	}
}
