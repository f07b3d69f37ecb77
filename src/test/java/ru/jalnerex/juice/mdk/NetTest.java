/*
 * Tests Net alone against the local API server, with the token and the Group mode written to the
 * preferences before each Net is built. It checks how StartUrls fills ten slots from one or two
 * walls, how Download10 appends a batch or rejects a short one, how DownloadImgFromUrl chooses
 * between the cached file and a download, and how token checks and likes report refusals.
 */
package ru.jalnerex.juice.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	private Application app;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		Host.startApi("stubs/walls.json");
		app = RuntimeEnvironment.getApplication();
		pref = Host.prefs();
		// A token the server accepts, so calls succeed unless a test replaces it.
		pref.edit().putString("token", "anna-token").commit();
	}

	/**
	 * Writes the Group mode before building the Net that is to use it.
	 */
	private Net net(int group) {
		pref.edit().putInt("Group", group).commit();
		return new Net(app);
	}

	@Test
	public void startUrlsFillsTenSlotsMappedByGroupMode() throws Exception {
		// mode 0: Group_1 on even slots, Group_2 on odd ones; modes 1 and 2: one group throughout
		String[][] owners = {{Host.G1, Host.G2}, {Host.G1, Host.G1}, {Host.G2, Host.G2}};
		for (int mode = 0; mode < 3; mode++) {
			Net net = net(mode);
			String[] urls = net.StartUrls();
			assertEquals(10, urls.length);
			for (int slot = 0; slot < 10; slot++) {
				JSONObject info = net.GetJSONInfo(slot);
				// slot % 2 picks the owner column: in mode 0 slot 3 comes from Host.G2 and slot 4
				// from Host.G1.
				assertEquals(owners[mode][slot % 2], info.getString("owner_id"));
				assertEquals(urls[slot], info.getString("url"));
				// Each download writes slot.jpg into the cache directory.
				assertTrue(net.DownloadImgFromUrl(urls[slot], slot));
			}
			// Only slots 0 to 9 exist after StartUrls.
			assertNull(net.GetJSONInfo(10));
			JSONObject put = new JSONObject().put("id", mode);
			// PutJSONInfo replaces slot 3 without touching slot 2 or the entry count.
			net.PutJSONInfo(3, put);
			assertEquals(put, net.GetJSONInfo(3));
			assertEquals(urls[2], net.GetJSONInfo(2).getString("url"));
			assertEquals(10, net.GetNumSize());
		}
		// All three modes reuse the names 0.jpg to 9.jpg, so files are overwritten and the cache
		// holds ten at the end.
		assertEquals(10, new File(app.getCacheDir(), "").list().length);
	}

	@Test
	public void startUrlsFillsSecondGroupWhenFirstHasFewerThanFivePhotos() throws Exception {
		Net net = net(0);
		// The sparse wall has a photo on every seventh post only, too few to fill its five slots.
		net.Group_1 = Host.SPARSE;
		String[] urls = net.StartUrls();
		// The odd slots, the second group's in mode 0, still fill from Host.G2.
		for (int slot = 1; slot < 10; slot += 2) {
			assertEquals(Host.G2, net.GetJSONInfo(slot).getString("owner_id"));
			assertEquals(urls[slot], net.GetJSONInfo(slot).getString("url"));
		}
		assertEquals(Host.SPARSE, net.GetJSONInfo(4).getString("owner_id"));
		// 8 entries: the five odd slots, plus the even slots such as slot 4 that the sparse wall's
		// photos could fill.
		assertEquals(8, net.GetNumSize());
	}

	@Test
	public void download10FailsOnBatchWithFewerThanFivePhotos() throws Exception {
		Net net = net(1);
		net.StartUrls();
		// In mode 1 the first batch after StartUrls appends slots 10 to 19.
		assertTrue(net.Download10(10));
		net.Group_1 = Host.SPARSE;
		// One photo in the next ten posts is below the five a batch needs, so Download10 returns
		// false.
		assertFalse("one photo in the next 10 posts", net.Download10(20));
		assertEquals(20, net.GetNumSize());
		// The failed batch is taken back whole: the size stays 20 and slot 21 is empty.
		assertNull("no entry of an earlier batch", net.GetJSONInfo(21));
		net = net(0);
		net.StartUrls();
		net.Group_1 = Host.SPARSE;
		// In mode 0 half of each batch comes from the first group, so a short first group alone
		// makes the batch fail.
		assertFalse("first group short", net.Download10(10));
		assertEquals(10, net.GetNumSize());
	}

	@Test
	public void download10PagesOnFromLastStoredOffset() throws Exception {
		for (int mode = 1; mode < 3; mode++) {
			Net net = net(mode);
			net.StartUrls();
			// Offsets must keep rising across the batch boundary, which shows that Download10
			// pages on from slot 9's offset instead of starting over.
			int last = net.GetJSONInfo(9).getInt("offset");
			assertTrue(net.Download10(10));
			assertEquals(20, net.GetNumSize());
			for (int slot = 10; slot < 20; slot++) {
				int offset = net.GetJSONInfo(slot).getInt("offset");
				assertTrue("slot " + slot + " after offset " + last, offset > last);
				last = offset;
				assertTrue(new File(app.getCacheDir(), slot + ".jpg").exists());
			}
		}
		Host.offline();
		Net net = net(0);
		// Offline and with no StartUrls, Download10 fails and stores nothing.
		assertFalse(net.Download10(0));
		assertEquals(0, net.GetNumSize());
	}

	@Test
	public void downloadHitsCacheOnlyForSameUrlAndFile() throws Exception {
		Net net = net(1);
		String[] urls = net.StartUrls();
		assertTrue(net.DownloadImgFromUrl(urls[0], 0));
		// This server sends 1000 bytes and then drops the connection, so the download fails part
		// way.
		String cut = cutPhotoUrl();
		assertFalse("cut off", net.DownloadImgFromUrl(cut, 2));
		// The partly written 2.jpg left by the first try must not count as a cached hit.
		assertFalse("partly written file", net.DownloadImgFromUrl(cut, 2));
		Host.offline();
		// Offline, slot 0's file exists and its recorded URL matches, so the cache is used without
		// a request.
		assertTrue("same URL, file there", net.DownloadImgFromUrl(urls[0], 0));
		assertFalse("other URL", net.DownloadImgFromUrl(urls[1], 0));
		// The failed attempt has still recorded urls[1] as slot 0's URL in MDKpreferencesFiles.
		assertEquals(urls[1], app.getSharedPreferences("MDKpreferencesFiles", Context.MODE_PRIVATE).getString("0", ""));
		new File(app.getCacheDir(), "1.jpg").delete();
		// A matching record without the file is not enough for a cache hit.
		app.getSharedPreferences("MDKpreferencesFiles", Context.MODE_PRIVATE).edit().putString("1", urls[1]).commit();
		assertFalse("file gone", net.DownloadImgFromUrl(urls[1], 1));
	}

	@Test
	public void checkTokenAsksOnlyWithTokenAndNeedsKnownOne() {
		assertTrue(net(0).CheckToken());
		pref.edit().putString("token", "unknown-token").commit();
		assertFalse(net(0).CheckToken());
		pref.edit().putString("token", "").commit();
		// An empty token is refused as well as one the server rejects.
		assertFalse(net(0).CheckToken());
	}

	@Test
	public void likesMoveCountAndRefusalsGiveMinusOne() throws Exception {
		Net net = net(2);
		net.StartUrls();
		JSONObject post = net.GetJSONInfo(4);
		int id = post.getInt("id"), likes = post.getInt("likes");
		// AddLike and DeleteLike return the server's new count, which the server keeps between
		// calls.
		assertEquals(likes + 1, net.AddLike(id, Host.G2, false));
		assertEquals(likes, net.DeleteLike(id, Host.G2));
		assertEquals(likes + 1, net.AddLike(id, Host.G2, true));
		// The server refuses a second repost by the same user with error 215, which Net turns into
		// -1.
		assertEquals("repeated repost", -1, net.AddLike(id, Host.G2, true));
		// An unknown post id, answered with error 100, also gives -1.
		assertEquals("unknown post", -1, net.AddLike(1, Host.G2, false));
		pref.edit().putString("token", "unknown-token").commit();
		// The token is changed on the same Net, so the refusal shows that Net reads it at each
		// call.
		assertEquals("unknown token", -1, net.DeleteLike(id, Host.G2));
	}

	/** A photo host that sends the first bytes of a picture and then drops the connection. */
	private static String cutPhotoUrl() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A length of 0 makes the JDK server send a chunked body, so the client has no
			// declared length to check against.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[1000]);
			ex.getResponseBody().flush();
			// Throwing from the handler closes the exchange before the chunked body ends, which
			// the client sees as a cut connection.
			throw new IOException("connection dropped");
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cut.jpg";
	}
}
