/*
 * Runs the game's top-level screen state machine. Callers set a pending state with requestState,
 * and the next update() releases what the old state holds, runs the new state's entry actions,
 * then ticks that state each frame while paint() draws it. A black-bar animation driven by phase
 * shows a subtitle and, until phase returns to 3, takes the place of the per-state update and most
 * drawing. Startup loading is spread over frames, one step per loadNextAsset call. Dialogs are
 * states of their own that remember the interrupted state and soft keys, so confirm or cancel can
 * return straight to it.
 */
package game;

import app.core.AppState;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.ImageLoader;
import app.core.ResourceLoader;
import app.core.SoundPlayer;
import app.core.SpritePool;
import app.core.TextBank;
import app.core.TextBubble;
import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state: the constructor only triggers loadResources, and every other member is
 * static.
 */
public final class MainGameScreen {
    /**
     * In this file it is read only by refreshMenuLabels, which picks the label of options entry 6
     * from it.
     */
    public static boolean soundEnabled = true;
    /**
     * The state whose update and paint cases run. Besides update's transition, it is also set
     * directly when a dialog returns to the state it interrupted.
     */
    private static byte currentState;
    /**
     * Pending target state. update switches to it on its next call when it differs from
     * currentState and is not negative.
     */
    private static byte nextState;
    /**
     * Counts 0 to 9 in the state-3 paint. Dividing by 5 selects marker frame 0 for five paints,
     * then frame 1 for five.
     */
    private static short blinkTimer;
    /**
     * Soft-key cell index drawn at the lower left while phase is 3, and -1 hides it. rightSoftKey
     * works the same way at the lower right.
     */
    public static byte leftSoftKey = -1;
    private static byte rightSoftKey = -1;
    public static TextBubble textFont;
    public static TextBubble titleFont;
    public static TextBubble hud;
    /**
     * Set true when update commits a state change, and cleared by paintState once a frame is drawn
     * with phase 3.
     */
    private static boolean stateChanged;
    public static TextBank stringTable;
    /**
     * Bar animation stage: 0 bars closing, 1 bars closed with the hud looping, 2 bars opening, 3
     * idle. Starting at 3 means there are no bars until showSubtitle runs.
     */
    public static byte phase = 3;
    /**
     * Height of the top black bar. Together with bottomBarY it grows or shrinks by 8 pixels per
     * update while the bars move.
     */
    private static short topBarHeight;
    private static short bottomBarY;
    /**
     * Drawn above the top bar edge. It is kept by reference, so changes to the array show on the
     * next paint.
     */
    private static char[] subtitle;
    /**
     * While true and phase is not 3, update stops the hud and forces phase 2 every frame, so the
     * bars open. In this file only showSubtitle clears it.
     */
    public static boolean transitioning;
    /**
     * When set, string 90 is drawn one hud frame height above the subtitle. State 5 sets it only
     * for a continued game (newGame 0).
     */
    public static boolean showHeader;
    /**
     * Makes showTitleScreen configure themePlayer only on its first call.
     */
    private static boolean themePlayed = false;
    /**
     * themePlayer serves the title scroll, and musicPlayer holds the menu theme loaded by
     * setMusicState(4) and started by openGameMenu. The players after them form the battle set
     * that setMusicState(5) loads together.
     */
    public static SoundPlayer themePlayer = new SoundPlayer();
    private static SoundPlayer musicPlayer = new SoundPlayer();
    public static SoundPlayer actionMusic = new SoundPlayer();
    public static SoundPlayer deathMusic = new SoundPlayer();
    public static SoundPlayer victoryMusic = new SoundPlayer();
    public static SoundPlayer bigExplodeSfx = new SoundPlayer();
    public static SoundPlayer smallExplodeSfx = new SoundPlayer();
    public static SoundPlayer bigPunchSfx = new SoundPlayer();
    public static SoundPlayer smallPunchSfx = new SoundPlayer();
    public static SoundPlayer techFireSfx = new SoundPlayer();
    public static SoundPlayer orgoFireSfx = new SoundPlayer();
    private static SoundPlayer sweepMeleeSfx = new SoundPlayer();
    /**
     * True while the battle set is loaded. It stops setMusicState(5) from loading that set twice,
     * and state 4 clears it when releasing the set.
     */
    private static boolean battleMusicLoaded = false;

