/*
 * Boots InvadersWar headless in MicroEmulator with a device descriptor, picks up the GameCanvas it
 * shows, and destroys the MIDlet after each test if it is still alive. Most tests clear the random
 * spawns, place objects by hand, and step the game with nextFrame and offscreen renders, then
 * check fields or sampled pixels. A render also advances the objects that move as they are drawn,
 * so rendering counts as stepping. The remaining tests drive the lifecycle through MicroEmulator's
 * bridge and check whether the MIDlet context survives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts InvadersWar in MicroEmulator as the host does and drives the GameCanvas it made current.
 * A test holds the canvas's lock while it drives frames, so the game thread waits meanwhile.
 */
public class InvadersWarTest {

    /**
     * Both are set afresh for each test by startMidlet.
     */
    private MIDlet midlet;
    private GameCanvas canvas;

    @Before
    public void startMidlet() throws InterruptedException {
        // The system class loader makes the MIDlet use the same GameCanvas class the test casts
        // to.
        Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "InvadersWar"});
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.canvas = this.shownCanvas();
    }

    private GameCanvas shownCanvas() throws InterruptedException {
        // setCurrent takes effect on the event thread; a call queued after it runs once it has.
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(this.midlet).callSerially(shown::countDown);
        // Blocks until the event thread has run the queued call, and so has also applied the
        // earlier setCurrent.
        shown.await();
        return (GameCanvas) Display.getDisplay(this.midlet).getCurrent();
    }

    @After
    public void closeMidlet() throws Exception {
        // The exit tests have already ended the MIDlet, and a null context means there is nothing
        // left to destroy.
        if (MIDletBridge.getMIDletContext(this.midlet) != null) {
            MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        }
    }

    private void press(int gameAction) {
        // Turns the game action into a key code and back through keyPressed, the same path a real
        // key takes; keyPressed itself takes no lock.
        this.canvas.keyPressed(this.canvas.getKeyCode(gameAction));
    }

    /** A frame as the game thread and MicroEmulator's repaint run it: nextFrame, then paint. */
    private void frames(int count) {
        for (int frame = 0; frame < count; ++frame) {
            this.canvas.nextFrame();
            // The pixels are discarded; only the side effects of paint matter here.
            this.render(0, 0, 1);
        }
    }

    /** Paints the screen and returns the RGB of width x 16 pixels from x, y. */
    private int[] render(int x, int y, int width) {
        // A fresh mutable image each time; paint fills all of it, so nothing carries over between
        // renders.
        Image screen = Image.createImage(240, 320);
        this.canvas.paint(screen.getGraphics());
        int[] pixels = new int[width * 16];
        screen.getRGB(pixels, 0, width, x, y, width, 16);
        for (int i = 0; i < pixels.length; ++i) {
            // Clears the alpha byte so comparisons see RGB only; opaque black, 0xFF000000, becomes
            // 0.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    @Test
    public void startShowsThePlayerScoreAndPowerOn240x320() {
        synchronized (this.canvas) {
            assertEquals(240, this.canvas.getWidth());
            assertEquals(320, this.canvas.getHeight());
            // Clears random spawns that could cover the sampled pixels.
            this.canvas.enemies.removeAllElements();
            this.canvas.powerUps.removeAllElements();
            // The player image's top-left pixel must appear at the player's position.
            assertEquals(0x285AE6, this.render(this.canvas.playerX, this.canvas.playerY, 1)[0]);
            int[] blank = this.render(0, 300, 120);
            assertEquals(0, blank[0]);
            // The text strips must differ from an empty strip; score is drawn in the left half and
            // power in the right.
            assertFalse("score drawn", Arrays.equals(blank, this.render(0, 0, 120)));
            assertFalse("power drawn", Arrays.equals(blank, this.render(120, 0, 120)));
        }
    }

    @Test
    public void pauseAndResumeKeepTheGameAndItRunsOn() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(this.midlet);
        // A pause followed by a resume must keep the same canvas and leave its thread running.
        access.pauseApp();
        access.startApp();
        // The resumed MIDlet shows the same game, and its thread runs on.
        assertSame(this.canvas, this.shownCanvas());
        Enemy enemy = new Enemy(this.canvas, 3);
        synchronized (this.canvas) {
            // Added under the lock, because the game thread walks this list in nextFrame.
            this.canvas.enemies.addElement(enemy);
        }
        // Polls for up to 100 x 20 ms, about 2 s, for the game thread to move the enemy off its
        // starting x of 240.
        for (int wait = 0; wait < 100 && enemy.x == 240; ++wait) {
            Thread.sleep(20);
        }
        assertTrue(enemy.x < 240);
    }

    @Test
    public void enemiesOfEveryTypeComeInFromTheRightMoveAndAreDropped() {
        synchronized (this.canvas) {
            this.canvas.enemies.removeAllElements();
            // At 1 in 20 per frame, 200 frames all without a spawn has a chance of about 0.95^200,
            // near 3.5e-5.
            for (int frame = 0; frame < 200 && this.canvas.enemies.isEmpty(); ++frame) {
                this.canvas.nextFrame();
            }
            Enemy first = (Enemy) this.canvas.enemies.firstElement();
            int firstX = first.x;
            assertTrue(firstX < 240);
            this.canvas.nextFrame();
            assertTrue(first.x < firstX);
            boolean[] seen = new boolean[7];
            // 2000 frames bring about 100 spawns, enough to see all seven types and for the first
            // enemy to leave and be dropped.
            for (int frame = 0; frame < 2000; ++frame) {
                this.canvas.nextFrame();
                for (int i = 0; i < this.canvas.enemies.size(); ++i) {
                    Enemy enemy = (Enemy) this.canvas.enemies.elementAt(i);
                    // nextFrame has already removed inactive enemies, so every enemy still listed
                    // must be active.
                    assertTrue(enemy.active);
                    seen[enemy.type] = true;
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
            this.canvas.powerUps.removeAllElements();
            int[] scoreBefore = this.render(0, 0, 120);
            int[] powerBefore = this.render(120, 0, 120);
            PowerUp powerUp = new PowerUp(this.canvas, 2);
            // Already marked collected, so the renders that follow apply it without any contact;
            // the tests below expect a score of 20 and power 1.
            powerUp.collected = true;
            this.canvas.powerUps.addElement(powerUp);
            // Six renders are enough for the power-up to take effect and update the score and
            // power text.
            for (int frame = 0; frame < 6; ++frame) {
                this.render(0, 0, 1);
            }
            assertFalse("score 20 drawn", Arrays.equals(scoreBefore, this.render(0, 0, 120)));
            assertFalse("power 1 drawn", Arrays.equals(powerBefore, this.render(120, 0, 120)));
        }
    }

    @Test
    public void upAndDownSteerThePlayerAndTheHeartCloudFollows() {
        synchronized (this.canvas) {
            this.canvas.enemies.removeAllElements();
            // A type-6 enemy; the assertions below expect its y to shift 5 per nextFrame in the
            // player's direction, 100 to 95 and back to 100.
            Enemy cloud = new Enemy(this.canvas, 6);
            cloud.y = 100;
            this.canvas.enemies.addElement(cloud);
            int startY = this.canvas.playerY;
            this.press(Canvas.UP);
            assertEquals(startY - 10, this.canvas.playerY);
            assertTrue(this.canvas.movingUp);
            this.canvas.nextFrame();
            assertEquals(95, cloud.y);
            this.press(Canvas.DOWN);
            this.press(Canvas.DOWN);
            // One step up and two down leave the player at startY - 10 + 20 = startY + 10.
            assertEquals(startY + 10, this.canvas.playerY);
            assertFalse(this.canvas.movingUp);
            this.canvas.nextFrame();
            assertEquals(100, cloud.y);
            // Two updates on, its animation frame still shows.
            assertEquals(0xFA8CBE, this.render(cloud.x, cloud.y, 1)[0]);
        }
    }

    @Test
    public void thePlayerStopsAtTheScreenEdges() {
        // 40 presses of 10 pixels cover 400, more than the distance to either edge, so both clamps
        // are reached.
        for (int press = 0; press < 40; ++press) {
            this.press(Canvas.UP);
        }
        assertEquals(0, this.canvas.playerY);
        for (int press = 0; press < 40; ++press) {
            this.press(Canvas.DOWN);
        }
        // The player image is 30 pixels high, so the lowest y is 290.
        assertEquals(320 - 30, this.canvas.playerY);
    }

    @Test
    public void fireLaunchesABombThatFliesRightAndIsGoneAt240() {
        synchronized (this.canvas) {
            this.canvas.enemies.removeAllElements();
            this.press(Canvas.FIRE);
            Bomb bomb = (Bomb) this.canvas.bombs.lastElement();
            // The bomb starts 60 to the right of the player and 15 below it; each draw then adds
            // 15, so 70 becomes 85.
            assertEquals(this.canvas.playerX + 60, bomb.x);
            assertEquals(this.canvas.playerY + 15, bomb.y);
            this.render(0, 0, 1);
            assertEquals(this.canvas.playerX + 75, bomb.x);
            // From x 85 the eleventh draw takes it to 250, past 240, and the next draw ends it.
            for (int frame = 0; frame < 11; ++frame) {
                this.render(0, 0, 1);
            }
            assertTrue(bomb.active);
            this.render(0, 0, 1);
            assertFalse(bomb.active);
            // Only nextFrame removes the spent bomb from the list.
            this.canvas.nextFrame();
            assertFalse(this.canvas.bombs.contains(bomb));
        }
    }

    private Enemy enemyInFrontOfThePlayer(int type) {
        Enemy enemy = new Enemy(this.canvas, type);
        // The bomb starts 50 pixels short of this enemy, gains 15 per draw, and meets it as the
        // enemy moves left; its y, playerY + 15, lies inside the enemy's box.
        enemy.x = this.canvas.playerX + 110;
        enemy.y = this.canvas.playerY;
        this.canvas.enemies.addElement(enemy);
        return enemy;
    }

    @Test
    public void aBombThatReachesAnEnemyMakesItExplodeForTenPoints() {
        synchronized (this.canvas) {
            this.canvas.enemies.removeAllElements();
            Enemy enemy = this.enemyInFrontOfThePlayer(0);
            this.press(Canvas.FIRE);
            // Each frame checks for hits in nextFrame before the render moves the bomb, so the hit
            // appears within four frames.
            this.frames(4);
            assertTrue(enemy.hit);
            assertTrue(this.canvas.bombs.isEmpty());
            // Eight more frames let the hit enemy become type 7, add 10 to the score and be
            // dropped.
            this.frames(8);
            assertEquals(7, enemy.type);
            assertEquals(10, this.canvas.score);
            assertFalse(this.canvas.enemies.contains(enemy));
        }
    }

    @Test
    public void objectsOfType4And5IgnoreHits() {
        synchronized (this.canvas) {
            // Types 4 and 5 are marked hit but keep their type, stay active and score nothing.
            for (int type = 4; type <= 5; ++type) {
                this.canvas.enemies.removeAllElements();
                Enemy object = this.enemyInFrontOfThePlayer(type);
                this.press(Canvas.FIRE);
                this.frames(10);
                assertTrue(object.hit);
                assertEquals(type, object.type);
                assertTrue(object.active);
                assertEquals(0, this.canvas.score);
            }
        }
    }

    @Test
    public void touchingAPowerUpRaisesThePowerLevelAndTheScoreBy20() {
        synchronized (this.canvas) {
            this.canvas.powerUps.removeAllElements();
            PowerUp powerUp = new PowerUp(this.canvas, 2);
            // Placed just ahead of the player at the same y, so it reaches the player within four
            // frames.
            powerUp.x = this.canvas.playerX + 70;
            powerUp.y = this.canvas.playerY;
            this.canvas.powerUps.addElement(powerUp);
            this.frames(4);
            assertTrue(powerUp.collected);
            this.frames(6);
            assertEquals(1, this.canvas.powerLevel);
            assertEquals(20, this.canvas.score);
            assertFalse(this.canvas.powerUps.contains(powerUp));
        }
    }

    @Test
    public void thePowerLevelStopsAtFour() {
        synchronized (this.canvas) {
            this.canvas.powerUps.removeAllElements();
            // Five collected power-ups: the score gains 20 for each, 100 in all, while the level
            // stops at 4.
            for (int taken = 0; taken < 5; ++taken) {
                PowerUp powerUp = new PowerUp(this.canvas, 2);
                powerUp.collected = true;
                this.canvas.powerUps.addElement(powerUp);
            }
            this.frames(6);
            assertEquals(4, this.canvas.powerLevel);
            assertEquals(100, this.canvas.score);
        }
    }

    @Test
    public void exitCommandEndsTheMidlet() {
        DisplayAccess displayAccess = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        // Exit is the only command the constructor adds, so it is the first command UI.
        CommandUI exit = (CommandUI) displayAccess.getCurrentUI().getCommandsUI().elementAt(0);
        assertEquals("Exit", exit.getCommand().getLabel());
        displayAccess.commandAction(exit.getCommand(), this.canvas);
        // A null context and a changed current MIDlet together show that the MIDlet has ended.
        assertNull(MIDletBridge.getMIDletContext(this.midlet));
        assertNotEquals(this.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostCloseEndsTheMidlet() throws Exception {
        // Destroys the MIDlet the way the emulator host does when it closes.
        MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        assertNull(MIDletBridge.getMIDletContext(this.midlet));
        assertNotEquals(this.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
