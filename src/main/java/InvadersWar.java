import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class InvadersWar extends MIDlet {

    public Display display;
    private GameCanvas game;

    /**
     * Each call builds a new GameCanvas and makes it current. Any throwable during setup is only
     * printed, so the MIDlet keeps running.
     */
    protected final void startApp() {
        try {
            this.display = Display.getDisplay(this);
            this.game = new GameCanvas(this);
            this.display.setCurrent(this.game);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public final void exit() {
        this.notifyDestroyed();
    }
}
