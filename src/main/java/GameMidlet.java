import javax.microedition.midlet.MIDlet;

/**
 * Starts the game. The first startApp builds the canvas, which makes itself current, and then
 * loads the data and runs the game loop on a thread of its own, since loading waits for keys and
 * repaints. Later startApp calls resume; pauseApp and destroyApp pause and shut the game down.
 */
public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Set in the constructor, so it refers to the one running MIDlet from then on.
     */
    static GameMidlet midlet;
    private GameCanvas canvas;

    public GameMidlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the canvas and the
        // thread.
        if (null == canvas) {
            canvas = new GameCanvas(this);
            // Loading and the loop then hold this thread for the whole run, so startApp returns at
            // once.
            new Thread(this).start();
        } else {
            GameCanvas.setPausedState(false);
        }
    }

    public void run() {
        GameCanvas.loadGameData();
        canvas.runLoop();
    }

    protected void pauseApp() {
        GameCanvas.setPausedState(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
    }

    /**
     * Called just before notifyDestroyed on the exits that leave through a link or the demo
     * prompt: it ends the game loop and saves, as the exit from the menu does.
     */
    void kill_midlet() {
        GameCanvas.shutdown();
    }
}
