/*
 * Keeps the player's state in static fields and advances it once per frame: setForm loads a form's
 * sprite sheet, stats and scroll regions; update reads input, moves, resolves collisions, scrolls
 * the view and runs melee or ranged attacks; render and the draw helpers paint the player, aim
 * marker, bars and overlays. Before each step posX/posY are copied into savedX/savedY, and
 * resolveMove, isOnSolidTile and slideAlongWall undo a step by copying them back. Health, energy
 * and the shield change through applyHit, tryUseItem, applyPickup and the regen step in update.
 * tryWarp and endWarp are paired: they enter form 11 on tile set 15 and return to form 9 with the
 * old sheet.
 */
package game;

import app.core.AppState;
import app.core.DialogBox;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.ImageLoader;
import app.core.ResourceLoader;
import app.core.SoundPlayer;
import app.core.TextBubble;
import app.core.TileMap;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
  /**
   * The animated player sprite. Its originX/originY are screen pixels, re-synced from posX/posY
   * after every move, and its sheet is replaced by setForm, tryWarp and endWarp.
   */
  public static TextBubble player = new TextBubble(new TileMap());
  /**
   * Alias of player.sheet. It is refreshed at the end of setForm and in endWarp, and its point
   * tables give the glyphs on which hits land and bullets leave.
   */
  private static TileMap frameSet;
  /**
   * Holds the form-9 sheet while form 11 borrows tile set 15. endWarp puts it back and clears this
   * field to null.
   */
  private static TileMap savedFrameSet;
  /**
   * prompt and message are the bubbles of the death sequence started by startDeath and advanced by
   * tickTransition. indicator is painted for an active shield.
   */
  public static TextBubble prompt;
  public static TextBubble message;
  public static TextBubble indicator;
  /**
   * Bubble that plays the full-energy special move started by checkHoldComplete and drawn by
   * renderOverlay.
   */
  private static TextBubble overlay;
  /**
   * Current form. After setForm it is 0 to 9 or 11, because any other request is forced to 9.
   */
  public static byte form = 1;
  /**
   * 0 selects the body-box melee branch of update and 1 the projectile branch with its aim marker.
   */
  private static byte viewMode;
  private static FixedPoint attackDamage = new FixedPoint();
  /**
   * Minimum milliseconds between attacks, compared against lastAttackTime.
   */
  private static short attackDelay;
  /**
   * Ranged search half-size and bullet range in pixels. It is table 7 for the form scaled by
   * screen height, and flags 6 and 11 or pickups can enlarge it.
   */
  private static short reach;
  /**
   * Bullet type passed to Bullet.spawn and used to size the aim marker.
   */
  private static byte weaponId;
  private static FixedPoint bulletSpeed = new FixedPoint(0L);
  /**
   * True only in form 8. It lets the first movement frame play sequence 24 (phase 3) before
   * walking.
   */
  private static boolean special;
  /**
   * Half the side of the square body box. getPlayerLeft/Top and every body-box test double it.
   */
  private static byte halfExtent;
  /**
   * Point indexes into frameSet for melee. Damage lands on the frameB glyph, and the impact sprite
   * is drawn on either frameA or frameB.
   */
  private static byte frameA;
  private static byte frameB;
  private static long lastRegenTime;
  /**
   * While non-zero, diagonal key pairs are ignored and lastDirection is not updated from input.
   */
  public static byte inputState;
  /**
   * 0 standing, 1 walking, 3 the form-8 start animation, 4 holds the idle frame. Phases 2 and 5
   * skip movement input, and phases 4 and 5 also skip the attack logic.
   */
  private static byte phase;
  private static byte nextPhase;
  /**
   * 0 none, 1 melee swing, 2 firing, 3 aiming or cooling down, 4 set by setPhase(2), 5 special
   * overlay running.
   */
  public static byte actionState;
  /**
   * State requested for the next transition. At the end of the attack block actionState takes this
   * value, and the attack animation restarts when it changes.
   */
  private static byte pendingState;
  /**
   * Direction bits as updateMarker reads them: 1 up, 2 right, 4 down, 8 left, with diagonals as
   * sums such as 3 or 12. lastDirection is the facing used for animations and aim.
   */
  private static byte direction;
  private static byte lastDirection;
  /**
   * Actor found by this frame's melee or ranged search, or null. A non-null value also pauses
   * health regeneration.
   */
  private static Actor enemy;
  /**
   * pageBin frame for the aim marker: 57 normally, 58 when an actor lies under the marker.
   */
  private static short markerFrame = 57;
  private static short markerX;
  private static short markerY;
  /**
   * Time the last swing or volley finished. attackDelay is measured from here.
   */
  private static long lastAttackTime;
  /**
   * Start of the current hold in checkHoldComplete. 0 means no hold is being timed.
   */
  private static long holdStartTime;
  /**
   * Maximum health before the current setForm. The health rescale at the end of setForm reads it.
   */
  private static FixedPoint oldMaxHealth = new FixedPoint(0L);
  /**
   * Height of pageBin frame 3, read once on the first drawHealthBar call.
   */
  private static FixedPoint barFrameHeight;
  private static FixedPoint barLength = new FixedPoint();
  private static FixedPoint maxHealth = new FixedPoint(0L);
  private static FixedPoint health = new FixedPoint(0L);
  /**
   * 1 plus health over maxHealth, so 2 at full health and 1 at zero. drawHealthBar scales it to
   * pixels.
   */
  private static FixedPoint healthBar = new FixedPoint(0L);
  /**
   * Health added per regeneration tick: base maximum health times fixed(13).
   */
  private static FixedPoint regenStep = new FixedPoint(0L);
  private static FixedPoint healthRatio = new FixedPoint(0L);
  /**
   * Share of maxHealth that item 0 restores: 40 percent.
   */
  private static FixedPoint healFraction = FixedPoint.parse("0.400");
  // four scroll regions, each stored as x, y, width, height
  private static short[] scrollBounds = new short[16];
  /**
   * Direction bit of the exit edge. update stops the automatic slide once clampCamera reports that
   * edge.
   */
  private static byte exitSide;
  /**
   * Offset 0, 4, 8 or 12 of the active region in scrollBounds, chosen by setExitSide.
   */
  private static byte exitIndex;
  /**
   * Pixels still to slide toward the exit. update removes fixed(22) each frame until it is no
   * longer positive.
   */
  public static short slideDistance;
  /**
   * Per-frame step: table 4 for the form times fixed(23). backStep is its negation.
   */
  private static FixedPoint forwardStep = new FixedPoint(0L);
  private static FixedPoint backStep = new FixedPoint(0L);
  /**
   * When true, a solid tile does not push the player back to savedX/savedY. Forms 3 and 4 set it.
   */
  private static boolean noSnap;
  public static FixedPoint posX;
  public static FixedPoint posY;
  /**
   * Position before the current step. Every undo copies these back.
   */
  private static FixedPoint savedX = new FixedPoint();
  private static FixedPoint savedY = new FixedPoint();
  /**
   * Scroll limits kept by slideAlongWall while the zone state is set. They gate whether the view
   * may scroll back past them.
   */
  private static short minX;
  private static short minY;
  /**
   * String ids from which startDeath picks a random message.
   */
  private static int[] resourceIds = new int[] {110, 111, 113};
  public static final byte[] messageIcons = new byte[] {1, 2, 6};
  public static char[] messageChars;
  public static byte messageIndex;
  public static final FixedPoint dialogHeightShare = FixedPoint.parse("0.260");
  public static byte dialogHeight;
  public static byte shieldActive;
  public static byte shieldMax;
  private static long shieldStartTime;
  /**
   * energy fills from hits at twice the scaled damage, is capped at maxEnergy, and is drained
   * while the shield absorbs damage. A full bar enables the hold in checkHoldComplete.
   */
  public static byte energy;
  public static byte maxEnergy;
  private static FixedPoint overlayY;
  /**
   * Vertical band that resolveMove keeps the player inside during GameScreen state 5, set by
   * setBossBand.
   */
  private static short bossTop;
  private static short bossRange;
  /**
   * Tile and world position of the entity moved by a warp. endWarp writes the entity back here on
   * commit.
   */
  private static short spawnTile;
  private static short spawnX;
  private static short spawnY;
  /**
   * True between tryWarp and endWarp. It lets endWarp commit a spawn even after the form has left
   * 11.
   */
  private static boolean warping;
  /**
   * Shared scratch value. setForm, refreshReach and update write it, so its value does not last
   * across calls.
   */
  private static FixedPoint tempDelta = new FixedPoint(0L);

  /**
   * Half side of the collision square for a form. Forms 9 and 10 and any unknown kind get 3.
   * Example: kind 0 gives 16, a 32-pixel square around the centre.
   */
  private static byte spriteSize(int kind) {
    switch (kind) {
      case 0:
        return 16;
      case 1:
        return 13;
      case 2:
        return 11;
      case 3:
        return 12;
      case 4:
        return 10;
      case 5:
        return 10;
      case 6:
        return 15;
      case 7:
        return 9;
      case 8:
        return 15;
      case 11:
        return 14;
      default:
        return 3;
    }
  }

  /**
   * Returns 1 when the box is blocked. On a solid tile it returns 3, or 0 for kinds 3 and 4. Kind 4
   * near a target, or a non-zero corner tile, gives 2. Otherwise 0. The isOnSolidTile probe can
   * restore the saved position.
   */
  public static byte checkCollision(int kind) {
    // The box is centred on posX/posY. Example: size 16 and posX 100 give a left edge of screen x
    // 84 and a width of 32.
    byte size = spriteSize(kind);
    int tileX = LevelManager.toWorldX(posX.toInt() - size);
    int tileY = LevelManager.toWorldY(posY.toInt() - size);
    if (LevelManager.isBlocked(tileX, tileY, size << 1, size << 1)) {
      return 1;
    }
    // isOnSolidTile may copy savedX/savedY back into posX/posY before returning.
    if (isOnSolidTile()) {
      if (kind != 3 && kind != 4) {
        return 3;
      }
      return 0;
    }
    if (kind == 4 && isNearTarget()) {
      return 2;
    }
    // Tested only when neither a block, a solid tile nor the kind-4 target test applied.
    if (LevelManager.cornerTile(tileX, tileY, size << 1, size << 1) != 0) {
      return 2;
    }
    return 0;
  }

  /**
   * The old sheet has already been released by setForm. A collection and a one-second sleep run
   * before the new data is read. Then frame data is parsed from pakB before the image from pakA is
   * attached.
   */
  private static void reloadPaks(String pakA, int indexA, String pakB, int indexB) {
    System.gc();
    try {
      Thread.sleep(1000L);
    } catch (Exception ignored) {}
    byte[] data = ImageLoader.readBytes(pakB, indexB, AppState.midlet);
    player.sheet.parseData(data);
    player.sheet.setImage(ImageLoader.createImage(pakA, indexA, AppState.midlet));
  }

  public static void setForm(byte newForm) {
    // The three bubbles are created once and then reused across forms.
    if (prompt == null) {
      prompt = TextBubble.create(AppState.midlet, "R1.pak", 10, "Bin.pak", 10);
    }
    if (message == null) {
      message = TextBubble.create(AppState.midlet, "R2.pak", 8, "Bin.pak", 20);
    }
    if (overlay == null) {
      overlay = TextBubble.create(AppState.midlet, "R1.pak", 11, "Bin.pak", 11);
    }
    // Cleared before the early return, so calling setForm with the current form still stops any
    // attack and movement phase.
    actionState = 0;
    phase = 0;
    // actionState and phase are reset even when the form is unchanged. Only the reload below is
    // skipped.
    if (player != null && form == newForm) {
      return;
    }
    form = newForm;
    // Form 11 is saved as form 9, the form it is entered from.
    if (newForm != 11) {
      GameProgress.form = form;
    } else {
      GameProgress.form = 9;
    }
    // The old maximum must be saved before maxHealth is overwritten. The rescale at the end of
    // the method depends on it.
    oldMaxHealth.copyFrom(maxHealth);
    // Table 5 holds the base maximum health per form. Flag multipliers are applied further down.
    maxHealth.copyFrom(ResourceLoader.getFixedAt(5, form));
    // regenStep is computed from the base value, before the flag 9 and 14 multipliers, so regen
    // steps ignore those bonuses.
    FixedPoint.productInto(maxHealth, ResourceLoader.getFixed(13), regenStep);
    // form already holds the new value here. Entering form 11 keeps the current sheet unreleased,
    // because tryWarp has already swapped in the tile set and keeps the old sheet in savedFrameSet.
    if (player.sheet != null && form != 11) {
      player.stop();
      player.sheet.release();
    }
    // Each case picks the pak pair, view mode, body size and snap rule. Melee forms set
    // frameA/frameB and ranged forms set weaponId, so the other pair keeps its previous values.
    switch (form) {
      case 0:
        reloadPaks("R1.pak", 0, "Bin.pak", 0);
        viewMode = 0;
        frameA = 2;
        frameB = 6;
        noSnap = false;
        special = false;
        halfExtent = 16;
        break;
      case 1:
        reloadPaks("R1.pak", 2, "Bin.pak", 1);
        viewMode = 1;
        weaponId = 1;
        noSnap = false;
        special = false;
        halfExtent = 13;
        break;
      case 2:
        reloadPaks("R1.pak", 4, "Bin.pak", 2);
        viewMode = 1;
        weaponId = 3;
        noSnap = false;
        special = false;
        halfExtent = 11;
        break;
      case 3:
        reloadPaks("R1.pak", 5, "Bin.pak", 3);
        viewMode = 0;
        frameA = 2;
        frameB = 2;
        noSnap = true;
        special = false;
        halfExtent = 12;
        break;
      case 4:
        reloadPaks("R1.pak", 6, "Bin.pak", 4);
        viewMode = 1;
        weaponId = 12;
        noSnap = true;
        special = false;
        halfExtent = 10;
        break;
      case 5:
        reloadPaks("R1.pak", 7, "Bin.pak", 5);
        viewMode = 0;
        frameA = 2;
        frameB = 2;
        noSnap = false;
        special = false;
        halfExtent = 10;
        break;
      case 6:
        reloadPaks("R1.pak", 8, "Bin.pak", 6);
        viewMode = 1;
        weaponId = 13;
        noSnap = false;
        special = false;
        halfExtent = 15;
        break;
      case 7:
        reloadPaks("R1.pak", 9, "Bin.pak", 7);
        viewMode = 0;
        frameA = 0;
        frameB = 2;
        noSnap = false;
        special = false;
        halfExtent = 9;
        break;
      case 8:
        reloadPaks("R1.pak", 1, "Bin.pak", 8);
        viewMode = 0;
        frameA = 3;
        frameB = 3;
        noSnap = false;
        special = true;
        halfExtent = 15;
        break;
      // Any form outside 0 to 8 and 11 loads the last pak pair and is forced to 9.
      default:
        reloadPaks("R1.pak", 3, "Bin.pak", 9);
        viewMode = 0;
        form = 9;
        frameA = 0;
        frameB = 1;
        noSnap = false;
        special = false;
        halfExtent = 3;
        break;
      // Form 11 keeps the sheet tryWarp installed, so no paks are read.
      case 11:
        form = 11;
        viewMode = 0;
        frameA = 0;
        frameB = 0;
        noSnap = false;
        special = false;
        halfExtent = 14;
        break;
    }
    // frameSet must follow the switch, because player.sheet may have just been reloaded.
    frameSet = player.sheet;
    // Example: table 4 gives 2 and fixed(23) gives 1.5, so forwardStep is 3 pixels per frame.
    FixedPoint.productInto(
        ResourceLoader.getFixedAt(4, form), ResourceLoader.getFixed(23), forwardStep);
    // backStep is forwardStep negated and drives scrolling in the opposite direction.
    FixedPoint.productInto(forwardStep, FixedPoint.MINUS_ONE, backStep);
    actionState = 0;
    // Tables 0, 6 and 8 give the delay, damage and bullet speed for the new form. Bullet speed
    // uses the same fixed(23) scale as forwardStep.
    attackDelay = (short) ResourceLoader.getIntAt(0, form);
    attackDamage.copyFrom(ResourceLoader.getFixedAt(6, form));
    FixedPoint.productInto(
        ResourceLoader.getFixedAt(8, form), ResourceLoader.getFixed(23), bulletSpeed);
    // refreshReach sets the base reach. Flags 11 and 6 below may overwrite it with their own
    // scale.
    refreshReach();
    // Realigns the sprite with the stored position, because a new sheet may have been loaded.
    if (posX != null) {
      player.originX = (short) posX.toInt();
    }
    if (posY != null) {
      player.originY = (short) posY.toInt();
    }
    short screenW = AppState.screenWidth;
    short screenH = AppState.screenHeight;
    int pctA;
    int pctB;
    // View mode 0 reads width and height percentages from ints 0 and 1, and mode 1 from ints 2 and
    // 3.
    if (viewMode == 0) {
      pctA = ResourceLoader.getInt(0);
      pctB = ResourceLoader.getInt(1);
    } else {
      pctA = ResourceLoader.getInt(2);
      pctB = ResourceLoader.getInt(3);
    }
    // Region 0 is a centred column from y = pctB percent down to the bottom, and region 1 (indexes
    // 4 to 7) is the same column from y 0. Example with 240x320, pctA 50, pctB 25: width 120, x
    // (240 - 120) >> 1 = 60, y 80, height 240.
    scrollBounds[2] = (short) (screenW * pctA / 100);
    scrollBounds[0] = (short) (screenW - scrollBounds[2] >> 1);
    scrollBounds[1] = (short) (screenH * pctB / 100);
    scrollBounds[3] = (short) (screenH - scrollBounds[1]);
    scrollBounds[4] = scrollBounds[0];
    scrollBounds[6] = scrollBounds[2];
    scrollBounds[5] = 0;
    scrollBounds[7] = scrollBounds[3];
    // Regions 2 and 3 swap the axes: a centred row starting pctB percent in from the left, and the
    // same row from x 0. Example with 240x320, pctA 50, pctB 25: height 160, y 80, x 60, width
    // 180.
    scrollBounds[11] = (short) (screenH * pctA / 100);
    scrollBounds[9] = (short) (screenH - scrollBounds[11] >> 1);
    scrollBounds[8] = (short) (screenW * pctB / 100);
    scrollBounds[10] = (short) (screenW - scrollBounds[8]);
    scrollBounds[13] = scrollBounds[9];
    scrollBounds[15] = scrollBounds[11];
    scrollBounds[12] = 0;
    scrollBounds[14] = scrollBounds[10];
    // Receives the requested form, not the 9 that the default case may force.
    GameScreen.cursorCol = newForm;
    // Flags formChanged when the player is outside the 40 by 40 box centred on Zone values 0 and
    // 1.
    if (!LevelManager.rectOverlap(
        LevelManager.toWorldX(player.originX),
        LevelManager.toWorldY(player.originY),
        1,
        1,
        Zone.getValue(0) - 20,
        Zone.getValue(1) - 20,
        40,
        40)) {
      GameProgress.formChanged = true;
    }
    // Only one maximum-health bonus applies: flag 9 (x1.5) wins over flag 14 (x2). The reach
    // bonuses likewise prefer flag 11 over 6.
    if (GameProgress.itemsEnabled) {
      if (GameProgress.isFlagSet(9)) {
        maxHealth.multiplyAssign(FixedPoint.THREE_HALVES);
      } else if (GameProgress.isFlagSet(14)) {
        maxHealth.multiplyAssign(FixedPoint.TWO);
      }
      if (GameProgress.isFlagSet(11)) {
        FixedPoint.productInto(
            ResourceLoader.getFixedAt(7, form), AppState.screenHeightFixed, tempDelta);
        tempDelta.multiplyAssign(ResourceLoader.getFixed(17));
        reach = (short) tempDelta.toInt();
      } else if (GameProgress.isFlagSet(6)) {
        FixedPoint.productInto(
            ResourceLoader.getFixedAt(7, form), AppState.screenHeightFixed, tempDelta);
        tempDelta.multiplyAssign(ResourceLoader.getFixed(16));
        reach = (short) tempDelta.toInt();
      }
      // Damage bonuses apply only in melee view mode, and flag 10 wins over flag 3.
      if (viewMode == 0) {
        if (GameProgress.isFlagSet(10)) {
          attackDamage.multiplyAssign(ResourceLoader.getFixed(11));
        } else if (GameProgress.isFlagSet(3)) {
          attackDamage.multiplyAssign(ResourceLoader.getFixed(12));
        }
      }
    }
    // Keeps health proportional when the maximum changes. Example: old maximum 100, new 150,
    // health 40 gives 40 * 1.5 = 60. A zero old maximum, or health equal to the old maximum,
    // refills to the new maximum instead.
    if (oldMaxHealth != null && !oldMaxHealth.isEqual(FixedPoint.ZERO)
        && !oldMaxHealth.isEqual(health)) {
      FixedPoint.quotientInto(maxHealth, oldMaxHealth, tempDelta);
      health.multiplyAssign(tempDelta);
    } else {
      health.copyFrom(maxHealth);
    }
    // Frees memory left over from the sheet swap before play resumes.
    System.gc();
    Thread.yield();
  }

  /**
   * Reach is table 7 for the form times screen height. Example: 0.5 on a 320-pixel screen gives
   * 160. With setting 2 on in ranged mode the factor becomes 0.5 * 0.25 + 0.5 = 0.625, giving 200.
   */
  public static void refreshReach() {
    if (form < 0 || form > ResourceLoader.getFixedArray(7).length) {
      return;
    }
    tempDelta.copyFrom(ResourceLoader.getFixedAt(7, form));
    if (GameProgress.getSetting((byte) 2) == 1 && viewMode == 1) {
      tempDelta.multiplyAssign(FixedPoint.parse("0.25"));
      tempDelta.add(ResourceLoader.getFixedAt(7, form));
    }
    tempDelta.multiplyAssign(AppState.screenHeightFixed);
    reach = (short) tempDelta.toInt();
  }

  /**
   * Order per frame: death flag, sprite advance, warp cancel, exit slide, movement, attack state
   * machine, regeneration, then the shield timer.
   */
  public static void update() {
    // Runs before the state-7 return, so the dead flag clears as soon as health is positive again.
    if (!isDead()) {
      GameScreen.playerDead = false;
    }
    if (GameScreen.state == 7) {
      return;
    }
    if (player == null) {
      return;
    }
    player.advance();
    // In form 11 this key cancels the warp: endWarp(false) leaves the entity at the player's
    // position. The key is released so it does not act again next frame.
    if (form == 11 && GameUtil.isKeyDown(196640)) {
      endWarp(false);
      GameUtil.releaseKey(196640);
    }
    int edges;
    // Example: slideDistance 30 with a step of 4 slides on 8 frames (30, 26, ..., 2), unless the
    // camera reaches the exit edge first.
    if (((edges = LevelManager.clampCamera(AppState.screenWidth, AppState.screenHeight)) & exitSide)
        != 0) {
      slideDistance = 0;
    } else if (slideDistance > 0) {
      moveInDirection(exitSide, ResourceLoader.getFixed(22));
      slideDistance -= ResourceLoader.getFixed(22).toInt();
    }
    // Phases 2 and 5 skip movement. Phase 4 only redraws the idle frame for the current facing.
    if (phase != 2 && phase != 5) {
      if (phase != 4) {
        nextPhase = 1;
        int dirCode;
        // Diagonal pairs are tried first and only while inputState is 0. Otherwise a single key
        // wins in the order 1, 2, 8, 4. A result of 0 means no direction key is down.
        if ((dirCode =
                inputState == 0
                        && GameUtil.isKeyDown(4100)
                        && GameUtil.isKeyDown(32832)
                    ? 3
                    : inputState == 0
                            && GameUtil.isKeyDown(4100)
                            && GameUtil.isKeyDown(16400)
                        ? 9
                        : inputState == 0
                                && GameUtil.isKeyDown(8448)
                                && GameUtil.isKeyDown(32832)
                            ? 6
                            : inputState == 0
                                    && GameUtil.isKeyDown(8448)
                                    && GameUtil.isKeyDown(16400)
                                ? 12
                                : GameUtil.isKeyDown(4100)
                                    ? 1
                                    : GameUtil.isKeyDown(32832)
                                        ? 2
                                        : GameUtil.isKeyDown(16400)
                                            ? 8
                                            : GameUtil.isKeyDown(8448)
                                                ? 4
                                                : 0)
            == 0) {
          // Releasing all keys keeps the last facing and sets the next phase to standing.
          direction = lastDirection;
          nextPhase = 0;
        } else {
          direction = (byte) dirCode;
        }
        // Form 8 only. Starting to move enters phase 3 unless already walking. A running phase-3
        // animation is interrupted only once its sequence is 24 or above and still animating.
        if (special && nextPhase == 1 && phase != 1
            && (phase != 3 || player.getSequence() >= 24 && player.isAnimating())) {
          nextPhase = 3;
        }
        phase = nextPhase;
        // Facing is frozen while firing or aiming, so the shot and marker keep pointing at the
        // target chosen in the attack block.
        if (inputState == 0 && actionState != 2 && actionState != 3) {
          lastDirection = direction;
        }
        // Y is stepped and checked before X. resolveMove restores both coordinates, so a blocked X
        // step also undoes the Y step made this frame.
        if (phase == 1) {
          savedX.copyFrom(posX);
          savedY.copyFrom(posY);
          if (DirectionUtil.isUp(direction)) {
            posY.subtractAssign(forwardStep);
          } else if (DirectionUtil.isDown(direction)) {
            posY.add(forwardStep);
          }
          boolean resolvedY = resolveMove();
          if (DirectionUtil.isRight(direction)) {
            posX.add(forwardStep);
          } else if (DirectionUtil.isLeft(direction)) {
            posX.subtractAssign(forwardStep);
          }
          boolean resolvedX = resolveMove();
          // Scrolling is applied after both axes are settled, using the two results to skip edge
          // rules for the zone's exit axis.
          slideAlongWall(direction, resolvedY, resolvedX);
          player.originX = (short) posX.toInt();
          player.originY = (short) posY.toInt();
          // While a shot is firing the walk animation is not started, so the firing sequence keeps
          // playing. Walk sequences start at 8, or 32 for form 3 on a solid tile.
          if (actionState != 2) {
            if (form == 3 && isOnSolidTile()) {
              player.start(32 + DirectionUtil.toIndex(lastDirection));
            } else {
              player.start(8 + DirectionUtil.toIndex(lastDirection));
            }
          }
        } else if (phase == 3) {
          player.start(24 + DirectionUtil.toIndex(lastDirection));
        } else if (actionState != 2) {
          if (form == 3 && isOnSolidTile()) {
            player.start(24 + DirectionUtil.toIndex(lastDirection));
          } else {
            player.start(DirectionUtil.toIndex(lastDirection));
          }
        }
      } else {
        player.start(DirectionUtil.toIndex(lastDirection));
      }
    }
    if (phase != 4 && phase != 5) {
      // The special move runs until the overlay animation ends. Then actors on screen are counted
      // for the award, and energy is spent.
      if (actionState == 5) {
        overlay.advance();
        if (!overlay.isAnimating()) {
          GameProgress.awardByCount(Actor.fellAllOnScreen());
          phase = 0;
          actionState = 0;
          energy = 0;
        }
      } else {
        // Targets are searched only while idle or aiming. States 1 and 2 play out their swing or
        // volley below.
        if (actionState == 0 || actionState == 3) {
          if (viewMode == 0) {
            // Melee: an actor is found in the body box. It can be struck only after attackDelay ms
            // have passed since the last attack, but enemy is set either way.
            if ((enemy =
                    Actor.findAt(
                        LevelManager.toWorldX(getPlayerLeft()),
                        LevelManager.toWorldY(getPlayerTop()),
                        halfExtent << 1,
                        halfExtent << 1,
                        player.getSequence()))
                != null
                && System.currentTimeMillis() - lastAttackTime > attackDelay) {
              // Outside form 11, a mode-0 enemy with no tile rules pending starts chasing instead
              // of being struck.
              if (form != 11 && enemy.mode == 0 && DirectionUtil.nextIndex() == 0) {
                enemy.startChase();
              } else {
                enemy.attacked = true;
                switch (form) {
                  case 0:
                    SoundPlayer.startPlayer(MainGameScreen.bigPunchSfx);
                    break;
                  case 7:
                    SoundPlayer.startPlayer(MainGameScreen.smallPunchSfx);
                    break;
                  default:
                    break;
                }
                // The strike waits for the state transition below, which starts the attack
                // sequence. Phase 2 stops movement during the swing.
                pendingState = 1;
                phase = 2;
              }
            } else if (enemy == null) {
              pendingState = 0;
            }
          } else if (viewMode == 1) {
            // The muzzle point becomes world coordinates for the hit searches.
            int muzzleScreenX = LevelManager.toWorldX(getMuzzleX());
            int muzzleScreenY = LevelManager.toWorldY(getMuzzleY());
            // Ranged: a target within reach fires (state 2) once attackDelay has passed. Failing
            // that, any actor on screen only turns the player toward it (state 3).
            if ((enemy =
                    Actor.findHit(
                        LevelManager.toWorldX(player.originX) - reach,
                        LevelManager.toWorldY(player.originY) - reach,
                        reach << 1,
                        reach << 1,
                        muzzleScreenX,
                        muzzleScreenY,
                        0))
                == null) {
              Actor nearby;
              if ((nearby =
                      Actor.findHit(
                          LevelManager.scrollX,
                          LevelManager.scrollY,
                          AppState.screenWidth,
                          AppState.screenHeight,
                          muzzleScreenX,
                          muzzleScreenY,
                          0))
                  == null) {
                pendingState = 0;
              } else {
                lastDirection =
                    DirectionUtil.classifyMove(
                        LevelManager.toWorldX(getPlayerLeft()),
                        LevelManager.toWorldY(getPlayerTop()),
                        nearby.posX,
                        nearby.posY);
                pendingState = 3;
              }
              updateMarker();
            } else {
              lastDirection =
                  DirectionUtil.classifyMove(
                      LevelManager.toWorldX(getPlayerLeft()),
                      LevelManager.toWorldY(getPlayerTop()),
                      enemy.posX,
                      enemy.posY);
              updateMarker();
              if (System.currentTimeMillis() - lastAttackTime > attackDelay) {
                pendingState = 2;
              }
            }
            // The marker turns to frame 58 when an actor overlaps a bullet-sized box centred on
            // it. Example: a 10x6 bullet frame tests the box from markerX - 5, markerY - 3.
            if (enemy == null) {
              markerFrame = 57;
            } else {
              byte frameDir = DirectionUtil.toIndex(lastDirection);
              int frameW = Bullet.getFrameWidth(weaponId, frameDir);
              int frameH = Bullet.getFrameHeight(weaponId, frameDir);
              Actor blocker;
              if ((blocker =
                      Actor.findAt(
                          LevelManager.toWorldX(markerX - (frameW >> 1)),
                          LevelManager.toWorldY(markerY - (frameH >> 1)),
                          frameW,
                          frameH,
                          0))
                  == null) {
                markerFrame = 57;
              } else {
                markerFrame = 58;
              }
            }
          }
        } else if (actionState == 1) {
          // Damage is dealt on each update where the shown glyph equals the sequence's frameB
          // point.
          if (frameSet.getPointX(player.getSequence(), frameB) == player.getGlyph()) {
            if (enemy != null) {
              enemy.takeHit(attackDamage, null);
            }
          }
          // The cooldown starts when the swing animation finishes, and the state returns to
          // aiming.
          if (!player.isAnimating()) {
            lastAttackTime = System.currentTimeMillis();
            pendingState = 3;
            phase = 0;
          }
        } else if (actionState == 2) {
          // Bullets leave on the glyph at point 2, the same point getMuzzleX/Y use. Flag 8 fires
          // three bullets, with the last argument 0, fixed(21) and its negation. Flag 2 fires two,
          // with plus and minus fixed(20). Otherwise one bullet fires with 0.
          if (frameSet.getPointX(player.getSequence(), 2) == player.getGlyph()) {
            if (GameProgress.isFlagSet(8)) {
              Bullet.spawn(
                  LevelManager.toWorldX(getSpriteX(player.getGlyph(), 0)),
                  LevelManager.toWorldY(getSpriteY(player.getGlyph(), 0)),
                  (byte) 0,
                  reach,
                  weaponId,
                  attackDamage,
                  (byte) 1,
                  lastDirection,
                  bulletSpeed,
                  (byte) -1,
                  FixedPoint.ZERO);
              Bullet.spawn(
                  LevelManager.toWorldX(getSpriteX(player.getGlyph(), 0)),
                  LevelManager.toWorldY(getSpriteY(player.getGlyph(), 0)),
                  (byte) 0,
                  reach,
                  weaponId,
                  attackDamage,
                  (byte) 1,
                  lastDirection,
                  bulletSpeed,
                  (byte) -1,
                  ResourceLoader.getFixed(21));
              Bullet.spawn(
                  LevelManager.toWorldX(getSpriteX(player.getGlyph(), 0)),
                  LevelManager.toWorldY(getSpriteY(player.getGlyph(), 0)),
                  (byte) 0,
                  reach,
                  weaponId,
                  attackDamage,
                  (byte) 1,
                  lastDirection,
                  bulletSpeed,
                  (byte) -1,
                  FixedPoint.product(ResourceLoader.getFixed(21), FixedPoint.MINUS_ONE));
            } else if (GameProgress.isFlagSet(2)) {
              Bullet.spawn(
                  LevelManager.toWorldX(getSpriteX(player.getGlyph(), 0)),
                  LevelManager.toWorldY(getSpriteY(player.getGlyph(), 0)),
                  (byte) 0,
                  reach,
                  weaponId,
                  attackDamage,
                  (byte) 1,
                  lastDirection,
                  bulletSpeed,
                  (byte) -1,
                  ResourceLoader.getFixed(20));
              Bullet.spawn(
                  LevelManager.toWorldX(getSpriteX(player.getGlyph(), 0)),
                  LevelManager.toWorldY(getSpriteY(player.getGlyph(), 0)),
                  (byte) 0,
                  reach,
                  weaponId,
                  attackDamage,
                  (byte) 1,
                  lastDirection,
                  bulletSpeed,
                  (byte) -1,
                  FixedPoint.product(ResourceLoader.getFixed(20), FixedPoint.MINUS_ONE));
            } else {
              Bullet.spawn(
                  LevelManager.toWorldX(getSpriteX(player.getGlyph(), 0)),
                  LevelManager.toWorldY(getSpriteY(player.getGlyph(), 0)),
                  (byte) 0,
                  reach,
                  weaponId,
                  attackDamage,
                  (byte) 1,
                  lastDirection,
                  bulletSpeed,
                  (byte) -1,
                  FixedPoint.ZERO);
            }
            // The volley ends here: cooldown restarts and the state returns to aiming.
            lastAttackTime = System.currentTimeMillis();
            pendingState = 3;
            phase = 0;
          }
        }
        // Only states 1, 2 and 5 restart the attack animation. Base 16, 32 in form 11, 40 inside
        // a solid tile in form 3, plus the facing frame.
        if (pendingState != actionState) {
          if ((actionState = pendingState) != 0
              && actionState != 3
              && actionState != 4) {
            if (form == 3 && isOnSolidTile()) {
              player.start(40 + DirectionUtil.toIndex(lastDirection));
            } else if (form == 11) {
              player.start(32 + DirectionUtil.toIndex(lastDirection));
            } else {
              player.start(16 + DirectionUtil.toIndex(lastDirection));
            }
          }
        }
      }
    }
    // Regeneration needs items enabled, flag 4, a level mode other than 1, no target and getInt(4)
    // ms since the last tick. Example: maximum 100, step 5, health 97 gives 102, which is clamped
    // to 100 and sets healthBar to 2.
    if (GameProgress.itemsEnabled && GameProgress.isFlagSet(4) && LevelManager.mode != 1
        && enemy == null
        && System.currentTimeMillis() - lastRegenTime > ResourceLoader.getInt(4)) {
      health.add(regenStep);
      if (health.isGreater(maxHealth)) {
        health.copyFrom(maxHealth);
      }
      FixedPoint.quotientInto(health, maxHealth, healthRatio);
      FixedPoint.sumInto(FixedPoint.ONE, healthRatio, healthBar);
      lastRegenTime = System.currentTimeMillis();
    }
    // While energy is below shieldMax the timer restarts every 450 ms. render draws the indicator
    // for the first 350 ms of each period, so it blinks. A start time of 0 draws it constantly.
    if (shieldActive == 1 && viewMode == 0) {
      if (energy < shieldMax
          && (shieldStartTime == 0L
              || System.currentTimeMillis() - shieldStartTime >= 450L)) {
        shieldStartTime = System.currentTimeMillis();
      }
      indicator.advance();
    }
  }

  /**
   * Draws nothing while the special overlay runs or in state 7. renderOverlay draws that screen
   * instead.
   */
  public static void render(Graphics graphics) {
    if (actionState == 5) {
      return;
    }
    if (GameScreen.state == 7) {
      return;
    }
    if (player != null && graphics != null) {
      // State 1 is the death sequence entered from applyHit. On a solid tile the message bubble
      // plays. Otherwise the player blinks on odd prompt steps, and when the prompt ends its frame
      // 2 is drawn.
      if (GameScreen.state == 1) {
        if (isOnSolidTile()) {
          if (message.isAnimating()) {
            message.paint(graphics, 20);
          }
        } else if (prompt.getSequence() == 1 && (prompt.getStep() & 1) == 1) {
          player.paint(graphics, 20);
        } else if (!prompt.isAnimating()) {
          prompt.sheet.drawAll(graphics, 2, prompt.originX, prompt.originY, 6);
        } else {
          prompt.paint(graphics, 3);
        }
      } else {
        // The impact sprite appears on either melee point glyph, and enemy.impactDrawn tells the
        // actor it was shown.
        if (actionState == 1) {
          if (frameSet.getPointX(player.getSequence(), frameA) == player.getGlyph()
              || frameSet.getPointX(player.getSequence(), frameB) == player.getGlyph()) {
            Bullet.sprites.drawFrame(
                graphics,
                8,
                getSpriteX(player.getGlyph(), 0),
                getSpriteY(player.getGlyph(), 0),
                3,
                0);
            if (enemy != null) {
              enemy.impactDrawn = true;
            }
          }
        } else if (form == 2 && actionState == 2) {
          if (frameSet.getPointX(player.getSequence(), 0) == player.getGlyph()) {
            Bullet.sprites.drawFrame(
                graphics,
                7,
                getSpriteX(player.getGlyph(), 0),
                getSpriteY(player.getGlyph(), 0),
                3,
                0);
          } else if (frameSet.getPointX(player.getSequence(), 1) == player.getGlyph()) {
            Bullet.sprites.drawFrame(
                graphics,
                8,
                getSpriteX(player.getGlyph(), 0),
                getSpriteY(player.getGlyph(), 0),
                3,
                0);
          }
        }
        player.paint(graphics, 20);
        // The aim marker is drawn only in ranged mode with setting 3 on, at the position
        // updateMarker computed.
        if (viewMode == 1 && GameProgress.getSetting((byte) 3) == 1) {
          GameScreen.pageBin.drawFrame(graphics, markerFrame, markerX, markerY, 3, 0);
        }
      }
      // The shield indicator follows the sprite origin. In form 11 it moves to the centre of the
      // current frame.
      if (shieldActive == 1 && viewMode == 0) {
        indicator.originX = player.originX;
        indicator.originY = player.originY;
        if (form == 11) {
          indicator.originX += frameSet.getMaxWidth(player.getGlyph()) >> 1;
          indicator.originY += frameSet.getMaxHeight(player.getGlyph()) >> 1;
        }
        if (shieldStartTime == 0L
            || System.currentTimeMillis() - shieldStartTime < 350L) {
          indicator.paint(graphics, 3);
        }
      }
      return;
    }
  }

  /**
   * Frames 8 and 9 draw the empty bar. Frames 10 and 11 draw the fill, clipped to a height that
   * grows with health.
   */
  public static void drawHealthBar(Graphics graphics, int x, int y) {
    if (barFrameHeight == null) {
      barFrameHeight = FixedPoint.of(GameScreen.pageBin.getFrameHeight(3));
    }
    GameScreen.pageBin.drawAll(graphics, 8, x, y, 20);
    GameScreen.pageBin.drawAll(graphics, 9, x, y, 20);
    // Example: a frame height of 40 and healthBar 1.5 give barLength 60, so the clip is frame 10's
    // cell offset plus 60 pixels.
    FixedPoint.productInto(barFrameHeight, healthBar, barLength);
    int clipH = GameScreen.pageBin.getCellDy(10, 0);
    // healthBar is 1 + health ratio, so the bar grows with health. A product in (0, 1] still adds
    // one pixel so a small remainder stays visible. The clip is restored to the full screen
    // afterwards.
    if (barLength.isGreater(FixedPoint.ZERO) && !barLength.isGreater(FixedPoint.ONE)) {
      clipH++;
    } else {
      clipH += barLength.toInt();
    }
    graphics.setClip(x, y, GameScreen.pageBin.getMaxWidth(6), clipH);
    GameScreen.pageBin.drawAll(graphics, 10, x, y, 20);
    GameScreen.pageBin.drawAll(graphics, 11, x, y, 20);
    graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
  }

  /**
   * Sets both fields together, so update sees no change and does not restart the attack animation.
   * Values outside 0 to 5 are ignored.
   */
  public static void setGameState(byte newState) {
    if (newState < 0 || newState >= 6) {
      return;
    }
    pendingState = newState;
    actionState = newState;
  }

  /**
   * True only in melee mode while the last update found an actor in the body box.
   */
  public static boolean isTargetLocked() {
    if (viewMode == 0 && enemy != null) {
      return true;
    }
    return false;
  }

  public static FixedPoint getHealthRatio() {
    return FixedPoint.quotient(health, maxHealth);
  }

  /**
   * invincible 1 ignores hits. An active shield in view mode 0 takes the damage out of energy
   * instead of health, divided by fixed(15) under flag 7. Emptying the energy drops the shield.
   */
  public static void applyHit(FixedPoint damage) {
    if (GameProgress.invincible == 1) {
      return;
    }
    if (shieldActive == 1 && viewMode == 0) {
      byte amount;
      // The cast keeps the low 8 bits of the whole part of the damage, so 300 becomes 44.
      int dmg = amount = (byte) damage.toInt();
      if (GameProgress.itemsEnabled && GameProgress.isFlagSet(7)) {
        dmg = FixedPoint.quotient(FixedPoint.of(amount), ResourceLoader.getFixed(15)).toInt();
      }
      if ((energy -= dmg) <= 0) {
        energy = 0;
        shieldActive = 0;
      }
      return;
    }
    // State 5 records that the boss fight took a hit before health changes.
    if (GameScreen.state == 5) {
      GameProgress.bossHit = true;
    }
    GameProgress.resetStreak();
    // Health loses the full fixed-point damage. Only the energy gain below uses the truncated
    // byte.
    health.subtractAssign(damage);
    healthBar = FixedPoint.sum(FixedPoint.ONE, FixedPoint.quotient(health, maxHealth));
    byte amount;
    int dmg = amount = (byte) damage.toInt();
    // Energy gain is scaled by fixed(15) under flag 15 or by fixed(14) under flag 5, then doubled.
    // Example: damage 10 with neither flag adds 20 energy.
    if (GameProgress.itemsEnabled) {
      if (GameProgress.isFlagSet(15)) {
        dmg =
            FixedPoint.product(FixedPoint.of(amount), ResourceLoader.getFixed(15)).toInt();
      } else if (GameProgress.isFlagSet(5)) {
        dmg =
            FixedPoint.product(FixedPoint.of(amount), ResourceLoader.getFixed(14)).toInt();
      }
    }
    // Reaching the cap clamps energy. With flag 1 or 7 it also raises the shield, with start time
    // 0 so the indicator shows at once.
    if ((energy += dmg << 1) >= maxEnergy) {
      if (GameProgress.isFlagSet(1) || GameProgress.isFlagSet(7)) {
        shieldActive = 1;
        shieldStartTime = 0L;
      }
      energy = maxEnergy;
    }
    // Mode 2 and a 100 ms vibration signal the hit. Setting 0 is passed through to
    // SoundPlayer.vibrate.
    GameScreen.setMode((byte) 2);
    SoundPlayer.vibrate(100, AppState.display, GameProgress.getSetting((byte) 0));
    // Death switches the screen to state 1 and notifies GameProgress. render and startDeath read
    // the playerDead flag.
    if (isDead()) {
      GameScreen.changeState((byte) 1);
      GameProgress.onRetry();
      GameScreen.playerDead = true;
    }
  }

  /**
   * True when health is zero or negative.
   */
  public static boolean isDead() {
    if (!FixedPoint.isNegative(health) && !health.isEqual(FixedPoint.ZERO)) {
      return false;
    }
    return true;
  }

  public static void kill() {
    // Goes through applyHit, so invincibility or an active melee-mode shield leaves health
    // untouched.
    applyHit(maxHealth);
  }

  public static void refillHealth() {
    health.copyFrom(maxHealth);
    // 1 plus the full health ratio, as applyHit and tryUseItem set it
    healthBar.copyFrom(FixedPoint.TWO);
  }

  /**
   * Returns false and changes nothing for items other than 0 and 1. Item 0 heals 40 percent, or
   * fully under flag 17. Example: maximum 100 and health 80 gives 120, clamped to 100.
   */
  public static boolean tryUseItem(int item) {
    if (item != 1 && item != 0) {
      return false;
    }
    if (item != 1 && !GameProgress.isFlagSet(17)) {
      if (item == 0) {
        health.add(FixedPoint.product(maxHealth, healFraction));
        if (health.isGreater(maxHealth)) {
          health.copyFrom(maxHealth);
        }
        GameProgress.addScore(ResourceLoader.getInt(7));
      }
    } else {
      health.copyFrom(maxHealth);
      GameProgress.addScore(ResourceLoader.getInt(8));
    }
    healthBar = FixedPoint.sum(FixedPoint.ONE, FixedPoint.quotient(health, maxHealth));
    // Mode 1 and a vibration confirm the item, as mode 2 does for hits.
    GameScreen.setMode((byte) 1);
    SoundPlayer.vibrate(100, AppState.display, GameProgress.getSetting((byte) 0));
    return true;
  }

  /**
   * Computes the screen position of the aim marker. For straight facings one axis comes from the
   * muzzle and the other from the target centre, or from reach without a target. Diagonals use one
   * distance on both axes.
   */
  public static void updateMarker() {
    if (viewMode != 1) {
      return;
    }
    int enemyX = 0;
    int enemyY = 0;
    // The target centre comes from its sprite template: the first cell's offset plus half its
    // size, in world pixels. The scroll is subtracted below to reach the screen.
    if (enemy != null && enemy.spriteSlot >= 0 && enemy.spriteSlot < Actor.spriteTemplates.length) {
      TileMap template = Actor.spriteTemplates[enemy.spriteSlot];
      enemyX = enemy.posX + (template.getCellDx(0, 0) + (template.getCellWidth(0, 0) >> 1));
      enemyY = enemy.posY + (template.getCellDy(0, 0) + (template.getCellHeight(0, 0) >> 1));
    }
    byte dir = DirectionUtil.toIndex(lastDirection);
    int markerW;
    int markerH;
    switch (lastDirection) {
      case 1:
        markerX = (short) getMuzzleX();
        markerY =
            (short)
                (enemy == null ? player.originY - reach : enemyY - LevelManager.scrollY);
        markerW = Bullet.getFrameWidth(weaponId, dir);
        markerH = Bullet.getFrameHeight(weaponId, dir);
        break;
      case 2:
        markerX =
            (short)
                (enemy == null ? player.originX + reach : enemyX - LevelManager.scrollX);
        markerY = (short) getMuzzleY();
        markerW = Bullet.getFrameWidth(weaponId, dir);
        markerH = Bullet.getFrameHeight(weaponId, dir);
        break;
      case 4:
        markerX = (short) getMuzzleX();
        markerY =
            (short)
                (enemy == null ? player.originY + reach : enemyY - LevelManager.scrollY);
        markerW = Bullet.getFrameWidth(weaponId, dir);
        markerH = Bullet.getFrameHeight(weaponId, dir);
        break;
      case 8:
        markerX =
            (short)
                (enemy == null ? player.originX - reach : enemyX - LevelManager.scrollX);
        markerY = (short) getMuzzleY();
        markerW = Bullet.getFrameWidth(weaponId, dir);
        markerH = Bullet.getFrameHeight(weaponId, dir);
        break;
      // Diagonal: the distance is the smaller gap. Example: muzzle (100, 200) and target (160,
      // 120) give dx 60, dy 80, so 60; facing up and not left puts the marker at (160, 140).
      default:
        {
          markerW = GameScreen.pageBin.getFrameWidth(57);
          markerH = GameScreen.pageBin.getFrameHeight(57);
          int dist;
          if (enemy == null) {
            dist = reach;
          } else {
            int dx = Math.abs(getMuzzleX() - (enemyX - LevelManager.scrollX));
            int dy = Math.abs(getMuzzleY() - (enemyY - LevelManager.scrollY));
            dist = dx < dy ? dx : dy;
          }
          if (DirectionUtil.isUp(lastDirection)) {
            markerY = (short) (getMuzzleY() - dist);
          } else {
            markerY = (short) (getMuzzleY() + dist);
          }
          if (DirectionUtil.isLeft(lastDirection)) {
            markerX = (short) (getMuzzleX() - dist);
            break;
          }
          markerX = (short) (getMuzzleX() + dist);
          break;
        }
    }
    // The marker is clamped so its whole frame stays on screen. Example: a 16-pixel marker keeps
    // markerX between 8 and screenWidth - 8.
    if (markerX < markerW >> 1) {
      markerX = (short) (markerW >> 1);
    } else if (markerX > AppState.screenWidth - (markerW >> 1)) {
      markerX = (short) (AppState.screenWidth - (markerW >> 1));
    }
    if (markerY < markerH >> 1) {
      markerY = (short) (markerH >> 1);
      return;
    }
    if (markerY > AppState.screenHeight - (markerH >> 1)) {
      markerY = (short) (AppState.screenHeight - (markerH >> 1));
    }
  }

  public static byte getViewMode() {
    return viewMode;
  }

  /**
   * Maps zone state 0 to 3 onto a scrollBounds region and a direction bit for the exit.
   * slideDistance is set only when the player starts outside that region, so an earlier value is
   * otherwise left in place.
   */
  public static void setExitSide(int side) {
    // Example for case 0: scrollBounds[1] of 80 with the player at y 50 gives slideDistance 30,
    // which update then slides toward the edge.
    switch (side) {
      case 0:
        exitIndex = 0;
        if (player.originY < scrollBounds[exitIndex + 1]) {
          slideDistance = (short) (scrollBounds[exitIndex + 1] - player.originY);
        }
        exitSide = 1;
        return;
      case 1:
        exitIndex = 4;
        if (player.originY > scrollBounds[exitIndex + 1]) {
          slideDistance = (short) (player.originY - scrollBounds[exitIndex + 3]);
        }
        exitSide = 4;
        return;
      case 2:
        exitIndex = 12;
        if (player.originX > scrollBounds[exitIndex + 1]) {
          slideDistance = (short) (player.originX - scrollBounds[exitIndex + 2]);
        }
        exitSide = 2;
        return;
      case 3:
        exitIndex = 8;
        if (player.originX < scrollBounds[exitIndex]) {
          slideDistance = (short) (scrollBounds[exitIndex] - player.originX);
        }
        exitSide = 8;
        break;
      default:
        break;
    }
  }

  /**
   * The camera moves by the negation of the change applied to posX/posY. Values other than 1, 2, 4
   * and 8 only re-sync the sprite origin.
   */
  public static void moveInDirection(int dirBits, FixedPoint amount) {
    if (dirBits == 1) {
      LevelManager.moveCamera(
          FixedPoint.ZERO,
          FixedPoint.product(FixedPoint.MINUS_ONE, amount),
          AppState.screenWidth,
          AppState.screenHeight);
      posY.add(amount);
    } else if (dirBits == 4) {
      LevelManager.moveCamera(FixedPoint.ZERO, amount, AppState.screenWidth, AppState.screenHeight);
      posY.subtractAssign(amount);
    } else if (dirBits == 2) {
      LevelManager.moveCamera(amount, FixedPoint.ZERO, AppState.screenWidth, AppState.screenHeight);
      posX.subtractAssign(amount);
    } else if (dirBits == 8) {
      LevelManager.moveCamera(
          FixedPoint.product(FixedPoint.MINUS_ONE, amount),
          FixedPoint.ZERO,
          AppState.screenWidth,
          AppState.screenHeight);
      posX.add(amount);
    }
    player.originX = (short) posX.toInt();
    player.originY = (short) posY.toInt();
  }

  /**
   * Values outside 0 to 6 are ignored. Phase 2 also shows the idle frame and sets actionState 4.
   * On the next update actionState takes pendingState's value unless the two already match.
   */
  public static void setPhase(byte newPhase) {
    if (newPhase < 0 || newPhase >= 7) {
      return;
    }
    phase = newPhase;
    switch (newPhase) {
      case 2:
        actionState = 4;
        player.start(DirectionUtil.toIndex(lastDirection));
        break;
      default:
        break;
    }
  }

  /**
   * Level 1 looks for corner tile 6 in an 82-pixel square centred on posX/posY. Level 3 accepts
   * any non-zero corner tile in the body box. Every other level reports false.
   */
  private static boolean isNearTarget() {
    switch (LevelManager.levelId) {
      case 1:
        {
          int corner;
          if ((corner =
                  LevelManager.cornerTile(
                      LevelManager.toWorldX(posX.toInt() - 41),
                      LevelManager.toWorldY(posY.toInt() - 41),
                      82,
                      82))
              == 6) {
            return true;
          }
          return false;
        }
      case 3:
        {
          int corner;
          if ((corner =
                  LevelManager.cornerTile(
                      LevelManager.toWorldX(getPlayerLeft()),
                      LevelManager.toWorldY(getPlayerTop()),
                      halfExtent << 1,
                      halfExtent << 1))
              != 0) {
            return true;
          }
          return false;
        }
      default:
        return false;
    }
  }

  /**
   * Checks the position just moved to. Returns true when the move was undone or the player landed
   * on a solid tile. Checks run in a fixed order: tiles, the zone, the GameProgress rectangle,
   * then the level-5 band, then isOnSolidTile. The first three restore both saved coordinates
   * together.
   */
  private static boolean resolveMove() {
    boolean tileBlocked;
    if (form == 11) {
      tileBlocked =
          LevelManager.isBlocked(
              LevelManager.toWorldX(getPlayerLeft()),
              LevelManager.toWorldY(getPlayerTop()),
              halfExtent << 1,
              halfExtent << 1);
    } else {
      // Form 11 uses the body box. Every other form uses a square of spriteSize(form) around
      // the centre.
      byte size = spriteSize(form);
      // A true result from isBlocked counts as blocked here, the same reading checkCollision gives
      // it.
      tileBlocked =
          LevelManager.isBlocked(
              LevelManager.toWorldX(posX.toInt() - size),
              LevelManager.toWorldY(posY.toInt() - size),
              size << 1,
              size << 1);
    }
    boolean nearTarget;
    // Form 4 replaces the plain corner-tile test with isNearTarget. That function only reports
    // anything for levelIds 1 and 3.
    if (form == 4) {
      nearTarget = isNearTarget();
    } else {
      nearTarget =
          LevelManager.cornerTile(
                  LevelManager.toWorldX(getPlayerLeft()),
                  LevelManager.toWorldY(getPlayerTop()),
                  halfExtent << 1,
                  halfExtent << 1)
              != 0;
    }
    // A non-operand-skipping OR is used, so Zone.classify below runs and may show its message even
    // when the step is already blocked.
    boolean anyBlock = tileBlocked | nearTarget;
    byte zoneState;
    // A non-zero zone state both shows that zone's message and blocks the step.
    if ((zoneState =
            Zone.classify(
                LevelManager.toWorldX(posX.toInt()), LevelManager.toWorldY(posY.toInt())))
        != 0) {
      GameScreen.showMessage(true, zoneState);
    }
    boolean result = anyBlock | zoneState != 0;
    // Until flag 0 is set, the rectangle built from the GameProgress barrier* fields also blocks
    // movement.
    if (!GameProgress.isFlagSet(0)) {
      result |=
          LevelManager.rectOverlap(
              LevelManager.toWorldX(getPlayerLeft()),
              LevelManager.toWorldY(getPlayerTop()),
              halfExtent << 1,
              halfExtent << 1,
              GameProgress.barrierX,
              GameProgress.barrierY,
              GameProgress.barrierWidth,
              1);
    }
    if (result) {
      posX.copyFrom(savedX);
      posY.copyFrom(savedY);
      return true;
    }
    int bossScreenY;
    // In level 5, with no dialog open, the centre must stay strictly between bossTop and bossTop
    // + bossRange in world Y. Otherwise the step is undone.
    if (GameScreen.state == 5
        && !Actor.isDialogOpen()
        && ((bossScreenY = LevelManager.toWorldY(posY.toInt())) > bossTop
                && bossScreenY < bossTop + bossRange
            ? 0
            : 1) != 0) {
      posX.copyFrom(savedX);
      posY.copyFrom(savedY);
      return true;
    }
    // isOnSolidTile has already restored the position when it reports true without noSnap. With
    // noSnap the step stands and false is returned.
    if (isOnSolidTile() && !noSnap) {
      return true;
    }
    return false;
  }

  /**
   * Has a side effect. When the probe hits a solid tile and noSnap is false, posX and posY go back
   * to savedX and savedY. Any caller, including checkCollision, render and startDeath, can
   * therefore move the player. In form 11 the four corners of the body box are probed. Other
   * forms probe only the centre point, and there the result is true even when noSnap leaves the
   * position alone.
   */
  private static boolean isOnSolidTile() {
    if (form == 11) {
      int left = LevelManager.toWorldX(getPlayerLeft());
      int top = LevelManager.toWorldY(getPlayerTop());
      int extentX = halfExtent << 1;
      int extentY = halfExtent << 1;
      // Corners are probed top-left, top-right, bottom-right, then bottom-left, and the first
      // solid one wins. With noSnap set, form 11 reports false even on solid ground.
      if (LevelManager.isSolidAt(left, top) && !noSnap) {
        posX.copyFrom(savedX);
        posY.copyFrom(savedY);
        return true;
      }
      if (LevelManager.isSolidAt(left + extentX, top) && !noSnap) {
        posX.copyFrom(savedX);
        posY.copyFrom(savedY);
        return true;
      }
      if (LevelManager.isSolidAt(left + extentX, top + extentY) && !noSnap) {
        posX.copyFrom(savedX);
        posY.copyFrom(savedY);
        return true;
      }
      if (LevelManager.isSolidAt(left, top + extentY) && !noSnap) {
        posX.copyFrom(savedX);
        posY.copyFrom(savedY);
        return true;
      }
    } else if (LevelManager.isSolidAt(LevelManager.toWorldX(posX.toInt()),
        LevelManager.toWorldY(posY.toInt()))) {
      if (!noSnap) {
        posX.copyFrom(savedX);
        posY.copyFrom(savedY);
      }
      return true;
    }
    return false;
  }

  /**
   * Applies scrolling and screen-edge rules after a move. The whole body is skipped in two cases:
   * a horizontal zone state (2 or 3) when the X step was already resolved, or a vertical zone
   * state (0 or 1) when the Y step was. Leaving the active scrollBounds region scrolls the view by
   * one step and puts the player back, so the on-screen position stays fixed while the view moves.
   * The side named by exitIndex never scrolls this way.
   */
  private static void slideAlongWall(byte dir, boolean yResolved, boolean xResolved) {
    // Example of an edge test: region x 60 and width 120 give a right limit of 180. With
    // halfExtent 16, a centre moved to 166 puts the right edge at 182, so the view scrolls.
    if (Zone.getState() != 2 && Zone.getState() != 3 || !xResolved) {
      if (Zone.getState() != 0 && Zone.getState() != 1 || !yResolved) {
        int left = getPlayerLeft();
        int size = halfExtent << 1;
        // Moving left past the region scrolls the view by backStep when the left side is not the
        // exit. In zone 3 this records minY and pulls minX down to the view centre. At the exit
        // side, zone 2 may scroll only while minX is still left of the view. Otherwise message 0
        // is shown and the step undone.
        if (DirectionUtil.isLeft(dir)) {
          if (left < scrollBounds[exitIndex]) {
            if (exitIndex != 12
                && LevelManager.moveCamera(
                    backStep, FixedPoint.ZERO, AppState.screenWidth, AppState.screenHeight)) {
              posX.copyFrom(savedX);
              if (Zone.getState() == 3) {
                minY = (short) LevelManager.scrollY;
                if (LevelManager.scrollX + (AppState.screenWidth >> 1) < minX) {
                  minX = (short) (LevelManager.scrollX + (AppState.screenWidth >> 1));
                }
              }
            } else if (Zone.getState() == 2) {
              if (minX < LevelManager.scrollX
                  && LevelManager.moveCamera(
                  backStep, FixedPoint.ZERO, AppState.screenWidth, AppState.screenHeight)) {
                posX.copyFrom(savedX);
              } else {
                posX.copyFrom(savedX);
                GameScreen.showMessage(true, (byte) 0);
              }
            } else if (getPlayerLeft() < 0) {
              posX.copyFrom(savedX);
            }
          }
        } else if (DirectionUtil.isRight(dir)
            && left + size > scrollBounds[exitIndex] + scrollBounds[exitIndex + 2]) {
          if (exitIndex != 8
              && LevelManager.moveCamera(
                  forwardStep, FixedPoint.ZERO, AppState.screenWidth, AppState.screenHeight)) {
            posX.copyFrom(savedX);
            if (Zone.getState() == 2) {
              minY = (short) LevelManager.scrollY;
              if (LevelManager.scrollX - (AppState.screenWidth >> 1) > minX) {
                minX = (short) (LevelManager.scrollX - (AppState.screenWidth >> 1));
              }
            }
          } else if (Zone.getState() == 3) {
            if (minX > LevelManager.scrollX
                && LevelManager.moveCamera(
                forwardStep, FixedPoint.ZERO, AppState.screenWidth, AppState.screenHeight)) {
              posX.copyFrom(savedX);
            } else {
              posX.copyFrom(savedX);
              GameScreen.showMessage(true, (byte) 0);
            }
          } else if (getPlayerLeft() + (halfExtent << 1) > AppState.screenWidth) {
            posX.copyFrom(savedX);
          }
        }
        // The vertical pass repeats the pattern with the top edge: exit index 4 blocks scrolling
        // up and 0 blocks scrolling down. Zones 0 and 1 keep minY and minX.
        int top = getPlayerTop();
        int extent = halfExtent << 1;
        if (DirectionUtil.isUp(dir)) {
          if (top < scrollBounds[exitIndex + 1]) {
            if (exitIndex != 4
                && LevelManager.moveCamera(
                    FixedPoint.ZERO, backStep, AppState.screenWidth, AppState.screenHeight)) {
              posY.copyFrom(savedY);
              if (Zone.getState() == 0) {
                minX = (short) LevelManager.scrollX;
                if (LevelManager.scrollY + (AppState.screenHeight >> 1) < minY) {
                  minY = (short) (LevelManager.scrollY + (AppState.screenHeight >> 1));
                }
              }
            } else {
              if (Zone.getState() == 1) {
                if (minY < LevelManager.scrollY
                    && LevelManager.moveCamera(
                    FixedPoint.ZERO, backStep, AppState.screenWidth, AppState.screenHeight)) {
                  posY.copyFrom(savedY);
                  return;
                }
                posY.copyFrom(savedY);
                GameScreen.showMessage(true, (byte) 0);
                return;
              }
              if (getPlayerTop() < 0) {
                posY.copyFrom(savedY);
                return;
              }
            }
          }
        } else if (DirectionUtil.isDown(dir)
            && top + extent > scrollBounds[exitIndex + 1] + scrollBounds[exitIndex + 3]) {
          if (exitIndex != 0
              && LevelManager.moveCamera(
                  FixedPoint.ZERO, forwardStep, AppState.screenWidth, AppState.screenHeight)) {
            posY.copyFrom(savedY);
            if (Zone.getState() == 1) {
              minX = (short) LevelManager.scrollX;
              if (LevelManager.scrollY - (AppState.screenHeight >> 1) > minY) {
                minY = (short) (LevelManager.scrollY - (AppState.screenHeight >> 1));
                return;
              }
            }
          } else {
            if (Zone.getState() == 0) {
              if (minY > LevelManager.scrollY
                  && LevelManager.moveCamera(
                  FixedPoint.ZERO, forwardStep, AppState.screenWidth, AppState.screenHeight)) {
                posY.copyFrom(savedY);
                return;
              }
              posY.copyFrom(savedY);
              GameScreen.showMessage(true, (byte) 0);
              return;
            }
            if (getPlayerTop() + (halfExtent << 1) > AppState.screenHeight) {
              posY.copyFrom(savedY);
            }
          }
        }
      }
    }
  }

  /**
   * Places the player at the zone's first offset and faces the zone's exit direction. minX/minY
   * are reset to the current scroll. setExitSide runs last because it reads the new sprite origin.
   */
  public static void initRoom() {
    setPositions(FixedPoint.of(Zone.getOffsetX(0)), FixedPoint.of(Zone.getOffsetY(0)));
    switch (Zone.getState()) {
      case 0:
        lastDirection = 1;
        direction = 1;
        break;
      case 1:
        lastDirection = 4;
        direction = 4;
        break;
      case 2:
        lastDirection = 2;
        direction = 2;
        break;
      case 3:
        lastDirection = 8;
        direction = 8;
        break;
      default:
        break;
    }
    minX = (short) LevelManager.scrollX;
    minY = (short) LevelManager.scrollY;
    player.start(DirectionUtil.toIndex(direction));
    setExitSide(Zone.getState());
  }

  /**
   * The passed objects themselves become posX/posY, so later steps mutate them in place.
   */
  public static void setPositions(FixedPoint newX, FixedPoint newY) {
    posX = newX;
    posY = newY;
    player.originX = (short) posX.toInt();
    player.originY = (short) posY.toInt();
  }

  /**
   * Pushes the player one step in direction 4 without resolveMove. Only the screen-edge and
   * scrolling rules of slideAlongWall apply. The argument is ignored.
   */
  public static void retreat(byte unused) {
    savedY.copyFrom(posY);
    savedX.copyFrom(posX);
    posY.add(forwardStep);
    slideAlongWall((byte) 4, false, false);
    player.originX = (short) posX.toInt();
    player.originY = (short) posY.toInt();
  }

  /**
   * Form 11 uses a fixed 28-pixel box centred in the current frame. Example: frame width 40 gives
   * posX + 6. A missing position gives 0.
   */
  public static int getPlayerLeft() {
    if (posX == null) {
      return 0;
    }
    if (form == 11) {
      return posX.toInt() + ((frameSet.getMaxWidth(player.getGlyph()) >> 1) - 14);
    }
    return posX.toInt() - halfExtent;
  }

  /**
   * Mirror of getPlayerLeft. Example: posY 100 with halfExtent 16 gives 84.
   */
  public static int getPlayerTop() {
    if (posY == null) {
      return 0;
    }
    if (form == 11) {
      return posY.toInt() + ((frameSet.getMaxHeight(player.getGlyph()) >> 1) - 14);
    }
    return posY.toInt() - halfExtent;
  }

  /**
   * The body box is square, so width and height are both 2 * halfExtent.
   */
  public static int getBodyWidth() {
    return halfExtent << 1;
  }

  public static int getBodyHeight() {
    return halfExtent << 1;
  }

  /**
   * Screen position of a glyph's first cell relative to the sprite origin. The second parameter is
   * ignored.
   */
  private static int getSpriteX(int glyph, int unused) {
    return player.originX + frameSet.getCellDx(glyph, 0);
  }

  private static int getSpriteY(int glyph, int unused) {
    return player.originY + frameSet.getCellDy(glyph, 0);
  }

  /**
   * Compares a world rectangle with the player's body box, also converted to world coordinates.
   */
  public static boolean overlaps(int x, int y, int w, int h) {
    return LevelManager.rectOverlap(
        x,
        y,
        w,
        h,
        LevelManager.toWorldX(getPlayerLeft()),
        LevelManager.toWorldY(getPlayerTop()),
        halfExtent << 1,
        halfExtent << 1);
  }

  /**
   * The muzzle is the first cell of the glyph at point 2 of the attack sequence for the current
   * facing, the same glyph on which bullets are spawned.
   */
  private static int getMuzzleX() {
    return player.originX
        + frameSet.getCellDx(
            frameSet.getPointX(16 + DirectionUtil.toIndex(lastDirection), 2), 0);
  }

  private static int getMuzzleY() {
    return player.originY
        + frameSet.getCellDy(
            frameSet.getPointX(16 + DirectionUtil.toIndex(lastDirection), 2), 0);
  }

  /**
   * A textId of -1 picks a random message from resourceIds; otherwise textId is the string id and
   * variant is stored as the index. No score is added while playerDead.
   */
  public static void startDeath(int textId, int variant) {
    // Any playing track is stopped before the death music starts.
    SoundPlayer.pause();
    SoundPlayer.play(null);
    SoundPlayer.play(MainGameScreen.deathMusic);
    // Animations start only while playerDead is false. The solid-tile case plays the message
    // bubble where the player stands, and otherwise prompt sequence 1 plays, which render uses to
    // blink the player.
    if (!GameScreen.playerDead) {
      if (isOnSolidTile()) {
        message.start(0);
        message.originX = player.originX;
        message.originY = player.originY;
      } else {
        player.start(0);
        prompt.start(1);
        prompt.originX = player.originX;
        prompt.originY = player.originY;
      }
    }
    if (textId == -1) {
      // Example: nextInt returning -7 gives 7 % 3 = 1, so the text with id 111 is shown.
      messageIndex =
          (byte)
              (Math.abs(GameUtil.random.nextInt()) % resourceIds.length);
      messageChars = MainGameScreen.stringTable.getText(resourceIds[messageIndex]);
    } else {
      messageChars = MainGameScreen.stringTable.getText(textId);
      messageIndex = (byte) variant;
    }
    // The text is wrapped to the screen width minus both insets and the border, and the dialog
    // width starts again from 0.
    DialogBox.contentWidth = 0;
    MainGameScreen.textFont.wrap(
        messageChars, AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
    if (!GameScreen.playerDead) {
      GameProgress.addScore(ResourceLoader.getInt(12));
    }
  }

  /**
   * Plays the prompt to its end and then holds its sequence 0, then lets the message bubble
   * finish, then shows the text until the key is pressed. That press ends any warp, reloads the
   * current level, places the player, refills health and resumes play.
   */
  public static void tickTransition() {
    if (prompt.isAnimating()) {
      prompt.advance();
      if (!prompt.isAnimating() && prompt.getSequence() == 1) {
        prompt.start(0);
        return;
      }
    } else {
      if (message.isAnimating()) {
        message.advance();
        return;
      }
      MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
      if (GameUtil.isKeyDown(196640)) {
        endWarp(true);
        GameUtil.clearKeys();
        holdStartTime = 0L;
        LevelManager.loadLevel(
            LevelManager.levelId,
            LevelManager.stageId,
            AppState.midlet,
            AppState.screenWidth,
            AppState.screenHeight,
            true);
        // initRoom runs after the reload, reading the Zone offsets and scroll position it places
        // the player from.
        initRoom();
        actionState = 0;
        refillHealth();
        GameScreen.changeState((byte) 0);
        SoundPlayer.play(MainGameScreen.actionMusic);
        GameProgress.itemsEnabled = true;
        System.gc();
        Thread.yield();
      }
      // The text is advanced with the current key state before the key is released.
      LevelManager.showText(messageChars, GameUtil.isKeyDown(196640));
      GameUtil.releaseKey(196640);
    }
  }

  /**
   * The clip starts lower as energy falls. Example: maxEnergy 30 and energy 10 start it 20 pixels
   * below the bar top, plus 2 more while not full. The second page is drawn only when full.
   */
  public static void drawEnergyBar(Graphics graphics, int y) {
    int barY =
        maxEnergy
            - energy
            + (y - GameScreen.pageBin.getMaxHeight(5) - GameScreen.rowOffsets[2]);
    graphics.setClip(
        GameScreen.columnOffsets[1],
        energy == maxEnergy ? barY : barY + 2,
        maxEnergy,
        maxEnergy);
    GameScreen.paintPage(
        graphics,
        GameScreen.pageOverlay,
        GameScreen.columnOffsets[1],
        y - GameScreen.pageBin.getMaxHeight(5) - GameScreen.rowOffsets[2],
        0,
        4);
    if (energy == maxEnergy) {
      GameScreen.paintPage(
          graphics,
          GameScreen.pageOverlay,
          GameScreen.columnOffsets[1],
          y - GameScreen.pageBin.getMaxHeight(5) - GameScreen.rowOffsets[2],
          4,
          4);
    }
    graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
  }

  /**
   * Requires full energy and the key held for more than getInt(13) ms. The first held call only
   * records the start time, and a release resets it.
   */
  public static boolean checkHoldComplete() {
    if (energy < maxEnergy) {
      return false;
    }
    if (!GameUtil.isKeyDown(65568)) {
      holdStartTime = 0L;
      return false;
    }
    if (holdStartTime <= 0L) {
      holdStartTime = System.currentTimeMillis();
      return false;
    }
    // Success drops the shield and centres the overlay at 57.5 percent of screen height (184 on a
    // 320-pixel screen). Phase 2 and state 5 then hand control to the overlay branch of update.
    if (System.currentTimeMillis() - holdStartTime > ResourceLoader.getInt(13)) {
      shieldActive = 0;
      overlay.originX = (short) (AppState.screenWidth >> 1);
      if (overlayY == null) {
        overlayY =
            FixedPoint.product(FixedPoint.parse("0.575"), AppState.screenHeightFixed);
      }
      overlay.originY = (short) overlayY.toInt();
      overlay.start(0);
      phase = 2;
      actionState = 5;
      GameUtil.releaseKey(65568);
      holdStartTime = 0L;
      return true;
    }
    return false;
  }

  public static void renderOverlay(Graphics graphics) {
    int step;
    // Even steps below 13 draw the player's glyph from point 0 of sequence 4 at the overlay
    // origin. Odd steps below 13 paint only the overlay.
    if ((step = overlay.getStep()) < 13 && (step & 1) == 0) {
      int glyph = player.sheet.getPointX(4, 0);
      player.sheet.drawAll(graphics, glyph, overlay.originX, overlay.originY, 20);
      return;
    }
    // Step 18 fills the whole screen with one colour and draws nothing else.
    if (step == 18) {
      graphics.setColor(16441724);
      graphics.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
      return;
    }
    // From step 13 on, the overlay frame is painted and some steps add extra frames from its
    // sheet. Step 15 and steps past 20 add none.
    overlay.paint(graphics, 20);
    switch (step) {
      case 13:
        overlay.sheet.drawAll(graphics, 4, overlay.originX, overlay.originY, 20);
        return;
      case 14:
      case 16:
        overlay.sheet.drawAll(graphics, 6, overlay.originX, overlay.originY, 20);
        return;
      case 15:
      default:
        return;
      case 17:
        overlay.sheet.drawAll(graphics, 9, overlay.originX, overlay.originY, 20);
        return;
      case 19:
        overlay.sheet.drawAll(graphics, 3, overlay.originX, overlay.originY, 20);
        overlay.sheet.drawAll(graphics, 4, overlay.originX, overlay.originY, 20);
        overlay.sheet.drawAll(graphics, 11, overlay.originX, overlay.originY, 20);
        return;
      case 20:
        overlay.sheet.drawAll(graphics, 3, overlay.originX, overlay.originY, 20);
        overlay.sheet.drawAll(graphics, 4, overlay.originX, overlay.originY, 20);
        overlay.sheet.drawAll(graphics, 13, overlay.originX, overlay.originY, 20);
        break;
    }
  }

  /**
   * The sheet's minimum cell offset for the current glyph is subtracted from top before
   * resolveMove compares the centre against the band.
   */
  public static void setBossBand(int top, int height) {
    bossTop = (short) (top - player.sheet.getMinDy(player.getGlyph()));
    bossRange = (short) height;
  }

  /**
   * Screen height minus the centre y and the tallest cell of the current glyph.
   */
  public static int getDistanceToFloor() {
    return AppState.screenHeight - posY.toInt() - player.sheet.getMaxHeight(player.getGlyph());
  }

  /**
   * Only form 9 can warp. The sheet is swapped before setForm(11) so that setForm skips
   * releasing it and frameSet picks up the tile set. A missing tile set restores the old sheet and
   * changes nothing.
   */
  public static boolean tryWarp(int tile, int x, int y) {
    if (form != 9) {
      return false;
    }
    // The sprite stops before its sheet is swapped, and the form-9 sheet is kept for endWarp.
    player.stop();
    savedFrameSet = frameSet;
    player.sheet = LevelManager.tileSets[15];
    if (player.sheet == null) {
      player.sheet = savedFrameSet;
      return false;
    }
    // setForm(11) runs between the stored tile and coordinates. It keeps the swapped sheet and
    // resets the attack and movement state.
    spawnTile = (short) tile;
    setForm((byte) 11);
    spawnX = (short) x;
    spawnY = (short) y;
    player.originX = (short) (spawnX - LevelManager.scrollX);
    player.originY = (short) (spawnY - LevelManager.scrollY);
    // The world spawn point becomes screen coordinates for both the sprite origin and posX/posY.
    posX.setValue(player.originX);
    posY.setValue(player.originY);
    // Counts one use against the current pak index.
    GameProgress.incrementUsed(LevelManager.pakIndex);
    inputState = 0;
    warping = true;
    return true;
  }

  /**
   * Outside form 11 this only commits a pending spawn and clears warping. Inside, committing puts
   * the entity back at its spawn; cancelling leaves it where the player stands. The old sheet must
   * be restored before setForm(9) releases and reloads it.
   */
  public static void endWarp(boolean commit) {
    if (form != 11) {
      if (commit && warping) {
        LevelManager.setEntityPos(spawnTile, spawnX, spawnY);
      }
      warping = false;
      return;
    }
    // Commit moves the entity to its stored spawn. Cancelling leaves it at the player's current
    // world position.
    if (commit) {
      LevelManager.setEntityPos(spawnTile, spawnX, spawnY);
    } else {
      LevelManager.setEntityPos(
          spawnTile,
          LevelManager.toWorldX(player.originX),
          LevelManager.toWorldY(player.originY));
    }
    player.sheet = savedFrameSet;
    frameSet = savedFrameSet;
    // posX/posY are synced to the sprite before setForm(9), which copies them back into the origin
    // after reloading.
    posX.setValue(player.originX);
    posY.setValue(player.originY);
    savedFrameSet = null;
    setForm((byte) 9);
  }

  /**
   * Does nothing until GameProgress has marked the kind as held. Kinds 6 and 11 rescale reach, 9
   * and 14 multiply the current maximum and refill, and 16 clears the bonus.
   */
  public static void applyPickup(int kind) {
    if (GameProgress.itemFlags[kind] == 0) {
      return;
    }
    switch (kind) {
      case 6:
        reach =
            (short)
                FixedPoint.product(
                        FixedPoint.product(
                            ResourceLoader.getFixedAt(7, form),
                            FixedPoint.of(AppState.screenHeight)),
                        ResourceLoader.getFixed(16))
                    .toInt();
        return;
      case 9:
        maxHealth.multiplyAssign(FixedPoint.THREE_HALVES);
        health.copyFrom(maxHealth);
        return;
      case 11:
        reach =
            (short)
                FixedPoint.product(
                        FixedPoint.product(
                            ResourceLoader.getFixedAt(7, form),
                            FixedPoint.of(AppState.screenHeight)),
                        ResourceLoader.getFixed(17))
                    .toInt();
        return;
      case 14:
        maxHealth.multiplyAssign(FixedPoint.TWO);
        health.copyFrom(maxHealth);
        return;
      case 16:
        GameProgress.clearBonus();
        return;
      // Every other kind counts as a full heal through item 1 of tryUseItem.
      default:
        {
          tryUseItem(1);
          return;
        }
    }
  }

  /**
   * Moves only the sprite origin to the level target on screen, leaving posX/posY unchanged, then
   * starts sequence 24 with no facing offset.
   */
  public static void resetToSpawn() {
    player.originX = (short) (LevelManager.targetX - LevelManager.scrollX);
    player.originY = (short) (LevelManager.targetY - LevelManager.scrollY);
    player.stop();
    player.start(24);
  }

  /**
   * When the player animation has finished, glyph 83 and a dialog with the text for
   * GameProgress.findFreeIndex() are drawn, wrapped to width x and drawn dialogHeight high.
   * Otherwise the animation keeps painting.
   */
  public static void drawPlayer(Graphics graphics, int x, int y) {
    if (!player.isAnimating()) {
      player.sheet.drawAll(graphics, 83, player.originX, player.originY, 20);
      MainGameScreen.textFont.wrap(
          MainGameScreen.stringTable.getText(GameProgress.findFreeIndex()), x);
      DialogBox.contentWidth =
          (short)
              MainGameScreen.stringTable.getText(GameProgress.findFreeIndex())
                  .length;
      DialogBox.drawDialog(
          graphics,
          MainGameScreen.stringTable.getText(GameProgress.findFreeIndex()),
          1,
          7,
          DialogBox.border,
          DialogBox.paddingY,
          x,
          dialogHeight,
          DialogBox.textInset);
      return;
    }
    player.paint(graphics, 20);
  }
}
