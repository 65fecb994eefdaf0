import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public MainMidlet() {
        // quit reaches the running MIDlet through this static reference.
        instance = this;
    }
    HospitalGame screen = new HospitalGame();

    public final void startApp() {
        Display.getDisplay(this).setCurrent(screen);
        // startApp runs again on every resume, and start runs only the first time.
        if (!started) {
            screen.start();
            started = true;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        screen.stop();
    }
    static MainMidlet instance;
    static boolean started = false;

    // To exit, MIDlet.notifyDestroyed() is called.
    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
