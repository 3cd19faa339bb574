/*
 * Runs a 240x320 front-end menu as a numbered state machine: update() reads the shared InputState
 * flags once per tick and moves between states, and paint() draws the background and then the
 * current state through drawState. States cover the main menu, sound, help, about, exit and
 * save-clearing dialogs, loading, hero selection and a lose screen. Both methods share the state
 * code, the menu cursor, the hero slot indices and transitionFrame; during a hero rotation
 * update() advances transitionFrame and paint() passes it to drawState as the interpolation
 * amount. Sprites are created lazily behind null checks, and exiting goes through Game.midlet.
 * update() returns false only on the two paths that set currentStage and selectedIndex (hero
 * confirmation and loading a save).
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    public boolean soundOn = false;
    /**
     * Slot that a hero rotation is heading to, kept in 0..2 by wrapping; it is copied into
     * selectedIndex once transitionFrame reaches 256.
     */
    private int targetIndex = 1;
    public int selectedIndex = 1;
    public int currentStage = 1;
    /**
     * Screen code read by both update and paint; 1 is the main menu, and a selected cursor value n
     * from 1 to 5 leads to state n + 3.
     */
    public int state = 1;
    public boolean quitPending = false;

    /**
     * Main-menu cursor, kept in 0..6 by update; its value on select decides the next state.
     */
    private int progress = 0;
    /**
     * State restored when a rotation finishes; a rotation sets it to the current state (2), so the
     * hero screen stays up afterwards.
     */
    private int returnState = 1;
    private boolean movingRight = false;
    private boolean movingLeft = false;

    private int timer = 0;
    private boolean loaded = false;

    private Sprite[] characterSprites = new Sprite[3];
    /**
     * Three (x, y) track slots stored flat, so slot k is at indices 2k and 2k + 1.
     */
    private int[] trackPoints;

    private int frameCount = 0;
    private boolean busy = false;
    private boolean painting = false;

    /**
     * Interpolated track point per hero (x at 2i, y at 2i + 1); the y values decide drawing order.
     */
    private int[] spritePositions = new int[6];
    /**
     * Top-left draw corner per hero: the sprite is centred on x, its bottom edge sits on y, and
     * the whole is shifted by (50, 80).
     */
    private int[] spriteScreenPos = new int[6];

    private int screenWidth;
    private int screenHeight;
    private InputState keys;
    Sprite arrowSprite;
    Sprite tipSprite;
    Sprite iconSprite;
    private int loadTicks;   // 加载动画计时器
    Sprite dialogBackground;
    private Sprite mainBackground;

    private Sprite infoBanner;

    /**
     * Index into renderer.glyphIds for the main-menu label; moves in step with progress within
     * 0..6.
     */
    private int menuStep;
    private int loadingDots;   // 加载动画点数
    private Renderer renderer;

    private Image logoImage; // logo图片

    private String confirmText;
    private String aboutText;
    private Sprite loseBackground;

    private Sprite loseMessage;

    public MenuScreen(int width, int height, byte[] saveData, InputState inputState, Renderer renderer) {
        int[] initialOffsets = { 11, 0, 11, -5, 10, 0 };
        loadTicks = 0;
        // Screen size is fixed to the same 240x320 that the drawing code uses in its literal
        // coordinates.
        screenWidth = 240;
        screenHeight = 320;
        confirmText = "\u70b9\u51fb\u786e\u5b9a\u5c06\u4f1a\u6e05\u9664\u6e38\u620f\u5b58\u6863";
        aboutText = "\u793a\u4f8b\u53d1\u884c\u5546\n\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\uff1a10000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@publisher.example";
        state = 1;
        trackPoints = new int[] { 31, 166, 135, 191, 81, 213 };
        this.keys = inputState;
        this.renderer = renderer;
        if (tipSprite == null)
            tipSprite = new Sprite("/tip.png", 1, 1, true);
        arrowSprite = new Sprite("/gfx/menuscreen_arrow.png", 6, 1, true);

        if (mainBackground == null)
            mainBackground = new Sprite("/5.png", 1, 1, true);

        if (iconSprite == null) {
            iconSprite = new Sprite("/icond.png", 1, 1, true);
        }
        // paint draws nothing until this flag is set.
        loaded = true;

        if (dialogBackground == null)
            dialogBackground = new Sprite("/dt.png", 1, 1, true);
    }

    /**
     * Performs one logic tick: ignores input while a rotation runs, otherwise applies the current
     * state's key handling.
     */
    public final boolean update() {
        busy = true;

        // Select is any of fire, key state 5 or select; it and cancel are captured and then
        // cleared, so one press acts only once.
        boolean isMenuSelect = false | keys.fire | keys.keyStates[5] | keys.select;
        boolean isBackPressed = keys.cancel;

        keys.keyStates[5] = false;
        keys.select = false;
        keys.fire = false;
        keys.cancel = false;

        // While a rotation is active, transitionFrame climbs 32 per tick and reaches 256 after 8
        // ticks, when the rotation commits to targetIndex and returnState.
        if (movingRight || movingLeft) {
            transitionFrame += 32;
            if (transitionFrame >= 256) {
                movingRight = false;
                movingLeft = false;
                transitionFrame = 0;
                state = returnState;
                selectedIndex = targetIndex;
            }
        } else {
            switch (state) {
                case 1: // 主菜单
                    // 上下菜单键
                    if (keys.right || keys.down || keys.keyStates[8] || keys.keyStates[6]) {
                        // Next keys raise menuStep and progress up to 6 at most; these keys are
                        // consumed only when a step happens, whereas the previous-key branch
                        // always consumes its keys.
                        if (menuStep >= 0 && menuStep < 6) {
                            menuStep++;
                            if (progress >= 0 && progress < 6) {
                                progress++;
                            }
                            keys.right = false;
                            keys.keyStates[8] = false;
                            keys.down = false;
                            keys.keyStates[6] = false;
                        }
                    } else if (keys.left || keys.up || keys.keyStates[2] || keys.keyStates[4]) {
                        if (menuStep > 0) {
                            menuStep--;
                            if (progress > 0) {
                                progress--;
                            }
                        }
                        keys.left = false;
                        keys.keyStates[4] = false;
                        keys.up = false;
                        keys.keyStates[2] = false;
                    }

                    // Restarts the counter that the lose screen's blinking relies on.
                    timer = 0;
                    keys.up = false;
                    keys.down = false;

                    // Example mapping: progress 0 goes to 23 when a save exists, otherwise
                    // straight to loading (12); 2 gives 5 and 4 gives 7; 6 would give 9 but is
                    // replaced by 11.
                    if (isMenuSelect) {
                        if (progress == 0) {
                            state = GameCanvas.instance.continueAvailable ? 23 : 12;
                        } else {
                            state = progress + 3;
                        }
                        if (progress == 6) {
                            state = 11;
                            // Clears confirm and softRight so an earlier press cannot settle the
                            // exit dialog on its first tick.
                            keys.confirm = false;
                            keys.softRight = false;
                        }
                        transitionFrame = 0;
                    }
                    break;
                case 6: // 声音设置菜单
                    // Volume moves in steps of 10 within 0..100; a decrease at 0 and an increase
                    // at 100 are skipped.
                    if (keys.left) { // 音量减
                        keys.left = false;
                        if (GameCanvas.volumeLevel > 0)
                            GameCanvas.volumeLevel -= 10;
                    } else if (keys.right) { // 音量加
                        keys.right = false;
                        if (GameCanvas.volumeLevel < 100)
                            GameCanvas.volumeLevel += 10;
                    }

                    // Runs on every tick in this state, so music is started or stopped according
                    // to the current level each time, not only when it changes.
                    if (GameCanvas.volumeLevel > 0) {
                        soundOn = true;
                        GameCanvas.instance.startMusic();
                    } else {
                        soundOn = false;
                        GameCanvas.instance.stopMusic();
                    }

                    if (isMenuSelect) {
                        state = 1;
                        transitionFrame = 0;
                    }
                    break;
                case 11: // 退出确认对话框
                    if (keys.confirm) { // 确认退出
                        keys.confirm = false;
                        state = 22;
                    } else if (keys.softRight) { // 取消退出
                        quitPending = false;
                        busy = true;
                        state = 1;
                    }
                    break;
                case 12: // 加载中
                    // loadTicks counts from 0 to 50 over successive ticks, so hero selection (2)
                    // appears on the 51st tick and the counter is reset for the next load.
                    if (loadTicks == 50) {
                        state = 2;
                        loadTicks = 0;
                    } else {
                        loadTicks++;
                    }
                    break;
                case 4: // 等待读档
                    // The first save byte holds a zero-based stage, so 0 becomes stage 1; the
                    // second byte becomes the hero slot, and update returns false at once.
                    if (GameCanvas.instance.continueAvailable) {
                        byte[] saveData = GameCanvas.instance.readSave();
                        currentStage = saveData[0] + 1;
                        selectedIndex = saveData[1];
                        return false;
                    }
                    if (isMenuSelect) {
                        state = 1;
                        transitionFrame = 0;
                    }
                    break;
                case 22: // 退出游戏确认
                    if (isMenuSelect) {
                        // Selecting opens the platform request, then notifies destruction and
                        // quits; a ConnectionNotFoundException is only printed, so the exit still
                        // proceeds.
                        quitPending = true;
                        busy = false;
                        try {
                            Game.midlet.platformRequest("http://games.example/more");
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        Game.midlet.notifyDestroyed();
                        Game.midlet.quit();
                    } else if (isBackPressed) {
                        Game.midlet.quit();
                    }
                    break;
                case 23: // 清除存档确认
                    // Confirming resets the save and then shows loading (12), which leads on to
                    // hero selection.
                    if (isMenuSelect) {
                        state = 12;
                        GameCanvas.instance.resetSave();
                    } else if (isBackPressed) {
                        state = 1;
                        transitionFrame = 0;
                    }
                    break;
                case 13: // 失败界面
                    if (isMenuSelect) {
                        state = 1;
                        // Dropping both lose sprites makes drawState load them again the next time
                        // this screen is shown.
                        loseBackground = null;
                        loseMessage = null;
                    }
                    break;
                case 2: // 选人界面
                    if (isMenuSelect) { // 确认选择
                        // Confirmation releases the selection screen's sprites and the
                        // characterSprites array, sets stage 1, and returns false with
                        // selectedIndex holding the chosen hero slot.
                        busy = false;
                        currentStage = 1; // 重置关卡
                        transitionFrame = 0;
                        infoBanner = null;
                        characterSprites = null;
                        dialogBackground = null;
                        mainBackground = null;
                        return false;
                    } else {
                        // 切换英雄
                        if (keys.left || keys.up || keys.keyStates[2] || keys.keyStates[4]) {
                            // Rotating left targets the previous slot, wrapping 0 to 2; the right
                            // branch below targets the next slot, wrapping 2 to 0.
                            returnState = state;
                            transitionFrame = 0;
                            targetIndex = selectedIndex - 1;
                            if (targetIndex == -1) targetIndex = 2;
                            movingLeft = true;
                            keys.left = false;
                            keys.keyStates[4] = false;
                            keys.up = false;
                            keys.keyStates[2] = false;
                        }
                        if (keys.right || keys.down || keys.keyStates[8] || keys.keyStates[6]) {
                            keys.right = false;
                            keys.keyStates[8] = false;
                            keys.down = false;
                            keys.keyStates[6] = false;
                            returnState = state;
                            transitionFrame = 0;
                            targetIndex = selectedIndex + 1;
                            if (targetIndex == 3) targetIndex = 0;
                            movingRight = true;
                        }
                    }
                    // Checked after the movement keys, so cancel returns to the main menu even on
                    // a tick that started a rotation.
                    if (isBackPressed) {
                        state = 1;
                        transitionFrame = 0;
                    }
                    break;
                case 5: // 打开网页
                    // Runs on the first tick after entering state 5, with no further input needed.
                    try {
                        Game.midlet.platformRequest("http://games.example/more");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Game.midlet.notifyDestroyed();
                    Game.midlet.quit();
                    break;
                case 7: // 游戏帮助
                    if (isMenuSelect || isBackPressed) {
                        state = 1;
                        transitionFrame = 0;
                    }
                    break;
                case 8: // 关于游戏
                    if (isMenuSelect || isBackPressed) {
                        state = 1;
                    }
                    break;
                // Clears timer and then shows the about screen (8).
                case 9:
                    timer = 0;
                    state = 8;
                    break;
            }
        }
        busy = false;
        return true;
    }

    private int transitionFrame;

    /**
     * Draws one state; the progress parameter shadows the field and holds a 0..255 fraction of
     * 256, with paint passing 0 outside a rotation.
     */
    private void drawState(Graphics g, int state, int progress) {
        // frameIndex cycles 0, 1, 2, 1 and changes every two paints, giving a back-and-forth
        // animation.
        int frameIndex = (frameCount >> 1) % 4;
        if (frameIndex == 3) frameIndex = 1;

        switch (state) {
            case 12: // 加载界面
                GameCanvas.clearScreen(g);
                String loadingText = null;
                // loadingDots starts at 0, goes 1, 2, 3 and then alternates between 2 and 3; it is
                // raised before the switch, so it is never 0 there.
                if (loadingDots < 3) loadingDots++;
                else loadingDots--;

                switch (loadingDots) {
                    case 1: loadingText = "" + (char) 21152 + (char) 36733 + "."; break;
                    case 2: loadingText = "" + (char) 21152 + (char) 36733 + ".."; break;
                    case 3: loadingText = "" + (char) 21152 + (char) 36733 + "..."; break;
                }
                g.setColor(0);
                g.setFont(Fonts.font);
                g.setColor(0xFFFFFF);
                // x centres a width of four wide characters, and y puts the text one font height
                // above the bottom edge.
                g.drawString(loadingText, (240 - (GameCanvas.wideCharWidth << 2)) >> 1, 320 - GameCanvas.fontHeight, 0);
                break;

            case 2: // 英雄选择
                if (characterSprites[0] == null)
                    characterSprites[0] = new Sprite("/gfx/menusprite_dwarf.png", 1, 1, true);
                if (characterSprites[1] == null)
                    characterSprites[1] = new Sprite("/gfx/menusprite_elve.png", 1, 1, true);
                if (characterSprites[2] == null)
                    characterSprites[2] = new Sprite("/gfx/menusprite_wizard.png", 1, 1, true);

                if (infoBanner == null)
                    infoBanner = new Sprite("/xzjs.png", 1, 1, false);

                dialogBackground.draw(g, 0, 0);
                infoBanner.draw(g, (240 - infoBanner.frameWidth) >> 1, infoBanner.frameHeight);
                renderer.drawGlyph(g, 1, -1, renderer.glyphIds[10], 32);

                int fromIdx = selectedIndex;
                int toIdx = targetIndex;

                // Hero i sits on slot (selectedIndex + i) mod 3 and moves toward slot (targetIndex
                // + i) mod 3. Example: from slot 0 (31,166) to slot 1 (135,191) with progress 128
                // gives x = 31 + (104*128 >> 8) = 83 and y = 166 + (25*128 >> 8) = 178, half way.
                for (int i = 0; i < 3; i++) {
                    int xStart = trackPoints[fromIdx << 1];
                    int yStart = trackPoints[(fromIdx << 1) + 1];
                    int xEnd = trackPoints[toIdx << 1];
                    int yEnd = trackPoints[(toIdx << 1) + 1];

                    int x = xStart + (((xEnd - xStart) * progress) >> 8);
                    int y = yStart + (((yEnd - yStart) * progress) >> 8);

                    spritePositions[i << 1] = x;
                    spritePositions[(i << 1) + 1] = y;

                    spriteScreenPos[i << 1] = x - (characterSprites[i].frameWidth >> 1) + 50;
                    spriteScreenPos[(i << 1) + 1] = y - characterSprites[i].frameHeight + 80;

                    fromIdx++;
                    fromIdx %= 3;
                    toIdx++;
                    toIdx %= 3;
                }

                // Draws heroes in order of increasing y, so those lower on screen are painted last
                // and overlap those higher up; equal y values fall through to the later branches.
                if (spritePositions[1] < spritePositions[3] && spritePositions[1] < spritePositions[5]) {
                    characterSprites[0].draw(g, spriteScreenPos[0], spriteScreenPos[1]);
                    if (spritePositions[3] < spritePositions[5]) {
                        characterSprites[1].draw(g, spriteScreenPos[2], spriteScreenPos[3]);
                        characterSprites[2].draw(g, spriteScreenPos[4], spriteScreenPos[5]);
                    } else {
                        characterSprites[2].draw(g, spriteScreenPos[4], spriteScreenPos[5]);
                        characterSprites[1].draw(g, spriteScreenPos[2], spriteScreenPos[3]);
                    }
                } else if (spritePositions[3] < spritePositions[1] && spritePositions[3] < spritePositions[5]) {
                    characterSprites[1].draw(g, spriteScreenPos[2], spriteScreenPos[3]);
                    if (spritePositions[1] < spritePositions[5]) {
                        characterSprites[0].draw(g, spriteScreenPos[0], spriteScreenPos[1]);
                        characterSprites[2].draw(g, spriteScreenPos[4], spriteScreenPos[5]);
                    } else {
                        characterSprites[2].draw(g, spriteScreenPos[4], spriteScreenPos[5]);
                        characterSprites[0].draw(g, spriteScreenPos[0], spriteScreenPos[1]);
                    }
                } else {
                    characterSprites[2].draw(g, spriteScreenPos[4], spriteScreenPos[5]);
                    if (spritePositions[1] < spritePositions[3]) {
                        characterSprites[0].draw(g, spriteScreenPos[0], spriteScreenPos[1]);
                        characterSprites[1].draw(g, spriteScreenPos[2], spriteScreenPos[3]);
                    } else {
                        characterSprites[1].draw(g, spriteScreenPos[2], spriteScreenPos[3]);
                        characterSprites[0].draw(g, spriteScreenPos[0], spriteScreenPos[1]);
                    }
                }
                break;

            case 1: // 主菜单
                // Puts the menu row one font height plus 5 pixels above the bottom edge.
                int arrowY = 320 - (GameCanvas.fontHeight + 5);
                if (menuStep > 6) return;

                // The label and both arrows shift sideways by the progress argument, which is 0
                // outside a rotation.
                renderer.drawTextLine(g, progress, arrowY, renderer.glyphIds[menuStep]);

                // The left arrow uses frames 0..2 and the right arrow uses frames 3..5, both
                // driven by the shared frameIndex.
                arrowSprite.drawFrame(g, 26 + arrowSprite.frameWidth + progress, arrowY + 3, frameIndex);
                arrowSprite.drawFrame(g, 214 - arrowSprite.frameWidth + progress, arrowY + 3, frameIndex + 3);
                break;

            case 4: // 读档
                if (!GameCanvas.instance.continueAvailable) {
                    g.setFont(Fonts.font);
                    g.setColor(0xffffff);
                    // Anchor 17 is HCENTER|TOP and 36 is LEFT|BOTTOM, so the message is centred
                    // and the softkey label sits in the bottom-left corner.
                    g.drawString("" + (char) 28216 + (char) 25103 + (char) 26242 + (char) 26080 + (char) 23384 + (char) 26723, screenWidth >> 1, screenHeight >> 1, 17);
                    g.drawString("" + (char) 30830 + (char) 23450, 0, screenHeight, 36);
                }
                break;

            case 6: // 声音设置
                dialogBackground.draw(g, 0, 0);
                iconSprite.draw(g, (240 - iconSprite.frameWidth) >> 1, (320 - iconSprite.frameHeight) >> 1);
                int bx = (240 - iconSprite.frameWidth) >> 1;
                int by = (320 - iconSprite.frameHeight) >> 1;
                // Draws one bar per 10 volume. Bar i is 6 wide, starts 9 pixels after the previous
                // one and is (i+1)*4 tall, with its top at by+40-(i-1)*4, so every bottom lands at
                // by+48; volume 30 gives bars 4, 8 and 12 pixels tall.
                for (int i = 0; i < GameCanvas.volumeLevel / 10; ++i) {
                    g.setColor(0xFF00);
                    g.fillRect(bx + 34 + 9 * i, by + 40 - ((i - 1) << 2), 6, (i + 1) << 2);
                }
                tipSprite.draw(g, (240 - tipSprite.frameWidth) >> 1, by + iconSprite.frameHeight + tipSprite.frameHeight);
                renderer.drawGlyph(g, 1, -1, renderer.glyphIds[10], 32);
                break;

            case 7: // 游戏帮助
                dialogBackground.draw(g, 0, 0);
                // Help text wraps to the full 240 width and starts on the fifth text row.
                String[] helpLines = TextWrapper.wrap(renderer.text, 240, Fonts.font, '\n');
                for (int i = 0; i < helpLines.length; ++i) {
                    renderer.drawText(g, GameCanvas.wideCharWidth, (i + 4) * GameCanvas.fontHeight, helpLines[i]);
                }
                renderer.drawGlyph(g, 1, -1, renderer.glyphIds[10], 32);
                break;

            case 8: // 关于游戏
                dialogBackground.draw(g, 0, 0);
                g.setColor(0xffffff);
                g.setFont(Fonts.font);
                g.drawString("" + (char) 28216 + (char) 25103 + (char) 20851 + (char) 20110, screenWidth >> 1, 20, 17);
                renderer.drawGlyph(g, 1, -1, renderer.glyphIds[10], 32);
                // About text wraps narrower, to 200, and starts on the seventh text row, below the
                // centred title.
                String[] aboutLines = TextWrapper.wrap(aboutText, 200, Fonts.font, '\n');
                for (int i = 0; i < aboutLines.length; ++i) {
                    renderer.drawText(g, 1, (i + 6) * GameCanvas.fontHeight, aboutLines[i]);
                }
                break;

            case 11: // 退出游戏
                GameCanvas.clearScreen(g);
                String exitText = "" + (char) 30830 + (char) 23450 + (char) 36864 + (char) 20986 + (char) 28216 + (char) 25103;
                g.setFont(Fonts.font);
                g.setColor(0xffffff);
                g.drawString(exitText, 120, 160, 17);
                g.drawString("" + (char) 26159, 0, 320, 36);
                // Anchor 40 is RIGHT|BOTTOM, putting this label in the bottom-right corner
                // opposite the left one.
                g.drawString("" + (char) 21542, 240, 320, 40);
                break;

            case 13: // 游戏失败
                dialogBackground.draw(g, 0, 0); // 背景
                renderer.drawGlyph(g, 1, -1, renderer.glyphIds[10], 32);

                if (loseBackground == null)
                    loseBackground = new Sprite("/gfx/loosescreen.png", 1, 1, false);
                loseBackground.draw(g, (240 - loseBackground.imageWidth) >> 1, (320 - loseBackground.imageHeight) >> 1);

                // 闪烁显示失败文字
                if (((frameCount >> 1) & 1) == 0 || ++timer > 10) {
                    if (loseMessage == null)
                        loseMessage = new Sprite("/gfx/loosescreen_youlose.png", 1, 1, false);
                    loseMessage.draw(g, (240 - loseMessage.imageWidth) >> 1, (320 - loseMessage.imageHeight) >> 1);
                }
                break;

            case 22: // 游戏结束
                try {
                    // The image is created again from the resource on each paint; if it throws
                    // IOException, nothing is drawn for this state.
                    logoImage = Image.createImage("/logo/last.png");
                    g.drawImage(logoImage, 0, 0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case 23: // 清除存档确认
                dialogBackground.draw(g, 0, 0);
                g.setColor(0xffffff);
                g.setFont(Fonts.font);
                // Confirmation lines wrap to the screen width and are centred, one font height
                // apart from y = 40.
                String[] confirmLines = TextWrapper.wrap(confirmText, screenWidth, Fonts.font, '\n');
                for (int i = 0; i < confirmLines.length; ++i) {
                    g.drawString(confirmLines[i], 120, 40 + i * GameCanvas.fontHeight, 17);
                }
                g.drawString("" + (char) 30830 + (char) 23450, 2, 320, 36);
                g.drawString("" + (char) 36820 + (char) 22238, 240, 320, 40);
                break;
        }
    }

    private void drawBackground(Graphics g) {
        // Recreates the background if hero confirmation released it.
        if (mainBackground == null)
            mainBackground = new Sprite("/5.png", 1, 1, true);
        mainBackground.draw(g, 0, 0);
    }

    /**
     * Draws one frame: clips to the full screen, draws the background, then the current state,
     * passing transitionFrame only while a rotation runs.
     */
    public final void paint(Graphics g) {
        if (!loaded) return;
        painting = true;

        g.setClip(0, 0, screenWidth, screenHeight);

        if (movingRight || movingLeft) {
            drawBackground(g);
            drawState(g, state, transitionFrame);
        } else {
            drawBackground(g);
            drawState(g, state, 0);
            // States 2, 3, 7 and 8 get a second glyph at (-1, -1), drawn only when no rotation is
            // active.
            if (state == 2 || state == 3 || state == 7 || state == 8) {
                renderer.drawGlyph(g, -1, -1, renderer.glyphIds[11], 40);
            }
        }

        // Counting paints here drives the arrow animation and the lose-screen blinking.
        frameCount++;
        painting = false;
    }
}
