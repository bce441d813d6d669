/**
 * Runs the loading step selected by GameScreen.pendingTask and marks the screen for repaint before
 * and after. Task 1 loads sprites and finishes loading. Task 2 zeroes the counters and starts the
 * current level fresh. Task 4 reloads the area and level to resume play. Task 8 reloads sprites,
 * then resumes play or shows game over. Any other code only sets the repaint flag and clears
 * statusText.
 */
final class StateTask
    implements Runnable
{

    public final void run()
    {
        GameScreen.repaintPending = true;
        switch(GameScreen.pendingTask)
        {
        case 1:
            // Passes true only while Actor.sprites has not been loaded.
            GameScreen.loadSprites(Actor.sprites == null);
            GameScreen.loadProgress = 100;
            GameScreen.repaintPending = true;
            GameScreen.onLoaded();
            break;

        case 2:
            for(int i = GameScreen.counters.length - 1; i != -1; i--)
                GameScreen.counters[i] = 0;

            GameScreen.loadLevel(GameScreen.currentLevel, false);
            GameScreen.prepareLevel();
            GameScreen.updateView();
            GameScreen.enterLevel(GameScreen.currentLevel);
            GameScreen.screenState = 4;
            GameScreen.repaintPending = true;
            break;

        case 4:
            GameScreen.clearLevel();
            GameScreen.loadArea(GameScreen.areaType());
            GameScreen.loadLevel(GameScreen.currentLevel, true);
            GameScreen.viewMode = 2;
            if(GameScreen.areaType() == 2)
                GameScreen.setTarget(GameScreen.findTarget());
            else
                GameScreen.setTarget(null);
            GameScreen.updateView();
            GameScreen.resumeLevel();
            GameScreen.screenState = 4;
            GameScreen.repaintPending = true;
            break;

        case 8:
            GameScreen.loadSprites(false);
            GameScreen.changeMode(8, false);
            GameScreen.screenState = 1;
            if(GameScreen.hasPendingAction() || GameScreen.livesLeft() > 0)
            {
                GameScreen.resumePlay(false);
            } else
            {
                GameScreen.showGameOver();
            }
            break;
        }
        GameScreen.statusText = "";
    }
}
