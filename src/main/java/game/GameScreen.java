/*
 * Runs the in-level game as a per-frame state machine on the byte `state`. `update` reads keys and
 * advances game logic, `paint` draws the HUD and then the layer for the current state, and
 * `changeState` runs entry actions and records the outgoing state. `initResources` loads the HUD
 * tile maps and indicator. `loadOffsets` turns screen fractions into the pixel `columnOffsets` and
 * `rowOffsets` that `paint` indexes without a null check, so it must run before the first paint.
 * `update` and `paint` share `cursorCol`, `collision`, `countdown` and `cursorDir` for the form
 * selector (state 3), and `stepLevel` walks `GameProgress.levelId` and `stageId` through
 * `LevelManager.dirTable` before calling `startLevel`.
 */
package game;

import app.core.AppState;
import app.core.DialogBox;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.ImageLoader;
import app.core.ResourceLoader;
import app.core.SoundPlayer;
import app.core.SpritePool;
import app.core.TextBubble;
import app.core.TileMap;
import javax.microedition.lcdui.Graphics;

// Game-screen controller: state transitions, key-driven input processing and
// HUD drawing for the in-level game states.
public final class GameScreen {

    private static boolean ready = false;

    /**
     * Read in two places: the pause state resumes to it, and entry to state 3 copies it into
     * `returnState`.
     */
    private static byte prevState;
    /**
     * State restored when the form selector closes.
     */
    private static byte returnState;

    /**
     * Current state, switched on by both `update` and `paint` every frame. Set it through
     * `changeState` so that `prevState` and the entry actions stay in step.
     */
    public static byte state;

    /**
     * HUD tile map from record 15 of "Bin.pak" with image 3 of "R2.pak", loaded once. `paintPage`
     * adds its extra layers only for a page whose `recordIndex` is 15, which is this one.
     */
    public static TileMap pageBin;
    /**
     * Overlay tile map from record 16 of "Bin.pak". `paint` draws it only during the 160 ms flash
     * that `setMode` starts.
     */
    public static TileMap pageOverlay;
    /**
     * Key mask that flips `GameEngine.inputState` in states 0 and 5. It is public and not set in
     * this class.
     */
    public static int lockKey;
    /**
     * Overlay group chosen by `setMode`, from 0 to 2. `paint` draws layers `flashFrame*4` to
     * `flashFrame*4+3`, so mode 2 gives layers 8 to 11.
     */
    private static byte flashFrame;
    private static long flashStartTime;

    /**
     * Fraction of the screen height used for `hudY`. With a 320-pixel-high screen it gives 96.
     */
    private static FixedPoint hudYFraction = FixedPoint.parse("0.300");

    /**
     * Y of the title text in states 4 and 8. State 8 draws its second line at twice this value.
     */
    private static short hudY;

    /**
     * Column highlighted in the form selector, kept in 0 to 9 by modulo-10 wrapping. It persists
     * between visits, and the countdown commits it as the form.
     */
    public static byte cursorCol;
    /**
     * -1 when idle, otherwise the number of frames since the form change was confirmed.
     */
    private static byte countdown = -1;
    /**
     * Arrow to highlight in the selector for this frame: -1 none, 0 left, 1 right. `update` resets
     * it every frame in state 3.
     */
    private static byte cursorDir = -1;
    /**
     * Result of `GameEngine.checkCollision` for `cursorCol`. Only 0 and 3 let a new form be
     * committed, and 3 kills the hero after the change.
     */
    private static byte collision;

    /**
     * Pixel offsets from `loadOffsets`. `paint` reads them by fixed indices, up to
     * `columnOffsets[4]` and `rowOffsets[9]`.
     */
    public static short[] columnOffsets;
    public static short[] rowOffsets;
    /**
     * True only on frames where `Zone.advance` has just returned -1. It guards the score award in
     * `changeState(4)`.
     */
    private static boolean levelCompleted = false;
    public static boolean playerDead = false;
    /**
     * Armed by a fresh key-down of `lockKey` and consumed on a held frame.
     */
    private static boolean pendingToggle = false;
    /**
     * Start time of the 2000 ms message and pointer window that `paint` checks.
     */
    private static long messageStartTime;
    private static boolean messageVisible;
    /**
     * Chooses the pointer frame and transform in `paintPointer`. `update` passes 0, which selects
     * the default frame 0.
     */
    private static byte messageStyle;

