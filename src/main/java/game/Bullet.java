/*
 * Runs a fixed pool of 30 projectiles and impact effects, all held in the static array and drawn
 * from one static sprite sheet. init must run before anything else, since it fills the pool and
 * loads the sheet. spawn writes a shot into the slot at poolIndex and then moves poolIndex to a
 * free slot. updateAll moves, expires and collides each live entry once per call, and drawAll
 * paints them relative to the level scroll. When a shot hits a wall or an actor, spawnImpact puts
 * a short timed entry of kind 10 or 11 at its position by calling spawn again.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.core.AppState;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.SoundPlayer;
import app.core.TileMap;

public final class Bullet {
	/**
	 * Position is the sprite centre, kept in fixed point so that fractional speeds and drift add
	 * up over many frames.
	 */
	private FixedPoint posX = new FixedPoint(0L), posY = new FixedPoint(0L);
	/**
	 * The spawn point, used by distance-limited shots to measure how far they have flown.
	 */
	private short originX, originY;
	private long spawnTime;
	/**
	 * Mode 1 makes lifeRange a lifetime in milliseconds counted from spawnTime; any other mode
	 * makes it a distance in pixels along either axis.
	 */
	private byte mode;
	private short lifeRange;
	private byte kind, dir, hitType;
	/**
	 * Drift is a sideways offset added each frame on top of speed along dir.
	 */
	private FixedPoint damage, speed, drift;
	private byte owner;
	private boolean alive;
	private byte frame;
	private long animTime;
	/**
	 * Slot that the next spawn will overwrite; spawn keeps it pointing at a free slot where one
	 * exists.
	 */
	private static byte poolIndex;
	private static Bullet[] pool = new Bullet[30];
	public static TileMap sprites;

	/**
	 * Maps the shot's kind to impact kind 10 or 11 and spawns it as a 100 ms timed, motionless
	 * entry with hitType 3. Other kinds, including the impact kinds themselves, spawn nothing.
	 * With forward set, the position first moves one more speed step along dir, so a wall hit
	 * shows the impact one step further on.
	 */
	private void spawnImpact(boolean forward) {
		if (forward) {
			if (DirectionUtil.isUp(dir)) {
				posY.subtractAssign(speed);
			} else if (DirectionUtil.isDown(dir)) {
				posY.add(speed);
			}
			if (DirectionUtil.isRight(dir)) {
				posX.add(speed);
			} else if (DirectionUtil.isLeft(dir)) {
				posX.subtractAssign(speed);
			}
		}
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				spawn(posX.toInt(), posY.toInt(), (byte) 1, 100, (byte) 10, FixedPoint.ZERO, (byte) 3, (byte) 0, FixedPoint.ZERO, (byte) -2, FixedPoint.ZERO);
				break;
			case 3:
			case 9:
			case 12:
			case 13:
				spawn(posX.toInt(), posY.toInt(), (byte) 1, 100, (byte) 11, FixedPoint.ZERO, (byte) 3, (byte) 0, FixedPoint.ZERO, (byte) -2, FixedPoint.ZERO);
				break;
		}
	}

	/**
	 * Coordinates are cast to short, so they must stay within -32768..32767. damage, speed and
	 * drift are stored as references, not copies.
	 */
	public static void spawn(int x, int y, byte mode, int range, byte kind, FixedPoint damage, byte hitType, byte dir, FixedPoint speed, byte owner, FixedPoint drift) {
		Bullet slot = pool[poolIndex];
		slot.posX.setValue((short) x);
		slot.posY.setValue((short) y);
		slot.originX = (short) x;
		slot.originY = (short) y;
		slot.mode = mode;
		slot.lifeRange = (short) range;
		slot.kind = kind;
		slot.damage = damage;
		slot.dir = dir;
		slot.hitType = hitType;
		slot.drift = drift;
		slot.speed = speed;
		if (slot.mode == 1) {
			slot.spawnTime = System.currentTimeMillis();
		}
		slot.owner = owner;
		slot.alive = true;
		// find the next free slot; if none is free, recycle the following one
		byte scan = poolIndex;
		// Example: with poolIndex 28 just filled and every slot alive, the scan finds nothing in
		// 28..29 or 0..27. poolIndex then becomes 29 and slot 29 is killed so that the next spawn
		// reuses it. Index 29 wraps to 0.
		while (true) {
			if (scan >= pool.length) {
				byte wrapScan = 0;
				while (true) {
					if (wrapScan >= poolIndex) {
						poolIndex = (byte) (poolIndex + 1 == pool.length ? 0 : poolIndex + 1);
						pool[poolIndex].alive = false;
						break;
					}
					if (!pool[wrapScan].alive) {
						poolIndex = wrapScan;
						break;
					}
					wrapScan += 1;
				}
				break;
			}
			if (!pool[scan].alive) {
				poolIndex = scan;
				break;
			}
			scan += 1;
		}
		// Kinds 10 and 11, the impact entries, play no sound.
		switch (kind) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				SoundPlayer.startPlayer(MainGameScreen.techFireSfx);
				break;
			case 1:
			case 3:
			case 12:
			case 13:
				SoundPlayer.startPlayer(MainGameScreen.orgoFireSfx);
				break;
		}
	}

	public static void init() {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Bullet();
		}
		sprites = new TileMap();
		sprites.loadFromStore(AppState.midlet, "Bin.pak", 18);
		sprites.loadImage(AppState.midlet, "R2.pak", 6);
	}

	public static void drawAll(Graphics g) {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].alive) {
				Bullet b = pool[i];
				byte dirIdx = DirectionUtil.toIndex(b.dir);
				int group = sprites.getPointX(b.kind, dirIdx);
				// Sprite groups with several cells change frame at most every 100 ms. Kinds 2 and
				// 4 pick frame 0 or 1 at random, and the others alternate between the two.
				if (sprites.getCellCount(group) > 1 && System.currentTimeMillis() - b.animTime >= 100L) {
					if (b.kind != 4) {
						if (b.kind != 2) {
							b.frame = (byte) (b.frame ^ 1);
						} else {
							b.frame = (byte) (Math.abs(GameUtil.random.nextInt()) & 1);
						}
					} else {
						b.frame = (byte) (Math.abs(GameUtil.random.nextInt()) & 1);
					}
					b.animTime = System.currentTimeMillis();
				} else if (sprites.getCellCount(group) <= 1) {
					b.frame = 0;
				}
				sprites.drawCell(
						g, group, b.frame, b.posX.toInt() - LevelManager.scrollX,
						b.posY.toInt() - LevelManager.scrollY, 3, sprites.getFlags(group));
			}
		}
	}

	/**
	 * A shot dies in this pass when it leaves the screen, outlives lifeRange, hits a wall or lands
	 * on an actor. Entries whose hitType is neither 0 nor 1 never test for hits.
	 */
	public static void updateAll() {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].alive) {
				Bullet b;
				// Kinds 2, 6 and 8 vanish as soon as their owner is defeated; other kinds fly on.
				if (Actor.isDefeated((b = pool[i]).owner) && (b.kind == 6 || b.kind == 2 || b.kind == 8)) {
					b.alive = false;
				} else {
					int x = b.posX.toInt();
					int y = b.posY.toInt();
					int startX = x;
					int startY = y;
					byte dirIdx = DirectionUtil.toIndex(b.dir);
					int left = x - (sprites.getMaxWidth(sprites.getPointX(b.kind, dirIdx)) >> 1);
					int top = y - (sprites.getMaxHeight(sprites.getPointX(b.kind, dirIdx)) >> 1);
					int frameW = sprites.getMaxWidth(sprites.getPointX(b.kind, dirIdx));
					int frameH = sprites.getMaxHeight(sprites.getPointX(b.kind, dirIdx));
					// Only shots overlapping the visible area are processed. Any that are off
					// screen fall through to the kill at the end of the loop.
					if (LevelManager.rectOverlap(left, top, frameW, frameH, LevelManager.scrollX, LevelManager.scrollY, AppState.screenWidth, AppState.screenHeight)) {
						if (b.mode == 1) {
							// A timed entry that expires here is still tested for a hit in this
							// same pass.
							if (System.currentTimeMillis() - b.spawnTime >= b.lifeRange) {
								b.alive = false;
							}
							// Impact entries neither move nor hit anything; they only wait out
							// their lifetime.
							if (b.kind == 10 || b.kind == 11) {
								continue;
							}
						} else {
							// Example: with lifeRange 80 and origin x 100, the shot dies once x
							// reaches 180 or 20, even if y has not changed.
							if (Math.abs(b.originX - x) >= b.lifeRange || Math.abs(b.originY - y) >= b.lifeRange) {
								b.alive = false;
							}
							if (b.kind == 10 || b.kind == 11) {
								continue;
							}
							if (DirectionUtil.isUp(b.dir)) {
								b.posY.subtractAssign(b.speed);
								b.posX.add(b.drift);
							} else if (DirectionUtil.isDown(b.dir)) {
								b.posY.add(b.speed);
								b.posX.add(b.drift);
							}
							if (DirectionUtil.isRight(b.dir)) {
								b.posX.add(b.speed);
								if (!DirectionUtil.isDown(b.dir) && !DirectionUtil.isUp(b.dir)) {
									b.posY.add(b.drift);
								}
							} else if (DirectionUtil.isLeft(b.dir)) {
								b.posX.subtractAssign(b.speed);
								if (!DirectionUtil.isDown(b.dir) && !DirectionUtil.isUp(b.dir)) {
									b.posY.add(b.drift);
								}
							}
							// This switch adds more drift for particular dir values, on top of the
							// per-axis movement above.
							switch (b.dir) {
								case 1:
								case 4:
									b.posX.add(b.drift);
									break;
								case 2:
								case 8:
									b.posY.add(b.drift);
									break;
								case 3:
									if (!FixedPoint.isNegative(b.drift)) {
										b.posX.add(b.drift);
									} else {
										b.posY.add(b.drift);
									}
									break;
								case 6:
									if (FixedPoint.isNegative(b.drift)) {
										b.posY.subtractAssign(b.drift);
										b.posX.add(b.drift);
									} else {
										b.posX.add(b.drift);
										b.posY.subtractAssign(b.drift);
									}
									break;
								case 9:
									if (!FixedPoint.isNegative(b.drift)) {
										b.posY.subtractAssign(b.drift);
									} else {
										b.posX.add(b.drift);
									}
									break;
								case 12:
									if (FixedPoint.isNegative(b.drift)) {
										b.posX.add(b.drift);
									} else {
										b.posY.add(b.drift);
									}
									break;
							}
							x = b.posX.toInt();
							y = b.posY.toInt();
							// A blocked position kills the shot and shows the impact one speed
							// step beyond the position it just moved to.
							if (LevelManager.isBlocked(x, y, frameW, frameH)) {
								b.alive = false;
								b.spawnImpact(true);
								continue;
							}
							// Outside level 2, a nonzero corner tile sends the shot back to where
							// it was at the start of this update, and the impact is placed there.
							if (LevelManager.levelId != 2 && LevelManager.cornerTile(x, y, sprites.getMaxWidth(sprites.getPointX(b.kind, dirIdx)), sprites.getMaxHeight(sprites.getPointX(b.kind, dirIdx))) != 0) {
								b.posX.setValue(startX);
								b.posY.setValue(startY);
								b.alive = false;
								b.spawnImpact(false);
								continue;
							}
						}
						if (b.hitType == 0) {
							// The player box comes in screen coordinates, so adding the scroll
							// puts it in the same level space as the shot.
							if (LevelManager.rectOverlap(
									x - (frameW >> 1), y - (frameH >> 1), frameW, frameH,
									GameEngine.getPlayerLeft() + LevelManager.scrollX,
									GameEngine.getPlayerTop() + LevelManager.scrollY,
									GameEngine.getBodyWidth(), GameEngine.getBodyHeight())) {
								GameEngine.applyHit(b.damage);
								if (b.mode == 1) {
									// timed bullets only lose their power and stay alive
									b.damage.copyFrom(FixedPoint.ZERO);
									continue;
								}
								b.alive = false;
							}
							continue;
						}
						Actor hit;
						if (b.hitType != 1 || (hit = Actor.findAt(x - (frameW >> 1), y - (frameH >> 1), frameW, frameH, b.dir)) == null) {
							continue;
						}
						// When takeHit returns false, an impact is shown one step ahead. Either
						// way the shot dies below.
						if (!hit.takeHit(b.damage, b)) {
							b.spawnImpact(true);
						}
					}
					b.alive = false;
				}
			}
		}
	}

	/**
	 * dir is a direction index, as produced by DirectionUtil.toIndex in drawAll and updateAll, not
	 * a raw direction value.
	 */
	public static int getFrameWidth(int kind, int dir) {
		return sprites.getMaxWidth(sprites.getPointX(kind, dir));
	}

	public static int getFrameHeight(int kind, int dir) {
		return sprites.getMaxHeight(sprites.getPointX(kind, dir));
	}
}
