import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class InvadersWar extends MIDlet {

    public Display display;
    private GameCanvas game;

    /**
     * The first call builds the GameCanvas and makes it current; a resume goes on with the same
     * game. Any throwable during setup is only printed, so the MIDlet keeps running.
     */
    protected final void startApp() {
        try {
            this.display = Display.getDisplay(this);
            if (this.game == null) {
                this.game = new GameCanvas(this);
                this.display.setCurrent(this.game);
            }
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