    /**
     * Values outside 0 to 2 are ignored without restarting the flash. Any valid mode restarts the
     * 160 ms timer, even the same mode again.
     */
    public static void setMode(byte mode) {
        if (mode < 0 || mode >= 3)
            return;
        flashFrame = mode;
        flashStartTime = System.currentTimeMillis();
    }

    /**
     * Each resource is built only while its field is null, so repeated calls reuse them.
     * `Bullet.init` and the `hudY` calculation run on every call, so `hudY` follows any change in
     * screen height.
     */
    public static void initResources() {
        Bullet.init();
        if (pageBin == null) {
            pageBin = new TileMap();
            pageBin.loadFromStore(AppState.midlet, "Bin.pak", 15);
            pageBin.loadImage(AppState.midlet, "R2.pak", 3);
            DialogBox.init(pageBin, MainGameScreen.textFont);
        }
        if (GameEngine.indicator == null) {
            // Reuses an existing sprite pool for keys 4 and 5 if one is found; otherwise it
            // creates one from image 5 of the pak named for 4.
            SpritePool pool = SpritePool.find((byte) 4, (byte) 5);
            if (pool == null) {
                pool = SpritePool.acquire(
                        ImageLoader.createImage(LevelManager.pakName((byte) 4), 5, AppState.midlet),
                        (byte) 4, (byte) 4);
            }
            GameEngine.indicator = TextBubble.createFromImage(AppState.midlet, pool.getImage(), "LvlBin.pak", 23);
            GameEngine.indicator.startWith(0, (byte) -1);
        }
        // The fixed-point product is truncated by `toInt`. For example, a 240-pixel height gives
        // 72.
        hudY = (short) FixedPoint.product(
                AppState.screenHeightFixed, hudYFraction).toInt();
        if (pageOverlay == null) {
            pageOverlay = new TileMap();
            pageOverlay.loadFromStore(AppState.midlet, "Bin.pak", 16);
            pageOverlay.loadImage(AppState.midlet, "R2.pak", 4);
            // Energy is twice frame Y of overlay frame 0 and the shield a fifth of it, e.g. 20
            // gives 40 and 8. The byte cast holds only while getFrameHeight(0) is below 64.
            GameEngine.maxEnergy = (byte) (pageOverlay.getFrameHeight(0) << 1);
            GameEngine.shieldMax = (byte) (GameEngine.maxEnergy / 5);
        }
    }

    /**
     * Shows the subtitle for the current group and entry pair, releases unused level resources,
     * then starts a new StartupThread.
     */
    public static void startLevel() {
        // The subtitle lookup uses the same `levelId`/`stageId` pair that `stepLevel` keeps inside
        // `dirTable`, so both tables need matching shapes.
        MainGameScreen.showSubtitle(
                MainGameScreen.stringTable.getText(
                        LevelManager.indexTable[GameProgress.levelId][GameProgress.stageId]));
        // Unused level resources are released before the startup thread begins loading the new
        // level.
        LevelManager.releaseUnused(true);
        StartupThread thread = new StartupThread();
        thread.start();
    }

    /**
     * prevState always takes the outgoing state, including when resuming from pause.
     */
    public static void changeState(byte newState) {
        prevState = state;
        state = newState;
        switch (newState) {
            case 0:
            case 5:
                // Label set 2 applies in mode 1 and -1 otherwise. Action music starts on every
                // entry to 0 or 5, including a resume from pause.
                if (LevelManager.mode == 1) {
                    MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
                } else {
                    MainGameScreen.setButtonLabels((byte) -1, (byte) 0);
                }
                SoundPlayer.play(MainGameScreen.actionMusic);
                break;
            case 1:
                GameEngine.startDeath(-1, -1);
                break;
            case 2:
                SoundPlayer.pause();
                break;
            case 3:
                SoundPlayer.pause();
                // Computed on entry so that the confirm check and the description are valid before
                // the cursor first moves.
                collision = GameEngine.checkCollision(cursorCol);
                // Resuming from pause re-enters 3 with `prevState` 2. Skipping that case keeps the
                // `returnState` saved before the pause.
                if (prevState != 2)
                    returnState = prevState;
                break;
            case 4:
                SoundPlayer.pause();
                SoundPlayer.play(null);
                SoundPlayer.play(MainGameScreen.victoryMusic);
                MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
                // Score is added only when levelCompleted is false on entry. update sets it true
                // right after this call and clears it on the next frame Zone.advance returns
                // anything but -1, so repeated -1 results do not add the score again.
                if (!levelCompleted) {
                    // Bonus score comes from resource int 10, and `checkLevelEnd` runs right after
                    // it.
                    GameProgress.addScore(ResourceLoader.getInt(10));
                    GameProgress.checkLevelEnd();
                }
                break;
            case 7:
                // The item scene (state 7) starts from the spawn point.
                GameEngine.resetToSpawn();
                break;
            case 8:
                SoundPlayer.pause();
                SoundPlayer.play(null);
                SoundPlayer.play(MainGameScreen.victoryMusic);
                // Trophies are checked once on entry to the final screen (state 8), before its
                // labels are set.
                GameProgress.checkAllTrophies();
                MainGameScreen.setButtonLabels((byte) 2, (byte) -1);
                break;
            case 9:
                // Credits are built once on entry, and state 9 scrolls them in `update`.
                MainGameScreen.buildCredits();
                MainGameScreen.setButtonLabels((byte) 5, (byte) 5);
                break;
            case 10:
                MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
                break;
        }
    }

