/*
 * Checks the two-game recommend list on GameEntryActivity's screen against StubServer. The test
 * waits for both icons and checks that the second game's id follows the first in a cycle over 101
 * to 104. It then clicks the second game and the more button and checks the intents they start.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Adapter;

import com.mmgames.tuga.md_sonic3.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** The recommend list of GameEntryActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuggestListTest {

	@After
	public void tearDown() {
		// Stops the server even when the test fails, since the test itself starts it.
		StubServer.stop();
	}

	@Test
	public void entryShowsTwoNeighbouringGamesWithIconsAndMoreOpensHotGames() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/data/data/com.mmgames.tuga.md_sonic3/files").mkdirs();
		StubServer.start();
		final GameEntryActivity a = Robolectric.buildActivity(GameEntryActivity.class).setup().get();
		// Waits for the adapter and for both icons, whichever ids the list chose.
		MoreGameActivityTest.waitFor(() -> a.recommendList.getAdapter() != null
				&& MoreGameActivityTest.iconsShown(a.recommendList, id(a, 0), id(a, 1)), 5000);

		Adapter list = a.recommendList.getAdapter();
		assertEquals(2, list.getCount());
		// The second id is the next one in 101..104, wrapping: a first id of 101 gives 1 % 4 + 101
		// = 102, and 104 gives 4 % 4 + 101 = 101.
		assertEquals((Integer.parseInt(id(a, 0)) - 100) % 4 + 101, Integer.parseInt(id(a, 1)));
		assertTrue(MoreGameActivityTest.iconsShown(a.recommendList, id(a, 0), id(a, 1)));

		a.recommendList.performItemClick(null, 1, 1);
		// A game click starts a view intent for that game's url.
		assertEquals(((SuggestGame) list.getItem(1)).url, shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.more).performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals(MoreGameActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("Hot Games", more.getStringExtra("title"));
	}

	private static String id(GameEntryActivity a, int position) {
		// Reads the SuggestGame id at a position; it is a string, parsed only where it is compared
		// as a number.
		return ((SuggestGame) a.recommendList.getAdapter().getItem(position)).id;
	}
}
