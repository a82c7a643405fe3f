/*
 * Checks RaceCanvas and AiCar rules one at a time on a MIDlet booted once for the class, by
 * setting fields and calling methods through the Phone harness instead of pressing keys. Each test
 * seeds what it needs, such as a stage index, a script buffer or a score array, then calls one
 * method or runs frames with tick and asserts the fields that changed. Writes to fields the game's
 * frame also reads are made under the canvas lock, so a frame never sees them half set. Stage
 * data, texts and blocks come from the game's own resources.
 */
package talvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the Nokia version's jobs rest on, and its shipped data, through RaceCanvas and AiCar. */
public class NokiaRulesTest extends NokiaGame {
	/**
	 * Class whose fresh instances the script and turn tests build, and whose static dataPos is the
	 * script cursor they read.
	 */
	private static final String CAR = "talvovio.AiCar";

	@BeforeClass
	public static void start() throws Exception {
		boot();
		// Key 53 is '5', which leaves the ticking title; waiting for state 1 means every test
		// starts from a running game at the main menu.
		p.press(53);
		waitState(1, 10000);
	}

	/** Puts the game straight into a race of stage k, as its intro key does. */
	private static void raceNow(int k) throws Exception {
		// Held so the frame thread cannot tick between these writes and the state change.
		synchronized (rc) {
			p.set(RC, "levelIndex", 15);
			p.set(RC, "playMode", 1);
			p.set(RC, "playerIndex", 0);
			p.set(RC, "currentRound", k);
			// Cleared because the braked run below leaves player 1 retired, which would otherwise
			// carry into the next race.
			setArr(RC, "retired", 0, 0);
			// Enters state 4 directly, skipping the stage intro (state 3) that race goes through.
			p.call(rc, "setGameState", 4);
		}
	}

	@Test
	public void shippedStagesFinishAtFullSpeedAndRetireBraked() throws Exception {
		for (int k = 0; k < 5; k++) {
			raceNow(k);
			// Key 0 means nothing held; tick returns the frame at which state 13 came, so any
			// result under 800 proves the stage was finished.
			check("stage " + k + " finishes", tick(800, 0, 13) < 800);
			int s = arr(RC, "playerSeconds", 0);
			check("stage " + k + " at full speed in " + s + " s", s > 40 && s < 70);
			// worldY keeps 16 fraction bits, as aim's shift shows, so >> 16 compares whole map
			// units; the finish lies towards small y.
			check("past the finish line", carNum("worldY") >> 16 < 200 && !(Boolean) p.get(RC, "showTrackImage"));
		}
		raceNow(0);
		// Holding 53 brakes for the whole run, so more frames are allowed than for the full-speed
		// runs.
		check("braked run finishes", tick(2000, 53, 13) < 2000);
		// 70 is also the upper bound of the full-speed check: a braked run reaches the limit, the
		// clock stops there and the player is marked retired.
		assertEquals("clock stopped at 70", 70, arr(RC, "playerSeconds", 0));
		// Twelve frames, stopping early at state 14, reach the results where retired[0] is read.
		tick(12, 0, 14);
		assertEquals("retired", 1, arr(RC, "retired", 0));
	}

	@Test
	public void shippedTexts() throws Exception {
		// Lines per text section 0..5; each line from readText(line, section) must measure under
		// the 128-pixel screen width set in boot, or under 120 in section 2.
		int[] lines = {11, 13, 16, 22, 3, 6};
		for (int s = 0; s < 6; s++) {
			for (int l = 0; l < lines[s]; l++) {
				String t = (String) p.call(rc, "readText", l, s);
				int w = (Integer) p.call(rc, "measureText", t);
				check("section " + s + " line " + l + " fits", w < (s == 2 ? 120 : 128));
			}
		}
		assertEquals("OK", p.call(rc, "readText", 9, 0));
		// Two separate lines joined must give the options label with its spaces, as the menu strip
		// shows it.
		assertEquals("Vibration OFF ", "" + p.call(rc, "readText", 5, 1) + p.call(rc, "readText", 11, 1));
		assertEquals("ON ", p.call(rc, "readText", 12, 1));
		assertEquals("Online ranking", p.call(rc, "readText", 20, 3));
		assertEquals("Player 2", p.call(rc, "readText", 2, 4));
		assertEquals("up", p.call(rc, "readText", 5, 5));
	}

