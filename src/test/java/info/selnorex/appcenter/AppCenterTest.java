/*
 * Runs Robolectric tests for the path from the game entry screen through the catalog to a game
 * start, and for the sizing of gallery items. The catalog test fills AppDatabase through
 * AppDatabaseTest.insert, so it shares that helper's fixed values and the database's static
 * connection.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.GameConfig;
import info.selnorex.GameEntryActivity;
import info.selnorex.ads.InsAdvActivity;
import info.selnorex.appcenter.gallery.ImageGalleryAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCenterTest {

	@Test
	public void entryOpensItListsTheCatalogAndAClickStartsAGame() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/data/data/com.mmgames.tuga.md_sonic3/files").mkdirs();
		AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
		AppDatabase.resetTables();
		AppDatabaseTest.insert(db, "a.chess", "Chess", AppDatabaseTest.SUPPORTED, 7, "chess");
		AppDatabaseTest.insert(db, "c.other", "Other", AppDatabaseTest.UNSUPPORTED, 7, "other");

		GameEntryActivity entry = Robolectric.buildActivity(GameEntryActivity.class).setup().get();
		assertEquals("More Free Games", ((Button) entry.findViewById(R.id.game_entry_bottom_text)).getText().toString());
		// With openAppCenter set, the bottom button's click is expected to start AppCenter.
		entry.openAppCenter = true;
		entry.findViewById(R.id.game_entry_bottom_text).performClick();
		Intent opened = shadowOf(entry).getNextStartedActivity();
		assertEquals(AppCenter.class.getName(), opened.getComponent().getClassName());

		AppCenter center = Robolectric.buildActivity(AppCenter.class, opened).setup().get();
		ListView list = center.getListView();
		// Only Chess is listed, because Other's package type is one the engine does not support.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Chess", list.getAdapter().getItem(0));
		// A click records the app as GameConfig.launchApkId and starts InsAdvActivity with its
		// package type, rom name and apkid.
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(center).getNextStartedActivity();
		assertEquals(InsAdvActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(AppDatabaseTest.SUPPORTED, started.getIntExtra("pkgtype", -1));
		assertEquals("chess", started.getStringExtra("romname"));
		assertEquals("a.chess", started.getStringExtra("apkid"));
		assertEquals("a.chess", GameConfig.launchApkId);

		// A fresh entry built afterwards shows the other label, so the label comes from state that
		// the steps above left behind.
		Activity again = Robolectric.buildActivity(GameEntryActivity.class).setup().get();
		assertEquals("Play 1000+ in 1", ((TextView) again.findViewById(R.id.game_entry_bottom_text)).getText().toString());
	}

	@Test
	public void galleryItemsAreScaledAndGetTheThemesBackground() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		GameConfig.screenScale = 1.5f;
		ImageGalleryAdapter adapter = new ImageGalleryAdapter(activity, new Drawable[]{new ColorDrawable(0xff00ff00)}, "shots");
		Gallery gallery = new Gallery(activity);
		ImageView item = (ImageView) adapter.getView(0, null, gallery);
		// At screenScale 1.5 the item is 450 by 360, which is 1.5 times 300 by 240.
		assertEquals(450, item.getLayoutParams().width);
		assertEquals(360, item.getLayoutParams().height);
		assertNotNull(item.getBackground());
		// screenScale is static, so it is set back for the other tests.
		GameConfig.screenScale = 1.0f;
	}
}
