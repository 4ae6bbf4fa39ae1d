package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import app.core.AppState;
import app.core.DialogBox;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.ResourceLoader;
import app.core.SoundPlayer;
import app.core.TextBubble;
import app.core.TileMap;

/**
 * The level's enemies, read from entity group 3: u8 count, then per actor u8 kind (0 melee, 1
 * shooter, 2 boss), u8 sprite slot, i8 route (-1 none), i16 x, y (world origin of the sprite, as
 * route points are). Group 0 cell 0 of the sprite is the body box; point groups 0, 1 and 2 walk,
 * flash when struck and fall.
 */
public final class Actor {
	public int posX, posY;
	public byte spriteSlot;
	public byte mode;
	public boolean attacked, impactDrawn;
	private byte kind, route, point, nextPoint, routeDir;
	private short spawnX, spawnY;
	private byte state;
	private boolean counted;
	private FixedPoint fx = new FixedPoint(), fy = new FixedPoint();
	private FixedPoint vx = new FixedPoint(), vy = new FixedPoint();
	private FixedPoint health = new FixedPoint();
	private long lastAttack, struckTime;
	private TextBubble anim;

	private static final byte LIVE = 0, FALLING = 1, GONE = 2;
	public static TileMap[] spriteTemplates = new TileMap[8];
	private static Actor[] actors = new Actor[0];

	// per kind: walk speed, health, damage, ms between attacks, awareness radius, bullet kind
	private static final String[] SPEEDS = {"1.000", "0.700", "1.200"};
	private static final String[] HEALTHS = {"6", "4", "40"};
	private static final String[] DAMAGES = {"3", "2", "5"};
	private static final short[] DELAYS = {900, 1400, 1000};
	private static final short[] RADII = {90, 150, 150};
	private static final byte[] BULLETS = {0, 0, 2};
	private static FixedPoint[] speeds = new FixedPoint[3], minusSpeeds = new FixedPoint[3];
	private static FixedPoint[] damages = new FixedPoint[3], bulletSpeeds = new FixedPoint[3];
	private static short[] delays = new short[3];
	private static final FixedPoint heavyHit = FixedPoint.parse("0.300");

	// boss fight: 0 none, 1 its dialog is open, 2 fighting
	private static byte fight;
	private static byte boss;
	private static char[] dialogText;

