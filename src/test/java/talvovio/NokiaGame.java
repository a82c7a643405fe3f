package talvovio;

import static org.junit.Assert.assertTrue;

import harness.Phone;

/** Shared steps for the Nokia version's tests: one MIDlet per test class, started once. */
abstract class NokiaGame {
	static final String RC = "talvovio.RaceCanvas";
	static Phone p;
	static Object rc, midlet;

	/** Starts talvovio.MainClass with an empty record store; returns on the ticking title. */
	static void boot() throws Exception {
		p = Phone.start("talvovio.MainClass", 128, 128, "--rms", "memory");
		p.waitUntil("the game canvas", 10000, () -> p.current() != null);
		rc = p.current();
		midlet = p.get("talvovio.MainClass", "instance");
		p.waitUntil("the title", 10000, () -> state() == 6 && p.num(rc, "frameCounter") > 2);
	}

	static int state() throws Exception {
		return p.num(rc, "gameState");
	}

	/** The state changes inside the synchronized tick, so a read under its lock sees the state set up. */
	static void waitState(int s, long millis) throws Exception {
		p.waitUntil("state " + s, millis, () -> {
			synchronized (rc) {
				return state() == s;
			}
		});
	}

	/** Waits until the state takes keys, then presses one. */
	static void pressOn(int s, int key) throws Exception {
		waitState(s, 20000);
		p.waitUntil("frames on " + s, 10000, () -> p.num(rc, "frameCounter") > 1);
		p.press(key);
	}

	/** Moves the menu cursor with key 6 to item, then selects it with the left soft key. */
	static void choose(int item) throws Exception {
		waitState(1, 10000);
		for (int i = 0; i < 6 && p.num(rc, "menuRow") != item; i++) p.press(54);
		p.press(-6);
	}

	/** Back to the main menu as the game's back actions do it. */
	static void toMenu() throws Exception {
		synchronized (rc) {
			p.set(RC, "menuOpen", 0);
			p.set(rc, "nextState", 0);
			p.set(RC, "pendingState", 1);
		}
		p.waitUntil("main menu", 10000, () -> state() == 1 && p.num(rc, "menuIndex") == 0);
	}

	/** From the title or a menu straight into a race of stage 0..4 with one or two players. */
	static void race(int stage, int players) throws Exception {
		synchronized (rc) {
			p.set(RC, "menuOpen", 0);
			p.set(RC, "playMode", players);
			p.set(RC, "playerIndex", 0);
			p.set(RC, "currentRound", stage);
			p.set(RC, "pendingState", 3);
		}
		p.waitUntil("stage intro", 10000, () -> p.num(RC, "pendingState") == 0);
		pressOn(3, 53);
		waitState(4, 10000);
	}

	static Object car() throws Exception {
		return p.get(RC, "playerCar");
	}

	static int carNum(String field) throws Exception {
		return p.num(car(), field);
	}

	/** Runs the game's own frame n times, or until the state is until, with keyCode held. */
	static int tick(int n, int key, int until) throws Exception {
		synchronized (rc) {
			for (int i = 0; i < n; i++) {
				p.set(RC, "keyCode", key);
				p.call(rc, "tick");
				if (state() == until) return i + 1;
			}
		}
		return n;
	}

	/** Puts the car at (x, y) facing heading at speed, as if it had driven there. */
	static void aim(int x, int y, int heading, int speed) throws Exception {
		Object c = car();
		synchronized (rc) {
			p.set(c, "worldX", x << 16);
			p.set(c, "worldY", y << 16);
			for (String f : new String[] {"heading", "frameIndex", "lockedHeading", "destHeading"}) p.set(c, f, heading);
			p.set(c, "angle", heading * 10);
			p.set(c, "displayAngle", heading * 10);
			p.set(c, "speed", speed);
			p.call(c, "updateVelocity");
			p.set(RC, "backgroundDirty", true);
		}
	}

	static int arr(Object target, String field, int i) throws Exception {
		return p.arr(target, field, i);
	}

	static void setArr(Object target, String field, int i, int v) throws Exception {
		p.setArr(target, field, i, v);
	}

	/** The nine ints the game saved in record 1 of "HiScore". */
	static int[] saved() throws Exception {
		return Phone.ints("HiScore", 1);
	}

	/** The screen pixel as 0xRRGGBB. */
	static int pixel(int x, int y) throws Exception {
		return p.screen().getRGB(x, y) & 0xFFFFFF;
	}

	static void check(String what, boolean ok) {
		assertTrue(what, ok);
	}
}
