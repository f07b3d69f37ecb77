/*
 * Checks the settings screen reached from a loaded MainAct: the group choice, logout and cache
 * clearing, each of which leaves flags in the preferences that the other screens act on when they
 * resume. confirm taps a row and accepts its dialog, and pausing and resuming a controller lets
 * MainAct or LoginAct read those flags and finish. The last two tests drive SettingsAct alone: the
 * group toggles and the recursive directory delete.
 */
package ru.jalnerex.juice.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActTest {
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		Host.startApi("stubs/walls.json");
		pref = Host.prefs();
	}

	private static SettingsAct openSettings(MainAct main) {
		// MainAct's settings button starts SettingsAct, which Host.next builds from that intent.
		main.findViewById(R.id.main_settings).performClick();
		return Host.next(main, SettingsAct.class).get();
	}

	private static void confirm(SettingsAct settings, int row) {
		settings.findViewById(row).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void groupChoiceIsKeptOnBackAndFeedReloadsWithIt() throws Exception {
		ActivityController<MainAct> main = Host.main("anna-token");
		SettingsAct settings = openSettings(main.get());
		// From mode 0, tapping ORLY turns MDK off and leaves Group 1, as the toggle table below
		// shows.
		settings.findViewById(R.id.set_Orly).performClick();
		// Back with a changed choice stores Group; on resume MainAct should finish and start
		// LoginAct to reload, clearing NewSettings.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		assertEquals(1, pref.getInt("Group", 0));
		main.pause().resume();
		assertTrue(main.get().isFinishing());
		ActivityController<LoginAct> login = Host.next(main.get(), LoginAct.class);
		assertFalse(pref.getBoolean("NewSettings", true));
		Host.load(login.get());
		Host.next(login.get(), MainAct.class);
		// After the reload all ten slots come from Host.G1, matching Group 1.
		for (int i = 0; i < 10; i++) assertEquals(Host.G1, LoginAct.net.GetJSONInfo(i).getString("owner_id"));
	}

	@Test
	public void logoutClearsSessionAndScreensClose() throws Exception {
		ActivityController<LoginAct> login = Host.signIn("anna-token", "101");
		Host.load(login.get());
		ActivityController<MainAct> main = Host.next(login.get(), MainAct.class);
		SettingsAct settings = openSettings(main.get());
		confirm(settings, R.id.set_Logout);
		assertTrue(settings.isFinishing());
		assertFalse(pref.getBoolean("login", true));
		// The token is set to an empty string rather than removed.
		assertEquals("", pref.getString("token", null));
		// Each screen acts on the logout only when it resumes, so both must finish after a pause
		// and resume.
		main.pause().resume();
		assertTrue(main.get().isFinishing());
		login.pause().resume();
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void clearCacheDeletesImagesAndRecordsAndClosesMain() throws Exception {
		ActivityController<MainAct> main = Host.main("anna-token");
		File cache = main.get().getCacheDir();
		assertTrue(new File(cache, "0.jpg").exists());
		confirm(openSettings(main.get()), R.id.set_Clear);
		assertFalse(new File(cache, "0.jpg").exists());
		// Net's record of which URL each file came from is emptied along with the files.
		assertTrue(main.get().getSharedPreferences("MDKpreferencesFiles", Context.MODE_PRIVATE).getAll().isEmpty());
		main.pause().resume();
		assertTrue(main.get().isFinishing());
		// MainAct finishes on resume and resets the clear flag to false.
		assertFalse(pref.getBoolean("clear", true));
	}

	private static int star(SettingsAct s, int id) {
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void groupTogglesNeverTurnBothOffAndUnchangedBackWritesNothing() {
		// Built directly with no Group saved, so it starts in mode 0 with both stars on.
		SettingsAct s = Robolectric.buildActivity(SettingsAct.class).setup().get();
		// row tapped, then the Group that follows and the MDK and ORLY stars
		int[][] steps = {
				{R.id.set_MDK, 2, R.drawable.sett_no, R.drawable.sett_ok},
				{R.id.set_MDK, 0, R.drawable.sett_ok, R.drawable.sett_ok},
				{R.id.set_Orly, 1, R.drawable.sett_ok, R.drawable.sett_no},
				{R.id.set_MDK, 2, R.drawable.sett_no, R.drawable.sett_ok},
				{R.id.set_Orly, 1, R.drawable.sett_ok, R.drawable.sett_no},
				{R.id.set_Orly, 0, R.drawable.sett_ok, R.drawable.sett_ok}};
		// Tapping the only group still on moves to the other one, as in the fourth and fifth
		// steps, so both are never off at once.
		for (int[] step : steps) {
			s.findViewById(step[0]).performClick();
			assertEquals(step[1], s.Group);
			assertEquals(step[2], star(s, R.id.MDKstar));
			assertEquals(step[3], star(s, R.id.ORLYstar));
		}
		// The taps end back at Group 0, where it began, so back writes neither Group nor
		// NewSettings.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(pref.contains("Group"));
		assertFalse(pref.contains("NewSettings"));
	}

	@Test
	public void deleteDirectoryRemovesNestedTreeAndFailsOnMissingPath() throws Exception {
		// A nested folder and files on two levels, so the delete has to recurse.
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
		new File(root, "a/b").mkdirs();
		new File(root, "a/b/1.jpg").createNewFile();
		new File(root, "2.jpg").createNewFile();
		assertTrue(SettingsAct.deleteDirectory(root));
		assertFalse(root.exists());
		// On a path that no longer exists the delete returns false.
		assertFalse(SettingsAct.deleteDirectory(root));
	}
}
