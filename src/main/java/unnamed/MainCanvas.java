/*
 * Drives every screen of the game on a Nokia full-screen canvas. paint calls paintState, which
 * dispatches on screenState to one draw method per screen. Most of these draw, poll at most one
 * key from a shared three-slot buffer, and may switch screens through setState or a direct
 * screenState write. The stage field is a per-screen counter that setState resets to 0. The
 * screens run in order: intro logos, sound prompt, loading, splash, menu, then chapter loading,
 * which hands play to the GameScene. A fixed-point camera with 10 fractional bits follows the
 * scene's camera actor, a goal or an offset, and an animated perspective grid frames the menu
 * screens.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.engine.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas {
   
    /**
     * Counts gameplay frames painted in screen 4; drawStoryText sets it back to 0 on every frame
     * it draws.
     */
    public static int frameCount;
    public int cameraX;
    public int cameraY;
    /**
     * Counter whose meaning depends on screenState: the logo phase in screen 0, the load step 0 to
     * 13 in screens 1 and 3, and the option cursor in screen 18. setState sets it to 0.
     */
    public int stage;
    public boolean shaking;
    public boolean hasGoal;
    public int paintCount;
    public int screenState;
    public int mappedKey;
    /**
     * viewTop and viewBottom bound the middle band between the two perspective grids; panels, the
     * loading bar and the credits are placed relative to them.
     */
    public int viewTop = 80;
    public int viewBottom = 180;
    public int chapterIndex; // scripted level index
    /**
     * Fixed-point reference (1024 units per pixel) passed through the camera actor's parallaxX and
     * parallaxY to get the camera's follow position.
     */
    public int targetX = 240<<10;
    public int targetY = 288<<10;
    /**
     * Five images loaded from /res/logo.bin. Indexes 0 to 3 are shown and released during the
     * intro; index 4 stays for the splash screen.
     */
    public static Image[] logoImages = new Image[5];
    public GameScene scene; // level/scene controller
    public GameMIDlet midlet; // app entry
    //~~~~~~~~~~~~~~~~~~私有~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    private boolean tableDirty = true;
    /**
     * Loading animation frame. initSystems sets it to -1, so the first increment in drawLoadingBar
     * yields frame 0.
     */
    private int animFrame;
    /**
     * Time the current intro logo phase began; each phase lasts just over 1700 ms.
     */
    private long phaseStartMillis;
    /**
     * Drops once per second, so the prompt gives up about ten seconds after opening, once the
     * value passes below 0.
     */
    private int countdown = 9;     // countdown in continue prompt
    private long currentMillis;
    private int velX;
    private int velY;             // camera velocity terms
    /**
     * goalX and goalY are the fixed-point point the camera eases toward; offsetX is added to
     * cameraX on each updateCamera while useOffset is set.
     */
    private int goalX, goalY, offsetX;       // camera follow steering
    private boolean useOffset;
    private long lastTickMillis;
    /**
     * Remaining shake count. Shaking stops once it drops below 0, so startShake(n) shakes for n+1
     * updates.
     */
    private int shakeFrames;
    private boolean painting;
    /**
     * Ring buffer of mapped keys, static and so shared by all instances. Equal read and write
     * indexes mean empty, so at most two keys are ever pending.
     */
    private static int keyBuffer[] = new int[3];
    private static int keyWriteIndex = 0, keyReadIndex = 0;
    private String storyText;
    private int textScroll;
    /**
     * Indexes 0 to 3 are the selectable levels and match the cursor values of drawSoundOptions;
     * index 4 is the heading.
     */
    private String[] soundOptions = {"大", "中", "小", "关闭", "声音选择"};
    /**
     * Credits scroll position in pixels, and the amount it drops each frame.
     */
    private int scrollY, scrollSpeed = 2;
    /**
     * menuStart is the first menu item shown and selectable: 0 while a game can be resumed, and 1
     * after loading, when there is nothing to return to.
     */
    private int menuStart, menuIndex, pageIndex = 0;
    /**
     * Five values filled by MathUtil.loadText and passed back into drawSoftKeys and drawScrollText
     * for paging.
     */
    private int[] textMetrics;
    private boolean initialized;
    /**
     * Distance of each horizontal grid line from the grid's baseline, band 0 first. The gap
     * between the last two entries is the span that recalcStepTable divides by.
     */
    private int[] bandOffsets = {0, 1, 3, 6, 10, 16, 26, 42, 94, 145};
    /**
     * Per-call increment for each band in 1/1024 pixel, computed once by recalcStepTable. Index 0
     * stays 0, so band 0's line never moves.
     */
    private int[] stepDeltas = new int[bandOffsets.length];
    /**
     * Accumulated movement per band; getStepValue shifts it down to whole pixels.
     */
    private int[] stepProgress = new int[bandOffsets.length];
    /**
     * Multiplies every step delta; a larger value makes the grid lines travel faster.
     */
    private int speedFactor = 4;
    public static String[] chapterTitles = {"第一章：神秘的入侵者", "第二章：同族的背叛", "第四章：港口危机", "第五章：深水的秘密", "第六章：急速的跑道", "第八章：英雄的史诗", "第七章：守护飞船", "第三章：抢救能源"};
    /**
     * Seven entries, matching the loop bound and the switch cases 0 to 6 in drawMainMenu.
     */
    public static final String[] menuItems = {
        "返回游戏", "新游戏", "载入游戏", "声音设置", "帮助", "关于", "退出"
    };

    /**
     * Only records the MIDlet and selects screen 0. Images, audio and the scene come later, from
     * drawIntroLogos and the loading screens.
     */
    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        this.painting = false;
        this.targetX = 240 << 10; 
        this.targetY = 288 << 10; 
        textMetrics = new int[5];
        screenState = 0;
    }

    /**
     * Menu screen 2 draws items menuStart to 6 at 35-pixel spacing and highlights menuIndex. It
     * then acts on one polled key: 4 and 8 move the cursor, clamped to menuStart..6, and 16 or
     * 262144 activate the item. For example, with menuStart 1 the cursor cannot reach item 0, the
     * return-to-game entry.
     */
    private void drawMainMenu(Graphics g) {
        int textColor = 0;
        int outlineColor = 0;
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 50, 25, 140, 270);
        for (int i = menuStart; i < 7; i++) {
            if (i == menuIndex) {
                textColor = 8891;
                outlineColor = 8191743;
            } else {
                textColor = 1442080;
                outlineColor = 6248627;
            }
            MathUtil.drawText(g, menuItems[i], 120, 32 + i * 35, textColor, outlineColor, 17);
        }
        int key = pollKey();
        if (key == 4) {
            menuIndex--;
            if (menuIndex < menuStart) {
                menuIndex = menuStart;
            }
        } else if (key == 8) {
            menuIndex++;
            if (menuIndex >= 7) {
                menuIndex = 6;
            }
        } else {
            // The buffer is cleared first, so keys still queued are not carried into the next
            // screen.
            if (key == 16 || key == 262144) {
                clearKeyBuffer();
                switch (menuIndex) {
                    case 0: // 返回游戏
                        screenState = 4;
                        return;
                    case 1: // 新游戏
                        GameScene.setCheckpointSet(false);
                        // A zero in save slot 0 is taken as no save, so the game starts at once;
                        // otherwise screen 19 asks before overwriting.
                        if (MathUtil.readSave(0) == 0) {
                            startNewGame();
                        } else {
                            setState(19);
                        }
                        return;
                    case 2: // 载入游戏
                        GameScene.setCheckpointSet(false);
                        // Slot 0 being 0 means no save here as well, so a save made in chapter 0
                        // reads as none. Slots 2 and 7 restore GameLevel.lives and
                        // GameLevel.savedScore.
                        if (MathUtil.readSave(0) == 0) {
                            setState(20);
                        } else {
                            chapterIndex = MathUtil.readSave(0);
                            screenState = 3;
                            GameLevel.lives = MathUtil.readSave(2);
                            GameLevel.savedScore = MathUtil.readSave(7);
                        }
                        return;
                    case 3: // 声音设置
                        setState(18);
                        return;
                    case 4: // 帮助
                        // Help and About load different entries of the same resource into
                        // storyText and textMetrics. textScroll is reset so the text opens at its
                        // first page.
                        storyText = MathUtil.loadText("/res/string.bin", 0, textMetrics);
                        textScroll = 0;
                        screenState = 9;
                        return;
                    case 5: // 关于
                        storyText = MathUtil.loadText("/res/string.bin", 1, textMetrics);
                        textScroll = 0;
                        screenState = 10;
                        return;
                    case 6: // 退出
                        MathUtil.setExitCode(1);
                        midlet.notifyDestroyed();
                        return;
                }
            }
        }
        return;
    }

    /**
     * Loading screen 1 runs one load step per frame, with the bar drawn for the step about to run.
     */
    private void drawLoading(Graphics g) {
        drawLoadingBar(g, stage);
        advanceStage();
    }

    /**
     * Chapter loading screen 3 follows the same pattern as drawLoading, but runs the scene loader
     * for chapterIndex.
     */
    private void drawChapterIntro(Graphics g) {
        drawLoadingBar(g, stage);
        runChapter(chapterIndex);
    }

    /**
     * Help and About screens 9 and 10. Key 262144 pages forward by textMetrics[1], going back to
     * the top once drawScrollText reports the end. Key 524288 drops the text and returns to the
     * menu.
     */
    private void drawStoryText(Graphics g) {
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 10, 10, 220, 270);
        MathUtil.drawSoftKeys(g, 240, 320, textMetrics[0] > textMetrics[1], true);
        g.setColor(135, 112, 83);
        boolean atEnd = MathUtil.drawScrollText(g, storyText, textScroll, textMetrics[1], textMetrics[2], textMetrics[3], textMetrics[4], 20);
        int key = pollKey();
        if (key == 262144) {
            if (atEnd) {
                textScroll = 0;
            } else {
                textScroll += textMetrics[1];
            }
            clearKeyBuffer();
        } else if (key == 524288) {
            textScroll = 0;
            screenState = 2;
            storyText = null;
            clearKeyBuffer();
        }
        frameCount=0;
    }

    /**
     * Runs one global load step, numbered by stage, through GameScene.dispatchAction. It also
     * presets the menu for a fresh start: chapter 0, scene not initialised, menu starting at item
     * 1. After step 12, stage reaches 13 and setState(17) moves on to the splash and resets stage.
     */
    private void advanceStage() {
        clearKeyBuffer();
        GameScene.dispatchAction(stage); //关卡
        chapterIndex = 0;
        initialized = false;
        menuStart = 1;
        menuIndex = 1;
        stage++;
        if (stage == 13) {
            setState(17);
        }
    }

    /**
     * Loads chapter content one step per frame. On the first load, every step goes through
     * GameScene.loadScene. Later, when GameScene.pendingStage equals chapterIndex, the step is a
     * scene.update instead. Otherwise step 0 first resets sprite and image states and disposes the
     * scene, then each step loads and frees what is no longer used.
     */
    private void runChapter(int chapter) {
        try {
            if (initialized) {
                if (GameScene.pendingStage == chapterIndex) {
                    scene.update();
                } else {
                    if (stage == 0) {
                        SpriteData.resetStates();
                        ImageBank.resetFlags();
                        scene.dispose();
                    }
                    GameScene.loadScene(this, chapterIndex, stage);
                    SpriteData.freeUnused();
                    ImageBank.releaseUnused();
                }
            } else { //进入第一次
                GameScene.loadScene(this, chapterIndex, stage);
            }
            stage++;
            // Finishing marks the scene as loaded, so later chapter loads take the reload path. It
            // then resets scores and the held key, saves, sets the audio mode and enters gameplay.
            if (stage == 13) { //关卡加载结束
                scene.reloadCell();
                initialized = true;
                GameLevel.resetScores();
                clearKey();
                MathUtil.saveAll();
                initSound();
                setState(4);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  /**
   * Opens the menu with its return item selected when key 262144 arrives during play and
   * GameScene.phase is 0 or 7; in other phases it does nothing.
   */
  public final void resumeMenuIfDone() {
        if (screenState == 4 && (GameScene.phase == 0 || GameScene.phase == 7)) {
            screenState = 2;
            menuStart = 0;
            menuIndex = 0;
            clearKeyBuffer();
        }
    }
    
    public final void toLoadScreen() {
        setState(16);
    }

    /**
     * Called from the first intro frame. It sets 10 audio channels, opens audio at volume level 8,
     * and loads panel entity 28 and loading sprite 30, which the menu screens draw.
     */
    public final void initSystems() {
        MathUtil.setChannels(10);
        MathUtil.openAudio();
        MathUtil.setVolumeLevel(8);
        ImageBank.loadEntity(28, 1);
        SpriteData.load(30, 1);
        animFrame = -1;
    }

    /**
     * Sets the system font at small size, then dispatches on screenState; states with no case draw
     * nothing. Exceptions are printed and swallowed, so a failed frame does not propagate out of
     * paint.
     */
    public final void paintState(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        try {
            switch (screenState) {
                case 0:
                    drawIntroLogos(g);
                    break;
                case 1:
                    drawLoading(g);
                    break;
                case 2:
                    drawMainMenu(g);
                    break;
                case 3:
                    drawChapterIntro(g);
                    break;
                case 4:
                    // The scene advances one tick before it paints, and frameCount counts these
                    // frames.
                    scene.tick();
                    scene.paint(g);
                    frameCount++;
                    break;
                case 5:
                    drawCredits(g);
                    break;
                case 6:
                    drawContinuePrompt(g);
                    break;
                case 9:
                case 10:
                    drawStoryText(g);
                    break;
                case 15:
                    drawPageSelect(g);
                    break;
                case 16:
                    drawSoundConfirm(g);
                    break;
                case 17:
                    drawSplash(g);
                    break;
                case 18:
                    drawSoundOptions(g);
                    break;
                case 19:
                    drawOverwriteConfirm(g);
                    break;
                case 20:
                    drawNoSaveNotice(g);
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * Runs on hideNotify. During play it opens the menu with the return item selected; on every
      * screen it saves through MathUtil.saveAll.
      */
     public final void pauseGame() {
        if (screenState == 4) {
            menuIndex = 0;
            menuStart = 0;
            screenState = 2;
            clearKeyBuffer();
        }
        MathUtil.saveAll();
    }

    /**
     * Runs on showNotify and only closes the MathUtil store.
     */
    public final void resumeGame() {
        MathUtil.closeStore();
    }

    /**
     * Converts whole pixels into the camera's fixed-point units (1024 per pixel) and makes them
     * the goal.
     */
    public final void setGoalPixel(int pixelX, int pixelY) {
        setGoal(pixelX << 10, pixelY << 10);
    }

    /**
     * Unlike isAtPixel, arriving also clears the goal, so the camera goes back to following the
     * actor.
     */
    public final boolean arrivedAt(int pixelX, int pixelY) {
        // This is an exact fixed-point comparison. clampCamera keeps whole pixels and updateCamera
        // snaps once within 10 pixels, so an in-bounds goal is reached exactly. A goal outside the
        // clamped range never matches.
        if (cameraX == pixelX << 10 && cameraY == pixelY << 10) {
            clearGoal();
            return true;
        }
        return false;
    }

    /**
     * Same as setGoalPixel; the camera reaches the point over later updateCamera calls, moving at
     * most 10 pixels per axis per call.
     */
    public final void requestMove(int pixelX, int pixelY) {
        setGoalPixel(pixelX, pixelY);
    }

    /**
     * Exact match of the camera position, with no side effect.
     */
    public final boolean isAtPixel(int pixelX, int pixelY) {
        if (cameraX == pixelX << 10 && cameraY == pixelY << 10) {
            return true;
        }
        return false;
    }

    public final boolean isCameraSettled() {
        return isCameraAtTarget();
    }

    /**
     * True when the camera sits exactly on the camera actor's follow position after clamping,
     * with the 288-row vertical clamp of clampCamera.
     */
    public final boolean isCameraAtTarget() {
        Sprite cameraActor = scene.cameraActor;
        // Mirrors resetCamera and clampCamera: the follow position in pixels, clamped to
        // 0..mapWidth-241. Unlike clampCamera, the X clamp applies even while useOffset is set.
        int pixelX = cameraActor.parallaxX(targetX) >> 10;
        int pixelY = cameraActor.parallaxY(targetY) >> 10;
        int clampedX = Math.max(Math.min(pixelX, scene.getMapWidth() - 240 - 1), 0);
        int clampedY = Math.max(Math.min(pixelY, scene.getMapHeight() - 288 - 1), 0);
        if (clampedX << 10 == cameraX && clampedY << 10 == cameraY) {
            return true;
        }
        return false;
    }

      /**
       * Chapter picker, screen 15, shows pageIndex. Keys 4 and 8 change it with no clamp, and key
       * 16 loads that chapter through screen 3.
       */
      public final void drawPageSelect(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 0, 0);
        g.drawString(new StringBuffer().append(" ").append(pageIndex).toString(), 120, 160, 33);
        int key = pollKey();
        if (key == 4) {
            pageIndex--;
        } else if (key == 8) {
            pageIndex++;
        } else if (key == 16) {
            chapterIndex = pageIndex;
            screenState = 3;
        }
    }

    /**
     * Draws corner brackets a quarter of the width and height long at the four corners of a box
     * centred on centerX, centerY, plus a cross half as wide and tall. The clip is set to the
     * 288-row band from y 23 and left that way. Example: width 40 and height 20 at (100,100) give
     * 10-by-5 brackets at x 80 and 120, y 90 and 110.
     */
    public final void drawTargetMarker(Graphics g, int centerX, int centerY, int width, int height, int color) {
        g.setColor(color);
        g.setClip(0, 23, 240, 288);
        int tlx = centerX - width / 2;
        int tly = centerY - height / 2;
        int blx = centerX - width / 2;
        int bly = centerY + height / 2;
        int trx = centerX + width / 2;
        int tryy = centerY - height / 2;
        int brx = centerX + width / 2;
        int bry = centerY + height / 2;
        g.drawLine(tlx, tly, tlx + width / 4, tly);
        g.drawLine(tlx, tly, tlx, tly + height / 4);
        g.drawLine(blx, bly, blx + width / 4, bly);
        g.drawLine(blx, bly, blx, bly - height / 4);
        g.drawLine(trx, tryy, trx - width / 4, tryy);
        g.drawLine(trx, tryy, trx, tryy + height / 4);
        g.drawLine(brx, bry, brx - width / 4, bry);
        g.drawLine(brx, bry, brx, bry - height / 4);
        g.drawLine(centerX - width / 4, centerY, centerX + width / 4, centerY);
        g.drawLine(centerX, centerY - height / 4, centerX, centerY + height / 4);
    }

    /**
     * Computes the step deltas once, while tableDirty is set. Each delta is the band's gap as a
     * fraction of the last gap in 1/1024, times speedFactor, plus 1. Example: the span is 145-94 =
     * 51. Band 1's gap of 1 gives 1024/51 = 20, then 20<<10 = 20480, times 4 = 81920, /1024 = 80,
     * plus 1 = 81 units per call.
     */
    public final void recalcStepTable() {
        if (tableDirty) {
            int last = bandOffsets.length - 1;
            int span = bandOffsets[last] - bandOffsets[last - 1];
            for (int step = 1; step < stepDeltas.length; step++) {
                stepDeltas[step] = (bandOffsets[step] - bandOffsets[step - 1]) * 1024 / span;
                stepDeltas[step] <<= 10;
                stepDeltas[step] *= speedFactor;
                stepDeltas[step] /= 1024;
                // The +1 keeps each delta at least 1 even if the integer division gives 0.
                stepDeltas[step]++;
                stepProgress[step] = 0;
            }
            tableDirty = false;
        }
    }

    /**
     * Moves each band's progress by its delta. drawGrid calls it once per grid, so screens that
     * draw both grids advance it twice per frame.
     */
    public final void advanceSteps() {
        for (int step = 1; step < stepDeltas.length; step++) {
            stepProgress[step] += stepDeltas[step];
        }

    }

    public final int getStepValue(int index) {
        return stepProgress[index] >> 10;
    }

    /**
     * Restarts the cycle once band 1 has moved by its whole gap. With delta 81, progress is 1053
     * after 13 advances, and 1053>>10 = 1 equals the gap of 1, so all progress returns to 0. By
     * then each band has moved about its own gap; for example, band 8 has moved 13*4177>>10 = 53
     * pixels against a gap of 52.
     */
    public final void resetStepsIfDone() {
        int progress = stepProgress[1] >> 10;
        int span = bandOffsets[1] - bandOffsets[0];
        if (span != progress) {
            return;
        }

        for (int step = 1; step < stepDeltas.length; step++) {
            stepProgress[step] = 0;
        }

    }

    /**
     * Draws one half of the perspective floor: region -1 is the area above viewTop, any other
     * value the area below viewBottom, clipped to it. Radial lines run from the vanishing point
     * (cx, cy) through every 16th pixel of the baseline to the screen edge. Horizontal lines sit
     * at the band offsets, shifted toward the baseline by the animated step values. cy must differ
     * from the baseline, which is the divisor.
     */
    public final void drawGrid(Graphics g, int cx, int cy, int region, int extra) {
        recalcStepTable();
        resetStepsIfDone();
        if (region == -1) {
            g.setClip(0, 0, 240, this.viewTop);
        } else {
            g.setClip(0, viewBottom, 240, 320);
        }
        int baseline = region == -1 ? viewTop : viewBottom;
        g.setColor(16702);
        for (int x = 0; x <= 240; x += 16) {
            int edgeY = region == -1 ? 0 : 320;
            // Extends the line from (cx, cy) through (x, baseline) out to edgeY. Example for the
            // top grid, with cy 100 and baseline 80: x 0 gives 0 - 120*80/20 = -480, and the line
            // from (120,100) to (-480,0) crosses y 80 at x 0.
            int edgeX = x - (cx - x) * (baseline - edgeY) / (cy - baseline);
            g.drawLine(cx, cy, edgeX, edgeY);
        }

        // Cumulative offsets for bands 0 to 8 are 0, 1, 3, 6, 10, 16, 26, 42, 94, the same as
        // bandOffsets. The step table's gaps are therefore the gaps between these lines.
        int offset = 0;
        for (int band = 0; band <= 9; band++) {
            switch (band) {
                case 1:
                    offset += 1;
                    break;
                case 2:
                    offset += 2;
                    break;
                case 3:
                    offset += 3;
                    break;
                case 4:
                    offset += 4;
                    break;
                case 5:
                    offset += 6;
                    break;
                case 6:
                    offset += 10;
                    break;
                case 7:
                    offset += 16;
                    break;
                case 8:
                    offset += 52;
                    break;
                case 9:
                    offset += 82;
                    break;
                default:
                    break;
            }

            // As its step value grows, a top line moves down toward viewTop and a bottom line
            // moves up toward viewBottom.
            if (region == -1) {
                g.drawLine(0, this.viewTop - offset + getStepValue(band), 240, this.viewTop - offset + getStepValue(band));
            } else {
                g.drawLine(0, viewBottom + offset - getStepValue(band), 240, viewBottom + offset - getStepValue(band));
            }
        }

        advanceSteps();
    }

   /**
    * Frames a rectangle with the entity 28 image at the four corners, each drawn with a different
    * transform value, and one bevel line per side between them, placed from the corner image's
    * width and height.
    */
   public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        ImageBank corner;
        (corner = ImageBank.getEntity(28)).draw(g, x, y, 2);
        corner.draw(g, x, y + height, 1073741826);
        corner.draw(g, x + width + 1, y, -2147483646);
        corner.draw(g, x + width + 1, y + height, -1073741822);
        drawBevelLine(g, x + corner.getWidth(2) - 1, y + 1 + 1, 25056, 16580351, 25056, width - corner.getWidth(2) * 2 + 2, 0);
        drawBevelLine(g, x + corner.getWidth(2) - 1, y + height - 4 - 1, 25056, 16580351, 25056, width - corner.getWidth(2) * 2 + 2, 0);
        drawBevelLine(g, x + 2, y + corner.getHeight(2) - 2, 25056, 16580351, 25056, height - corner.getHeight(2) * 2 + 2, 1);
        drawBevelLine(g, x + 4 + width - corner.getWidth(2) / 2, y + corner.getHeight(2) - 2, 25056, 16580351, 25056, height - corner.getHeight(2) * 2 + 2, 1);
    }

    /**
     * Three one-pixel lines side by side in firstColor, middleColor and lastColor. The clip is
     * reset to the full screen and left that way.
     */
    private void drawBevelLine(Graphics g, int x, int y, int firstColor, int middleColor, int lastColor, int length, int vertical) {
        g.setClip(0, 0, 240, 320);
        if (vertical == 0) {
            g.setColor(firstColor);
            g.drawLine(x, y, x + length, y);
            g.setColor(middleColor);
            g.drawLine(x, y + 1, x + length, y + 1);
            g.setColor(lastColor);
            g.drawLine(x, y + 2, x + length, y + 2);
        } else {
            g.setColor(firstColor);
            g.drawLine(x, y, x, y + length);
            g.setColor(middleColor);
            g.drawLine(x + 1, y, x + 1, y + length);
            g.setColor(lastColor);
            g.drawLine(x + 2, y, x + 2, y + length);
        }
    }

    /**
     * Startup prompt, screen 16. Key 262144 stores 1 in save slot 1 and key 524288 stores 0; both
     * go on to loading screen 1, and other keys leave the prompt up.
     */
    public final void drawSoundConfirm(Graphics g) {
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 16, viewTop + 16, 208, viewBottom - viewTop - 32);
        MathUtil.drawText(g, "是否开启游戏音效?", 120, viewTop + (viewBottom - viewTop) / 2 + 5, 8891, 8191743, 33);
        MathUtil.drawText(g, "是", 5, 315, 8891, 8191743, 36);
        MathUtil.drawText(g, "否", 234, 315, 8891, 8191743, 40);
        int key = pollKey();
        if (key == 262144) {
            MathUtil.writeSave(1, 1);
            setState(1);
            clearKeyBuffer();
        } else if (key == 524288) {
            MathUtil.writeSave(1, 0);
            setState(1);
            clearKeyBuffer();
        }
    }

    public final void drawBackdrop(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Used by screens 1 and 3. The bar fills 222 pixels from x 9 over 13 steps: fillRight = 9 +
     * progress*222/13, so progress 6 gives 111 and progress 13 gives 231. The caption is a wait
     * message in screen 1 and the chapter title otherwise.
     */
    public final void drawLoadingBar(Graphics g, int progress) {
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        int barTop = viewTop + (viewBottom - viewTop) / 2 - 20;
        int barBottom = barTop + 20;
        int fillRight = 9 + progress * 222 / 13;
        animFrame++;
        // Loops the animation over sequence 1 of sprite 30.
        if (animFrame >= SpriteData.get(30).getSequenceLength(1)) {
            animFrame = 0;
        }

        SpriteData.get(30).draw(g, 120, barTop, 1, animFrame, 0);
        g.setClip(0, viewTop, 240, viewBottom - viewTop);
        g.setColor(-14675680);
        g.fillRect(9, barBottom + 1, 222, 3);
        g.setColor(-16749569);
        g.drawLine(9, barBottom + 1, fillRight, barBottom + 1); //上
        g.setColor(-10420481);
        g.drawLine(9, barBottom + 2, fillRight, barBottom + 2); //中
        g.setColor(-16749569);
        g.drawLine(9, barBottom + 3, fillRight, barBottom + 3); //下
        if (screenState == 1) {
            MathUtil.drawText(g, "载入游戏中，请等待.....", 120, barBottom + 10, 2764330, 16747548, 17);
        } else {
            MathUtil.drawText(g, chapterTitles[chapterIndex], 120, barBottom + 10, 2764330, 16747548, 17);
        }
    }

    /**
     * Every screen change made through here resets stage to 0. Screen 5 starts the credits just
     * below viewBottom with text entry 2, and screen 6 restarts the countdown clock.
     */
    public final void setState(int state) {
        this.screenState = state;
        this.stage = 0;
        switch (state) {
            case 5:
                scrollY = viewBottom + scrollSpeed;
                storyText = MathUtil.readResource("/res/string.bin", 2);
                break;
            case 6:
                countdown = 9;
                lastTickMillis = System.currentTimeMillis();
            case 17:
                break;
        }
    }

    /**
     * Splash screen 17, reached after loading, shows the last logo image full screen and leaves
     * for the menu on key 16.
     */
    public final void drawSplash(Graphics g) {
        g.drawImage(logoImages[4], 0, 0, 20);
        // The prompt blinks: it is drawn for 7 of every 10 values of GameMIDlet.frameCount.
        if (GameMIDlet.frameCount % 10 <= 6) {
            g.setClip(0, 0, 240, 320);
            MathUtil.drawText(g, "按5键[SampleUser分享]", 120, 292, 8891, 8191743, 33);
        }
        if (pollKey() == 16) {
            setState(2);
        }
    }

    /**
     * Sound screen 18 uses stage as the cursor over options 0 to 3. Confirming with 262144 stores
     * 1 in slot 1 and sets volume 100, 70 or 40 for options 0 to 2, or stores 0 with volume 0 for
     * option 3. 524288 leaves the settings unchanged, and both keys return to the menu.
     */
    public final void drawSoundOptions(Graphics g) {
        int textColor = 0;
        int outlineColor = 0;
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 50, 25, 140, 270);
        MathUtil.drawText(g, "确认", 5, 315, 8891, 8191743, 36);
        MathUtil.drawText(g, "返回", 235, 315, 8891, 8191743, 40);
        MathUtil.drawText(g, soundOptions[4], 120, 70, 2764330, 16747548, 17);

        for (int i = 0; i < soundOptions.length - 1; i++) {
            if (i == stage) {
                textColor = 21972;
                outlineColor = 8191743;
            } else {
                textColor = 1442080;
                outlineColor = 6248627;
            }

            MathUtil.drawText(g, soundOptions[i], 120, 120 + i * 35, textColor, outlineColor, 17);
        }

        int key = pollKey();
        if (key == 4) {
            stage--;
            if (stage < 0) {
                stage = 0;
            }
        } else if (key == 8) {
            stage++;
            if (stage > 3) {
                stage = 3;
            }
        } else {
            if (key != 262144) {
                if (key == 524288) {
                    setState(2);
                }
                return;
            }
            if (stage < 3) {
                MathUtil.writeSave(1, 1);
                // Example: option 1 gives 100 - 30 = 70.
                MathUtil.volume = 100 - stage * 30;
            } else if (stage == 3) {
                MathUtil.writeSave(1, 0);
                MathUtil.volume = 0;
            }
            setState(2);
        }
    }

    /**
     * Screen 19 is shown when New Game finds a save. 262144 starts over the save, and 524288 goes
     * back to the menu.
     */
    public final void drawOverwriteConfirm(Graphics g) {
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 16, viewTop + 16, 208, viewBottom - viewTop - 32);
        MathUtil.drawText(g, "是否覆盖存档?", 120, viewTop + (viewBottom - viewTop) / 2 + 5, 8891, 8191743, 33);
        MathUtil.drawText(g, "是", 5, 315, 8891, 8191743, 36);
        MathUtil.drawText(g, "否", 234, 315, 8891, 8191743, 40);
        int key = pollKey();
        if (key == 262144) {
            startNewGame();
        } else if (key == 524288) {
            setState(2);
        }
    }

    /**
     * Screen 20 is shown when Load finds no save; only key 524288 leaves it.
     */
    public final void drawNoSaveNotice(Graphics g) {
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 16, viewTop + 16, 208, viewBottom - viewTop - 32);
        MathUtil.drawText(g, "没有存档！", 120, viewTop + (viewBottom - viewTop) / 2 + 5, 8891, 8191743, 33);
        MathUtil.drawText(g, "返回", 235, 315, 8891, 8191743, 40);
        int key = pollKey();
        if (key == 524288) {
            setState(2);
        }
    }

    /**
     * Credits screen 5 scrolls the text up 2 pixels a frame, drawing it twice. The first pass uses
     * colour 0 under a clip 3 pixels larger at each edge of the band; the second uses the normal
     * colours under a clip 3 pixels smaller. Only the first pass therefore shows in the edge rows.
     * The screen returns to the menu on 524288, or once scrollY plus the value drawWrappedText
     * returns is above viewTop.
     */
    public final void drawCredits(Graphics g) {
        drawBackdrop(g, 0);
        g.setClip(0, viewTop - 3, 240, viewBottom - viewTop + 6);
        MathUtil.drawWrappedText(g, storyText, 120, scrollY, 0, 3349510, 17, 30, null);
        g.setClip(0, viewTop + 3, 240, viewBottom - viewTop - 6);
        int totalHeight = MathUtil.drawWrappedText(g, storyText, 120, scrollY, 2764330, 16747548, 17, 30, null);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        MathUtil.drawText(g, "返回", 235, 315, 8891, 8191743, 40);
        scrollY -= scrollSpeed;
        int key = pollKey();
        if (key == 524288 || scrollY + totalHeight < viewTop) {
            setState(2);
        }
    }

   /**
    * Continue screen 6 counts down from 9 once a second. Key 262144 reloads chapterIndex through
    * screen 3, setting savedScore to startLives and lives to 0. Key 524288, or a countdown below
    * 0, goes back to the menu.
    */
   public final void drawContinuePrompt(Graphics g) {
        drawBackdrop(g, 0);
        drawGrid(g, 120, viewBottom - 160 + viewTop, -1, 34);
        drawGrid(g, 120, 160, 1, 34);
        drawPanel(g, 16, viewTop + 16, 208, viewBottom - viewTop - 32);
        MathUtil.drawText(g, "继续游戏?", 120, viewTop + (viewBottom - viewTop) / 2 + 5, 8891, 8191743, 33);
        MathUtil.drawText(g, new StringBuffer().append("").append(countdown).toString(), 120, viewTop + (viewBottom - viewTop) / 2 + 25, 2764330, 16747548, 33);
        // The tick restarts from the current time rather than adding 1000, so a slow frame delays
        // the next tick instead of catching up.
        if (System.currentTimeMillis() - lastTickMillis > 1000L) {
            lastTickMillis = System.currentTimeMillis();
            countdown--;
        }

        MathUtil.drawText(g, "继续", 5, 315, 8891, 8191743, 36);
        MathUtil.drawText(g, "返回", 235, 315, 8891, 8191743, 40);
        int key = pollKey();
        if (key == 262144) {
            setState(3);
            GameLevel.savedScore = GameLevel.startLives;
            GameLevel.lives = 0;
            MathUtil.resetPlayback();
        } else if (key == 524288 || countdown < 0) {
            setState(2);
        }
    }
   
  
    /**
     * The shake lasts frames+1 camera updates; see applyShake.
     */
    public final void startShake(int frames){
        shaking = true;
        shakeFrames = frames;
    }
    
     public final void setGoal(int x, int y) {
        goalX = x;
        goalY = y;
        hasGoal = true;
    }

    public final void clearGoal() {
        hasGoal = false;
    }

    /**
     * While the offset is set, updateCamera adds it to cameraX on every call and clampCamera
     * leaves X unclamped, giving a steady horizontal scroll.
     */
    public final void setOffset(int offset) {
        useOffset = true;
        offsetX = offset;
    }

    public final void clearOffset() {
        useOffset = false;
    }

    public final int getOffset() {
        return useOffset ? offsetX : 0;
    }

    /**
     * The painting flag is raised only around the paintState call.
     */
    public final void paint(Graphics g) {
        paintCount++;
        g.setFont(Font.getFont(0, 0, 8));
        painting = true;
        paintState(g);
        painting = false;
    }
    
    /**
     * Jumps straight to the follow position with no easing, drops any goal and clamps.
     */
    public final void resetCamera() {
        Sprite cameraActor = scene.cameraActor;
        hasGoal = false;
        cameraX = cameraActor.parallaxX(targetX);
        cameraY = cameraActor.parallaxY(targetY);
        velX = velY = 0;
        clampCamera();
    }

   /**
    * Picks a goal, applies shake to it, then moves each axis by at most 10 pixels (10240 units),
    * snapping once closer than that. Example: moving from 0 toward a goal 25 pixels away, X goes
    * to 10, then 20, then 25.
    */
   public final void updateCamera() {
        Sprite cameraActor = scene.cameraActor;
        if (!hasGoal) {
            // With no fixed goal, the goal tracks the actor. With an offset, X follows the shifted
            // camera itself, so only Y chases the actor.
            if (!useOffset) {
                goalX = cameraActor.parallaxX(targetX);
                goalY = cameraActor.parallaxY(targetY);
            } else {
                cameraX += offsetX;
                goalX = cameraX;
                goalY = cameraActor.parallaxY(targetY);
            }
        }

        applyShake();
        // Velocities are rebuilt on every call, so no motion carries over between updates.
        velX = velY = 0;
        if (cameraX < goalX) {
            if (goalX - cameraX > 10240) {
                velX = 10240;
            } else {
                cameraX = goalX;
            }
        } else if (cameraX > goalX) {
            if (cameraX - goalX > 10240) {
                velX = -10240;
            } else {
                cameraX = goalX;
            }
        }

        if (cameraY < goalY) {
            if (goalY - cameraY > 10240) {
                velY = 10240;
            } else {
                cameraY = goalY;
            }
        } else if (cameraY > goalY) {
            if (cameraY - goalY > 10240) {
                velY = -10240;
            } else {
                cameraY = goalY;
            }
        }

        cameraX += velX;
        cameraY += velY;
        clampCamera();
    }
    
    //---------------------------震动----------------------------------       
    public final void applyShake() {
        // While shaking, adds MathUtil.random(10) pixels to each goal coordinate per call. The
        // goal moves, not the camera, so the easing step then carries the camera toward it.
        if (shaking) {
            int dx = MathUtil.random(10) << 10;
            int dy = MathUtil.random(10) << 10;
            goalX += dx;  //goal X跟camera X不一样
            goalY += dy;
            shakeFrames--;
            if (shakeFrames < 0) {
                shaking = false;
            }
        }
    }

     /**
      * Converts to whole pixels by shifting, which drops the fraction, clamps so a 240-by-288 view
      * stays inside the map, then converts back. A map smaller than the view clamps to 0. Example:
      * map width 480 and pixelX 300 give 239.
      */
     private final void clampCamera() {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        if (!useOffset) {
            pixelX = Math.max(Math.min(pixelX, scene.getMapWidth() - 240 - 1), 0);
        }

        pixelY = Math.max(Math.min(pixelY, scene.getMapHeight() - 288 - 1), 0);
        cameraX = pixelX << 10;
        cameraY = pixelY << 10;
    }

    /**
     * Intro screen 0 steps through phases using stage. Phase 0 initialises systems and loads the
     * logos; phases 1 to 3 each show logos for just over 1700 ms, then drop those images; phase 4
     * moves on to the sound prompt.
     */
    public final void drawIntroLogos(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (stage == 0) {
            initSystems();
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = MathUtil.loadImage("/res/logo.bin", i);
            }
            stage++;
            phaseStartMillis = System.currentTimeMillis();
        } else if (stage == 1) {
            g.drawImage(logoImages[0], 120, 130, 17);
            currentMillis = System.currentTimeMillis();
            if (currentMillis - phaseStartMillis > 1700L) {
                stage++;
                phaseStartMillis = System.currentTimeMillis();
                logoImages[0] = null;
            }
        } else if (stage == 2) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoImages[1], 15, 80, 20);
            g.drawImage(logoImages[2], 120, 160, 17);
            g.setColor(155, 166, 173);
            g.drawString("示例公司代理发行", 120, 160 + logoImages[2].getHeight(), 17);
            currentMillis = System.currentTimeMillis();
            if (currentMillis - phaseStartMillis > 1700L) {
                stage++;
                phaseStartMillis = System.currentTimeMillis();
                logoImages[1] = null;
                logoImages[2] = null;
            }
        } else if (stage == 3) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoImages[3], (240 - logoImages[3].getWidth()) / 2, (320 - logoImages[3].getHeight()) / 2, 20);
            currentMillis = System.currentTimeMillis();
            if (currentMillis - phaseStartMillis > 1700L) {
                stage++;
                logoImages[3] = null;
            }
        } else if (stage == 4) {
            toLoadScreen();
        }
    }

    /**
     * Turns device key codes into bit flags. Codes -1 to -7 are the FullCanvas arrow and soft
     * keys, and 1, 2, 5 and 6 are Canvas game action values. 48 to 57, 35 and 42 are the digit,
     * pound and star keys; for example, both -5 and 53 give 16. Any other code gives 0.
     */
    public final int mapKeyCode(int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case -7:
                mapped = 524288;
                break;
            case -6:
                mapped = 262144;
                break;
            case -5:
            case 53:
                mapped = 16;
                break;
            case -4:
            case 5:
            case 54:
                mapped = 2;
                break;
            case -3:
            case 2:
            case 52:
                mapped = 1;
                break;
            case -2:
            case 6:
            case 56:
                mapped = 8;
                break;
            case -1:
            case 1:
            case 50:
                mapped = 4;
                break;
            case 35:
                mapped = 2048;
                break;
            case 42:
                mapped = 1024;
                break;
            case 48:
                mapped = 32;
                break;
            case 49:
                mapped = 64;
                break;
            case 51:
                mapped = 128;
                break;
            case 55:
                mapped = 256;
                break;
            case 57:
                mapped = 512;
        }

        return mapped;
    }

    /**
     * Buffers the mapped flag for the screens to poll and also holds it in mappedKey until
     * release. An unmapped key still pushes 0, which pollKey returns just as it does for an empty
     * buffer.
     */
    public final void keyPressed(int keyCode) {
        mappedKey = mapKeyCode(keyCode);
        pushKey(mappedKey);
        if (this.mappedKey == 262144) {
            resumeMenuIfDone();
        }

    }

    public final void keyReleased(int keyCode) {
        mappedKey = 0;
    }

    /**
     * Drops all pending keys by making the two indexes equal.
     */
    public final void clearKeyBuffer() {
        keyReadIndex = keyWriteIndex = 0;
    }

    
    /**
     * Writes at keyWriteIndex and advances it modulo 3. When the writer catches up with the
     * reader, the reader is pushed on and the oldest key is lost. For example, pushing a, b and c
     * into an empty buffer leaves b and c pending.
     */
    public final void pushKey(int key) {
        keyBuffer[keyWriteIndex] = key;
        if (++keyWriteIndex >= 3) {
            keyWriteIndex = 0;
        }

        // buffer full: drop the oldest key
        if (keyWriteIndex == keyReadIndex && ++keyReadIndex >= 3) {
            keyReadIndex = 0;
        }

    }

    /**
     * Returns the oldest pending key, or 0 when the indexes are equal.
     */
    public final int pollKey() {
        if (keyWriteIndex == keyReadIndex) {
            return 0;
        }
        int key = keyBuffer[keyReadIndex];
        if (++keyReadIndex == 3) {
            keyReadIndex = 0;
        }

        return key;
    }

    /**
     * Clears only the held key, not the buffer.
     */
    public final void clearKey() {
        mappedKey = 0;
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }
     /**
      * Called when a chapter finishes loading, to set MathUtil's audio mode with arguments 2 and
      * 1.
      */
     public final void initSound(){
        MathUtil.setAudioMode(2,1);
    }
    
 
    /**
     * Sets screenState directly, so stage is not reset. GameLevel starts with start bonus 0.
     */
    public final void startNewGame() {
        chapterIndex = 0;
        MathUtil.stopPlayback();
        screenState = 3;
        GameLevel.initLives(0);
        GameLevel.lives = 0;
        MathUtil.resetPlayback();
    }

}
