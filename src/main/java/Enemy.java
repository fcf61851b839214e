/*
 * Each Enemy is one hostile sprite or obstacle chosen by a type code 0 to 6, spawned at the right
 * edge (x 240) with a y picked at random from fixed lanes. Sprite sheets are static and loaded by
 * the first construction that needs them, so every instance of a type shares one image. The caller
 * calls update to move it and draw to render it. Setting hit from outside makes draw switch a
 * shootable type to type 7, which plays a six-frame explosion from GameCanvas.explosionImage, then
 * deactivates the enemy and adds 10 to the score; types 4 and 5 never check hit.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {

    /**
     * Cleared when the enemy passes the left edge or its explosion ends; an inactive enemy is
     * neither moved nor drawn.
     */
    boolean active;
    int x;
    int y;
    int width;
    int height;
    /**
     * Types 0 to 2 are frames of enemy.png, 3 is enemy_2.png, 4 and 5 are halves of object.png, 6
     * is the heart cloud, and 7 is the explosion state entered after a hit.
     */
    int type;
    /**
     * Toggles between 0 and 1 on each type-6 update and selects which half of heartcloud.png is
     * drawn.
     */
    private int cloudFrame;
    private int animationTick;
    /**
     * Explosion frame index, 0 to 5 for type 7; reset to 0 when the explosion finishes.
     */
    private int explosionFrame;
    private static Image enemy1;
    private static Image enemy2;
    private static Image object;
    private static Image objectRight;
    private static Image heartcloud;
    private Random random;
    private GameCanvas gameCanvas;

    /**
     * Set outside this class. draw reads it only after drawing the current frame, so the explosion
     * starts on the following draw call.
     */
    boolean hit;

    public Enemy(GameCanvas gameCanvas, int type) {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.cloudFrame = 0;
        this.animationTick = 0;
        this.explosionFrame = 0;
        this.random = new Random();
        this.gameCanvas = gameCanvas;
        this.active = true;
        this.type = type;
        // Each case loads its image only while the static field is still null, then takes width
        // and height from that image before choosing a position.
        switch(this.type) {
            case 0:
            case 1:
            case 2:
                try {
                    if (enemy1 == null) {
                        enemy1 = Image.createImage("/enemy.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // enemy.png holds three frames side by side, so one frame is a third of its width.
                // draw shows frame 0 for type 0, frame 2 for type 1 and frame 1 for type 2.
                this.width = enemy1.getWidth() / 3;
                this.height = enemy1.getHeight();
                switch(this.randomInt(2)) {
                    case 0:
                        this.x = 240;
                        this.y = 30;
                        break;
                    case 1:
                        this.x = 240;
                        this.y = 80;
                }

                // Sets the final spawn point to one of the three shared lanes at x 240.
                this.placeAtRandomLane();
                break;
            case 3:
                try {
                    if (enemy2 == null) {
                        enemy2 = Image.createImage("/enemy_2.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.width = enemy2.getWidth();
                this.height = enemy2.getHeight();
                this.placeAtRandomLane();
                break;
            case 4:
                try {
                    if (objectRight == null) {
                        objectRight = Image.createImage("/object.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.width = objectRight.getWidth();
                this.height = objectRight.getHeight();
                // randomInt(1) is always 0, since any value modulo 1 is 0, so type 4 always spawns
                // at (240, 38); the return then ends the constructor.
                switch(this.randomInt(1)) {
                    case 0:
                        this.x = 240;
                        this.y = 38;
                    default:
                        break;
                }

                return;
            case 5:
                try {
                    if (object == null) {
                        object = Image.createImage("/object.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.width = object.getWidth();
                this.height = object.getHeight();
                // As with type 4, this case is always taken, so type 5 spawns at (240, 176).
                switch(this.randomInt(1)) {
                    case 0:
                        this.x = 240;
                        this.y = 176;
                    default:
                        return;
                }
            case 6:
                try {
                    if (heartcloud == null) {
                        heartcloud = Image.createImage("/heartcloud.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.width = heartcloud.getWidth();
                this.height = heartcloud.getHeight();
                // Outcome 0 leaves y at 0 from the field setup; outcomes 1 and 2 put the cloud at
                // y 90 or y 30.
                switch(this.randomInt(3)) {
                    case 0:
                        this.x = 240;
                        break;
                    case 1:
                        this.x = 240;
                        this.y = 90;
                        break;
                    case 2:
                        this.x = 240;
                        this.y = 30;
                }
        }

    }

    /**
     * The unsigned shift clears the top two bits, so the value is non-negative and the remainder
     * falls in 0 to bound-1. Example: a nextInt() of -1 becomes 1073741823, and 1073741823 % 3 is
     * 0.
     */
    private int randomInt(int bound) {
        return (this.random.nextInt() >>> 2) % bound;
    }

    /**
     * Shared by types 0 to 3; the three outcomes are y 176, 164 and 58, all at x 240.
     */
    private void placeAtRandomLane() {
        switch(this.randomInt(3)) {
            case 0:
                this.x = 240;
                this.y = 176;
                break;
            case 1:
                this.x = 240;
                this.y = 164;
                break;
            case 2:
                this.x = 240;
                this.y = 58;
        }

    }

    public final void draw(Graphics graphics) {
        if (this.active) {
            try {
                // Sheet-based types pass the frame's source x and width to drawClipped. The hit
                // check follows the drawing, so the last normal frame is still shown.
                switch(this.type) {
                    case 0:
                        System.out.println(this.y);
                        this.drawClipped(graphics, this.x, this.y, enemy1, 0, 0, enemy1.getWidth() / 3, enemy1.getHeight());
                        if (this.hit) {
                            this.type = 7;
                        }
                        break;
                    case 1:
                        this.drawClipped(graphics, this.x, this.y, enemy1, enemy1.getWidth() / 3 * 2, 0, enemy1.getWidth() / 3, enemy1.getHeight());
                        if (this.hit) {
                            this.type = 7;
                        }
                        break;
                    case 2:
                        this.drawClipped(graphics, this.x, this.y, enemy1, enemy1.getWidth() / 3, 0, enemy1.getWidth() / 3, enemy1.getHeight());
                        if (this.hit) {
                            this.type = 7;
                        }
                        break;
                    case 3:
                        graphics.drawImage(enemy2, this.x, this.y, 0);
                        if (this.hit) {
                            this.type = 7;
                        }
                        break;
                    case 4:
                        // Type 4 shows the right half of object.png; type 5, below, shows the left
                        // half.
                        this.drawClipped(graphics, this.x, this.y, objectRight, objectRight.getWidth() / 2, 0, objectRight.getWidth() / 2, objectRight.getHeight());
                        break;
                    case 5:
                        this.drawClipped(graphics, this.x, this.y, object, 0, 0, object.getWidth() / 2, object.getHeight());
                        break;
                    case 6:
                        // cloudFrame, cycled 0, 1 in update, picks the source offset in
                        // half-width steps.
                        this.drawClipped(graphics, this.x, this.y, heartcloud, heartcloud.getWidth() / 2 * this.cloudFrame, 0, heartcloud.getWidth() / 2, heartcloud.getHeight());
                        if (this.hit) {
                            this.type = 7;
                        }
                        break;
                    case 7:
                        // Frames 0 to 5 are drawn on six successive calls, and the seventh call
                        // ends the enemy and scores. The source x multiplies before dividing: with
                        // a 300 px sheet, frame 3 starts at 3*300/6 = 150.
                        if (this.explosionFrame <= 5) {
                            this.drawClipped(graphics, this.x, this.y, GameCanvas.explosionImage, this.explosionFrame * GameCanvas.explosionImage.getWidth() / 6, 0, GameCanvas.explosionImage.getWidth() / 6, GameCanvas.explosionImage.getHeight());
                            ++this.explosionFrame;
                        } else {
                            this.explosionFrame = 0;
                            this.active = false;
                            this.gameCanvas.score += 10;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows one frame of a horizontal strip by shifting the whole image left by srcX inside a clip
     * of the frame's size. Example: with srcX 40 and srcW 40 at screenX 100, the image starts at
     * 60, so only its columns 40 to 79 appear.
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

    /**
     * Moves the enemy left on each tick and deactivates it once x is at or below -56. Type 7 has
     * no case, so an exploding enemy stays where it was hit.
     */
    public final void update() {
        if (this.active) {
            switch(this.type) {
                case 0:
                case 1:
                case 3:
                    // Types 0 to 3 move at the canvas scroll speed, while types 4 and 5 move a
                    // fixed 8 px per tick.
                    this.x -= this.gameCanvas.scrollSpeed;
                    if (this.x <= -56) {
                        this.active = false;
                    }
                    break;
                case 2:
                    this.x -= this.gameCanvas.scrollSpeed;
                    if (this.x <= -56) {
                        this.active = false;
                    }

                    // animationTick cycles 0, 1, 2 for type 2.
                    if (this.animationTick < 2) {
                        ++this.animationTick;
                    } else {
                        this.animationTick = 0;
                    }
                    break;
                case 4:
                    this.x -= 8;
                    if (this.x <= -56) {
                        this.active = false;
                    }
                    break;
                case 5:
                    this.x -= 8;
                    if (this.x <= -56) {
                        this.active = false;
                    }
                    break;
                case 6:
                    // The heart cloud drifts 10 px left per tick and 5 px up or down according to
                    // movingUp. Moving up, y is clamped to 36..254; moving down, y is capped at
                    // 223. Example: at y 38, moving up gives 33, which is clamped to 36.
                    if (this.gameCanvas.movingUp) {
                        this.y -= 5;
                        this.x -= 10;
                        if (this.y <= 36) {
                            this.y = 36;
                        } else if (this.y >= 254) {
                            this.y = 254;
                        }
                    } else if (!this.gameCanvas.movingUp) {
                        this.y += 5;
                        this.x -= 10;
                        if (this.y >= 223) {
                            this.y = 223;
                        }
                    }

                    if (this.x <= -56) {
                        this.active = false;
                    }

                    // Alternates cloudFrame 0, 1, 0, and so on, so the cloud swaps image halves on
                    // every update.
                    if (this.cloudFrame < 1) {
                        ++this.cloudFrame;
                    } else {
                        this.cloudFrame = 0;
                    }
            }
        }

    }
}
