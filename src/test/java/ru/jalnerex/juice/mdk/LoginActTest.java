/*
 * Drives the splash, the web sign-in and the loading screen under Robolectric against the local
 * API server that Host starts, checking the preferences, the status text and which activity each
 * step starts. Host.signIn feeds the web view client a redirect carrying a token and user id, and
 * Host.load joins LoginAct's loading thread and then runs what it posted on the main looper. A
 * test that expects MainAct must call Host.load first.
 */
package ru.jalnerex.juice.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The splash, the sign-in and the loading that lead to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActTest {
	/**
	 * The app's MDKpreferences, which the tests seed before building an activity and read back
	 * afterwards.
	 */
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		// startApi creates the server only once per JVM, so the first data file given is used for
		// the whole run.
		Host.startApi("stubs/walls.json");
		pref = Host.prefs();
	}

	/** The pictures that the switcher's two views hold. */
	private static List<Integer> pictures(ImageSwitcher sw) {
		// Only children that already hold a drawable are counted, so right after setup the list
		// has one entry.
		List<Integer> res = new ArrayList<>();
		for (int i = 0; i < sw.getChildCount(); i++) {
			Drawable d = ((ImageView) sw.getChildAt(i)).getDrawable();
			// getCreatedFromResId gives the resource id Robolectric recorded when it loaded the
			// drawable, so entries compare directly with R.drawable values.
			if (d != null) res.add(shadowOf(d).getCreatedFromResId());
		}
		return res;
	}

	@Test
	public void splashCyclesPicturesAndTapOpensSignIn() {
		preLogin pre = Robolectric.buildActivity(preLogin.class).setup().get();
		ImageSwitcher sw = pre.findViewById(R.id.pre_iv);
		assertEquals(Arrays.asList(R.drawable.panda), pictures(sw));
		for (int pic : new int[] {R.drawable.makaka, R.drawable.kot, R.drawable.pes}) {
			// Each 5 seconds on the main looper's clock should bring the next picture in; contains
			// is used because the switcher swaps which of its two children holds the new one.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertTrue(pictures(sw).contains(pic));
		}
		pre.findViewById(R.id.pre_button).performClick();
		Host.next(pre, LoginAct.class);
	}

	@Test
	public void splashGoesOnWithSavedLoginAndClosesWhenBackFromMain() {
		// With a saved login the splash should start LoginAct at once, with no tap.
		pref.edit().putBoolean("login", true).commit();
		Host.next(Robolectric.buildActivity(preLogin.class).setup().get(), LoginAct.class);
		// fromMain means the user came back from the main screen; the splash should then finish
		// and reset the flag to false.
		pref.edit().putBoolean("fromMain", true).commit();
		assertTrue(Robolectric.buildActivity(preLogin.class).setup().get().isFinishing());
		assertFalse(pref.getBoolean("fromMain", true));
	}

	@Test
	public void webSignInStoresSessionAndStartsLoading() {
		LoginAct login = Host.signIn("anna-token", "101").get();
		WebView web = login.findViewById(R.id.webView1);
		// The authorize page must be loaded first; the redirect that Host.signIn feeds in
		// afterwards is what fills login, token and userID.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.vk.com/oauth/authorize?"));
		assertTrue(pref.getBoolean("login", false));
		assertEquals("anna-token", pref.getString("token", ""));
		assertEquals("101", pref.getString("userID", ""));
		assertEquals("Loading...", ((TextView) login.findViewById(R.id.stat)).getText().toString());
		// The test does not join the loading thread, so it may be in any state except NEW, which
		// would mean it was never started.
		assertTrue(login.StartInit.getState() != Thread.State.NEW);
	}

	@Test
	public void redirectWithoutTokenMarkersIsLoginError() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		WebView web = login.findViewById(R.id.webView1);
		// This redirect has no access_token or user_id part, so LoginAct should toast the error,
		// finish and leave login unset.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.vk.com/blank.html#error=access_denied");
		assertEquals("Login ERROR!", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertFalse(pref.getBoolean("login", false));
	}

	@Test
	public void noNetworkShowsNoInternet() {
		// Clearing the active network before the activity is built makes its connectivity check
		// fail during setup.
		Host.offline();
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		assertEquals("No internet!", ((TextView) login.findViewById(R.id.stat)).getText().toString());
	}

	@Test
	public void acceptedSavedTokenSkipsWebSignIn() throws Exception {
		// A saved login with an accepted token should skip the web page entirely, so the web view
		// never gets a URL.
		pref.edit().putBoolean("login", true).putString("token", "anna-token").commit();
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		assertNull(shadowOf((WebView) login.findViewById(R.id.webView1)).getLastLoadedUrl());
		Host.load(login);
		Host.next(login, MainAct.class);
	}

	@Test
	public void loadingCountsUpToHundredThenOpensMain() throws Exception {
		LoginAct login = Host.signIn("anna-token", "101").get();
		List<String> seen = new ArrayList<>();
		// Every status text is collected from here on, so the whole progress sequence is compared,
		// not only the last value.
		Host.onText(login.findViewById(R.id.stat), seen::add);
		Host.load(login);
		// Eleven texts are expected: 0%, then 10%, 20% and so on up to 100%.
		List<String> expected = new ArrayList<>(Arrays.asList("Loading: 0%"));
		for (int i = 10; i <= 100; i += 10) expected.add("Loading: " + i + "%");
		assertEquals(expected, seen);
		assertEquals(10, new File(login.getCacheDir(), "").list().length);
		Host.next(login, MainAct.class);
	}

	@Test
	public void loadingWithRefusedTokenShowsError() throws Exception {
		// The server answers error 5 for any token missing from its accounts, so loading should
		// end on ERROR! and start no activity.
		LoginAct login = Host.signIn("unknown-token", "7").get();
		Host.load(login);
		assertEquals("ERROR!", ((TextView) login.findViewById(R.id.stat)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