    /**
     * Reached from the credits and from stepping past the last stage. Progress is saved after the
     * counters reset. `state` is set to 0 so that the next time this screen runs it starts in
     * play.
     */
    private static void resetToMenu() {
        GameProgress.resetCounters();
        GameProgress.saveCurrent();
        LevelManager.releaseUnused(true);
        MainGameScreen.requestState((byte) 4);
        changeState((byte) 0);
    }

    /**
     * `soundEnabled` is cleared at the start of every frame. The state branch runs next, then the
     * shared tail: `GameProgress.updateMessage` and the pause key. State 8 returns from its
     * branch, so it skips the tail, and state 9 skips only the pause check.
     */
    public static void update() {
        MainGameScreen.soundEnabled = false;
        switch (state) {
            case 0:
            case 5:
                // When a hold completes, the rest of the play logic is skipped for this frame, but
                // the shared tail still runs.
                if (GameEngine.checkHoldComplete()) {
                    break;
                }
                // The three extra keys are read only while `checkBonus` is true. Each one is
                // released after use, so a single press acts once.
                if (GameProgress.checkBonus()) {
                    // Step to the next or previous level, or toggle invincible.
                    if (GameUtil.isKeyDown(1024)) {
                        GameUtil.releaseKey(1024);
                        stepLevel(false);
                    } else if (GameUtil.isKeyDown(2048)) {
                        GameUtil.releaseKey(2048);
                        stepLevel(true);
                    } else if (GameUtil.isKeyDown(1)) {
                        GameUtil.releaseKey(1);
                        // XOR flips `invincible` between 0 and 1. `paint` shows string 8 while it
                        // is 1.
                        GameProgress.invincible ^= 1;
                    }
                }
                LevelManager.update();
                if (GameUtil.isKeyDown(lockKey)
                        && (state != 5 || !Actor.isDialogOpen())) {
                    pendingToggle = true;
                }
                // pendingToggle is armed only by a fresh key-down, so holding the key toggles
                // inputState once. In state 5 a key-down is not armed while
                // Actor.isDialogOpen() is true. The key is unheld and pendingToggle cleared on
                // every held frame.
                if (GameEngine.form != 11 && !GameEngine.isDead()
                        && GameUtil.isKeyHeld(lockKey)) {
                    if (pendingToggle) {
                        // Going from 0 to 1 shows info 1 and going back shows info 2. `paint`
                        // draws string 108 while `inputState` is 1.
                        GameEngine.inputState ^= 1;
                        if (GameEngine.inputState == 1) {
                            GameProgress.showInfo(1);
                        } else {
                            GameProgress.showInfo(2);
                        }
                    }
                    GameUtil.unholdKey(lockKey);
                    pendingToggle = false;
                }
                // The player's box is passed in world coordinates. -1 ends the level, -2 means
                // nothing happened, and any other value is an exit side. For example, 2 sets exit
                // side 2 and starts the 2000 ms pointer at the HUD corner.
                int result = Zone.advance(
                        LevelManager.toWorldX(GameEngine.getPlayerLeft()),
                        LevelManager.toWorldY(GameEngine.getPlayerTop()),
                        GameEngine.getBodyWidth(), GameEngine.getBodyHeight());
                if (result == -1) {
                    changeState((byte) 4);
                    levelCompleted = true;
                } else if (result != -2) {
                    levelCompleted = false;
                    GameEngine.setExitSide(result);
                    showMessage(false, (byte) 0);
                } else {
                    levelCompleted = false;
                }
                Actor.updateDialog();
                // The form selector opens only outside mode 1 and form 11.
                if (GameUtil.isKeyDown(131072) && LevelManager.mode != 1
                        && GameEngine.form != 11) {
                    changeState((byte) 3);
                    GameUtil.releaseKey(131072);
                }
                // The info-0 message is requested on every frame that energy equals its maximum.
                if (GameEngine.maxEnergy == GameEngine.energy) {
                    GameProgress.showInfo(0);
                }
                break;
            case 1:
                GameEngine.tickTransition();
                Actor.updateEffects();
                break;
            case 2:
                // In pause, this key clears all keys and resumes the stored state. Any other input
                // goes to the pause menu.
                if (GameUtil.isKeyDown(262144)) {
                    GameUtil.clearKeys();
                    changeState(prevState);
                } else {
                    MainGameScreen.updateMenu();
                }
                break;
            case 3:
                // countdown of 0 or more means a form change is running. It counts frames up to
                // 15, then commits cursorCol as the form and returns to returnState. Meanwhile
                // selector input is ignored and paint draws the transition instead of the HUD.
                if (countdown >= 0) {
                    // Confirming sets the countdown to 0, so the change commits on the 15th
                    // following update. `paint` passes the count to `fillBackground` on each of
                    // those frames.
                    countdown++;
                    if (countdown >= 15) {
                        GameEngine.setForm(cursorCol);
                        changeState(returnState);
                        if (collision == 3) {
                            // When the committed column had collision 3, the hero is killed and
                            // death text 112 shown after returning.
                            GameEngine.kill();
                            GameEngine.startDeath(112, 1);
                        }
                        // Reset last, after the state change, so that `paint` goes back to the HUD
                        // on the next frame.
                        countdown = -1;
                    }
                    break;
                }
                // Cleared every frame, so an arrow stays highlighted for only the frame of the
                // press.
                cursorDir = -1;
                if (GameUtil.isKeyDown(16400)) {
                    // Wraps over 10 columns: left from 0 gives 9, right from 9 gives 0. collision
                    // is refreshed so the confirm check and the description text match the new
                    // column.
                    cursorCol = (byte) ((cursorCol - 1 + 10) % 10);
                    collision = GameEngine.checkCollision(cursorCol);
                    cursorDir = 0;
                    GameUtil.releaseKey(16400);
                } else if (GameUtil.isKeyDown(32832)) {
                    // Right from 9 gives (9+1+10)%10 = 0.
                    cursorCol = (byte) ((cursorCol + 1 + 10) % 10);
                    collision = GameEngine.checkCollision(cursorCol);
                    cursorDir = 1;
                    GameUtil.releaseKey(32832);
                }
                // Confirming the current stage just leaves. Any other column starts the countdown
                // only when collision is 0 or 3; otherwise the key is consumed with no effect.
                if (GameUtil.isKeyDown(196640)) {
                    // Reselecting the current form returns at once, with no countdown and no
                    // vibration.
                    if (cursorCol == GameEngine.form) {
                        changeState(returnState);
                    } else if (collision == 0 || collision == 3) {
                        countdown = 0;
                        // Vibrates for 500 ms, gated by setting 0. Both soft-key labels are
                        // cleared while the countdown runs.
                        SoundPlayer.vibrate(500, AppState.display, GameProgress.getSetting((byte) 0));
                        MainGameScreen.setButtonLabels((byte) -1, (byte) -1);
                    }
                    GameUtil.releaseKey(196640);
                }
                break;
            case 4:
                // On the level-complete screen, confirm moves to the next stage, or to the menu
                // after the last one.
                if (GameUtil.isKeyDown(196640)) {
                    GameUtil.releaseKey(196640);
                    stepLevel(false);
                }
                break;
            case 7:
                // Input is read only once the player animation has stopped. Confirm then unlocks
                // the item, marks the selected entity done and returns to play.
                TextBubble player = GameEngine.player;
                player.advance();
                if (!player.isAnimating()) {
                    MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
                    if (GameUtil.isKeyDown(196640)) {
                        GameProgress.unlockItem();
                        LevelManager.entityDone[LevelManager.selectedIndex] = true;
                        changeState((byte) 0);
                        GameUtil.releaseKey(196640);
                    }
                }
                break;
            case 8:
                // Returns after handling its own message, so neither the shared tail nor the pause
                // key runs in state 8.
                GameProgress.updateMessage();
                if (GameUtil.isKeyDown(196640)) {
                    GameUtil.releaseKey(196640);
                    changeState((byte) 9);
                }
                return;
            case 9:
                // Either key mask leaves the credits for the menu. Otherwise the credits scroll
                // and the theme is requested again each frame.
                if (GameUtil.isKeyDown(196640)
                        || GameUtil.isKeyDown(1310720)) {
                    GameUtil.releaseKey(196640);
                    GameUtil.releaseKey(1310720);
                    resetToMenu();
                } else {
                    MainGameScreen.scrollCredits();
                    SoundPlayer.play(MainGameScreen.themePlayer);
                }
                break;
            case 10:
                // The dialog width follows the current message length on every frame.
                DialogBox.contentWidth = (short) GameProgress.messageChars.length;
                if (GameUtil.isKeyDown(196640)) {
                    // Clearing the message slot on confirm closes this message before play
                    // resumes.
                    GameProgress.messageSlot = 0;
                    changeState((byte) 0);
                    GameUtil.releaseKey(196640);
                }
                break;
            default:
                break;
        }
        // Runs for every state except 8.
        GameProgress.updateMessage();
        if (state == 9)
            return;
        // The pause key works in every state except 8 and 9, and `openMenu` runs after the state
        // change.
        if (GameUtil.isKeyDown(262144)) {
            changeState((byte) 2);
            MainGameScreen.openMenu();
            GameUtil.releaseKey(262144);
        }
    }

