/*
 * Loads items on its own thread, one per second starting at sentCount + 1, until requiredCount is
 * reached or sendRequested is set, saving sentCount after each success. A false result throws into
 * the empty catch and stops the loop. Afterwards it calls changeState and reloadImages if every
 * item was loaded, otherwise it sets screenState to 0.
 */
package cn.valnevel.app;

final class LoadThread extends Thread {

    private final GameCanvas game;

    LoadThread(final GameCanvas game) {
        this.game = game;
    }

    public final synchronized void run() {
        try {
            while ((game.sentCount < game.requiredCount)
                    && (!game.sendRequested)) {
                Thread.sleep(1000);
                boolean b = game.resourceLoader.load((100), (game.sentCount + 1), true);
                if (b == false) {
                    throw new Exception();
                }
                game.sentCount++;
                GameCanvas.saveSentCount(game);
            }
        } catch (final Exception ex) {
        }
        if ((!game.sendRequested)
                && (game.sentCount >= game.requiredCount)) {
            game.changeState((0), (2), (5));
            GameCanvas.reloadImages(game);
        } else {
            game.screenState = 0;
        }
    }
}
