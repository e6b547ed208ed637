/*
 * Runs the MIDlet lifecycle, creating one GameScreen and passing pause and start events to it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static cMIDlet instance = null;
    static GameScreen engine = null;
    static long seed = 305419896;

    public cMIDlet() {
        // The static fields let other code reach the running MIDlet and its screen.
        instance = this;
        engine = new GameScreen();
    }

    public void pauseApp() {
        engine.pauseGame();
    }

    public void startApp() {
        engine.resumeGame();
    }

    public void destroyApp(boolean destroyed) {
        notifyDestroyed();
    }
}
