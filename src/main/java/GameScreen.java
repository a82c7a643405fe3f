/*
 * Runs the game on one MIDP canvas. run() ticks no more often than every 83 ms: it copies the
 * latest key into keyCode, calls tick() and paints synchronously. tick() drives a screen state
 * machine held in screenId, and nextScreen requests a change that advanceState and updateState
 * carry out on the following tick. Key handlers, the loop and paint share fields: pendingKey,
 * keyCode and dirty form the input handshake, and frameReady the paint handshake. A race draws a
 * wrapping map of 32-pixel blocks of 8-pixel tiles into two alternating 128 by 128 buffers,
 * redrawing only strips uncovered by scrolling, and each stage's results merge generated rival
 * times with the players' clocks.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements Runnable {
	
	/**
	 * Zero while racing. handleRaceInput and hideNotify set it to -1, which shows the pause menu
	 * and stops stateTicks and the race from advancing.
	 */
	public static byte pauseState;
	public static Player musicPlayer;
	public static Image fontImage;
	public static int fontOffset;
	/**
	 * Counts down from 3 to 0 on screen 2, one image group per tick in loadImages; drawLoadingBar
	 * fills (3 - loadStep) thirds of its bar.
	 */
	private byte loadStep;
	public static Graphics frontGraphics;
	public static Image tileImage;
	public static Image altBuffer;
	private long lastTime;
	/**
	 * Holds 256 blocks of 16 entries, a 4 by 4 grid of 8-pixel tiles per 32-pixel block. loadTrack
	 * fills it, and the low 10 bits of an entry select a tile in tileImage.
	 */
	public static short[] tileCells;
	private int tileOffsetX;
	private int tileOffsetY;
	public static Image shadowImage;
	public static Image carImage;
	/**
	 * Highlighted pause row, 0 or 1; confirming row 1 returns to the main menu.
	 */
	public static byte pauseChoice;
	private byte menuIndex;
	/**
	 * World pixel x of the view's left edge, kept in 0..767 by updatePosition; the map is 24
	 * blocks of 32 pixels wide.
	 */
	public static int camX;
	private int prevCamX;
	private int viewX;
	/**
	 * World pixel y of the view's top edge; the map is 168 blocks of 32 pixels high, so y wraps at
	 * 5376.
	 */
	public static int camY;
	private int prevCamY;
	private int viewY;
	private int tileStartCol;
	private int tileStartRow;
	/**
	 * Rival id that posts each stage time slot, or 15 while the slot is free; filled by
	 * computeResults.
	 */
	public static byte[] shuffledChars;
	private byte[] charOrder = {0, 1, 2, 3, 4};
	private byte[] rankOrder = {0, 1, 2, 3, 4, 5, 6};
	/**
	 * Seven (whole seconds, tenths) pairs summed across stages, one per championship position;
	 * rankOrder names the holder of each.
	 */
	public static short[] raceTimes;
	/**
	 * Five rival stage times as (whole, tenths) pairs, regenerated by computeResults for each
	 * stage.
	 */
	public static byte[] timeDeltas;
	private long lastFrameTime;
	/**
	 * Index, 0 or 1, of the player whose turn it is; selects entries in all the per-car arrays.
	 */
	public static byte currentCar;
	public static byte signIndex;
	private byte timerTenths;
	private byte timerUnits;
	private int shadowX;
	private int shadowY;
	private int scrollX;
	private int scrollY;
	/**
	 * Set by advanceRace when a player's clock reached 70. Retired players skip later stages and
	 * show a label instead of a time.
	 */
	public static boolean[] carRetired;
	/**
	 * Set by run before each repaint and cleared by paint, so only loop-requested paints draw a
	 * frame.
	 */
	public static volatile boolean frameReady = false;
	public static Image arrowsImage;
	public static Image brakeImage;
	public static Graphics activeGraphics;
	/**
	 * Current screen: 6 splash, 2 loading, 1 menu, 8 records, 9 info pages, 3 stage intro, 4 race,
	 * 13 the stage end where advanceRace runs, 14 stage standings, 15 championship standings.
	 */
	private byte screenId;
	public static Player sfxPlayer;
	public static Image smokeImage;
	public static int weatherLevel;
	private boolean redraw;
	/**
	 * Forces drawTrack to redraw the whole 17 by 17 tile area instead of only the uncovered
	 * strips.
	 */
	public static boolean trackRedraw;
	/**
	 * Key seen by the current tick, copied from pendingKey by pollKey at the start of each loop
	 * pass.
	 */
	public static byte keyCode;
	/**
	 * Latest key written by keyPressed. Direction and select codes are folded to '2', '8', '4',
	 * '6' and '5'; other codes are kept.
	 */
	public static byte pendingKey;
	/**
	 * Set by a handler once it has acted on keyCode. consumeKey then clears both key fields after
	 * the frame, so one press acts once.
	 */
	public static boolean dirty;
	public static Image speedSign;
	public static Image hudIcon;
	private byte[] menuWidths;
	public static short[] trackScript;
	public static byte reservedFlag;
	/**
	 * 168 rows by 24 columns of block ids for the loaded stage, one byte each, read whole by
	 * loadStage.
	 */
	public static byte[] tracks;
	public static Math mathHelper;
	public static Player menuMusic;
	public static Player titleMusic;
	private int clipWidth;
	private int clipHeight;
	public static String statusText;
	public static String[] raceNames;
	/**
	 * 0 means stay and 127 means the natural successor chosen in advanceState; any other value is
	 * a target screenId.
	 */
	public static byte nextScreen;
	private int tileCountY;
	private int tileCountX;
	/**
	 * Number of players, 1 or 2; the results tables use raceCount + 5 positions.
	 */
	public static byte raceCount;
	public static Image timeDigits;
	public static Image speedDigits;
	private byte speedHundreds;
	private byte speedTens;
	public static byte currentStage;
	private byte speedUnits;
	private int spareX;
	private int spareY;
	public static String hintText;
	/**
	 * Zero-based stage within the current championship, 0 to 4; nextRace treats 5 as the
	 * championship's end.
	 */
	private static byte stageIndex;
	/**
	 * Player 0 times in tenths of a second: entries 0 to 4 hold the stages and entry 5 the
	 * championship total. checkRecord compares them with the stored scores.
	 */
	public static int[] bestTimes;
	public static byte trackId;
	public static byte reservedTrack;
	public static String bannerText;
	public static String pendingText;
	/**
	 * 1 marks a score index that checkRecord just improved; drawRecords highlights it until reset.
	 */
	private static byte[] newRecords;
	/**
	 * When true, draw routines repaint parts they normally draw only on a screen's first tick or
	 * on change; renderFrame clears it after each frame.
	 */
	private boolean fasterLoop;
	public static Random random;
	public static Graphics trackGraphicsA;
	public static Graphics trackGraphicsB;
	public static int frameCounter;
	public static Image trackBufferA;
	public static Image trackBufferB;
	private byte timerTens;
	private byte menuCursor;
	public static byte reservedState;
	public static byte reservedOption;
	public static Image signImage;
	private Font font;
	/**
	 * Standing position of each player in the stage result, counted from 0; 15 marks no position.
	 */
	public static byte[] winnerIndex;
	private byte subState;
	public static int[] trigTable;
	/**
	 * Raw text resource: fields separated by '|', lines ended by CR LF; read by getText.
	 */
	byte[] textData = new byte[2000];
	public static byte flashTimer;
	/**
	 * Stage standings as (whole, tenths) pairs per position, filled at the end of computeResults.
	 */
	public static byte[] resultBytes;
	/**
	 * Per car, the milliseconds part of the running stage clock, 0..999.
	 */
	public static short[] clockMillis;
	/**
	 * Per car, the whole seconds of the stage clock, capped at 70 by updateTimer.
	 */
	public static byte[] clockSeconds;
	/**
	 * Ticks since the current screen was entered. advanceState and some input handlers reset it to
	 * force a redraw.
	 */
	private int stateTicks;
	public static Image[] splashImages = new Image[3];
	private String menuText;
	private short menuX;
	/**
	 * Per car, championship total split into tenths (0..9) here and whole seconds in carSeconds,
	 * added by advanceRace.
	 */
	public static byte[] carTenths;
	public static short[] carSeconds;
	public static boolean signShown;
	public static char[] nameLetters = {'A', 'A', 'A', 'A', 'A'};
	public static char[] nameDigits = {'0', '0', '0', '0', '0'};
	public static Graphics drawGraphics;
	/**
	 * Scratch for loadTrack: the last 256 entries hold the stage's block index table, and the
	 * front holds the raw block data it points into.
	 */
	public static short[] tileBank;
	public static Image trackBuffer;
	/**
	 * 0 is the main menu, 1 the vibration and music switches, and 2 the player-count choice, as
	 * handleMenuInput treats them.
	 */
	private byte menuGroup;
	private byte menuSubIndex;
	public static Rider car;
	/**
	 * Camera look-ahead from setScrollOffset, 0..80 in x and 0..47 in y, subtracted when placing
	 * the camera.
	 */
	private short scrollOffsetX;
	private short scrollOffsetY;

	static {
		// Sizes follow the data: 4032 map bytes (168 by 24), 4096 tile cells (256 blocks of 16),
		// 14 race times (7 positions of 2), and two entries per player in the per-car arrays.
		trackScript = new short[469];
		tracks = new byte[4032];
		tileCells = new short[4096];
		tileBank = new short[16384];
		trigTable = new int[64];
		clockSeconds = new byte[2];
		clockMillis = new short[2];
		carSeconds = new short[2];
		carTenths = new byte[2];
		carRetired = new boolean[2];
		winnerIndex = new byte[2];
		raceTimes = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		bestTimes = new int[6];
		resultBytes = new byte[14];
		raceNames = new String[7];
		timeDeltas = new byte[10];
		shuffledChars = new byte[5];
		newRecords = new byte[6];
	}
	
	/**
	 * Makes this canvas current in full-screen mode and creates the two 128 by 128 buffers that
	 * drawTrack alternates; any exception is dropped and ends the setup at that point.
	 */
	public GameScreen() {
		try {
			Display.getDisplay(MainClass.instance).setCurrent(this);
			setFullScreenMode(true);
			trackBufferA = Image.createImage(128, 128);
			trackBufferB = Image.createImage(128, 128);
			trackGraphicsA = trackBufferA.getGraphics();
			trackGraphicsB = trackBufferB.getGraphics();
			loadTexts();
			initGame();
		} catch (Exception e) {}
	}
	
	/**
	 * A digit strip stacks glyphs of height h vertically, so the image is drawn h * digit pixels
	 * higher inside a one-cell clip. For h 16 and digit 3 it is drawn at y - 48. The clip is then
	 * reset to the full 132 by 176 screen.
	 */
	public static void drawDigit(Image image, int x, int y, int digit, int w, int h) {
		activeGraphics.clipRect(x, y, w, h);
		activeGraphics.drawImage(image, x, y - digit * h, 0);
		activeGraphics.setClip(0, 0, 132, 176);
	}
	
	/**
	 * Adds and wraps once into the 768-pixel map width, so 760 + 16 gives 8. Only one subtraction
	 * is made, so value + step must stay below 1536.
	 */
	public static int wrapX(int value, int step) {
		int sum = value + step;
		if (sum >= 768) {
			sum -= 768;
		}
		return sum;
	}
	
	/**
	 * Same as wrapX for the 5376-pixel map height (168 blocks of 32).
	 */
	public static int wrapY(int value, int step) {
		int sum = value + step;
		if (sum >= 5376) {
			sum -= 5376;
		}
		return sum;
	}
	
	/**
	 * Target 127 follows the fixed order 6 splash, 2 loading, 1 menu, 3 intro, 4 race, and also 14
	 * then 15 then nextRace; other screens keep their id and rerun their entry work. Every change
	 * resets stateTicks, stops vibration and runs updateState.
	 */
	private void advanceState(byte target) {
		System.gc();
		stateTicks = 0;
		if (target != 127) {
			screenId = target;
		} else if (screenId == 6) {
			screenId = 2;
		} else if (screenId == 2) {
			screenId = 1;
			// subState 0 makes updateState reset the game and open the main menu group.
			subState = 0;
		} else if (screenId == 1) {
			screenId = 3;
		} else if (screenId == 3) {
			screenId = 4;
		} else if (screenId == 14) {
			screenId = 15;
		} else if (screenId == 15) {
			nextRace();
		}
		stopVibration();
		updateState();
	}

	/**
	 * Full-page layout shared by the records and info pages: background, striped panel, orange
	 * title bar with a centred title, and a grey bottom bar with a left-aligned and a
	 * right-aligned label from getText.
	 */
	private void drawHud(Graphics graphics, byte titleSet, byte titleIndex, byte leftSet, byte leftIndex, byte rightSet, byte rightIndex) {
		drawScreenBackground();
		drawStripedRect(graphics, 4, 4, 124, 168, 0x555555);
		fontOffset = 0;
		graphics.setColor(0xFFFF7F00);
		graphics.fillRect(4, 4, 124, 17);
		drawText(getText(titleSet, titleIndex), 66, 6, 1);
		graphics.setColor(0xFF555555);
		graphics.fillRect(0, 156, 132, 20);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 156, 132, 1);
		drawText(getText(leftSet, leftIndex), 2, 159, 4);
		drawText(getText(rightSet, rightIndex), 130, 159, 8);
	}
	
	/**
	 * Copies the previous frame's buffer into the one being drawn, offset by the negated scroll.
	 * Pixels already drawn move with the camera, so only the uncovered strips need tiles.
	 */
	private void drawShadowBuffer() {
		drawGraphics.drawImage(altBuffer, shadowX, shadowY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Advances the stage clock by the stage's step each tick; clockMillis carries into
	 * clockSeconds at 1000. clockSeconds is shown as the two whole digits and clockMillis / 100 as
	 * the single fractional digit. At 70 the clock stops and flashTimer is armed once. advanceRace
	 * later treats 70 as a retirement.
	 */
	private void updateTimer() {
		if (clockSeconds[currentCar] < 70) {
			if (!car.finished) {
				// clockSteps gives the milliseconds added per tick for each stage; the clock
				// stands still while car.finished is set.
				clockMillis[currentCar] += GameTables.clockSteps[stageIndex];
				if (clockMillis[currentCar] >= 1000) {
					clockMillis[currentCar] -= 1000;
					clockSeconds[currentCar]++;
				}
			}
		} else if (flashTimer == 0) {
			// drawRaceScreen shows the type 2 title bar when this is 2 and lowers it to 1, so the
			// bar is drawn once and not rearmed.
			flashTimer = 2;
		}
	}
	
	/**
	 * Each stage owns 512 bytes (256 shorts) of block index table in tab_bloques.bin, read into
	 * the tail of tileBank. stageTileSets gives the first block at stage*5+3 and the block count
	 * at stage*5+4 in bloques.bin, 16 shorts per block. Read errors are dropped and leave earlier
	 * contents in place.
	 */
	private void loadTrack(byte stage) {
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resources/tab_bloques.bin"));
			stream.skipBytes(stage*512);
			for (int i = 0; i < 256; i++) {
				tileBank[tileBank.length - 256 + i] = stream.readShort();
			}
			stream.close(); stream = null;
			stream = new DataInputStream(this.getClass().getResourceAsStream("/resources/bloques.bin"));
			stream.skipBytes(GameTables.stageTileSets[stage*5+3]*16*2);
			for (int i = 0; i < GameTables.stageTileSets[stage*5+4]*16; i++) {
				tileBank[i] = stream.readShort();
			}
			stream.close(); stream = null;
		} catch(Exception e) {}
		// Flattens the table: block i of tileCells becomes a copy of raw block index[i]. For index
		// 7, tileBank[112..127] is copied to cells i*16..i*16+15.
		for (int i = 0; i < 256; i++) {
			short index = tileBank[tileBank.length - 256 + i];
			for (int j = 0; j < 16; j++) {
				tileCells[i*16+j] = tileBank[index*16+j];
			}
		}
	}
	
	/**
	 * trackId 1, the snowStages value that also sets weatherLevel 4, picks one tile image; any
	 * other value picks the other.
	 */
	private void loadGroundImage(byte stage) {
		if (trackId == 1) {
			tileImage = loadImage("/resources/nieve_rot.png");
		} else {
			tileImage = loadImage("/resources/tierra_rot.png");
		}
	}
	
	/**
	 * Each stage occupies 168*6*4 = 4032 bytes, exactly one tracks array, so skipping stage*4032
	 * bytes and reading fully loads that stage's map.
	 */
	private void loadStage(byte stage) {
		try {
			InputStream stream = this.getClass().getResourceAsStream("/resources/stages.bin");
			stream.skip(stage*168*6*4);
			new DataInputStream(stream).readFully(tracks);
			stream.close(); stream = null;
		} catch(Exception e) {}
	}
	
	/**
	 * Clears input only when a handler set dirty. Otherwise pendingKey survives into the next
	 * tick, so a key no handler acted on stays pending until it is replaced or, on screens 2, 4
	 * and 6, released.
	 */
	private synchronized void consumeKey() {
		if (dirty) {
			pendingKey = 0;
			keyCode = 0;
			dirty = false;
		}
	}
	
	/**
	 * Used when the camera moved down, so new tile rows appear at the bottom. tileOffsetY is the
	 * first grid-aligned pixel row not covered by the copied image, tileCountX the number of tile
	 * rows from there to 128, and tileStartRow their world y. For viewY 100 and clipHeight 124:
	 * offset 4, tileOffsetY 4 + 120 = 124, one row, world y 224.
	 */
	private void setupViewportY() {
		shadowY = -scrollY;
		int offset = 8 - viewY % 8;
		tileOffsetY = offset + ((clipHeight - offset) / 8) * 8;
		tileCountX = ((128 - tileOffsetY) + 8 - 1) / 8;
		tileStartRow = wrapY(viewY, tileOffsetY);
	}
	
	/**
	 * Type 1 draws the stage label twice, black two pixels down-right of white, as a shadow. Type
	 * 2 draws two lines on the right half, and any other type only fills a bar.
	 */
	private void drawTitleBar(Graphics graphics, byte type) {
		graphics.setColor(0xFF888888);
		graphics.setFont(font);
		if (type == 1) {
			int yShift = 0;
			if (screenId == 14) {
				graphics.setColor(0xFF668800);
			} else {
				yShift = 2;
			}
			graphics.fillRect(0, 0, 132, 48);
			graphics.setColor(0xFF000000);
			graphics.drawString(new StringBuffer().append(getText((byte) 0, (byte) 4)).append(" ").append(Integer.toString(stageIndex + 1)).toString(), 101, 14 + yShift, 17);
			graphics.setColor(0xFFFFFFFF);
			graphics.drawString(new StringBuffer().append(getText((byte) 0, (byte) 4)).append(" ").append(Integer.toString(stageIndex + 1)).toString(), 99, 12 + yShift, 17);
		} else if (type == 2) {
			int yShift = 6;
			graphics.fillRect(66, 0, 66, 48);
			graphics.setColor(0xFF000000);
			graphics.drawString(getText((byte) 4, (byte) 5), 101, 4 + yShift, 17);
			graphics.drawString(getText((byte) 5, (byte) 5), 101, 15 + yShift, 17);
			graphics.setColor(0x0FFF0000);
			graphics.drawString(getText((byte) 4, (byte) 5), 99, 3 + yShift, 17);
			graphics.drawString(getText((byte) 5, (byte) 5), 99, 14 + yShift, 17);
		} else {
			graphics.setColor(0xFF990066);
			graphics.fillRect(0, 0, 132, 40);
		}
	}
	
	/**
	 * Centred on the 132 by 176 screen.
	 */
	private void drawSign(Graphics graphics) {
		if (signShown) {
			graphics.drawImage(signImage, (132 - GameTables.signSize[0]) / 2, (176 - GameTables.signSize[1]) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * speed * 200 / 17408 gives the shown value, so speed 52224 gives 600, drawn as 6, 0, 0. Each
	 * digit is redrawn only when it differs from its cached value, because the HUD is not cleared
	 * per frame. prepareRace sets the caches to -1 to force the first draw.
	 */
	private void drawSpeed(Graphics graphics) {
		short s = (short)(car.speed*200/17408);
		int x = 48;
		int y = 12;
		byte hundredsDigit = (byte)(s / 100);
		if (hundredsDigit != speedHundreds || fasterLoop) {
			drawDigit(speedDigits, x, y, hundredsDigit, 8, 8);
			speedHundreds = hundredsDigit;
		}
		short tensX = (short) (x + 5);
		short s2 = (short) (s % 100);
		byte tensDigit = (byte)(s2 / 10);
		if (tensDigit != speedTens || fasterLoop) {
			drawDigit(speedDigits, tensX, y, tensDigit, 8, 8);
			speedTens = tensDigit;
		}
		short s3 = (short) (s2 % 10);
		short unitsX = (short) (tensX + 5);
		if (s3 != speedUnits || fasterLoop) {
			drawDigit(speedDigits, unitsX, y, s3, 8, 8);
			speedUnits = (byte) s3;
		}
	}

	/**
	 * For clockSeconds 42 and clockMillis 730 the digits are 4 at x 5, 2 at x 12 and 7 at x 28. As
	 * in drawSpeed, only changed digits are redrawn.
	 */
	private void drawTimer(Graphics graphics) {
		int x = 28;
		int y = 12;
		byte tenthDigit = (byte)(clockMillis[currentCar] / 100);
		if (tenthDigit != timerTenths) {
			drawDigit(timeDigits, x, y, tenthDigit, 8, 16);
			timerTenths = tenthDigit;
		}
		short sx = (short) (x - 23);
		byte secTensDigit = (byte)(clockSeconds[currentCar] / 10);
		if (secTensDigit != timerTens) {
			drawDigit(timeDigits, sx, y, secTensDigit, 8, 16);
			timerTens = secTensDigit;
		}
		byte secOnesDigit = (byte)(clockSeconds[currentCar] % 10);
		short sx1 = (short) (sx + 7);
		if (secOnesDigit != timerUnits) {
			drawDigit(timeDigits, sx1, y, secOnesDigit, 8, 16);
			timerUnits = secOnesDigit;
		}
	}
	
	/**
	 * Draws 45-degree stripes every 2 pixels. Endpoint A walks the top edge then the right edge,
	 * endpoint B walks the left edge then the bottom edge, and each step joins them with a line.
	 * Drawing stops once A reaches the bottom or B reaches the right edge.
	 */
	public static void drawStripedRect(Graphics graphics, int x, int y, int w, int h, int color) {
		int right = x + w - 1;
		int bottom = y + h - 1;
		int ax = x;
		int ay = y;
		int bx = x;
		int by = y;
		graphics.setColor(color);
		int counter = 0;
		while (true) {
			graphics.drawLine(ax, ay, bx, by);
			if (ax < right) {
				ax += 2;
				if (ax > right) {
					ax--;
					ay++;
				}
			} else if (ay < bottom) {
				ay += 2;
				if (ay >= bottom) {
					return;
				}
			}
			if (by < bottom) {
				by += 2;
				if (by > bottom) {
					by--;
					bx++;
				}
			} else if (bx < right) {
				bx += 2;
				if (bx >= right) {
					return;
				}
			}
		}
	}
	
	/**
	 * row is a block row and x a world pixel x, so x / 32 selects one of 24 block columns. Bytes
	 * are read unsigned, so -3 becomes 253.
	 */
	private int stageByteByRow(int x, int row) {
		int value = tracks[row * 24 + x / 32];
		if (value < 0) {
			value += 256;
		}
		return value;
	}
	
	/**
	 * Here x is already a block column and y a world pixel y.
	 */
	private int stageByteByCol(int x, int y) {
		int value = tracks[y / 32 * 24 + x];
		if (value < 0) {
			value += 256;
		}
		return value;
	}
	
	/**
	 * offset is the sub-row times 4 and x % 32 / 8 the sub-column, which gives one of the 16 cells
	 * of block tileSet; & 1023 keeps the tile number. For block 5, offset 8 and x % 32 of 20, the
	 * cell is tileCells[90].
	 */
	private int tileFrame(int x, int offset, int tileSet) {
		int col = x % 32 / 8;
		return tileCells[tileSet * 16 + offset + col] & 1023;
	}
	
	/**
	 * Mirror of tileFrame: the sub-column is passed in, and the sub-row comes from x, which holds
	 * a world y here.
	 */
	private int tileIndex(int column, int x, int tileSet) {
		int sub = x % 32 / 8 * 4;
		return tileCells[tileSet * 16 + sub + column] & 1023;
	}
	
	private void loadTrigTable() {
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resources/tabCosSen.bin"));
			for (int i = 0; i < 64; i++) {
				trigTable[i] = stream.readInt();
			}
			stream.close(); stream = null;
		} catch(Exception e) {}
	}
	
	/**
	 * Turns viewAngle toward angle by at most 6 units per call on a 320-unit circle, taking the
	 * shorter way; a gap under 6 snaps. With angle 10 and viewAngle 300 the gap of 290 folds to
	 * 30, and viewAngle moves up to 306.
	 */
	private void updateCamera() {
		int delta = car.angle - car.viewAngle;
		byte dir = 0;
		if (delta < 0) {
			delta = -delta;
			dir = 1;
		}
		if (delta > 160) {
			delta = 320 - delta;
		} else {
			dir ^= 1;
		}
		if (delta < 6) {
			car.viewAngle = car.angle;
		} else if (dir != 0) {
			car.viewAngle += 6;
			if (car.viewAngle >= 320) {
				car.viewAngle -= 320;
			}
		} else {
			car.viewAngle -= 6;
			if (car.viewAngle < 0) {
				car.viewAngle += 320;
			}
		}
		// The look-ahead offset follows the turned view angle. Positions are 16.16 fixed point, so
		// >> 16 gives world pixels.
		setScrollOffset(car.viewAngle);
		int xOffset = 16 + scrollOffsetX;
		int yOffset = 16 + scrollOffsetY + 36;
		// While the car has finished, the camera stays where it is.
		if (!car.finished) {
			camX = (short) ((car.posX >> 16) - 8 - GameTables.frameOffsets[car.seekLane * 2] - xOffset);
			camY = (short) ((car.posY >> 16) - 8 - GameTables.frameOffsets[car.seekLane * 2 + 1] - yOffset);
		}
		// The screen position adds the buffer's origin at (2, 48) on the screen.
		car.screenX = (short) ((car.posX >> 16) - camX + 2);
		car.screenY = (short) ((car.posY >> 16) - camY + 48);
	}

	/**
	 * Skips '|' separators up to the wanted field, then line feeds up to the wanted line, and
	 * collects characters until CR; getText(2, 1) reads the third line after the first '|'. If it
	 * runs past the buffer, the characters gathered so far are returned.
	 */
	protected String getText(byte line, byte field) {
		String text = "";
		int pos = 0;
		try {
			byte fieldCount = 0;
			while (fieldCount != field) {
				if (textData[pos++] == '|') {
					fieldCount++;
				}
			}
			byte lineCount = 0;
			while (lineCount != line) {
				if (textData[pos++] == 10) {
					lineCount++;
				}
			}
			while (true) {
				byte ch = textData[pos++];
				if (ch == 13) {
					return text;
				}
				text = new StringBuffer().append(text).append((char)ch).toString();
			}
		} catch(Exception e) {}
		return text;
	}
	
	/**
	 * Splits the 320-unit angle into four 80-unit quarters with stepA 100 and stepB 60, tracing
	 * the edges of an 80 by 47 rectangle. For s 100: quarter 1, rem 20, x 0 and y 20 * 60 / 100 =
	 * 12.
	 */
	private void setScrollOffset(short s) {
		int span = 80;
		short stepA = (short) (8000/span);
		short stepB = (short) (4800/span);
		int seg;
		for (seg = 0; seg < 4; seg++) {
			if (s < (seg + 1)*80) {
				break;
			}
		}
		short rem = (short) (s % 80);
		if (seg == 0) {
			scrollOffsetX = (short)((span - rem)*stepA/100);
			scrollOffsetY = 0;
		} else if (seg == 1) {
			scrollOffsetX = 0;
			scrollOffsetY = (short) (rem*stepB/100);
		} else if (seg == 2) {
			scrollOffsetX = (short) (rem*stepA/100);
			scrollOffsetY = (short)((span - 1)*stepB/100);
		} else {
			scrollOffsetX = (short)((span - 1)*stepA/100);
			scrollOffsetY = (short)((span - rem)*stepB/100);
		}
	}
	
	/**
	 * trackScriptRanges holds, per stage, the number of shorts at stage*2 and their byte offset in
	 * lineas.bin at stage*2+1.
	 */
	private void loadLines(byte stage) {
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resources/lineas.bin"));
			stream.skipBytes(GameTables.trackScriptRanges[stage*2+1]);
			for (int i = 0; i < GameTables.trackScriptRanges[stage*2]; i++) {
				trackScript[i] = stream.readShort();
			}
			stream.close();
		} catch(Exception e) {}
	}
	
	/**
	 * Lower scores are better. After the fifth stage all six entries, total included, are
	 * compared; after an earlier retirement only the stages reached are. For a retirement on stage
	 * 2, stageIndex is already 2, so entries 0 and 1 are checked. Scores are saved once if any
	 * improved.
	 */
	private boolean checkRecord() {
		boolean recordSet = false;
		byte count = stageIndex == 5 ? (byte)6 : stageIndex;
		int i = 0;
		while (true) {
			if (i >= count) {
				if (recordSet) {
					MainClass.instance.saveScores((byte) 0);
				}
				return recordSet;
			}
			if (bestTimes[i] < MainClass.instance.scores[i]) {
				recordSet = true;
				newRecords[i] = 1;
				MainClass.instance.scores[i] = bestTimes[i];
			}
			i++;
		}
	}
	
	/**
	 * Leaving the display during a race opens the pause menu with its first row selected.
	 */
	protected void hideNotify() {
		if (screenId == 4) {
			pauseState = -1;
			pauseChoice = 0;
		}
	}
	
	/**
	 * Does nothing if the stage is already loaded, and resetGame sets currentStage to 15 so the
	 * first race always loads. The ground image is reloaded only when the snow flag changes.
	 */
	private void changeStage(byte stage) {
		if (currentStage != stage) {
			System.gc();
			currentStage = stage;
			if (trackId != GameTables.snowStages[stage]) {
				trackId = GameTables.snowStages[stage];
				if (trackId == 1) {
					weatherLevel = 4;
				} else {
					weatherLevel = 0;
				}
				loadGroundImage(stage);
			} else {
				trackId = GameTables.snowStages[stage];
			}
			loadTrack(stage);
			loadStage(stage);
			loadLines(stage);
			System.gc();
		}
	}
	
	private void resetSelection() {
		menuIndex = 0;
	}
	
	/**
	 * The value 15 in currentStage and trackId forces changeStage to reload everything, and
	 * winnerIndex[1] 15 marks no second-player position. The orders go back to identity, so
	 * rankOrder again maps positions to ids 0..6.
	 */
	private void resetGame() {
		currentStage = 15;
		trackId = 15;
		short[] secs = carSeconds;
		carSeconds[1] = 0;
		secs[0] = 0;
		byte[] tens = carTenths;
		carTenths[1] = 0;
		tens[0] = 0;
		stageIndex = 0;
		currentCar = 0;
		signShown = false;
		winnerIndex[1] = 15;
		carRetired[0] = false;
		carRetired[1] = false;
		car.slowFlag = false;
		car.jumping = false;
		car.blinkOn = false;
		for (int i = 0; i < 7; i++) {
			if (i < 5) {
				charOrder[i] = (byte) i;
			}
			rankOrder[i] = (byte) i;
			raceTimes[i*2] = 0;
			raceTimes[i*2+1] = 0;
		}
		for (int i = 0; i < 6; i++) {
			newRecords[i] = 0;
		}
		pauseState = 0;
	}
	
	/**
	 * menuItemCounts[g] is the item count of menu group g. Item labels are numbered in one run
	 * across all groups in text block 1, and the on/off values follow at total + value. The text
	 * is tripled so the strip can scroll past either end of the middle copy.
	 */
	private void buildMenuText(byte cursor) {
		if (cursor != 127) {
			menuCursor = cursor;
		}
		menuText = "";
		menuWidths = new byte[GameTables.menuItemCounts[menuGroup]];
		int total = 0;
		for (int i = 0; i < GameTables.menuItemCounts.length; i++) {
			total += GameTables.menuItemCounts[i];
		}
		for (int i = 0; i < GameTables.menuItemCounts[menuGroup]; i++) {
			int groupStart = 0;
			for (int j = 0; j < menuGroup; j++) {
				groupStart += GameTables.menuItemCounts[j];
			}
			String s = getText((byte) (groupStart + i), (byte) 1);
			if (menuGroup == 1) {
				if (i == 0) {
					s = new StringBuffer().append(s).append(getText((byte) (total + MainClass.instance.vibrationOn), (byte) 1)).toString();
				} else if (i == 1) {
					s = new StringBuffer().append(s).append(getText((byte) (total + MainClass.instance.musicOn), (byte) 1)).toString();
				}
			}
			menuText = new StringBuffer().append(menuText).append(s).toString();
			menuWidths[i] = (byte)measureText(s);
		}
		menuText = new StringBuffer().append(menuText).append(menuText).append(menuText).toString();
	}
	
	/**
	 * Each group opens on its own start item from menuStartItems.
	 */
	private void selectMenu(byte group) {
		menuGroup = group;
		buildMenuText(GameTables.menuStartItems[menuGroup]);
	}

	/**
	 * Reads the text resource into the 2000-byte textData in one call.
	 */
	protected void loadTexts() {
		try {
			InputStream stream = this.getClass().getResourceAsStream("/resources/Textos.txt");
			stream.read(textData);
			stream.close(); stream = null;
		} catch(Exception e) {}
	}
    
	/**
	 * Counts rivals, in timeDeltas order, while the player is strictly slower, so a tie goes to
	 * the player. Against (44, 8) and (45, 3), a time of 45.3 stops at index 1.
	 */
	private void computeRank(byte player) {
		int i;
		for (i = 0; i < 5 && (clockSeconds[player] >= timeDeltas[i*2] && (clockSeconds[player] != timeDeltas[i*2] || clockMillis[player] /100 > timeDeltas[i*2+1])); i++) {
			
		}
		winnerIndex[player] = (byte) i;
	}
	
	/**
	 * Order matters. dirty plus consumeKey flushes input, and advanceState(6) opens the splash,
	 * whose entry work needs no car, before the Rider is created.
	 */
	private void initGame() throws Exception {
		System.gc();
		fontImage = loadImage("/resources/typo_estrecha.png");
		lastTime = System.currentTimeMillis();
		lastFrameTime = lastTime;
		random = new Random();
		frameCounter = 0;
		dirty = true;
		consumeKey();
		stateTicks = 0;
		pauseState = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		advanceState((byte) 6);
		nextScreen = 0;
		car = new Rider();
	}
	
	/**
	 * On screens 3, 14, 15 and 6 any key after the first tick advances. Otherwise codes -59 to -62
	 * fold into the digit codes 50, 56, 52 and 54, and 1, 3 and 5 into 53. && binds tighter than
	 * ||, so the race and pause conditions apply only to -26. Other codes pass through truncated
	 * to a byte.
	 */
	protected synchronized void keyPressed(int key) {
		if ((screenId == 3 || screenId == 14 || screenId == 15 || screenId == 6) && stateTicks > 1) {
			nextScreen = 127;
		} else if (key == -59 || key == 50) {
			pendingKey = 50;
		} else if (key == -60 || key == 56) {
			pendingKey = 56;
		} else if (key == -61 || key == 52) {
			pendingKey = 52;
		} else if (key == -62 || key == 54) {
			pendingKey = 54;
		} else if (key == 49 || key == 51 || key == 53 || key == -26 && screenId == 4 && pauseState == 0) {
			pendingKey = 53;
		} else {
			pendingKey = (byte) key;
		}
	}

	/**
	 * Only the splash, loading and unpaused race screens drop a key on release; elsewhere a press
	 * waits for a handler.
	 */
	protected synchronized void keyReleased(int key) {
		if ((screenId == 4 || screenId == 2 || screenId == 6) && pauseState == 0) {
			pendingKey = 0;
		}
	}
	
	/**
	 * Used when the camera moved left. tileOffsetX is the grid-aligned pixel x of the first new
	 * column (0 to -7), tileCountY the number of columns up to -scrollX, and tileStartCol their
	 * world x. For viewX 101 and scrollX -3: offset -5, one column, world x 96.
	 */
	private void computeView() {
		shadowX = -scrollX;
		tileOffsetX = -viewX % 8;
		tileCountY = (-tileOffsetX - scrollX + 8 - 1) / 8;
		tileStartCol = wrapDiffX(viewX, -tileOffsetX);
	}
	
	/**
	 * Spreads loading over three ticks, one group per call, so the loading bar can show progress
	 * between them.
	 */
	private void loadImages() {
		if (loadStep == 3) {
			carImage = loadImage("/resources/citroen.png");
			brakeImage = loadImage("/resources/frenada.png");
			shadowImage = loadImage("/resources/sombra.png");
		} else if (loadStep == 2) {
			loadTrigTable();
			arrowsImage = loadImage("/resources/flechas.png");
			signImage = Image.createImage(GameTables.signSize[0], GameTables.signSize[1]);
		} else if (loadStep == 1) {
			smokeImage = loadImage("/resources/humo.png");
			timeDigits = loadImage("/resources/numtiempo.png");
			speedDigits = loadImage("/resources/numvelocidad.png");
			speedSign = loadImage("/resources/letrero_velo.png");
		}
		loadStep--;
	}
	
	/**
	 * Returns null when the image cannot be created.
	 */
	public static Image loadImage(String string) {
		try {
			return Image.createImage(string);
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * scroll is the camera move since the previous tick, or zero while finished. When camX leaves
	 * 0..767 it wraps, and posX moves by the same 768 pixels in 16.16 (3072 * 16384 = 768 << 16),
	 * keeping car and camera in step. camY is wrapped the same way, but only below zero.
	 */
	private void updatePosition() {
		updateCamera();
		if (car.finished) {
			scrollX = 0;
			scrollY = 0;
		} else {
			scrollX = camX - prevCamX;
			scrollY = camY - prevCamY;
		}
		if (camX >= 768) {
			camX -= 768;
			car.posX -= 3072 * 16384;
		} else if (camX < 0) {
			camX += 768;
			car.posX += 3072 * 16384;
		}
		if (camY < 0) {
			camY += 5376;
			car.posY += 5376 * 65536;
		}
		prevCamX = camX;
		prevCamY = camY;
	}

	/**
	 * Entry work for each screen. Entering the menu with subState 0 resets the whole championship,
	 * and subState picks the menu group.
	 */
	private void updateState() {
		if (screenId == 1) {
			if (subState == 0) {
				resetGame();
			}
			selectMenu(subState);
		} else if (screenId == 2) {
			// Releases the splash music and images before the race graphics load. drawSplash
			// needs splashImages, so screen 6 cannot be drawn after this.
			stopMusic();
			menuMusic = null;
			splashImages = null;
			System.gc();
			loadStep = 3;
		} else if (screenId == 3) {
			if (titleMusic != null) {
				stopMusic();
				titleMusic = null;
			}
		} else if (screenId == 9) {
			resetSelection();
		} else if (screenId == 4) {
			prepareRace();
		}
	}
	
	/**
	 * A paint the loop did not request draws nothing, and exceptions while drawing are dropped.
	 */
	protected void paint(Graphics graphics) {
		if (frameReady) {
			try {
				frameReady = false;
				renderFrame(graphics);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Draws tiles column by column into the current track buffer. tileX and tileY are grid-aligned
	 * world pixels, and pixelX and pixelY the buffer position. Each 8-pixel tile is clipped to the
	 * 128 by 128 buffer. tileImage is 16 tiles wide, so tile 37 is drawn from column 5, row 2.
	 * World coordinates wrap; pixel coordinates do not.
	 */
	private void drawTileGrid(int tileX, int tileY, int columns, int rows, int pixelX, int pixelY, Graphics graphics) {
		int curTileX = tileX;
		int curTileY = tileY;
		int curPixelX = pixelX;
		int curPixelY = pixelY;
		for (int col = 0; col < columns; col++) {
			int savedTileY = curTileY;
			int savedPixelY = curPixelY;
			int tileCol = curTileX / 32;
			int subCol = curTileX % 32 / 8;
			for (int row = 0; row < rows; row++) {
				int tile = tileIndex(subCol, curTileY, stageByteByCol(tileCol, curTileY));
				int clipX = curPixelX;
				int clipY = curPixelY;
				int clipW = 8;
				int clipH = 8;
				if (clipX < 0) {
					clipW += clipX;
					clipX = 0;
				} else if (clipX + 8 > 128) {
					clipW -= clipX + 8 - 128;
					if (clipW < 0) {
						clipW = 0;
					}
				}
				if (clipY < 0) {
					clipH += clipY;
					clipY = 0;
				} else if (clipY + 8 > 128) {
					clipH -= clipY + 8 - 128;
					if (clipH < 0) {
						clipH = 0;
					}
				}
				if (clipW > 0 && clipH > 0) {
					drawGraphics.setClip(clipX, clipY, clipW, clipH);
					drawGraphics.drawImage(tileImage, curPixelX - (tile & 15)*8, curPixelY - (tile >> 4)*8, 0);
				}
				curPixelY += 8;
				curTileY = wrapY(curTileY, 8);
			}
			curPixelX += 8;
			curTileX = wrapX(curTileX, 8);
			curPixelY = savedPixelY;
			curTileY = savedTileY;
		}
		drawGraphics.setClip(0, 0, trackBuffer.getWidth(), trackBuffer.getHeight());
	}
	
	/**
	 * Row-by-row variant used for horizontal strips; it reads the same cells through
	 * stageByteByRow and tileFrame.
	 */
	private void drawTileGridAlt(int tileX, int tileY, int columns, int rows, int pixelX, int pixelY, Graphics graphics) {
		int curTileX = tileX;
		int curTileY = tileY;
		int curPixelX = pixelX;
		int curPixelY = pixelY;
		for (int row = 0; row < rows; row++) {
			int savedTileX = curTileX;
			int savedPixelX = curPixelX;
			int tileRow = curTileY / 32;
			int subRow = curTileY % 32 / 8 * 4;
			for (int col = 0; col < columns; col++) {
				int tile = tileFrame(curTileX, subRow, stageByteByRow(curTileX, tileRow));
				int clipX = curPixelX;
				int clipY = curPixelY;
				int clipW = 8;
				int clipH = 8;
				if (clipX < 0) {
					clipW += clipX;
					clipX = 0;
				} else if (clipX + 8 > 128) {
					clipW -= clipX + 8 - 128;
					if (clipW < 0) {
						clipW = 0;
					}
				}
				if (clipY < 0) {
					clipH += clipY;
					clipY = 0;
				} else if (clipY + 8 > 128) {
					clipH -= clipY + 8 - 128;
					if (clipH < 0) {
						clipH = 0;
					}
				}
				if (clipW > 0 && clipH > 0) {
					drawGraphics.setClip(clipX, clipY, clipW, clipH);
					drawGraphics.drawImage(tileImage, curPixelX - (tile & 15)*8, curPixelY - (tile >> 4)*8, 0);
				}
				curPixelX += 8;
				curTileX = wrapX(curTileX, 8);
			}
			curPixelY += 8;
			curTileY = wrapY(curTileY, 8);
			curPixelX = savedPixelX;
			curTileX = savedTileX;
		}
		drawGraphics.setClip(0, 0, trackBuffer.getWidth(), trackBuffer.getHeight());
	}
	
	/**
	 * menuIndex picks one of three pages. infoPageLines gives each page's line count, and the
	 * counts of earlier pages sum to its first text line in field 2. The page is redrawn only on
	 * its first tick, and handleInfoKeys resets stateTicks when the page changes.
	 */
	private void drawInfoPage(Graphics graphics) {
		int y = 29;
		byte textStart = 0;
		for (int i = 0; i < menuIndex; i++) {
			textStart += GameTables.infoPageLines[i];
		}
		if (stateTicks == 0 || fasterLoop) {
			drawHud(graphics, (byte) 7, (byte) 0, (byte) 8, (byte) 0, (byte) 4, (byte) 0);
			drawText(getText(textStart, (byte) 2), 66, y, 1);
			for (int i = 0; i < GameTables.infoPageLines[menuIndex] - 1; i++) {
				drawText(getText((byte) (textStart + i + 1), (byte) 2), 8, y + 13*(i + 1), 4);
			}
		}
		if (menuIndex > 0) {
			drawText("^", 66, 156, 1);
		}
		if (menuIndex < 2) {
			drawText("_", 66, 161, 1);
		}
	}
	
	/**
	 * The static HUD is drawn once, after prepareRace sets redraw. While paused, only the pause
	 * box is drawn over the last frame.
	 */
	private void drawRaceScreen(Graphics graphics) {
		if (redraw || fasterLoop) {
			drawTitleBar(graphics, (byte) 1);
			drawDigit(timeDigits, 21, 13, 10, 8, 16);
			graphics.drawImage(speedSign, 48, 21, 0);
			redraw = false;
		}
		if (pauseState != 0) {
			drawPauseMenu(graphics);
		} else {
			drawTrack(graphics);
			car.drawParticles(graphics);
			car.draw();
			drawSign(graphics);
			drawTimer(graphics);
			drawSpeed(graphics);
			graphics.setColor(0xFFFFFF);
			graphics.drawLine(0, 47, 131, 47);
			graphics.drawLine(0, 40, 131, 40);
			graphics.setColor(GameTables.playerColors[currentCar]);
			graphics.fillRect(0, 41, 132, 6);
			graphics.setColor(0x000000);
			graphics.drawLine(0, 48, 0, 175);
			graphics.drawLine(1, 48, 1, 175);
			graphics.drawLine(131, 48, 131, 175);
			graphics.drawLine(130, 48, 130, 175);
			// The start banner shows for the first 20 ticks, the same span before tick starts
			// running the race.
			if (stateTicks < 20 && screenId != 13) {
				drawButton(getText((byte) 3, (byte) 0), graphics, 0x0FAEFFFA, (short) 80, (short) 86);
			}
			if (screenId == 13) {
				drawButton(getText((byte) 2, (byte) 5), graphics, 0x0FAEFFFA, (short) 80, (short) 84);
			} else if (flashTimer == 2) {
				flashTimer--;
				drawTitleBar(graphics, (byte) 2);
			}
		}
	}
	
	/**
	 * Page 0 lists the five stage records and page 1 the overall record; newRecords highlight new
	 * records. menuSubIndex 1 swaps the header after a record run.
	 */
	private void drawRecords(Graphics graphics) {
		if (stateTicks == 0 || fasterLoop) {
			int headerSet;
			int headerIndex;
			if (menuSubIndex == 1) {
				headerSet = 20;
				headerIndex = 3;
			} else {
				headerSet = 6;
				headerIndex = 0;
			}
			drawHud(graphics, (byte) headerSet, (byte) headerIndex, (byte) 5, (byte) 0, (byte) 4, (byte) 0);
			if (menuIndex == 0) {
				for (int i = 0; i < 5; i++) {
					if (newRecords[i] == 1) {
						graphics.setColor(0xFF5555FF);
						graphics.fillRect(4, 28 + 16*i, 124, 14);
					}
					// Scores are in tenths: for 1234, 1234 / 600 = 2, 34 / 10 = 3 and 4 give
					// 2'03''4. The "0" pads seconds under 10.
					String s = MainClass.instance.scores[i]%600 < 100 ? "0" : "";
					drawText(new StringBuffer().append(Integer.toString(MainClass.instance.scores[i]/600)).append("'").append(s).append(Integer.toString(MainClass.instance.scores[i]%600/10)).append("''").append(Integer.toString(MainClass.instance.scores[i]%10)).toString(), 76, 28 + 16*i, 4);
					drawText(new StringBuffer().append(getText((byte) 0, (byte) 4)).append(" ").append(Integer.toString(i + 1)).toString(), 14, 28 + 16*i, 4);
					drawText("_", 66, 161, 1);
				}
				return;
			}
			if (newRecords[5] == 1) {
				graphics.setColor(0xFF5555FF);
				graphics.fillRect(4, 60, 124, 14);
			}
			String s = MainClass.instance.scores[5]%600 < 100 ? "0" : "";
			drawText(new StringBuffer().append(Integer.toString(MainClass.instance.scores[5]/600)).append("'").append(s).append(Integer.toString(MainClass.instance.scores[5]%600/10)).append("''").append(Integer.toString(MainClass.instance.scores[5]%10)).toString(), 76, 60, 4);
			drawText(getText((byte) 3, (byte) 5), 14, 60, 4);
			drawText("^", 66, 156, 1);
		}
	}
	
	/**
	 * Three animation frames stacked in splashImages[0] cycle per 32-pixel cell. shift is 0 or 1
	 * and jitters the two sprites; for example, period 4 and stateTicks 6 give 6 % 4 × 2 / 4 = 1.
	 * A sprite is skipped on ticks divisible by its random period, which makes it flicker.
	 */
	private void drawSplash(Graphics graphics) {
		int phase = stateTicks;
		int period = randomInt(15) + 1;
		int shift = stateTicks % period*2/period;
		for (int y = 0; y < 176; y += 32) {
			for (int x = 0; x < 132; x += 32) {
				graphics.setClip(x, y, 32, 32);
				graphics.drawImage(splashImages[0], x, y - (phase%3)*32, 0);
				phase++;
			}
		}
		graphics.setClip(0, 0, 132, 176);
		graphics.setColor(153, 170, 0);
		// Lines on every other row of the 176-pixel screen.
		for (int i = 0; i < 88; i++) {
			graphics.fillRect(0, i*2, 132, 1);
		}
		if (stateTicks % (30 + randomInt(5)) != 0) {
			graphics.drawImage(splashImages[1], 66 + randomInt(4)*shift, 88 + randomInt(3)*shift, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (stateTicks % (20 + randomInt(6)) != 0) {
			graphics.drawImage(splashImages[2], 132 - splashImages[2].getWidth() + randomInt(2)*shift, 176 - splashImages[2].getHeight()*2 + randomInt(1)*shift, 0);
		}
	}
	
	/**
	 * menuText holds three copies of the item strip. menuX places the middle copy so the cursor
	 * item is centred on x 66 by subtracting one copy's width, the items before the cursor, and
	 * half the cursor item. The strip is drawn with fontOffset 8, a second set of glyph columns,
	 * and the cursor item is redrawn in the normal set with a leading "<".
	 */
	private void drawMenu(Graphics graphics) {
		if (stateTicks == 0 || fasterLoop) {
			drawScreenBackground();
		}
		menuX = 66;
		for (int i = 0; i < GameTables.menuItemCounts[menuGroup]; i++) {
			menuX -= menuWidths[i];
		}
		for (int i = 0; i < menuCursor; i++) {
			menuX -= menuWidths[i];
		}
		menuX -= menuWidths[menuCursor]/2 - measureText(">")/2;
		graphics.setColor(0xFF555555);
		graphics.fillRect(0, 156, 132, 20);
		fontOffset = 8;
		drawText(menuText, menuX, 159, 4);
		fontOffset = 0;
		int groupStart = 0;
		for (int i = 0; i < menuGroup; i++) {
			groupStart += GameTables.menuItemCounts[i];
		}
		int total = 0;
		for (int i = 0; i < GameTables.menuItemCounts.length; i++) {
			total += GameTables.menuItemCounts[i];
		}
		String s = new StringBuffer().append("<").append(getText((byte) (groupStart + menuCursor), (byte) 1)).toString();
		if (menuGroup == 1) {
			if (menuCursor == 0) {
				s = new StringBuffer().append(s).append(getText((byte) (total + MainClass.instance.vibrationOn), (byte) 1)).toString();
			} else if (menuCursor == 1) {
				s = new StringBuffer().append(s).append(getText((byte) (total + MainClass.instance.musicOn), (byte) 1)).toString();
			}
		}
		drawText(s, 66 - menuWidths[menuCursor]/2 - measureText(">")/2 - 1, 159, 4);
		graphics.setColor(0);
		graphics.fillRect(0, 156, 132, 1);
		graphics.fillRect(0, 156, 20, 20);
		// Each corner box lights up while keyCode is a key that handleMenuInput accepts as a
		// selection.
		if (keyCode == -1 || keyCode == -26) {
			graphics.setColor(0xFFFF7F00);
			graphics.fillRect(1, 157, 18, 18);
		}
		graphics.setColor(0);
		graphics.fillRect(112, 156, 20, 20);
		if (keyCode == -4 || keyCode == -26) {
			graphics.setColor(0xFFFF7F00);
			graphics.fillRect(113, 157, 18, 18);
		}
		drawText(getText((byte) 9, (byte) 0), 3, 159, 4);
		drawText(getText((byte) 9, (byte) 0), 115, 159, 4);
	}
	
	/**
	 * The bar grows one third per finished loadStep; with loadingBarSize[0] 40, each third is 14
	 * pixels.
	 */
	private void drawLoadingBar(Graphics graphics) {
		String label = getText((byte) 2, (byte) 0);
		if (stateTicks == 0 || fasterLoop) {
			drawScreenBackground();
			graphics.setColor(0xFF555555);
			graphics.fillRect(0, 156, 132, 20);
			graphics.setColor(0);
			graphics.fillRect(0, 156, 132, 1);
			fontOffset = 0;
			drawText(label, 4, 158, 4);
		}
		graphics.setColor(0);
		graphics.fillRect(measureText(label) + 8, 162, GameTables.loadingBarSize[0] + 2, GameTables.loadingBarSize[1] + 2);
		graphics.setColor(0xFFFF0000);
		graphics.fillRect(measureText(label) + 8 + 1, 162 + 1, (GameTables.loadingBarSize[0] + 2)/3*(3 - loadStep), GameTables.loadingBarSize[1]);
	}
	
	/**
	 * Two 14-pixel rows, with the pauseChoice row highlighted.
	 */
	private void drawPauseMenu(Graphics graphics) {
		int y = 52;
		if (pauseState != 0) {
			int rowHeight = 14;
			graphics.setColor(0);
			graphics.fillRect(9, y, 112, rowHeight*2 + 2);
			graphics.setColor(0xFF555555);
			graphics.fillRect(10, y + 1, 110, rowHeight*2);
			graphics.setColor(0xFFFF7F00);
			graphics.fillRect(10, y + 1 + pauseChoice*rowHeight, 110, rowHeight);
			graphics.setFont(font);
			graphics.setColor(0xFFFFFFFF);
			graphics.drawString(getText((byte) 0, (byte) 0), 66, y + 3, 17);
			graphics.drawString(getText((byte) 1, (byte) 0), 66, y + rowHeight + 3, 17);
		}
	}
	
	/**
	 * Creates the background image from the resource on every call.
	 */
	private void drawScreenBackground() {
		activeGraphics.drawImage(loadImage("/resources/sainz2_scr.png"), 0, 0, 0);
	}
	
	/**
	 * One row appears per tick, up to raceCount + 5. Positions held by players (rankOrder 5 or 6)
	 * get their colour band. Times are whole seconds formatted as minutes, so 125 and 3 show as
	 * 2'05''3.
	 */
	private void drawChampionship(Graphics graphics) {
		int rowHeight = 18;
		drawTitleBar(graphics, (byte) 0);
		graphics.setFont(font);
		graphics.setColor(0xFF000000);
		graphics.fillRect(0, 32, 132, 144);
		graphics.setFont(font);
		graphics.drawString(getText((byte) 0, (byte) 5), 39, 14, 17);
		graphics.drawString(getText((byte) 3, (byte) 5), 99, 14, 17);
		graphics.setColor(0xFFFFFFFF);
		graphics.drawString(getText((byte) 0, (byte) 5), 37, 12, 17);
		graphics.drawString(getText((byte) 3, (byte) 5), 97, 12, 17);
		short s = (short) stateTicks;
		if (s > raceCount + 5) {
			s = (short) (raceCount + 5);
		}
		for (int i = 0; i < s; i++) {
			byte player;
			String name;
			if (rankOrder[i] > 4) {
				player = (byte) (rankOrder[i] - 5);
				graphics.setColor(GameTables.playerColors[player]);
				graphics.fillRect(0, 43 + i*rowHeight, 132, rowHeight);
				graphics.setColor(0xFFFFFFFF);
				name = getText((byte) (1 + player), (byte) 4);
			} else {
				player = 15;
				name = GameTables.rivalNames[rankOrder[i]];
			}
			String s1 = raceTimes[i*2] % 60 < 10 ? "0" : "";
			graphics.drawString(new StringBuffer().append(Integer.toString(i + 1)).append(" ").append(name).toString(), 6, 46 + i*rowHeight, Graphics.TOP | Graphics.LEFT);
			if (player != 15 && carRetired[player]) {
				graphics.drawString(getText((byte) 1, (byte) 5), 74, 46 + i*rowHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString(new StringBuffer().append(Integer.toString(raceTimes[i*2]/60)).append("'").append(s1).append(Integer.toString(raceTimes[i*2]%60)).append("''").append(Integer.toString(raceTimes[i*2+1])).toString(), 74, 46 + i*rowHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Same reveal for the stage result, with the players found through winnerIndex.
	 */
	private void drawStandings(Graphics graphics) {
		int rowHeight = 18;
		drawTitleBar(graphics, (byte) 1);
		graphics.setFont(font);
		graphics.setColor(0xFF000000);
		graphics.fillRect(0, 32, 132, 144);
		graphics.drawString(getText((byte) 0, (byte) 5), 39, 14, 17);
		graphics.setColor(0xFFFFFFFF);
		graphics.drawString(getText((byte) 0, (byte) 5), 37, 12, 17);
		short s = (short) stateTicks;
		if (s > 5 + raceCount) {
			s = (short) (5 + raceCount);
		}
		for (int i = 0; i < s; i++) {
			int rowSet;
			if (i == winnerIndex[0]) {
				rowSet = 0;
				graphics.setColor(GameTables.playerColors[0]);
				graphics.fillRect(0, 43 + i*rowHeight, 132, rowHeight);
				graphics.setColor(0xFFFFFFFF);
			} else if (i == winnerIndex[1]) {
				rowSet = 1;
				graphics.setColor(GameTables.playerColors[1]);
				graphics.fillRect(0, 43 + i*rowHeight, 132, rowHeight);
				graphics.setColor(0xFFFFFFFF);
			} else {
				rowSet = 15;
			}
			String s1 = resultBytes[i*2] % 60 < 10 ? "0" : "";
			graphics.drawString(new StringBuffer().append(Integer.toString(i + 1)).append(" ").append(raceNames[i]).toString(), 6, 46 + i*rowHeight, Graphics.TOP | Graphics.LEFT);
			if (rowSet != 15 && carRetired[rowSet]) {
				graphics.drawString(getText((byte) 1, (byte) 5), 74, 46 + i*rowHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString(new StringBuffer().append(Integer.toString(resultBytes[i*2]/60)).append("'").append(s1).append(Integer.toString(resultBytes[i*2]%60)).append("''").append(Integer.toString(resultBytes[i*2+1])).toString(), 74, 46 + i*rowHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Dispatches on screenId; screens 4 and 13 share the race view.
	 */
	private void renderFrame(Graphics graphics) {
		GameScreen.activeGraphics = graphics;
		if (screenId == 6) {
			drawSplash(graphics);
		} else if (screenId == 2) {
			drawLoadingBar(graphics);
		} else if (screenId == 1) {
			drawMenu(graphics);
		} else if (screenId == 8) {
			drawRecords(graphics);
		} else if (screenId == 9) {
			drawInfoPage(graphics);
		} else if (screenId != 4 && screenId != 13) {
			if (screenId == 3) {
				drawIntro(graphics);
			} else if (screenId == 14) {
				drawStandings(graphics);
			} else if (screenId == 15) {
				drawChampionship(graphics);
			}
		} else {
			drawRaceScreen(graphics);
		}
		fasterLoop = false;
	}
	
	/**
	 * Drawn only on the first tick; the screen then stays until a key advances it.
	 */
	private void drawIntro(Graphics graphics) {
		if (stateTicks == 0) {
			drawScreenBackground();
			graphics.setFont(font);
			graphics.setColor(GameTables.playerColors[currentCar]);
			graphics.fillRect(0, 138, 132, 38);
			graphics.setColor(0xFFFFFFFF);
			graphics.drawString(new StringBuffer().append(getText((byte) 0, (byte) 4)).append(" ").append(Integer.toString(stageIndex + 1)).toString(), 64, 145, 17);
			graphics.drawString(new StringBuffer().append(getText((byte) (1 + currentCar), (byte) 4)).append(" ").append(getText((byte) 10, (byte) 0)).toString(), 64, 158, 17);
		}
	}
	
	/**
	 * Plays only when musicOn is 1; otherwise any current music is stopped. A different player stops
	 * the current one first, and a failed start leaves no current player.
	 */
	private static void playMusic(Player player) {
		if (MainClass.instance.musicOn == 1) {
			if (player != null) {
				try {
					if (musicPlayer != player) {
						stopMusic();
					}
					player.start();
					musicPlayer = player;
				} catch (Exception e) {
					musicPlayer = null;
				}
			}
		} else {
			stopMusic();
		}
	}
	
	/**
	 * Vibrates only when vibrationOn is nonzero.
	 */
	public static void vibrate(int duration) {
		if (MainClass.instance.vibrationOn != 0) {
			try {
				Display.getDisplay(MainClass.instance).vibrate(duration);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Glyphs start at ASCII 32 and sit in 8 by 16 cells of fontImage. code >> 4 picks the column,
	 * plus fontOffset, and code & 15 picks the row, so 'A' (code 33) is column 2, row 1. Align 8
	 * right-aligns, 1 centres, and any other value keeps x as the left edge. Each glyph advances x
	 * by its charWidths entry.
	 */
	private void drawText(String s, int x, int y, int align) {
		byte[] bytes = s.getBytes();
		int width = measureText(s);
		if (align == 8) {
			x -= width;
		} else if (align == 1) {
			x -= width/2;
		}
		for (int i = 0; i < s.length(); i++) {
			int code = bytes[i] - 32;
			byte charWidth = GameTables.charWidths[code];
			if (x > -charWidth || x < 132) {
				int col = code >> 4;
				int row = code & 15;
				activeGraphics.setClip(x, y, 8, 16);
				activeGraphics.drawImage(fontImage, x - (col + fontOffset)*8, y - row*16, 0);
			}
			x += charWidth;
		}
		activeGraphics.setClip(0, 0, 132, 176);
	}
	
	/**
	 * Back keys return to the main menu, and '2' and '8' move between pages 0..2.
	 */
	private void handleInfoKeys() {
		if (keyCode == -4 || keyCode == -26) {
			nextScreen = 1;
			subState = 0;
			dirty = true;
		} else if (keyCode == 50 && menuIndex != 0) {
			menuIndex--;
			dirty = true;
			stateTicks = 0;
		} else if (keyCode == 56 && menuIndex < 2) {
			menuIndex++;
			dirty = true;
			stateTicks = 0;
		}
	}
	
	/**
	 * Runs the clock, then the car, then the camera, so the camera follows the car's new position.
	 */
	private void tickGame() {
		updateTimer();
		car.update();
		updatePosition();
	}
	
	/**
	 * -1 resets all six scores to the defaults and saves them; '2' and '8' switch between the two
	 * pages.
	 */
	private void handleRecordsInput() {
		if (keyCode == -4 || keyCode == -26) {
			nextScreen = 1;
			subState = 0;
			dirty = true;
		} else if (keyCode == -1) {
			for (int i = 0; i < 6; i++) {
				MainClass.instance.scores[i] = GameTables.scoreDefaults[i];
				newRecords[i] = 0;
			}
			MainClass.instance.saveScores((byte) 0);
			dirty = true;
			stateTicks = 0;
		} else if (keyCode == 50 && menuIndex != 0) {
			menuIndex--;
			dirty = true;
			stateTicks = 0;
		} else if (keyCode == 56 && menuIndex == 0) {
			menuIndex++;
			dirty = true;
			stateTicks = 0;
		}
	}
	
	/**
	 * Runs once, on the tenth tick of screen 13. It adds the stage time to the car's running
	 * total, carrying at 10 tenths. For example, 3 tenths plus clockMillis 800 gives 11, stored
	 * as 1 with one more whole unit. In two-player mode the second car runs the same stage next,
	 * unless it has already retired.
	 */
	private void advanceRace() {
		if (stateTicks == 10) {
			if (clockSeconds[currentCar] == 70) {
				carRetired[currentCar] = true;
			}
			carSeconds[currentCar] += clockSeconds[currentCar];
			carTenths[currentCar] += clockMillis[currentCar] /100;
			if (carTenths[currentCar] >= 10) {
				carTenths[currentCar] -= 10;
				carSeconds[currentCar]++;
			}
			if (raceCount == 2 && currentCar == 0 && !carRetired[1]) {
				currentCar = 1;
				nextScreen = 3;
			} else {
				computeResults();
				nextScreen = 14;
			}
		}
	}
	
	/**
	 * In group 0, items 0 to 4 open records, the info pages, the player-count group, the switch
	 * group, or quit. In group 1, items 0 and 1 flip a switch and rebuild the text, and the last
	 * item saves and returns. In group 2, choosing 1 or 2 players goes to the intro through 127.
	 */
	private void handleMenuInput() {
		if (keyCode == -1 || keyCode == -4 || keyCode == -26) {
			if (menuGroup == 0) {
				if (menuCursor == 0) {
					nextScreen = 8;
					menuSubIndex = 0;
				} else if (menuCursor == 1) {
					nextScreen = 9;
				} else if (menuCursor == 2) {
					nextScreen = 1;
					subState = 2;
				} else if (menuCursor == 3) {
					nextScreen = 1;
					subState = 1;
				} else if (menuCursor == 4) {
					MainClass.quit();
				}
			} else if (menuGroup == 1) {
				if (menuCursor == 0) {
					// ~x & 1 flips between 0 and 1. vibrationOn is the vibration switch (see vibrate),
					// and musicOn is the music switch (see playMusic).
					MainClass.instance.vibrationOn = ~MainClass.instance.vibrationOn & 1;
					buildMenuText((byte) 127);
				} else if (menuCursor == 1) {
					MainClass.instance.musicOn = ~MainClass.instance.musicOn & 1;
					buildMenuText((byte) 127);
				} else {
					MainClass.instance.saveScores((byte) 0);
					nextScreen = 1;
					subState = 0;
				}
			} else if (menuGroup == 2) {
				if (menuCursor == 0) {
					raceCount = 1;
					nextScreen = 127;
				} else if (menuCursor == 1) {
					raceCount = 2;
					nextScreen = 127;
				} else {
					nextScreen = 1;
					subState = 0;
				}
			}
			dirty = true;
		} else if (keyCode == 52) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = (byte)(GameTables.menuItemCounts[menuGroup] - 1);
			}
			menuX += menuWidths[menuCursor];
			if (GameTables.menuStartItems[menuGroup] == menuCursor) {
				buildMenuText((byte) 127);
			}
			dirty = true;
		} else if (keyCode == 54) {
			menuX -= menuWidths[menuCursor];
			menuCursor++;
			if (menuCursor > GameTables.menuItemCounts[menuGroup] - 1) {
				menuCursor = 0;
			}
			if (GameTables.menuStartItems[menuGroup] == menuCursor) {
				buildMenuText((byte) 127);
			}
			dirty = true;
		}
	}
	
	/**
	 * Any selection key toggles the pause. Closing it with row 1 chosen goes to the main menu,
	 * which resets the game.
	 */
	private void handleRaceInput() {
		if (keyCode == -1 || keyCode == -4 || keyCode == -26) {
			if (pauseState == 0) {
				pauseState = -1;
				pauseChoice = 0;
			} else {
				if (pauseChoice != 0) {
					nextScreen = 1;
					subState = 0;
					pauseState = 0;
				}
				pauseState = 0;
			}
			dirty = true;
		} else if (keyCode == 50 && pauseState != 0 && pauseChoice != 0) {
			pauseChoice = 0;
			dirty = true;
		} else if (keyCode == 56 && pauseState != 0 && pauseChoice != 1) {
			pauseChoice = 1;
			dirty = true;
		}
	}
	
	/**
	 * Ends the championship after five stages or when every player has retired; records are
	 * checked only in single-player mode. bestTimes[5] holds player 0's total in tenths, so 230
	 * seconds and 4 tenths give 2304. Otherwise the next stage starts with player 0, or with
	 * player 1 if player 0 retired in two-player mode.
	 */
	private void nextRace() {
		stageIndex++;
		if (stageIndex == 5 || raceCount == 2 && carRetired[0] && carRetired[1] || raceCount == 1 && carRetired[0]) {
			bestTimes[5] = carSeconds[0]*10 + carTenths[0];
			if (raceCount == 1) {
				if (checkRecord()) {
					screenId = 8;
					menuSubIndex = 1;
				} else {
					screenId = 1;
					subState = 0;
				}
			} else {
				screenId = 1;
				subState = 0;
			}
		} else {
			if (raceCount != 1 && carRetired[0]) {
				currentCar = 1;
			} else {
				currentCar = 0;
			}
			screenId = 3;
		}
	}

	/**
	 * A pending change uses the whole tick, and screen logic resumes on the next one with
	 * stateTicks 0. While paused, stateTicks holds still.
	 */
	private void tick() {
		if (nextScreen != 0) {
			advanceState(nextScreen);
			nextScreen = 0;
			return;
		}
		if (pauseState == 0) {
			stateTicks++;
			if (stateTicks == 0) {
				stateTicks = 5000;
			}
		}
		if (screenId == 6) {
			if (stateTicks == 1) {
				playMusic(menuMusic);
			}
			if (stateTicks > 50) {
				nextScreen = 127;
			}
		} else if (screenId == 2) {
			if (stateTicks == 1) {
				playMusic(titleMusic);
			}
			if (loadStep != 0) {
				loadImages();
			} else {
				nextScreen = 127;
			}
		} else if (screenId == 1) {
			handleMenuInput();
		} else if (screenId == 8) {
			handleRecordsInput();
		} else if (screenId == 9) {
			handleInfoKeys();
		} else if (screenId == 4) {
			handleRaceInput();
			if (stateTicks == 3) {
				playMusic(sfxPlayer);
			} else if (stateTicks > 20 && pauseState == 0) {
				tickGame();
			}
		} else if (screenId == 13) {
			advanceRace();
		}
	}
	
	/**
	 * Synchronized with the key handlers, so the tick sees one consistent key.
	 */
	private synchronized void pollKey() {
		keyCode = pendingKey;
	}
	
	/**
	 * Used when the camera moved right, mirroring setupViewportY. New columns start at
	 * tileOffsetX, the first grid-aligned x past the copied image, with tileCountY columns up to
	 * the buffer edge.
	 */
	private void computeViewRight() {
		shadowX = -scrollX;
		int offset = 8 - viewX % 8;
		tileOffsetX = offset + ((clipWidth - offset) / 8) * 8;
		tileCountY = ((128 - tileOffsetX) + 8 - 1) / 8;
		tileStartCol = wrapX(viewX, tileOffsetX);
	}
	
	/**
	 * |nextInt()| % 100 gives 0..99, which is divided by 101 / (limit + 1) and clamped. Limit 3
	 * divides by 25 for 0..3; limit 100 divides by 1, so 100 itself is never returned.
	 */
	public static int randomInt(int limit) {
		int value = Math.abs(random.nextInt()) % 100 / (101 / (limit + 1));
		if (value > limit) {
			value = limit;
		}
		return value;
	}
	
	/**
	 * Busy-waits until at least 83 ms have passed since the last pass. It then polls input, runs
	 * tick, paints synchronously through serviceRepaints, and only then clears consumed input, so
	 * paint still sees this tick's keyCode. The loop ends once MainClass.instance is null.
	 */
	public void run() {
		while (MainClass.instance != null) {
			do {
				lastFrameTime = System.currentTimeMillis();
			} while (lastFrameTime - lastTime < 83L);
			lastTime = lastFrameTime;
			pollKey();
			try {
				tick();
			} catch (Exception e) { }
			frameReady = true;
			repaint();
			serviceRepaints();
			consumeKey();
		}
	}
	
	/**
	 * On a full redraw, 17 by 17 tiles cover the 128-pixel buffer even when the view is not
	 * grid-aligned.
	 */
	private void drawTrack(Graphics graphics) {
		viewX = camX;
		viewY = camY;
		if (trackRedraw) {
			drawGraphics = trackGraphicsA;
			frontGraphics = trackGraphicsB;
			trackBuffer = trackBufferA;
			altBuffer = trackBufferB;
			drawTileGridAlt(viewX - viewX%8, viewY - viewY%8, 17, 17, -viewX%8, -viewY%8, graphics);
			graphics.drawImage(trackBuffer, 2, 48, Graphics.TOP | Graphics.LEFT);
			swapBuffers();
			trackRedraw = false;
		} else {
			// only the strips uncovered by scrolling are redrawn; the rest is copied from the previous frame
			clipHeight = 128 - Math.abs(scrollY);
			clipWidth = 128 - Math.abs(scrollX);
			// Each case copies the shifted previous frame, then draws the new vertical strip with
			// drawTileGrid and the new horizontal strip with drawTileGridAlt over the remaining
			// columns, so the corner is not drawn twice.
			if (scrollX <= 0) {
				computeView();
				if (scrollY <= 0) {
					computeViewLeft();
					drawShadowBuffer();
					drawTileGrid(tileStartCol, tileStartRow, tileCountY, 17, tileOffsetX, tileOffsetY, graphics);
					drawTileGridAlt(wrapX(tileStartCol, tileCountY*8), tileStartRow, 17 - tileCountY, tileCountX, tileOffsetX + tileCountY*8, tileOffsetY, graphics);
					car.drawBrakeMarks();
				} else if (scrollY > 0) {
					setupViewportY();
					drawShadowBuffer();
					drawTileGrid(tileStartCol, viewY - viewY%8, tileCountY, 17, tileOffsetX, -viewY%8, graphics);
					drawTileGridAlt(wrapX(tileStartCol, tileCountY*8), tileStartRow, 17 - tileCountY, tileCountX, tileOffsetX + tileCountY*8, tileOffsetY, graphics);
					car.drawBrakeMarks();
				} else {
					shadowY = 0;
					drawShadowBuffer();
					drawTileGrid(tileStartCol, viewY - viewY%8, tileCountY, 17, tileOffsetX, -viewY%8, graphics);
					car.drawBrakeMarks();
				}
			} else if (scrollX > 0) {
				computeViewRight();
				if (scrollY < 0) {
					computeViewLeft();
					drawShadowBuffer();
					drawTileGrid(tileStartCol, tileStartRow, tileCountY, 17, tileOffsetX, tileOffsetY, graphics);
					drawTileGridAlt(viewX - viewX%8, tileStartRow, 17 - tileCountY, tileCountX, -viewX%8, tileOffsetY, graphics);
					car.drawBrakeMarks();
				} else if (scrollY > 0) {
					setupViewportY();
					drawShadowBuffer();
					drawTileGrid(tileStartCol, viewY - viewY%8, tileCountY, 17, tileOffsetX, -viewY%8, graphics);
					drawTileGridAlt(viewX - viewX%8, tileStartRow, 17 - tileCountY, tileCountX, -viewX%8, tileOffsetY, graphics);
					car.drawBrakeMarks();
				} else {
					shadowY = 0;
					drawShadowBuffer();
					drawTileGrid(tileStartCol, viewY - viewY%8, tileCountY, 17, tileOffsetX, -viewY%8, graphics);
					car.drawBrakeMarks();
				}
			} else if (scrollY < 0) {
				computeViewLeft();
				shadowX = 0;
				drawShadowBuffer();
				drawTileGridAlt(viewX - viewX%8, tileStartRow, 17, tileCountX, -viewX%8, tileOffsetY, graphics);
				car.drawBrakeMarks();
			} else if (scrollY > 0) {
				setupViewportY();
				shadowX = 0;
				drawShadowBuffer();
				drawTileGridAlt(viewX - viewX%8, tileStartRow, 17, tileCountX, -viewX%8, tileOffsetY, graphics);
				car.drawBrakeMarks();
			}
			graphics.setClip(2, 48, 128, 128);
			graphics.drawImage(trackBuffer, 2, 48, Graphics.TOP | Graphics.LEFT);
			// The buffer just shown becomes the copy source for the next frame.
			swapBuffers();
			graphics.setClip(0, 0, 132, 176);
		}
	}

	/**
	 * Resets everything a race start needs. Setting prevCam equal to cam makes the first scroll
	 * zero, -1 in the digit caches forces every digit to draw, and redraw and trackRedraw draw the
	 * HUD and the whole track once.
	 */
	private void prepareRace() {
		changeStage(stageIndex);
		car.placeAt(GameTables.stageStarts[stageIndex * 2], GameTables.stageStarts[stageIndex * 2 + 1]);
		updateCamera();
		prevCamX = camX;
		prevCamY = camY;
		scrollX = 0;
		scrollY = 0;
		Rider.trackIndex = 0;
		clockSeconds[currentCar] = 0;
		clockMillis[currentCar] = 0;
		winnerIndex[currentCar] = 15;
		timerTenths = -1;
		timerTens = -1;
		timerUnits = -1;
		speedHundreds = -1;
		speedTens = -1;
		speedUnits = -1;
		car.pauseTicks = 0;
		car.turnState = 0;
		car.inTurn = false;
		flashTimer = 0;
		redraw = true;
		trackRedraw = true;
	}
	
	/**
	 * Draws a striped band behind the label.
	 */
	private void drawButton(String label, Graphics graphics, int accent, short buttonWidth, short buttonY) {
		int[] xPoints = {66 - buttonWidth/2, 66 + buttonWidth/2, 66 + buttonWidth/2, 66 - buttonWidth/2};
		int[] yPoints = {buttonY, buttonY, buttonY + 22, buttonY + 22};
		drawStripedRect(graphics, 10, buttonY, 112, 19, 0x666666);
		graphics.setColor(0);
		graphics.setFont(font);
		// black outline + white text
		graphics.drawString(label, 65, buttonY + 4 - 1, 17);
		graphics.drawString(label, 65, buttonY + 4 + 0, 17);
		graphics.drawString(label, 65, buttonY + 4 + 1, 17);
		graphics.drawString(label, 65, buttonY + 4 + 1, 17);
		graphics.drawString(label, 66, buttonY + 4 + 1, 17);
		graphics.drawString(label, 66, buttonY + 4 - 1, 17);
		graphics.drawString(label, 67, buttonY + 4 + 0, 17);
		graphics.drawString(label, 67, buttonY + 4 + 1, 17);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(label, 66, buttonY + 4, 17);
	}
	
	/**
	 * Bubble sort of raceCount + 5 (whole, tenths) pairs, fastest first, moving the rankOrder
	 * entries with their times.
	 */
	private void sortResults() {
		for (int i = 0; i < 4 + raceCount; i++) {
			for (int j = 0; j < 4 + raceCount; j++) {
				if (raceTimes[j*2] > raceTimes[(j + 1)*2] || raceTimes[j*2] == raceTimes[(j + 1)*2] && raceTimes[j*2+1] >= raceTimes[(j + 1)*2+1]) {
					short tmpSeconds = raceTimes[(j + 1)*2];
					raceTimes[(j + 1)*2] = raceTimes[j*2];
					raceTimes[j*2] = tmpSeconds;
					short tmpTenths = raceTimes[(j + 1)*2+1];
					raceTimes[(j + 1)*2+1] = raceTimes[j*2+1];
					raceTimes[j*2+1] = tmpTenths;
					short tmpRank = (short) rankOrder[j + 1];
					rankOrder[j + 1] = rankOrder[j];
					rankOrder[j] = (byte) tmpRank;
				}
			}
		}
	}
	
	/**
	 * Each rival time is jittered by up to 3 tenths either way, with borrow or carry, so (48, 1)
	 * minus 3 gives (47, 8).
	 */
	private void computeResults() {
		for (int i = 0; i < 5; i++) {
			timeDeltas[i*2] = GameTables.rivalTimes[stageIndex][i*2];
			timeDeltas[2*i+1] = randomInt(1) == 0 ? (byte) (GameTables.rivalTimes[stageIndex][i*2+1] - randomInt(3)) : (byte) (GameTables.rivalTimes[stageIndex][i*2+1] + randomInt(3));
			if (timeDeltas[i*2+1] < 0) {
				timeDeltas[i*2+1] += 10;
				timeDeltas[i*2]--;
			}
			if (timeDeltas[i*2+1] > 9) {
				timeDeltas[i*2+1] -= 10;
				timeDeltas[i*2]++;
			}
		}
		for (int i = 0; i < 5; i++) {
			shuffledChars[i] = 15;
		}
		// Scatters the rivals from charOrder over five free slots, where 15 marks a free slot.
		// Slot j accepts a rival with about rivalChances[j] percent chance, and the scan repeats
		// until some slot takes it. shuffledChars[k] ends up as the rival who posts the k-th stage
		// time.
		for (int i = 0; i < 5; i++) {
			int placed = 0;
			while (placed == 0) {
				for (int j = 0; j < 5; j++) {
					if (shuffledChars[j] == 15 && randomInt(100) < GameTables.rivalChances[j]) {
						shuffledChars[j] = charOrder[i];
						placed = 1;
						break;
					}
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			charOrder[i] = shuffledChars[i];
		}
		// raceTimes holds a (whole, tenths) pair for each standing position, and rankOrder tells
		// who holds that position. Values 0..4 are rivals; 5 and 6 are players 0 and 1. A retired
		// player gets 600 added, which is ten minutes in the /60 formatting of drawChampionship.
		for (int i = 0; i < raceCount + 5; i++) {
			if (rankOrder[i] <= 4) {
				int k;
				for (k = 0; k < 5 && shuffledChars[k] != rankOrder[i]; k++) {
					
				}
				raceTimes[i*2] += timeDeltas[k*2];
				raceTimes[i*2+1] += timeDeltas[k*2+1];
			} else {
				raceTimes[i*2] += clockSeconds[rankOrder[i] - 5];
				if (carRetired[rankOrder[i] - 5]) {
					raceTimes[i*2] += 600;
				}
				raceTimes[i*2+1] += clockMillis[rankOrder[i] - 5] / 100;
			}
			if (raceTimes[i*2+1] > 9) {
				raceTimes[i*2+1] -= 10;
				raceTimes[i*2]++;
			}
		}
		sortResults();
		computeRank((byte) 0);
		// computeRank counts only rivals, so when both players rank, the one behind moves down one
		// place to make room for the other. Equal ranks go to the faster clock, and a tie goes to
		// player 0.
		if (raceCount == 2) {
			computeRank((byte) 1);
			if (winnerIndex[0] == winnerIndex[1]) {
				if (clockSeconds[0] >= clockSeconds[1] && (clockSeconds[0] != clockSeconds[1] || clockMillis[0] / 100 > clockMillis[1] / 100)) {
					winnerIndex[0]++;
				} else {
					winnerIndex[1]++;
				}
			} else if (winnerIndex[0] < winnerIndex[1]) {
				winnerIndex[1]++;
			} else {
				winnerIndex[0]++;
			}
		} else {
			// Single-player stage times are stored in tenths for the record table. For example, 45
			// whole units and clockMillis 700 give 457.
			bestTimes[stageIndex] = clockSeconds[0]*10 + clockMillis[0] / 100;
		}
		// Builds the stage standings. Positions in winnerIndex take the players, and the other
		// positions take rivals in shuffledChars order, with winnerCount skipping the players
		// already placed. With one player at position 2, positions 0 and 1 take slots 0 and 1, and
		// positions 3 to 5 take slots 2 to 4.
		byte winnerCount = 0;
		int i = 0;
		while (i < 5 + raceCount) {
			int j = 0;
			while (true) {
				if (j >= raceCount) {
					raceNames[i] = GameTables.rivalNames[shuffledChars[i - winnerCount]];
					resultBytes[i*2] = timeDeltas[2*(i - winnerCount)];
					resultBytes[i*2+1] = timeDeltas[2*(i - winnerCount)+1];
				} else {
					if (i != winnerIndex[j]) {
						j++;
						continue;
					}
					raceNames[i] = getText((byte) (1 + j), (byte) 4);
					resultBytes[i*2] = clockSeconds[j];
					resultBytes[i*2+1] = (byte) (clockMillis[j] / 100);
					winnerCount++;
				}
				i++;
				break;
			}
		}
	}

	/**
	 * Stops the current player, if any; musicPlayer is cleared even if stop fails.
	 */
	private static void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
			}
		} catch (Exception e) { }
		musicPlayer = null;
	}
	
	/**
	 * Vibrating for 0 ms cancels a running vibration.
	 */
	public static void stopVibration() {
		try {
			Display.getDisplay(MainClass.instance).vibrate(0);
		} catch (Exception e) { }
	}

	/**
	 * Sums the charWidths entry of each character, indexed from ASCII 32; drawText uses the sum to
	 * align.
	 */
	private int measureText(String s) {
		byte[] bytes = s.getBytes();
		int length = s.length();
		int total = 0;
		for (int i = 0; i < length; i++) {
			total += GameTables.charWidths[bytes[i] - 32];
		}
		return total;
	}

	/**
	 * Subtracts and wraps once into 0..767, so value - step must stay at or above -768.
	 */
	public static int wrapDiffX(int value, int step) {
		int diff = value - step;
		if (diff < 0) {
			diff += 768;
		}
		return diff;
	}
	
	public static int wrapDiffY(int value, int step) {
		int diff = value - step;
		if (diff < 0) {
			diff += 5376;
		}
		return diff;
	}
	
	/**
	 * Swaps which buffer is drawn into and which holds the previous frame.
	 */
	private void swapBuffers() {
		Graphics tmpGraphics = drawGraphics;
		drawGraphics = frontGraphics;
		frontGraphics = tmpGraphics;
		Image tmpBuffer = trackBuffer;
		trackBuffer = altBuffer;
		altBuffer = tmpBuffer;
	}
	
	/**
	 * Used when the camera moved up. tileOffsetY is the grid-aligned pixel y of the first new row
	 * (0 to -7), tileCountX the number of rows needed down to -scrollY, and tileStartRow their
	 * world y.
	 */
	private void computeViewLeft() {
		shadowY = -scrollY;
		tileOffsetY = -viewY % 8;
		tileCountX = (-tileOffsetY - scrollY + 8 - 1) / 8;
		tileStartRow = wrapY(viewY, tileOffsetY);
	}
}
