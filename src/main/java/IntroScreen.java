/*
 * Plays a fixed 240x320 intro as a state machine. For the animated states, paint draws the current
 * state and steps its counters, and update moves to the next state once a counter lands on an
 * exact end value. A volume screen with an OK command leads into four animated sprite scenes and
 * then a press-any-key screen. At each switch the finished scene's images are dropped and the next
 * scene's are loaded. update stamps lastUpdate before paint caps the frame gap at 100 ms, and the
 * static fade helper keeps one running fade shared by every caller.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
    /**
     * Background colour per splash index, indexed in step with splash. Graphics.setColor ignores
     * the high byte, so -1 draws white and 0 draws black.
     */
    private static int[] splashColors = { -1, 0 };
    /**
     * Intro step: -2 shows splash images, -1 the volume/OK screen, 0 a yes/no prompt, 1 to 4 the
     * animated scenes, 5 the press-any-key screen. The constructor replaces the initial -2 with
     * -1.
     */
    private int state = -2;
    private Image bgImage = null;
    private Image[] splash;
    private int startIndex;
    /**
     * Indexes both splash and splashColors; update raises it every 2 s until it equals
     * splash.length.
     */
    private int splashIndex;
    /**
     * lastUpdate is stamped by update and read by paint's frame cap. nowTime is stamped after each
     * paint and read by update's splash timer. A lastSplashTime of 0 means the splash timer hasn't
     * started yet.
     */
    private long lastUpdate;
    private long nowTime;
    private long lastSplashTime = 0;
    /**
     * Read only by update in state -1, where this flag and blnKeyOK lead to the same exit.
     */
    boolean blnCmdOK = false;
    boolean volumeDown = false;
    boolean volumeUp = false;
    /**
     * Read by update in state 5 to end the intro.
     */
    public boolean anyKeyDown = false;
    private Image imgCmdOK;
    private Image tipImage;
    private int animationFrame = 0;
    /**
     * Step counter shared by states 1, 2, 4 and 5. Each state's paint adds its own step, update
     * waits for an exact end value and then resets it to 0, e.g. 6 × 25 = 150 and 21 × 34 = 714.
     */
    private int timeCounter = 0;
    /**
     * Extra offset for the clip and sprite in state 2; grows by 3 from 0 and stops at 21.
     */
    private int shakeOffset = 0;
    /**
     * Blink counters for the three stages of state 3, each counting to 5. Odd values show the
     * imgGun sprite and even values the imgMonster one.
     */
    private int flashCount = 0;
    private int flashCounter2 = 0;
    private int flashCounter3 = 0;
    /**
     * Slide positions for state 3, stepped to exactly 200 and 140, the values the next stage
     * tests.
     */
    private int monsterY = 0;
    private int monsterX = 0;
    /**
     * Size of imgGun[0], cached by loadBaseImages and used in states 1 and 2 to place the
     * vertically centred band.
     */
    private int gunW;
    private int gunH;
    /**
     * imgGun[k] loads from "/cg_k.png". imgMonster[k] loads from "/cg(k+4)_0.png", e.g.
     * imgMonster[0] from "/cg4_0.png", and flashes in place of imgGun[4+k].
     */
    private Image[] imgGun = new Image[11];
    private Image[] imgMonster = new Image[3];
    /**
     * State of the one fade shared by every call: fade_sum totals the sleep values passed in,
     * fade_a is the current alpha, and fade_kind holds the model and colour of the fade in
     * progress.
     */
    private static int fade_sum = 0;
    private static int fade_a = 0;
    private static int fade_kind = 0;
    public boolean blnKeyOK;

    public IntroScreen() {
        this.startIndex = 0;
        this.state = -1;
        if (this.imgCmdOK == null) {
            // All three loads sit in one try, so if an earlier load throws, the later ones are not
            // attempted and stay null.
            try {
                this.imgCmdOK = Image.createImage("/icond.png");
                this.bgImage = Image.createImage("/dt.png");
                this.tipImage = Image.createImage("/tip.png");
            } catch (Exception e) {
                // images stay null if loading fails
            }
        }
    }

    /**
     * Drops the scene sprites and the background so they can be garbage-collected. imgCmdOK and
     * tipImage were already nulled on leaving state -1.
     */
    private void releaseImages() {
        int i;
        for (i = 0; i < this.imgGun.length; ++i) {
            if (this.imgGun[i] != null) {
                this.imgGun[i] = null;
            }
        }
        for (i = 0; i < this.imgMonster.length; ++i) {
            if (this.imgMonster[i] != null) {
                this.imgMonster[i] = null;
            }
        }
        this.bgImage = null;
    }

    /**
     * Loads "/name.png" only when img is null, otherwise returns img unchanged; if loading fails,
     * the result is null.
     */
    private static Image loadImage(Image img, String name) {
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
            } catch (Exception e) {
                // returns null if the image cannot be loaded
            }
        }
        return img;
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        int i;
        // Clears the whole screen before each state draws, so nothing from the previous frame
        // remains.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case -2: {
                g.setColor(splashColors[this.splashIndex]);
                g.fillRect(0, 0, 240, 320);
                // a - b >> 1 parses as (a - b) >> 1 because shift binds more loosely than minus,
                // so this centres the image: a 100-pixel-wide splash gives x = (240 - 100) >> 1 =
                // 70.
                g.drawImage(this.splash[this.splashIndex], 240 - this.splash[this.splashIndex].getWidth() >> 1, 320 - this.splash[this.splashIndex].getHeight() >> 1, 0);
                // The first splash frame starts the 2 s timer that update checks.
                if (this.lastSplashTime == 0L) {
                    this.lastSplashTime = System.currentTimeMillis();
                }
                break;
            }
            case -1: {
                g.drawImage(this.bgImage, 0, 0, 0);
                // Anchor 17 is TOP|HCENTER, so the icon is centred on x 120 with its top halfway
                // down the leftover height.
                g.drawImage(this.imgCmdOK, 120, 320 - this.imgCmdOK.getHeight() >> 1, 17);
                g.setFont(Fonts.font);
                g.setColor(0xFFFFFF);
                // Anchor 36 is BOTTOM|LEFT, pinning the label to the lower-left corner.
                g.drawString("\u786e\u5b9a", 0, 320, 36);
                int jx = 240 - this.imgCmdOK.getWidth() >> 1;
                int jy = 320 - this.imgCmdOK.getHeight() >> 1;
                // One bar per 10 volume: level 100 draws 10 bars, level 0 draws none.
                for (i = 0; i < GameCanvas.volumeLevel / 10; ++i) {
                    g.setColor(0xFF00);
                    // i - 1 << 2 parses as (i - 1) << 2. The bars share a bottom edge at jy + 48
                    // and grow taller: i = 0 gives y jy+44 and height 4, i = 1 gives jy+40 and 8,
                    // i = 2 gives jy+36 and 12.
                    g.fillRect(jx + 34 + i * 9, jy + 40 - (i - 1 << 2), 6, i + 1 << 2);
                }
                g.drawImage(this.tipImage, 120, jy + this.imgCmdOK.getHeight() + this.tipImage.getHeight(), 17);
                break;
            }
            case 0: {
                g.setColor(-1);
                // Anchors 17, 40 and 36 put the question at the centre and the two answers at the
                // bottom-right and bottom-left corners.
                g.drawString("是否观看开场动画", 120, 160, 17);
                g.drawString("否", 240, 320, 40);
                g.drawString("是", 0, 320, 36);
                break;
            }
            case 1: {
                // Steps of 6 from 0 land on exactly 150 after 25 frames, the value update waits
                // for. A step that doesn't divide 150 would stop above it and state 1 would never
                // end.
                if (this.timeCounter < 150) {
                    this.timeCounter += 6;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 320 - this.gunH >> 1, this.gunW, this.gunH);
                // The two halves slide apart by timeCounter each frame, imgGun[1] to the left and
                // imgGun[0] to the right.
                g.drawImage(this.imgGun[1], -(240 - this.imgGun[1].getWidth() + 40) - this.timeCounter, 320 - this.imgGun[1].getHeight() >> 1, 0);
                g.drawImage(this.imgGun[0], (this.gunW >> 2) + this.timeCounter, (320 - this.gunH >> 1) - (this.gunH - this.imgGun[1].getHeight()), 0);
                // The counter is already stepped, so the black fade from opaque is drawn at 6, 12
                // and 18. Above 80 a red model 0 fade runs, and since fade_kind changes, the
                // shared fade restarts at alpha 0.
                if (this.timeCounter < 24) {
                    IntroScreen.fade(g, 1, 0, 0, 0, 240, 320, 20, 3000, 50);
                }
                if (this.timeCounter <= 80) break;
                IntroScreen.fade(g, 0, 0xFF0000, 0, 0, 240, 320, 5, 3000, 50);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 320 - this.gunH >> 1, this.gunW, this.gunH);
                // Tested before the step below, so the red overlay is drawn at 0, 21, 42 and 63.
                // It has the same model and colour as the end of state 1, so it keeps that alpha
                // instead of restarting.
                if (this.timeCounter < 84) {
                    IntroScreen.fade(g, 0, 0xFF0000, 0, 0, 240, 320, 5, 3000, 50);
                } else {
                    g.drawImage(this.imgGun[2], -(this.imgGun[2].getWidth() >> 1) - 120 + this.timeCounter, 320 - this.imgGun[2].getHeight() >> 1, 0);
                }
                // Steps of 21 reach exactly 714 after 34 frames, the value update waits for.
                if (this.timeCounter < 700) {
                    this.timeCounter += 21;
                    // Steps of 21 alternate the parity, so the 23x24 clip switches each frame
                    // between the cell right of the sprite origin and the cell below it, and only
                    // that cell of imgGun[3] is drawn.
                    if (this.timeCounter % 2 == 0) {
                        g.setClip(120 - (this.timeCounter >> 3) + 23 + this.shakeOffset, 320 - this.imgGun[2].getHeight() >> 1, 23, 24);
                    } else {
                        g.setClip(120 - (this.timeCounter >> 3), (320 - this.imgGun[2].getHeight() >> 1) + 23 + this.shakeOffset, 23, 24);
                    }
                    // From 101 to 509 imgGun[3] holds still. Past 509 it moves down 3 px per frame
                    // until shakeOffset reaches 21, after seven steps.
                    if (this.timeCounter > 100 && this.timeCounter <= 509) {
                        g.drawImage(this.imgGun[3], 120 - (this.timeCounter >> 3), (320 - this.imgGun[2].getHeight() >> 1) + 23, 0);
                    } else if (this.timeCounter > 509 && this.shakeOffset < 20) {
                        g.drawImage(this.imgGun[3], 120 - (this.timeCounter >> 3), (320 - this.imgGun[2].getHeight() >> 1) + 23 + this.shakeOffset, 0);
                        this.shakeOffset += 3;
                    }
                }
                // Restores the full-screen clip so the fade and the next frame are not cut to the
                // cell.
                g.setClip(0, 0, 240, 320);
                if (this.timeCounter <= 650) break;
                // From 672 on, a black fade with step 1 covers the band, gunH - 17 rows tall.
                IntroScreen.fade(g, 0, 0, 0, 320 - this.gunH >> 1, this.gunW, this.gunH - 17, 1, 3000, 50);
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // 40 × 5 = 200 exactly; the blink stages below start only at that value.
                if (this.timeCounter < 200) {
                    this.timeCounter += 40;
                }
                // Each later stage is nested behind the one before and runs only once that stage
                // has finished, while earlier stages keep drawing their last frame.
                if (this.timeCounter != 200) {
                    g.drawImage(this.imgGun[4], 240 - this.timeCounter, 320 - this.imgGun[4].getHeight() >> 1, 0);
                    break;
                }
                // flashCount runs 1 to 5: odd shows imgGun[4], even shows imgMonster[0]. It stops
                // at 5, so imgGun[4] remains.
                if (this.flashCount < 5) {
                    ++this.flashCount;
                }
                if (this.flashCount % 2 == 0) {
                    g.drawImage(this.imgMonster[0], 240 - this.timeCounter, 320 - this.imgGun[4].getHeight() >> 1, 0);
                } else {
                    g.drawImage(this.imgGun[4], 240 - this.timeCounter, 320 - this.imgGun[4].getHeight() >> 1, 0);
                }
                if (this.flashCount != 5) break;
                // Steps 0, 50, 100, 150, 200: the step past 160 lands on 200, which the next stage
                // tests.
                if (this.monsterY < 160) {
                    this.monsterY += 50;
                }
                g.drawImage(this.imgGun[5], this.imgGun[5].getWidth(), -30 + this.monsterY, 0);
                if (this.monsterY != 200) break;
                if (this.flashCounter2 < 5) {
                    ++this.flashCounter2;
                }
                if (this.flashCounter2 % 2 == 0) {
                    g.drawImage(this.imgMonster[1], this.imgGun[5].getWidth(), -30 + this.monsterY, 0);
                } else {
                    g.drawImage(this.imgGun[5], this.imgGun[5].getWidth(), -30 + this.monsterY, 0);
                }
                if (this.flashCounter2 != 5) break;
                // Steps 0, 35, 70, 105, 140 land on 140, which the next stage tests.
                if (this.monsterX < 110) {
                    this.monsterX += 35;
                }
                g.drawImage(this.imgGun[6], this.monsterX, this.imgGun[6].getHeight() >> 1, 0);
                if (this.monsterX != 140) break;
                if (this.flashCounter3 < 5) {
                    ++this.flashCounter3;
                }
                if (this.flashCounter3 % 2 == 0) {
                    g.drawImage(this.imgMonster[2], this.monsterX, this.imgGun[6].getHeight() >> 1, 0);
                } else {
                    g.drawImage(this.imgGun[6], this.monsterX, this.imgGun[6].getHeight() >> 1, 0);
                }
                // Redraws imgGun[5] after the third sprite so it stays on top.
                g.drawImage(this.imgGun[5], this.imgGun[5].getWidth(), -30 + this.monsterY, 0);
                break;
            }
            case 4: {
                // Steps of 5 reach 150 in 30 frames. imgGun[7] scrolls up with the counter and
                // stops at -120.
                if (this.timeCounter < 150) {
                    this.timeCounter += 5;
                }
                if (this.timeCounter > 120) {
                    g.drawImage(this.imgGun[7], 0, -120, 0);
                } else {
                    g.drawImage(this.imgGun[7], 0, -this.timeCounter, 0);
                }
                if (this.timeCounter < 10) break;
                // From 10 to 119, imgGun[9], [10] and [8] cycle, each for a band of 10 (two
                // frames), four times round.
                if (this.timeCounter >= 10 && this.timeCounter < 20) {
                    g.drawImage(this.imgGun[9], 0, 0, 0);
                } else if (this.timeCounter >= 20 && this.timeCounter < 30) {
                    g.drawImage(this.imgGun[10], 0, 0, 0);
                } else if (this.timeCounter >= 30 && this.timeCounter < 40) {
                    g.drawImage(this.imgGun[8], 0, 0, 0);
                } else if (this.timeCounter >= 40 && this.timeCounter < 50) {
                    g.drawImage(this.imgGun[9], 0, 0, 0);
                } else if (this.timeCounter >= 50 && this.timeCounter < 60) {
                    g.drawImage(this.imgGun[10], 0, 0, 0);
                } else if (this.timeCounter >= 60 && this.timeCounter < 70) {
                    g.drawImage(this.imgGun[8], 0, 0, 0);
                } else if (this.timeCounter >= 70 && this.timeCounter < 80) {
                    g.drawImage(this.imgGun[9], 0, 0, 0);
                } else if (this.timeCounter >= 80 && this.timeCounter < 90) {
                    g.drawImage(this.imgGun[10], 0, 0, 0);
                } else if (this.timeCounter >= 90 && this.timeCounter < 100) {
                    g.drawImage(this.imgGun[8], 0, 0, 0);
                } else if (this.timeCounter >= 100 && this.timeCounter < 110) {
                    g.drawImage(this.imgGun[9], 0, 0, 0);
                } else if (this.timeCounter >= 110 && this.timeCounter < 120) {
                    g.drawImage(this.imgGun[10], 0, 0, 0);
                }
                // The white fade is drawn only from 120 to 145.
                if (this.timeCounter < 120 || this.timeCounter > 145) break;
                IntroScreen.fade(g, 0, 0xFFFFFF, 0, 0, 240, 320, 20, 3000, 50);
                break;
            }
            case 5: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                // 2 × 5 = 10, the value update waits for.
                if (this.timeCounter < 10) {
                    this.timeCounter += 2;
                }
                // bgImage was nulled on leaving state -1, so /5.png loads on this state's first
                // frame and is kept. After an IOException it stays null.
                try {
                    if (this.bgImage == null) {
                        this.bgImage = Image.createImage("/5.png");
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                // Drops the state 4 images; once they are null, later frames skip them.
                for (i = 7; i < 11; ++i) {
                    if (this.imgGun[i] != null) {
                        this.imgGun[i] = null;
                    }
                }
                g.drawImage(this.bgImage, 0, 0, 0);
                // Rises to 10, then swings between 10 and 9 each frame. Because 9 % 3 == 0, the
                // text then blinks orange and white on alternate frames.
                if (this.animationFrame < 10) {
                    ++this.animationFrame;
                } else {
                    --this.animationFrame;
                }
                g.setFont(Fonts.font);
                if (this.animationFrame % 3 == 0) {
                    g.setColor(0xFF9000);
                } else {
                    g.setColor(0xFFFFFF);
                }
                // The string is six wide characters, so starting three widths left of 120 centres
                // it. Anchor 36 sets its bottom-left corner at y 300.
                g.drawString("\u6309\u4efb\u610f\u952e" + "\u7ee7\u7eed", 120 - GameCanvas.wideCharWidth * 3, 300, 36);
                break;
            }
        }
        this.nowTime = System.currentTimeMillis();
        // cap the frame rate at one frame per 100 ms
        long timeDiff = this.nowTime - this.lastUpdate;
        // Example: update stamps t and paint ends at t + 30, so it sleeps 70 ms. If paint takes
        // 100 ms or more, there is no sleep.
        if (timeDiff < 100) {
            try {
                Thread.sleep(100 - timeDiff);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads only the missing base images. imgGun[0] must load here, because its size is read right
     * away.
     */
    private void loadBaseImages() {
        int i;
        for (i = 0; i < 2; ++i) {
            if (this.imgGun[i] != null) continue;
            this.imgGun[i] = IntroScreen.loadImage(this.imgGun[i], "cg_" + i);
        }
        this.gunW = this.imgGun[0].getWidth();
        this.gunH = this.imgGun[0].getHeight();
    }

    /**
     * Called on leaving state 2: drops that state's images and loads the sprites of state 3.
     */
    private void loadSceneSprites() {
        int i;
        for (i = 2; i < 4; ++i) {
            if (this.imgGun[i] == null) continue;
            this.imgGun[i] = null;
        }
        for (i = 4; i < 7; ++i) {
            if (this.imgGun[i] != null) continue;
            this.imgGun[i] = IntroScreen.loadImage(this.imgGun[i], "cg_" + i);
        }
        for (i = 0; i < 3; ++i) {
            this.imgMonster[i] = IntroScreen.loadImage(this.imgMonster[i], "cg" + (i + 4) + "_" + 0);
        }
    }

    /**
     * Called on leaving state 3: drops its sprites and loads the images of state 4.
     */
    private void loadNextSprites() {
        for (int i = 4; i < 7; ++i) {
            if (this.imgGun[i] == null) continue;
            this.imgGun[i] = null;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.imgMonster[i] == null) continue;
            this.imgMonster[i] = null;
        }
        for (int i = 7; i < 11; ++i) {
            this.imgGun[i] = IntroScreen.loadImage(this.imgGun[i], "cg_" + i);
        }
    }

    /**
     * Fills the rectangle with one colour whose alpha steps each call, so repeated calls over
     * frames give a fade. Model 1 starts fully opaque and lowers alpha by nStep, model 0 starts
     * transparent and raises it. fade_a and fade_sum are static, so every fade in the intro shares
     * one running fade: a call with another model or colour than the last starts a new one.
     */
    private static boolean fade(javax.microedition.lcdui.Graphics g, int model, int color, int x, int y, int w, int h, int nStep, int fadeT, int sleep) {
        int x1 = x;
        int y1 = y;
        int w1 = w;
        int h1 = h;
        int wi = 20;
        // One strip of 20 rows by w pixels, all the same ARGB value, drawn repeatedly down the
        // rectangle instead of a full w*h buffer.
        int[] fRGB = new int[w1 * wi];
        // Alpha is seeded only at the first call of a fade cycle or of a new fade. Later calls keep
        // the stepped value from the previous frame.
        if (fade_kind != (model << 24 | color)) {
            // The key packs the model into the top byte above the colour, so model 1 black
            // (0x01000000) and model 0 red (0x00FF0000) differ.
            fade_kind = model << 24 | color;
            fade_sum = 0;
        }
        if (fade_sum == 0) {
            if (model == 1) {
                fade_a = 255;
            } else if (model == 0) {
                fade_a = 0;
            }
        }
        int fade_c = color;
        int i = 0;
        int ii = fade_c & 0xFFFFFF;
        // Alpha goes in the top byte above the 24-bit colour, e.g. alpha 60 over red gives
        // 0x3CFF0000.
        int aa = fade_a << 24;
        int rd = aa | ii;
        while (i < fRGB.length) {
            fRGB[i] = rd;
            ++i;
        }
        i = 0;
        // Strips start at y, y + 20, and so on, each 20 rows tall, until they cover h.
        while (i < h1) {
            g.drawRGB(fRGB, 0, w1, x1, y1 + i, w1, wi, true);
            i += wi;
        }
        // With sleep 50 and fadeT 3000, as every caller passes, this returns true on the 60th call
        // and resets fade_sum, so the next call reseeds alpha.
        fade_sum += sleep;
        if (fade_sum >= fadeT) {
            fade_sum = 0;
            return true;
        }
        // The step comes after drawing, so the first call of a fade draws the seeded alpha.
        if (model == 1) {
            fade_a -= nStep;
        } else if (model == 0) {
            fade_a += nStep;
        }
        return false;
    }

    public final void update() {
        // Stamps the time for paint's frame cap and requests a repaint, then checks the counters
        // that paint has advanced.
        this.lastUpdate = System.currentTimeMillis();
        GameCanvas.repaintCanvas();
        switch (this.state) {
            case -1: {
                // Each frame that a volume flag is set moves the volume by 10, kept between 0 and
                // 100. Music starts or stops below, depending on whether the level is above zero.
                if (this.volumeDown && GameCanvas.volumeLevel > 0) {
                    GameCanvas.volumeLevel -= 10;
                }
                if (this.volumeUp && GameCanvas.volumeLevel < 100) {
                    GameCanvas.volumeLevel += 10;
                }
                // Leaving the volume screen: its three images are dropped, the images of the first
                // scene are loaded and state 1 starts with counters at 0.
                if (this.blnCmdOK) {
                    this.bgImage = null;
                    this.tipImage = null;
                    this.imgCmdOK = null;
                    this.loadBaseImages();
                    this.state = 1;
                } else if (this.blnKeyOK) {
                    this.bgImage = null;
                    this.tipImage = null;
                    this.imgCmdOK = null;
                    this.loadBaseImages();
                    this.state = 1;
                }
                // Runs on every update in state -1, so startMusic or stopMusic is called each
                // frame.
                if (GameCanvas.volumeLevel > 0) {
                    GameCanvas.soundOn = true;
                    GameCanvas.instance.startMusic();
                    break;
                }
                GameCanvas.soundOn = false;
                GameCanvas.instance.stopMusic();
                break;
            }
            case -2: {
                // Uses nowTime from the last paint. After 2000 ms the next splash is shown, and
                // after the last one state -1 begins.
                if (this.nowTime - this.lastSplashTime > 2000) {
                    this.lastSplashTime = this.nowTime;
                    ++this.splashIndex;
                    if (this.splashIndex != this.splash.length) break;
                    this.state = -1;
                    break;
                }
                return;
            }
            case 0: {
                // State 0 moves to state 1 on its first update and clears inIntro.
                ++this.state;
                GameCanvas.instance.inIntro = false;
                break;
            }
            case 1: {
                // Needs the exact end value that paint's steps of 6 reach.
                if (this.timeCounter != 150) break;
                // Drops the state 1 halves and loads cg_2 and cg_3 for state 2.
                int i = 0;
                while (i < 2) {
                    if (this.imgGun[i] != null) {
                        this.imgGun[i] = null;
                    }
                    ++i;
                }
                i = 2;
                while (i < 4) {
                    if (this.imgGun[i] == null) {
                        this.imgGun[i] = IntroScreen.loadImage(this.imgGun[i], "cg_" + i);
                    }
                    ++i;
                }
                this.state = 2;
                this.timeCounter = 0;
                break;
            }
            case 2: {
                // 714 is the exact end value of paint's steps of 21.
                if (this.timeCounter != 714) break;
                this.loadSceneSprites();
                this.state = 3;
                this.timeCounter = 0;
                break;
            }
            case 3: {
                // flashCounter3 reaches 5 only after all the earlier stages of state 3 have
                // finished.
                if (this.flashCounter3 != 5) break;
                this.loadNextSprites();
                this.state = 4;
                this.timeCounter = 0;
                break;
            }
            case 4: {
                // There is no break here, so control falls into case 5, whose test fails because
                // timeCounter was just set to 0.
                if (this.timeCounter != 150) break;
                this.state = 5;
                this.timeCounter = 0;
            }
            // Waits until paint has stepped the counter to 10 (five steps of 2) and a key is
            // held down. Only then are the intro images dropped.
            case 5: {
                if (this.timeCounter != 10 || !this.anyKeyDown) break;
                // Clears inIntro and drops the remaining intro images.
                GameCanvas.instance.inIntro = false;
                this.releaseImages();
            }
        }
    }
}