	public static void loadLevel(InputStream in) {
		fight = 0;
		actors = new Actor[GameUtil.readByte(in) & 0xFF];
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i] = new Actor();
			a.kind = GameUtil.readByte(in);
			a.spriteSlot = GameUtil.readByte(in);
			a.route = GameUtil.readByte(in);
			a.spawnX = GameUtil.readShort(in);
			a.spawnY = GameUtil.readShort(in);
			a.anim = new TextBubble(spriteTemplates[a.spriteSlot]);
			a.reset();
		}
	}

	/**
	 * Setting 2 = 1 is the easier game: actors move at three quarters of the speed and wait half as
	 * long again between attacks.
	 */
	public static void initStats() {
		boolean easy = GameProgress.getSetting((byte) 2) == 1;
		for (int k = 0; k < 3; k++) {
			speeds[k] = FixedPoint.product(FixedPoint.parse(SPEEDS[k]), ResourceLoader.getFixed(23));
			damages[k] = FixedPoint.parse(DAMAGES[k]);
			delays[k] = DELAYS[k];
			if (easy) {
				speeds[k].multiplyAssign(FixedPoint.parse("0.750"));
				delays[k] += delays[k] >> 1;
			}
			minusSpeeds[k] = FixedPoint.product(speeds[k], FixedPoint.MINUS_ONE);
			bulletSpeeds[k] = FixedPoint.product(speeds[k], FixedPoint.of(3));
		}
	}

	public static void resetAll() {
		fight = 0;
		GameEngine.setPhase((byte) 0);
		for (int i = 0; i < actors.length; i++)
			actors[i].reset();
	}

	private void reset() {
		posX = spawnX;
		posY = spawnY;
		fx.setValue(posX);
		fy.setValue(posY);
		health.copyFrom(FixedPoint.parse(HEALTHS[kind]));
		mode = 0;
		state = LIVE;
		counted = attacked = impactDrawn = false;
		point = routeDir = 0;
		if (route >= 0)
			nextPoint = (byte) Route.step(route, 0, 0);
		lastAttack = struckTime = 0L;
		anim.stop();
		anim.start(0);
	}

	public static void updateAll() {
		for (byte i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			a.animate();
			// actors act within a quarter screen of the view, so patrols go on just off screen
			if (a.state != LIVE || !a.inView(AppState.screenWidth >> 2))
				continue;
			// an actor comes into play once per spawn, when it first shows on screen
			if (!a.counted && a.inView(0)) {
				a.counted = true;
				GameProgress.recordEncounter(LevelManager.pakIndex);
			}
			if (a.attacked || a.impactDrawn) {
				a.attacked = a.impactDrawn = false;
				a.struck();
			}
			if (System.currentTimeMillis() - a.struckTime < 200L || a.kind == 2 && fight != 2)
				continue;
			a.act(i);
		}
	}

	private void act(byte index) {
		int cx = bodyX() + (bodyW() >> 1);
		int cy = bodyY() + (bodyH() >> 1);
		int hx = LevelManager.toWorldX(GameEngine.getPlayerLeft()) + (GameEngine.getBodyWidth() >> 1);
		int hy = LevelManager.toWorldY(GameEngine.getPlayerTop()) + (GameEngine.getBodyHeight() >> 1);
		if (mode == 0 && (kind == 2 || LevelManager.withinRadius(cx, cy, hx, hy, RADII[kind])))
			mode = (byte) (kind == 2 ? 2 : 1);
		byte dir = DirectionUtil.classifyMove(cx, cy, hx, hy);
		boolean touching = GameEngine.overlaps(bodyX(), bodyY(), bodyW(), bodyH());
		if (mode != 0 && kind != 1 && !touching) {
			// chase: one step toward the hero, each axis held back by walls and solid objects
			vx.copyFrom(FixedPoint.ZERO);
			vy.copyFrom(FixedPoint.ZERO);
			if (DirectionUtil.isUp(dir))
				vy.copyFrom(minusSpeeds[kind]);
			else if (DirectionUtil.isDown(dir))
				vy.copyFrom(speeds[kind]);
			if (DirectionUtil.isRight(dir))
				vx.copyFrom(speeds[kind]);
			else if (DirectionUtil.isLeft(dir))
				vx.copyFrom(minusSpeeds[kind]);
			step(true);
		} else if (route >= 0) {
			if (Route.hitTest(route, posX, posY, point, nextPoint, 0, 0)) {
				fx.setValue(posX = Route.getX(route, nextPoint));
				fy.setValue(posY = Route.getY(route, nextPoint));
				point = nextPoint;
				nextPoint = (byte) Route.step(route, point, routeDir);
				routeDir = (byte) (nextPoint < point ? 1 : 0);
			}
			Route.setDirection(route, point, nextPoint, vx, vy, speeds[kind], minusSpeeds[kind]);
			step(false);
		}
		if (System.currentTimeMillis() - lastAttack < delays[kind] || GameEngine.isDead())
			return;
		if (touching) {
			lastAttack = System.currentTimeMillis();
			GameEngine.applyHit(damages[kind]);
		} else if (mode != 0 && kind != 0 && LevelManager.withinRadius(cx, cy, hx, hy, RADII[kind])
				&& !LevelManager.isPathBlocked(cx, cy, hx, hy, dir)) {
			lastAttack = System.currentTimeMillis();
			Bullet.spawn(cx, cy, (byte) 0, RADII[kind], BULLETS[kind], damages[kind], (byte) 0, dir,
					bulletSpeeds[kind], index, FixedPoint.ZERO);
		}
	}

	private void step(boolean blocked) {
		fx.add(vx);
		if (blocked && hitsWall(fx.toInt(), posY))
			fx.setValue(posX);
		posX = fx.toInt();
		fy.add(vy);
		if (blocked && hitsWall(posX, fy.toInt()))
			fy.setValue(posY);
		posY = fy.toInt();
	}

	private boolean hitsWall(int x, int y) {
		TileMap t = spriteTemplates[spriteSlot];
		x += t.getCellDx(0, 0);
		y += t.getCellDy(0, 0);
		return LevelManager.cornerTile(x, y, bodyW(), bodyH()) != 0 || LevelManager.isBlocked(x, y, bodyW(), bodyH());
	}

	private void animate() {
		if (state == GONE)
			return;
		anim.advance();
		if (!anim.isAnimating()) {
			if (state == FALLING)
				state = GONE;
			else
				anim.start(0);
		}
	}

	private void struck() {
		struckTime = System.currentTimeMillis();
		anim.start(1);
	}

	public void startChase() {
		mode = 1;
	}

	/**
	 * Returns true when the damage fells the actor; a bullet that does not fell it shows its impact.
	 */
	public boolean takeHit(FixedPoint damage, Bullet source) {
		if (state != LIVE)
			return false;
		health.subtractAssign(damage);
		if (mode == 0)
			mode = 1;
		if (FixedPoint.isNegative(health) || health.isEqual(FixedPoint.ZERO)) {
			fall();
			return true;
		}
		struck();
		return false;
	}

	private void fall() {
		state = FALLING;
		anim.start(2);
		GameProgress.onFelled();
		SoundPlayer.startPlayer(kind == 2 ? MainGameScreen.bigExplodeSfx : MainGameScreen.smallExplodeSfx);
	}

	/**
	 * The special attack's end: every live actor on screen falls, a boss takes a heavy hit instead.
	 */
	public static int fellAllOnScreen() {
		int felled = 0;
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			if (a.state != LIVE || !a.inView(0))
				continue;
			if (a.kind != 2) {
				a.fall();
				felled++;
			} else if (fight == 2 && a.takeHit(FixedPoint.product(FixedPoint.parse(HEALTHS[2]), heavyHit), null)) {
				felled++;
			}
		}
		return felled;
	}

	/**
	 * A live actor whose body overlaps the world box; a boss only once its fight is on.
	 */
	public static Actor findAt(int x, int y, int w, int h, int unused) {
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			if (a.isTarget() && LevelManager.rectOverlap(x, y, w, h, a.bodyX(), a.bodyY(), a.bodyW(), a.bodyH()))
				return a;
		}
		return null;
	}

	/**
	 * The live actor in the world box whose body centre is nearest (tx, ty).
	 */
	public static Actor findHit(int x, int y, int w, int h, int tx, int ty, int unused) {
		Actor nearest = null;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			if (!a.isTarget() || !LevelManager.rectOverlap(x, y, w, h, a.bodyX(), a.bodyY(), a.bodyW(), a.bodyH()))
				continue;
			int dx = a.bodyX() + (a.bodyW() >> 1) - tx;
			int dy = a.bodyY() + (a.bodyH() >> 1) - ty;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				nearest = a;
			}
		}
		return nearest;
	}

	public static boolean isDefeated(byte index) {
		return index >= 0 && index < actors.length && actors[index].state != LIVE;
	}

	/**
	 * True from the moment a boss fight opens until the boss falls.
	 */
	public static boolean isBossFight() {
		return fight != 0;
	}

	public static boolean isDialogOpen() {
		return fight == 1;
	}

	/**
	 * A boss coming on screen opens its fight with a dialog; its fall ends the fight, and the last
	 * entry's boss ends the game.
	 */
	public static void updateDialog() {
		if (fight == 0) {
			for (byte i = 0; i < actors.length; i++) {
				if (actors[i].kind == 2 && actors[i].state == LIVE && actors[i].inView(0)) {
					boss = i;
					fight = 1;
					// the hero stands while the boss speaks
					GameEngine.setPhase((byte) 2);
					GameScreen.changeState((byte) 5);
					GameProgress.bossHit = false;
					dialogText = MainGameScreen.stringTable.getText(114 + LevelManager.levelId);
					MainGameScreen.textFont.wrap(dialogText,
							AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
					DialogBox.contentWidth = 0;
					return;
				}
			}
		} else if (fight == 1) {
			// the fight bounds the hero to the screen it stands on once the dialog closes
			if (DialogBox.ensureWidth(dialogText, GameUtil.isKeyDown(196640))) {
				fight = 2;
				GameEngine.setPhase((byte) 0);
				GameEngine.setBossBand(LevelManager.scrollY, AppState.screenHeight - GameEngine.getBodyHeight());
			}
			GameUtil.releaseKey(196640);
		} else if (actors[boss].state != LIVE) {
			fight = 0;
			GameProgress.onBossFelled();
			GameScreen.changeState((byte) (LevelManager.levelId == 3 && LevelManager.stageId == 3 ? 8 : 0));
		}
	}

	public static void drawDialog(Graphics g) {
		if (fight == 1)
			DialogBox.drawDialog(g, dialogText, 1, 0, DialogBox.border, DialogBox.paddingY, AppState.screenWidth,
					DialogBox.dialogHeight, DialogBox.textInset);
	}

	/**
	 * While the hero is down, actors only finish their flashes and falls.
	 */
	public static void updateEffects() {
		for (int i = 0; i < actors.length; i++)
			actors[i].animate();
	}

	/**
	 * Pass 3, under the depth decor and the hero: the actors falling.
	 */
	public static void drawFalling(Graphics g, int w, int h) {
		for (int i = 0; i < actors.length; i++)
			if (actors[i].state == FALLING)
				actors[i].draw(g);
	}

	/**
	 * Pass 4, just before the hero: the live actors.
	 */
	public static void drawObjects(Graphics g) {
		for (int i = 0; i < actors.length; i++)
			if (actors[i].state == LIVE)
				actors[i].draw(g);
	}

	private void draw(Graphics g) {
		if (!inView(0))
			return;
		anim.originX = (short) (posX - LevelManager.scrollX);
		anim.originY = (short) (posY - LevelManager.scrollY);
		anim.paint(g, 20);
	}

	private boolean isTarget() {
		return state == LIVE && (kind != 2 || fight == 2);
	}

	private boolean inView(int margin) {
		return LevelManager.rectOverlap(bodyX(), bodyY(), bodyW(), bodyH(), LevelManager.scrollX - margin,
				LevelManager.scrollY - margin, AppState.screenWidth + (margin << 1), AppState.screenHeight + (margin << 1));
	}

	private int bodyX() {
		return posX + spriteTemplates[spriteSlot].getCellDx(0, 0);
	}

	private int bodyY() {
		return posY + spriteTemplates[spriteSlot].getCellDy(0, 0);
	}

	private int bodyW() {
		return spriteTemplates[spriteSlot].getCellWidth(0, 0);
	}

	private int bodyH() {
		return spriteTemplates[spriteSlot].getCellHeight(0, 0);
	}
}
