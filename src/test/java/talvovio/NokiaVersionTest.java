/*
 * Plays one MIDlet through its screens mostly by key presses, field reads and screen pixels: title
 * and loading, options, records, info, a one-player stage, track events, pause, two players, the
 * championship end and exit. The tests run in name order, a_ to z_, and each starts where the last
 * left the game, so reordering or renaming them changes their start. In-race checks step frames
 * with tick under the canvas lock, and aim moves the car to the spot a check needs.
 */
package talvovio;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Nokia version's jobs, one test each, from the MIDlet's start on the shipped data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NokiaVersionTest extends NokiaGame {
	/**
	 * Set in start while the title may still be up, since later tests run after it has moved on.
	 */
	private static boolean titleShown;

	@BeforeClass
	public static void start() throws Exception {
		boot();
		// Polls the centre pixel every 100 ms for at most 5 s, stopping as soon as the title
		// colour shows.
		for (int i = 0; i < 50 && !titleShown; i++, Thread.sleep(100)) titleShown = pixel(64, 64) == 0x224499;
		// no key: the title moves on when its tune is over, then loads
		waitState(1, 30000);
	}

	@Test
	public void a_titleLoadingMenu() throws Exception {
		check("title page, palette 0", titleShown);
		for (String s : new String[] {"carSprites", "shadowSprites", "signSprites", "hudSprites", "trackImage", "hudImage"})
			check(s + " loaded", p.get(RC, s) != null);
		assertEquals("heading 16 faces up-right", 46341, arr(RC, "timeTable", 33));
		assertEquals("menu opens on Play", 2, p.num(rc, "menuRow"));
		check("menu strip", ((String) p.get(rc, "menuText")).contains("Play "));
		// Gives the menu time to be painted before its pixels are read.
		Thread.sleep(300);
		assertEquals("panel page, palette 1", 0x446688, pixel(64, 50));
		assertEquals("highlighted item in font palette 3", 0xFFFFFF, pixel(64, 118));
	}

	@Test
	public void b_options() throws Exception {
		// Item 3 opens options; there item 0 and item 1 each toggle a switch, and the asserts
		// below expect both off.
		choose(3);
		p.waitUntil("options", 10000, () -> p.num(rc, "menuIndex") == 1);
		choose(0);
		choose(1);
		assertEquals("vibration off", 0, p.num(midlet, "vibration"));
		assertEquals("sound off", 0, p.num(midlet, "sound"));
		check("labels follow", ((String) p.get(rc, "menuText")).contains("Vibration OFF Sound OFF Back "));
		choose(2);
		p.waitUntil("main menu", 10000, () -> p.num(rc, "menuIndex") == 0);
		int[] v = saved();
		// Ints 6 and 7 of the saved record hold the two switches, written by the time the menu is
		// back.
		check("switches saved", v[6] == 0 && v[7] == 0);
	}

	@Test
	public void c_records() throws Exception {
		int[] scores = (int[]) p.get(midlet, "scores");
		scores[2] = 500;
		// A better stage 2 record flagged new, so the records screen (state 8) draws it
		// highlighted.
		setArr(RC, "newRecords", 2, 1);
		choose(0);
		waitState(8, 10000);
		Thread.sleep(300);
		assertEquals("new record highlighted", 0x5555FF, pixel(6, 61));
		p.press(56);
		assertEquals("total page", 1, p.num(rc, "menuPage"));
		p.press(-6);
		// The reset restores the game's own 653 for stage 2 in memory and in the store.
		assertEquals("reset to default", 653, scores[2]);
		assertEquals("reset saved", 653, saved()[2]);
		p.press(-7);
		waitState(1, 10000);
	}

	@Test
	public void d_info() throws Exception {
		choose(1);
		waitState(9, 10000);
		Thread.sleep(300);
		assertEquals("page heading", 0xFFFFFF, pixel(64, 35));
		// Three presses of 56 stop on the last page, 2; 50 steps one back.
		for (int i = 0; i < 3; i++) p.press(56);
		assertEquals("last page", 2, p.num(rc, "menuPage"));
		p.press(50);
		assertEquals(1, p.num(rc, "menuPage"));
		p.press(-7);
		waitState(1, 10000);
	}

	@Test
	public void e_onePlayerStage() throws Exception {
		// Play, then the one-player item, leads to the stage intro, state 3.
		choose(2);
		choose(0);
		waitState(3, 10000);
		Thread.sleep(300);
		assertEquals("intro on player 1's colour", 0xFF0000, pixel(2, 125));
		pressOn(3, 53);
		waitState(4, 10000);
		// -1 matches no state, so tick runs every frame asked for.
		tick(60, 0, -1);
		assertEquals("full speed", 17408, carNum("speed"));
		assertEquals("heading kept", 16, carNum("heading"));
		check("moved up-right", carNum("worldY") >> 16 < 5300 && carNum("worldX") >> 16 != 352);
		check("clock runs", arr(RC, "playerSeconds", 0) >= 3);
		// Holding 52 steers left and raises the heading; fifteen frames with no key bring it back
		// to 16 by itself.
		tick(6, 52, -1);
		check("steered left", carNum("heading") > 16);
		tick(15, 0, -1);
		assertEquals("back on heading", 16, carNum("heading"));
		tick(15, 53, -1);
		// Fifteen braked frames end at 5120, where the speed stays.
		assertEquals("braked to the floor", 5120, carNum("speed"));
		// A spot where a pace note appears within five frames.
		aim(400, 3320, 16, 17408);
		tick(5, 0, -1);
		check("pace note shown", (Boolean) p.get(RC, "showTrackImage"));
		int[] px = new int[1];
		((javax.microedition.lcdui.Image) p.get(RC, "trackImage")).getRGB(px, 0, 1, 0, 0, 1, 1);
		assertEquals("sign in palette 7", 0xFFFF00, px[0] & 0xFFFFFF);
		// Just short of the finish, so forty frames reach state 13.
		aim(400, 240, 16, 17408);
		tick(40, 0, 13);
		assertEquals("finish", 13, state());
		check("pace note hidden", !(Boolean) p.get(RC, "showTrackImage"));
		tick(12, 0, 14);
		assertEquals("results", 14, state());
		assertEquals("winner", "Player 1", ((String[]) p.get(RC, "rankNames"))[0]);
		pressOn(14, 53);
		// One press on the results and one on the standings lead to the next stage's intro.
		pressOn(15, 53);
		waitState(3, 10000);
		assertEquals("next stage", 1, p.num(RC, "currentRound"));
	}

	@Test
	public void f_bandSpinAndSlide() throws Exception {
		race(0, 1);
		tick(21, 0, -1);
		aim(300, 2760, 16, 17408);
		for (int i = 0; i < 8; i++) check("band lets heading 16 pass", tick(1, 0, -1) > 0 && !(Boolean) p.get(car(), "turning"));
		check("past the band", carNum("worldY") >> 16 < 2680);
		// Heading 22 is 6 off the stage heading, which makes a spin at the band.
		aim(300, 2760, 22, 17408);
		for (int i = 0; i < 8 && !(Boolean) p.get(car(), "turning"); i++) tick(1, 0, -1);
		assertEquals("6 off its heading: spin", 1, carNum("turnType"));
		for (int i = 0; i < 60 && (Boolean) p.get(car(), "turning"); i++) tick(1, 0, -1);
		// 352, 5328 is the same point the script checkpoint words set.
		check("respawned at the checkpoint", Math.abs((carNum("worldY") >> 16) - 5328) < 2 && carNum("worldX") >> 16 == 352);
		assertEquals("facing the stage heading", 16, carNum("heading"));
		// Two off the heading makes a slide instead, after which the car keeps driving.
		aim(300, 2760, 18, 17408);
		for (int i = 0; i < 8 && carNum("turnType") != 2; i++) tick(1, 0, -1);
		assertEquals("2 off: slide", 2, carNum("turnType"));
		tick(4, 0, -1);
		check("slid on", !(Boolean) p.get(car(), "turning") && carNum("worldY") >> 16 < 2700);
	}

	@Test
	public void g_tyreMarksOnSnow() throws Exception {
		race(1, 1);
		// Frames run so the wheels have left marks; stage 1 is snow, stage 0 dirt.
		p.waitUntil("race runs", 10000, () -> p.num(rc, "frameCounter") >= 25);
		boolean marks = false;
		synchronized (rc) {
			for (short s : (short[]) p.get(RC, "screenBuffer")) marks |= s == (short) 0xF555;
		}
		check("tyre marks on the snow", marks);
		race(0, 1);
		p.waitUntil("race runs", 10000, () -> p.num(rc, "frameCounter") >= 25);
		synchronized (rc) {
			for (short s : (short[]) p.get(RC, "screenBuffer")) check("none on dirt", s != (short) 0xF555);
		}
	}

	@Test
	public void h_pause() throws Exception {
		race(0, 1);
		p.waitUntil("race runs", 10000, () -> p.num(rc, "frameCounter") > 24);
		// The left soft key in a race opens the pause menu and freezes the car.
		p.press(-6);
		check("paused", p.num(RC, "menuOpen") != 0);
		int y = carNum("worldY");
		Thread.sleep(400);
		assertEquals("frozen", y, carNum("worldY"));
		assertEquals("resume highlighted", 0xFF7F00, pixel(15, 40));
		p.press(-6);
		assertEquals("resumed", 0, p.num(RC, "menuOpen"));
		Thread.sleep(300);
		check("moving again", carNum("worldY") < y);
		// These keys leave the race through the pause menu back to the main menu.
		p.press(-7);
		p.press(56);
		p.press(-6);
		waitState(1, 10000);
		assertEquals(0, p.num(rc, "menuIndex"));
		// The phone pauses and resumes the MIDlet, which must keep the same canvas.
		p.pauseAndResume();
		check("the phone's resume keeps the game", p.get(midlet, "canvas") == rc && p.current() == rc);
	}

	@Test
	public void i_twoPlayers() throws Exception {
		toMenu();
		choose(2);
		choose(1);
		assertEquals(2, p.num(RC, "playMode"));
		for (int player = 0; player < 2; player++) {
			pressOn(3, 53);
			waitState(4, 10000);
			tick(21, 0, -1);
			aim(400, 240, 16, 17408);
			// The stop state is 3 for the first player (the second player's intro) and 14 for the
			// second (results).
			tick(60, 0, 3 + 11 * player);
		}
		assertEquals("results after player 2", 14, state());
		int a = arr(RC, "playerPlaces", 0), b = arr(RC, "playerPlaces", 1);
		check("both placed apart", a < 6 && b < 6 && a != b);
		Thread.sleep(300);
		toMenu();
	}

	@Test
	public void j_championshipEnd() throws Exception {
		synchronized (rc) {
			p.set(midlet, "sentScore", 999999);
			p.set(RC, "playMode", 1);
			p.set(RC, "currentRound", 4);
			setArr(RC, "retired", 0, 0);
			// A time of 1 beats stage 0's record, so the end of the championship goes to the
			// records screen with its new-record title.
			setArr(RC, "roundTimes", 0, 1);
			p.set(RC, "pendingState", 15);
		}
		pressOn(15, 53);
		waitState(8, 10000);
		assertEquals("new-record title", 1, p.num(rc, "menuVariant"));
		assertEquals("record kept", 1, ((int[]) p.get(midlet, "scores"))[0]);
		p.press(-7);
		waitState(1, 10000);
	}

	@Test
	public void z_exit() throws Exception {
		toMenu();
		// Item 4 exits; the MIDlet's instance is cleared once it is destroyed.
		choose(4);
		p.waitUntil("destroyed", 10000, () -> p.get("talvovio.MainClass", "instance") == null);
	}
}
