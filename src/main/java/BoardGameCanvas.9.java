import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BoardGameCanvas extends FullCanvas implements Runnable {

	/**
	 * Tiles are 16 px square, so the "<< 4" shifts elsewhere are the same as multiplying by tileW
	 * or tileH.
	 */
	private static final byte tileW = 16;
	private static final byte tileH = 16;

	/**
	 * These building type codes double as the row index into tileImages (20 and 21).
	 */
	private static final byte _BUILDINGS_0 = 20;
	private static final byte _BUILDINGS_1 = 21;

	private boolean running = true;

	private Player player; // 音效

	private final int bx2;
	private byte animFrame;
	private byte beBlock;
	private final boolean debugMode;

	private int mapWidth, mapHeight;

	private byte[][] tileMap;
	private byte[][] board;

	private int elapsedTicks;

	// 螢幕的X與Y
	private short screenWidth, screenHeight;

	private boolean paused;
	private byte cursorCol,
			cursorRow;
	private byte direction2; // 方向
	private byte hitCount;
	private byte ammo;
	private byte menuIndex2;
	private byte actionIndex;

	private boolean animating;

	private byte currentPlayer2;
	private byte[][] slots;

	private final int[] itemPrices;

	private byte diceValue;
	private byte phase;
	private byte lastAction;

	private Image[] diceImages;
	private Image logoImage;
	private Image[] backgroundImages;
	private Image[] heroImages; // 玩家
	private Image[][] tileImages;
	private Image[][] cardImages;
	private Image backgroundImage;
	private Image backgroundImage2;
	private Image[] cursorImages;
	private Image[] buttonImages;

	private Image arrowImage;
	private Image[] arrowImages;
	private Image[] bulletImages;
	private Image dieImage;
	private Image cardImage;
	private Image gauzeImage;
	private Image babyImage;
	private Image heartImage;

	private Image[] arImages;
	private Image[] effectImages;
	private Image dateImage;

	private boolean loaded;

	public byte[][] buildings;
	public byte[] cellRefs;
	public byte[][] cardDefs;
	public int counter;
	public int keyCode2;
	public byte offsetX, offsetY;
	public short drawCol, drawRow;
	public short bx, y;
	public int sheetCol, elapsedMs2;
	public short minCol, minRow, boxWidth, boxHeight;
	public short drawX, drawY;
	public boolean active;
	public int blockFlags, rotationAngle, burstCount;
	public int heroX, heroY, heroFrameOffset;
	public int keyAction;
	public byte[][][] frameOffsets;
	public byte[][] itemOffsets;
	public static int checkCode0 = 0x4b6c;
	public static int checkCode1 = 0xddad;
	public static int checkCode2 = 0x2665;
	public static int checkCode3 = 0xcd8f;
	public static int checkSeed6 = 0xed5b;
	public static int checkCode7 = 0x83e5;

	/**
	 * Bit 1 holds back horizontal scrolling and bit 2 vertical scrolling for the current facing
	 * (direction2 1 to 4). When active is set, both bits are set whatever the cursor position.
	 */
	public void updateScrollFlags() {
		if (checkCode0 != ChecksumTable.codes[0]) {
			return;
		}
		blockFlags = 0;
		switch (direction2) {
			case 1:
				if (boxHeight <= mapHeight) {
					if ((offsetY < 0 && cursorRow - offsetY - 1 < 6)) {
						blockFlags |= 2;
					}
				} else {
					blockFlags |= 2;
				}
				if (offsetX < -1 || cursorCol - offsetX - 2 > 5) {
					blockFlags |= 1;
				}
				break;
			case 2:
				if (offsetY < 0 || cursorRow - 6 - 1 > offsetY) {
					blockFlags |= 2;
				}
				if (offsetX < -1 && cursorCol - 5 - 2 < offsetX || boxWidth > mapWidth) {
					blockFlags |= 1;
				}
				break;
			case 3:
				if (offsetX < -1 && cursorCol - offsetX - 2 < 5 || boxWidth > mapWidth) {
					blockFlags |= 1;
				}
				if (boxHeight > mapHeight || offsetY < 0 && cursorRow - offsetY - 1 < 6) {
					blockFlags |= 2;
				}
				break;
			case 4:
				if (offsetX < -1 || cursorCol - offsetX > 7) {
					blockFlags |= 1;
				}
				if (offsetY < 0 || cursorRow - offsetY > 7) {
					blockFlags |= 2;
				}
				break;
		}
		if (active) {
			blockFlags |= 3;
		}
	}

	public void drawTerrain(Graphics graphicsContext) {
		if (checkCode0 != ChecksumTable.codes[0]) {
			return;
		}
		// With a blocked axis the view origin is pinned to -32 (x) or -16 (y). Otherwise drawX and
		// drawY keep whatever value they already had.
		updateScrollFlags();
		if ((blockFlags & 1) > 0) {
			drawX = -32;
		}
		if ((blockFlags & 2) > 0) {
			drawY = -16;
		}
		bx = drawX;
		y = drawY;
		drawRow = minRow;
		while (drawRow < boxHeight) {
			drawCol = minCol;
			while (drawCol < boxWidth) {
				// Cells outside the map are filled black but still advance bx, so the columns stay
				// aligned.
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(bx, y, tileW, tileH);
					bx = (short) (bx + tileW);
				} else {
					// row and column of the tile within the tile sheet
					elapsedMs2 = tileMap[drawCol][drawRow] / elapsedTicks;
					// The tile index is split into a sheet row and column, with elapsedTicks as
					// the number of tiles per sheet row. elapsedTicks must be non-zero. For
					// example, with 8 per row, tile 19 gives row 2, column 3, so the sheet is
					// drawn at (bx-48, y-32) and clipped to one 16x16 cell.
					sheetCol = tileMap[drawCol][drawRow] - elapsedMs2 * elapsedTicks;
					if (tileMap[drawCol][drawRow] >= 0) {
						graphicsContext.setClip(bx, y, tileW, tileH);
						graphicsContext.drawImage(logoImage, bx - (sheetCol << 4), y - (elapsedMs2 << 4), Graphics.TOP | Graphics.LEFT);
					} else {
						graphicsContext.setColor(0);
						graphicsContext.fillRect(bx, y, tileW, tileH);
					}
					bx = (short) (bx + tileW);
				}
				drawCol++;
			}
			bx = drawX;
			y = (short) (y + tileH);
			drawRow++;
		}
	}

	/**
	 * The scan starts one column left (drawX-16, minCol-1) and runs one extra row and column.
	 * Images here are drawn at (bx-16, y-16), so cells just outside the view can still reach into
	 * it.
	 */
	private void drawCellLayer(Graphics graphicsContext) {
		if (checkCode3 != ChecksumTable.codes[3]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		bx = (short) (drawX - 16);
		y = drawY;
		drawRow = minRow;
		while (drawRow < boxHeight + 1) {
			drawCol = (short) (minCol - 1);
			while (drawCol < boxWidth + 1) {
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(bx, y, tileW, tileH);
					bx = (short) (bx + tileW);
				} else {
					// Only board values 0 to 19 belong to this layer. Of these, only 0 to 2 and 10
					// to 14 are drawn.
					if (board[drawCol][drawRow] >= 0 && board[drawCol][drawRow] <= 19) {
						switch (board[drawCol][drawRow]) {
							case 0:
							case 1:
							case 2:
								graphicsContext.drawImage(tileImages[board[drawCol][drawRow]][0], bx - 16, y - 16, Graphics.TOP | Graphics.LEFT);
								break;
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Values 10 to 14 are drawn on top of base tile 0. The overlay
								// goes at (bx-1, y-20).
								graphicsContext.drawImage(tileImages[0][0], bx - 16, y - 16, Graphics.TOP | Graphics.LEFT);
								graphicsContext.drawImage(tileImages[board[drawCol][drawRow]][0], bx - 16 + 15, y - 16 - 4, Graphics.TOP | Graphics.LEFT);
								break;
						}
					}
					bx = (short) (bx + tileW);
				}
				drawCol++;
			}
			bx = (short) (drawX - 16);
			y = (short) (y + tileH);
			drawRow++;
		}
	}

	private void drawObjects(Graphics graphicsContext) {
		if (checkCode0 != ChecksumTable.codes[0]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		// The scan starts three columns left (drawX-48) and runs three extra columns and eight
		// extra rows. Building images are larger than a cell, so buildings anchored off-screen can
		// still show.
		bx = (short) (drawX - 48);
		y = drawY;
		drawRow = minRow;
		while (drawRow < boxHeight + 8) {
			drawCol = (short) (minCol - 3);
			while (drawCol < boxWidth + 3) {
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(bx, y, tileW, tileH);
					bx = (short) (bx + tileW);
				} else {
					// Board values 20 to 39 mark building cells. The building is looked up through
					// cellRefs, which is row-major: index = drawRow * mapWidth + drawCol.
					if (board[drawCol][drawRow] >= _BUILDINGS_0 && board[drawCol][drawRow] <= 39) {
						byte ref = cellRefs[drawRow * mapWidth + drawCol];
						// A reference outside buildings is treated as fatal: it is printed and
						// then the application exits.
						if (ref < 0 || ref >= buildings.length) {
							debugPrintLine(new StringBuffer().append("error in mapBuildAssitant[y*mapWidth+x] = ").append(ref).toString());
							System.exit(0);
						}
						switch (buildings[ref][0]) {
							case _BUILDINGS_0:
								// Row layout: [0] type, [3] colour index into itemPrices (negative
								// means no outline), [4] level (0 means nothing is drawn), [5]
								// image variant. animFrame must be at least 1, because animFrame-1
								// indexes frameOffsets.
								if (buildings[ref][4] > 0) {
									graphicsContext.drawImage(tileImages[20][buildings[ref][4] - 1], bx + frameOffsets[animFrame - 1][buildings[ref][4]][0], y + frameOffsets[animFrame - 1][buildings[ref][4]][1], Graphics.TOP | Graphics.LEFT);
									if (buildings[ref][3] >= 0) {
										graphicsContext.setColor(itemPrices[buildings[ref][3]]);
										// The three passes (row -1 to 1) draw the outline three
										// pixels thick.
										for (byte row = -1; row <= 1; row++) {
											graphicsContext.drawLine(bx - 16, y + row - 3, bx + 16, y + 16 + row - 3);
											graphicsContext.drawLine(bx + 16, y + 16 + row - 3, bx + 48, y + row - 3);
										}
									}
								}
								break;
							case _BUILDINGS_1:
								if (buildings[ref][4] > 0) {
									if (buildings[ref][5] == 0) {
										graphicsContext.drawImage(tileImages[21][0], bx + frameOffsets[animFrame - 1][5][0], y + frameOffsets[animFrame - 1][5][1], Graphics.TOP | Graphics.LEFT);
									} else if (buildings[ref][5] == 1) {
										graphicsContext.drawImage(tileImages[21][1], bx + frameOffsets[animFrame - 1][6][0], y + frameOffsets[animFrame - 1][6][1], Graphics.TOP | Graphics.LEFT);
									}
									if (buildings[ref][3] >= 0) {
										graphicsContext.setColor(itemPrices[buildings[ref][3]]);
										for (byte row = -1; row <= 1; row++) {
											graphicsContext.drawLine(bx - 48, y - 16 + row - 3, bx + 16, y + 16 + row - 3);
											graphicsContext.drawLine(bx + 16, y + 16 + row - 3, bx + 80, y - 16 + row - 3);
										}
									}
								}
								break;
						}
					}
					bx = (short) (bx + tileW);
				}
				drawCol++;
			}
			bx = (short) (drawX - 48);
			y = (short) (y + tileH);
			drawRow++;
		}
	}

	private void drawSprites(Graphics graphicsContext) {
		if (checkSeed6 != ChecksumTable.codes[6]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		bx = (short) (drawX - 16);
		y = drawY;
		for (byte card = 0; card < cardDefs.length; card++) {
			// The column and row in cardDefs are compared against the same widened window as the
			// cell layer (minCol-1 to boxWidth, minRow to boxHeight).
			if (cardDefs[card][1] >= minCol - 1 && cardDefs[card][1] < boxWidth + 1 && cardDefs[card][2] >= minRow && cardDefs[card][2] < boxHeight + 1) {
				rotationAngle = bx + ((cardDefs[card][1] - (minCol - 1)) * tileW);
				burstCount = y + ((cardDefs[card][2] - minRow) * tileH);
				if (cardDefs[card][4] >= 0) {
					switch (cardDefs[card][4]) {
						case 0:
							graphicsContext.drawImage(cardImages[0][0], rotationAngle + itemOffsets[0][0], burstCount + itemOffsets[0][1], Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							graphicsContext.drawImage(cardImages[3][0], rotationAngle + itemOffsets[3][0], burstCount + itemOffsets[3][1], Graphics.TOP | Graphics.LEFT);
							break;
					}
				}
				// Field [9] is a bitmask of the players standing on the cell: 1, 2, 4, 8 for
				// players 0 to 3. The current player is drawn here only when keyCode2 >= 0.
				if (cardDefs[card][9] != 0) {// Multi player overlap
					rotationAngle += 5;
					burstCount -= 34;
					graphicsContext.setClip(rotationAngle, burstCount, 24, 40);
					if ((cardDefs[card][9] & 1) == 1 && (currentPlayer2 != 0 || (currentPlayer2 == 0 && keyCode2 >= 0))) {
						// Each facing takes a 72 px strip of the hero sheet, so the sheet is
						// shifted by (facing-1)*72. The 24x40 clip shows one frame.
						int shift = ((slots[0][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[0], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					if ((cardDefs[card][9] & 2) == 2 && (currentPlayer2 != 1 || (currentPlayer2 == 1 && keyCode2 >= 0))) {
						int shift = ((slots[1][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[1], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					if ((cardDefs[card][9] & 4) == 4 && (currentPlayer2 != 2 || (currentPlayer2 == 2 && keyCode2 >= 0))) {
						int shift = ((slots[2][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[2], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					if ((cardDefs[card][9] & 8) == 8 && (currentPlayer2 != 3 || (currentPlayer2 == 3 && keyCode2 >= 0))) {
						int shift = ((slots[3][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[3], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					graphicsContext.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	public void drawHero(Graphics graphicsContext) {
		if (checkCode0 != ChecksumTable.codes[0]) {
			return;
		}
		// Cell to screen: (cursorCol-minCol-2)*16, plus 5. For example, with cursorCol = minCol+5
		// this gives 53. The -34 on y lifts the 40 px sprite so that it stands on the cell.
		heroX = (((cursorCol - minCol - 2) << 4)) + 5;
		heroY = (((cursorRow - minRow - 1) << 4)) - 34;
		updateScrollFlags();
		// On an axis where scrolling is blocked, hitCount and ammo are added to x and y.
		if ((blockFlags & 1) > 0) {
			heroX += hitCount;
		}
		if ((blockFlags & 2) > 0) {
			heroY += ammo;
		}
		// When actionIndex is non-zero, it is shown as a number above the hero.
		if (actionIndex != 0) {
			drawText(graphicsContext, 1, new StringBuffer().append(actionIndex).append("").toString(), heroX + 22, heroY - 16, 0);
		}
		graphicsContext.setClip(heroX, heroY, 24, 40);
		// 動畫
		heroFrameOffset = (direction2 - 1) * 72;
		Image image = heroImages[currentPlayer2];
		if (keyCode2 == 1) {
			// When keyCode2 is 1, babyImage replaces the player's own sheet.
			image = babyImage;
		}
		// menuIndex2 picks a 24 px frame within the 72 px facing strip. Steps 0 and 2 both use
		// frame 0, step 1 uses frame 1 and step 3 uses frame 2.
		switch (menuIndex2) {
			case 0:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 0, heroY, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 24, heroY, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 0, heroY, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 48, heroY, Graphics.TOP | Graphics.LEFT);
				break;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawCursor(Graphics graphicsContext) {
		if (checkCode1 != ChecksumTable.codes[1]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		heroX = (cursorCol - minCol - 2) << 4;
		heroY = (cursorRow - minRow - 1) << 4;
		updateScrollFlags();
		if ((blockFlags & 1) > 0) {
			heroX += hitCount;
		}
		if ((blockFlags & 2) > 0) {
			heroY += ammo;
		}
		// Uses the same cell-to-screen mapping and scroll offsets as drawHero, without the hero's
		// +5/-34 sprite offset.
		graphicsContext.drawImage(cursorImages[0], heroX + 14, heroY - 7, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		if (checkCode3 != ChecksumTable.codes[3]) {
			return;
		}
		keyAction = keyCode;
		// map game actions onto the device's arrow and select key codes
		switch (getGameAction(keyCode)) {
			case UP: {
				keyAction = -1;
				break;
			}
			case LEFT: {
				keyAction = -3;
				break;
			}
			case RIGHT: {
				keyAction = -4;
				break;
			}
			case DOWN: {
				keyAction = -2;
				break;
			}
			case FIRE: {
				keyAction = KEY_NUM5;
				break;
			}
		}
		// This runs after the game-action mapping. Soft keys -6 and -7 therefore keep their own
		// codes even if the device also reports a game action for them.
		switch (keyCode) {
			case -7: {
				keyAction = -7;
				break;
			}
			case -6: {
				keyAction = -6;
				break;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		if (checkCode2 != ChecksumTable.codes[2]) {
			return;
		}
		// 9999 stands for "no key held".
		keyAction = 9999;
	}

	/**
	 * A new image is loaded only when the slot is empty. If loading fails, the path is logged and
	 * null is returned. If the check fails, null is also returned, and callers assign the result
	 * back, so the slot is cleared.
	 */
	private Image loadImage(Image image, String path) {
		if (checkCode2 != ChecksumTable.codes[2]) {
			return null;
		}
		if (image == null) {
			try {
				return Image.createImage(path);
			} catch (Exception e) { // 若找不到開檔的話
				debugPrintLine(new StringBuffer().append("create Image error:").append(path).toString());
				return image;
			}
		}
		return image;
	}

	private void setPhase(byte newValue, int value) { // 設定階段
		if (checkCode1 != ChecksumTable.codes[1]) {
			return;
		}
		diceValue = newValue;
		// A value outside the byte range leaves phase unchanged, but diceValue is still updated.
		if (value <= Byte.MAX_VALUE && value >= Byte.MIN_VALUE) {
			phase = (byte) value;
		}
		// 0 loads the logo images. 1 frees the logo and level images and then loads the title set.
		// 2 frees the title set.
		switch (diceValue) {
			case 0: {
				runLoadStep(-1, true, 999);
				break;
			}
			case 1: {
				runLoadStep(-1, false, 999);
				runLoadStep(2, false, 999);
				runLoadStep(0, true, 999);
				break;
			}
			case 2: {
				runLoadStep(0, false, 999);
				break;
			}
		}
	}

	private boolean runLoadStep(int step, boolean load, int arg) {
		if (checkCode3 != ChecksumTable.codes[3]) {
			return false;
		}
		switch (step) {
			case -1:
				return loadLogoImages(load, arg);
			case 0:
				return loadTitleImages(load, arg);
			case 1:
				return loadImageByCode(load, arg);
			case 2:
				return loadLevelImages(load, arg);
			// An unknown step is logged and reported as false.
			default:
				debugPrint("error in loadData(int step,boolean is)");
				debugPrint(new StringBuffer().append("step = ").append(step).toString());
				break;
		}
		return false;
	}

	// -------------開場主圖--------------
	private boolean loadLogoImages(boolean load, int arg) {
		if (checkCode3 != ChecksumTable.codes[3]) {
			return false;
		}
		if (load) {
			for (int index = 0; index < diceImages.length; index++) {
				diceImages[index] = loadImage(diceImages[index], new StringBuffer().append("/logo").append(index).append(".png").toString());
			}
		} else {
			for (int index = 0; index < diceImages.length; index++) {
				if (diceImages[index] != null) {
					diceImages[index] = null;
					// Garbage collection is requested after each image is freed.
					System.gc();
				}
			}
		}
		return true;
	}

	// -- title loader --
	private boolean loadTitleImages(boolean load, int arg) {
		if (checkCode3 != ChecksumTable.codes[3]) {
			return false;
		}
		if (load) {
			for (int index = 0; index < backgroundImages.length; index++) {
				if (backgroundImages[index] == null) {
					backgroundImages[index] = loadImage(backgroundImages[index], new StringBuffer().append("/title_").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < bulletImages.length; index++) {
				if (bulletImages[index] == null) {
					bulletImages[index] = loadImage(bulletImages[index], new StringBuffer().append("/h_").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < buttonImages.length; index++) {
				if (buttonImages[index] == null) {
					buttonImages[index] = loadImage(buttonImages[index], new StringBuffer().append("/num").append(index).append(".png").toString());
				}
			}
			if (gauzeImage == null) {
				gauzeImage = loadImage(gauzeImage, "/gauze.png");
			}
			for (int index = 0; index < arImages.length; index++) {
				if (arImages[index] == null) {
					arImages[index] = loadImage(arImages[index], new StringBuffer().append("/ar").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < effectImages.length; index++) {
				if (effectImages[index] == null) {
					effectImages[index] = loadImage(effectImages[index], new StringBuffer().append("/star").append(index).append(".png").toString());
				}
			}
		} else {
			// Unloading frees only backgrounds and bullets. Buttons, gauze, ar and star images
			// stay loaded.
			for (int index = 0; index < backgroundImages.length; index++) {
				backgroundImages[index] = null;
			}
			for (int index = 0; index < bulletImages.length; index++) {
				bulletImages[index] = null;
			}
			System.gc();
		}
		return true;
	}

	private boolean loadImageByCode(boolean load, int code) {
		if (checkCode7 != ChecksumTable.codes[7]) {
			return false;
		}
		int h;
		// A negative code is rejected before any loading.
		if (code < 0) {
			debugPrint("error in loadData_1 guage < 0");
			return false;
		}
		// With load false nothing is freed. Every load returns false; only code 50 returns true.
		// Codes not listed have no effect.
		if (load) {
			switch (code) {
				case 0:
					for (h = 0; h < 4; h++) {
						heroImages[h] = loadImage(heroImages[h], new StringBuffer().append("/p").append(h).append(".png").toString());
					}
					break;
				case 1:
					babyImage = loadImage(babyImage, "/baby.png");
					break;
				case 2:
					heartImage = loadImage(heartImage, "/wind.png");
					break;
				case 10:
					tileImages[10][0] = loadImage(tileImages[10][0], "/_10_0.png");
					break;
				case 11:
					tileImages[11][0] = loadImage(tileImages[11][0], "/_11_0.png");
					break;
				case 12:
					tileImages[12][0] = loadImage(tileImages[12][0], "/_12_0.png");
					break;
				case 13:
					tileImages[13][0] = loadImage(tileImages[13][0], "/_13_0.png");
					break;
				case 14:
					tileImages[14][0] = loadImage(tileImages[14][0], "/_14_0.png");
					break;
				case 30:
					cardImages[0][0] = loadImage(cardImages[0][0], "/item_0_0.png");
					break;
				case 31:
					dieImage = loadImage(dieImage, "/die.png");
					break;
				case 32:
					backgroundImage = loadImage(backgroundImage, "/statusBar.png");
					break;
				case 33:
					backgroundImage2 = loadImage(backgroundImage2, "/gameMenu.png");
					break;
				case 34:
					for (h = 0; h < cursorImages.length; h++) {
						cursorImages[h] = loadImage(cursorImages[h], new StringBuffer().append("/cursor_").append(h).append(".png").toString());
					}
					break;
				case 35:
					for (h = 0; h < buttonImages.length; h++) {
						buttonImages[h] = loadImage(buttonImages[h], new StringBuffer().append("/num").append(h).append(".png").toString());
					}
					break;
				case 36:
					arrowImage = loadImage(arrowImage, "/subShot.png");
					break;
				case 37:
					for (h = 0; h < arrowImages.length; h++) {
						arrowImages[h] = loadImage(arrowImages[h], new StringBuffer().append("/boom_").append(h).append(".png").toString());
					}
					break;
				case 38:
					cardImages[3][0] = loadImage(cardImages[3][0], "/item_3_0.png");
					break;
				case 39:
					for (h = 0; h < bulletImages.length; h++) {
						bulletImages[h] = loadImage(bulletImages[h], new StringBuffer().append("/h_").append(h).append(".png").toString());
					}
					break;
				case 40:
					cardImage = loadImage(cardImage, "/card.png");
					break;
				case 42:
					dateImage = loadImage(dateImage, "/date.png");
					break;
				case 50:
					return true;
				default:
					break;
			}
		}
		return false;
	}
}
