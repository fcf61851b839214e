/*
 * Models one projectile fired from the player's position: the constructor places it 60 px right of
 * and 15 px below GameCanvas.playerX/playerY, and each draw call both renders it and moves it. All
 * bombs share one image, loaded the first time any bomb is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bomb {

    int x;
    int y;
    boolean active;
    private static Image bombImage = null;
    private GameCanvas gameCanvas;

    public Bomb(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
        this.active = true;
        this.x = this.gameCanvas.playerX + 60;
        this.y = this.gameCanvas.playerY + 15;
    }

    public final void draw(Graphics graphics) {
        if (bombImage == null) {
            bombImage = loadImage("/bomb.png");
        }

        try {
            if (this.active) {
                graphics.drawImage(bombImage, this.x, this.y, 0);
            }
        } catch (Exception e) {
            System.out.println("Exception in draw bomb :" + e.toString());
        }

        // Movement happens inside draw, at 15 px per call. The bomb is still drawn on the call
        // where x has reached 240, and only then is it deactivated. Example: starting at x 60,
        // twelve calls bring it to 240.
        if (this.active) {
            if (this.x < 240) {
                this.x += 15;
            } else {
                this.active = false;
            }
        }

    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Error in Create Image" + path + " " + e.toString());
            return null;
        }
    }
}
