import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BoardGameCanvas extends FullCanvas implements Runnable {
	private boolean running = true;
	private Player player;
	private final int cellSize2;
	private byte stage;
	private final boolean debugMode;
	private static final int cellSize;
	private static final int lineHeight;
	private Random random;
	private int mapWidth;
	private int mapHeight;
	private byte[][] tileMap;
	private byte[][] board;
	private short screenWidth;
	private short screenHeight;
	public final int pieceWidth;
	public final int pieceHeight;
	private byte activeIndex;
	private boolean paused;
	private byte cursorCol;
	private byte cursorRow;
	private byte direction2;
	private byte hitCount;
	private byte ammo;
	private byte menuIndex2;
	private byte actionIndex;
	private boolean animating;
	private byte currentPlayer2;
	private byte[][] slots;
	private final int[] itemPrices;
	private short bonus;
	private final short[] baseSpeedY;
	private final short[] baseSpeedY2;
	private long[] cash;
	private long[] bestTimes;
	private int[] buildCount;
	private int[] cardOrder;
	private byte[][] cardCounts;
	private byte[] cardIds;
	private int bossHp;
	private final byte limit;
	private Image backgroundImage;
	private Image arrowImage;
	private Image[] arrowImages;
	private Image[] bulletImages;
	private Image dieImage;
	private Image heartImage;
	private Image[] effectImages;
	private Image dateImage;
	private boolean loaded;
	public byte[][] cardDefs;
	public int stepCount;
	public int keyCode2;
	public byte phase2;
	public byte confirmChoice;
	public byte tickCount;
	public boolean dirty;
	public byte[] cardTypes;
	public byte[] cardOwners;
	public int[] cardTargets;
	public int[] cardDurations;
	public int[] cardCosts;
	public int[] cardTurns;
	public int[] cardPositions;
	public boolean[] cardActive;
	public byte[] animData;
	public int bgScroll;
	public byte animIndex;
	public byte scrollOffset;
	public byte alpha;
	public byte bounce;
	public boolean commandFlag;
	public int[] keyStates;
	public final byte[] menuPadding;
	public byte offsetX;
	public byte offsetY;
	public short bankBalance;
	public short bankReserve;
	public short minCol;
	public short minRow;
	public short boxWidth;
	public short boxHeight;
	public short drawX;
	public short drawY;
	public boolean active;
	public int blockFlags;
	public int keyAction;
	public short year;
	public short month;
	public short day;
	private final byte[] pieceKinds;
	// Expected values of ChecksumTable.entries; each method returns early on a mismatch.
	public static int checkCode1 = 56749;
	public static int checkCode2 = 9829;
	public static int checkCode3 = 52623;
	public static int checkCode4 = 44561;
	public static int checkCode5 = 11471;
	public static int checkSeed6 = 60763;
	public static int checkCode7 = 33765;

	/**
	 * Advances one walking step. tickCount 0 means a step is in progress and 1 means waiting for a
	 * key. Returns -1 while nothing is decided, 0 on key -7 and 1 on key -6 or 53.
	 */
	public byte tickMover() {
		if (checkCode2 != ChecksumTable.entries[2]) {
			return 0;
		}
		int i = -1;
		if (this.tickCount == 0) {
			// A step takes 4 calls. Each call moves the pixel offsets by ammo ±4 and hitCount ±8,
			// so a finished step has moved ±16 by ±32 before both are reset to 0.
			this.menuIndex2 = (byte) (this.menuIndex2 + 1);
			switch (this.direction2) {
				case 1:
					this.ammo = (byte) (this.ammo + 4);
					this.hitCount = (byte) (this.hitCount - 8);
					break;
				case 2:
					this.ammo = (byte) (this.ammo - 4);
					this.hitCount = (byte) (this.hitCount + 8);
					break;
				case 3:
					this.hitCount = (byte) (this.hitCount + 8);
					this.ammo = (byte) (this.ammo + 4);
					break;
				case 4:
					this.hitCount = (byte) (this.hitCount - 8);
					this.ammo = (byte) (this.ammo - 4);
					break;
			}
			// At the end of a step the grid position changes by one diagonal cell: column ±2 and
			// row ±1. The signs must match the per-frame drift in the switch above, or the sprite
			// jumps when the offsets reset.
			if (this.menuIndex2 >= 4) {
				this.tickCount = (byte) 1;
				this.menuIndex2 = (byte) 0;
				this.hitCount = (byte) 0;
				this.ammo = (byte) 0;
				updateScrollFlags();
				switch (this.direction2) {
					case 1:
						// Bit 2 of blockFlags holds the vertical view offset and bit 1 the
						// horizontal one, checked right after updateScrollFlags(). The cursor
						// itself always moves.
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
					case 2:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 3:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 4:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
				}
			}
		}
		if (this.tickCount == 1) {
			switch (this.keyAction) {
				// 9999 marks the key as consumed, so the same press is not handled again on the
				// next tick.
				case -7:
					i = 0;
					this.keyAction = 9999;
					break;
				case -6:
				case 53:
					i = 1;
					this.keyAction = 9999;
					break;
				case -4:
					// The facing direction is updated even when the target cell is closed.
					// tickCount then stays 1, so the piece turns without moving.
					if (isCellOpen(this.cursorCol + 2, this.cursorRow + 1)) {
						this.tickCount = (byte) 0;
					}
					this.direction2 = (byte) 3;
					break;
				case -3:
					if (isCellOpen(this.cursorCol - 2, this.cursorRow - 1)) {
						this.tickCount = (byte) 0;
					}
					this.direction2 = (byte) 4;
					break;
				case -2:
					if (isCellOpen(this.cursorCol - 2, this.cursorRow + 1)) {
						this.tickCount = (byte) 0;
					}
					this.direction2 = (byte) 1;
					break;
				case -1:
					if (isCellOpen(this.cursorCol + 2, this.cursorRow - 1)) {
						this.tickCount = (byte) 0;
					}
					this.direction2 = (byte) 2;
					break;
			}
		}
		return (byte) i;
	}

	/**
	 * In cursor mode (active, keyCode2 0, a confirmed choice) the cell must lie inside the visible
	 * window. Otherwise it only has to lie inside the map, excluding row and column 0. The x+1
	 * test keeps both columns of the two-wide cell inside.
	 */
	public boolean isCellOpen(int x, int y) {
		if (checkCode3 != ChecksumTable.entries[3]) {
			return false;
		}
		if (this.active && this.keyCode2 == 0 && this.confirmChoice >= 0) {
			return x >= this.offsetX + 3 && x + 1 < this.offsetX + 2 + this.pieceWidth && y >= this.offsetY + 2 && y < this.offsetY + 1 + this.pieceHeight;
		}
		return x >= 1 && x + 1 < this.mapWidth && y >= 1 && y < this.mapHeight;
	}

	/**
	 * Takes the first free of the 20 effect slots. When all are busy the effect is silently
	 * dropped. cardCosts/cardTurns hold the current x/y and cardPositions counts drawn frames.
	 */
	public void spawnEffect(byte type, int x, int y) {
		if (checkCode7 != ChecksumTable.entries[7]) {
			return;
		}
		int i = 0;
		while (true) {
			if (i >= 20) {
				break;
			}
			if (!this.cardActive[i]) {
				this.dirty = true;
				this.cardActive[i] = true;
				this.cardOwners[i] = type;
				this.cardTypes[i] = 0;
				this.cardTargets[i] = x;
				this.cardDurations[i] = y;
				this.cardCosts[i] = this.cardTargets[i];
				this.cardTurns[i] = this.cardDurations[i];
				this.cardPositions[i] = 0;
				break;
			}
			i++;
		}
	}

	public void renderFrame(Graphics graphics) {
		if (checkCode3 != ChecksumTable.entries[3]) {
			return;
		}
		updateEffects();
		drawEffects(graphics);
	}

	/**
	 * The per-type state machines run on cardTypes. Frame counters in cardPositions advance only
	 * in drawEffects, so renderFrame must call update before draw.
	 */
	public void updateEffects() {
		if (checkCode4 != ChecksumTable.entries[4]) {
			return;
		}
		this.dirty = false;
		for (int i = 0; i < 20; i++) {
			if (this.cardActive[i]) {
				this.dirty = true;
				switch (this.cardOwners[i]) {
					case 2:
						switch (this.cardTypes[i]) {
							case 0:
								this.cardCosts[i] = this.cardTargets[i];
								// Type 2 falls from y = -20 in steps of 20 until it reaches the
								// target y. It then hands off to a type 100 effect at the target.
								this.cardTurns[i] = -20;
								this.cardTypes[i] = (byte) 1;
								break;
							case 1:
								break;
							default:
								continue;
						}
						this.cardTurns[i] = this.cardTurns[i] + 20;
						if (this.cardTurns[i] >= this.cardDurations[i]) {
							this.cardActive[i] = false;
							// The slot was just cleared, so the spawn lands at index i or lower
							// and is not updated again in this pass.
							spawnEffect((byte) 100, this.cardTargets[i], this.cardDurations[i]);
						}
						break;
					case 80:
						switch (this.cardTypes[i]) {
							case 0:
								// Type 80 rises 3 px per tick and ends 30 px above its start,
								// which is 10 ticks.
								this.cardTurns[i] = this.cardTurns[i] - 3;
								if (Math.abs(this.cardDurations[i] - this.cardTurns[i]) >= 30) {
									this.cardActive[i] = false;
								}
								continue;
							default:
								continue;
						}
					case 99:
						switch (this.cardTypes[i]) {
							case 0:
								// Type 99 enters horizontally centred from y = -30 and drops 20 px
								// per tick. On landing it holds for 20 drawn frames, because
								// cardPositions restarts at 0 there.
								this.cardCosts[i] = this.screenWidth >> 1;
								this.cardTurns[i] = -30;
								this.cardTypes[i] = (byte) 1;
								break;
							case 1:
								break;
							case 2:
								if (this.cardPositions[i] >= 20) {
									this.cardActive[i] = false;
								}
								continue;
							default:
								continue;
						}
						this.cardTurns[i] = this.cardTurns[i] + 20;
						if (this.cardTurns[i] >= this.cardDurations[i]) {
							this.cardTypes[i] = (byte) 2;
							this.cardTurns[i] = this.cardDurations[i];
							this.cardPositions[i] = 0;
						}
						break;
					case 100:
						switch (this.cardTypes[i]) {
							case 0:
								this.cardCosts[i] = this.cardTargets[i];
								this.cardTurns[i] = this.cardDurations[i];
								this.cardTypes[i] = (byte) 1;
								continue;
							default:
								continue;
						}
					case 101:
						switch (this.cardTypes[i]) {
							case 0:
								this.cardCosts[i] = this.cardTargets[i];
								this.cardTurns[i] = this.cardDurations[i];
								this.cardTypes[i] = (byte) 1;
								continue;
							case 1:
								// Type 101 drifts 1 px right per tick and ends after 12 drawn
								// frames.
								this.cardCosts[i] = this.cardCosts[i] + 1;
								if (this.cardPositions[i] >= 12) {
									this.cardActive[i] = false;
								}
								continue;
							default:
								continue;
						}
				}
			}
		}
	}

	/**
	 * Skipped entirely when updateEffects found no active slot.
	 */
	public void drawEffects(Graphics graphics) {
		if (checkCode2 != ChecksumTable.entries[2]) {
			return;
		}
		if (this.dirty) {
			for (int i = 0; i < 20; i++) {
				if (this.cardActive[i]) {
					switch (this.cardOwners[i]) {
						case 2:
							graphics.drawImage(this.arrowImage, this.cardCosts[i], this.cardTurns[i], 1 | 0x10);
							break;
						case 70:
							// Type 70 is only animated here. Frames 0-7 cycle images 0..3, two
							// frames each, then 8-13 play images 2, 1, 0 back down, and the slot
							// ends at 14.
							if (this.cardPositions[i] < 8) {
								graphics.drawImage(this.effectImages[(this.cardPositions[i] % 8) / 2], this.cardCosts[i], this.cardTurns[i], 1 | 2);
							} else {
								if (this.cardPositions[i] >= 8 && this.cardPositions[i] < 10) {
									graphics.drawImage(this.effectImages[2], this.cardCosts[i], this.cardTurns[i], 1 | 2);
								}
								if (this.cardPositions[i] >= 10 && this.cardPositions[i] < 12) {
									graphics.drawImage(this.effectImages[1], this.cardCosts[i], this.cardTurns[i], 1 | 2);
								}
								if (this.cardPositions[i] >= 12 && this.cardPositions[i] < 14) {
									graphics.drawImage(this.effectImages[0], this.cardCosts[i], this.cardTurns[i], 1 | 2);
								}
							}
							if (this.cardPositions[i] >= 14) {
								this.cardActive[i] = false;
							}
							break;
						case 99:
							graphics.drawImage(this.dieImage, this.cardCosts[i], this.cardTurns[i], 1 | 2);
							break;
						case 100:
							// With n images, frames 0..n-1 show image 0 and n..2n-1 show image 1.
							// For n = 3, frames 0-2 show image 0, 3-5 show image 1, and the slot
							// ends after frame 5.
							graphics.drawImage(this.arrowImages[(this.cardPositions[i] % (this.arrowImages.length << 1)) / this.arrowImages.length], this.cardCosts[i], this.cardTurns[i], 1 | 2);
							if (this.cardPositions[i] >= (this.arrowImages.length << 1) - 1) {
								this.cardActive[i] = false;
							}
							break;
						case 101:
							// heartImage is a strip of 151x107 frames. The clip shows one frame,
							// chosen by shifting the strip left by cardPositions*151, and the
							// full-screen clip is restored afterwards.
							graphics.setClip(this.cardCosts[i], this.cardTurns[i], 151, 107);
							graphics.drawImage(this.heartImage, this.cardCosts[i] - (this.cardPositions[i] * 151), this.cardTurns[i], 0x10 | 4);
							graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
							break;
					}
					this.cardPositions[i] = this.cardPositions[i] + 1;
				}
			}
		}
	}

	/**
	 * Slot layout: [0] card index, [1] side 0/1 (random when [7] is set), [2],[3] position from
	 * cardDefs [1],[2], [4] direction from def [7] or [8], [5],[6] view origin.
	 */
	public void moveTo2(byte type, byte index) {
		if (checkCode5 != ChecksumTable.entries[5]) {
			return;
		}
		if (type < 4 && type >= 0 && index >= 0 && index < this.cardDefs.length) {
			this.slots[type][0] = index;
			if (this.slots[type][7] != 0) {
				this.slots[type][1] = (byte) (Math.abs(this.random.nextInt()) % 2);
			}
			this.slots[type][2] = this.cardDefs[index][1];
			this.slots[type][3] = this.cardDefs[index][2];
			if (this.slots[type][1] == 0) {
				this.slots[type][4] = this.cardDefs[index][7];
			} else {
				this.slots[type][4] = this.cardDefs[index][8];
			}
			// The view origin sits 7 cells left of and above the position, clamped to -2/-1. For
			// example, x = 3 gives -4, which is clamped to -2. It is then pulled back until the
			// window fits the map width/height.
			this.slots[type][5] = (byte) ((this.slots[type][2] - 5) - 2);
			this.slots[type][6] = (byte) ((this.slots[type][3] - 6) - 1);
			if (this.slots[type][5] < -2) {
				this.slots[type][5] = -2;
			}
			if (this.slots[type][6] < -1) {
				this.slots[type][6] = -1;
			}
			while (this.slots[type][5] + 2 + this.pieceWidth > this.mapWidth) {
				this.slots[type][5] = (byte) (this.slots[type][5] - 1);
			}
			while (this.slots[type][6] + 1 + this.pieceHeight > this.mapHeight) {
				this.slots[type][6] = (byte) (this.slots[type][6] - 1);
			}
			setFlag(true, type, index);
			return;
		}
		debugPrintLine("error in moveTo()");
	}

	public void changeDrawPoint2(int whichPoint, int who) {
		if (checkCode7 != ChecksumTable.entries[7]) {
			return;
		}
		// setMode has already run when an out-of-range who ends the application.
		setMode(whichPoint);
		if (who >= 0 && who < 4) {
			transferSlot(true, who);
		} else {
			debugPrintLine("error in changeDrawPoint(int whichPoint,int who)");
			System.exit(0);
		}
	}

	/**
	 * 0 is cursor mode and is enabled only in phases 0, 3, 5, 7 and 9. 1 queues 7 steps for
	 * stepToNext. -1 leaves cursor mode and transfers the confirmed slot.
	 */
	public void setMode(int keyCode2) {
		if (checkCode3 != ChecksumTable.entries[3]) {
			return;
		}
		this.keyCode2 = keyCode2;
		if (this.keyCode2 == 0 || this.keyCode2 == 1) {
			resetState();
			if (this.keyCode2 == 0) {
				switch (this.phase2) {
					case 0:
					case 3:
					case 5:
					case 7:
					case 9:
						this.active = true;
						break;
				}
			}
			if (this.keyCode2 == 1) {
				this.actionIndex = (byte) 7;
			}
		}
		if (this.keyCode2 == -1) {
			this.active = false;
			if (this.confirmChoice >= 0) {
				transferSlot(true, this.confirmChoice);
			}
		}
	}

	public void resetState() {
		if (checkCode7 != ChecksumTable.entries[7]) {
			return;
		}
	}

	public void shuffleSlots(int which) {
		if (checkCode4 != ChecksumTable.entries[4]) {
			return;
		}
		// For players 0-3, this lists the card kinds held (count > 0) into cardIds, and bossHp
		// becomes the number listed.
		if (which >= 0 && which < 4) {
			this.bossHp = 0;
			for (byte b = 0; b < this.cardCounts[which].length; b = (byte) (b + 1)) {
				if (this.cardCounts[which][b] > 0) {
					this.cardIds[this.bossHp] = b;
					this.bossHp++;
				}
			}
		} else {
			byte count = 0;
			int stored = 0;
			// Otherwise it picks between 1 and pieceKinds.length distinct kinds into animData. The
			// loop ends only if pieceKinds holds that many distinct values.
			this.bgScroll = (byte) ((Math.abs(this.random.nextInt()) % this.pieceKinds.length) + 1);
			int picked = 0;
			while (picked < this.bgScroll) {
				byte kind = this.pieceKinds[Math.abs(this.random.nextInt()) % this.pieceKinds.length];
				byte j = 0;
				while (j < count && this.animData[j] != kind) {
					j = (byte) (j + 1);
				}
				// only add kinds not already picked
				if (j == count) {
					byte[] bArr = this.animData;
					byte slot = count;
					count = (byte) (count + 1);
					bArr[slot] = kind;
					picked++;
				}
			}
		}
	}

	/**
	 * Returns -2 while the menu is open, -1 on cancel, and otherwise the selected item index. Key
	 * 53 selects even when acceptEnabled is false.
	 */
	public byte drawMenu(boolean drawFrame, Graphics graphics, int count, String[] items, int maxRows, int x, int y, boolean acceptEnabled, boolean cancelEnabled) {
		if (checkSeed6 != ChecksumTable.entries[6]) {
			return 0;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The layout is computed once per opening and cached in keyStates: [0] longest item in
		// chars, [3] visible rows, [4] width, [5] height. It is recomputed only after a result
		// clears commandFlag.
		if (!this.commandFlag) {
			this.commandFlag = true;
			this.keyStates[0] = 0;
			for (int i = 0; i < count; i++) {
				if (items[i].length() > this.keyStates[0]) {
					this.keyStates[0] = items[i].length();
				}
			}
			this.keyStates[3] = count < maxRows ? count : maxRows;
			this.keyStates[4] = (this.keyStates[0] * cellSize) + (this.menuPadding[2] * 2);
			// Height counts row gaps between rows only. For example, 3 rows have 2 gaps of
			// menuPadding[0] plus top and bottom padding.
			this.keyStates[5] = (lineHeight * this.keyStates[3]) + (this.menuPadding[3] * 2) + ((this.keyStates[3] - 1) * this.menuPadding[0]);
			this.alpha = (byte) (this.keyStates[3] - 1);
			this.bounce = (byte) 0;
			this.animIndex = (byte) 0;
			this.scrollOffset = (byte) 0;
		}
		byte result = -2;
		if (drawFrame) {
			drawTiledPanel(graphics, x, y, this.keyStates[4], this.keyStates[5], true);
		}
		// alpha is the last visible row, bounce the highlighted row, animIndex the selected item
		// and scrollOffset the first visible item.
		for (int i = 0; i <= this.alpha; i++) {
			graphics.setColor(0);
			if (i == this.bounce) {
				graphics.setColor(16776960);
			}
			graphics.drawString(items[i + this.scrollOffset], x + (this.keyStates[4] >> 1), y + this.menuPadding[3] + (i * (lineHeight + this.menuPadding[0])), 1 | 0x10);
		}
		switch (this.keyAction) {
			case -7:
				if (cancelEnabled) {
					result = -1;
					this.keyAction = 9999;
				}
				break;
			case -6:
				if (acceptEnabled) {
					result = this.animIndex;
					this.keyAction = 9999;
				}
				break;
			case -2:
				// The list scrolls only when the highlight is already on the last visible row.
				// This test must come before animIndex is increased.
				if (this.bounce == this.alpha && this.animIndex < count - 1) {
					this.scrollOffset = (byte) (this.scrollOffset + 1);
				}
				if (this.animIndex < count - 1) {
					this.animIndex = (byte) (this.animIndex + 1);
				}
				if (this.bounce < this.alpha) {
					this.bounce = (byte) (this.bounce + 1);
				}
				this.keyAction = 9999;
				break;
			case -1:
				if (this.bounce == 0 && this.animIndex > 0) {
					this.scrollOffset = (byte) (this.scrollOffset - 1);
				}
				if (this.animIndex > 0) {
					this.animIndex = (byte) (this.animIndex - 1);
				}
				if (this.bounce > 0) {
					this.bounce = (byte) (this.bounce - 1);
				}
				this.keyAction = 9999;
				break;
			case 53:
				result = this.animIndex;
				this.keyAction = 9999;
				break;
		}
		if (result != -2) {
			this.commandFlag = false;
		}
		return result;
	}

	public void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean bordered) {
		if (checkCode3 != ChecksumTable.entries[3]) {
			return;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		if (bordered) {
			graphics.setColor(16777215);
			graphics.drawRect(x, y, width - 1, height - 1);
			// Light 5-px ticks mark each corner on top of the white border.
			graphics.setColor(255, 255, 231);
			graphics.drawLine(x, y, x + 4, y);
			graphics.drawLine(x, y, x, y + 4);
			graphics.drawLine(x, (y + height) - 1, x + 4, (y + height) - 1);
			graphics.drawLine(x, (y + height) - 1, x, ((y + height) - 4) - 1);
			graphics.drawLine((x + width) - 1, y, ((x + width) - 4) - 1, y);
			graphics.drawLine((x + width) - 1, y, (x + width) - 1, y + 4);
			graphics.drawLine((x + width) - 1, (y + height) - 1, ((x + width) - 4) - 1, (y + height) - 1);
			graphics.drawLine((x + width) - 1, (y + height) - 1, (x + width) - 1, ((y + height) - 4) - 1);
			return;
		}
		graphics.setColor(0);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Each player 0-3 owns one bit (1, 2, 4, 8) in cardDefs[index][9]. Clearing keeps the other
	 * three low bits and also drops any bits above 3.
	 */
	public void setFlag(boolean set, byte type, byte index) {
		if (checkSeed6 != ChecksumTable.entries[6]) {
			return;
		}
		if (set) {
			switch (type) {
				case 0:
					byte[] bArr = this.cardDefs[index];
					bArr[9] = (byte) (bArr[9] | 1);
					break;
				case 1:
					byte[] bArr2 = this.cardDefs[index];
					bArr2[9] = (byte) (bArr2[9] | 2);
					break;
				case 2:
					byte[] bArr3 = this.cardDefs[index];
					bArr3[9] = (byte) (bArr3[9] | 4);
					break;
				case 3:
					byte[] bArr4 = this.cardDefs[index];
					bArr4[9] = (byte) (bArr4[9] | 8);
					break;
			}
		} else {
			switch (type) {
				case 0:
					byte[] bArr5 = this.cardDefs[index];
					bArr5[9] = (byte) (bArr5[9] & 14);
					break;
				case 1:
					byte[] bArr6 = this.cardDefs[index];
					bArr6[9] = (byte) (bArr6[9] & 13);
					break;
				case 2:
					byte[] bArr7 = this.cardDefs[index];
					bArr7[9] = (byte) (bArr7[9] & 11);
					break;
				case 3:
					byte[] bArr8 = this.cardDefs[index];
					bArr8[9] = (byte) (bArr8[9] & 7);
					break;
			}
		}
	}

	/**
	 * Walks actionIndex steps using the same 4-frame motion as tickMover. Returns -1 mid-step, 0
	 * when a step ends with more left, and 1 when none remain.
	 */
	public byte stepToNext() {
		if (checkSeed6 != ChecksumTable.entries[6]) {
			return 0;
		}
		int i = -1;
		if (this.actionIndex > 0) {
			this.menuIndex2 = (byte) (this.menuIndex2 + 1);
			switch (this.direction2) {
				case 1:
					this.ammo = (byte) (this.ammo + 4);
					this.hitCount = (byte) (this.hitCount - 8);
					break;
				case 2:
					this.ammo = (byte) (this.ammo - 4);
					this.hitCount = (byte) (this.hitCount + 8);
					break;
				case 3:
					this.hitCount = (byte) (this.hitCount + 8);
					this.ammo = (byte) (this.ammo + 4);
					break;
				case 4:
					this.hitCount = (byte) (this.hitCount - 8);
					this.ammo = (byte) (this.ammo - 4);
					break;
			}
			if (this.menuIndex2 >= 4) {
				i = 0;
				this.actionIndex = (byte) (this.actionIndex - 1);
				this.menuIndex2 = (byte) 0;
				this.hitCount = (byte) 0;
				this.ammo = (byte) 0;
				updateScrollFlags();
				switch (this.direction2) {
					case 1:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
					case 2:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 3:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 4:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
				}
				if (this.keyCode2 < 0) {
					setFlag(false, this.currentPlayer2, this.activeIndex);
				}
				// paused selects forward travel with wrap to 0 using def [7], and otherwise
				// backward travel with wrap to the last card using def [8].
				if (this.paused) {
					this.activeIndex = (byte) ((this.activeIndex + 1) % this.cardDefs.length);
					this.direction2 = this.cardDefs[this.activeIndex][7];
				} else {
					this.activeIndex = (byte) (this.activeIndex - 1 < 0 ? this.cardDefs.length - 1 : this.activeIndex - 1);
					this.direction2 = this.cardDefs[this.activeIndex][8];
				}
				// When keyCode2 is negative, the player's bit moves from the old card to the new
				// one.
				if (this.keyCode2 < 0) {
					setFlag(true, this.currentPlayer2, this.activeIndex);
				}
			}
		}
		if (this.actionIndex <= 0) {
			i = 1;
		}
		return (byte) i;
	}

	private void drawScene(Graphics graphics) {
		if (checkCode7 != ChecksumTable.entries[7]) {
			return;
		}
		// The sprite offset is -32 at rest and ranges from -64 to 0 while hitCount moves through
		// ±32. For example, hitCount 24 gives -56.
		this.bankBalance = (short) (byte) (-this.hitCount - 32);
		this.bankReserve = (short) (byte) (-this.ammo - 16);
		this.drawX = this.bankBalance;
		this.drawY = this.bankReserve;
		this.minCol = (short) this.offsetX;
		this.minRow = (short) this.offsetY;
		this.boxWidth = (short) (this.minCol + this.pieceWidth + 4);
		this.boxHeight = (short) (this.minRow + this.pieceHeight + 2);
		// Layers are drawn back to front, and the HUD goes last so it stays on top.
		drawTerrain(graphics);
		drawCellLayer(graphics);
		drawObjects(graphics);
		drawSprites(graphics);
		if (this.keyCode2 < 0 || this.keyCode2 == 1) {
			drawHero(graphics);
		}
		if (this.keyCode2 == 0) {
			drawCursor(graphics);
		}
		drawHud(graphics);
	}

	public void drawHud(Graphics graphics) {
		if (checkCode1 != ChecksumTable.entries[1]) {
			return;
		}
		// Player panel items are shifted 64 px right of the left edge.
		int i = 64;
		drawPlayerPanel(this.currentPlayer2, graphics);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.backgroundImage, 0 + i, this.screenHeight, 4 | 0x20);
		graphics.drawImage(this.bulletImages[this.currentPlayer2], 12 + i, this.screenHeight - 6, 4 | 0x20);
		drawFontString(graphics, 1, new StringBuffer().append(this.cash[this.currentPlayer2]).append("").toString(), 76 + i, this.screenHeight - 42, 1);
		drawFontString(graphics, 1, new StringBuffer().append(this.cardOrder[this.currentPlayer2]).append("").toString(), 123 + i, this.screenHeight - 19, 1);
		drawFontString(graphics, 1, new StringBuffer().append(this.buildCount[this.currentPlayer2]).append("").toString(), 72 + i, this.screenHeight - 19, 1);
		graphics.drawImage(this.dateImage, 3, 2, 0x10 | 4);
		drawFontString(graphics, 1, new StringBuffer().append("").append(this.year).append("/").append(this.month).append("/").append(this.day).toString(), 29, 4, 1);
		drawFontString(graphics, 1, new StringBuffer().append(this.bonus).append("").toString(), 29, 18, 1);
	}
}
