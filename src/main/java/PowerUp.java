/*
 * A collectible that spawns at x 240 in one of three random lanes; each draw call renders it and
 * then moves it 5 px left until x drops below 0. Kinds 1 and 2 both use power.png, showing its
 * right and left half respectively, held in separate static fields loaded on first need. Once
 * collected is set from outside, the next draw switches to type 3, plays a three-frame burst from
 * GameCanvas.powerBurstImage, then raises gameCanvas.powerLevel and the score. A kind other than 1
 * or 2 keeps zero size and position and is never drawn or moved.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PowerUp {

    int y;
    int x;
    int width;
    int height;
    boolean active;
    /**
     * Set outside this class; it stops movement at once and turns the pickup into its burst on the
     * next draw.
     */
    boolean collected;
    private int explosionFrame;
    private int type;
    private static Image powerImage;
    private static Image powerImageAlt;
    private Random random;
    private GameCanvas gameCanvas;

    public PowerUp(GameCanvas gameCanvas, int kind) {
        this.collected = false;
        this.explosionFrame = 0;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.random = new Random();
        this.gameCanvas = gameCanvas;
        this.active = true;
        this.type = kind;
        switch(this.type) {
            case 1:
                try {
                    if (powerImage == null) {
                        powerImage = Image.createImage("/power.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // power.png holds two frames side by side, so one frame is half its width.
                this.width = powerImage.getWidth() / 2;
                this.height = powerImage.getHeight();
                this.placeAtRandomLane();
                break;
            case 2:
                try {
                    if (powerImageAlt == null) {
                        powerImageAlt = Image.createImage("/power.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.width = powerImageAlt.getWidth() / 2;
                this.height = powerImageAlt.getHeight();
                this.placeAtRandomLane();
        }

    }

    public final void draw(Graphics graphics) {
        if (this.active) {
            try {
                switch(this.type) {
                    case 1:
                        this.drawClipped(graphics, this.x, this.y, powerImage, powerImage.getWidth() / 2, 0, powerImage.getWidth() / 2, powerImage.getHeight());
                        if (this.collected) {
                            this.type = 3;
                        }
                        break;
                    case 2:
                        this.drawClipped(graphics, this.x, this.y, powerImageAlt, 0, 0, powerImageAlt.getWidth() / 2, powerImageAlt.getHeight());
                        if (this.collected) {
                            this.type = 3;
                        }
                        break;
                    case 3:
                        // One burst frame is drawn per draw call for frames 0 to 2. On the
                        // following call the pickup is deactivated and rewarded.
                        if (this.explosionFrame <= 2) {
                            this.drawClipped(graphics, this.x, this.y, GameCanvas.powerBurstImage, this.explosionFrame * GameCanvas.powerBurstImage.getWidth() / 3, 0, GameCanvas.powerBurstImage.getWidth() / 3, GameCanvas.powerBurstImage.getHeight());
                            ++this.explosionFrame;
                        } else {
                            // powerLevel rises by one per pickup but never past 4, while the score
                            // still gets 20 each time, even at the cap.
                            if (this.gameCanvas.powerLevel < 4) {
                                ++this.gameCanvas.powerLevel;
                            }

                            this.explosionFrame = 0;
                            this.active = false;
                            this.gameCanvas.score += 20;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Movement runs after drawing and only while uncollected, so a collected pickup bursts in
        // place. Example: from x 240 at 5 px per call, x reaches 0 after 48 calls, and the 49th
        // call moves it to -5 and deactivates it.
        if (this.active && !this.collected) {
            switch(this.type) {
                case 1:
                    this.x -= 5;
                    if (this.x < 0) {
                        this.active = false;
                    }
                    break;
                case 2:
                    this.x -= 5;
                    if (this.x < 0) {
                        this.active = false;
                    }
            }
        }

    }

    private void placeAtRandomLane() {
        // The unsigned shift by 1 makes the value non-negative before % 3, which picks lane y 218,
        // 90 or 60, all at x 240.
        switch((this.random.nextInt() >>> 1) % 3) {
            case 0:
                this.x = 240;
                this.y = 218;
                break;
            case 1:
                this.x = 240;
                this.y = 90;
                break;
            case 2:
                this.x = 240;
                this.y = 60;
        }

    }

    /**
     * Clips to one frame and shifts the image left by srcX. Example: burst frame 2 of a 90 px
     * sheet has srcX 60, so the image is drawn at screenX - 60 and only its columns 60 to 89 show.
     */
    private void drawClipped(Graphics g, int screenX, int screenY, Image drawnImage, int srcX, int srcY, int srcW, int srcH) {
        try {
            // Set Clip Region to the size of one frame
            g.setClip(screenX, screenY, srcW, srcH);
            
            // Offset image so the correct frame lands at 0,0 in the clip area
            g.drawImage(drawnImage, screenX - srcX, screenY, 0);
            
            // Reset Clip to Full Screen
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
