/*
 * Runs the game on the canvas: the constructor loads the images and starts a thread that calls
 * nextFrame and then repaint roughly every 50 ms for as long as running stays true. nextFrame and
 * paint are both synchronized on the canvas, so the game thread never removes from the three
 * object lists while paint walks them. Enemies, power-ups and bombs receive this canvas when they
 * are built and read its package fields. Only nextFrame removes objects, once they report
 * themselves inactive. Keys move the player and add bombs, and the Exit command hands control to
 * the MIDlet.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 240x320 game screen. Its game thread runs a frame every 50 ms until the screen is hidden,
 * which happens when the MIDlet ends. Enemies move in nextFrame; bombs, power-ups and explosions
 * move as they are drawn in paint.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * These images are static and package-visible so other classes can reach them without an
     * instance, and every construction loads them again.
     */
    static Image explosionImage;
    static Image powerBurstImage;
    /**
     * The player's top-left corner in screen pixels; nothing in this class changes playerX after
     * the constructor.
     */
    int playerX;
    int playerY;
    /**
     * Records the last vertical key; this class only writes it.
     */
    boolean movingUp;
    /**
     * Set to 6 here and never read in this class.
     */
    int scrollSpeed;
    /**
     * score and powerLevel are never changed here; paint only shows them.
     */
    int score;
    int powerLevel;
    Vector enemies;
    Vector powerUps;
    Vector bombs;
    private boolean running;
    private Image playerImage;
    private Random random;
    private InvadersWar midlet;

    public GameCanvas(InvadersWar midlet) {
        this.midlet = midlet;
        this.enemies = new Vector();
        this.powerUps = new Vector();
        this.bombs = new Vector();
        this.random = new Random();
        // If a load fails, the trace is printed and any image not yet loaded stays null.
        try {
            explosionImage = Image.createImage("/explosion.png");
            powerBurstImage = Image.createImage("/powerburst.png");
            this.playerImage = Image.createImage("/player.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.playerX = 10;
        this.playerY = 140;
        this.scrollSpeed = 6;
        this.addCommand(new Command("Exit", Command.EXIT, 1));
        this.setCommandListener(this);
        // Must be true before the thread starts, or run would return at once.
        this.running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (this.running) {
            this.nextFrame();
            // repaint only queues a paint, so paint runs later on the event thread, between the
            // passes of this loop.
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * One step of the game thread: brings in newcomers, moves the enemies, lets the player take
     * power-ups and bombs hit enemies, and drops the spent.
     */
    final synchronized void nextFrame() {
        // A chance of 1 in 20 per frame, about one new enemy a second at 50 ms frames, with a type
        // from 0 to 6.
        if (this.randomInt(20) == 0) {
            this.enemies.addElement(new Enemy(this, this.randomInt(7)));
        }

        if (this.randomInt(100) == 0) {
            this.powerUps.addElement(new PowerUp(this, 1 + this.randomInt(2)));
        }

        // Walking backwards lets removeElementAt(i) drop an element without skipping the one that
        // follows it.
        for (int i = this.enemies.size() - 1; i >= 0; --i) {
            Enemy enemy = (Enemy) this.enemies.elementAt(i);
            enemy.update();
            if (!enemy.active) {
                this.enemies.removeElementAt(i);
            }
        }

        for (int i = this.powerUps.size() - 1; i >= 0; --i) {
            PowerUp powerUp = (PowerUp) this.powerUps.elementAt(i);
            if (!powerUp.active) {
                this.powerUps.removeElementAt(i);
            } else if (!powerUp.collected && this.playerX < powerUp.x + powerUp.width && powerUp.x < this.playerX + this.playerImage.getWidth()
                    && this.playerY < powerUp.y + powerUp.height && powerUp.y < this.playerY + this.playerImage.getHeight()) {
                powerUp.collected = true;
            }
        }

        // A bomb that lies in the box of an enemy not yet hit marks the enemy hit and is spent.
        for (int i = this.bombs.size() - 1; i >= 0; --i) {
            Bomb bomb = (Bomb) this.bombs.elementAt(i);
            // The inner loop stops once the bomb is spent, so a bomb hits at most one enemy.
            for (int j = 0; bomb.active && j < this.enemies.size(); ++j) {
                Enemy enemy = (Enemy) this.enemies.elementAt(j);
                if (!enemy.hit && bomb.x >= enemy.x && bomb.x < enemy.x + enemy.width && bomb.y >= enemy.y && bomb.y < enemy.y + enemy.height) {
                    enemy.hit = true;
                    bomb.active = false;
                }
            }

            if (!bomb.active) {
                this.bombs.removeElementAt(i);
            }
        }

    }

    protected final synchronized void paint(Graphics graphics) {
        graphics.setColor(0x000000);
        // The fixed 240x320 fill wipes the previous frame; later draws cover earlier ones, and the
        // text comes last so it stays on top.
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.playerImage, this.playerX, this.playerY, 0);
        for (int i = 0; i < this.enemies.size(); ++i) {
            ((Enemy) this.enemies.elementAt(i)).draw(graphics);
        }

        for (int i = 0; i < this.powerUps.size(); ++i) {
            ((PowerUp) this.powerUps.elementAt(i)).draw(graphics);
        }

        for (int i = 0; i < this.bombs.size(); ++i) {
            ((Bomb) this.bombs.elementAt(i)).draw(graphics);
        }

        graphics.setColor(0xFFFFFF);
        graphics.drawString("Score: " + this.score, 2, 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Power: " + this.powerLevel, 238, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /** Up and down move the player a step and set its direction; fire launches a bomb. */
    protected final void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case UP:
                this.movingUp = true;
                // Clamped at the top; for example, playerY 5 gives max(-5, 0) = 0.
                this.playerY = Math.max(this.playerY - 10, 0);
                break;
            case DOWN:
                this.movingUp = false;
                // Clamped so the image stays on screen; with a 30-pixel image, 285 + 10 becomes
                // 290.
                this.playerY = Math.min(this.playerY + 10, 320 - this.playerImage.getHeight());
                break;
            case FIRE:
                // All other game actions are ignored.
                this.bombs.addElement(new Bomb(this));
        }

    }

    protected final void hideNotify() {
        // Nothing in this class sets running again, so the thread ends after its current pass.
        this.running = false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            this.midlet.exit();
        }

    }

    private int randomInt(int bound) {
        // nextInt may be negative, and >>> 1 clears the sign bit before the modulo, so the result
        // is 0 to bound-1; for example, -1 becomes 2147483647, and % 20 gives 7. A bound of 0
        // throws ArithmeticException.
        return (this.random.nextInt() >>> 1) % bound;
    }
}
