import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts InvadersWar in MicroEmulator as the host does and drives the GameCanvas it made current.
 * A test holds the canvas's lock while it drives frames, so the game thread waits meanwhile.
 */
public class InvadersWarTest {

    private MIDlet midlet;
    private GameCanvas canvas;

    @Before
    public void startMidlet() throws InterruptedException {
        Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "InvadersWar"});
        this.midlet = MIDletBridge.getCurrentMIDlet();
        // setCurrent takes effect on the event thread; a call queued after it runs once it has.
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(this.midlet).callSerially(shown::countDown);
        shown.await();
        this.canvas = (GameCanvas) Display.getDisplay(this.midlet).getCurrent();
    }

    @After
    public void closeMidlet() throws Exception {
        if (MIDletBridge.getMIDletContext(this.midlet) != null) {
            MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        }
    }

    private int[] render(int x, int width) {
        Image screen = Image.createImage(240, 320);
        this.canvas.paint(screen.getGraphics());
        int[] pixels = new int[width * 16];
        screen.getRGB(pixels, 0, width, x, 0, width, 16);
        return pixels;
    }

    private int pixelAt(int x, int y) {
        Image screen = Image.createImage(240, 320);
        this.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsThePlayerScoreAndPowerOn240x320() {
        synchronized (this.canvas) {
            assertEquals(240, this.canvas.getWidth());
            assertEquals(320, this.canvas.getHeight());
            this.canvas.enemies.removeAllElements();
            this.canvas.powerUps.removeAllElements();
            assertEquals(0x285AE6, this.pixelAt(this.canvas.playerX + 5, this.canvas.playerY + 5));
            assertEquals(0x000000, this.pixelAt(200, 300));
            int[] blank = new int[120 * 16];
            Arrays.fill(blank, 0xFF000000);
            assertFalse("score drawn", Arrays.equals(blank, this.render(0, 120)));
            assertFalse("power drawn", Arrays.equals(blank, this.render(120, 120)));
        }
    }

    @Test
    public void enemiesOfEveryTypeComeInFromTheRightMoveAndAreDropped() {
        synchronized (this.canvas) {
            this.canvas.enemies.removeAllElements();
            boolean[] seen = new boolean[7];
            Enemy first = null;
            int firstX = 0;
            for (int frame = 0; frame < 2000; ++frame) {
                this.canvas.nextFrame();
                for (int i = 0; i < this.canvas.enemies.size(); ++i) {
                    Enemy enemy = (Enemy) this.canvas.enemies.elementAt(i);
                    assertTrue(enemy.active);
                    seen[enemy.type] = true;
                }
                if (first == null && !this.canvas.enemies.isEmpty()) {
                    first = (Enemy) this.canvas.enemies.lastElement();
                    firstX = first.x;
                    assertTrue(firstX < 240);
                } else if (first != null && frame < 5) {
                    assertTrue(first.x < firstX);
                }
            }
            assertTrue(Arrays.toString(seen), Arrays.equals(new boolean[] {true, true, true, true, true, true, true}, seen));
            assertFalse(first.active);
            assertFalse(this.canvas.enemies.contains(first));
        }
    }

    @Test
    public void theScreenShowsScoreAndPowerAsTheyChange() {
        synchronized (this.canvas) {
            this.canvas.enemies.removeAllElements();
            this.canvas.powerUps.removeAllElements();
            int[] scoreBefore = this.render(0, 120);
            int[] powerBefore = this.render(120, 120);
            Enemy enemy = new Enemy(this.canvas, 0);
            enemy.hit = true;
            PowerUp powerUp = new PowerUp(this.canvas, 2);
            powerUp.collected = true;
            this.canvas.enemies.addElement(enemy);
            this.canvas.powerUps.addElement(powerUp);
            for (int frame = 0; frame < 8; ++frame) {
                this.render(0, 1);
            }
            assertEquals(30, this.canvas.score);
            assertEquals(1, this.canvas.powerLevel);
            assertNotEquals(Arrays.toString(scoreBefore), Arrays.toString(this.render(0, 120)));
            assertNotEquals(Arrays.toString(powerBefore), Arrays.toString(this.render(120, 120)));
        }
    }

    @Test
    public void exitCommandEndsTheMidlet() {
        DisplayAccess displayAccess = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        CommandUI exit = (CommandUI) displayAccess.getCurrentUI().getCommandsUI().elementAt(0);
        assertEquals("Exit", exit.getCommand().getLabel());
        displayAccess.commandAction(exit.getCommand(), this.canvas);
        assertNull(MIDletBridge.getMIDletContext(this.midlet));
        assertNotEquals(this.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostCloseEndsTheMidlet() throws Exception {
        MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        assertNull(MIDletBridge.getMIDletContext(this.midlet));
        assertNotEquals(this.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
