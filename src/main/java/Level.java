/*
 * Runs one play session of a side-scrolling brawler. update advances a per-frame state machine and
 * render draws whatever state update left behind, so nothing appears until update has run once and
 * set running. The player walks a depth band over two scrolling TileMaps. When the map column at
 * the view's right edge carries a spawn code, a wave of enemies is built in parallel slot arrays,
 * and the view stops scrolling until every slot is retired. Pause, the in-game menu, the save
 * prompt, the level-clear screen and the loading screen are boolean flags that update and render
 * both check in the same order. health, playerState and animFrame are static and are reset by the
 * constructor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One Level object carries play through every stage. Moving to the next stage increments level and
 * rebuilds the tile maps in resetLevel instead of constructing a new Level, and the constructor
 * stores the object in the static instance.
 */
public final class Level {
    public boolean started;
    /**
     * Set by update on every in-game frame. render draws nothing while it is false, so the first
     * frame after construction stays blank.
     */
    private boolean running;
    /**
     * Indexed by level 1 to 6; slot 0 is never used. A y between groundMinY and groundMaxY of the
     * current level is always walkable. laneY is the row where ordinary enemies appear, and for
     * every level it lies inside that band.
     */
    private int[] groundMinY;
    private int[] laneY;
    private int[] groundMaxY;
    /**
     * True while play is paused. It is set by cancel or confirm during normal play. update returns
     * right after the pause checks unless confirm opens the menu, and render shows the pause
     * labels instead of the go arrow.
     */
    boolean paused;
    private Sprite explosionSprite;
    private int screenWidth;
    private int screenHeight;
    private InputState input;
    private Random random;
    private int frameCounter;
    private TileMap farLayer;
    private TileMap nearLayer;
    private Sprite goSprite;
    /**
     * Left edge of the view in world pixels. Player x and ordinary or patrolling enemy x are world
     * coordinates and become screen x by subtracting this value. Falling enemies (type 7) store
     * screen x directly.
     */
    int scrollX;
    public int level;
    /**
     * Per-level cutoff used by isWalkable: a map tile value below it can be walked on, and a value
     * at or above it blocks.
     */
    private int[] solidTileLimit;
    /**
     * The player's own sheet, loaded from p<spriteIndex> with 6 by 2
     * frames. Its frame width also sets the attack reach and the margin the player keeps from both
     * view edges.
     */
    private Sprite heroSprite;
    private int playerX;
    private int playerY;
    /**
     * Counts frames within the current playerState. Walking cycles 0 to 7, an attack ends when it
     * reaches 4, and dying ends at 36.
     */
    static int animFrame;
    /**
     * Frames of invulnerability left. While it is above zero, enemy strikes and patroller contact
     * do no damage, and drawPlayer skips every even value so the player blinks.
     */
    private int invulnTimer;
    private boolean facingLeft;
    static int health;
    private Sprite bonusHeartSprite;
    private Sprite shadowSprite;
    /**
     * 0 walking, 1 attacking, 2 dying.
     */
    static int playerState;
    private int attackCooldown;
    /**
     * Set while keypad 1 or 3 is held. It makes the player face away from the direction of
     * horizontal travel.
     */
    private boolean invertDirection;
    /**
     * Per-type tables indexed by the enemy type code taken from a spawn nibble. Reading column 3:
     * 4 hit points, 1 damage, speed 4, five per wave. Types 6 and 7 have their own movement code
     * in update; every other type chases the player.
     */
    private int[] maxHp;
    private int[] attackDamage;
    private int[] moveSpeed;
    private int[] spawnCount;
    /**
     * When true, an enemy that survives a hit jumps away in state 6 for leapSpeed frames.
     * Otherwise it is stunned in state 1.
     */
    private boolean[] leapsOnHit;
    private int[] leapSpeed;
    /**
     * enemyCount is the number of slots the current wave uses and bounds every enemy loop.
     * activeEnemies counts slots not yet retired to state 0, and the wave ends when it reaches
     * zero.
     */
    private int enemyCount;
    private int activeEnemies;
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Slot state: 0 retired, 1 waiting or stunned, 2 moving, 3 winding up a strike, 4 exploding, 5
     * recovering after a strike, 6 leaping away after a hit, 7 a bonus heart lying on the ground.
     */
    private int[] enemyState;
    private int[] enemyTimer;
    private boolean[] enemyFacingRight;
    private int[] enemySide;
    private int[] enemyHp;
    /**
     * Its meaning depends on type and state. For type 6 it is a heading of plus or minus 1. For
     * type 7 it is a fall offset that climbs toward zero. In states 6 and 7 it is a frame
     * countdown.
     */
    private int[] enemyVelocity;
    /**
     * Slot indices ordered by enemyY, so render can paint from back to front.
     */
    private int[] drawOrder;
    /**
     * leftEnemySprite holds the sheet of the wave's first enemy type (side 0) and
     * rightEnemySprite the sheet of its second type (side 1).
     */
    public Sprite leftEnemySprite;
    public Sprite rightEnemySprite;
    /**
     * Enemy type codes for the current wave's side-0 and side-1 slots. rightType is 0 when the
     * wave has only one type.
     */
    private int leftType;
    private int rightType;
    private Renderer hud;
    private Renderer textLayer;
    /**
     * True from the moment a wave is spawned until its last slot is retired. While it is set,
     * scrollDelta is forced to 0, so the view holds still.
     */
    private boolean enemiesSpawning;
    /**
     * Indexed by level. A nonzero entry makes nearLayer scroll by that fixed amount on every
     * walking frame, whatever the player does.
     */
    private int[] nearDriftSpeeds;
    private int nearDrift;
    /**
     * Cleared early in each in-game frame and set again while the view's right edge touches the
     * last map column. It freezes player movement and attacks and makes render flash the win
     * image.
     */
    boolean reachedGoal;
    private int levelEndTimer;
    private Image[] leftTileImages;
    private Image[] rightTileImages;
    private Sprite interfaceSprite;
    private Sprite loseSprite;
    private Sprite winSprite;
    private GameCanvas audio;
    private boolean starting;
    private boolean switchingLevel;
    /**
     * Enemy types whose sheets are loaded now. A value of -1 forces a reload at the next wave.
     */
    private int loadedLeft;
    private int loadedRight;
    /**
     * Pixels the view scrolls this frame, always kept between 0 and 8.
     */
    private int scrollDelta;
    boolean playerDead;
    private boolean drawing;
    public static int backgroundStyle = 0;
    private MenuScreen resources;
    /**
     * Added to every damage value enemies deal. A type with attackDamage 1 still takes 4 health
     * per hit.
     */
    private int hitPenalty;
    static Level instance;
    private int lastLevel;
    private boolean loadingScreen;
    private int loadingTimer;
    public static boolean exitToMenu;
    private boolean inMenu;
    private boolean inHelp;
    private boolean inOptions;
    private boolean levelClearPending;
    public boolean levelWon;
    /**
     * Pixel offset of the in-game menu cursor, stepping by 32 from 0 to 96. The same value chooses
     * the action on confirm and places the arrows in render.
     */
    private int menuSelection;
    private int loadingDots;
    private boolean levelClearScreen;
    private boolean confirmQuit;

