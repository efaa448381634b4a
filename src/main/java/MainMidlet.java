import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 *
 * <p>Creates the {@link MainCanvas}, shows it and starts its thread.
 */
public class MainMidlet extends MIDlet {
    public static MainCanvas game;
    public Display display;
    public static MainMidlet instance;

    /** Guards against {@link #startApp()} being called twice (e.g. after pause). */
    public boolean started = false;

    public void startApp() {
        // The canvas and its thread are created once; later calls after a pause only clear the
        // paused flag.
        if (!started) {
            started = true;
            instance = this;
            game = new MainCanvas();
            game.running = true;
            setScreen(game);
            game.thread = new Thread(game);
            game.thread.start();
        }
        game.paused = false;
    }

    public void pauseApp() {
        // Sets the flag before telling the platform the MIDlet is paused.
        game.paused = true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        game.paused = true;
    }

    /**
     * Shows a new screen, or falls back to the main canvas if null is passed.
     */
    public void setScreen(Displayable screen) {
        // null selects the main canvas.
        if (screen == null) screen = MainMidlet.game;
        Display.getDisplay(this).setCurrent(screen);
        this.display = Display.getDisplay(this);
    }

}
