/*
 * Tests MoreGameActivity against StubServer: it loads a suggest XML, shows its games in a grid and
 * its categories in a list, and opens links and nested categories. The file also holds helpers the
 * other tests use. waitFor pumps the main looper while background work runs, and colour,
 * iconColour and iconsShown tell which icon an image view shows by sampling one pixel.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mmgames.tuga.md_sonic3.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** MoreGameActivity against the suggest files of the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGameActivityTest {
	/**
	 * Prefix the categories in the suggest XML use; missing.xml under it is not served.
	 */
	private static final String BASE = "http://m.suggestgames.example/suggest/";

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer.start();
		GameConfig.screenWidth = 320; // set by the entry screen, which opens this activity
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Runs the main looper along the wall clock until done, for at most millis. */
	public static void waitFor(BooleanSupplier done, int millis) throws InterruptedException {
		// millis / 50 rounds down, so 5000 gives at most 100 rounds of a real 50 ms sleep plus 50
		// ms of looper time; running out of time returns without failing, leaving the caller's
		// asserts to fail.
		for (int i = 0; i < millis / 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Colour of an icon view's image: the stub icons are solid, so is the default image. */
	static int colour(View parent, String tag) {
		ImageView icon = (ImageView) parent.findViewWithTag(tag);
		// Samples pixel (1, 1); a view missing for the tag gives 0.
		return icon == null ? 0 : ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** Colour of stub icon {@code <id>.png} (see stubs/www/.../suggest), the default image for 104. */
	static int iconColour(String id) {
		// Ids 101 to 103 map to the solid colours of their icon files; any other id expects the
		// colour of the default image.
		switch (id) {
			case "101": return 0xFFD03030;
			case "102": return 0xFF30A030;
			case "103": return 0xFF3050D0;
			default: return ((BitmapDrawable) RuntimeEnvironment.getApplication()
					.getDrawable(R.drawable.applist_snap_item_default_bg)).getBitmap().getPixel(1, 1);
		}
	}

	/** True when icon view "pic" + i shows the colour of game ids[i]. */
	static boolean iconsShown(View parent, String... ids) {
		// Compares positions in order and stops at the first mismatch; no ids gives true.
		for (int i = 0; i < ids.length; i++) {
			if (colour(parent, "pic" + i) != iconColour(ids[i])) return false;
		}
		return true;
	}

	/**
	 * Puts on the intent the two extras the activity reads: the XML URL and the title.
	 */
	private static MoreGameActivity open(String xml, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreGameActivity.class)
				.putExtra("suggestgamexml", xml).putExtra("title", title);
		return Robolectric.buildActivity(MoreGameActivity.class, intent).setup().get();
	}

	@Test
	public void showsGridAndCategoriesAndOpensLinksAndNestedCategory() throws Exception {
		final MoreGameActivity a = open("http://suggest.example/suggest/suggest.xml", "Hot Games");
		// Waits for the first three icons only; the fourth, the default image, is checked
		// afterwards.
		waitFor(() -> iconsShown(a.listView, "101", "102", "103"), 5000);

		assertEquals("Hot Games", a.getTitle().toString());
		assertEquals(View.GONE, a.progressBar.getVisibility());
		// Four games in the grid and 1 + 2 list rows: position 1 opens a nested category and
		// position 2 a browser link.
		assertEquals(4, a.gridView.getAdapter().getCount());
		assertEquals(1 + 2, a.listView.getAdapter().getCount());
		assertTrue(iconsShown(a.listView, "101", "102", "103", "104"));

		// The click passes a null view; grid position 1 is game 102, opened by its URL.
		a.gridView.performItemClick(null, 1, 1);
		assertEquals("http://m.suggestgames.example/game/102", shadowOf(a).getNextStartedActivity().getDataString());
		a.listView.performItemClick(null, 2, 2);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.suggestgames.example/all", browser.getDataString());

		a.listView.performItemClick(null, 1, 1);
		Intent nested = shadowOf(a).getNextStartedActivity();
		assertEquals(MoreGameActivity.class.getName(), nested.getComponent().getClassName());
		assertEquals(BASE + "action.xml", nested.getStringExtra("suggestgamexml"));
		// The nested screen is built from the recorded intent, as the system would start it.
		final MoreGameActivity n = Robolectric.buildActivity(MoreGameActivity.class, nested).setup().get();
		waitFor(() -> n.games != null, 5000);
		assertEquals("Action Games", n.getTitle().toString());
		assertEquals("Ninja Run", n.games.get(0).name);
		assertEquals(2, n.gridView.getAdapter().getCount());
		// The nested XML has no categories, which gives an empty list rather than null.
		assertEquals(0, n.categories.size());
	}

	@Test
	public void unfetchableXmlLeavesProgressBar() throws Exception {
		MoreGameActivity a = open(BASE + "missing.xml", "Hot Games");
		// A never-true condition makes waitFor run its full five seconds, long enough for the
		// fetch to fail.
		waitFor(() -> false, 5000);
		assertEquals(View.VISIBLE, a.progressBar.getVisibility());
		// After a failed fetch no adapter is set and the activity stays open.
		assertNull(a.listView.getAdapter());
		assertFalse(a.isFinishing());
	}
}
