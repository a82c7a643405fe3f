/*
 * Plays the default version with key presses from the MIDlet's start, in name order on one MIDlet:
 * splash and menu, options, records, help, pause, a one-player and a two-player championship, then
 * quit, which the z_ prefix keeps last. Keys used: 53 selects, 56 and 50 page forward and back, 52
 * steers left, 54 moves the menu cursor, -1 is the left soft key, -4 goes back. The race helper
 * moves the car near the finish so that each stage ends quickly.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The default version's jobs, one test each, played with keys from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefaultVersionTest extends DefaultGame {

	@BeforeClass
	public static void start() throws Exception {
		boot();
	}

	@Test
	public void a_splashLoadingMenu() throws Exception {
		check("splash music plays", p.get(G, "musicPlayer") != null);
		p.press(53);
		waitScreen(1, 5000);
		check("race art loaded", p.get(G, "carImage") != null && p.get(G, "timeDigits") != null);
		// 46341 is 65536 times sin 45 degrees, rounded (46340.95), the value of a 45 degree
		// heading in 16.16 fixed point.
		assertEquals("lane 16 faces up-right", 46341, arr("trigTable", 33));
		assertEquals("menu opens on Play", 2, p.num(gs, "menuCursor"));
		check("menu strip", ((String) p.get(gs, "menuText")).contains("Play"));
		// The sleep lets the menu paint before the pixel at (66, 80) is read.
		Thread.sleep(200);
		BufferedImage s = p.screen();
		assertEquals("background drawn", 0x203060, s.getRGB(66, 80) & 0xFFFFFF);
	}

	@Test
	public void b_options() throws Exception {
		// Options: item 0 toggles vibration, 1 toggles music, 2 returns. Ints 6 and 7 of the
		// record hold the two switches, and a second pass turns both back on.
		choose(3);
		choose(0);
		choose(1);
		assertEquals("vibration off", 0, p.num(p.get("MainClass", "instance"), "vibrationOn"));
		assertEquals("music off", 0, p.num(p.get("MainClass", "instance"), "musicOn"));
		check("labels follow", ((String) p.get(gs, "menuText")).contains("Music: off"));
		choose(2);
		p.waitUntil("main menu", 3000, () -> p.num(gs, "menuGroup") == 0);
		int[] v = saved();
		check("switches saved", v[6] == 0 && v[7] == 0);
		choose(3);
		choose(0);
		choose(1);
		choose(2);
		p.waitUntil("main menu", 3000, () -> p.num(gs, "menuGroup") == 0);
		v = saved();
		check("switches saved on", v[6] == 1 && v[7] == 1);
	}

	@Test
	public void c_records() throws Exception {
		choose(0);
		waitScreen(8, 3000);
		assertEquals(0, p.num(gs, "menuSubIndex"));
		// 56 turns to the overall page and 50 turns back. The left soft key restores the defaults
		// and saves them at once.
		p.press(56);
		assertEquals("overall page", 1, p.num(gs, "menuIndex"));
		p.press(50);
		assertEquals(0, p.num(gs, "menuIndex"));
		Object main = p.get("MainClass", "instance");
		((int[]) p.get(main, "scores"))[0] = 1;
		p.press(-1);
		assertEquals("reset to default", 579, ((int[]) p.get(main, "scores"))[0]);
		assertEquals("reset saved", 579, saved()[0]);
		p.press(-4);
		waitScreen(1, 3000);
	}

	@Test
	public void d_help() throws Exception {
		choose(1);
		waitScreen(9, 3000);
		// Three forward presses stop at page 2, so forward paging does not pass the last page.
		for (int i = 0; i < 3; i++) {
			p.press(56);
		}
		assertEquals("last page", 2, p.num(gs, "menuIndex"));
		p.press(50);
		assertEquals(1, p.num(gs, "menuIndex"));
		p.press(-4);
		waitScreen(1, 3000);
	}

	@Test
	public void e_pause() throws Exception {
		choose(2);
		choose(0);
		pressOn(3, 53);
		// The race must have run past the start before the left soft key pauses it. Position and
		// clock must then stay fixed while paused.
		p.waitUntil("race runs", 5000, () -> p.num(gs, "stateTicks") > 24);
		p.press(-1);
		check("paused", p.num(G, "pauseState") != 0);
		int y = carNum("posY");
		int t = arr("clockMillis", 0);
		Thread.sleep(400);
		check("frozen", y == carNum("posY") && t == arr("clockMillis", 0));
		p.press(-1);
		assertEquals("resumed", 0, p.num(G, "pauseState"));
		Thread.sleep(300);
		check("moving again", carNum("posY") < y);
		// From the pause menu, back, down and select leave the race for the main menu.
		p.press(-4);
		p.press(56);
		p.press(-1);
		waitScreen(1, 3000);
		assertEquals(0, p.num(gs, "menuGroup"));
		// The phone's pause and resume must keep the same GameScreen both as the game loop and on
		// screen.
		p.pauseAndResume();
		check("the phone's resume keeps the game", p.get(p.get("MainClass", "instance"), "gameLoop") == gs && p.current() == gs);
	}

	/** Drives the current stage: steers a little, then is put near the finish line. */
	private void race(int stage, int player) throws Exception {
		waitScreen(3, 20000);
		assertEquals(stage, p.num(G, "stageIndex"));
		assertEquals(player, p.num(G, "currentCar"));
		pressOn(3, 53);
		waitScreen(4, 3000);
		p.waitUntil("race runs", 5000, () -> p.num(gs, "stateTicks") > 22);
		if (stage == 0 && player == 0) {
			check("start sound", p.get(G, "musicPlayer") == p.get(G, "sfxPlayer"));
			p.hold(52);
			Thread.sleep(300);
			p.release(52);
			// Holding key 52 turns the car left, which raises the lane above 16.
			check("steered left", carNum("lane") > 16);
		}
		Object c = car();
		// Moving y to 270 and asking for a redraw puts the car near the finish, so the stage ends
		// within the 5 s wait for screen 13.
		p.set(c, "posY", 270 << 16);
		p.set(G, "trackRedraw", true);
		waitScreen(13, 5000);
	}

	@Test
	public void f_onePlayerChampionship() throws Exception {
		choose(2);
		choose(0);
		for (int s = 0; s < 5; s++) {
			race(s, 0);
			// Screen 14 shows results and screen 15 follows; each stage must be won by player 1,
			// row 0.
			pressOn(14, 53);
			assertEquals("stage won", 0, arr("winnerIndex", 0));
			pressOn(15, 53);
		}
		waitScreen(8, 3000);
		assertEquals("new-record header", 1, p.num(gs, "menuSubIndex"));
		Object main = p.get("MainClass", "instance");
		for (int i = 0; i < 6; i++) {
			check("record " + i, arr("newRecords", i) == 1 && ((int[]) p.get(main, "scores"))[i] == arr("bestTimes", i));
		}
		assertEquals("saved", arr("bestTimes", 5), saved()[5]);
		p.press(-1);
		p.press(-4);
		waitScreen(1, 3000);
	}

	@Test
	public void g_twoPlayerChampionship() throws Exception {
		choose(2);
		choose(1);
		// Only stages 0 and 4 are raced; setting stageIndex to 3 after stage 0 makes the next
		// stage 4.
		for (int s = 0; s < 5; s += 4) {
			race(s, 0);
			race(s, 1);
			pressOn(14, 53);
			check("both placed", arr("winnerIndex", 0) < 7 && arr("winnerIndex", 1) < 7);
			assertEquals("Player 2", p.call(gs, "getText", 2, 4), ((String[]) p.get(G, "raceNames"))[arr("winnerIndex", 1)]);
			if (s == 0) {
				p.set(G, "stageIndex", 3);
			}
			pressOn(15, 53);
		}
		waitScreen(1, 3000);
		assertEquals("back at the menu", 0, p.num(gs, "menuGroup"));
	}

	@Test
	public void z_quit() throws Exception {
		choose(4);
		// Quitting must clear MainClass.instance.
		p.waitUntil("MIDlet gone", 3000, () -> p.get("MainClass", "instance") == null);
	}
}
