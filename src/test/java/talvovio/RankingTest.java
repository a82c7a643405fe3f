/*
 * Runs the online ranking path end to end: a RankingServer from the ranking package starts on a
 * free local port with one known player, its address goes into a JAD file as Ranking-Server, and
 * the game boots with that file. Each test ends a one-player championship through finish, drives
 * the send screens with keys, and reads loginState, shownLoginState and the rank and high-score
 * texts filled in from the reply. finish clears the session, texts and sent score each time, so
 * the tests do not depend on their order.
 */
package talvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Phone;

/**
 * Online ranking of the Nokia version: RaceCanvas's own request code against the stand-in
 * ranking server on a free local port, named to the game through the suite's Ranking-Server property.
 */
public class RankingTest {
	private static Phone phone;
	private static Object rc, midlet;
	/**
	 * Kept so the server-down test can restore the working address.
	 */
	private static String live;

	@BeforeClass
	public static void start() throws Exception {
		int port = freePort();
		live = "127.0.0.1:" + port + "/io/sc";
		// The second argument registers the name and password that
		// knownPlayerSendsAndSeesRankAndHighScore logs in with.
		ranking.RankingServer.main(new String[] {"" + port, "BAAAA:10000"});
		File jad = File.createTempFile("ranking", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("Ranking-Server: " + live + "\n");
		w.close();
		phone = Phone.start("talvovio.MainClass", 128, 128, "--propertiesjad", jad.getPath());
		phone.waitUntil("the game canvas", 10000, () -> phone.current() != null);
		rc = phone.current();
		midlet = phone.get("talvovio.MainClass", "instance");
		phone.waitUntil("the title", 20000, () -> phone.num(rc, "gameState") == 6 && phone.num(rc, "frameCounter") > 1);
		phone.press('5');
		phone.waitFor(rc, "gameState", 1, 30000);
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		// The socket is closed, so nothing listens on the returned port until a server takes it;
		// the server-down test relies on that.
		s.close();
		return s.getLocalPort();
	}

	/** A new app run's session; a one-player championship ends in the given tenths, then a key on the standings. */
	private static void finish(int tenths) throws Exception {
		synchronized (rc) { // between two of the game's frames
			phone.set(rc, "sessionId", null);
			phone.set(rc, "userRankText", null);
			phone.set(rc, "highScoreText", null);
			// Name and password entry start from these characters each time.
			phone.set(rc, "newNameChars", "AAAAA".toCharArray());
			phone.set(rc, "passwordChars", "00000".toCharArray());
			phone.set(midlet, "sentScore", 0);
			phone.set(rc, "playMode", 1);
			phone.set(rc, "currentRound", 4);
			phone.setArr(rc, "retired", 0, 0);
			// The total is split into whole seconds and tenths, so 1000 gives 100 and 0.
			phone.setArr(rc, "playerScores", 0, tenths / 10);
			phone.setArr(rc, "playerFractions", 0, tenths % 10);
			phone.set(rc, "pendingState", 15);
		}
		phone.waitUntil("the standings", 10000, () -> phone.num(rc, "gameState") == 15 && phone.num(rc, "frameCounter") > 1);
		phone.press('5');
		// Key '5' on the standings opens the send screen, state 10.
		phone.waitFor(rc, "gameState", 10, 10000);
	}

	/** The name and password screens: each key list is pressed, then the left soft key. */
	private static void enter(int[] name, int[] password) throws Exception {
		// State 11 is name entry, 12 password entry.
		phone.waitFor(rc, "gameState", 11, 10000);
		for (int k : name) phone.press(k);
		phone.press(-6);
		phone.waitFor(rc, "gameState", 12, 5000);
		for (int k : password) phone.press(k);
		phone.press(-6);
	}

	private static void assertSent(String rank) throws Exception {
		// State 4 means the score was sent; sentScore must then equal the score the game showed.
		phone.waitFor(rc, "shownLoginState", 4, 10000);
		if (rank != null) assertEquals(rank, phone.get(rc, "userRankText"));
		assertNotNull(phone.get(rc, "userRankText"));
		assertNotNull(phone.get(rc, "highScoreText"));
		assertEquals(phone.num(rc, "currentScore"), phone.num(midlet, "sentScore"));
		phone.waitUntil("records or menu", 10000, () -> phone.num(rc, "gameState") != 10);
	}

	@Test
	public void knownPlayerSendsAndSeesRankAndHighScore() throws Exception {
		finish(0);
		// Logging in directly with the registered pair skips name entry; a zero total earns rank 1
		// and the top score 200000.
		phone.call(rc, "login", "BAAAA", "10000");
		phone.press(-6);
		assertSent("1");
		assertEquals("200000", phone.get(rc, "highScoreText"));
	}

	@Test
	public void unregisteredPlayerEntersNameAndPasswordThenSends() throws Exception {
		finish(1000);
		phone.press(-6);
		// '8' and -2 change the entered name and password from their defaults before sending.
		enter(new int[] {'8'}, new int[] {-2});
		assertSent(null);
		assertTrue(Integer.parseInt((String) phone.get(rc, "highScoreText")) >= phone.num(rc, "currentScore"));
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndGoesBackToNameEntry() throws Exception {
		finish(500);
		phone.press(-6);
		enter(new int[] {'8'}, new int[0]);
		// State 3 appears while the game stays on the send screen.
		phone.waitFor(rc, "shownLoginState", 3, 10000);
		assertEquals(10, phone.num(rc, "gameState"));
		phone.press(-6);
		// The left soft key goes back to name entry with loginState reset to 0.
		phone.waitFor(rc, "gameState", 11, 5000);
		assertEquals(0, phone.num(rc, "loginState"));
		enter(new int[0], new int[] {'8'});
		assertSent(null);
	}

	@Test
	public void serverDownShowsSendFailedAndRetries() throws Exception {
		finish(0);
		// A port with no listener makes the send fail: state 5, and sentScore stays 0.
		phone.set(rc, "serverAddress", "127.0.0.1:" + freePort() + "/io/sc");
		phone.press(-6);
		phone.waitFor(rc, "shownLoginState", 5, 10000);
		assertEquals(0, phone.num(midlet, "sentScore"));
		phone.set(rc, "serverAddress", live);
		phone.press(-6);
		// With the working address back, the retry goes on to name entry, since this session has
		// not logged in.
		phone.waitFor(rc, "gameState", 11, 10000);
	}

	@Test
	public void skipLeavesWithoutSending() throws Exception {
		finish(0);
		// Key -7 leaves the send screen: no login, no score sent and no session opened.
		phone.press(-7);
		phone.waitUntil("records or menu", 5000, () -> phone.num(rc, "gameState") != 10);
		assertEquals(0, phone.num(rc, "loginState"));
		assertEquals(0, phone.num(midlet, "sentScore"));
		assertNull(phone.get(rc, "sessionId"));
	}
}
