import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone's runtime starts. It shows one GameCanvas, which runs the whole game.
 */
public final class Main extends MIDlet {

    public GameCanvas gameCanvas = null;

    public void startApp() {
        // A resume after pauseApp keeps the canvas that is running.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
        }

        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Called by GameCanvas.run at Quit.
     */
    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }
}
