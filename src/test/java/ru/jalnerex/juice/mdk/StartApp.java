package ru.jalnerex.juice.mdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric, its host here, against the API stand-in:
 * mvn -q test -Dtest=StartApp [-Dwalls=DATA_FILE] [-Daccount=TOKEN:USER_ID]
 * It is the host's part, not a test, and the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.startApi(System.getProperty("walls", "stubs/walls.json"));
		String[] account = System.getProperty("account", "anna-token:101").split(":");
		System.out.println("preLogin: tap, then sign-in redirect for " + account[0]);
		LoginAct login = Host.signIn(account[0], account[1]).get();
		TextView status = login.findViewById(R.id.stat);
		System.out.println("LoginAct: " + status.getText());
		Host.onText(status, text -> System.out.println("LoginAct: " + text));
		Host.load(login);
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("LoginAct stays on: " + status.getText());
			return;
		}
		MainAct main = Robolectric.buildActivity(MainAct.class, next).setup().get();
		System.out.println("MainAct: " + ((TextView) main.findViewById(R.id.main_likes_tv)).getText()
				+ ", comments: " + ((TextView) main.findViewById(R.id.main_num_comm)).getText());
		File[] cached = main.getCacheDir().listFiles();
		Arrays.sort(cached, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replace(".jpg", ""))));
		System.out.println("Cached images (" + cached.length + "):");
		for (File f : cached) System.out.println("  " + f + " " + f.length() + " bytes");
	}
}
