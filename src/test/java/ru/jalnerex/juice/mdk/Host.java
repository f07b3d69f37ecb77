package ru.jalnerex.juice.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import api.ApiStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part, as Robolectric plays it: the API stand-in, screen changes, swipes and waits. */
final class Host {
	static final String G1 = "-10639516", G2 = "-36775802";
	/** A wall in stubs/walls.json with a photo on every 7th post only. */
	static final String SPARSE = "-99";
	private static ApiStandIn api;

	/** Starts the stand-in once and points Net at it (before Net is first loaded). */
	static synchronized void startApi(String dataFile) throws Exception {
		if (api == null) {
			api = new ApiStandIn(dataFile);
			System.setProperty("mdk.api.server", api.url());
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MDKpreferences", Context.MODE_PRIVATE);
	}

	/** Hands each text that the view takes from now on to the consumer. */
	static void onText(TextView view, Consumer<String> consumer) {
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { consumer.accept(s.toString()); }
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void offline() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Builds the activity that from started last, checking that it is of the given class. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** From the splash as a user would: tap, then the web sign-in's redirect for the account. */
	static ActivityController<LoginAct> signIn(String token, String userId) {
		preLogin pre = Robolectric.buildActivity(preLogin.class).setup().get();
		pre.findViewById(R.id.pre_button).performClick();
		ActivityController<LoginAct> login = next(pre, LoginAct.class);
		WebView web = login.get().findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://oauth.vk.com/blank.html#access_token=" + token + "&expires_in=86400&user_id=" + userId);
		return login;
	}

	/** Lets LoginAct's loading thread finish, then runs what it posted. */
	static void load(LoginAct login) throws InterruptedException {
		login.StartInit.join();
		idle();
	}

	static ActivityController<MainAct> main(String token) throws InterruptedException {
		LoginAct login = signIn(token, "101").get();
		load(login);
		return next(login, MainAct.class);
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	/** A swipe by one page (dir 1 or -1): the pager scrolls there and settles. */
	static void swipe(ViewPager pager, int dir) {
		pager.setCurrentItem(pager.getCurrentItem() + dir, true);
		settle(pager);
	}

	/** A second of scrolling: the scroller's last step, then its end, which tells the listener. */
	static void settle(ViewPager pager) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		idle();
	}
}
