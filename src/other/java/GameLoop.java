/*
 * Runs one loading step chosen by GameWorld.gameState and sets the state to follow in nextState.
 * Afterwards it reads the key states and clears inputBuffer so input gathered during the work is
 * dropped.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameLoop implements Runnable {
	public final void run() {
		GameWorld.redraw = true;
		switch (GameWorld.gameState) {
			case 8 :
				GameWorld.setLoading(false);
				GameWorld.spawnUnitsAt(3, false);
				GameWorld.nextState = 1;
				// After spawning, the level ends only when no enemies and no turns are left;
				// otherwise the result screen is shown.
				if (GameWorld.hasEnemies() || GameWorld.getTurnsLeft() > 0) {
					GameWorld.showResult(false);
					break;
				}
				GameWorld.endLevel();
				break;
			case 2 :
				// The cached image is dropped and collected before the map is built, freeing
				// memory for it.
				if (GameWorld.cachedImage != null) {
					GameWorld.cachedImage = null;
					System.gc();
				}

				if (GameWorld.currentLevel != 84) {
					GameWorld.loadLevel(2);
				}

				GameWorld.buildMap(GameWorld.currentLevel);
				GameWorld.resetTiles();
				System.gc();
				GameWorld.spawnUnits(GameWorld.currentLevel);
				GameWorld.nextState = 4;
				GameWorld.redraw = true;
				break;
			case 1 :
				GameWorld.setLoading(Monster2.assets == null);
				GameWorld.frameDelay = 100;
				GameWorld.redraw = true;
				GameWorld.startGame();
				break;
			case 4 :
				GameWorld.prepareLevel(GameWorld.getLevelIndex());
				GameWorld.clearState();

				if (GameWorld.cachedImage != null) {
					GameWorld.cachedImage = null;
				}

				GameWorld.buildMap(GameWorld.currentLevel);
				GameWorld.resetTiles();
				// A pending level of zero or more spawns its units in place of the current
				// level's.
				if (GameWorld.pendingLevel >= 0) {
					GameWorld.spawnUnitsAt(GameWorld.pendingLevel, false);
				} else {
					GameWorld.spawnUnits(GameWorld.currentLevel);
				}

				GameWorld.nextState = 4;
				GameWorld.messages.removeAllElements();
				GameWorld.pendingMode = 2;
				GameWorld.redraw = true;
		}

		((GameCanvas) VD.screen).getKeyStates();
		GameWorld.inputBuffer = "";
	}
}
