import static org.junit.Assert.assertTrue;

import harness.Phone;

/** Shared steps for the default version's tests: one MIDlet per test class, started once. */
abstract class DefaultGame {
	static final String G = "GameScreen";
	static Phone p;
	static Object gs;

	/** Starts MainClass with an empty record store and passes the splash and loading screens. */
	static void boot() throws Exception {
		p = Phone.start("MainClass", 132, 176, "--rms", "memory");
		gs = p.current();
		p.waitUntil("splash ticking", 5000, () -> scr() == 6 && p.num(gs, "stateTicks") > 1);
	}

	static int scr() throws Exception {
		return p.num(gs, "screenId");
	}

	/** Waits for the screen, then for the end of the tick that set it up (the next tick stamps lastTime). */
	static void waitScreen(int id, long millis) throws Exception {
		p.waitUntil("screen " + id, millis, () -> scr() == id);
		Object tick = p.get(gs, "lastTime");
		p.waitUntil("a tick on " + id, 3000, () -> !tick.equals(p.get(gs, "lastTime")));
	}

	/** Waits until the screen takes keys, then presses one. */
	static void pressOn(int screen, int key) throws Exception {
		waitScreen(screen, 20000);
		p.waitUntil("ticks on " + screen, 3000, () -> p.num(gs, "stateTicks") > 1);
		p.press(key);
	}

	static Object car() throws Exception {
		return p.get(G, "car");
	}

	static int carNum(String field) throws Exception {
		return p.num(car(), field);
	}

	static int arr(String field, int i) throws Exception {
		return p.arr(G, field, i);
	}

	static void setArr(String field, int i, int v) throws Exception {
		p.setArr(G, field, i, v);
	}

	/** Moves the menu cursor with key 6 to item, then selects it with the left soft key. */
	static void choose(int item) throws Exception {
		waitScreen(1, 5000);
		for (int i = 0; i < 6 && p.num(gs, "menuCursor") != item; i++) {
			p.press(54);
		}
		p.press(-1);
	}

	/** Back to the main menu as the game's own back actions do it. */
	static void toMenu() throws Exception {
		p.set(G, "pauseState", 0);
		p.set(gs, "subState", 0);
		p.set(G, "nextScreen", 1);
		p.waitUntil("main menu", 3000, () -> scr() == 1 && p.num(gs, "menuGroup") == 0);
	}

	/** From the main menu into a race of the given stage (0-based), then the race is paused. */
	static void pausedRace(int stage) throws Exception {
		choose(2);
		choose(0);
		waitScreen(3, 3000);
		p.set(G, "stageIndex", stage);
		pressOn(3, 53);
		waitScreen(4, 3000);
		p.set(G, "pauseState", -1);
	}

	/** Runs the game's own race tick n times (or until the car stops at the finish) with key held. */
	static int step(int n, int key) throws Exception {
		p.set(G, "pendingKey", key);
		for (int i = 0; i < n; i++) {
			p.set(G, "keyCode", key);
			p.call(gs, "tickGame");
			if (p.num(G, "nextScreen") == 13) {
				p.set(G, "nextScreen", 0);
				return i + 1;
			}
		}
		return n;
	}

	/** Puts the car at (x, y) heading lane at speed, as if it had driven there. */
	static void aim(int x, int y, int lane, int speed) throws Exception {
		Object c = car();
		p.set(c, "posX", x << 16);
		p.set(c, "posY", y << 16);
		for (String f : new String[] {"lane", "seekLane", "homeLane", "targetSeekLane"}) {
			p.set(c, f, lane);
		}
		p.set(c, "angle", lane * 10);
		p.set(c, "viewAngle", lane * 10);
		p.set(c, "speed", speed);
		p.call(c, "recomputeVelocity");
		p.set(G, "trackRedraw", true);
	}

	/** The nine ints the game saved in record 1 of "HiScore". */
	static int[] saved() throws Exception {
		return Phone.ints("HiScore", 1);
	}

	static void check(String what, boolean ok) {
		assertTrue(what, ok);
	}
}