    /**
     * Builds every lookup table, gives each empty tile-image slot a blank image, and loads the
     * player and HUD sprites. It then calls resetLevel to place the player and build the maps for
     * level. spriteIndex selects the player sheet.
     */
    public Level(int level, int spriteIndex, int unusedWidth, int unusedHeight, InputState input, Renderer hud,
            boolean unusedFlag, Image[] leftTileImages, Image[] rightTileImages, GameCanvas audio,
            MenuScreen resources) {
        groundMinY = new int[]{0, 37, 25, 25, 33, 17, 25};
        laneY = new int[]{0, 42, 27, 29, 35, 21, 29};
        groundMaxY = new int[]{0, 49, 29, 33, 37, 25, 33};
        started = false;
        running = false;
        paused = false;
        frameCounter = 0;
        hitPenalty = 3;
        // Reaching the map end on a level below lastLevel offers a save and then the next stage.
        // Reaching it on lastLevel sets levelWon instead.
        lastLevel = 5;
        loadingScreen = false;
        loadingTimer = 0;
        inMenu = false;
        inHelp = false;
        inOptions = false;
        levelClearPending = false;
        levelWon = false;
        menuSelection = 0;
        loadingDots = 0;
        levelClearScreen = false;
        this.resources = resources;
        instance = this;
        animFrame = 0;
        invulnTimer = 0;
        facingLeft = false;
        playerState = 0;
        invertDirection = false;
        maxHp = new int[]{0, 16, 24, 4, 8, 12, 4, 1, 0, 0, 0};
        attackDamage = new int[]{0, 3, 4, 1, 1, 2, 2, 4, 0, 0, 0};
        moveSpeed = new int[]{0, 2, 4, 4, 6, 5, 7, 1, 0, 0, 0};
        spawnCount = new int[]{0, 2, 2, 5, 2, 2, 4, 6, 0, 0, 0};
        leapsOnHit = new boolean[]{false, true, true, false, true, true, false, false, false, false};
        leapSpeed = new int[]{0, 22, 18, 0, 14, 5, 0, 0, 0, 0, 0};
        enemyCount = 0;
        activeEnemies = 0;
        enemyX = new int[12];
        enemyY = new int[12];
        enemyState = new int[12];
        enemyTimer = new int[12];
        enemyFacingRight = new boolean[12];
        enemySide = new int[12];
        enemyHp = new int[12];
        enemyVelocity = new int[12];
        drawOrder = new int[12];
        leftType = 0;
        rightType = 0;
        enemiesSpawning = false;
        nearDriftSpeeds = new int[]{0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        nearDrift = 0;
        reachedGoal = false;
        levelEndTimer = 0;
        starting = false;
        switchingLevel = false;
        loadedLeft = -1;
        loadedRight = -1;
        scrollDelta = 0;
        playerDead = false;
        drawing = false;
        screenWidth = 240;
        screenHeight = 320;
        this.hud = hud;
        this.input = input;
        this.level = level;
        this.leftTileImages = leftTileImages;
        this.rightTileImages = rightTileImages;
        // TileMap receives these arrays as they are, so each of the 11 slots gets a blank image
        // when none was supplied: 24 by 144 for the left set and 24 by 48 for the right set.
        for (int i = 0; i < 11; i++) {
            if (this.leftTileImages[i] == null) {
                this.leftTileImages[i] = Image.createImage(24, 144);
            }
            if (this.rightTileImages[i] == null) {
                this.rightTileImages[i] = Image.createImage(24, 48);
            }
        }
        this.audio = audio;
        // A second full-screen Renderer, used for menu and dialog text.
        textLayer = new Renderer(240, 320);
        textLayer.init();
        textLayer.fontSize = 6;
        random = new Random();
        // The old reference is dropped and a collection requested before the load, so the previous
        // sheet can be reclaimed first. Every enemy sheet load below follows the same pattern.
        heroSprite = null;
        System.gc();
        heroSprite = new Sprite("/gfx/p" + spriteIndex + ".png", 6, 2, true);
        // Health restarts at 100 for each new Level. It carries over between stages, because
        // resetLevel never touches it.
        health = 100;
        solidTileLimit = new int[]{0, 58, 51, 46, 49, 55, 41};
        goSprite = new Sprite("/gfx/go.png", 1, 1, true);
        bonusHeartSprite = new Sprite("/gfx/bonus_coeur.png", 1, 1, true);
        shadowSprite = new Sprite("/gfx/shadow.png", 1, 1, true);
        explosionSprite = new Sprite("/gfx/a.png", 6, 1, true);
        interfaceSprite = new Sprite("/gfx/interface.png", 1, 1, true);
        resetLevel();
    }

    /**
     * Clears the four direction flags and the menu flag. confirm, cancel, attack, select and
     * keyStates are left as they are.
     */
    final void clearInput() {
        this.input.up = false;
        this.input.right = false;
        this.input.left = false;
        this.input.down = false;
        this.input.softRight = false;
    }

    /**
     * Prepares the current level. It empties the wave, drops both enemy sheets, places the player
     * 30 pixels left of the screen for the walk-in, and rewinds the view. farLayer is built before
     * nearLayer because nearLayer is given it. Callers reset loadedLeft and loadedRight themselves
     * when the sheets must reload.
     */
    private void resetLevel() {
        enemyCount = 0;
        activeEnemies = 0;
        leftEnemySprite = null;
        rightEnemySprite = null;
        System.gc();
        playerX = -30;
        playerY = 25;
        starting = true;
        scrollX = 0;
        // Fixed for the whole stage; see nearDriftSpeeds.
        nearDrift = nearDriftSpeeds[level];
        farLayer = new TileMap(10, 6, 2, level, 24, 24, null, leftTileImages);
        nearLayer = new TileMap(10, 2, 0, level, 24, 24, farLayer, rightTileImages);
        // Every slot is cleared, not just those of the last wave, so no stale enemy survives into
        // the new stage.
        for (int i = 0; i < 12; i++) {
            enemyState[i] = 0;
        }
    }

    /**
     * Drops the references to every sprite and shared image. Each path where update returns false
     * calls this first. render relies on sprites cleared here, so the frame loop must stop drawing
     * this Level afterwards.
     */
    private void releaseResources() {
        TileMap.sprites = null;
        TileMap.tileSheet = null;
        leftEnemySprite = null;
        rightEnemySprite = null;
        heroSprite = null;
        goSprite = null;
        bonusHeartSprite = null;
        shadowSprite = null;
        explosionSprite = null;
        interfaceSprite = null;
        resources.arrowSprite = null;
        resources.dialogBackground = null;
        winSprite = null;
        loseSprite = null;
        for (int i = 0; i < 11; i++) {
            GameCanvas.instance.images[i] = null;
            GameCanvas.instance.altImages[i] = null;
        }
    }

    /**
     * Advances one frame and returns false only when the level is over: the death animation
     * finished, quit was confirmed, or exitToMenu was seen. Outside the menu the steps run in
     * order: pause handling, scripted walk-in or stage switch, wave AI, goal and dialog checks,
     * loading timer, wave spawning, then the player state machine and the depth sort. Inside the
     * menu, only the active sub-screen's input is handled.
     */
    public final boolean update() {
        if (!inMenu) {
            // While paused, cancel resumes from the next frame. Confirm opens the menu, and the
            // rest of this frame still runs. Any other frame returns here with the world frozen.
            if (paused) {
                if (input.cancel) {
                    input.cancel = false;
                    paused = false;
                    GameCanvas.sleepFrame(50);
                    audio.startMusic();
                    GameCanvas.sleepFrame(50);
                }
                if (!input.confirm) {
                    return true;
                }
                inMenu = true;
                paused = true;
                input.confirm = false;
                input.select = false;
            }
            // Confirm during normal play also pauses and opens the menu, except while the save
            // prompt or the level-clear screen owns the confirm key.
            if (input.confirm && !levelClearPending && !levelClearScreen) {
                inMenu = true;
                paused = true;
                input.confirm = false;
                input.select = false;
            }
            // exitToMenu is static and is set by cancel on the level-clear screen, so the exit
            // happens one frame after that choice.
            if (exitToMenu) {
                exitToMenu = false;
                resources.state = 1;
                releaseResources();
                return false;
            }
            running = true;
            // Cancel pauses play unless a save or level-clear dialog is showing; there, the dialog
            // code below uses cancel as its answer.
            if (input.cancel) {
                if (!levelClearScreen && !levelClearPending) {
                    paused = true;
                    input.cancel = false;
                    audio.stopMusic();
                }
            }
            // Scripted walk: the player moves 7 pixels right per frame whatever the input, and the
            // rest of the frame is skipped. At level start the walk begins at x -30 and ends after
            // 9 frames at x 33.
            if (starting || switchingLevel) {
                facingLeft = false;
                playerX += 7;
                animFrame = ++animFrame % 8;
                if (starting && playerX > 30) {
                    starting = false;
                    reachedGoal = false;
                }
                if (switchingLevel) {
                    loadedLeft = -1;
                    loadedRight = -1;
                    // The stage switch lasts 23 frames. The first frame sets the timer to 22, the
                    // next 22 frames count it down, and the frame that reaches 0 loads the next
                    // level.
                    if (levelEndTimer == 0) {
                        levelEndTimer = 22;
                    }
                    else {
                        levelEndTimer--;
                    }
                    if (levelEndTimer == 0) {
                        reachedGoal = false;
                        // Levels run 1 to 5 and wrap from 5 back to 1. resetLevel sets starting,
                        // so the new stage opens with its own walk-in.
                        if (++level == 6) {
                            level = 1;
                        }
                        audio.stopMusic();
                        resetLevel();
                        audio.playMusic(level);
                        audio.startMusic();
                        switchingLevel = false;
                    }
                }
                return true;
            }
            reachedGoal = false;
            // Per-slot AI for the current wave. Each slot uses the type of its side, and moveSpeed
            // gives the step for both axes.
            if (enemiesSpawning) {
                Level self = this;
                for (int i = 0; i < self.enemyCount; i++) {
                    int enemyType = self.rightType;
                    if (self.enemySide[i] == 0) {
                        enemyType = self.leftType;
                    }
                    // idle stays 1 only when the enemy is already within half a frame width
                    // horizontally and one speed step vertically of the player. That means it is
                    // close enough to strike or, for a heart, to be collected.
                    int idle = 1;
                    int dx = 0;
                    int dy = 0;
                    int speed = self.moveSpeed[enemyType];
                    int speedY = self.moveSpeed[enemyType];
                    switch (self.enemyState[i]) {
                        // Waiting or recovering: the timer counts down to state 2. A patroller
                        // turns its heading toward the player every frame. A faller is placed
                        // again at a random screen spot each frame with its fall offset reset to
                        // minus the screen height, so it drops from wherever it was last placed.
                        case 1:
                        case 5:
                            if (--self.enemyTimer[i] == 0) {
                                self.enemyState[i] = 2;
                            }
                            if (enemyType == 6) {
                                if (self.enemyX[i] > self.playerX) {
                                    self.enemyVelocity[i] = -1;
                                }
                                else {
                                    self.enemyVelocity[i] = 1;
                                }
                            }
                            if (enemyType == 7) {
                                self.enemyVelocity[i] = -self.screenHeight;
                                int range = self.screenWidth - 20;
                                // Range 220 gives screen x from 10 to 229; y runs from 6 to 41.
                                self.enemyX[i] = 10 + Math.abs(self.random.nextInt() % range);
                                self.enemyY[i] = 6 + Math.abs(self.random.nextInt() % 36);
                            }
                            break;
                        case 2:
                        case 6:
                        case 7:
                            int dxToPlayer = self.enemyX[i] - self.playerX;
                            int dyToPlayer = self.enemyY[i] - self.playerY;
                            // Leaping after a hit: enemyVelocity counts the frames left, and the
                            // enemy moves only on x, away from the player. With type 1 (leapSpeed
                            // 22, speed 2) it can cover up to 44 pixels, though isWalkable may
                            // stop it sooner.
                            if (self.enemyState[i] == 6) {
                                if (--self.enemyVelocity[i] <= 0) {
                                    self.enemyState[i] = 2;
                                }
                                idle = 0;
                                if (dxToPlayer > 0) {
                                    dx = speed;
                                }
                                else {
                                    dx = -speed;
                                }
                                dy = 0;
                                self.enemyFacingRight[i] = !self.enemyFacingRight[i];
                            }
                            else {
                                // Chasing: one speed step per axis toward the player. A horizontal
                                // gap up to half of leftEnemySprite's frame width counts as in reach,
                                // and that width is used for both sides. Unary minus binds before
                                // the shift, so the left limit is (-width) >> 1.
                                if (dxToPlayer > self.leftEnemySprite.frameWidth >> 1) {
                                    idle = 0;
                                    dx = -speed;
                                }
                                if (dxToPlayer < -self.leftEnemySprite.frameWidth >> 1) {
                                    idle = 0;
                                    dx = speed;
                                }
                                if (dyToPlayer > speedY) {
                                    idle = 0;
                                    dy = -speedY;
                                }
                                if (dyToPlayer < -speedY) {
                                    idle = 0;
                                    dy = speedY;
                                }
                                // A heart never moves. It is removed when its 45-frame countdown
                                // runs out or when the player stands on it, and only pickup adds
                                // one point of health. Either way the slot's retirement is
                                // counted, so the wave can end.
                                if (self.enemyState[i] == 7) {
                                    if (--self.enemyVelocity[i] <= 0 || idle != 0) {
                                        self.enemyState[i] = 0;
                                        self.activeEnemies--;
                                        if (idle != 0) {
                                            health++;
                                        }
                                    }
                                    idle = 0;
                                    dx = 0;
                                    dy = 0;
                                }
                            }
                            self.enemyFacingRight[i] = false;
                            if (dxToPlayer > 0) {
                                self.enemyFacingRight[i] = true;
                            }
                            // In a leap the enemy ends up facing away from the player, the
                            // opposite of the chasing pose set just above.
                            if (self.enemyState[i] == 6) {
                                self.enemyFacingRight[i] = !self.enemyFacingRight[i];
                            }
                            // Ordinary enemies try x and y separately, so one blocked axis does
                            // not stop the other. An enemy that cannot move in state 2 while more
                            // than 20 pixels outside the view goes to state 4 and is retired like
                            // a defeated one.
                            int moved = 0;
                            if (enemyType < 6) {
                                if (dx != 0) {
                                    if (self.isWalkable(self.enemyX[i] + dx, self.enemyY[i])) {
                                        self.enemyX[i] += dx;
                                        moved = 1;
                                    }
                                }
                                if (dy != 0) {
                                    if (self.isWalkable(self.enemyX[i], self.enemyY[i] + dy)) {
                                        self.enemyY[i] += dy;
                                        moved = 1;
                                    }
                                }
                                if (moved == 0 && self.enemyState[i] == 2) {
                                    if (self.enemyX[i] < self.scrollX - 20 || self.enemyX[i] > self.scrollX + self.screenWidth + 20) {
                                        self.enemyTimer[i] = 0;
                                        self.enemyState[i] = 4;
                                    }
                                }
                            }
                            else {
                                if (enemyType == 6) {
                                    // A patroller moves speed times its heading. At a blocked tile
                                    // it turns around and then has a 1 in 16 chance of retiring.
                                    // It also retires once it is more than 70 pixels outside the
                                    // view.
                                    if (self.isWalkable(self.enemyX[i] + speed * self.enemyVelocity[i], self.enemyY[i])) {
                                        self.enemyX[i] += speed * self.enemyVelocity[i];
                                    }
                                    else {
                                        self.enemyVelocity[i] = -self.enemyVelocity[i];
                                        if ((self.random.nextInt() & 0xF) == 0) {
                                            self.enemyTimer[i] = 0;
                                            self.enemyState[i] = 4;
                                        }
                                    }
                                    // Facing flag false means the patroller is heading right.
                                    self.enemyFacingRight[i] = true;
                                    if (self.enemyVelocity[i] > 0) {
                                        self.enemyFacingRight[i] = false;
                                    }
                                    if (self.enemyX[i] < -70 + self.scrollX || self.enemyX[i] > self.screenWidth + self.scrollX + 70) {
                                        self.enemyTimer[i] = 0;
                                        self.enemyState[i] = 4;
                                    }
                                }
                                if (enemyType == 7) {
                                    // falling projectile: hits the player when it lands in the player's row
                                    self.enemyVelocity[i] += 8;
                                    // The offset starts at minus the screen height and rises 8 per
                                    // frame, so it first becomes positive on the 41st falling
                                    // frame (-320 + 328 = 8), which retires the slot.
                                    if (self.enemyVelocity[i] > 0) {
                                        self.activeEnemies--;
                                        self.enemyState[i] = 0;
                                    }
                                    int arcY;
                                    // The hit test runs on the frame whose drop height falls in
                                    // the same 8-pixel band as the landing row. For enemyY 30 the
                                    // landing row is 150 (band 18). The offset -160, reached after
                                    // 20 frames, gives 310 - 160 = 150, which matches. The player
                                    // is hit if x is within 18 and playerY is within 6 of 21, for
                                    // 7 damage and 80 invulnerable frames whatever invulnTimer
                                    // held.
                                    if ((arcY = self.enemyY[i] + 120 + self.enemyVelocity[i] + (self.screenHeight >> 1)) / 8 == (self.enemyY[i] + 120) / 8) {
                                        int distX = Math.abs(self.enemyX[i] - (self.playerX - self.scrollX));
                                        int distY = Math.abs(arcY - self.playerY - 120 - 7 - 2);
                                        if (distX < 18 && distY < 7) {
                                            health -= self.attackDamage[7] + self.hitPenalty;
                                            self.invulnTimer = 80;
                                        }
                                    }
                                }
                            }
                            // The move counter advances only on frames with movement, and render
                            // derives walking frames from it, so a still enemy holds its pose.
                            if (dx != 0 || dy != 0) {
                                self.enemyTimer[i]++;
                            }
                            // Patrollers hurt by contact alone: the player's feet must be within
                            // half the sheet's frame width on x and within 8 pixels on y. Type 6
                            // deals 2 + 3 = 5 and grants 40 invulnerable frames.
                            if (enemyType == 6) {
                                int enemyWidth;
                                if (self.enemySide[i] == 0) {
                                    enemyWidth = self.leftEnemySprite.frameWidth;
                                }
                                else {
                                    enemyWidth = self.rightEnemySprite.frameWidth;
                                }
                                if (self.playerX > self.enemyX[i] - (enemyWidth >> 1) && self.playerX < self.enemyX[i] + (enemyWidth >> 1) && self.playerY > self.enemyY[i] - 8 && self.playerY < self.enemyY[i] + 8 && self.invulnTimer == 0) {
                                    self.invulnTimer = 40;
                                    health -= self.attackDamage[6] + self.hitPenalty;
                                }
                            }
                            // An ordinary enemy in reach starts a strike with a 1 in 4 chance each
                            // frame. Patrollers and fallers never strike.
                            if (idle != 0 && (self.random.nextInt() & 3) == 0 && enemyType < 6) {
                                self.enemyState[i] = 3;
                                self.enemyTimer[i] = 0;
                            }
                            break;
                        // Strike wind-up: on the 4th frame the blow lands unless the player is
                        // invulnerable. Type 2, for example, deals 4 + 3 = 7 and grants 20
                        // invulnerable frames. The enemy then waits 4 frames in state 5 before
                        // moving again.
                        case 3:
                            if (++self.enemyTimer[i] == 4) {
                                if (self.invulnTimer == 0) {
                                    if (self.enemySide[i] == 0) {
                                        health -= self.attackDamage[self.leftType] + self.hitPenalty;
                                    }
                                    else {
                                        health -= self.attackDamage[self.rightType] + self.hitPenalty;
                                    }
                                    self.invulnTimer = 20;
                                }
                                self.enemyState[i] = 5;
                                self.enemyTimer[i] = 4;
                            }
                            break;
                        // The explosion shows timer values 0 to 5 as frames. On the 6th frame,
                        // about 22 in 100 ordinary enemies turn into a bonus heart 20 pixels
                        // farther from the player, pulled back to at least 5 pixels inside the
                        // view. The rest are retired. A heart keeps its slot active, so the scroll
                        // lock lasts until it is taken or expires.
                        case 4:
                            if (++self.enemyTimer[i] == 6) {
                                // a defeated enemy may leave a bonus heart behind
                                if (Math.abs(self.random.nextInt() % 100) <= 21 && enemyType != 7 && enemyType != 6) {
                                    self.enemyState[i] = 7;
                                    self.enemyVelocity[i] = 45;
                                    if (self.enemyX[i] > self.playerX) {
                                        self.enemyX[i] += 20;
                                    }
                                    else {
                                        self.enemyX[i] -= 20;
                                    }
                                    if (self.enemyX[i] - self.scrollX < 5) {
                                        self.enemyX[i] = self.scrollX + 5;
                                    }
                                    if (self.enemyX[i] - self.scrollX > self.screenWidth - 5) {
                                        self.enemyX[i] = self.screenWidth + self.scrollX - 5;
                                        break;
                                    }
                                }
                                else {
                                    self.enemyState[i] = 0;
                                    self.activeEnemies--;
                                }
                            }
                            break;
                    }
                }
                // Wave cleared: the scroll lock is released, enemyCount is emptied and scrollX
                // moves one pixel.
                if (self.activeEnemies == 0 && self.enemiesSpawning) {
                    self.enemiesSpawning = false;
                    self.enemyCount = 0;
                    self.scrollX++;
                }
            }
            // edgeTile is the map column at the view's right edge. With tileSize 24 and
            // tilesAcross 10, scrollX 480 gives 20 + 9 = 29. Reaching the last map column ends the
            // stage, unless a dialog or loading screen is already up.
            int edgeTile;
            if ((edgeTile = scrollX / farLayer.tileSize + farLayer.tilesAcross - 1) >= farLayer.mapWidth - 1 && !levelClearPending && !levelClearScreen && !loadingScreen) {
                reachedGoal = true;
                if (level < lastLevel) {
                    levelClearPending = true;
                }
                else {
                    levelWon = true;
                    levelClearPending = false;
                }
            }
            // Save prompt: confirm, keypad 5 or select stores the level and
            // resources.selectedIndex through saveBytes and keeps its result in continueAvailable.
            // Cancel skips saving. Either answer leads to the level-clear screen.
            if (levelClearPending && !levelClearScreen && !loadingScreen) {
                if (input.confirm || input.keyStates[5] || input.select) {
                    GameCanvas.instance.continueAvailable = GameCanvas.instance.saveBytes((byte) level, (byte) resources.selectedIndex);
                    input.confirm = false;
                    input.keyStates[5] = false;
                    input.select = false;
                    levelClearPending = false;
                    levelClearScreen = true;
                }
                else if (input.cancel) {
                    levelClearPending = false;
                    input.cancel = false;
                    levelClearScreen = true;
                    GameCanvas.instance.continueAvailable = false;
                }
            }
            // Level-clear screen, never used for level 5: confirm starts the loading screen and
            // the stage switch together. Cancel leaves through exitToMenu on the next frame.
            if (levelClearScreen && !loadingScreen && level != 5) {
                if (input.confirm || input.keyStates[5] || input.select) {
                    input.confirm = false;
                    input.keyStates[5] = false;
                    input.select = false;
                    loadingScreen = true;
                    switchingLevel = true;
                    levelClearScreen = false;
                }
                else if (input.cancel) {
                    input.cancel = false;
                    levelClearScreen = false;
                    exitToMenu = true;
                    loadingScreen = false;
                }
            }
            // The loading screen stays for 51 counted frames. Because the stage-switch and walk-in
            // branch returns early, counting starts only after the new stage's walk-in is over.
            if (loadingScreen) {
                if (loadingTimer < 50) {
                    loadingTimer++;
                }
                else {
                    loadingTimer = 0;
                    loadingScreen = false;
                }
            }
            // No wave may spawn while a dialog or loading screen is up or an exit is pending.
            byte spawnCode = 0;
            if (!levelClearPending && !levelClearScreen && !loadingScreen && !exitToMenu) {
                spawnCode = farLayer.spawnCodes[edgeTile];
            }
            // The column's code is cleared, so each spawn point fires only once.
            if (spawnCode != 0) {
                farLayer.spawnCodes[edgeTile] = 0;
                // Enemies start at the right side of the edge column, 24 pixels past its left
                // boundary.
                int spawnX = edgeTile * farLayer.tileSize + 24;
                Level self = this;
                int alternate = 0;
                int side = 1;
                self.enemyCount = 0;
                self.activeEnemies = 0;
                // low nibble: first enemy type, high nibble: second enemy type
                int leftCode = spawnCode & 0xF;
                int rightCode = spawnCode >> 4;
                int countFactor = 1;
                // The same type in both nibbles means one type at double count. Code 0x33, for
                // example, gives ten type-3 enemies and leaves side 1 empty.
                if (leftCode == rightCode) {
                    rightCode = 0;
                    countFactor = 2;
                }
                int spawnTotal;
                // More than two enemies in all makes spawns alternate between the right edge and a
                // point far left of the view. Types 1 and 2 together (2 + 2) alternate, while a
                // lone pair of type 1 (2 + 0) does not.
                if ((spawnTotal = self.spawnCount[leftCode] + self.spawnCount[rightCode]) * countFactor > 2) {
                    alternate = 1;
                }
                self.leftType = leftCode;
                self.rightType = rightCode;
                int loadChanged = 0;
                // Music is stopped while new sheets load and is started again once the wave is
                // placed.
                if (self.loadedLeft != leftCode || self.loadedRight != rightCode) {
                    loadChanged = 1;
                    self.audio.stopMusic();
                }
                self.running = true;
                // A sheet is reloaded only when its type differs from the one already loaded. Type
                // 6 uses a 4 by 2 sheet, type 7 a 7 by 1 sheet, and other types e<type> with 6 by
                // 2 frames. Type 0 on side 1 leaves rightEnemySprite null.
                if (self.loadedLeft != leftCode) {
                    self.loadedLeft = leftCode;
                    self.leftEnemySprite = null;
                    System.gc();
                    if (leftCode == 6) {
                        self.leftEnemySprite = new Sprite("/gfx/e6.png", 4, 2, true);
                    }
                    else if (leftCode == 7) {
                        self.leftEnemySprite = new Sprite("/gfx/e7.png", 7, 1, true);
                    }
                    else {
                        self.leftEnemySprite = new Sprite("/gfx/e" + leftCode + ".png", 6, 2, true);
                    }
                }
                if (self.loadedRight != rightCode) {
                    self.loadedRight = rightCode;
                    self.rightEnemySprite = null;
                    System.gc();
                    if (rightCode > 0) {
                        if (rightCode == 6) {
                            self.rightEnemySprite = new Sprite("/gfx/e6.png", 4, 2, true);
                        }
                        else if (rightCode == 7) {
                            self.rightEnemySprite = new Sprite("/gfx/e7.png", 7, 1, true);
                        }
                        else {
                            self.rightEnemySprite = new Sprite("/gfx/e" + rightCode + ".png", 6, 2, true);
                        }
                    }
                }
                // offX carries over between iterations. With alternation it is reset each time;
                // without it, each patroller starts a further 30 pixels left.
                int offX = 0;
                int spawnIndex = 0;
                for (int k = 0; k < self.spawnCount[leftCode] * countFactor; k++) {
                    if (alternate != 0) {
                        offX = 0;
                        // side flips before each spawn and starts from 1, so the first enemy lands
                        // on the right at offset 0. The next goes left of the view by the screen
                        // width plus two tiles plus 24, which is 312 pixels with 24-pixel tiles.
                        if ((side = side == 0 ? 1 : 0) != 0) {
                            offX = -self.screenWidth - (farLayer.tileSize << 1) - 24;
                        }
                    }
                    int laneYv = self.laneY[self.level];
                    // Patrollers get a random depth instead of laneY and start 30 pixels farther
                    // out on the side they enter from.
                    if (leftCode == 6) {
                        laneYv = Math.abs(self.random.nextInt() % 67);
                        if (side != 0) {
                            offX -= 30;
                        }
                        else {
                            offX += 30;
                        }
                    }
                    self.spawnEnemy(spawnX + offX, laneYv, 0);
                    // The index is read before the increment, so each new slot i gets drawOrder[i]
                    // = i and the wave starts in spawn order.
                    self.drawOrder[spawnIndex] = spawnIndex++;
                }
                if (rightCode != 0) {
                    for (int k = 0; k < self.spawnCount[rightCode]; k++) {
                        if (alternate != 0) {
                            offX = 0;
                            if ((side = side == 0 ? 1 : 0) != 0) {
                                offX = -self.screenWidth - (farLayer.tileSize << 1) - 24;
                            }
                        }
                        int laneYv = self.laneY[self.level];
                        if (rightCode == 6) {
                            laneYv = 18 + self.random.nextInt() % 18;
                            if (side != 0) {
                                offX -= 30;
                            }
                            else {
                                offX += 30;
                            }
                        }
                        self.spawnEnemy(spawnX + offX, laneYv, 1);
                        self.drawOrder[spawnIndex] = spawnIndex++;
                    }
                }
                // spawnEnemy has already counted every slot; these lines set the same totals and
                // start the wave with its scroll lock.
                self.enemiesSpawning = true;
                self.enemyCount = spawnIndex;
                self.activeEnemies = spawnIndex;
                if (loadChanged != 0) {
                    self.audio.startMusic();
                }
            }
            // Invulnerability runs down once per in-game frame in every player state.
            if (invulnTimer > 0) {
                invulnTimer--;
            }
            switch (playerState) {
                case 0:
                    if (health <= 0) {
                        playerState = 2;
                        animFrame = 0;
                    }
                    scrollDelta = 0;
                    int moveX = 0;
                    int moveY = 0;
                    // Keypad 2 and 8 or the up and down flags move 4 pixels vertically; 1, 4, 7
                    // and 3, 6, 9 move 3 pixels left or right. When opposite keys are held, down
                    // and right win because they are tested last.
                    if (input.keyStates[2] || input.up) {
                        moveY = -4;
                    }
                    if (input.keyStates[8] || input.down) {
                        moveY = 4;
                    }
                    if (input.keyStates[1] || input.keyStates[4] || input.keyStates[7] || input.left) {
                        moveX = -3;
                        invertDirection = false;
                    }
                    if (input.keyStates[3] || input.keyStates[6] || input.keyStates[9] || input.right) {
                        moveX = 3;
                        invertDirection = false;
                    }
                    // Holding keypad 1 or 3 reverses facing for this frame's move.
                    if (input.keyStates[1] || input.keyStates[3]) {
                        invertDirection = true;
                    }
                    if ((moveX == 0 && moveY == 0) || reachedGoal) {
                        animFrame = 0;
                    }
                    // An attack starts only after the cooldown expires and never once the goal is
                    // reached. The attack flag is consumed so one press starts one swing.
                    if ((input.keyStates[5] || input.attack) && attackCooldown == 0 && !reachedGoal) {
                        playerState = 1;
                        animFrame = 0;
                        input.attack = false;
                    }
                    if (attackCooldown > 0) {
                        attackCooldown--;
                    }
                    if (!reachedGoal) {
                        int dy = moveY;
                        int dx = moveX;
                        Level self = this;
                        if (self.invertDirection) {
                            if (dx < 0) {
                                self.facingLeft = false;
                            }
                            if (dx > 0) {
                                self.facingLeft = true;
                            }
                        }
                        else {
                            if (dx < 0) {
                                self.facingLeft = true;
                            }
                            if (dx > 0) {
                                self.facingLeft = false;
                            }
                        }
                        int nx = self.playerX + dx;
                        int ny = self.playerY + dy;
                        // Each axis is bounded on its own: y stays in 0 to 67, and x keeps half a
                        // player frame width inside the view. The combined target must still pass
                        // isWalkable, or neither axis moves.
                        int canMove = 0;
                        if (dy != 0) {
                            if (ny >= 0 && ny < 68) {
                                canMove = 1;
                            }
                            else {
                                ny = self.playerY;
                            }
                        }
                        if (dx != 0) {
                            if (nx > self.scrollX + (self.heroSprite.frameWidth >> 1) && nx < self.scrollX + self.screenWidth - (self.heroSprite.frameWidth >> 1)) {
                                canMove = 1;
                            }
                            else {
                                nx = self.playerX;
                            }
                        }
                        if (canMove != 0 && self.isWalkable(nx, ny)) {
                            self.playerY = ny;
                            self.playerX = nx;
                        }
                        if (!(dx == 0 && dy == 0)) {
                            animFrame = ++animFrame % 8;
                        }
                    }
                    // The view follows once the player is more than 52 pixels into the screen, at
                    // most 8 pixels per frame; a player at screen x 57 scrolls it 5. It never
                    // scrolls back and stays still during a wave.
                    scrollDelta = playerX - scrollX - 52;
                    if (scrollDelta < 0 || enemiesSpawning) {
                        scrollDelta = 0;
                    }
                    if (scrollDelta > 8) {
                        scrollDelta = 8;
                    }
                    scrollX += scrollDelta;
                    // farLayer's tiles move with the view while its offset moves twice as fast.
                    // nearLayer either follows the view or, on levels with a nearDriftSpeeds entry,
                    // drifts by that fixed amount.
                    farLayer.scroll(scrollDelta);
                    farLayer.moveOffset(scrollDelta << 1);
                    if (nearDrift > 0) {
                        nearLayer.scroll(nearDrift);
                        break;
                    }
                    nearLayer.scroll(scrollDelta);
                    break;
                // An attack lasts 4 frames, and hits are resolved only on the last one. A 4-frame
                // cooldown then blocks the next swing.
                case 1:
                    if (health <= 0) {
                        playerState = 2;
                        animFrame = 0;
                    }
                    if (++animFrame == 4) {
                        playerState = 0;
                        attackCooldown = 4;
                        animFrame = 0;
                        checkEnemyHits();
                    }
                    break;
                // After 36 frames of the death explosion, update releases everything and returns
                // false.
                case 2:
                    if (++animFrame == 36) {
                        releaseResources();
                        return false;
                    }
                    break;
            }
            sortDrawOrder();
        }
        else if (inOptions) {
            if (input.left) {
                input.left = false;
                if (GameCanvas.volumeLevel > 0) {
                    GameCanvas.volumeLevel -= 10;
                }
            }
            else if (input.right) {
                input.right = false;
                if (GameCanvas.volumeLevel < 100) {
                    GameCanvas.volumeLevel += 10;
                }
            }
            if (GameCanvas.volumeLevel > 0) {
                GameCanvas.soundOn = true;
                audio.startMusic();
            }
            else {
                GameCanvas.soundOn = false;
                audio.stopMusic();
            }
            if (input.confirm | input.select) {
                input.confirm = false;
                input.select = false;
                inOptions = false;
            }
            else if (input.cancel) {
                inOptions = false;
                input.cancel = false;
            }
        }
        else if (inHelp) {
            if (input.confirm | input.select) {
                input.confirm = false;
                input.select = false;
                inHelp = false;
            }
        }
        else if (confirmQuit) {
            if (input.confirm | input.select) {
                input.confirm = false;
                input.select = false;
                confirmQuit = false;
                resources.state = 1;
                releaseResources();
                return false;
            }
            if (input.cancel) {
                confirmQuit = false;
                input.cancel = false;
            }
        }
        else if (input.confirm | input.select) {
            input.confirm = false;
            input.select = false;
            // menu entries are 32 pixels apart
            switch (menuSelection) {
                // Resume works by faking a cancel, which the menu's cancel branch handles on the
                // next frame to close the menu and unpause.
                case 0:
                    input.cancel = true;
                    break;
                case 32:
                    inOptions = true;
                    break;
                case 64:
                    inHelp = true;
                    break;
                case 96:
                    confirmQuit = true;
                    break;
            }
        }
        else if (input.cancel) {
            input.cancel = false;
            paused = false;
            inMenu = false;
            GameCanvas.sleepFrame(50);
            audio.startMusic();
            GameCanvas.sleepFrame(50);
        }
        else if (input.up || input.keyStates[2]) {
            input.keyStates[2] = false;
            input.up = false;
            if (menuSelection > 0) {
                menuSelection -= 32;
            }
        }
        else if (input.down || input.keyStates[8]) {
            input.keyStates[8] = false;
            if (menuSelection < 96) {
                menuSelection += 32;
            }
            input.down = false;
        }
        return true;
    }

    /**
     * Applies the player's blow to every living ordinary enemy in front of the player. Reach is
     * within one player frame width to the left when facing left, or to the right otherwise, on x
     * only and at any depth. Each hit removes 4 hit points, so type 1 with 16 needs four hits and
     * type 3 with 4 falls to one.
     */
    private void checkEnemyHits() {
        for (int i = 0; i < enemyCount; i++) {
            int immune = 0;
            int type = leftType;
            if (enemySide[i] == 1) {
                type = rightType;
            }
            if (enemySide[i] == 0 && (leftType == 6 || leftType == 7)) {
                immune = 1;
            }
            if (enemySide[i] == 1 && (rightType == 6 || rightType == 7)) {
                immune = 1;
            }
            // Patrollers, fallers, retired slots and hearts cannot be hit.
            if (immune != 0 || enemyState[i] == 0 || enemyState[i] == 7) {
                continue;
            }
            int distance = playerX - enemyX[i];
            if ((facingLeft && distance >= 0 && distance < heroSprite.frameWidth) || (!facingLeft && distance <= 0 && distance > -heroSprite.frameWidth)) {
                enemyHp[i] -= 4;
                // An enemy at 0 or below starts its explosion. A survivor either leaps away for
                // leapSpeed frames (type 5 for 5 frames, type 1 for 22) or is stunned for
                // attackDamage plus 20 frames.
                if (enemyHp[i] <= 0) {
                    enemyTimer[i] = 0;
                    enemyState[i] = 4;
                }
                else if (leapsOnHit[type]) {
                    enemyState[i] = 6;
                    enemyVelocity[i] = leapSpeed[type];
                }
                else {
                    enemyTimer[i] = attackDamage[type] + 20;
                    enemyState[i] = 1;
                }
            }
        }
    }

    /**
     * Fills slot enemyCount for side 0 or 1 and raises both counters. leftType and rightType must
     * already be set, because hit points come from them. The wait before moving grows 12 frames
     * per slot plus a random -9 to 9, adds 4 for side 1, and is at least 1. Slot 2 on side 0 waits
     * 16 to 34 frames.
     */
    private void spawnEnemy(int x, int y, int side) {
        enemySide[enemyCount] = side;
        enemyState[enemyCount] = 1;
        enemyTimer[enemyCount] = 1 + 12 * enemyCount + random.nextInt() % 10;
        if (side == 1) {
            enemyTimer[enemyCount] += 4;
        }
        if (enemyTimer[enemyCount] <= 0) {
            enemyTimer[enemyCount] = 1;
        }
        enemyX[enemyCount] = x;
        enemyY[enemyCount] = y;
        if (side == 0) {
            enemyHp[enemyCount] = maxHp[leftType];
        }
        else {
            enemyHp[enemyCount] = maxHp[rightType];
        }
        enemyCount++;
        activeEnemies++;
    }

    /**
     * Walkability of a world point. Nothing above y 13 is walkable, and the level's ground band
     * always is. Elsewhere the map tile in column x / tileSize decides, using row 5 above the band
     * and row 7 below it. On level 1, y 40 is walkable at once, y 20 depends on row 5 and y 55 on
     * row 7.
     */
    private boolean isWalkable(int x, int y) {
        if (y < 13) {
            return false;
        }
        int tile = x / farLayer.tileSize;
        int row = 5;
        if (y >= groundMinY[level] && y <= groundMaxY[level]) {
            return true;
        }
        if (y > groundMaxY[level]) {
            row = 7;
        }
        if (farLayer.mapData[tile + row * farLayer.rowStride] >= solidTileLimit[level]) {
            return false;
        }
        return true;
    }

    /**
     * Bubble sort of drawOrder by enemyY, repeated until a full pass makes no swap. Lower y,
     * further back, comes first, and equal y keeps its order. Retired slots are sorted too.
     */
    private void sortDrawOrder() {
        int sorted = 0;
        while (sorted == 0) {
            sorted = 1;
            for (int i = 0; i < enemyCount - 1; i++) {
                int first = drawOrder[i];
                int second = drawOrder[i + 1];
                if (enemyY[first] > enemyY[second]) {
                    sorted = 0;
                    drawOrder[i] = second;
                    drawOrder[i + 1] = first;
                }
            }
        }
    }

    /**
     * Draws the player with feet at playerY + 120, centred on the screen x. Walking uses frames 0
     * to 3 facing right or 11 to 8 facing left, from animFrame / 2. Attacking uses 4 to 5 or 7 to
     * 6. Dying replaces the sprite with six explosion frames of 6 ticks each and sets playerDead,
     * so render shows the lose image.
     */
    private void drawPlayer(Graphics graphics) {
        // Invulnerability blink: the player is skipped on even timer values.
        if (invulnTimer > 0 && (invulnTimer & 1) == 0) {
            return;
        }
        int frame = 0;
        int draw = 1;
        int baseX = playerX - scrollX - (heroSprite.frameWidth >> 1);
        int baseY = playerY + 120 - heroSprite.frameHeight;
        switch (playerState) {
            case 0:
                int step = animFrame >> 1;
                if (facingLeft) {
                    frame = 11 - step;
                }
                else {
                    frame = step;
                }
                break;
            case 1:
                if (facingLeft) {
                    frame = 7 - (animFrame >> 1);
                }
                else {
                    frame = 4 + (animFrame >> 1);
                }
                break;
            case 2:
                if ((frame = animFrame / 6) < 6) {
                    explosionSprite.drawFrame(graphics, baseX + 12, baseY + 28, frame);
                }
                playerDead = true;
                draw = 0;
                break;
        }
        if (draw != 0) {
            heroSprite.drawFrame(graphics, baseX, baseY, frame);
        }
    }

    /**
     * Draws one frame for the state update left. Menu sub-screens, the save prompt, the
     * level-clear screen and the loading screen each draw and return early; otherwise the
     * playfield is drawn with the HUD on top. frameCounter advances only on playfield frames and
     * times the flashing images.
     */
    public final void render(Graphics graphics) {
        if (!running) {
            return;
        }
        if (inMenu) {
            // The dialog background is loaded on first use and kept in resources; releaseResources
            // clears it.
            if (resources.dialogBackground == null) {
                resources.dialogBackground = new Sprite("/dt.png", 1, 1, true);
            }
            if (inHelp) {
                GameCanvas.clearScreen(graphics);
                resources.dialogBackground.draw(graphics, 0, 0);
                String[] lines = TextWrapper.wrap(hud.text, 240, Fonts.font, '\n');
                for (int i = 0; i < lines.length; i++) {
                    hud.drawText(graphics, GameCanvas.wideCharWidth, (i + 4) * GameCanvas.fontHeight, lines[i]);
                }
                hud.drawGlyph(graphics, 1, -1, hud.glyphIds[10], 32);
                return;
            }
            if (inOptions) {
                resources.dialogBackground.draw(graphics, 0, 0);
                // Subtraction binds before the shift, so 240 - w >> 1 is (240 - w) / 2, which
                // centres the image. The same idiom recurs throughout render.
                resources.iconSprite.draw(graphics, 240 - resources.iconSprite.frameWidth >> 1, 320 - resources.iconSprite.frameHeight >> 1);
                int iconX = 240 - resources.iconSprite.frameWidth >> 1;
                int iconY = 320 - resources.iconSprite.frameHeight >> 1;
                // volume bars, one per 10 percent
                for (int i = 0; i < GameCanvas.volumeLevel / 10; i++) {
                    graphics.setColor(65280);
                    graphics.fillRect(iconX + 34 + i * 9, iconY + 40 - (i - 1 << 2), 6, i + 1 << 2);
                }
                resources.tipSprite.draw(graphics, 240 - resources.tipSprite.frameWidth >> 1, iconY + resources.iconSprite.frameHeight + resources.tipSprite.frameHeight);
                hud.drawGlyph(graphics, 1, -1, hud.glyphIds[10], 32);
                return;
            }
            // A text prompt on black, with the two answers anchored at the bottom-left and
            // bottom-right corners by the standard MIDP anchor flags.
            if (confirmQuit) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                graphics.drawString("是否返回主菜单", screenWidth >> 1, screenHeight >> 1, 17);
                graphics.drawString("是", 0, screenHeight, 36);
                graphics.drawString("否", screenWidth, screenHeight, 40);
                return;
            }
            GameCanvas.clearScreen(graphics);
            resources.dialogBackground.draw(graphics, 0, 0);
            textLayer.drawGlyph(graphics, -1, 1, hud.iconIds[0], 40);
            textLayer.drawGlyph(graphics, 1, 1, hud.glyphIds[10], 32);
            textLayer.drawText(graphics, 240 - textLayer.lines[0].length() * GameCanvas.wideCharWidth >> 1, (GameCanvas.fontHeight << 1) + 10, textLayer.lines[0]);
            textLayer.drawText(graphics, 240 - textLayer.lines[1].length() * GameCanvas.wideCharWidth >> 1, (GameCanvas.fontHeight << 1) + 42, textLayer.lines[1]);
            textLayer.drawTextLine(graphics, 1 - (GameCanvas.wideCharWidth >> 1), (GameCanvas.fontHeight << 1) + 74, textLayer.lines[2]);
            textLayer.drawTextLine(graphics, 1 - (GameCanvas.wideCharWidth >> 1), (GameCanvas.fontHeight << 1) + 106, textLayer.lines[3]);
            // The arrows sit menuSelection pixels below the first entry, so each 32-pixel step
            // moves them down one line.
            resources.arrowSprite.drawFrame(graphics, 20 + resources.arrowSprite.frameWidth, (GameCanvas.fontHeight << 1) + 15 + menuSelection, 0);
            resources.arrowSprite.drawFrame(graphics, 220 - resources.arrowSprite.frameWidth, (GameCanvas.fontHeight << 1) + 15 + menuSelection, 3);
            return;
        }
        if (levelClearPending) {
            if (resources.dialogBackground == null) {
                resources.dialogBackground = new Sprite("/dt.png", 1, 1, true);
            }
            GameCanvas.clearScreen(graphics);
            resources.dialogBackground.draw(graphics, 0, 0);
            textLayer.drawText(graphics, 240 - (GameCanvas.wideCharWidth * 6) >> 1, GameCanvas.fontHeight << 1, "是否保存游戏");
            textLayer.drawText(graphics, 0, 320 - GameCanvas.fontHeight, "是");
            textLayer.drawText(graphics, 240 - GameCanvas.wideCharWidth, 320 - GameCanvas.fontHeight, "否");
            return;
        }
        if (levelClearScreen) {
            GameCanvas.clearScreen(graphics);
            String[] messages = {"任务完成", "进入下一关"};
            graphics.setColor(0);
            graphics.setFont(Fonts.font);
            graphics.setColor(16777215);
            for (int i = 0; i < messages.length; i++) {
                graphics.drawString(messages[i], 240 - (GameCanvas.wideCharWidth << 2) >> 1, 160 + i * GameCanvas.fontHeight, 0);
            }
            textLayer.drawText(graphics, 240 - (GameCanvas.wideCharWidth << 1), 320 - GameCanvas.fontHeight, textLayer.glyphIds[6]);
            textLayer.drawText(graphics, 0, 320 - GameCanvas.fontHeight, textLayer.glyphIds[10]);
            return;
        }
        // loadingDots is never reset. It rises to 3 and then alternates between 2 and 3, so the
        // one-dot text appears only once.
        if (loadingScreen) {
            GameCanvas.clearScreen(graphics);
            String text = null;
            if (loadingDots < 3) {
                loadingDots++;
            }
            else {
                loadingDots--;
            }
            switch (loadingDots) {
                case 1:
                    text = "加载.";
                    break;
                case 2:
                    text = "加载..";
                    break;
                case 3:
                    text = "加载...";
                    break;
            }
            graphics.setColor(0);
            graphics.setFont(Fonts.font);
            graphics.setColor(16777215);
            graphics.drawString(text, 240 - (GameCanvas.wideCharWidth << 2) >> 1, 320 - GameCanvas.fontHeight, 0);
            return;
        }
        // Playfield frame. drawing is true only while it is being painted.
        GameCanvas.clearScreen(graphics);
        drawing = true;
        graphics.setClip(0, 0, 240, 320);
        int tint = 0;
        // backgroundStyle selects the fill colour. Styles 0 and 6 leave it at 0.
        switch (backgroundStyle) {
            case 1:
                tint = -5509377;
                break;
            case 2:
                tint = -2430465;
                break;
            case 3:
                tint = 267600436;
                break;
            case 4:
                tint = 264033725;
                break;
            case 5:
                tint = -10400645;
                break;
        }
        graphics.setColor(tint);
        graphics.fillRect(0, 0, 240, 320);
        // Styles 3 and 6 stack extra nearLayer rows near the top, shifted 20 pixels down.
        if (backgroundStyle == 3 || backgroundStyle == 6) {
            nearLayer.drawBackground(graphics, 0, 0);
            graphics.translate(0, 20);
            nearLayer.drawBackground(graphics, 0, farLayer.tileHeight);
            nearLayer.drawBackground(graphics, 0, farLayer.tileHeight << 1);
            graphics.translate(0, -20);
        }
        // The playfield is drawn 113 pixels down, and world y values add 120 more, so a point at y
        // 0 lands 233 pixels from the top of the screen.
        graphics.translate(0, 113);
        nearLayer.drawBackground(graphics, 0, 0);
        farLayer.drawBackground(graphics, 0, farLayer.tileHeight << 1);
        Graphics gfx2 = graphics;
        Level self = this;
        self.shadowSprite.draw(gfx2, self.playerX - self.scrollX - (self.shadowSprite.frameWidth >> 1), self.playerY + 120 - 2);
        if (self.activeEnemies == 0) {
            self.drawPlayer(gfx2);
        }
        else {
            int frame = 0;
            int playerDrawn = 0;
            // enemies are drawn sorted by depth, the player in between
            for (int k = 0; k < self.enemyCount; k++) {
                int drawSprite = 1;
                int order = self.drawOrder[k];
                // The player is drawn just before the first enemy at or below its depth, so an
                // enemy at equal y covers the player.
                if (playerDrawn == 0 && self.enemyY[order] >= self.playerY) {
                    self.drawPlayer(gfx2);
                    playerDrawn = 1;
                }
                int type = self.leftType;
                if (self.enemySide[order] == 1) {
                    type = self.rightType;
                }
                // Fallers are drawn at their screen x and only while falling. fr runs from 7 at
                // the start of the fall down to 1 near the ground: offset -312 gives 2178 / 320 =
                // 6, plus 1 is 7, and -8 gives 1. Body and drop frames follow from it. The drop's
                // y is clamped to the landing row and, while bodyFrame is at most 10, its distance
                // from 96 is doubled.
                if (type == 7) {
                    if (self.enemyState[order] == 2) {
                        int fr = -(self.enemyVelocity[order] * 7 + 6) / self.screenHeight + 1;
                        int bodyFrame;
                        if (self.enemySide[order] == 0) {
                            bodyFrame = (self.leftEnemySprite.frameCount << 1) - fr;
                        }
                        else {
                            bodyFrame = (self.rightEnemySprite.frameCount << 1) - fr;
                        }
                        int dropFrame = 11;
                        int dropY = self.enemyY[order] + 120 + self.enemyVelocity[order] + (self.screenHeight >> 1);
                        if (bodyFrame <= 10) {
                            dropY = (dropY - 96 << 1) + 96;
                        }
                        bodyFrame -= 7;
                        dropFrame -= 7;
                        if (bodyFrame > 2 && (dropFrame = bodyFrame + 2) == 4) {
                            dropFrame = 5;
                        }
                        if (bodyFrame > 3) {
                            bodyFrame = 5 - bodyFrame;
                        }
                        if (bodyFrame < 0) {
                            bodyFrame = 7;
                        }
                        if (dropY > self.enemyY[order] + 120) {
                            dropY = self.enemyY[order] + 120;
                        }
                        if (self.enemySide[order] == 0) {
                            self.leftEnemySprite.drawLayer(gfx2, self.enemyX[order], self.enemyY[order] + 120, bodyFrame);
                            self.leftEnemySprite.drawLayer(gfx2, self.enemyX[order], dropY, dropFrame);
                        }
                        else {
                            self.rightEnemySprite.drawLayer(gfx2, self.enemyX[order], self.enemyY[order] + 120, bodyFrame);
                            self.rightEnemySprite.drawLayer(gfx2, self.enemyX[order], dropY, dropFrame);
                        }
                    }
                }
                else {
                    // For ordinary enemies the state picks the frame. A retired slot is hidden.
                    // Waiting or recovering shows a standing pose that blinks on even timer values
                    // only in state 1. Moving shows walking frames from the move counter, striking
                    // shows frames 4 to 5 or 7 to 6, and exploding draws an explosion in place of
                    // the sprite.
                    switch (self.enemyState[order]) {
                        case 0:
                            drawSprite = 0;
                            frame = 10;
                            break;
                        case 1:
                        case 5:
                            if ((self.enemyTimer[order] & 1) == 0) {
                                if (self.enemyState[order] == 1) {
                                    drawSprite = 0;
                                }
                            }
                            if (self.enemyFacingRight[order]) {
                                frame = 3;
                                break;
                            }
                            frame = 8;
                            break;
                        // A leaping enemy is hidden on every other pair of timer values, then
                        // falls through to the walking frames.
                        case 6:
                            if ((self.enemyTimer[order] >> 1 & 1) == 0) {
                                drawSprite = 0;
                            }
                        case 2:
                            int phase = (self.enemyTimer[order] >> 1) % 4;
                            if (self.enemyFacingRight[order]) {
                                frame = 11 - phase;
                                break;
                            }
                            frame = phase;
                            break;
                        case 3:
                            if (self.enemyFacingRight[order]) {
                                frame = 7 - (self.enemyTimer[order] >> 1) % 2;
                            }
                            else {
                                frame = 4 + (self.enemyTimer[order] >> 1) % 2;
                            }
                            break;
                        case 4:
                            frame = self.enemyTimer[order];
                            self.explosionSprite.drawFrame(gfx2, self.enemyX[order] - self.scrollX - 10, self.enemyY[order] + 120 - self.explosionSprite.frameHeight - 10, frame);
                            drawSprite = 0;
                            break;
                    }
                    if (drawSprite != 0) {
                        int sx = self.enemyX[order] - self.scrollX;
                        int sy = self.enemyY[order] + 120;
                        self.shadowSprite.draw(gfx2, sx - (self.shadowSprite.frameWidth >> 1), sy - (self.shadowSprite.frameHeight >> 1));
                        // Patrollers use their own 4-frame cycle from the move counter, frames 4
                        // to 7 when the facing flag is set.
                        if (type == 6) {
                            if (self.enemyFacingRight[order]) {
                                frame = 4 + (self.enemyTimer[order] >> 1 & 3);
                            }
                            else {
                                frame = self.enemyTimer[order] >> 1 & 3;
                            }
                        }
                        // A heart is drawn instead of the enemy sheet, resting on the slot's
                        // position.
                        if (self.enemyState[order] == 7) {
                            self.bonusHeartSprite.draw(gfx2, sx - (self.bonusHeartSprite.frameWidth >> 1), sy - self.bonusHeartSprite.frameHeight);
                        }
                        else if (self.enemySide[order] == 0) {
                            self.leftEnemySprite.drawFrame(gfx2, sx - (self.leftEnemySprite.frameWidth >> 1), sy - self.leftEnemySprite.frameHeight, frame);
                        }
                        else {
                            self.rightEnemySprite.drawFrame(gfx2, sx - (self.rightEnemySprite.frameWidth >> 1), sy - self.rightEnemySprite.frameHeight, frame);
                        }
                    }
                }
            }
            // If no enemy is at or below the player's depth, the player is drawn last, on top of
            // them all.
            if (playerDrawn == 0) {
                self.drawPlayer(gfx2);
            }
        }
        // The playfield translation and the tile maps' clip are undone before the HUD is drawn at
        // screen coordinates.
        graphics.translate(0, -113);
        graphics.setClip(0, 0, 240, 320);
        interfaceSprite.draw(graphics, 0, screenHeight - interfaceSprite.frameHeight);
        // The lose image flashes on two frames out of every four.
        if (playerDead && (frameCounter >> 1 & 1) == 0) {
            if (loseSprite == null) {
                loseSprite = new Sprite("/gfx/loosescreen_youlose.png", 1, 1, true);
            }
            loseSprite.draw(graphics, 240 - loseSprite.imageWidth >> 1, 320 - loseSprite.imageHeight >> 1);
        }
        // The go arrow appears while no wave holds the scroll and play is not paused. It bobs by
        // frameCounter & 7 folded at 4, giving offsets 0, 1, 2, 3, 4, 3, 2, 1.
        if (!enemiesSpawning && !paused) {
            int frameX;
            if ((frameX = frameCounter & 7) > 4) {
                frameX = 8 - frameX;
            }
            goSprite.drawAnchored(graphics, frameX - 6 - 120, -160, 10);
        }
        farLayer.drawSprites(graphics, 0, screenHeight - 16, 8);
        if (paused) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, 0);
            textLayer.drawGlyph(graphics, -1, 1, hud.iconIds[0], 40);
            textLayer.drawGlyph(graphics, 1, 1, hud.iconIds[1], 32);
            hud.drawTextLine(graphics, 0, screenHeight >> 1, hud.iconIds[2]);
        }
        else {
            textLayer.drawGlyph(graphics, 1, 1, hud.iconIds[1], 32);
            textLayer.drawGlyph(graphics, -1, 1, hud.iconIds[2], 40);
        }
        int hudY = screenHeight - GameCanvas.fontHeight;
        // The clamp writes to the static health itself, so a negative value is turned into 0 for
        // the game, not just for the display.
        if (health < 0) {
            health = 0;
        }
        hud.drawText(graphics, 90, hudY + 2, String.valueOf(health));
        // The win image flashes with the same two-on, two-off cadence as the lose image.
        if (reachedGoal && (frameCounter >> 1 & 1) == 0) {
            if (winSprite == null) {
                winSprite = new Sprite("/gfx/winscreen_you_win.png", 1, 1, true);
            }
            winSprite.draw(graphics, 240 - winSprite.imageWidth >> 1, 320 - winSprite.imageHeight >> 1);
        }
        drawing = false;
        frameCounter++;
    }
}