	@Test
	public void records() throws Exception {
		// The MIDlet's own array, so the copy changes the game's records in place; the sixth entry
		// is the sum of the five stage records, 579 + 615 + 653 + 670 + 684 = 3201.
		int[] scores = (int[]) p.get(midlet, "scores");
		System.arraycopy(new int[] {579, 615, 653, 670, 684, 3201}, 0, scores, 0, 6);
		// New times: 500 for stage 0 beats 579, 700 for stage 1 loses to 615, 600 for stage 2
		// beats 653.
		System.arraycopy(new int[] {500, 700, 600, 0, 0, 0}, 0, (int[]) p.get(RC, "roundTimes"), 0, 6);
		// With currentRound 3 the expected array below shows stages 0..2 compared, while 670 at
		// index 3 and the 3201 total stay as they were.
		p.set(RC, "currentRound", 3);
		check("a better time is a record", (Boolean) p.call(rc, "updateRecords"));
		assertArrayEquals(new int[] {500, 615, 600, 670, 684, 3201}, scores);
		// Packs two flags into one number: 1 means stage 2 is flagged and stage 1, whose 700 lost,
		// is not.
		assertEquals("highlighted", 1, arr(RC, "newRecords", 2) + arr(RC, "newRecords", 1) * 10);
		// saved reads record 1 of the store; its third int is stage 2, so 600 was written at once.
		assertEquals("saved", 600, saved()[2]);
		// The same times again now equal the records, and a tie does not count as a new record.
		check("an equal time is not", !(Boolean) p.call(rc, "updateRecords"));
	}

	@Test
	public void standingsAndPlaces() throws Exception {
		synchronized (rc) {
			p.call(rc, "resetGame");
			p.set(RC, "currentRound", 0);
			setArr(RC, "playerSeconds", 0, 57);
			// 57 s and 300 in playerCentis give the 573 tenths asserted below as the round time.
			setArr(RC, "playerCentis", 0, 300);
			p.call(rc, "generateOpponents");
			short[] t = (short[]) p.get(RC, "raceTimes");
			// raceTimes holds a seconds value and a tenths value per place; comparing each pair as
			// seconds * 10 + tenths with the next over five steps proves six places in ascending
			// time.
			for (int i = 0; i < 5; i++) check("sorted", t[2 * i] * 10 + t[2 * i + 1] <= t[2 * i + 2] * 10 + t[2 * i + 3]);
			int place = arr(RC, "playerPlaces", 0);
			assertEquals("placed by time", "Player 1", ((String[]) p.get(RC, "rankNames"))[place]);
			byte[] v = (byte[]) p.get(RC, "timeVariance");
			// The player is neither first nor last, and the timeVariance pair at index place - 1,
			// read the same way, is no slower than the player's 573.
			check("rivals around", place > 0 && place < 5 && v[2 * place - 2] * 10 + v[2 * place - 1] <= 573);
			assertEquals("57.3 s is the game's own time", 573, arr(RC, "roundTimes", 0));

			p.call(rc, "resetGame");
			p.set(RC, "playMode", 2);
			setArr(RC, "playerSeconds", 0, 50);
			setArr(RC, "playerSeconds", 1, 50);
			setArr(RC, "playerCentis", 0, 0);
			setArr(RC, "playerCentis", 1, 0);
			// Both players end on 50.0 s, with player 2 marked retired.
			setArr(RC, "retired", 1, 1);
			p.call(rc, "generateOpponents");
			assertEquals("tie: player 1 first", 0, arr(RC, "playerPlaces", 0));
			assertEquals(1, arr(RC, "playerPlaces", 1));
			t = (short[]) p.get(RC, "raceTimes");
			// 650 is the 50 s plus 600 s, the ten minutes of the message.
			assertEquals("a retired player's standing takes 10 minutes more", 650, t[12]);
			// Reset so the two-player standings do not reach other tests.
			p.call(rc, "resetGame");
		}
	}

	@Test
	public void rankScore() throws Exception {
		p.set(RC, "currentRound", 5);
		// The results fit a line that gives 100000 at the five records' sum 3201 and 0 at twice
		// that, clamped to 0 beyond, as 9000 shows.
		assertEquals("all records", 100000, p.call(RC, "calcRankScore", 3201));
		assertEquals("twice the records", 0, p.call(RC, "calcRankScore", 6402));
		assertEquals("never below 0", 0, p.call(RC, "calcRankScore", 9000));
		p.set(RC, "currentRound", 1);
		// With currentRound 1 the reference is stage 0's record 579 alone, and the top score is a
		// fifth of 100000.
		assertEquals("one stage counts a fifth", 20000, p.call(RC, "calcRankScore", 579));
	}

