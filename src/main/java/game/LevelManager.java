/*
 * Loads one level at a time from packed resource streams and then runs its per-frame logic,
 * drawing and collision queries. loadLevel reads, in stream order, the map header, dialog
 * triggers, tile atlas, sprite tables, routes, three tile layers and the entity groups into static
 * fields that update, render and the collision helpers all share. It expects loadTileSets,
 * ensureLayers and ensureEntities to have run first. update acts on the current mode: mode 0
 * handles pickups, interactions, triggers, actors and bullets, and modes 1 and 2 show dialog text
 * until showText hands control back to mode 0. render draws the visible tile window, then the
 * entity passes, then any open dialog.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.core.AppState;
import app.core.DialogBox;
import app.core.FixedPoint;
import app.core.GameUtil;
import app.core.ImageLoader;
import app.core.SoundPlayer;
import app.core.SpritePool;
import app.core.TextBubble;
import app.core.TileMap;

public final class LevelManager {
	/**
	 * Selects which '~'-separated section of each trigger text loadLevel keeps; setTextIndex never
	 * lets it go below 0.
	 */
	private static int textIndex;
	/**
	 * Chooses which level pak loadLevel opens and which tile values isSolidAt counts as solid.
	 */
	public static byte levelId;
	public static byte stageId;
	/**
	 * Variant read from dirTable for the loaded stage and passed to GameProgress.setMaxCount; it
	 * stays -1 until a level is read from a stream.
	 */
	public static byte pakIndex;
	/**
	 * Mode 0 runs the play logic, mode 1 shows the active trigger's text and mode 2 shows
	 * currentText.
	 */
	public static byte mode;
	/**
	 * Requested mode; update copies it into mode at the start of its next call, so a change made
	 * during a frame takes effect one frame later.
	 */
	private static byte nextMode;
	/**
	 * The 37 sheets built from LvlBin.pak; tileLoaded marks those given an image through
	 * setTileImage, which releaseUnused then keeps.
	 */
	public static TileMap[] tileSets;
	private static boolean[] tileLoaded;
	/**
	 * Maps level and stage to the variant given to ImageLoader.openStream; every row is 0 to 3, so
	 * the variant equals the stage.
	 */
	public static final byte[][] dirTable;
	public static final int[][] indexTable;
	/**
	 * One-int buffer handed to Zone.load and the sprite and entity readers; loadLevel zeroes it
	 * before each fresh load.
	 */
	private static int[] scratch;
	/**
	 * Slots 0 and 1 hold the map size in tiles, 2 the number of tile layers stored in the stream,
	 * 3 the number of entity passes render runs, and 4 and 5 the tile columns and rows drawn per
	 * frame.
	 */
	private static short[] header;
	/**
	 * Fixed-point camera position; scrollX and scrollY hold its integer part after clamping.
	 */
	private static FixedPoint fixedX;
	private static FixedPoint fixedY;
	public static short scrollX;
	public static short scrollY;
	/**
	 * Atlas image and the pak index it came from; loadAtlas reloads only when the image is null or
	 * the key differs.
	 */
	private static Image atlasImage;
	private static byte atlasKey;
	/**
	 * Tile n of the atlas has its x at slot 2n-1 and its y at slot 2n; slot 0 is unused because
	 * tile 0 means empty, and 129 slots hold 64 tiles.
	 */
	private static short[] atlasOffsets;
	private static byte tileWidth;
	/**
	 * Power of two of tileWidth, or -1 when the width is not a power of two up to 128, in which
	 * case tileX and pixelX divide and multiply instead of shifting.
	 */
	private static byte shiftX;
	private static byte tileHeight;
	private static byte shiftY;
	/**
	 * Three row-major tile layers, header[0] tiles wide; 0 marks an empty cell and layer 2 is the
	 * one the collision helpers read.
	 */
	private static byte[][] layers;
	/**
	 * Sheets for entity groups 0, 1 and 4, indexed by the first short of each entry.
	 */
	private static TileMap[] objSprites;
	/**
	 * Animators for groups 0, 1 and 4, held at indexes 0, 1 and 2.
	 */
	private static TextBubble[][] entityLists;
	/**
	 * For each group, four shorts per entry: sprite index, frame, world x and world y;
	 * entityCounts holds the number of shorts, so 3 entries give 12.
	 */
	private static short[][] entityData;
	/**
	 * While set, render switches any group 0 or 1 entry of record 10 showing frame 34 to frame 38;
	 * loadLevel clears it.
	 */
	public static boolean pendingSwap;
	private static short[] entityCounts;
	/**
	 * Sheets for group 2; update tests kind 0 on contact and kind 1 on a key press.
	 */
	private static TileMap[] uiSprites;
	private static TextBubble[] uiEntities;
	/**
	 * One flag per group 2 entry; update and render skip entries whose flag is set.
	 */
	public static boolean[] entityDone;
	/**
	 * World position of the group 2 entry chosen through frame 4 or 5; it is set together with
	 * selectedIndex before the screen moves to state 7.
	 */
	public static short targetX;
	public static short targetY;
	public static byte selectedIndex;
	/**
	 * Eight shorts per trigger: active flag, type, a second byte given to drawDialog, rectangle x,
	 * y, width, height, then a type-2 parameter; 152 shorts fit 19 triggers, as many as
	 * dialogTexts holds.
	 */
	private static short[] triggers;
	private static char[][] dialogTexts;
	private static byte triggerCount;
	private static char[] currentText;
	/**
	 * Trigger whose text mode 1 shows and draws.
	 */
	private static byte activeTrigger;

	/**
	 * Indexes 0 to 3 are the level files that loadLevel also opens by name, 4 to 8 the other
	 * packs; any other index gives null, which reaches ImageLoader.createImage when a stream holds
	 * an unknown source key.
	 */
	public static String pakName(byte idx) {
		switch (idx) {
		case 0:
			return "Lvl1.pak";
		case 1:
			return "Lvl2.pak";
		case 2:
			return "Lvl3.pak";
		case 3:
			return "Lvl4.pak";
		case 4:
			return "LvlPreload.pak";
		case 5:
			return "Lvl1_3Res.pak";
		case 6:
			return "Lvl2Res.pak";
		case 7:
			return "Lvl4Res.pak";
		case 8:
			return "LvlBin.pak";
		}

		return null;
	}

	/**
	 * Gives sheet i an image only when it has none, and marks it so releaseUnused keeps it; calls
	 * before loadTileSets or with i out of range are ignored.
	 */
	public static void setTileImage(int i, Image img) {
		if (tileSets == null)
			return;

		if (i < tileSets.length && i >= 0) {
			if (tileSets[i].hasImage())
				return;

			tileSets[i].setImage(img);
			tileLoaded[i] = true;
		}
	}

	public static void loadTileSets() {
		// Runs once; if reading the resource throws, tileSets stays null and a later call tries
		// again.
		if (tileSets != null)
			return;

		try {
			byte[] data = ImageLoader.readResource("LvlBin.pak", AppState.midlet);
			tileSets = new TileMap[37];
			tileLoaded = new boolean[37];

			for (int i = 0; i < tileSets.length; ++i) {
				tileSets[i] = new TileMap();
				tileSets[i].loadFromBytes(data, i);
				tileLoaded[i] = false;
			}
		} catch (Exception e) {
		}

	}

	public static void loadLevel(byte levelIndex, byte stage, MIDlet app, int viewW, int viewH,
			boolean reuseLevel) {
		// Clearing the swap here keeps a frame change requested on the last level from carrying
		// into the new one.
		pendingSwap = false;
		byte variant = dirTable[levelIndex][stage];
		levelId = levelIndex;
		// The old stage is kept so a move between stages 3 and 0 can be detected after stageId is
		// overwritten.
		byte previousStage = stageId;
		stageId = stage;
		InputStream stream;
		if (reuseLevel) {
			// Reuse path: the level data already in memory stays, and only the zone, camera,
			// actors and group 2 flags are reset; entries of sprite 0 with frame 4 or 5 keep their
			// done flags.
			Zone.reset();
			Zone.centerOn(fixedX, fixedY);
			scrollX = (short) fixedX.toInt();
			scrollY = (short) fixedY.toInt();
			Actor.resetAll();
			resetEntityFlags(false);
			clampCamera(viewW, viewH);
		} else {
			// A move between stage 3 and stage 0 frees unused images and, since the argument is
			// then always true, the atlas as well.
			if (previousStage == 3 && stageId == 0 || previousStage == 0 && stageId == 3) {
				releaseUnused(previousStage == 3 && stageId == 0 || previousStage == 0 && stageId == 3);
			}

			scratch[0] = 0;
			stream = null;
			switch (levelId) {
			case 0:
				stream = ImageLoader.openStream("Lvl1.pak", variant, app);
				break;
			case 1:
				stream = ImageLoader.openStream("Lvl2.pak", variant, app);
				break;
			case 2:
				stream = ImageLoader.openStream("Lvl3.pak", variant, app);
				break;
			case 3:
				stream = ImageLoader.openStream("Lvl4.pak", variant, app);
			}

			// Levels other than 0 to 3, or a stream that fails to open, end the load here with
			// levelId and stageId already updated.
			if (stream == null) {
				return;
			}
			// The first int of the stream is read and discarded before the header.
			GameUtil.readInt(stream);

			try {
				pakIndex = variant;
				header[0] = GameUtil.readShort(stream);
				header[1] = GameUtil.readShort(stream);
				tileWidth = GameUtil.readByte(stream);
				shiftX = shiftOf(tileWidth);
				tileHeight = GameUtil.readByte(stream);
				shiftY = shiftOf(tileHeight);
				Zone.setTolerance(tileWidth, tileHeight);
				header[2] = GameUtil.readByte(stream);
				header[3] = GameUtil.readByte(stream);
				// Zone reads its part of the stream, then the camera is centred from it and
				// clamped to the map.
				Zone.load(stream, scratch);
				Zone.centerOn(fixedX, fixedY);
				scrollX = (short) fixedX.toInt();
				scrollY = (short) fixedY.toInt();
				clampCamera(viewW, viewH);
				// The view width and height arrive as viewW and viewH, the same values given
				// to clampCamera. The drawn window needs one extra column for the partial tile at
				// an unaligned scroll, and two when the view is not a whole number of tiles. With
				// 16-pixel tiles, 240 gives 16 columns and 250 gives 17.
				if (viewW % tileWidth == 0) {
					header[4] = (short) (tileX(viewW) + 1);
				} else {
					header[4] = (short) (tileX(viewW) + 2);
				}

				if (viewH % tileHeight == 0) {
					header[5] = (short) (tileY(viewH) + 1);
				} else {
					header[5] = (short) (tileY(viewH) + 2);
				}

				clampCamera(viewW, viewH);

				try {
					// A failure while reading triggers is swallowed here, so the load continues
					// with whatever triggers were filled.
					triggerCount = GameUtil.readByte(stream);

					if (triggerCount != 0) {
						for (int i = 0; i < triggerCount; ++i) {
							// Each trigger takes 8 shorts, so trigger 2 starts at offset 16.
							int offset = i << 3;
							triggers[offset] = 1;
							// The type and the second value are single bytes cast to byte, so
							// values above 127 become negative.
							triggers[offset + 1] = (byte) stream.read();
							triggers[offset + 2] = (byte) stream.read();
							triggers[offset + 3] = GameUtil.readShort(stream);
							triggers[offset + 4] = GameUtil.readShort(stream);
							triggers[offset + 5] = GameUtil.readShort(stream);
							triggers[offset + 6] = GameUtil.readShort(stream);
							triggers[offset + 7] = GameUtil.readShort(stream);
							short length = GameUtil.readShort(stream);

							if (length != 0) {
								dialogTexts[i] = new char[length];

								for (int j = 0; j < length; ++j) {
									dialogTexts[i][j] = (char) stream.read();
								}

								// pick the textIndex-th '~'-separated section
								int start = 0;
								// Example with textIndex 1 and text A~B~C: start skips A, lands on
								// the first '~' at 1 and steps to 2; end stops at 3, giving B.
								// With more separators skipped than the text holds, start passes
								// the end and the section is empty.
								for (int part = 0; part < textIndex; ++part) {
									for (; start < dialogTexts[i].length && dialogTexts[i][start] != '~'; ++start) {
									}

									++start;
								}

								int end;
								for (end = start; end < dialogTexts[i].length && dialogTexts[i][end] != '~'; ++end) {
								}

								char[] section = new char[end - start];

								for (int k = 0; k < section.length; ++k) {
									section[k] = dialogTexts[i][start + k];
								}

								String content = new String(section);
								// Escapes are decoded before wrapping so the wrap measures the
								// final characters; the width is the screen width minus both
								// insets and the border.
								dialogTexts[i] = decodeUnicodeEscapes(content).toCharArray();
								MainGameScreen.textFont.wrap(dialogTexts[i],
										AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
							}
						}
					}
				} catch (Exception e) {
				}

				// Java evaluates arguments left to right, so the first byte read is the atlas
				// source key and the second the entry inside that pak.
				loadAtlas(GameUtil.readByte(stream), GameUtil.readByte(stream), app);
				// These readers consume the stream in sequence, so their order must match the file
				// layout.
				loadSprites(app, stream, scratch);
				Route.load(stream);
				readLayers(stream);
				readEntities(stream, scratch);
				// A fresh load clears every group 2 done flag, unlike the reuse path.
				resetEntityFlags(true);
				mode = 0;
				nextMode = 0;
				stream.close();
				System.gc();
				Thread.yield();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Frees images of sheets not marked through setTileImage and asks SpritePool to release
	 * entries of kinds other than 4. Dropping the atlas makes the next loadAtlas reload it, since
	 * its null check comes before the key check.
	 */
	public static void releaseUnused(boolean withTiles) {
		if (tileSets != null) {
			for (int i = 0; i < tileSets.length; ++i) {
				if (!tileLoaded[i] && tileSets[i].hasImage()) {
					tileSets[i].releaseImage();
				}
			}
		}

		SpritePool.releaseNonKind(4);
		if (withTiles) {
			atlasImage = null;
		}

		System.gc();

		try {
			// Pauses 200 ms after the collection request; an interrupted sleep is ignored.
			Thread.sleep(200L);
		} catch (Exception e) {
		}

	}

	public static void update() {
		// Mode changes are applied here, before the mode's own work, and they also set the button
		// labels for the new mode.
		if (nextMode != mode) {
			mode = nextMode;
			switch (mode) {
			case 0:
				MainGameScreen.setButtonLabels((byte) -1, (byte) 0);
				break;
			case 1:
				GameProgress.clearMessages();
				MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
				break;
			}
		}
		switch (mode) {
		case 0: {
			// The player's box in world coordinates: scroll plus the engine's screen-space
			// position.
			int playerX = scrollX + GameEngine.getPlayerLeft();
			int playerY = scrollY + GameEngine.getPlayerTop();
			int playerW = GameEngine.getBodyWidth();
			int playerH = GameEngine.getBodyHeight();
			int entityIndex = 0;

			// entry steps by 4 shorts while entityIndex counts entries, so entityIndex always
			// names the group 2 entry at entry.
			for (int entry = 0; entry < entityCounts[2]; entry += 4) {
				if (!entityDone[entityIndex]) {
					short spriteKind = entityData[2][entry];
					TileMap sprite = uiSprites[spriteKind];
					short frame = entityData[2][entry + 1];
					int point = sprite.getPointX(frame, 0);
					if (spriteKind == 0 && rectOverlap(playerX, playerY, playerW, playerH,
							entityData[2][entry + 2] + sprite.getCellDx(point, 0),
							entityData[2][entry + 3] + sprite.getCellDy(point, 0),
							sprite.getCellWidth(point, 0), sprite.getCellHeight(point, 0))) {
						// Only frames 0 and 1 of kind 0 are used on contact; a successful use ends
						// the scan for this frame, so at most one item is taken per frame.
						switch (frame) {
						case 0:
						case 1:
							entityDone[entityIndex] = GameEngine.tryUseItem(frame);
							break;
						}

						if (entityDone[entityIndex]) {
							break;
						}
					}

					// interaction area is the sprite's cell grown by 20 pixels on each side
					if (GameUtil.isKeyDown(65568)
							&& rectOverlap(playerX, playerY, playerW, playerH,
							entityData[2][entry + 2] + sprite.getCellDx(point, 0) - 20,
							entityData[2][entry + 3] + sprite.getCellDy(point, 0) - 20,
							sprite.getCellWidth(point, 0) + 40,
							sprite.getCellHeight(point, 0) + 40)) {
						// Kind 1 tries a warp. Success shows info 3; failure opens mode 2 with
						// string 18. Either way keys are cleared and the scan stops.
						if (spriteKind == 1) {
							entityDone[entityIndex] = GameEngine.tryWarp(entityIndex, entityData[2][entry + 2],
									entityData[2][entry + 3]);
							if (entityDone[entityIndex]) {
								GameProgress.showInfo(3);
							} else {
								nextMode = 2;
								currentText = MainGameScreen.stringTable.getText(18);
								DialogBox.contentWidth = (short) currentText.length;
								MainGameScreen.textFont.wrap(currentText,
										AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
							}

							GameUtil.clearKeys();
							break;
						}

						// Frames 4 and 5 need engine form 5; otherwise string 17 is shown. With
						// form 5 the entry's position becomes the target, the engine is moved to
						// it in screen coordinates and the screen switches to state 7.
						switch (frame) {
						case 4:
						case 5:
							GameUtil.clearKeys();
							if (GameEngine.form != 5) {
								nextMode = 2;
								currentText = MainGameScreen.stringTable.getText(17);
								DialogBox.contentWidth = (short) currentText.length;
								MainGameScreen.textFont.wrap(currentText,
										AppState.screenWidth - (DialogBox.textInset << 1) - DialogBox.border);
								break;
							}

							targetX = entityData[2][entry + 2];
							targetY = entityData[2][entry + 3];
							GameEngine.setPositions(FixedPoint.of(targetX - scrollX), FixedPoint.of(targetY - scrollY));
							selectedIndex = (byte) entityIndex;
							GameScreen.changeState((byte) 7);
							break;
						}
						// Any key interaction that reaches here ends the scan, so only the first
						// matching entry reacts to one press.
						break;
					}
				}

				++entityIndex;
			}

			GameEngine.update();
			entityIndex = 0;

			for (int entry = 0; entry < entityCounts[2]; entry += 4) {
				if (!entityDone[entityIndex]) {
					uiEntities[entityIndex].advance();
					// An entry whose animation has ended is restarted on its stored frame, so
					// group 2 animations loop.
					if (!uiEntities[entityIndex].isAnimating()) {
						uiEntities[entityIndex].start(entityData[2][entry + 1]);
					}
				}

				++entityIndex;
			}

			Actor.updateAll();
			if (dialogTexts != null) {
				for (int trigger = 0; trigger < triggerCount; ++trigger) {
					int offset = trigger << 3;
					// Only the first active trigger that overlaps the player is handled per frame,
					// because the outer break leaves the loop after it.
					if (triggers[offset] == 1 && rectOverlap(GameEngine.getPlayerLeft() + scrollX,
							GameEngine.getPlayerTop() + scrollY, GameEngine.getBodyWidth(), GameEngine.getBodyHeight(),
							triggers[offset + 3], triggers[offset + 4], triggers[offset + 5], triggers[offset + 6])) {
						switch (triggers[offset + 1]) {
						case 0:
						case 1:
							// Types 0 and 1 are used up on contact even when setting 1 is 0 and no
							// dialog opens.
							triggers[offset] = 0;
							if (GameProgress.getSetting((byte) 1) != 0) {
								activeTrigger = (byte) trigger;
								nextMode = 1;
								DialogBox.contentWidth = (short) (triggers[offset + 1] == 1 ? 0
										: dialogTexts[activeTrigger].length);
							}
							break;
						case 2:
							switch (triggers[offset + 7]) {
							case 0:
								// Type 2 with parameter 0 fires only while flag 0 is clear; it
								// copies its rectangle into GameProgress's barrier fields, and
								// while the flag is set the trigger stays active.
								if (!GameProgress.isFlagSet(0)) {
									GameProgress.barrierX = triggers[offset + 3];
									GameProgress.barrierY = triggers[offset + 4];
									GameProgress.barrierWidth = triggers[offset + 5];
									triggers[offset] = 0;
									activeTrigger = (byte) trigger;
									nextMode = 1;
									DialogBox.contentWidth = (short) dialogTexts[activeTrigger].length;
								}
								break;
							}
							break;
						}
						break;
					}
				}
			}

			Bullet.updateAll();
			if (entityLists != null) {
				int group = 0;

				for (int list = 0; list < entityLists.length; ++list) {
					if (entityLists[list] != null) {
						int k = 0;
						// List 2 holds group 4, so its loop length comes from entityCounts[4].
						switch (list) {
						case 0:
							group = 0;
							break;
						case 1:
							group = 1;
							break;
						case 2:
							group = 4;
						}

						for (int index = 0; index < entityCounts[group]; index += 4) {
							entityLists[list][k].advance();
							++k;
						}
					}
				}
			}

			return;
		}
		case 1: {
			// Modes 1 and 2 pass the key state to showText and then release the key, so one press
			// is not seen again by the next frame.
			MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
			showText(dialogTexts[activeTrigger], GameUtil.isKeyDown(196640));
			GameUtil.releaseKey(196640);
			return;
		}
		case 2:
			MainGameScreen.setButtonLabels((byte) 2, (byte) 0);
			showText(currentText, GameUtil.isKeyDown(196640));
			GameUtil.releaseKey(196640);
		}
	}

	public static void render(Graphics g, int w, int h) {
		// First visible tile column and row; header[4] and header[5] give how many to draw, and
		// tiles past the map edge are skipped.
		int col = tileX(scrollX);
		int row = tileY(scrollY);
		int colEnd = header[4] + col;
		int rowEnd = header[5] + row;

		for (int k = row; k < rowEnd; ++k) {
			if (k < header[1]) {
				int pixelY = pixelY(k) - scrollY;

				for (int column = col; column < colEnd; ++column) {
					if (column < header[0]) {
						int pixelX = pixelX(column) - scrollX;
						int tileIndex = k * header[0] + column;
						if (tileIndex < layers[0].length || tileIndex > 0) {
							// Layers are drawn 0, 1, 2, so later layers cover earlier ones at the
							// same cell.
							drawTile(g, layers[0][tileIndex], pixelX, pixelY);
						}

						if (tileIndex < layers[1].length || tileIndex > 0) {
							drawTile(g, layers[1][tileIndex], pixelX, pixelY);
						}

						if (tileIndex < layers[2].length || tileIndex > 0) {
							drawTile(g, layers[2][tileIndex], pixelX, pixelY);
						}
					}
				}
			}
		}

		// Pass numbers follow entity groups: 0, 1 and 4 draw animated entries, 2 the group 2
		// entries and 3 falling actors; with header[3] at 3 the group 4 pass never runs.
		for (int type = 0; type < header[3]; ++type) {
			switch (type) {
			case 0:
			case 1:
			case 4: {
				TextBubble[] entries = null;
				switch (type) {
				case 0:
					entries = entityLists[0];
					break;
				case 1:
					entries = entityLists[1];
					break;
				case 4:
					entries = entityLists[2];
				}

				int k = 0;

				for (int offset = 0; offset < entityCounts[type]; offset += 4) {
					int x = entityData[type][offset + 2] - scrollX;
					int y = entityData[type][offset + 3] - scrollY;
					int point = entries[k].sheet.getPointX(entityData[type][offset + 1], 0);
					int width = entries[k].sheet.getMaxWidth(point);
					int height = entries[k].sheet.getMaxHeight(point);
					if (rectOverlap(0, 0, w, h, x + entries[k].sheet.getMinDx(point),
							y + entries[k].sheet.getMinDy(point), width, height)) {
						// For non-passable decor, cells from 1 up are drawn before the hero, and
						// cell 0 is drawn after the hero in the second loop so it covers the hero.
						if (4 == type) {
							// the back parts of non-passable decor are drawn before the objects
							if (!isPassableSprite(entries[k].sheet, entityData[type][offset + 1])) {
								for (int i = 1; i < entries[k].sheet.getCellCount(point); ++i) {
									// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are
									// the top-left corner.
									entries[k].sheet.drawCell(g, point, i, x, y, 20, entries[k].sheet.getFlags(point));
								}
							}
						} else {
							if (entries[k].sheet.recordIndex == 10 && entityData[type][offset + 1] == 34 && pendingSwap) {
								// The stored frame is changed too, so the swap happens once per
								// entry and holds in later frames.
								entityData[type][offset + 1] = 38;
								entries[k].startWith(38, (byte) -1);
							}

							entries[k].originX = (short) x;
							entries[k].originY = (short) y;
							entries[k].paint(g, 20);
						}
					}

					++k;
				}

				if (4 == type) {
					// Actors, the hero and bullets are drawn between the back and front parts of
					// group 4 decor; bullets are skipped while the screen is in state 1.
					Actor.drawObjects(g);
					GameEngine.render(g);
					if (GameScreen.state != 1) {
						Bullet.drawAll(g);
					}

					int i = 0;

					for (int offset = 0; offset < entityCounts[type]; offset += 4) {
						int drawX = entityData[type][offset + 2] - scrollX;
						int drawY = entityData[type][offset + 3] - scrollY;
						int pointX = entries[i].sheet.getPointX(entityData[type][offset + 1], 0);
						if (rectOverlap(0, 0, w, h, drawX, drawY, entries[i].sheet.getMaxWidth(pointX),
								entries[i].sheet.getMaxHeight(pointX))) {
							// Passable decor is drawn whole in front of the hero; non-passable
							// decor adds only cell 0 here.
							if (isPassableSprite(entries[i].sheet, entityData[type][offset + 1])) {
								for (int cell = 0; cell < entries[i].sheet.getCellCount(pointX); ++cell) {
									entries[i].sheet.drawCell(g, pointX, cell, drawX, drawY, 20,
											entries[i].sheet.getFlags(pointX));
								}
							} else {
								entries[i].sheet.drawCell(g, pointX, 0, drawX, drawY, 20,
										entries[i].sheet.getFlags(pointX));
							}
						}

						++i;
					}
				}

				if (GameEngine.actionState == 5) {
					GameEngine.renderOverlay(g);
				}
				break;
			}
			case 2: {
				int k = 0;

				for (int offset = 0; offset < entityCounts[2]; offset += 4) {
					if (!entityDone[k]) {
						int point = uiEntities[k].sheet.getPointX(entityData[2][offset + 1], 0);
						// Culling here compares world positions with a view rectangle placed at
						// the scroll, which is the same test as screen coordinates against (0, 0,
						// w, h).
						if (rectOverlap(scrollX, scrollY, w, h,
								entityData[2][offset + 2] + uiEntities[k].sheet.getMinDx(point),
								entityData[2][offset + 3] + uiEntities[k].sheet.getMinDy(point),
								uiEntities[k].sheet.getMaxWidth(point), uiEntities[k].sheet.getMaxHeight(point))) {
							uiEntities[k].originX = (short) (entityData[2][offset + 2] - scrollX);
							uiEntities[k].originY = (short) (entityData[2][offset + 3] - scrollY);
							uiEntities[k].paint(g, 20);
						}
					}

					++k;
				}
				break;
			}
			case 3:
				Actor.drawFalling(g, w, h);
				break;
			}
		}

		switch (mode) {
		case 1: {
			// The trigger's type and second byte become the two position arguments of drawDialog;
			// mode 2 passes 0 and -1 instead.
			int offset = activeTrigger << 3;
			DialogBox.drawDialog(g, dialogTexts[activeTrigger], triggers[offset + 1], triggers[offset + 2],
					DialogBox.border, DialogBox.paddingY, w, DialogBox.dialogHeight, DialogBox.textInset);
			return;
		}
		case 2:
			DialogBox.drawDialog(g, currentText, 0, -1, DialogBox.border, DialogBox.paddingY, w,
					DialogBox.dialogHeight, DialogBox.textInset);
		}

	}

	/**
	 * Returns false only when the camera was pinned at an edge and its integer position did not
	 * change; for example at scrollX 0 with a negative dx, clamping gives 8 and nothing moved.
	 */
	public static boolean moveCamera(FixedPoint dx, FixedPoint dy, int viewW, int viewH) {
		short oldX = scrollX;
		short oldY = scrollY;
		fixedX.add(dx);
		fixedY.add(dy);
		scrollX = (short) fixedX.toInt();
		scrollY = (short) fixedY.toInt();
		if (clampCamera(viewW, viewH) == 0) {
			return true;
		} else if (oldX != scrollX || oldY != scrollY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns edge bits: 8 left, 2 right, 1 top, 4 bottom. With 40 tiles of 16 pixels, so 640
	 * wide, a 240 view and scrollX 410, 650 reaches 640, scrollX becomes 400 and bit 2 is set.
	 * Touching an edge exactly also sets its bit.
	 */
	public static int clampCamera(int viewW, int viewH) {
		int clamp = 0;

		if (scrollX <= 0) {
			scrollX = 0;
			fixedX.setRaw(0L);
			clamp = 8;
		}

		int maxX = pixelX(header[0]);
		if (scrollX + viewW >= maxX) {
			// When the map is narrower than the view, both edge tests fire and this one wins,
			// leaving a negative scroll; a 160-pixel map in a 240 view gives -80.
			scrollX = (short) (maxX - viewW);
			fixedX.setValue(scrollX);
			clamp |= 2;
		}

		if (scrollY <= 0) {
			scrollY = 0;
			fixedY.setRaw(0L);
			clamp |= 1;
		}

		int maxY = pixelY(header[1]);
		if (scrollY + viewH >= maxY) {
			scrollY = (short) (maxY - viewH);
			fixedY.setValue(scrollY);
			clamp |= 4;
		}

		return clamp;
	}

	public static int toWorldX(int screenX) {
		return scrollX + screenX;
	}

	public static int toWorldY(int screenY) {
		return scrollY + screenY;
	}

	public static boolean withinRadius(int ax, int ay, int bx, int by, int range) {
		int dx = bx - ax;
		int dy = by - ay;
		// Compares squared distances, so no square root is needed; points exactly at range count
		// as outside.
		if (dx * dx + dy * dy < range * range) {
			return true;
		} else {
			return false;
		}
	}

	private static void loadAtlas(byte srcKey, byte fromPak, MIDlet app) {
		if (atlasImage == null || atlasKey != srcKey) {
			atlasImage = ImageLoader.createImage(pakName(srcKey), fromPak, app);
			// Example with a 64x32 atlas of 16-pixel tiles: 4 columns times 2 rows is 8 tiles, the
			// loop bound becomes 17, and tiles 1 to 8 get (0,0), (16,0), (32,0), (48,0), (0,16)
			// and so on.
			int maxCol = atlasImage.getWidth() / tileWidth;
			int rows = atlasImage.getHeight() / tileHeight;
			maxCol *= rows;
			maxCol = (maxCol << 1) + 1;
			short offsetX = 0;
			short offsetY = 0;

			for (int i = 1; i < maxCol; i += 2) {
				atlasOffsets[i] = offsetX;
				atlasOffsets[i + 1] = offsetY;
				offsetX = (short) (offsetX + tileWidth);
				// The column wraps when less than a whole tile of width remains, so a partial
				// strip at the right edge of the atlas is never used.
				if (atlasImage.getWidth() - offsetX < tileWidth) {
					offsetX = 0;
					offsetY = (short) (offsetY + tileHeight);
				}
			}

			atlasKey = srcKey;
		}
	}

	public static void ensureLayers() {
		if (layers == null) {
			layers = new byte[3][];

			for (int i = 0; i < 3; ++i) {
				// Each layer holds 4125 bytes, so a map's width times height must fit that for
				// readLayers.
				layers[i] = new byte[4125];
			}
		}
	}

	private static void readLayers(InputStream stream) {
		try {
			int size = header[0] * header[1];

			// Layers past header[2] are cleared so no earlier level's tiles stay.
			for (int i = 0; i < 3; ++i) {
				for (int j = 0; j < size; ++j) {
					layers[i][j] = i < header[2] ? (byte) stream.read() : 0;
				}
			}
		} catch (Exception e) {
		}

	}

	private static void drawTile(Graphics g, int tileIndex, int offsetX, int offsetY) {
		if (tileIndex != 0) {
			// Tile n reads its atlas position from slots 2n-1 and 2n; tile 0 draws nothing.
			int offset = (tileIndex << 1) - 1;
			TileMap.drawImageRegion(g, atlasImage, offsetX, offsetY, atlasOffsets[offset],
					atlasOffsets[offset + 1], tileWidth, tileHeight, 20, 0);
		}
	}

	/**
	 * Returns the power of two for 1 to 128, and -1 for any other size so the helpers fall back to
	 * division.
	 */
	private static byte shiftOf(int value) {
		switch (value) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 4:
			return 2;
		case 8:
			return 3;
		case 16:
			return 4;
		case 32:
			return 5;
		case 64:
			return 6;
		case 128:
			return 7;
		default:
			return -1;
		}
	}

	private static int tileX(int px) {
		// With 16-pixel tiles the shift is 4 and 250 becomes 15; for negative pixels a shift
		// rounds down while division rounds toward zero.
		return shiftX >= 0 ? px >> shiftX : px / tileWidth;
	}

	private static int pixelX(int tile) {
		return shiftX >= 0 ? tile << shiftX : tile * tileWidth;
	}

	private static int tileY(int py) {
		return shiftY >= 0 ? py >> shiftY : py / tileHeight;
	}

	private static int pixelY(int tile) {
		return shiftY >= 0 ? tile << shiftY : tile * tileHeight;
	}

	private static int tileAt(int layer, int px, int py) {
		int tileX = tileX(px);
		int tileY = tileY(py);
		// Only the linear index is range-checked, so an x past the row width lands in a following
		// row; an index outside the layer reads as empty.
		int idx = tileY * header[0] + tileX;
		return idx >= 0 && idx < layers[layer].length ? layers[layer][idx] : 0;
	}

	public static boolean isSolidAt(int px, int py) {
		int tile;
		// Level 0 treats layer 0 tiles 31 and 32 as solid, level 2 tiles 3 and 4; every other
		// level has no solid tiles.
		switch (levelId) {
		case 0:
			if ((tile = tileAt(0, px, py)) == 31 || tile == 32) {
				return true;
			}

			return false;
		case 2:
			if ((tile = tileAt(0, px, py)) == 3 || tile == 4) {
				return true;
			}

			return false;
		}

		return false;
	}

	public static int cornerTile(int left, int top, int width, int height) {
		// Corners are tested top-left, top-right, bottom-left, bottom-right on layer 2, and the
		// first non-empty one is returned, else 0; right and bottom corners lie at left + width
		// and top + height.
		int tile = tileAt(2, left, top);
		if (tile != 0) {
			return tile;
		} else {
			tile = tileAt(2, left + width, top);
			if (tile != 0) {
				return tile;
			} else {
				tile = tileAt(2, left, top + height);
				if (tile != 0) {
					return tile;
				} else {
					tile = tileAt(2, left + width, top + height);
					return tile;
				}
			}
		}
	}

	/**
	 * Returns true as soon as a non-empty tile on layer 2 is met. The start tile is tested; the
	 * step that reaches the target ends the loop without testing that tile. The dir argument
	 * picks the direction of each step through DirectionUtil.
	 */
	public static boolean isPathBlocked(int startX, int startY, int targetX, int targetY, int dir) {
		int currentX = startX;
		int currentY = startY;
		int reached = 0;

		// step tile by tile towards the target until a collision tile or the target is met
		do {
			if (tileAt(2, currentX, currentY) != 0) {
				return true;
			}

			// A diagonal direction moves on both axes in one step, and reaching the target on
			// either axis is enough to stop.
			if (DirectionUtil.isUp(dir)) {
				currentY -= tileHeight;
				reached |= currentY <= targetY ? 1 : 0;
			} else if (DirectionUtil.isDown(dir)) {
				currentY += tileHeight;
				reached |= currentY >= targetY ? 1 : 0;
			}

			if (DirectionUtil.isRight(dir)) {
				currentX += tileWidth;
				reached |= currentX >= targetX ? 1 : 0;
			} else if (DirectionUtil.isLeft(dir)) {
				currentX -= tileWidth;
				reached |= currentX <= targetX ? 1 : 0;
			}
		} while (reached == 0);

		return false;
	}

	/**
	 * Three sprite tables are read in order: object sprites, UI sprites, then Actor slots.
	 * Each record is 4 bytes with the first ignored. Images are shared through SpritePool by
	 * source key and entry, and a tile set keeps any image it already has.
	 */
	private static void loadSprites(MIDlet app, InputStream stream, int[] scratch) {
		int i;
		// Tables are cleared first so a level with fewer records does not keep the previous
		// level's sheets.
		for (i = 0; i < Actor.spriteTemplates.length; ++i) {
			Actor.spriteTemplates[i] = null;
		}

		for (i = 0; i < uiSprites.length; ++i) {
			uiSprites[i] = null;
		}

		for (i = 0; i < objSprites.length; ++i) {
			objSprites[i] = null;
		}

		try {
			byte count = (byte) stream.read();
			loadSpriteSet(objSprites, app, stream, count);
			count = (byte) stream.read();
			loadSpriteSet(uiSprites, app, stream, count);
			count = (byte) stream.read();

			for (byte slot = 0; slot < count; ++slot) {
				stream.read();
				byte tileIdx = (byte) stream.read();
				byte srcKey = (byte) stream.read();
				byte idx = (byte) stream.read();
				if (!tileSets[tileIdx].hasImage()) {
					SpritePool pool = SpritePool.find(srcKey, idx);
					if (pool == null) {
						pool = SpritePool.acquire(ImageLoader.createImage(pakName(srcKey), idx, app), srcKey,
								idx);
					}

					tileSets[tileIdx].setImage(pool.getImage());
				}

				Actor.spriteTemplates[slot] = tileSets[tileIdx];
			}
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Each 4-byte record has an unused byte, the sheet index, the pak index and the entry inside
	 * that pak. A sheet without an image takes one from SpritePool, which loads and registers it
	 * when no pool entry matches the key and entry. The count arrives as a signed byte.
	 */
	private static void loadSpriteSet(TileMap[] target, MIDlet app, InputStream stream, int count) {
		try {
			for (int i = 0; i < count; ++i) {
				stream.read();
				byte tileIdx = (byte) stream.read();
				byte srcKey = (byte) stream.read();
				byte idx = (byte) stream.read();
				if (!tileSets[tileIdx].hasImage()) {
					SpritePool pool = SpritePool.find(srcKey, idx);
					if (pool == null) {
						pool = SpritePool.acquire(ImageLoader.createImage(pakName(srcKey), idx, app), srcKey, idx);
					}

					tileSets[tileIdx].setImage(pool.getImage());
				}

				target[i] = tileSets[tileIdx];
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Group 3 gets a one-element placeholder because its data is read by Actor. The other
	 * groups hold 1800 shorts, which is 450 entries.
	 */
	public static void ensureEntities() {
		if (entityData == null) {
			entityData = new short[5][];

			for (int i = 0; i < entityData.length; ++i) {
				if (3 == i) {
					entityData[i] = new short[1];
				} else {
					entityData[i] = new short[1800];
				}
			}
		}

		if (entityCounts == null) {
			entityCounts = new short[5];
		}

	}

	/**
	 * Groups are read in order 0 to 4. UI entries in group 2 are not started here; update starts
	 * their animation. The count passed to GameProgress grows only for group 2 sprites of record 16.
	 */
	private static void readEntities(InputStream stream, int[] scratch) {
		try {
			if (entityLists == null) {
				entityLists = new TextBubble[5][];
			}

			for (int group = 0; group < entityData.length; ++group) {
				if (group == 3) {
					Actor.loadLevel(stream);
				} else {
					int entryCount = GameUtil.readInt(stream);
					// Counts are stored in shorts, so 3 entries become 12; 1800-short arrays allow
					// at most 450 entries per group.
					entityCounts[group] = (short) (entryCount << 2);
					if (2 == group) {
						// The group 2 flags and animators are made anew on each load, sized to
						// this level's entry count.
						entityDone = new boolean[entryCount];
						uiEntities = new TextBubble[entryCount];
					} else if (0 == group) {
						entityLists[0] = new TextBubble[entryCount];
					} else if (1 == group) {
						entityLists[1] = new TextBubble[entryCount];
					} else if (4 == group) {
						entityLists[2] = new TextBubble[entryCount];
					}

					byte count = 0;
					int idx = 0;

					for (int entry = 0; entry < entityCounts[group]; entry += 4) {
						// Each entry is a byte sprite index, a byte frame and two shorts for world
						// x and y.
						entityData[group][entry] = GameUtil.readByte(stream);
						entityData[group][entry + 1] = GameUtil.readByte(stream);
						entityData[group][entry + 2] = GameUtil.readShort(stream);
						entityData[group][entry + 3] = GameUtil.readShort(stream);
						switch (group) {
						case 0:
							entityLists[0][idx] = new TextBubble(objSprites[entityData[group][entry]]);
							entityLists[0][idx].startWith(entityData[group][entry + 1], (byte) -1);
							break;
						case 1:
							entityLists[1][idx] = new TextBubble(objSprites[entityData[group][entry]]);
							entityLists[1][idx].startWith(entityData[group][entry + 1], (byte) -1);
							break;
						case 2:
							uiEntities[idx] = new TextBubble(uiSprites[entityData[group][entry]]);
							if (uiSprites[entityData[group][entry]].recordIndex == 16) {
								++count;
							}
							break;
						case 4:
							entityLists[2][idx] = new TextBubble(objSprites[entityData[group][entry]]);
							entityLists[2][idx].startWith(entityData[group][entry + 1], (byte) -1);
							break;
						default:
							break;
						}

						++idx;
					}

					if (2 == group) {
						GameProgress.setMaxCount(pakIndex, count);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	public static boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Edges are inclusive, so boxes that only touch count as overlapping; a box at x 0 width
		// 10 meets one at x 10.
		if (ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests a box against cells of group 1 entries, only those on screen, and group 4 entries. A
	 * cell blocks when it overlaps the box and its centre is within a radius: half the cell width
	 * for wide cells, else half its height plus half the box width, so an 8x24 cell and a 10-wide
	 * box give 17.
	 */
	public static boolean isBlocked(int x, int y, int width, int height) {
		int centreX = x + (width >> 1);
		int centreY = y + (height >> 1);

		for (int entry = 0; entry < entityCounts[1]; entry += 4) {
			TileMap sprite = objSprites[entityData[1][entry]];
			int offset = sprite.getPointX(entityData[1][entry + 1], 0);
			int spriteW = sprite.getMaxWidth(offset);
			int spriteH = sprite.getMaxHeight(offset);
			if (rectOverlap(0, 0, AppState.screenWidth, AppState.screenHeight, entityData[1][entry + 2] - scrollX,
					entityData[1][entry + 3] - scrollY, spriteW, spriteH)) {
				for (int k = 0; k < sprite.getCellCount(offset); ++k) {
					int cellX = entityData[1][entry + 2] + sprite.getCellDx(offset, k);
					int cellY = entityData[1][entry + 3] + sprite.getCellDy(offset, k);
					int cellW = sprite.getCellWidth(offset, k);
					int cellH = sprite.getCellHeight(offset, k);
					if (rectOverlap(x, y, width, height, cellX, cellY, cellW, cellH)
							&& withinRadius(centreX, centreY, cellX + (cellW >> 1), cellY + (cellH >> 1),
									cellW >= cellH ? cellW >> 1 : (cellH >> 1) + (width >> 1))) {
						return true;
					}
				}
			}
		}

		for (int entry = 0; entry < entityCounts[4]; entry += 4) {
			TileMap sprite = objSprites[entityData[4][entry]];
			int offset = sprite.getPointX(entityData[4][entry + 1], 0);
			int spriteW = sprite.getMaxWidth(offset);
			int spriteH = sprite.getMaxHeight(offset);
			// Taken together the first and last tests skip any entry whose first cell is 1x1
			// whatever its size; group 4 entries are not culled to the screen and their cell 0 is
			// left out.
			if ((sprite.getCellWidth(offset, 0) != 1 || sprite.getCellHeight(offset, 0) != 1 || spriteW >= 16 && spriteH >= 16)
					&& !isPassableSprite(sprite, entityData[4][entry + 1])
					&& rectOverlap(x, y, width, height, entityData[4][entry + 2], entityData[4][entry + 3], spriteW, spriteH)
					&& (sprite.getCellWidth(offset, 0) != 1 || sprite.getCellHeight(offset, 0) != 1)) {
				for (int k = 1; k < sprite.getCellCount(offset); ++k) {
					int cellX = entityData[4][entry + 2] + sprite.getCellDx(offset, k);
					int cellY = entityData[4][entry + 3] + sprite.getCellDy(offset, k);
					int cellW = sprite.getCellWidth(offset, k);
					int cellH = sprite.getCellHeight(offset, k);
					if (rectOverlap(x, y, width, height, cellX, cellY, cellW, cellH)
							&& withinRadius(centreX, centreY, cellX + (cellW >> 1), cellY + (cellH >> 1),
									cellW >= cellH ? cellW >> 1 : (cellH >> 1) + (width >> 1))) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public static boolean isBlockedAlong(int aX, int aY, int bX, int bY, int direction) {
		boolean result = false;
		// 1 and 4 test a one-pixel-wide column between the two y values, 2 and 8 a one-pixel-high
		// row between the x values, 3/12 and 6/9 a diagonal; any other direction is not blocked.
		switch (direction) {
		case 1:
		case 4:
			result = isBlocked(aX, aY < bY ? aY : bY, 1, Math.abs(aY - bY));
			break;
		case 2:
		case 8:
			result = isBlocked(aX < bX ? aX : bX, aY, Math.abs(aX - bX), 1);
			break;
		case 3:
		case 12:
			// For 3 and 12 the point with the larger y goes first, and for 6 and 9 the one with
			// the smaller y, as hitsInDirection expects.
			if (aY >= bY) {
				result = overlapsAlongDirection(aX, aY, bX, bY, direction);
			} else {
				result = overlapsAlongDirection(bX, bY, aX, aY, direction);
			}
			break;
		case 6:
		case 9:
			if (aY < bY) {
				result = overlapsAlongDirection(aX, aY, bX, bY, direction);
			} else {
				result = overlapsAlongDirection(bX, bY, aX, aY, direction);
			}
		}

		return result;
	}

	private static boolean overlapsAlongDirection(int x1, int y1, int x2, int y2, int direction) {
		for (int i = 0; i < entityCounts[1]; i += 4) {
			TileMap sprite = objSprites[entityData[1][i]];
			int offset = sprite.getPointX(entityData[1][i + 1], 0);
			// Only sprites whose largest extents are at least 16 by 16 take part; group 1 uses
			// cell 0 only, and group 4 uses cells from 1 up.
			if (sprite.getMaxWidth(offset) >= 16 && sprite.getMaxHeight(offset) >= 16
					&& hitsInDirection(x1, y1, x2, y2, entityData[1][i + 2] + sprite.getCellDx(offset, 0),
							entityData[1][i + 3] + sprite.getCellDy(offset, 0), sprite.getCellWidth(offset, 0),
							sprite.getCellHeight(offset, 0), direction)) {
				return true;
			}
		}

		for (int i = 0; i < entityCounts[4]; i += 4) {
			TileMap sprite = objSprites[entityData[4][i]];
			int offset = sprite.getPointX(entityData[4][i + 1], 0);
			if (sprite.getMaxWidth(offset) >= 16 && sprite.getMaxHeight(offset) >= 16) {
				for (int cell = 1; cell < sprite.getCellCount(offset); ++cell) {
					if (hitsInDirection(x1, y1, x2, y2, entityData[4][i + 2] + sprite.getCellDx(offset, cell),
							entityData[4][i + 3] + sprite.getCellDy(offset, cell),
							sprite.getCellWidth(offset, cell), sprite.getCellHeight(offset, cell), direction)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	// tests whether a 45-degree diagonal through (x1, y1) crosses the rectangle's edges
	private static boolean hitsInDirection(int x1, int y1, int x2, int y2, int x, int y, int w, int h,
										   int direction) {
		switch (direction) {
		case 3:
		case 12:
			// For 3 and 12 the line is x + y = x1 + y1, so at height y it sits at x1 - (y - y1);
			// each of the four rectangle edges is tested after a bounding-box check.
			if (!rectOverlap(x1, y2, x2 - x1, y1 - y2, x, y, w, h)) {
				return false;
			} else if (x1 - (y - y1) >= x && x1 - (y - y1) <= x + w) {
				return true;
			} else if (x1 - (y + h - y1) >= x && x1 - (y + h - y1) <= x + w) {
				return true;
			} else if (y1 - (x - x1) >= y && y1 - (x - x1) <= y + h) {
				return true;
			} else if (y1 - (x + w - x1) >= y && y1 - (x + w - x1) <= y + h) {
				return true;
			} else {
				return false;
			}
		case 6:
		case 9:
			if (!rectOverlap(x1, y1, x2 - x1, y2 - y1, x, y, w, h)) {
				// For 6 and 9 the line is x - y = x1 - y1. With x1 and y1 at 0 and a 4x4 rectangle
				// at (5, 3): at y 3 the line is at x 3, outside 5 to 9, and at y 7 it is at x 7,
				// inside, so it hits.
				return false;
			} else if (y - y1 + x1 >= x && y - y1 + x1 <= x + w) {
				return true;
			} else if (y + h - y1 + x1 >= x && y + h - y1 + x1 <= x + w) {
				return true;
			} else if (x - x1 + y1 >= y && x - x1 + y1 <= y + h) {
				return true;
			} else if (x + w - x1 + y1 >= y && x + w - x1 + y1 <= y + h) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}

	/**
	 * Frame lists mark decor drawn whole after the hero and ignored by isBlocked. Records other than 7
	 * and 8 are never passable.
	 */
	private static boolean isPassableSprite(TileMap sprite, int frameIndex) {
		boolean isPassable = false;
		switch (sprite.recordIndex) {
		case 7:
			if (frameIndex != 6 && frameIndex != 8 && frameIndex != 10 && frameIndex != 11 && frameIndex != 18
					&& frameIndex != 19 && frameIndex != 23 && frameIndex != 26 && frameIndex != 29 && frameIndex != 30) {
				isPassable = false;
			} else {
				isPassable = true;
			}
			break;
		case 8:
			if (frameIndex != 2 && frameIndex != 3 && frameIndex != 7 && frameIndex != 8 && frameIndex != 12) {
				isPassable = false;
			} else {
				isPassable = true;
			}
		}

		return isPassable;
	}

	public static void setEntityPos(int index, int x, int y) {
		// Makes group 2 entry index visible again at a new world position; index << 2 is the
		// entry's first short.
		entityDone[index] = false;
		entityData[2][(index << 2) + 2] = (short) x;
		entityData[2][(index << 2) + 3] = (short) y;
	}

	private static void resetEntityFlags(boolean includeDecor) {
		int doneIndex = 0;

		for (int entry = 0; entry < entityCounts[2]; entry += 4) {
			// With includeDecor false, entries of sprite 0 on frame 4 or 5 keep their done flags
			// and all others are cleared.
			if (!includeDecor && entityData[2][entry] == 0 && (entityData[2][entry + 1] == 4 || entityData[2][entry + 1] == 5)) {
				++doneIndex;
			} else {
				entityDone[doneIndex] = false;
				++doneIndex;
			}
		}

	}

	public static void setTextIndex(int index) {
		// Takes effect only on the next fresh loadLevel, when trigger texts are read and split.
		textIndex = index >= 0 ? index : 0;
	}

	private static String decodeUnicodeEscapes(String source) {
		int idx = 0;
		int len = source.length();
		StringBuffer buffer = new StringBuffer();

		while (idx < len) {
			char ch = source.charAt(idx);
			// Six characters, a backslash, u and four hex digits, become one char; a backslash
			// without room for all four is copied as is, and a non-hex digit throws, ending
			// trigger loading in loadLevel.
			if (ch == '\\' && idx + 6 <= len && source.charAt(idx + 1) == 'u') {
				String hex = source.substring(idx + 2, idx + 6);
				buffer.append((char) Integer.parseInt(hex, 16));
				idx += 6;
			} else {
				buffer.append(ch);
				++idx;
			}
		}

		return buffer.toString();
	}

	public static void showText(char[] text, boolean pressed) {
		// When DialogBox reports the text finished, sound resumes and the next update returns to
		// mode 0.
		if (DialogBox.ensureWidth(text, pressed)) {
			SoundPlayer.resume();
			nextMode = 0;
		}
	}

	static {
		textIndex = 0;
		dirTable = new byte[][]{{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
		indexTable = new int[][]{{91, 92, 93, 94}, {95, 96, 97, 98}, {99, 100, 101, 102},
			{103, 104, 105, 106}};
		scratch = new int[1];
		header = new short[8];
		fixedX = new FixedPoint(0L);
		fixedY = new FixedPoint(0L);
		// Starts at -1 so a first loadAtlas always reads its image.
		atlasKey = -1;
		atlasOffsets = new short[129];
		objSprites = new TileMap[6];
		uiSprites = new TileMap[2];
		triggers = new short[152];
		dialogTexts = new char[19][];
		pakIndex = -1;
	}
}