    /**
     * Drawing order is the HUD, then the layer for the state, then `GameProgress.drawMessage`
     * last, so the message is on top of everything.
     */
    public static void paint(Graphics graphics, int width, int height) {
        // The HUD is skipped on the credits and while the form countdown runs, which paints its
        // own full screen in case 3.
        if (state != 9 && countdown < 0) {
            LevelManager.render(graphics, width, height);
            GameProgress.drawScore(graphics);
            // The HUD row's y is height minus max height of cell 5 minus `rowOffsets[2]`. For
            // example, 320 - 40 - 10 gives 270. The same expression is repeated for each HUD
            // element below.
            paintPage(graphics, pageBin, columnOffsets[1],
                    height - pageBin.getMaxHeight(5) - rowOffsets[2], 4, 4);
            // With no left soft-key label, the health and energy bars replace HUD cells 37 and 38.
            if (MainGameScreen.leftSoftKey == -1) {
                GameEngine.drawHealthBar(graphics,
                        columnOffsets[1], height - pageBin.getMaxHeight(5) - rowOffsets[2]);
                GameEngine.drawEnergyBar(graphics, height);
            } else {
                pageBin.drawAll(graphics, 37, columnOffsets[1],
                        height - pageBin.getMaxHeight(5) - rowOffsets[2], 20);
                pageBin.drawAll(graphics, 38, columnOffsets[1],
                        height - pageBin.getMaxHeight(5) - rowOffsets[2], 20);
            }
            // Message and pointer show for 2000 ms after showMessage; the pointer blinks with
            // Selector.blink.
            if (System.currentTimeMillis() - messageStartTime < 2000L) {
                if (messageVisible) {
                    // When visible, string 156 and the pointer are centred on the screen.
                    // Otherwise the pointer sits beside the HUD page at the bottom edge.
                    MainGameScreen.titleFont.draw(graphics,
                            MainGameScreen.stringTable.getText(156), AppState.screenWidth >> 1,
                            AppState.screenHeight >> 1, 3);
                }
                if (!Selector.blink()) {
                    if (messageVisible) {
                        paintPointer(graphics, AppState.screenWidth >> 1, AppState.screenHeight >> 1);
                    } else {
                        paintPointer(graphics, pageBin.getMaxWidth(6) + columnOffsets[1],
                                AppState.screenHeight);
                    }
                }
            }
            // For 160 ms after `setMode`, the overlay group for `flashFrame` is drawn over the HUD
            // page, e.g. mode 1 draws layers 4 to 7.
            if (System.currentTimeMillis() - flashStartTime < 160L) {
                paintPage(graphics, pageOverlay, columnOffsets[1],
                        height - pageBin.getMaxHeight(5) - rowOffsets[2], flashFrame << 2, 4);
            }
            if (1 == GameEngine.inputState) {
                MainGameScreen.textFont.draw(graphics, MainGameScreen.stringTable.getText(108), width - 2,
                        height - DialogBox.marginRight, 24);
            } else if (3000L >= System.currentTimeMillis()) {
                MainGameScreen.textFont.draw(graphics, MainGameScreen.stringTable.getText(109), width - 2,
                        height - DialogBox.marginRight, 24);
            }
            // Drawn 20 pixels above the bottom, centred.
            if (GameProgress.invincible == 1) {
                MainGameScreen.textFont.draw(graphics, MainGameScreen.stringTable.getText(8),
                        AppState.screenWidth >> 1, AppState.screenHeight - 20, 17);
            }
        }
        switch (state) {
            case 0:
            default:
                break;
            case 1:
                // The dialog appears only after both the prompt and the message have finished
                // animating.
                if (!GameEngine.prompt.isAnimating() && !GameEngine.message.isAnimating()) {
                    DialogBox.drawDialog(graphics, GameEngine.messageChars, 1,
                            GameEngine.messageIcons[GameEngine.messageIndex],
                            DialogBox.border, DialogBox.paddingY,
                            width, GameEngine.dialogHeight, DialogBox.textInset);
                }
                break;
            case 2:
                MainGameScreen.drawMenu(graphics, width, height);
                break;
            case 3:
                if (countdown >= 0) {
                    // Transition screen: a background fill that depends on the count, the form's
                    // title (67+col), its cell (13+col) and hint 10.
                    GameUtil.fillBackground(graphics, 0, countdown);
                    MainGameScreen.titleFont.draw(graphics,
                            MainGameScreen.stringTable.getText(67 + cursorCol), width >> 1,
                            rowOffsets[3], 17);
                    pageBin.drawAll(graphics, 13 + cursorCol, width >> 1,
                            rowOffsets[0], 17);
                    MainGameScreen.textFont.draw(graphics,
                            MainGameScreen.stringTable.getText(10), AppState.screenWidth >> 1, height - 50, 17);
                    break;
                }
                // The outer slots at `rowOffsets[7]` show the columns two away and the inner slots
                // at `rowOffsets[8]` the columns one away. With `cursorCol` 0 that gives 8 and 9
                // on the left and 1 and 2 on the right.
                paintPage(graphics, pageBin, columnOffsets[3],
                        rowOffsets[7], 4, 4);
                paintPage(graphics, pageBin, width - (columnOffsets[3] + pageBin.getMaxWidth(6)),
                        rowOffsets[7], 4, 4);
                pageBin.drawCell(graphics, 35, (cursorCol - 2 + 10) % 10,
                        columnOffsets[3],
                        rowOffsets[7], 20, 0);
                pageBin.drawCell(graphics, 35, (cursorCol + 2 + 10) % 10,
                        width - (columnOffsets[3] + pageBin.getMaxWidth(6)),
                        rowOffsets[7], 20, 0);
                GameUtil.fillBackground(graphics, 0, 2);
                paintPage(graphics, pageBin, (width >> 1) - pageBin.getMaxWidth(0),
                        rowOffsets[9], 0, 4);
                paintPage(graphics, pageBin, columnOffsets[4],
                        rowOffsets[8], 4, 4);
                paintPage(graphics, pageBin, width - (columnOffsets[4] + pageBin.getMaxWidth(6)),
                        rowOffsets[8], 4, 4);
                pageBin.drawCell(graphics, 35, (cursorCol - 1 + 10) % 10,
                        columnOffsets[4],
                        rowOffsets[8], 20, 0);
                pageBin.drawCell(graphics, 35, (cursorCol + 1 + 10) % 10,
                        width - (columnOffsets[4] + pageBin.getMaxWidth(6)),
                        rowOffsets[8], 20, 0);
                byte col = cursorCol;
                // Both arrows always draw frame 0, with transform 2 on the right one. Frame 1 is
                // laid over the side of this frame's move.
                MainGameScreen.hud.sheet.drawFrame(graphics, 0,
                        columnOffsets[0],
                        rowOffsets[1], 20, 0);
                if (cursorDir == 0) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 1,
                            columnOffsets[0], rowOffsets[1], 20,
                            0);
                }
                MainGameScreen.hud.sheet.drawFrame(graphics, 0,
                        width - columnOffsets[0], rowOffsets[1],
                        24, 2);
                if (cursorDir == 1) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 1,
                            width - columnOffsets[0], rowOffsets[1],
                            24, 2);
                }
                MainGameScreen.titleFont.draw(graphics,
                        MainGameScreen.stringTable.getText(col + 67), width >> 1,
                        rowOffsets[3], 17);
                // Columns 0, 3, 5, 7, 8 and 9 show string 65, and the rest show 66.
                if (0 != col && 3 != col && 5 != col && 7 != col && 8 != col
                        && 9 != col) {
                    MainGameScreen.textFont.draw(graphics,
                            MainGameScreen.stringTable.getText(66), width >> 1,
                            rowOffsets[4], 17);
                } else {
                    MainGameScreen.textFont.draw(graphics,
                            MainGameScreen.stringTable.getText(65), width >> 1,
                            rowOffsets[4], 17);
                }
                // Description is string 77+col when collision is 0, 88 when it is 3, and 87
                // otherwise.
                char[] text;
                if (collision == 0) {
                    text = MainGameScreen.stringTable.getText(col + 77);
                } else if (collision == 3) {
                    text = MainGameScreen.stringTable.getText(88);
                } else {
                    text = MainGameScreen.stringTable.getText(87);
                }
                MainGameScreen.titleFont.wrap(text, width);
                // Text spacing is reduced by one for the description frame and then restored, so
                // later text draws at normal spacing.
                int savedSpacing = MainGameScreen.textFont.getSpacing();
                MainGameScreen.textFont.setSpacing(savedSpacing - 1);
                DialogBox.drawFrame(graphics, text, 0, text.length,
                        columnOffsets[2],
                        rowOffsets[5], width - (columnOffsets[2] << 1),
                        rowOffsets[6], 24, -1, -1, 29, 32, (byte) -1, 33,
                        (byte) -1, DialogBox.textInset, pageBin,
                        MainGameScreen.textFont);
                MainGameScreen.textFont.setSpacing(savedSpacing);
                pageBin.drawAll(graphics, col + 13, width >> 1,
                        rowOffsets[0], 17);
                // Labels are reset on every selector frame.
                MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
                break;
            // Level complete
            case 4:
                MainGameScreen.titleFont.draw(graphics,
                        MainGameScreen.stringTable.getText(107), width >> 1, hudY, 17);
                break;
            case 5:
                Actor.drawDialog(graphics);
                break;
            case 7:
                GameEngine.drawPlayer(graphics, width, height);
                break;
            case 8:
                MainGameScreen.titleFont.draw(graphics,
                        MainGameScreen.stringTable.getText(11), width >> 1, hudY, 17);
                MainGameScreen.textFont.draw(graphics,
                        MainGameScreen.stringTable.getText(12), width >> 1, hudY << 1, 17);
                break;
            case 9:
                // The HUD is skipped in state 9, so the credits clear the whole screen to black
                // first.
                graphics.setColor(0);
                graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
                MainGameScreen.drawCredits(graphics);
                break;
            case 10:
                // State 10 shows `GameProgress`'s message with its own icon.
                DialogBox.drawDialog(graphics, GameProgress.messageChars,
                        GameProgress.messageIcon, 8,
                        DialogBox.border, DialogBox.paddingY,
                        width, DialogBox.dialogHeight, DialogBox.textInset);
                break;
        }
        GameProgress.drawMessage(graphics, width);
    }

    /**
     * Draws four layers in a row, from `startIndex` to `startIndex+3`, at the same position, e.g.
     * 4 draws 4 to 7. It returns before drawing anything while `pageBin` is null, even for another
     * page.
     */
    public static void paintPage(Graphics graphics, TileMap page,
                                 int x, int y, int startIndex, int spare) {
        if (pageBin == null)
            return;
        for (int i = startIndex; i < startIndex + 4; i++) {
            page.drawAll(graphics, i, x, y, 20);
        }
        // Only for a record-15 page starting at layer 4 are layers 8, 9 and the form cell added;
        // form 11 shows cell 9. The cell's y comes from screen height, not from the y argument.
        if (page.recordIndex == 15 && startIndex == 4) {
            pageBin.drawAll(graphics, 8, x, y, 20);
            pageBin.drawAll(graphics, 9, x, y, 20);
            // Form 11 uses cell 9, and any other form uses its own number as the cell.
            byte formIndex = GameEngine.form == 11 ? (byte) 9 : GameEngine.form;
            pageBin.drawCell(graphics, 35, formIndex, columnOffsets[1],
                    AppState.screenHeight - pageBin.getMaxHeight(5) - rowOffsets[2], 20, 0);
        }
    }

    /**
     * levelId indexes a group in dirTable and stageId an entry in that group; startLevel reads
     * indexTable with the same pair. With group sizes 3 and 2, forward from (0,2) gives (1,0),
     * back from (1,0) gives (0,2), back from (0,0) does nothing, and forward from (1,1) returns to
     * the menu.
     */
    private static void stepLevel(boolean back) {
        if (back) {
            if (0 == GameProgress.stageId) {
                if (0 == GameProgress.levelId)
                    return;
                GameProgress.levelId--;
                GameProgress.stageId = (byte) (LevelManager.dirTable[
                        GameProgress.levelId].length - 1);
            } else {
                GameProgress.stageId--;
            }
        } else {
            if (LevelManager.dirTable[GameProgress.levelId].length - 1 == GameProgress.stageId) {
                if (LevelManager.dirTable.length - 1 == GameProgress.levelId) {
                    resetToMenu();
                    return;
                }
                GameProgress.levelId++;
                GameProgress.stageId = 0;
            } else {
                GameProgress.stageId++;
            }
        }
        // After moving to the new stage, the slide is reset and the current form is copied into
        // progress. The save happens before `startLevel`, so it records the new level and stage.
        GameEngine.slideDistance = 0;
        GameProgress.form = GameEngine.form;
        MainGameScreen.showHeader = false;
        GameProgress.saveCurrent();
        startLevel();
    }

    /**
     * The array sizes come from fixed arrays 3 and 2. Each entry is the screen width or height
     * times its fraction, truncated, e.g. 240 × 0.05 gives 12. `paint` needs this to have run
     * first.
     */
    public static void loadOffsets() {
        columnOffsets = new short[ResourceLoader.getFixedArray(3).length];
        rowOffsets = new short[ResourceLoader.getFixedArray(2).length];
        FixedPoint heightFp = FixedPoint.of(AppState.screenHeight);
        FixedPoint widthFp = FixedPoint.of(AppState.screenWidth);
        // A single scratch value is reused for every entry. It is reset from the dimension before
        // each multiply.
        FixedPoint tmp = new FixedPoint();
        for (int i = 0; i < columnOffsets.length; i++) {
            tmp.copyFrom(widthFp);
            tmp.multiplyAssign(ResourceLoader.getFixedAt(3, i));
            columnOffsets[i] = (short) tmp.toInt();
        }
        for (int i = 0; i < rowOffsets.length; i++) {
            tmp.copyFrom(heightFp);
            tmp.multiplyAssign(ResourceLoader.getFixedAt(2, i));
            rowOffsets[i] = (short) tmp.toInt();
        }
    }

    /**
     * Every call restarts the 2000 ms window, even if a message is already showing.
     */
    public static void showMessage(boolean visible, byte style) {
        messageStartTime = System.currentTimeMillis();
        messageVisible = visible;
        messageStyle = style;
    }

    /**
     * `Zone.getState` picks the branch. Styles 1 and 2 in zone states 0 and 1, and styles 3 and 4
     * in zone states 2 and 3, draw frame 20 with their own transforms, and other styles draw frame
     * 0. For example, zone 1 with style 2 draws frame 20 with transform 3. Zone states outside 0
     * to 3 draw nothing.
     */
    private static void paintPointer(Graphics graphics, int x, int y) {
        switch (Zone.getState()) {
            case 0:
                if (messageStyle == 1) {
                    // The pointer is raised by the frame width plus 2 above the given y.
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 0);
                    break;
                }
                if (messageStyle == 2) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 2);
                    break;
                }
                MainGameScreen.hud.sheet.drawFrame(graphics, 0, x,
                        y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 4);
                break;
            case 1:
                if (messageStyle == 1) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 1);
                    break;
                }
                if (messageStyle == 2) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 3);
                    break;
                }
                MainGameScreen.hud.sheet.drawFrame(graphics, 0, x,
                        y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 16);
                break;
            case 2:
                if (messageStyle == 3) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 3);
                    break;
                }
                if (messageStyle == 4) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 2);
                    break;
                }
                MainGameScreen.hud.sheet.drawFrame(graphics, 0, x,
                        y - (MainGameScreen.hud.sheet.getFrameHeight(0) + 2), 20, 2);
                break;
            case 3:
                if (messageStyle == 3) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 1);
                    break;
                }
                if (messageStyle == 4) {
                    MainGameScreen.hud.sheet.drawFrame(graphics, 20, x,
                            y - (MainGameScreen.hud.sheet.getFrameWidth(0) + 2), 20, 0);
                    break;
                }
                MainGameScreen.hud.sheet.drawFrame(graphics, 0, x,
                        y - (MainGameScreen.hud.sheet.getFrameHeight(0) + 2), 20, 0);
                break;
            default:
                break;
        }
    }
}
