/*
 * Drives menu lists in two styles. The text style, built by create or createFromIndices, paints a
 * column of entries with paint and getSelectedY. The layout style, built by createAt, slides
 * string-table labels to cell positions of a loaded layout in paintMenu. update runs a
 * per-instance state machine: INTRO brings labels in one by one, SCROLL slides the old and new
 * selection, IDLE takes up, down and fire, and BLINKING flashes the chosen entry. The slide and
 * bounce counters are static, so every Selector shares them. tick and paintAnimation also run a
 * separate background animation from the same layout. loadPacks must have loaded it, and release
 * drops it again.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.core.AppState;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.TextBank;
import app.core.TextBubble;
import app.core.TileMap;

public final class Selector {

	private char[][] entries;
	/**
	 * index is the current entry. prevIndex is the entry that was current before the last move, or
	 * -1 when there is none.
	 */
	private byte index, prevIndex, entryCount;
	public byte state;
	private static byte stepSize;
	/**
	 * The fixed-point constants are fractions of screen size. initSpeeds turns them into the pixel
	 * byte values beside them.
	 */
	private static FixedPoint fixedStep = FixedPoint.parse("0.020");

	private static final FixedPoint fixedLimit = FixedPoint.parse("0.114");
	private static byte slideLimit;

	private static final FixedPoint fixedSpeed = FixedPoint.parse("0.023");
	private static byte slideSpeed;
	private static byte slidePos;

	private static final FixedPoint fixedAccel = FixedPoint.parse("0.091");
	private static byte accel;
	private static byte bounceOffset = -30;
	private static byte bounceIndex;

	private static final byte IDLE = 0, SCROLL = 1, INTRO = 2, BLINKING = 3;
	public static TileMap layout;

	private static boolean blinkOn;
	private static long lastTime;
	private static boolean wobbleDir;
	private static byte wobble;
	private static long wobbleTime;

	private static TileMap imagePack;
	/**
	 * row is the layout group whose cells place the labels once they have arrived. group is the
	 * layout group used for labels still taking part in the intro.
	 */
	private byte group, row;

	// ---- Background animation fields ----
	private static byte currentSeq;
	private static byte seqCounter;
	private static byte phase;
	private static byte startIdx, endIdx, seqLen;
	private static long lastUpdate;
	private static byte randPick;
	private static int targetX, targetY;
	private static byte offsetX, offsetY;
	private static byte direction;

	/**
	 * Must run before sliding starts, because the pixel values stay 0 until then. Example: on a
	 * 176-pixel-wide screen, slideLimit comes to about 20 and slideSpeed to about 4, so one scroll
	 * lasts about five update calls.
	 */
	public static void initSpeeds() {
		stepSize = (byte) FixedPoint.product(fixedStep, AppState.screenHeightFixed).toInt();
		slideLimit = (byte) FixedPoint.product(fixedLimit, AppState.screenWidthFixed).toInt();
		slideSpeed = (byte) FixedPoint.product(fixedSpeed, AppState.screenWidthFixed).toInt();
		accel = (byte) FixedPoint.product(fixedAccel, AppState.screenWidthFixed).toInt();
	}

	public final void setState(byte s) {
		this.state = s;
		switch (this.state) {
			// Restarts the intro with the first label and no previous selection. Unlike the
			// per-label restarts in update, bounceOffset starts at 0 here rather than -30.
			case INTRO:
				slidePos = 0;
				bounceOffset = 0;
				bounceIndex = 0;
				this.prevIndex = -1;
				break;
		}
	}

	public final void select(byte r, byte g) {
		if (layout == null)
			return;
		// Both values are checked against the number of layout groups, because both are used as
		// group numbers in paintMenu.
		if (r < 0 || layout.getGroupCount() <= r)
			return;
		if (g < 0 || layout.getGroupCount() <= g)
			return;
		this.row = r;
		this.group = g;
	}

	public static Selector create(int count) {
		if (count <= 0)
			return null;
		Selector s = new Selector();
		s.entries = new char[count][];
		for (int i = 0; i < s.entries.length; i++) {
			// Every entry starts as the same text, id 3, and is meant to be replaced through
			// setEntry.
			s.entries[i] = MainGameScreen.stringTable.getText(3);
		}
		s.index = 0;
		s.entryCount = (byte) s.entries.length;
		s.state = IDLE;
		return s;
	}

	public static Selector createFromIndices(TextBank lang, int[] indices) {
		if (lang == null)
			return null;
		if (indices == null)
			return null;
		Selector s = new Selector();
		s.entries = new char[indices.length][];
		for (int i = 0; i < indices.length; i++) {
			s.entries[i] = lang.getText(indices[i]);
		}
		s.index = 0;
		s.entryCount = (byte) s.entries.length;
		s.state = IDLE;
		return s;
	}

	public static Selector createAt(byte r, byte g) {
		if (layout == null) {
			loadPacks();
		}
		// invalid row: drop the packs and give up
		if (r < 0 || r >= layout.getGroupCount()) {
			release();
			return null;
		}
		Selector s = new Selector();
		s.row = r;
		s.group = g;
		// The row's cell count sets how many labels paintMenu draws and how far the intro runs.
		s.entryCount = (byte) layout.getCellCount(r);
		s.state = INTRO;
		s.prevIndex = -1;
		return s;
	}

	// ---- Lazy loading of the layout and image packs ----
	public static void loadPacks() {
		// Each pack loads only if it is missing, so repeated calls cost nothing once both are
		// present.
		if (layout == null) {
			layout = new TileMap();
			layout.loadImage(AppState.midlet, "R2.pak", 5);
			layout.loadFromStore(AppState.midlet, "Bin.pak", 17);
		}
		if (imagePack == null) {
			imagePack = new TileMap();
			imagePack.loadImage(AppState.midlet, "R2.pak", 10);
			imagePack.loadFromStore(AppState.midlet, "Bin.pak", 22);
		}
	}

	public static void release() {
		layout = null;
		imagePack = null;
		System.gc();
	}

	// ---- Per-frame input ----
	public final void handleInput(int upButton, int downButton, int keysPressed) {
		prevIndex = index;
		if ((keysPressed & upButton) != 0) {
			index = (byte) (index <= 0 ? entryCount - 1 : index - 1);
			state = SCROLL;
		} else if ((keysPressed & downButton) != 0) {
			index = (byte) (index >= entryCount - 1 ? 0 : index + 1);
			state = SCROLL;
		}
		GameUtil.releaseKey(upButton | downButton);
	}

	public final void setEntry(int i, char[] s) {
		if (entries == null)
			return;
		if (s == null)
			return;
		if (i < 0 || i >= entries.length)
			return;
		entries[i] = s;
	}

	public final int getIndex() {
		return index;
	}

	// Always moves the selection to the second entry; the argument is not used.
	public final boolean setIndex(byte i) {
		int target = 1;
		if (entries == null)
			return false;
		if (target >= 0 && target < entries.length) {
			index = (byte) target;
			return true;
		}
		return false;
	}

	public final boolean update(int upButton, int downButton, int fireButton, int keysPressed) {
		boolean ret = false;
		// Returns true only on the call where fire is seen in IDLE. BLINKING then lasts until
		// setState changes the state.
		switch (state) {
			case IDLE:
				if ((keysPressed & fireButton) != 0) {
					state = BLINKING;
					lastTime = System.currentTimeMillis();
					ret = true;
				} else {
					// IDLE uses fixed masks 4100 and 8448 for moving the selection.
					handleInput(4100, 8448, keysPressed);
				}
				break;
			case SCROLL:
				slidePos += slideSpeed;
				if (slidePos >= slideLimit) {
					slidePos = 0;
					state = IDLE;
				}
				break;
			case INTRO:
				bounceOffset += accel;
				// Each label moves right by accel until it reaches its cell x in row. The next
				// label then starts at -30, and SCROLL follows once the last label has arrived.
				if (bounceOffset >= layout.getCellDx(row, bounceIndex)) {
					bounceOffset = -30;
					bounceIndex++;
					slidePos = 0;
					if (bounceIndex >= layout.getCellCount(row)) {
						state = SCROLL;
					}
				}
				break;
			case BLINKING:
				blink();
				break;
		}
		return ret;
	}

	public static int measureHeight(TextBubble f) {
		// Spacing plus the y offset of cell 33 in row 0 of the bubble's sheet.
		return f.spacing + f.sheet.getCellDy(0, 33);
	}

	public final int getSelectedY(int startY, TextBubble f) {
		if (entries != null) {
			int y = startY;
			// Measuring text 3 first sets the line height used for every step below.
			f.measure(MainGameScreen.stringTable.getText(3), 0, 1);
			for (int i = 0; i < entries.length; i++) {
				if (i == index) {
					return y;
				} else {
					// Example: with startY 50, line height 12 and stepSize 4, index 2 lies at 50 +
					// 16 + 16 = 82. The method returns 0 if entries is null or index is past the
					// end.
					y += f.getLineHeight() + stepSize;
				}
			}
		}
		return 0;
	}

	public final void paint(Graphics g, TextBubble f, int x, int y, int a) {
		if (g == null)
			return;
		if (f == null)
			return;
		if (entries == null)
			return;
		int yPos = y;
		// Uses the same measurement and spacing as getSelectedY, so the two stay aligned.
		f.measure(MainGameScreen.stringTable.getText(3), 0, 1);
		for (int i = 0; i < entries.length; i++) {
			f.draw(g, entries[i], x, yPos, a);
			yPos += f.getLineHeight() + stepSize;
		}
	}

	/**
	 * Visible phases last 240 ms and hidden phases 120 ms, a 360 ms cycle. paintMenu skips the
	 * selected label while blinkOn is set.
	 */
	public static boolean blink() {
		if (blinkOn) {
			if (System.currentTimeMillis() - lastTime > 240L) {
				blinkOn = !blinkOn;
				lastTime = System.currentTimeMillis();
			}
		} else if (System.currentTimeMillis() - lastTime > 120L) {
			blinkOn = !blinkOn;
			lastTime = System.currentTimeMillis();
		}
		return blinkOn;
	}

	public final void paintMenu(Graphics g) {
		MainGameScreen.soundEnabled = true;
		byte group;
		int animX = 0;
		for (int i = 0; i < entryCount; i++) {
			// During the intro, labels already placed use row, the moving one uses group at
			// bounceOffset, and those still waiting sit 130 pixels to the left. In SCROLL the
			// previous label slides back from slideLimit to 0 while the new one slides out to
			// slideLimit.
			if (state != BLINKING || index != i || !blinkOn) {
				group = row;
				if (state == INTRO) {
					group = this.group;
					if (i == bounceIndex) {
						animX = bounceOffset;
					} else if (i < bounceIndex) {
						group = row;
					} else if (i > bounceIndex) {
						animX = -130;
					}
				} else if (state == SCROLL && prevIndex == i) {
					animX = slideLimit - slidePos;
				} else if (i == index) {
					if (state == IDLE || state == BLINKING) {
						animX = slideLimit;
					} else {
						animX = slidePos;
					}
				}
				// In this case the first label shows text 225 instead of its usual text, 218 plus
				// its position.
				if (GameProgress.newGame == 0 && i == 0) {
					// The same label is drawn at the four diagonal one-pixel offsets and then in
					// place.
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(225), animX + layout.getCellDx(group, i) - 1, layout.getCellDy(group, i) - 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(225), animX + layout.getCellDx(group, i) + 1, layout.getCellDy(group, i) - 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(225), animX + layout.getCellDx(group, i) + 1, layout.getCellDy(group, i) + 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(225), animX + layout.getCellDx(group, i) - 1, layout.getCellDy(group, i) + 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(225), animX + layout.getCellDx(group, i), layout.getCellDy(group, i), 20);
				} else {
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(i + 218), animX + layout.getCellDx(group, i) - 1, layout.getCellDy(group, i) - 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(i + 218), animX + layout.getCellDx(group, i) + 1, layout.getCellDy(group, i) - 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(i + 218), animX + layout.getCellDx(group, i) + 1, layout.getCellDy(group, i) + 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(i + 218), animX + layout.getCellDx(group, i) - 1, layout.getCellDy(group, i) + 1, 20);
					MainGameScreen.textFont.draw(g, MainGameScreen.stringTable.getText(i + 218), animX + layout.getCellDx(group, i), layout.getCellDy(group, i), 20);
				}
				if (state != INTRO) {
					if (index == i) {
						int x = layout.getCellDx(group, i) + animX;
						int y = layout.getCellDy(group, i);
						MainGameScreen.hud.sheet.drawFrame(g, 0, x - wobble, y + 5, 24, 2);
						// The cursor offset steps once every 100 ms: 0, 1, 2, 3, then back down 2,
						// 1, 0, then up again.
						if (System.currentTimeMillis() - wobbleTime >= 100L) {
							wobble = (byte) (wobbleDir ? wobble - 1 : wobble + 1);
							if (wobble >= 3) {
								wobbleDir = true;
							} else if (wobble <= 0) {
								wobbleDir = false;
							}
							wobbleTime = System.currentTimeMillis();
						}
					}
				}
				// The offset resets so that the next label starts unshifted.
				animX = 0;
			}
		}
	}

	// ---- Background animation ----
	public static void tick() {
		if (imagePack == null)
			return;
		// The animation advances at most once every 120 ms. lastUpdate changes only on calls that
		// get past these checks.
		if (System.currentTimeMillis() - lastUpdate < 120L)
			return;
		if (layout == null)
			return;
		switch (phase) {
			case 0: // Start: pick random animation and target
				byte prevRand = randPick;
				do {
					// Picks 0..9, never the same value twice in a row. It later selects layout
					// group 8 + randPick for the moving sprite.
					randPick = (byte) (Math.abs(GameUtil.random.nextInt()) % 10);
				} while (prevRand == randPick);

				// Sequences come in turn from point list 1 of the layout. Math.abs keeps the
				// modulo non-negative after the byte counter wraps past 127.
				currentSeq = (byte) layout.getPointX(1, Math.abs(++seqCounter) % layout.getPointCount(1));
				// The last cell of a sequence is excluded from the reveal and hide counts.
				seqLen = (byte) (layout.getCellCount(currentSeq) - 1);
				startIdx = endIdx = 0;
				for (int i = 0; i < seqLen; i++) {
					// The cell with frame 33 becomes the target; if several have it, the last one
					// wins. If none has it, the target and direction from the previous round stay.
					if (layout.getCellFrame(currentSeq, i) == 33) {
						targetX = layout.getCellDx(currentSeq, i);
						targetY = layout.getCellDy(currentSeq, i);
						direction = (byte) (Math.abs(GameUtil.random.nextInt()) & 3);
						offsetX = offsetY = 0;
						switch (direction) {
							case 0:
								offsetX = 12;
								break;
							case 1:
								offsetX = -12;
								break;
							case 2:
								offsetY = 12;
								break;
							case 3:
								offsetY = -12;
								break;
						}
					}
				}
				phase = 1;
				break;
			case 1: // Reveal the sequence cells one by one
				if (++endIdx >= seqLen) {
					endIdx = seqLen;
					phase = 2;
				}
				break;
			case 2: // Move the sprite onto the target
				switch (direction) {
					case 0:
						// Example: an offset of 12 goes 8, 4, 3, 2, 1, 0, taking six ticks to
						// settle.
						offsetX = (byte) ((offsetX > 4) ? (offsetX - 4) : (offsetX - 1));
						if (offsetX <= 0)
							phase = 3;
						break;
					case 1:
						offsetX = (byte) ((offsetX < -4) ? (offsetX + 4) : (offsetX + 1));
						if (offsetX >= 0)
							phase = 3;
						break;
					case 2:
						offsetY = (byte) ((offsetY > 4) ? (offsetY - 4) : (offsetY - 1));
						if (offsetY <= 0)
							phase = 3;
						break;
					case 3:
						offsetY = (byte) ((offsetY < -4) ? (offsetY + 4) : (offsetY + 1));
						if (offsetY >= 0)
							phase = 3;
						break;
				}
				break;
			case 3: // Move the sprite away and hide the sequence cells
				switch (direction) {
					case 0:
						// In direction 0 the sprite first eases out to -4, then jumps 4 pixels per
						// tick while one sequence cell is hidden per tick. When all are hidden, a
						// new round starts.
						if (offsetX > -4) {
							offsetX--;
						} else {
							offsetX -= 4;
							if (++startIdx >= seqLen) {
								startIdx = seqLen;
								phase = 0;
							}
						}
						break;
					case 1:
						if (offsetX <= 4) {
							offsetX--;
						} else {
							offsetX -= 4;
							if (++startIdx >= seqLen) {
								startIdx = seqLen;
								phase = 0;
							}
						}
						break;
					case 2:
						if (offsetY > -4) {
							offsetY--;
						} else {
							offsetY -= 4;
							if (++startIdx >= seqLen) {
								startIdx = seqLen;
								phase = 0;
							}
						}
						break;
					case 3:
						if (offsetY <= 4) {
							offsetY--;
						} else {
							offsetY -= 4;
							if (++startIdx >= seqLen) {
								startIdx = seqLen;
								phase = 0;
							}
						}
						break;
				}
				break;
		}
		lastUpdate = System.currentTimeMillis();
	}

	public static void paintAnimation(Graphics g) {
		if (layout == null)
			return;
		// Draws the whole sequence, then overlays pack images on the cells between startIdx and
		// endIdx. Frames 30 to 33 map to pack groups 3 down to 0.
		layout.drawAll(g, currentSeq, 0, 0, 20);
		int t = 0;
		for (int i = startIdx; i < endIdx; i++) {
			switch (layout.getCellFrame(currentSeq, i)) {
				case 30:
					t = 3;
					break;
				case 31:
					t = 2;
					break;
				case 32:
					t = 1;
					break;
				case 33:
					t = 0;
					break;
			}
			imagePack.drawAll(g, t, layout.getCellDx(currentSeq, i), layout.getCellDy(currentSeq, i), 3);
		}
		if (phase == 2 || phase == 3) {
			// The horizontal position takes offsetY and the vertical takes offsetX, so directions
			// 0 and 1 move the sprite up or down, and 2 and 3 move it sideways.
			layout.drawAll(g, 8 + randPick, targetX + offsetY, targetY + offsetX, 3);
		}
	}
}