	/** Runs the script words from 0 with a fresh car at (x, y); returns the car. */
	private static Object script(int x, int y, int... words) throws Exception {
		// The buffer the car's script is read from; zeroing it keeps words of an earlier call from
		// following the new ones.
		short[] b = (short[]) p.get(RC, "remapBuffer");
		java.util.Arrays.fill(b, (short) 0);
		for (int i = 0; i < words.length; i++) b[i] = (short) words[i];
		Object c = p.type(CAR).getDeclaredConstructor().newInstance();
		p.set(c, "worldX", x << 16);
		p.set(c, "worldY", y << 16);
		// 17408 is the full speed the race tests assert.
		p.set(c, "speed", 17408);
		// dataPos is static, so it must be reset before each run or the script starts where the
		// last one stopped.
		p.set(CAR, "dataPos", 0);
		p.call(c, "processTrackCommands");
		return c;
	}

	private static int pos() throws Exception {
		// How many words the last run consumed, which is what each script assertion checks.
		return p.num(CAR, "dataPos");
	}

	@Test
	public void trackScriptCommands() throws Exception {
		// At y 1001 the condition word with bit 15 and 1000 is not met and nothing is consumed; at
		// 999 it is, and the following 0x0900 runs too, leaving the cursor at 2.
		script(0, 1001, 0x8000 | 1000, 0x0900);
		assertEquals("y edge not crossed", 0, pos());
		script(0, 999, 0x8000 | 1000, 0x0900);
		assertEquals("y below the edge: no-op runs", 2, pos());
		script(0, 999, 0x8000 | 1000, 0x8900);
		assertEquals("bit 15: above the edge only", 0, pos());
		// 869 folded at 768 leaves 101, beyond the word's 100, so the condition holds.
		script(869, 0, 100, 0x8900);
		assertEquals("x folds at 768", 2, pos());
		// 599 + 400 = 999, under the 1000 of the word, so the condition holds as in the plain y
		// case.
		script(400, 599, 0x4000 | 1000, 0x0900);
		assertEquals("y + x", 2, pos());
		// 0xFF9C is -100 as a short; 199 - 300 = -101 lies below it.
		script(300, 199, 0xFF9C, 0x0900);
		assertEquals("y - x below -100", 2, pos());

		// 0x9FFF at y 0 always passes and serves as a lead-in; the checkpoint words take 352 and
		// 5328, the respawn point the band test expects.
		Object c = script(0, 0, 0x9FFF, 0x2210, 0x0800, 352, 5328);
		assertEquals("heading chained with checkpoint", 16, p.num(c, "destHeading"));
		assertEquals(2, p.num(c, "controlMode"));
		check("checkpoint", p.num(c, "startX") == 352 && p.num(c, "startY") == 5328 && p.num(c, "savedPos") == 5 && pos() == 5);
		script(0, 0, 0x9FFF, 0x4000);
		assertEquals("skip", 2, pos());
		script(0, 0, 0x9FFF, 0x6000);
		assertEquals("rewind", 0, pos());
		script(0, 0, 0x9FFF, 0x2001, 0x0100);
		// 0x2001 shows sign 1 and chains straight into 0x0100, which hides it again, so three
		// words are consumed.
		check("sign shown, then hidden", p.num(RC, "signIndex") == 1 && !(Boolean) p.get(RC, "showTrackImage") && pos() == 3);
		script(0, 0, 0x9FFF, 0x0001);
		check("sign shown", (Boolean) p.get(RC, "showTrackImage"));
		// The two words after 0x0382 are read as the target point, so the cursor ends at 4.
		c = script(0, 0, 0x9FFF, 0x0382, 500, -20);
		check("target point", p.num(c, "controlMode") == 1 && p.num(c, "useAltTable") == 1 && p.num(c, "rangeIndex") == 2
				&& p.num(c, "targetX") == 500 && p.num(c, "targetY") == -20 && pos() == 4);
		c = script(0, 0, 0x9FFF, 0x0564);
		check("jump", p.num(c, "speed") == 17408 - 1400 && (Boolean) p.get(c, "jumping"));
		c = script(0, 0, 0x9FFF, 0x0700, 0x9FFF, 0x0900);
		// A second call after the finish word must not move the cursor past 2.
		p.call(c, "processTrackCommands");
		check("finish stops the script", (Boolean) p.get(c, "finished") && pos() == 2);
	}