    /**
     * Swaps sound sets. State 4 releases every battle player and loads the menu theme, state 5
     * releases the theme and loads the battle set, and any other value only stops playback.
     * Releasing comes first, followed by a garbage-collection hint and a yield, so memory from the
     * old set can be reclaimed before new files are opened.
     */
    public static void setMusicState(final byte state) {
        // Playback stops for every value, including ones with no case below.
        SoundPlayer.play(null);
        switch (state) {
            case 4: {
                battleMusicLoaded = false;
                sweepMeleeSfx.release();
                orgoFireSfx.release();
                techFireSfx.release();
                smallPunchSfx.release();
                bigPunchSfx.release();
                smallExplodeSfx.release();
                bigExplodeSfx.release();
                victoryMusic.release();
                deathMusic.release();
                actionMusic.release();
                System.gc();
                Thread.yield();
                // The .mid files are configured with type 0 and the .amr effects with type 1;
                // state 5 follows the same pattern.
                musicPlayer.configure("/mus_theme.mid", -1, (byte) 0);
                return;
            }
            case 5: {
                // A repeated request returns without reloading, though playback has already been
                // stopped above.
                if (battleMusicLoaded) {
                    return;
                }
                battleMusicLoaded = true;
                // Only musicPlayer is released here; themePlayer, used by the title scroll, stays
                // loaded.
                musicPlayer.release();
                System.gc();
                Thread.yield();
                actionMusic.configure("/mus_action.mid", -1, (byte) 0);
                deathMusic.configure("/mus_death.mid", 1, (byte) 0);
                victoryMusic.configure("/mus_victory.mid", 1, (byte) 0);
                bigExplodeSfx.configure("/sfx_bigexplode.amr", 1, (byte) 1);
                smallExplodeSfx.configure("/sfx_smallexplode.amr", 1, (byte) 1);
                bigPunchSfx.configure("/sfx_bigpunch.amr", 1, (byte) 1);
                smallPunchSfx.configure("/sfx_smallpunch.amr", 1, (byte) 1);
                techFireSfx.configure("/sfx_techfire.amr", 1, (byte) 1);
                orgoFireSfx.configure("/sfx_orgofire.amr", 1, (byte) 1);
                sweepMeleeSfx.configure("/sfx_sweepmelee.amr", 1, (byte) 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * In state 5 this moves GameScreen to its state 2 and builds the pause menu; openMenu picks
     * the pause layout unless a state-9 request is pending. In state 4 it requests the main menu,
     * state 9. Elsewhere, or when GameScreen is already in state 2, it does nothing.
     */
    public static void handleBack() {
        if (currentState == 5 && GameScreen.state != 2) {
            GameScreen.changeState((byte) 2);
            openMenu();
            return;
        }
        if (currentState == 4) {
            requestState((byte) 9);
        }
    }

    /**
     * Starts the bar animation. The bars are reset fully open, hud animation 0 restarts centered
     * horizontally, and phase 0 makes the following updates close the bars. Clearing transitioning
     * keeps an earlier request from opening them again at once.
     */
    public static void showSubtitle(final char[] subtitle) {
        topBarHeight = 0;
        bottomBarY = AppState.screenHeight;
        hud.start(0);
        hud.originX = (short) (AppState.screenWidth >> 1);
        MainGameScreen.subtitle = subtitle;
        phase = 0;
        transitioning = false;
    }

    /**
     * Draws the two black bars, the hud frames along their inner edges, the hud itself, and the
     * text above the top bar edge.
     */
    private static void drawHud(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, AppState.screenWidth, topBarHeight);
        graphics.fillRect(0, bottomBarY, AppState.screenWidth, AppState.screenHeight - topBarHeight);
        hud.sheet.drawAll(graphics, 9, 0, topBarHeight, 36);
        hud.sheet.drawAll(graphics, 10, 0, bottomBarY, 20);
        hud.paint(graphics, 3);
        // The subtitle's bottom sits two frame-9 heights plus 3 pixels above the top bar edge, and
        // the header sits one frame height higher. With frame height 6 and a top bar of 160, that
        // puts them at y 145 and 139.
        if (subtitle != null) {
            if (showHeader) {
                textFont.draw(graphics, stringTable.getText(90), AppState.screenWidth >> 1, topBarHeight - hud.sheet.getFrameHeight(9) * 3 - 3, 33);
            }
            textFont.draw(graphics, subtitle, AppState.screenWidth >> 1, topBarHeight - (hud.sheet.getFrameHeight(9) << 1) - 3, 33);
        }
    }

    /**
     * Construction only runs loadResources, and everything that call sets is static.
     */
    public MainGameScreen() {
        loadResources();
    }

    /**
     * Prepares layout data before any screen runs. It requests splash state 2, reads
     * ConstData.bin, converts its two factor tables into pixel positions for this screen, and
     * resets the loading counter. It always returns true.
     */
    public static boolean loadResources() {
        requestState((byte) 2);
        ResourceLoader.load("ConstData.bin", AppState.midlet);
        // Array 0 holds factors of the screen height and array 1 factors of the screen width. Each
        // result is stored in yPositions or xPositions at the same index.
        yPositions = new short[ResourceLoader.getFixedArray(0).length];
        xPositions = new short[ResourceLoader.getFixedArray(1).length];
        final FixedPoint fixedPoint = new FixedPoint();
        for (int i = 0; i < yPositions.length; ++i) {
            // The shared FixedPoint is multiplied in place, so it is reloaded with the screen size
            // before every product. For example, a factor of 0.25 on a 320-pixel-high screen gives
            // yPositions[i] = 80.
            fixedPoint.copyFrom(AppState.screenHeightFixed);
            fixedPoint.multiplyAssign(ResourceLoader.getFixedAt(0, i));
            yPositions[i] = (short) fixedPoint.toInt();
        }
        for (int j = 0; j < xPositions.length; ++j) {
            fixedPoint.copyFrom(AppState.screenWidthFixed);
            fixedPoint.multiplyAssign(ResourceLoader.getFixedAt(1, j));
            xPositions[j] = (short) fixedPoint.toInt();
        }
        GameScreen.loadOffsets();
        Selector.initSpeeds();
        GameUtil.initTileImages();
        // loadNextAsset runs its steps from this counter, so resetting it makes the whole sequence
        // run again.
        loadStep = 0;
        // The dialog height is the configured share of the screen height, truncated to a byte.
        GameEngine.dialogHeight = (byte) FixedPoint.product(GameEngine.dialogHeightShare, AppState.screenHeightFixed).toInt();
        return true;
    }

    /**
     * Only records the target; the switch, with its release and entry actions, happens in the next
     * update. Entering the game state 5 pauses and stops sound right away.
     */
    public static void requestState(final byte nextState) {
        MainGameScreen.nextState = nextState;
        if (nextState == 5) {
            SoundPlayer.pause();
            SoundPlayer.play(null);
        }
    }

    /**
     * Advances one frame in this order: a global key check, any pending state change, the bar
     * animation (which blocks state logic until phase is 3), then the current state's tick.
     * Returns true only for states 0 and 13 and for states with no case; every other path returns
     * false.
     */
    public static boolean update() {
        // Outside the dialog, splash and loading states, this key opens a type-1 dialog with
        // string 16 that goes to state 13 on confirm and back to the current state on cancel.
        // Releasing the key keeps the dialog from reopening on the next frame.
        if (GameUtil.isKeyDown(524288) && currentState != 10 && currentState != 2 && currentState != 1) {
            showDialog(stringTable.getText(16), (byte) 1, (byte) 13, currentState, false, (byte) 0, (byte) 10);
            GameUtil.releaseKey(524288);
            return false;
        }
        // The transition runs once per change, and a negative nextState is never applied.
        if (currentState != nextState && nextState >= 0) {
            byte lastState = currentState;
            releasePrevious:
            {
                // Opening a dialog (state 10) releases nothing, so the interrupted screen keeps
                // its resources. When the dialog is left, the state it interrupted counts as the
                // one being left, and returning to that same state skips the release entirely.
                // Example: main menu 9 opens a dialog whose confirm goes to 11, so lastState
                // becomes 9 and both menus are dropped.
                if (nextState != 10) {
                    if (currentState == 10) {
                        if (dialogReturnState == nextState) {
                            break releasePrevious;
                        }
                        lastState = dialogReturnState;
                    }
                    switch (lastState) {
                        case 2: {
                            splashImage = null;
                            System.gc();
                            System.gc();
                            break;
                        }
                        case 5: {
                            System.gc();
                            break;
                        }
                        case 9: {
                            menu = null;
                            optionsMenu = null;
                            System.gc();
                            break;
                        }
                        // Leaving any other state for the game drops the game menu and the
                        // Selector resources; leaving it for anything else keeps them.
                        default: {
                            if (nextState == 5) {
                                gameMenu = null;
                                Selector.release();
                            }
                            break;
                        }
                    }
                }
            }
            // Entry actions for the new state. They run before currentState changes, so code
            // called here still sees the old state in currentState.
            switch (nextState) {
                case 2: {
                    if (splashImage == null) {
                        splashImage = TextBubble.create(AppState.midlet, "R2.pak", 9, "Bin.pak", 21);
                    }
                    // -1 makes the splash paint stamp the start time on its first frame.
                    startTime = -1L;
                    break;
                }
                case 3: {
                    if (Selector.layout == null) {
                        Selector.loadPacks();
                    }
                    setButtonLabels((byte) 3, (byte) 4);
                    break;
                }
                // The menu needs the Selector packs. Without them, a loading subtitle (string 7)
                // is shown and a LoaderThread is started, and this update sets up neither the
                // music nor the game menu.
                case 4: {
                    LevelManager.releaseUnused(true);
                    if (Selector.layout == null) {
                        showHeader = false;
                        showSubtitle(stringTable.getText(7));
                        new LoaderThread().start();
                        break;
                    }
                    setMusicState(nextState);
                    openGameMenu();
                    break;
                }
                case 5: {
                    GameProgress.loadCurrent();
                    // The header shows only when continuing (newGame 0). newGame is then cleared
                    // and saved before the level's first update.
                    showHeader = (GameProgress.newGame == 0);
                    GameScreen.startLevel();
                    GameProgress.newGame = 0;
                    GameProgress.saveCurrent();
                    break;
                }
                case 6: {
                    if (Selector.layout == null) {
                        Selector.loadPacks();
                    }
                    setButtonLabels((byte) (-1), (byte) 1);
                    break;
                }
                case 7: {
                    buildCredits();
                    break;
                }
                case 8: {
                    if (Selector.layout == null) {
                        Selector.loadPacks();
                    }
                    GameProgress.loadTrophies();
                    GameProgress.openMenu();
                    break;
                }
                case 9: {
                    openMenu();
                    break;
                }
                case 11: {
                    GameProgress.resetCounters();
                    GameProgress.saveCurrent();
                    break;
                }
                case 12:
                case 13: {
                    GameProgress.saveCurrent();
                    break;
                }
                case 14:
                case 15: {
                    // States 14 and 15 share onSlotSelected, which receives the state number.
                    GameProgress.onSlotSelected(nextState);
                    break;
                }
                case 16: {
                    GameProgress.deleteSlot();
                    break;
                }
                case 17: {
                    showTitleScreen();
                    break;
                }
                default:
                    break;
            }
            // The change is committed only after the entry actions, which is why currentState
            // still names the old state inside them.
            stateChanged = true;
            currentState = nextState;
        }
        // While the bars animate, the current state's own tick is skipped for the whole frame.
        if (phase != 3) {
            // transitioning is checked before the phase cases, so phase 2 runs in the same frame
            // it is forced.
            if (transitioning) {
                hud.stop();
                hud.setGlyph(hud.sheet.getPointX(0, 0));
                phase = 2;
            }
            if (phase == 0) {
                // Each bar moves 8 pixels per frame. On a 320-pixel screen they meet after 20
                // frames with both at 160; on overshoot, the top bar is clamped to bottomBarY.
                topBarHeight += 8;
                bottomBarY -= 8;
                // The hud follows the bottom bar, two frame-10 heights below its edge.
                hud.originY = (short) (bottomBarY + (hud.sheet.getFrameHeight(10) << 1));
                if (topBarHeight >= bottomBarY) {
                    phase = 1;
                    topBarHeight = bottomBarY;
                }
            } else if (phase == 1) {
                // In phase 1 the hud animation restarts each time it ends, so it loops until the
                // bars are made to open.
                hud.advance();
                if (!hud.isAnimating()) {
                    hud.start(0);
                }
            } else if (phase == 2) {
                topBarHeight -= 8;
                bottomBarY += 8;
                hud.originY = (short) (bottomBarY + (hud.sheet.getFrameHeight(10) << 1));
                // The bars count as open once the top bar height drops below zero, and phase 3
                // then hands control back to the states.
                if (topBarHeight < 0) {
                    phase = 3;
                }
            }
            return false;
        }
        switch (currentState) {
            case 0: {
                return true;
            }
            case 1: {
                loadNextAsset();
                return false;
            }
            // Splash sequence: subphases 0, 1 and 2 each show one image while loading steps
            // continue, 3 fades between images, and 4 leaves the splash. Every timeout counts from
            // the same startTime, which paint stamps on the first splash frame; until then it is
            // -1 and no timeout fires.
            case 2: {
                switch (subPhase) {
                    case 0: {
                        loadDone = loadNextAsset();
                        if (System.currentTimeMillis() - startTime > 2000L && startTime != -1L) {
                            previousPhase = 0;
                            subPhase = 3;
                            nextPhase = 1;
                            transitionActive = true;
                        }
                        break;
                    }
                    case 1: {
                        loadDone = loadNextAsset();
                        if (System.currentTimeMillis() - startTime > 5000L && startTime != -1L) {
                            previousPhase = 1;
                            subPhase = 3;
                            nextPhase = 2;
                            transitionActive = true;
                        }
                        break;
                    }
                    case 2: {
                        loadDone = loadNextAsset();
                        // The last image also waits until loadStep reaches 20, that is, until
                        // steps 2 to 19 have run.
                        if (System.currentTimeMillis() - startTime > 8000L && loadStep >= 20 && startTime != -1L) {
                            previousPhase = 2;
                            subPhase = 3;
                            nextPhase = 4;
                            transitionActive = true;
                        }
                        break;
                    }
                    // While transitionActive is set, paint raises transitionFrame toward 6 over
                    // the old image. The flag is then cleared, and paint lowers the frame back to
                    // 0 over the new image before subPhase moves on. A fade toward 4 jumps there
                    // once the frame reaches 6, with no second half.
                    case 3: {
                        if (transitionActive) {
                            if (transitionFrame >= 6) {
                                if (nextPhase == 4) {
                                    subPhase = nextPhase;
                                    break;
                                }
                                transitionActive = false;
                            }
                            break;
                        }
                        if (transitionFrame <= 0) {
                            subPhase = nextPhase;
                        }
                        break;
                    }
                    // loadDone holds the result of the last loading call. If loading had not yet
                    // reported completion, state 1 runs the remaining steps and then requests
                    // state 3 itself.
                    case 4: {
                        if (loadDone) {
                            requestState((byte) 3);
                            break;
                        }
                        requestState((byte) 1);
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
            // The key masks rotate setting 5 through 0, 1 and 2. The inner mask steps backward and
            // the rest step forward, wrapping at both ends; for example, 0 backward gives -1,
            // which wraps to 2.
            case 3: {
                Selector.tick();
                if (GameUtil.isKeyDown(49232)) {
                    final byte setting = GameProgress.getSetting((byte) 5);
                    byte language;
                    if (GameUtil.isKeyDown(16400)) {
                        if ((language = (byte) (setting - 1)) < 0) {
                            language = 2;
                        }
                    } else if ((language = (byte) (setting + 1)) >= 3) {
                        language = 0;
                    }
                    GameProgress.setSetting((byte) 5, language);
                    // The string-table segment and level text index switch at once, so the next
                    // paint uses the new language.
                    stringTable.setSegment(language);
                    LevelManager.setTextIndex(GameProgress.getSetting((byte) 5));
                    GameUtil.clearKeys();
                }
                // Leaving this screen sets sound setting 2 to 0 for the 262144 key and to 1 for
                // the other keys in the mask, then saves and requests state 4.
                if (GameUtil.isKeyDown(458784)) {
                    if (GameUtil.isKeyDown(262144)) {
                        SoundPlayer.setSetting(2, (byte) 0);
                    } else {
                        SoundPlayer.setSetting(2, (byte) 1);
                    }
                    GameUtil.clearKeys();
                    GameProgress.saveCurrent();
                    requestState((byte) 4);
                }
                return false;
            }
            case 4: {
                // Once the game menu reports state 3, the chosen entry is acted on only 1.5 s
                // after lastMenuTime. Keys are cleared on every frame of the wait.
                if (gameMenu.state == 3) {
                    if (System.currentTimeMillis() - lastMenuTime >= 1500L) {
                        switch (gameMenu.getIndex()) {
                            case 0: {
                                // Entry 0 continues a saved slot. A new game goes through state 17
                                // first, and a continued one goes straight to state 5. Without a slot,
                                // state 15 opens instead.
                                if (GameProgress.hasSlot()) {
                                    if (GameProgress.newGame == 1) {
                                        requestState((byte) 17);
                                        break;
                                    }
                                    requestState((byte) 5);
                                    break;
                                } else {
                                    requestState((byte) 15);
                                    break;
                                }
                            }
                            case 1: {
                                requestState((byte) 8);
                                break;
                            }
                            case 3: {
                                requestState((byte) 14);
                                break;
                            }
                            case 4: {
                                requestState((byte) 6);
                                break;
                            }
                            case 5: {
                                requestState((byte) 7);
                                break;
                            }
                            case 2: {
                                requestState((byte) 9);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    GameUtil.clearKeys();
                }
                Selector.tick();
                // Confirming index 6 opens the string-16 dialog (confirm to 13) and puts the menu
                // back in state 0. Any other confirmed entry stops the music and stamps
                // lastMenuTime, which starts the wait above.
                if (gameMenu.update(4100, 8448, 196640, GameUtil.getKeys()) && GameUtil.isKeyDown(196640)) {
                    if (gameMenu.getIndex() == 6) {
                        showDialog(stringTable.getText(16), (byte) 1, (byte) 13, currentState, false, (byte) 0, (byte) 10);
                        gameMenu.setState((byte) 0);
                    } else {
                        SoundPlayer.pause();
                        SoundPlayer.play(null);
                        lastMenuTime = System.currentTimeMillis();
                    }
                    GameUtil.clearKeys();
                }
                return false;
            }
            case 5: {
                GameScreen.update();
                return false;
            }
            case 6: {
                Selector.tick();
                // This mask returns to game-menu state 4; states 8 and 7 and the main menu use the
                // same mask for that.
                if (GameUtil.isKeyDown(1310720)) {
                    GameUtil.clearKeys();
                    requestState((byte) 4);
                }
                return false;
            }
            case 7: {
                scrollCredits();
                return false;
            }
            case 8: {
                Selector.tick();
                if (GameUtil.isKeyDown(1310720)) {
                    GameUtil.clearKeys();
                    requestState((byte) 4);
                }
                GameProgress.updateMenu();
                return false;
            }
            case 9: {
                updateMenu();
                return false;
            }
            case 10: {
                updateDialog();
                return false;
            }
            // showDialog requests state 10, so this call takes effect once. The counters were
            // already reset and saved on entry to 11.
            case 11: {
                showDialog(stringTable.getText(13), (byte) 0, (byte) 9, (byte) (-1), false, (byte) 0, (byte) 10);
                return false;
            }
            // Saved on entry and again here, before returning to the game menu.
            case 12: {
                GameProgress.saveCurrent();
                requestState((byte) 4);
                return false;
            }
            // Saved on entry and again here; this is one of the states for which update returns
            // true.
            case 13: {
                GameProgress.saveCurrent();
                return true;
            }
            case 14:
            case 15: {
                GameProgress.updateScreen();
                return false;
            }
            // The slot was deleted on entry, so this frame only goes back to slot screen 14.
            case 16: {
                requestState((byte) 14);
                return false;
            }
            // Title scroll. The text arrays are compared by reference: when the dialog lines no
            // longer hold string 217, the scroll is set up again and its saved position restored,
            // so it resumes where it stopped.
            case 17: {
                if (dialogLines[0] != stringTable.getText(217)) {
                    final short savedDialogY = MainGameScreen.savedDialogY;
                    showTitleScreen();
                    MainGameScreen.savedDialogY = savedDialogY;
                    dialogY = MainGameScreen.savedDialogY;
                }
                updateDialog();
                // The title dialog uses input mode 1, which updateDialog never closes on, so this
                // separate key check is what can end it early.
                closeDialog(GameUtil.isKeyDown(131072));
                // The position is saved every frame, and it is set to 0 once the game state 5 is
                // pending.
                savedDialogY = ((nextState == 5) ? 0 : dialogY);
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * Phases 3 and 2 draw the current state, with the bars on top in phase 2. Phases 0 and 1 draw
     * only the bars and the hud.
     */
    public static void paint(final Graphics graphics, final int width, final int height) {
        if (phase == 3) {
            paintState(graphics, width, height);
            return;
        }
        if (phase == 2) {
            paintState(graphics, width, height);
        }
        drawHud(graphics);
    }

    /**
     * Draws the current state and, once the bars are idle, the soft-key labels on top.
     */
    private static void paintState(final Graphics graphics, final int width, final int height) {
        switch (currentState) {
            // The loading text sits 20 pixels above the bottom edge and 2 pixels in from the left.
            case 1: {
                textFont.draw(graphics, stringTable.getText(10), 2, height - 20, 20);
                break;
            }
            case 2: {
                switch (subPhase) {
                    case 0: {
                        // Stamping here starts the splash timers on the first drawn frame rather
                        // than when the state was entered.
                        if (startTime == -1L) {
                            startTime = System.currentTimeMillis();
                        }
                        // The first image is chosen by AppState.defaultLanguage and setting 5 both
                        // being at most 1.
                        if (AppState.defaultLanguage <= 1 && GameProgress.getSetting((byte) 5) <= 1) {
                            drawSplashRed(graphics);
                            break;
                        }
                        drawSplashRedAlt(graphics);
                        break;
                    }
                    case 1: {
                        drawSplashBlack(graphics);
                        break;
                    }
                    case 2: {
                        drawSplashGreen(graphics);
                        break;
                    }
                    case 3: {
                        if (transitionActive) {
                            switch (previousPhase) {
                                case 0: {
                                    if (startTime == -1L) {
                                        startTime = System.currentTimeMillis();
                                    }
                                    if (AppState.defaultLanguage <= 1 && GameProgress.getSetting((byte) 5) <= 1) {
                                        drawSplashRed(graphics);
                                        break;
                                    }
                                    drawSplashRedAlt(graphics);
                                    break;
                                }
                                case 1: {
                                    drawSplashBlack(graphics);
                                    break;
                                }
                                case 2: {
                                    drawSplashGreen(graphics);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The old image is drawn first, then the overlay for the current frame
                            // number, which advances once per paint.
                            GameUtil.fillBackground(graphics, 0, transitionFrame);
                            ++transitionFrame;
                            break;
                        }
                        // Second half of the fade: the next image under an overlay whose frame
                        // number falls back toward 0.
                        switch (nextPhase) {
                            case 0: {
                                drawSplashRed(graphics);
                                break;
                            }
                            case 1: {
                                drawSplashBlack(graphics);
                                break;
                            }
                            case 2: {
                                drawSplashGreen(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        GameUtil.fillBackground(graphics, 0, transitionFrame);
                        --transitionFrame;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Title screen: string 41 centered on screen and string 2 two line heights above it,
            // with a marker on each side of string 2.
            case 3: {
                Selector.paintAnimation(graphics);
                textFont.draw(graphics, stringTable.getText(41), AppState.screenWidth >> 1, AppState.screenHeight >> 1, 17);
                final int titleOffset = textFont.getLineHeight() << 1;
                textFont.draw(graphics, stringTable.getText(2), AppState.screenWidth >> 1, (AppState.screenHeight >> 1) - titleOffset, 17);
                // Read right after string 2 is drawn, so it holds that string's width plus 2. With
                // a 240-pixel screen and titleWidth 100, the markers land at x 70 and 170.
                final int titleWidth = textFont.getMeasuredWidth() + 2;
                if (hud != null && hud.sheet != null) {
                    if (++blinkTimer >= 10) {
                        blinkTimer = 0;
                    }
                    // Markers sit two line heights plus half of (a quarter of that minus the frame
                    // width) above center. With line height 12 and frame width 4, that is 24 + ((6
                    // - 4) >> 1) = 25 pixels.
                    final int markerOffset = titleOffset + ((titleOffset >> 2) - hud.sheet.getFrameWidth(blinkTimer / 5) >> 1);
                    // Both sides use the same frame. The final argument is 0 on the left and 2 on
                    // the right, and anchors 24 and 20 place the markers against opposite ends of
                    // the title.
                    hud.sheet.drawFrame(graphics, blinkTimer / 5, AppState.screenWidth - titleWidth >> 1, (AppState.screenHeight >> 1) - markerOffset, 24, 0);
                    hud.sheet.drawFrame(graphics, blinkTimer / 5, AppState.screenWidth + titleWidth >> 1, (AppState.screenHeight >> 1) - markerOffset, 20, 2);
                    break;
                }
                break;
            }
            case 4: {
                // The clip is reset to the full width by height area before the fill, so the
                // whole screen is repainted.
                graphics.setClip(0, 0, width, height);
                graphics.setColor(5542717);
                graphics.fillRect(0, 0, width, height);
                Selector.paintAnimation(graphics);
                Selector.layout.drawAll(graphics, 24, 0, AppState.screenHeight, 36);
                Selector.layout.drawAll(graphics, 1, 0, 0, 20);
                // Layout frame 2 is drawn for language setting 0 and frame 3 for any other value.
                if (GameProgress.getSetting((byte) 5) == 0) {
                    Selector.layout.drawAll(graphics, 2, 0, 0, 20);
                } else {
                    Selector.layout.drawAll(graphics, 3, 0, 0, 20);
                }
                Selector.layout.drawAll(graphics, 23, 0, 0, 20);
                gameMenu.paintMenu(graphics);
                break;
            }
            case 5: {
                GameScreen.paint(graphics, width, height);
                break;
            }
            case 6: {
                Selector.paintAnimation(graphics);
                titleFont.draw(graphics, stringTable.getText(46), AppState.screenWidth >> 1, yPositions[0], 17);
                textFont.draw(graphics, stringTable.getText(47), xPositions[0], yPositions[4], 20);
                break;
            }
            case 7: {
                drawCredits(graphics);
                break;
            }
            case 8: {
                Selector.paintAnimation(graphics);
                titleFont.draw(graphics, stringTable.getText(48), AppState.screenWidth >> 1, yPositions[0], 17);
                GameProgress.drawMenu(graphics, width);
                break;
            }
            case 9: {
                drawMenu(graphics, width, height);
                break;
            }
            case 10: {
                drawDialog(graphics);
                break;
            }
            case 14:
            case 15: {
                GameProgress.drawScreen(graphics, width, height);
                break;
            }
            case 17: {
                // Letter spacing is raised by 3 only for this dialog and restored right after, so
                // other text keeps its spacing.
                textFont.setSpacing(textFont.getSpacing() + 3);
                drawDialog(graphics);
                textFont.setSpacing(textFont.getSpacing() - 3);
                break;
            }
            default:
                break;
        }
        // Soft keys are drawn last so they sit over the state, and only while no bars are showing.
        if (phase == 3) {
            stateChanged = false;
            if (leftSoftKey != -1 || rightSoftKey != -1) {
                if (leftSoftKey > -1) {
                    drawSpriteAt(graphics, leftSoftKey, 2, height - 2, 36);
                }
                if (rightSoftKey > -1) {
                    drawSpriteAt(graphics, rightSoftKey, width - 2, height - 2, 40);
                }
            }
        }
    }

    /**
     * Indexes 6 and above are stored as -1. Negative values are kept as given, and since only
     * indexes above -1 are drawn, both cases hide the key.
     */
    public static void setButtonLabels(final byte leftSoftKey, final byte rightSoftKey) {
        MainGameScreen.leftSoftKey = ((leftSoftKey < 6) ? leftSoftKey : -1);
        MainGameScreen.rightSoftKey = ((rightSoftKey < 6) ? rightSoftKey : -1);
    }

    /**
     * Draws the given cell of hud sheet row 0. Nothing is drawn until loading step 5 has created
     * the hud.
     */
    private static void drawSpriteAt(final Graphics graphics, final int index, final int x, final int y, final int anchor) {
        if (hud == null || hud.sheet == null) {
            return;
        }
        hud.sheet.drawCell(graphics, 0, index, x, y, anchor, 0);
    }

    // Loads one resource per call; returns true once no loading step is left.
    private static boolean loadNextAsset() {
        // Each step starts with a garbage-collection hint and a yield, spreading the loading cost
        // over frames.
        System.gc();
        Thread.yield();
        // Capping at 30 before the post-increment keeps loadStep at 31 or below, so the byte never
        // wraps. Every call past step 19 lands in the default case and returns true.
        if (loadStep >= 30) {
            loadStep = 30;
        }
        // Steps 0 and 1 both fall to the default case and return true; steps 2 to 19 each load one
        // item and return false.
        switch (loadStep++) {
            case 2: {
                // The null checks in steps 2 to 5 let the sequence run again after loadResources
                // resets the counter, without recreating these objects.
                if (stringTable == null) {
                    stringTable = TextBank.load(AppState.midlet, "Bin.pak", 23, 226);
                    stringTable.setSegment(GameProgress.getSetting((byte) 5));
                    LevelManager.setTextIndex(GameProgress.getSetting((byte) 5));
                }
                return false;
            }
            case 3: {
                if (textFont == null) {
                    textFont = TextBubble.create(AppState.midlet, "R2.pak", 0, "Bin.pak", 12);
                    textFont.spacing = 0;
                }
                return false;
            }
            case 4: {
                if (titleFont == null) {
                    titleFont = TextBubble.create(AppState.midlet, "R2.pak", 1, "Bin.pak", 13);
                    titleFont.spacing = 2;
                }
                return false;
            }
            case 5: {
                if (hud == null) {
                    hud = TextBubble.create(AppState.midlet, "R2.pak", 2, "Bin.pak", 14);
                    hud.sheet.getFrameHeight(0);
                }
                return false;
            }
            case 6: {
                LevelManager.loadTileSets();
                return false;
            }
            case 7: {
                LevelManager.setTileImage(0, SpritePool.acquire(ImageLoader.createImage("LvlPreload.pak", 0, AppState.midlet), (byte) 4, (byte) 0).getImage());
                return false;
            }
            // Step 8 reads the whole pack once. Steps 9 to 14 cut their images from this buffer,
            // so they depend on it, and step 14 drops it; step 7 loads its image from the pack
            // directly.
            case 8: {
                levelPreloadData = ImageLoader.readResource("LvlPreload.pak", AppState.midlet);
                LevelManager.setTileImage(1, SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 1), (byte) 4, (byte) 1).getImage());
                return false;
            }
            case 9: {
                LevelManager.setTileImage(9, SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 2), (byte) 4, (byte) 2).getImage());
                return false;
            }
            // One pooled image is given to several tile slots, and steps 12 to 14 do the same with
            // their own images.
            case 10: {
                final SpritePool pool = SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 3), (byte) 4, (byte) 3);
                LevelManager.setTileImage(15, pool.getImage());
                LevelManager.setTileImage(17, pool.getImage());
                LevelManager.setTileImage(18, pool.getImage());
                LevelManager.setTileImage(19, pool.getImage());
                LevelManager.setTileImage(16, pool.getImage());
                return false;
            }
            case 11: {
                LevelManager.setTileImage(11, SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 4), (byte) 4, (byte) 4).getImage());
                return false;
            }
            case 12: {
                final SpritePool pool = SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 6), (byte) 4, (byte) 6);
                LevelManager.setTileImage(26, pool.getImage());
                LevelManager.setTileImage(27, pool.getImage());
                LevelManager.setTileImage(25, pool.getImage());
                return false;
            }
            case 13: {
                final SpritePool pool = SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 5), (byte) 4, (byte) 5);
                LevelManager.setTileImage(20, pool.getImage());
                LevelManager.setTileImage(21, pool.getImage());
                LevelManager.setTileImage(22, pool.getImage());
                return false;
            }
            case 14: {
                final SpritePool pool = SpritePool.acquire(ImageLoader.createImageAt(levelPreloadData, 7), (byte) 4, (byte) 7);
                LevelManager.setTileImage(31, pool.getImage());
                LevelManager.setTileImage(32, pool.getImage());
                LevelManager.setTileImage(33, pool.getImage());
                LevelManager.setTileImage(28, pool.getImage());
                LevelManager.setTileImage(29, pool.getImage());
                LevelManager.setTileImage(30, pool.getImage());
                LevelManager.setTileImage(34, pool.getImage());
                LevelManager.setTileImage(35, pool.getImage());
                LevelManager.setTileImage(36, pool.getImage());
                levelPreloadData = null;
                System.gc();
                Thread.yield();
                return false;
            }
            case 15: {
                GameScreen.initResources();
                return false;
            }
            case 16: {
                LevelManager.ensureLayers();
                return false;
            }
            case 17: {
                LevelManager.ensureEntities();
                return false;
            }
            case 18: {
                // AppState.defaultLanguage overrides setting 5 unless either of them is -1. The
                // text segment and level text index are applied again after the saves are read,
                // so they follow setting 5 as it now stands. This step relies on stringTable
                // from step 2.
                if (AppState.defaultLanguage != -1 && GameProgress.getSetting((byte) 5) != -1) {
                    GameProgress.setSetting((byte) 5, AppState.defaultLanguage);
                }
                GameProgress.loadSlots();
                GameProgress.loadFromStore((byte) 10);
                GameProgress.loadCurrent();
                stringTable.setSegment(GameProgress.getSetting((byte) 5));
                LevelManager.setTextIndex(GameProgress.getSetting((byte) 5));
                return false;
            }
            case 19: {
                GameProgress.loadTrophies();
                return false;
            }
            default: {
                // loadStep is 1 here only on the very first call
                if (loadStep == 1) {
                    GameProgress.init((byte) 6);
                    GameProgress.loadSlots();
                }
                // From loading state 1, completion requests state 3. In the splash, update decides
                // from loadDone instead.
                if (currentState == 1) {
                    requestState((byte) 3);
                }
                return true;
            }
        }
    }

    /**
     * Each splash method fills the whole screen with one color and draws one splash-sheet frame at
     * the center: frame 0 here, then 3, 1 and 2 in the methods below.
     */
    private static void drawSplashGreen(final Graphics graphics) {
        graphics.setColor(11193036);
        graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        splashImage.sheet.drawAll(graphics, 0, AppState.screenWidth >> 1, AppState.screenHeight >> 1, 3);
    }

    private static void drawSplashBlack(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        splashImage.sheet.drawAll(graphics, 3, AppState.screenWidth >> 1, AppState.screenHeight >> 1, 3);
    }

    private static void drawSplashRed(final Graphics graphics) {
        graphics.setColor(13360692);
        graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        splashImage.sheet.drawAll(graphics, 1, AppState.screenWidth >> 1, AppState.screenHeight >> 1, 3);
    }

    private static void drawSplashRedAlt(final Graphics graphics) {
        graphics.setColor(13360692);
        graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        splashImage.sheet.drawAll(graphics, 2, AppState.screenWidth >> 1, AppState.screenHeight >> 1, 3);
    }

    /**
     * Builds the credits as a single text from creditIds and sizes it for scrolling.
     */
    public static void buildCredits() {
        creditsY = AppState.screenHeight;
        setButtonLabels((byte) (-1), (byte) 1);
        // The scroll restarts from the screen bottom on every visit, and the text is built again
        // so it follows the current language.
        TextBank.clearBuffer();
        TextBank.buffer.insert(0, stringTable.getText(creditIds[0]));
        TextBank.buffer.append('\n');
        // -1 adds an empty line and 43 is replaced by the version characters. Any other id is a
        // string-table entry followed by a line break.
        for (int i = 1; i < creditIds.length; ++i) {
            if (creditIds[i] == -1) {
                TextBank.buffer.append('\n');
            } else {
                if (creditIds[i] == 43) {
                    TextBank.buffer.append(AppState.versionChars);
                } else {
                    TextBank.buffer.append(stringTable.getText(creditIds[i]));
                }
                TextBank.buffer.append('\n');
            }
        }
        creditsText = TextBank.bufferChars();
        textFont.measure(creditsText, 0, creditsText.length);
        // Total height is line height times line count; for example, 40 lines of 12 pixels gives
        // 480.
        creditsHeight = (short) (textFont.getLineHeight() * TextBubble.countLines(creditsText));
    }

    /**
     * Scrolls 2 pixels per frame, or 4 while either speed key is held. It ends on the return mask,
     * or once the text's bottom rises above the screen bottom: with a 320-pixel screen and 480
     * pixels of text, that is when creditsY drops below -160, about 240 frames at normal speed.
     */
    public static void scrollCredits() {
        Selector.tick();
        creditsY -= 2;
        if (GameUtil.isKeyDown(32) || GameUtil.isKeyDown(65536)) {
            creditsY -= 2;
        }
        if (GameUtil.isKeyDown(1310720) || creditsY + creditsHeight - AppState.screenHeight < 0) {
            GameUtil.clearKeys();
            requestState((byte) 4);
        }
    }

    public static void drawCredits(final Graphics graphics) {
        Selector.paintAnimation(graphics);
        textFont.draw(graphics, creditsText, AppState.screenWidth >> 1, creditsY, 17);
    }

    /**
     * menu is rebuilt on every call, using mainMenuLayout when state 9 is pending and
     * pauseMenuLayout otherwise. optionsMenu is built only once and has its labels refreshed.
     */
    public static void openMenu() {
        // Packs are not loaded while in game state 5.
        if (currentState != 5 && Selector.layout == null) {
            Selector.loadPacks();
        }
        menu = null;
        if (nextState == 9) {
            menu = Selector.createFromIndices(stringTable, mainMenuLayout);
        } else {
            menu = Selector.createFromIndices(stringTable, pauseMenuLayout);
        }
        if (optionsMenu == null) {
            optionsMenu = Selector.createFromIndices(stringTable, listMenuLayout);
        }
        if (GameProgress.getSetting((byte) 2) == 0) {
            optionsMenu.setEntry(0, stringTable.getText(140));
        }
        refreshMenuLabels();
        setButtonLabels((byte) 2, (byte) 1);
    }

    /**
     * Ticks the main menu (state 9) or the pause menu. Toggles take effect at once; only the
     * sound, setting 0 and language choices save straight away, and the main menu also saves on
     * its return keys.
     */
    public static void updateMenu() {
        setButtonLabels((byte) 2, (byte) 1);
        // handleInput moves the selection using the two navigation masks.
        menu.handleInput(4100, 8448, GameUtil.getKeys());
        // Only the main menu animates its background and answers the return mask, which saves and
        // goes back to state 4.
        if (currentState == 9) {
            Selector.tick();
            if (GameUtil.isKeyDown(1310720)) {
                GameProgress.saveCurrent();
                Thread.yield();
                GameUtil.clearKeys();
                requestState((byte) 4);
            }
        }
        if (GameUtil.isKeyDown(196640)) {
            GameUtil.clearKeys();
            switch (menu.getIndex()) {
                case 0: {
                    // Setting 2 feeds the reach and the actor stats, so both are rebuilt
                    // straight after the toggle.
                    GameProgress.toggleSetting((byte) 2);
                    GameEngine.refreshReach();
                    Actor.initStats();
                    break;
                }
                case 1: {
                    // Sound setting 2 has its low bit flipped, so 0 and 1 swap.
                    SoundPlayer.setSetting(2, GameUtil.toggleLowBit(SoundPlayer.getSetting(2)));
                    GameProgress.saveCurrent();
                    break;
                }
                case 2: {
                    GameProgress.toggleSetting((byte) 0);
                    GameProgress.saveCurrent();
                    break;
                }
                case 3: {
                    GameProgress.toggleSetting((byte) 1);
                    break;
                }
                case 4: {
                    GameProgress.toggleSetting((byte) 3);
                    break;
                }
                case 5: {
                    // Setting 4 cycles 1, 0, 2, then back to 1, and GameScreen.lockKey is set
                    // along with each value.
                    if (GameProgress.getSetting((byte) 4) == 1) {
                        GameProgress.setSetting((byte) 4, (byte) 0);
                        GameScreen.lockKey = 2;
                        break;
                    }
                    if (GameProgress.getSetting((byte) 4) == 0) {
                        GameProgress.setSetting((byte) 4, (byte) 2);
                        GameScreen.lockKey = 8;
                        break;
                    }
                    GameProgress.setSetting((byte) 4, (byte) 1);
                    GameScreen.lockKey = 65568;
                    break;
                }
                default:
                    break;
            }
            // Indexes 6 and 7 mean different things in the two menus. In the main menu, 7 opens a
            // string-14 dialog (confirm to 11, cancel to 9) and 6 cycles the language. In the
            // pause menu, 6 and 7 open dialogs with strings 15 and 16 that confirm to 12 or 13 and
            // cancel back to game state 5.
            if (currentState == 9) {
                if (menu.getIndex() == 7) {
                    showDialog(stringTable.getText(14), (byte) 1, (byte) 11, (byte) 9, false, (byte) 0, (byte) 10);
                }
                if (menu.getIndex() == 6) {
                    final byte setting = GameProgress.getSetting((byte) 5);
                    byte language;
                    // Only forward here, so 2 wraps to 0.
                    if ((language = (byte) (setting + 1)) >= 3) {
                        language = 0;
                    }
                    GameProgress.setSetting((byte) 5, language);
                    stringTable.setSegment(language);
                    LevelManager.setTextIndex(GameProgress.getSetting((byte) 5));
                    // openMenu rebuilds the menu in the new language and refreshes the labels, so
                    // this branch returns before the refresh below.
                    openMenu();
                    GameProgress.saveCurrent();
                    return;
                }
            } else if (menu.getIndex() == 6) {
                showDialog(stringTable.getText(15), (byte) 1, (byte) 12, (byte) 5, false, (byte) 0, (byte) 10);
            } else if (menu.getIndex() == 7) {
                showDialog(stringTable.getText(16), (byte) 1, (byte) 13, (byte) 5, false, (byte) 0, (byte) 10);
            }
            // Relabels the options column after any change.
            refreshMenuLabels();
        }
    }

    /**
     * Draws a black band from yPositions[2] with height yPositions[3] + 10, a title, and a
     * highlight behind the selected row. Entries start at margin xPositions[0] and their values at
     * the screen width minus that margin. Nothing is drawn until openMenu has created both menus.
     */
    public static void drawMenu(final Graphics graphics, final int width, final int height) {
        if (menu == null || optionsMenu == null) {
            return;
        }
        // The main menu draws the animated background and title string 44; the pause menu draws
        // title 45 with no background.
        if (currentState == 9) {
            Selector.paintAnimation(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, yPositions[2], AppState.screenWidth, yPositions[3] + 10);
            titleFont.draw(graphics, stringTable.getText(44), AppState.screenWidth >> 1, yPositions[0], 17);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, yPositions[2], AppState.screenWidth, yPositions[3] + 10);
            titleFont.draw(graphics, stringTable.getText(45), AppState.screenWidth >> 1, yPositions[0], 17);
        }
        GameUtil.fillTiled(graphics, 0, menu.getSelectedY(yPositions[1], textFont), AppState.screenWidth, Selector.measureHeight(textFont), 1, 2);
        menu.paint(graphics, textFont, xPositions[0], yPositions[1], 20);
        optionsMenu.paint(graphics, textFont, AppState.screenWidth - xPositions[0], yPositions[1], 24);
    }

    /**
     * Rewrites each options value from the current settings. Entries 1 to 4 show string 137 for a
     * setting of 1 and 138 otherwise. Entry 0 shows 140 when setting 2 is 0, else 139. Entry 5
     * shows 141, 142 or 143 for setting 4 equal to 1, 0 or 2, and stays unchanged for any other
     * value.
     */
    private static void refreshMenuLabels() {
        if (GameProgress.getSetting((byte) 2) == 0) {
            optionsMenu.setEntry(0, stringTable.getText(140));
        } else {
            optionsMenu.setEntry(0, stringTable.getText(139));
        }
        // When soundEnabled is true, the language segment is also applied again before string 1 is
        // read.
        if (!soundEnabled) {
            optionsMenu.setEntry(6, stringTable.getText(3));
        } else {
            stringTable.setSegment(GameProgress.getSetting((byte) 5));
            LevelManager.setTextIndex(GameProgress.getSetting((byte) 5));
            optionsMenu.setEntry(6, stringTable.getText(1));
        }
        if (SoundPlayer.getSetting(2) == 1) {
            optionsMenu.setEntry(1, stringTable.getText(137));
        } else {
            optionsMenu.setEntry(1, stringTable.getText(138));
        }
        if (GameProgress.getSetting((byte) 0) == 1) {
            optionsMenu.setEntry(2, stringTable.getText(137));
        } else {
            optionsMenu.setEntry(2, stringTable.getText(138));
        }
        if (GameProgress.getSetting((byte) 1) == 1) {
            optionsMenu.setEntry(3, stringTable.getText(137));
        } else {
            optionsMenu.setEntry(3, stringTable.getText(138));
        }
        if (GameProgress.getSetting((byte) 3) == 1) {
            optionsMenu.setEntry(4, stringTable.getText(137));
        } else {
            optionsMenu.setEntry(4, stringTable.getText(138));
        }
        if (GameProgress.getSetting((byte) 4) == 1) {
            optionsMenu.setEntry(5, stringTable.getText(141));
        } else if (GameProgress.getSetting((byte) 4) == 0) {
            optionsMenu.setEntry(5, stringTable.getText(142));
        } else if (GameProgress.getSetting((byte) 4) == 2) {
            optionsMenu.setEntry(5, stringTable.getText(143));
        }
    }

    /**
     * Fills the band from y to y + height, then draws two-pixel black lines along its top and bottom
     * edges.
     */
    public static void drawDivider(final Graphics graphics, final int y, final int height, final int unused) {
        GameUtil.fillTiled(graphics, 0, y, AppState.screenWidth, height, 0, 2);
        graphics.setColor(0);
        graphics.drawLine(0, y, AppState.screenWidth, y);
        graphics.drawLine(0, y + 1, AppState.screenWidth, y + 1);
        graphics.drawLine(0, y + height, AppState.screenWidth, y + height);
        graphics.drawLine(0, y + height + 1, AppState.screenWidth, y + height + 1);
    }

    /**
     * Prepares game-menu state 4: ensures the packs, selects the menu entry by newGame, sets the
     * soft keys, starts musicPlayer and puts the menu in state 2.
     */
    private static void openGameMenu() {
        if (Selector.layout == null) {
            Selector.loadPacks();
        }
        if (gameMenu == null) {
            // An existing game menu is reused and reselected for a new or continued game rather
            // than built again.
            if (GameProgress.newGame == 1) {
                gameMenu = Selector.createAt((byte) 6, (byte) 4);
            } else {
                gameMenu = Selector.createAt((byte) 7, (byte) 5);
            }
        } else if (GameProgress.newGame == 1) {
            gameMenu.select((byte) 6, (byte) 4);
        } else {
            gameMenu.select((byte) 7, (byte) 5);
        }
        setButtonLabels((byte) 2, (byte) (-1));
        // musicPlayer holds the theme that state 4's entry configures through setMusicState before
        // calling this.
        SoundPlayer.play(musicPlayer);
        gameMenu.setState((byte) 2);
    }

    /**
     * Ticks the open dialog by type: 1 waits for one of two keys, 4 pages, 2 scrolls, and the
     * others close on the 196640 mask when input mode is 0.
     */
    private static void updateDialog() {
        if (dialogKeepsBackground && Selector.layout != null) {
            Selector.tick();
        }
        switch (dialogType) {
            case 1: {
                if (GameUtil.isKeyDown(262144)) {
                    // When the target is the state the dialog interrupted, that state is restored
                    // directly with its soft keys. Skipping requestState keeps its entry actions
                    // from running again; other targets go through the normal transition.
                    if (dialogCancelState == dialogReturnState) {
                        currentState = (nextState = dialogCancelState);
                        leftSoftKey = dialogSavedLeft;
                        rightSoftKey = dialogSavedRight;
                    } else {
                        requestState(dialogCancelState);
                    }
                    // Releasing the key keeps the returned-to state from seeing the same press.
                    GameUtil.releaseKey(262144);
                    return;
                }
                if (GameUtil.isKeyDown(131072)) {
                    if (dialogOkState == dialogReturnState) {
                        currentState = (nextState = dialogOkState);
                        leftSoftKey = dialogSavedLeft;
                        rightSoftKey = dialogSavedRight;
                    } else {
                        requestState(dialogOkState);
                    }
                    GameUtil.releaseKey(131072);
                    return;
                }
                break;
            }
            case 4: {
                closeDialog(dialogInputMode == 0 && GameUtil.isKeyDown(196640));
                // dialogPage stays between 0 and dialogLines.length - 1.
                if (GameUtil.isKeyDown(4100) && dialogPage > 0) {
                    --dialogPage;
                    return;
                }
                if (GameUtil.isKeyDown(8448) && dialogPage < dialogLines.length - 1) {
                    ++dialogPage;
                    return;
                }
                break;
            }
            // The text moves up 2 pixels per frame, or 4 with the speed keys. It closes as
            // confirmed once dialogY plus half the screen plus the text height falls below 0; with
            // a 320-pixel screen and 400 pixels of text, that is when dialogY goes under -560.
            case 2: {
                dialogY -= 2;
                if (GameUtil.isKeyDown(32) || GameUtil.isKeyDown(65536)) {
                    dialogY -= 2;
                }
                if (dialogY + (short) (AppState.screenHeight / 2) + dialogTextHeight < 0) {
                    GameUtil.clearKeys();
                    closeDialog(true);
                    return;
                }
                closeDialog(dialogInputMode == 0 && GameUtil.isKeyDown(196640));
                return;
            }
            default: {
                closeDialog(dialogInputMode == 0 && GameUtil.isKeyDown(196640));
                break;
            }
        }
    }

    /**
     * With false nothing happens. With true the OK target is applied as in the type-1 case, and
     * all keys are cleared.
     */
    private static void closeDialog(final boolean confirmed) {
        if (confirmed) {
            if (dialogOkState == dialogReturnState) {
                currentState = (nextState = dialogOkState);
                leftSoftKey = dialogSavedLeft;
                rightSoftKey = dialogSavedRight;
            } else {
                requestState(dialogOkState);
            }
            GameUtil.clearKeys();
        }
    }

    /**
     * The background is the kept animation when requested and the packs are loaded, otherwise
     * black. Scrolling dialogs draw at dialogY, and others center the text block vertically: with
     * height 320, line height 12 and 3 lines, the top is at 160 - 18 = 142.
     */
    private static void drawDialog(final Graphics graphics) {
        if (dialogKeepsBackground && Selector.layout != null) {
            Selector.paintAnimation(graphics);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        }
        textFont.measure(TextBubble.SPACE, 0, 1);
        switch (dialogType) {
            case 2: {
                textFont.draw(graphics, dialogLines[0], AppState.screenWidth >> 1, dialogY, 17);
                return;
            }
            default: {
                textFont.draw(graphics, dialogLines[0], AppState.screenWidth >> 1, (AppState.screenHeight >> 1) - (textFont.getLineHeight() * dialogLineCount >> 1), 17);
                return;
            }
        }
    }

    /**
     * Stores the text and wraps it to the screen width minus 20. Records the OK and cancel targets
     * plus the interrupted state and soft keys to restore, then requests dialogState, or 10 when
     * it is negative. Soft keys: none in input mode 1, cells 3 and 4 for type 1, and cell 2 alone
     * otherwise.
     */
    public static void showDialog(final char[] text, final byte dialogType, final byte dialogOkState, final byte dialogCancelState, final boolean dialogKeepsBackground, final byte dialogInputMode, final byte dialogState) {
        // The one-entry array is created once, and each new dialog replaces its single slot.
        if (dialogLines == null) {
            dialogLines = new char[1][];
        }
        dialogLines[0] = text;
        textFont.wrap(dialogLines[0], AppState.screenWidth - 20);
        dialogLineCount = (byte) TextBubble.countLines(dialogLines[0]);
        MainGameScreen.dialogType = dialogType;
        // A scrolling dialog measures its total height and starts just below the screen.
        if (dialogType == 2) {
            textFont.measure(dialogLines[0], 0, dialogLines[0].length);
            dialogTextHeight = (short) (textFont.getLineHeight() * TextBubble.countLines(dialogLines[0]));
            dialogY = AppState.screenHeight;
        }
        MainGameScreen.dialogOkState = dialogOkState;
        MainGameScreen.dialogCancelState = dialogCancelState;
        // The return state and soft keys are recorded before requestState and setButtonLabels run,
        // so they name what was showing when the dialog opened.
        dialogReturnState = currentState;
        dialogSavedLeft = leftSoftKey;
        dialogSavedRight = rightSoftKey;
        MainGameScreen.dialogKeepsBackground = dialogKeepsBackground;
        MainGameScreen.dialogInputMode = dialogInputMode;
        if (dialogState >= 0) {
            requestState(dialogState);
        } else {
            requestState((byte) 10);
        }
        if (dialogInputMode == 1) {
            setButtonLabels((byte) (-1), (byte) (-1));
            return;
        }
        if (MainGameScreen.dialogType == 1) {
            setButtonLabels((byte) 3, (byte) 4);
            return;
        }
        setButtonLabels((byte) 2, (byte) (-1));
    }

    /**
     * String 217 becomes a scrolling dialog in state 17 that keeps the background, uses input mode
     * 1, confirms to game state 5 and has no cancel target. The starting position is saved so
     * update can restore it, and the theme is configured once and played.
     */
    private static void showTitleScreen() {
        showDialog(stringTable.getText(217), (byte) 2, (byte) 5, (byte) (-1), true, (byte) 1, (byte) 17);
        savedDialogY = dialogY;
        if (!themePlayed) {
            themePlayer.configure("/mus_theme.mid", -1, (byte) 0);
            themePlayed = true;
        }
        SoundPlayer.play(themePlayer);
        setButtonLabels((byte) 5, (byte) (-1));
    }

    /**
     * Lets other classes in the package read the pending target state.
     */
    static byte getNextState() {
        return nextState;
    }

    /**
     * Lets other classes in the package reopen the game menu.
     */
    static void showGameMenu() {
        openGameMenu();
    }

    /**
     * Result of the most recent loadNextAsset call during the splash; at the splash's end it
     * chooses between states 3 and 1.
     */
    private static boolean loadDone;
    /**
     * Next loading step, reset by loadResources and capped at 30 before use.
     */
    private static byte loadStep;
    /**
     * Pack bytes shared by loading steps 8 to 14, cleared after step 14.
     */
    private static byte[] levelPreloadData;
    /**
     * Splash sheet, created on entry to state 2 and dropped when state 2 is left.
     */
    private static TextBubble splashImage;
    /**
     * previousPhase and nextPhase name the splash images on each side of a fade, and subPhase is
     * the splash stage run by update and drawn by paint.
     */
    private static byte previousPhase;
    private static byte nextPhase;
    private static byte subPhase;
    /**
     * -1 until the first splash paint; every splash timeout counts from it.
     */
    private static long startTime;
    /**
     * Overlay step of the splash fade, raised toward 6 and lowered back to 0 by paint.
     */
    private static byte transitionFrame;
    private static boolean transitionActive;
    /**
     * Credit lines as string ids, where -1 and 43 are handled specially by buildCredits.
     */
    private static short[] creditIds;
    private static char[] creditsText;
    /**
     * Top of the credits text. It starts at the screen height and falls 2 or 4 pixels per frame.
     */
    private static short creditsY;
    private static short creditsHeight;
    /**
     * String ids of menu entries. The main and pause layouts share their first six entries, which
     * updateMenu handles the same way in both menus.
     */
    private static final int[] mainMenuLayout;
    private static final int[] pauseMenuLayout;
    private static final int[] listMenuLayout;
    /**
     * menu is the left column of entries and optionsMenu the right column of values, shared by
     * state 9 and the pause menu; gameMenu belongs to state 4.
     */
    private static Selector menu;
    private static Selector optionsMenu;
    private static Selector gameMenu;
    /**
     * Time of the last confirmed game-menu entry; the chosen state is requested 1.5 s after it.
     */
    private static long lastMenuTime;
    /**
     * Dialog type: 1 is a two-key choice, 2 scrolls, 4 pages, and others only confirm.
     */
    private static byte dialogType;
    /**
     * 0 lets the 196640 mask close the dialog; 1 disables that and clears the soft keys.
     */
    private static byte dialogInputMode;
    private static byte dialogPage;
    private static char[][] dialogLines;
    /**
     * State showing when the dialog opened; a target equal to it is restored directly.
     */
    private static byte dialogReturnState;
    private static byte dialogOkState;
    private static byte dialogCancelState;
    private static byte dialogLineCount;
    private static byte dialogSavedLeft;
    private static byte dialogSavedRight;
    private static short dialogY;
    private static short dialogTextHeight;
    private static boolean dialogKeepsBackground;
    /**
     * Scroll position of the title dialog, kept so the scroll can resume after another dialog has
     * replaced its text.
     */
    private static short savedDialogY;
    /**
     * Positions read from ConstData.bin and scaled to this screen. yPositions 0 serves titles, 1
     * the top of menus, 2 and 3 the menu band, and 4 body text; xPositions 0 is the side margin.
     */
    public static short[] yPositions;
    public static short[] xPositions;
    static {
        // -1 adds a blank line and 43 stands for the version text; every other value is a
        // string-table id.
        creditIds = new short[] { 157, 158, -1, -1, 174, 171, -1, 175, 176, -1, 43, -1, 177, 178, 179, -1, 210, 211, 212, -1, 159, -1, 160, 161, 162, -1, -1, 166, 167, 168, 169, 170, 172, 173, 162, -1, -1, 163, 164, 165, 161, -1, -1, 180, -1, 181, 182, -1, 183, 184, -1, 185, 186, -1, 187, 188, -1, 189, 190, -1, 191, 192, -1, 193, 192, 194, -1, 196, 197, -1, 195, 182, -1, 198, 199, -1, 201, 202, 203, 200, -1, -1, 204, -1, 205, 206, 207, -1, 208, 209, -1, -1 };
        // The two layouts differ only in their last two entries, which updateMenu treats
        // differently for each menu.
        mainMenuLayout = new int[] { 147, 144, 145, 146, 148, 149, 0, 150 };
        pauseMenuLayout = new int[] { 147, 144, 145, 146, 148, 149, 151, 152 };
        // Starting option labels; refreshMenuLabels overwrites entries 0 to 6 from the settings.
        listMenuLayout = new int[] { 139, 137, 137, 137, 137, 141, 1 };
    }
}
