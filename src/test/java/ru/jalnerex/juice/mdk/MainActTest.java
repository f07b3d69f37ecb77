/*
 * Exercises the main screen after a full sign-in and load through Host.main: paging through the
 * looping five-page pager, fetching further batches of ten images, offline handling, tapping to
 * toggle the bars, zoom, likes, reposts, comments and sharing. What is shown is checked against
 * Net's stored post info (MainAct.net) and the cached n.jpg files. Network work is awaited with
 * Host.waitFor, which polls every 25 ms for up to 400 rounds and runs the main looper between
 * polls.
 */
package ru.jalnerex.juice.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
	private MainAct main;
	private ViewPager pager;

	@Before
	public void startApi() throws Exception {
		Host.startApi("stubs/walls.json");
	}

	private void open(String token) throws Exception {
		// Signs in as user 101 with the given token, lets loading finish and builds the MainAct
		// that LoginAct started.
		main = Host.main(token).get();
		pager = main.findViewById(R.id.pager);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The page shown, its image, and the counters, are those of image n. */
	private void assertShows(int n) throws Exception {
		// MyPagerAdapter adds each page at child index 0, so child order does not follow page
		// order; the page on screen is the child whose left edge equals the pager's scroll offset.
		View shown = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
		// If no child lines up, shown stays null and this line throws, so the pager must have
		// settled before the call.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) shown.findViewById(R.id.item_iv)).getDrawable();
		// sameAs compares pixels, so the page must hold exactly the decoded cached file for image
		// n.
		assertTrue("image " + n, d.getBitmap().sameAs(BitmapFactory.decodeFile(main.getCacheDir() + "/" + n + ".jpg")));
		// The counters are expected as "<likes> Likes" and the plain num_comments string of Net's
		// info for image n.
		JSONObject info = MainAct.net.GetJSONInfo(n);
		assertEquals(info.getInt("likes") + " Likes", text(R.id.main_likes_tv));
		assertEquals(info.getString("num_comments"), text(R.id.main_num_comm));
	}

	@Test
	public void browsingLoopsThroughFivePagesBothWaysAndFetchesAhead() throws Exception {
		open("anna-token");
		assertShows(0);
		// The next 10 are fetched once the second image shows; wait for them before going on.
		Host.swipe(pager, 1);
		// 19.jpg is the last file of the second batch, which fills slots 10 to 19.
		Host.waitFor(() -> new File(main.getCacheDir(), "19.jpg").exists());
		assertEquals(20, MainAct.net.GetNumSize());
		// n counts images and keeps rising, while getCurrentItem counts pages of the five-page
		// pager, which wraps.
		int n = 1;
		assertShows(n);
		for (int i = 0; i < 4; i++) {
			Host.swipe(pager, 1);
			assertShows(++n);
		}
		// Four swipes from page 1 end on page 2 rather than 5, because reaching page 4 moves the
		// pager to page 1 and the last swipe goes on from there.
		assertEquals("forward past page 4 jumps to page 1", 2, pager.getCurrentItem());
		for (int i = 0; i < 4; i++) {
			Host.swipe(pager, -1);
			assertShows(--n);
		}
		// Going back from page 2 reaches page 0, which moves to page 3, so four swipes end on page
		// 1.
		assertEquals("back past page 0 jumps to page 3", 1, pager.getCurrentItem());
	}

	@Test
	public void swipeOrLikeOnImageWhoseBatchFailedKeepsRunning() throws Exception {
		open("anna-token");
		// The next batch fails, as the first group's posts 5..14 hold only 2 photos (slots 10, 12).
		MainAct.net.Group_1 = Host.SPARSE;
		for (int n = 1; n <= 11; n++) {
			Host.swipe(pager, 1);
			// a batch is fetched at images 1 and 7; each ends with its slot 12 and taking back its slots
			int batches = n < 7 ? 1 : 2;
			// The swipe goes on only once the failed batch has been taken back (size 10 again) and
			// the expected count of "Start MDK 12" lines has been logged under the tag terra.
			Host.waitFor(() -> MainAct.net.GetNumSize() == 10 && ShadowLog.getLogsForTag("terra").stream()
					.filter(l -> l.msg.equals("Start MDK 12")).count() == batches);
		}
		// The counter must still match Net's stored likes for slot 10, and a like tap afterwards
		// must not throw.
		assertEquals(MainAct.net.GetJSONInfo(10).getInt("likes") + " Likes", text(R.id.main_likes_tv));
		main.findViewById(R.id.main_like).performClick();
	}

	@Test
	public void offlineSwipeIsUndone() throws Exception {
		open("anna-token");
		// Going offline after loading makes the next swipe's connectivity check fail.
		Host.offline();
		Host.swipe(pager, 1);
		assertEquals("Check your internet", ShadowToast.getTextOfLatestToast());
		// A second settle lets the pager finish scrolling back to page 0 once the swipe is undone.
		Host.settle(pager);
		assertEquals(0, pager.getCurrentItem());
		assertShows(0);
	}

	@Test
	public void tapOnPagerShowsAndHidesBars() throws Exception {
		open("anna-token");
		for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE}) {
			long t = SystemClock.uptimeMillis();
			// The touch moves only 5 px each way in 50 ms so that it reads as a tap rather than a
			// drag.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 105, 95, 0));
			assertEquals(visibility, main.findViewById(R.id.main_lay_top).getVisibility());
			assertEquals(visibility, main.findViewById(R.id.main_lay_bottom).getVisibility());
		}
	}

	@Test
	public void zoomTogglesZoomableViewOfCurrentImage() throws Exception {
		open("anna-token");
		ImageView zoom = main.findViewById(R.id.main_image_view_1);
		// The search button swaps the pager for the zoomable view and changes its own icon; a
		// second tap swaps them back.
		main.findViewById(R.id.main_search).performClick();
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals(View.INVISIBLE, pager.getVisibility());
		assertEquals(R.drawable.ic_action_search2, icon(R.id.main_search));
		// The zoom view holds a drawable from the imagezoom library, reached through
		// IBitmapDrawable; it must be image 0, the one on screen.
		assertTrue(((IBitmapDrawable) zoom.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile(main.getCacheDir() + "/0.jpg")));
		main.findViewById(R.id.main_search).performClick();
		assertEquals(View.INVISIBLE, zoom.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(R.drawable.ic_action_search_s, icon(R.id.main_search));
	}

	@Test
	public void likeThenUnlikeMovesCounterAndIcon() throws Exception {
		open("anna-token");
		// The server keeps the count in memory, so the counter is expected to go to likes + 1 and
		// then back to likes.
		int likes = MainAct.net.GetJSONInfo(0).getInt("likes");
		main.findViewById(R.id.main_like).performClick();
		// The icon changes at once on the tap, while the counter waits for the server's answer,
		// hence the waitFor.
		assertEquals(R.drawable.like2, icon(R.id.main_like));
		Host.waitFor(() -> text(R.id.main_likes_tv).equals((likes + 1) + " Likes"));
		assertEquals("Like!", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.main_like).performClick();
		assertEquals(R.drawable.like, icon(R.id.main_like));
		Host.waitFor(() -> text(R.id.main_likes_tv).equals(likes + " Likes"));
		assertEquals("Like is deleted!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repostSharesOnceThenIsRefused() throws Exception {
		// The server keeps reposts for the whole run and refuses a second one by the same user, so
		// this test reposts with an account of its own.
		open("boris-token");
		int likes = MainAct.net.GetJSONInfo(0).getInt("likes");
		main.findViewById(R.id.main_vk_share).performClick();
		// The server counts a repost as a like as well, so the like icon and the counter both go
		// up.
		assertEquals(R.drawable.like2, icon(R.id.main_like));
		Host.waitFor(() -> "Shared on your page!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals((likes + 1) + " Likes", text(R.id.main_likes_tv));
		main.findViewById(R.id.main_vk_share).performClick();
		Host.waitFor(() -> "Alredy shared!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsOpenPostsWallPage() throws Exception {
		open("anna-token");
		main.findViewById(R.id.main_comments).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The wall URL joins slot 0's owner id, Host.G1 here, and its post id with an underscore.
		assertEquals("http://vk.com/wall" + Host.G1 + "_" + MainAct.net.GetJSONInfo(0).getInt("id"), view.getDataString());
	}

	@Test
	public void shareSendsCachedImageThroughChooser() throws Exception {
		open("anna-token");
		main.findViewById(R.id.main_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The SEND intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared stream is a file Uri to the cached copy of image 0, not its remote URL.
		assertEquals(Uri.parse("file://" + main.getCacheDir() + "/0.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