	@Test
	public void turnsAcrossHeadingZero() throws Exception {
		Object c = p.type(CAR).getDeclaredConstructor().newInstance();
		p.set(c, "heading", 29);
		p.set(c, "surfaceCode", 3);
		p.set(c, "cornerIndex", 5);
		p.call(c, "tryStartTurn");
		// From 29 a slide to 31 resets cornerIndex from 5 to 0 and sets manipulation to 16384.
		check("slide to heading 31 takes the first corner", p.num(c, "turnType") == 2 && p.num(c, "cornerIndex") == 0 && p.num(c, "manipulation") == 16384);
		p.set(c, "heading", 2);
		p.set(c, "surfaceCode", 9);
		p.call(c, "tryStartTurn");
		// From 2 the result 29 is five steps back through heading 0.
		assertEquals("headings near 0 take the wrap table", 29, p.num(c, "heading"));
	}

	@Test
	public void spriteFramesFromAStreamThatReadsInParts() throws Exception {
		byte[] data = new byte[32];
		for (int i = 0; i < 32; i++) data[i] = (byte) (i + 1);
		InputStream parts = new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// At most 5 bytes per read, so one 16-byte frame takes four reads (5 + 5 + 5 + 1).
				return super.read(b, off, Math.min(len, 5));
			}
		};
		Object sheet = p.type("talvovio.SpriteSheet").getConstructors()[0].newInstance(parts, null, (short) 2, (short) 0,
				new byte[] {0}, new boolean[] {false}, (byte) 8, new short[] {8, 8});
		byte[][] frames = (byte[][]) p.get(sheet, "frameData");
		// The second frame matching bytes 16..31 proves the loader keeps reading until each frame
		// is full.
		assertArrayEquals("second frame whole", java.util.Arrays.copyOfRange(data, 16, 32), frames[1]);
	}

	@Test
	public void blockTransforms() throws Exception {
		short[] sb = (short[]) p.get(RC, "screenBuffer");
		short[] row = (short[]) p.get(rc, "spriteRow");
		synchronized (rc) {
			// Each short packs a tile number from bit 8 up, a flag in bits 5..7 and a five-bit
			// value below; tile 0 gets 3 there and the rest 2.
			for (int j = 0; j < 16; j++) sb[j] = (short) (j << 8 | 0x20 | (j == 0 ? 3 : 2));
			p.call(rc, "turnRight", 0);
			short[] turned = row.clone();
			// The block is 4 by 4 tiles, so a clockwise quarter turn puts tiles 12, 8, 4 and 0
			// along the first row.
			for (int j = 0; j < 4; j++) assertEquals("quarter turn clockwise", new int[] {12, 8, 4, 0}[j], turned[j] >> 8);
			assertEquals("flag: flipped, then turned", 6, (turned[0] >> 5) & 7);
			assertEquals("deflector turned with the block (15 -> 7)", 16, turned[3] & 0x1F);
			p.call(rc, "applyHighlightMap");
			assertEquals("vertical mirror", 15, row[0] >> 8);
			assertEquals("flag bit 1 toggled", 4, (row[0] >> 5) & 7);
			p.call(rc, "applyHighlightMap");
			p.call(rc, "applyShadeMap");
			assertEquals("horizontal mirror", 0, row[0] >> 8);
			p.call(rc, "applyShadeMap");
			// Each mirror applied twice must give back the turned row.
			assertArrayEquals("mirrored twice", turned, row);
			for (int i = 0; i < 3; i++) {
				System.arraycopy(row, 0, sb, 0, 16);
				p.call(rc, "turnRight", 0);
			}
			// With the first turn, four turns must bring every tile and flag back; the low five
			// bits are masked out of the comparison.
			for (int j = 0; j < 16; j++) assertEquals("four turns", j << 8 | 0x20, row[j] & 0xFFE0);
			// Loads block set 1 from the game's data into tileBuffer.
			p.call(rc, "loadBlocks", 1);
		}
		short[] tiles = (short[]) p.get(RC, "tileBuffer");
		check("shipped snow blocks: ground and band", tiles[0] == (short) 0x8014 && tiles[16] == (short) 0x810D);
	}
}
