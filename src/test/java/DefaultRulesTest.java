/*
 * Checks the default version's game rules by reaching into GameScreen and its car through the
 * harness: each test pauses or resets the game, sets fields, calls the game's own methods
 * (tickGame, prepareRace, processTrackCommands, computeResults, updateTimer, nextRace,
 * checkNearbyTargets), then reads the fields back. The tests run in name order on the one MIDlet
 * started in start. Each race test ends with toMenu, so the next test begins on the main menu.
 * State written by one test, such as bestTimes, scores and the HiScore record, stays for the tests
 * after it.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules and shipped data the default version's jobs rest on. Races are paused and stepped
 * through the game's own tick (GameScreen.tickGame: clock, Rider.update, camera) so that whole
 * stages take milliseconds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefaultRulesTest extends DefaultGame {

	@BeforeClass
	public static void start() throws Exception {
		// boot leaves the splash ticking; key 53 passes it, and screen 1 is the main menu.
		boot();
		p.press(53);
		waitScreen(1, 5000);
	}

	private static String text(int line, int block) throws Exception {
		// Blocks and lines are plain indices here; the returned line is compared as it comes.
		return (String) p.call(gs, "getText", line, block);
	}

	@Test
	public void a_shippedTexts() throws Exception {
		// Counts the shipped text file byte by byte; the whole file must stay within 2000 bytes.
		InputStream in = p.type(G).getResourceAsStream("/resources/Textos.txt");
		int size = 0;
		while (in.read() >= 0) {
			size++;
		}
		check("fits textData", size <= 2000);
		assertEquals("Stage", text(0, 4));
		assertEquals("Player 2", text(2, 4));
		assertEquals(" Play ", text(2, 1));
		assertEquals("on ", text(12, 1));
		// For each block, the lines the game draws. Each must be non-empty and use only characters
		// from space to 'z', the range of glyphs charWidths covers (ASCII 32..122).
		int[][] drawn = {{0, 2, 4, 5, 6, 7, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12},
				{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, {20}, {0}, {3}};
		for (int b = 0; b < drawn.length; b++) {
			for (int line : drawn[b]) {
				String t = text(line, b);
				check("block " + b + " line " + line, t.length() > 0 && t.matches("[ -z]*"));
			}
		}
		check("records header", text(20, 3).length() > 0);
	}

	@Test
	public void b_stagesFinishAtFullSpeedAndRetireBraked() throws Exception {
		// One race is opened on stage 0, then every stage is restarted in place by setting
		// stageIndex and calling prepareRace, reusing the same car object.
		pausedRace(0);
		Object c = car();
		for (int s = 0; s < 5; s++) {
			p.set(G, "stageIndex", s);
			p.call(gs, "prepareRace");
			boolean spun = false;
			boolean sign = false;
			int n = 0;
			// Drives with no key until the car finishes, or for at most 900 ticks. It records
			// whether the car ever spun (phase 2) and whether a sign ever showed.
			while (n < 900 && !p.get(c, "finished").equals(true)) {
				n += step(1, 0);
				spun |= carNum("phase") == 2;
				sign |= p.get(G, "signShown").equals(true);
			}
			// Twenty more ticks let the car roll to a stop and the sign hide.
			step(20, 0);
			check("stage " + s + " finished", p.get(c, "finished").equals(true) && carNum("speed") == 0);
			check("stage " + s + " band spins, sign shows and hides", spun && sign && !p.get(G, "signShown").equals(true));
			int clock = arr("clockSeconds", 0);
			check("stage " + s + " full speed " + clock + " s", clock >= 40 && clock < 60);
			p.call(gs, "prepareRace");
			// Holding key 53 brakes; step returns early once nextScreen becomes 13, so a count
			// below 3000 means the run ended, with the clock held at 70 s.
			n = step(3000, 53);
			check("stage " + s + " braked run ends", n < 3000);
			assertEquals("stage " + s + " braked clock stops at 70", 70, arr("clockSeconds", 0));
		}
		// Unpausing hands the game back to its own loop, which after the braked runs must show
		// results with the car retired and placed in row 5.
		p.set(G, "pauseState", 0);
		waitScreen(14, 5000);
		check("retired", arr("carRetired", 0) == 1 && arr("winnerIndex", 0) == 5);
		toMenu();
	}

	@Test
	public void c_bandSpinsOrSlidesThenRespawns() throws Exception {
		pausedRace(0);
		step(3, 0);
		Object c = car();
		// At 17408 on lane 14 the car must cross the band for 15 ticks without entering a turn and
		// end up higher on the track (a smaller y).
		aim(300, 2760, 14, 17408);
		for (int i = 0; i < 15; i++) {
			step(1, 0);
			check("lane 14 crosses clean", p.get(c, "inTurn").equals(false));
		}
		check("past the band", carNum("posY") >> 16 < 2680);
		aim(300, 2760, 16, 17408);
		int n = 0;
		while (p.get(c, "inTurn").equals(false) && n++ < 20) {
			step(1, 0);
		}
		// A spin keeps two thirds of the speed: 17408 * 2 / 3 = 11605.3, hence the tolerance of 3.
		// Lane 16 becomes 15.
		check("spin costs a third", carNum("phase") == 2 && carNum("lane") == 15 && Math.abs(carNum("speed") - 11605) < 3);
		step(10, 0);
		check("spin over, driving on", p.get(c, "inTurn").equals(false) && carNum("posY") >> 16 < 2680);
		// Lane 22 slides (phase 1) instead of spinning. The loop below waits until y jumps back
		// above 5000, which marks the respawn.
		aim(300, 2760, 22, 17408);
		n = 0;
		while (p.get(c, "inTurn").equals(false) && n++ < 20) {
			step(1, 0);
		}
		check("slide", carNum("phase") == 1);
		n = 0;
		while (carNum("posY") >> 16 < 5000 && n++ < 100) {
			step(1, 0);
		}
		check("respawned at the checkpoint", Math.abs((carNum("posX") >> 16) - 352) < 2 && Math.abs((carNum("posY") >> 16) - 5328) < 2);
		check("facing the checkpoint lane", carNum("lane") == 16 && p.num("Rider", "trackIndex") == 5);
		toMenu();
	}

	@Test
	public void d_trackScriptCommands() throws Exception {
		pausedRace(0);
		Object c = car();
		// The script array is overwritten in place. Going by the inline notes, the top two bits of
		// a condition word pick x >, x + y >, y < or y - x <, and the low 14 bits hold the value
		// (0x1FFF is 8191).
		short[] w = (short[]) p.get(G, "trackScript");
		short[] script = {(short) 0x9FFF, 0x2214, 0x2532, 0x2900, 0x0800, 100, 5000, // py<8191: lane 20, jump, no-op, checkpoint
				0x4000 | 5700, (short) 0x8000, // x+y > 5700: sign 0
				(short) (0xC000 | (-100 & 0x3FFF)), 0x4100, // y-x < -100: skipped
				0x0190, (short) 0x8100, // x > 400: hide sign
				(short) 0x9FFF, 0x6000}; // back to the start
		java.util.Arrays.fill(w, (short) 0);
		System.arraycopy(script, 0, w, 0, script.length);
		p.set("Rider", "trackIndex", 0);
		p.call(c, "processTrackCommands");
		// The first condition holds, so its chained actions run through the checkpoint and its two
		// words, up to index 7.
		assertEquals("chain runs to the checkpoint", 7, p.num("Rider", "trackIndex"));
		check("heading and jump", carNum("targetSeekLane") == 20 && carNum("lane") == 20 && p.get(c, "jumping").equals(true));
		check("checkpoint", carNum("nextX") == 100 && carNum("nextY") == 5000 && carNum("trackSlot") == 7);
		p.set(c, "posX", 352 << 16);
		p.set(c, "posY", 5328 << 16);
		p.call(c, "processTrackCommands");
		// x + y = 352 + 5328 = 5680, not above 5700. With y at 5400 the sum is 5752.
		assertEquals("x+y not yet past", 7, p.num("Rider", "trackIndex"));
		p.set(c, "posY", 5400 << 16);
		p.call(c, "processTrackCommands");
		check("sign shown", p.num("Rider", "trackIndex") == 9 && p.get(G, "signShown").equals(true));
		p.call(c, "processTrackCommands");
		// y - x = 5400 - 352 = 5048 is not below -100. With y at 200, 200 - 352 = -152 is, so the
		// skip command runs.
		assertEquals("y-x not below -100", 9, p.num("Rider", "trackIndex"));
		p.set(c, "posY", 200 << 16);
		p.call(c, "processTrackCommands");
		check("skip runs no op", p.num("Rider", "trackIndex") == 11 && p.get(G, "signShown").equals(true));
		p.set(c, "posX", (768 + 401) << 16);
		p.call(c, "processTrackCommands");
		// An x of 768 + 401 must count as 401, so the hide-sign command fires.
		check("x folded past 400: hidden", p.num("Rider", "trackIndex") == 13 && p.get(G, "signShown").equals(false));
		p.call(c, "processTrackCommands");
		assertEquals("loops", 0, p.num("Rider", "trackIndex"));
		// Called for stage 0 after the script array was overwritten in place.
		p.call(gs, "loadLines", 0);
		toMenu();
	}

	@Test
	public void e_standingsAndRank() throws Exception {
		// Two racers on stage 0: player 1 in 56.8 s and player 2 in 58.6 s. They must land in rows
		// 1 and 4 among the rivals.
		p.call(gs, "resetGame");
		p.set(G, "raceCount", 2);
		p.set(G, "stageIndex", 0);
		setArr("clockSeconds", 0, 56);
		setArr("clockMillis", 0, 800);
		setArr("clockSeconds", 1, 58);
		setArr("clockMillis", 1, 600);
		p.call(gs, "computeResults");
		check("ranks", arr("winnerIndex", 0) == 1 && arr("winnerIndex", 1) == 4);
		String[] names = (String[]) p.get(G, "raceNames");
		// resultBytes holds each row as seconds and tenths; 800 ms becomes 8 tenths.
		check("rows", names[1].equals("Player 1") && names[4].equals("Player 2") && arr("resultBytes", 2) == 56 && arr("resultBytes", 3) == 8);
		byte[] order = (byte[]) p.get(gs, "rankOrder");
		// In the championship order, slots 5 and 6 are the two players. raceTimes stores seconds
		// and tenths in the same way.
		check("championship", order[1] == 5 && order[4] == 6 && arr("raceTimes", 2) == 56 && arr("raceTimes", 3) == 8);
		setArr("clockSeconds", 1, 70);
		setArr("clockMillis", 1, 0);
		((boolean[]) p.get(G, "carRetired"))[1] = true;
		p.call(gs, "computeResults");
		// A retired player 2 at 70 s sorts last, row 6, and its total in raceTimes[12] must be at
		// least 600 + 58 + 70.
		check("retired last", order[6] == 6 && arr("raceTimes", 12) >= 600 + 58 + 70 && arr("winnerIndex", 1) == 6);
		p.call(gs, "resetGame");
		p.set(G, "raceCount", 1);
		setArr("clockMillis", 0, 900);
		p.call(gs, "computeResults");
		// clockSeconds[0] still holds 56 from above, so 56 s and 900 ms give 569 tenths as the
		// stage best.
		check("stage time kept for records", arr("bestTimes", 0) == 569 && arr("winnerIndex", 0) == 1);
	}

	@Test
	public void f_timerRetirementAndRecords() throws Exception {
		p.call(gs, "resetGame");
		p.set(G, "raceCount", 1);
		p.set(G, "stageIndex", 0);
		p.set(car(), "finished", false);
		setArr("clockSeconds", 0, 69);
		setArr("clockMillis", 0, 950);
		p.set(G, "flashTimer", 0);
		// From 69.950 s one tick adds 104 ms: 950 + 104 = 1054 carries to 70 s 54 ms.
		p.call(gs, "updateTimer");
		check("carry", arr("clockSeconds", 0) == 70 && arr("clockMillis", 0) == 54);
		p.call(gs, "updateTimer");
		// Once at 70 s the clock no longer moves, and flashTimer is set to 2.
		check("stops at 70", arr("clockSeconds", 0) == 70 && arr("clockMillis", 0) == 54 && p.num(G, "flashTimer") == 2);
		p.set(G, "stageIndex", 4);
		setArr("carSeconds", 0, 220);
		setArr("carTenths", 0, 8);
		setArr("clockMillis", 0, 540);
		p.set(gs, "stateTicks", 10);
		// On the last stage (4) the clock's 70.54 s adds to the earlier total of 220.8 s, giving
		// 291.3 s, and the car counts as retired.
		p.call(gs, "advanceRace");
		waitScreen(14, 3000);
		check("retired, total carried", arr("carRetired", 0) == 1 && arr("carSeconds", 0) == 291 && arr("carTenths", 0) == 3);
		int[] best = (int[]) p.get(G, "bestTimes");
		int[] rec = {600, 500, 700, 600, 600};
		System.arraycopy(rec, 0, best, 0, 5);
		p.call(gs, "nextRace");
		// The overall best is stored in tenths: 291.3 s gives 2913.
		assertEquals("overall keeps tenths", 2913, best[5]);
		check("records screen", scr() == 8 && p.num(gs, "menuSubIndex") == 1);
		int[] scores = (int[]) p.get(p.get("MainClass", "instance"), "scores");
		// Each record takes the smaller of its default and the new best: 579 < 600, 500 < 615, 653
		// < 700, 600 < 670, 600 < 684 and 2913 < 3201. newRecords flags only the records that came
		// from bestTimes.
		int[] want = {579, 500, 653, 600, 600, 2913};
		for (int i = 0; i < 6; i++) {
			check("record " + i, scores[i] == want[i] && arr("newRecords", i) == (want[i] == best[i] ? 1 : 0));
		}
		// Record 1 holds the nine ints; int 1 is stage 2's record of 500.
		assertEquals("saved", 500, saved()[1]);
		p.press(-1);
		toMenu();
	}

	@Test
	public void g_turnsAcrossLaneZero() throws Exception {
		pausedRace(0);
		Object c = car();
		aim(300, 2760, 29, 17408);
		p.set(c, "wasTurning", false);
		// From lane 29 on surface 3, with curveIndex set to 5, the check must start a spin toward
		// lane 31 and restart at curve 0.
		p.set(c, "currentTile", 3);
		p.set(c, "curveIndex", 5);
		p.call(c, "checkNearbyTargets");
		check("spin to lane 31 takes the first curve", carNum("phase") == 2 && carNum("curveIndex") == 0 && carNum("seekLane") == 7);
		aim(300, 2760, 2, 17408);
		p.set(c, "currentTile", 9);
		p.call(c, "checkNearbyTargets");
		// From lane 2 on surface 9, the car is turned to lane 29, on the other side of lane 0.
		assertEquals("lanes near 0 take the second table", 29, carNum("lane"));
		toMenu();
	}
}
