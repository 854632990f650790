/*
 * Runs AppDatabase's static queries against its one shared SQLite connection: apps, top, new and
 * active lists, apk files, categories, home items, servers, descriptions and local installs. setUp
 * empties the tables and initialises the engine, whose supported package types filter the app
 * listings. insert wraps insertApp in prepareStatements and closeStatements, in that order.
 * AppCenterTest reuses insert and the two type constants.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import info.selnorex.engineinterface.GameEngineUtil;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

	/** A game type the engine stand-in supports, and one it does not. */
	static final int SUPPORTED = 2;
	static final int UNSUPPORTED = 99;

	private AppDatabase db;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		db = new AppDatabase(context);
		// The connection is static: start each test on empty tables.
		AppDatabase.resetTables();
		// The listings below depend on this: getAllApps returns 2 of the 3 apps inserted in the
		// first test because c.other's type is not supported, while findApp still returns c.other.
		GameEngineUtil.initGameEngine(context);
	}

	/**
	 * Every app gets versionCode 3, version "1.3", rating 4.5, md5 "md5" plus apkId, size 1024,
	 * sdk version 8 and 77 downloads; its path and icon URL are built from apkId.
	 */
	static void insert(AppDatabase db, String apkId, String name, int type, int category, String romName) {
		db.prepareStatements();
		db.insertApp(name, "/games/" + apkId, 3, "1.3", apkId, "http://icons/" + apkId, 4.5f, "md5" + apkId,
				type, category, 1024, 8, 77, romName);
		db.closeStatements();
	}

	@Test
	public void appsComeBackThroughEveryListFilteredByTheEngine() throws Exception {
		insert(db, "a.chess", "Chess Master", SUPPORTED, 7, "chess");
		insert(db, "b.race", "Race", SUPPORTED, 8, null);
		insert(db, "c.other", "Chess Other", UNSUPPORTED, 7, "other");

		AppInfo app = AppDatabase.findApp("a.chess");
		assertEquals("Chess Master", app.name);
		assertEquals("/games/a.chess", app.path);
		assertEquals(3, app.versionCode);
		assertEquals("1.3", app.version);
		assertEquals(4.5f, app.rating, 0f);
		assertEquals("md5a.chess", app.md5Hash);
		assertEquals(SUPPORTED, app.packageType);
		assertEquals(7, app.categoryType);
		assertEquals(1024, app.size);
		assertEquals("http://icons/a.chess", app.iconUrl);
		assertEquals(8, app.sdkVersion);
		assertEquals(0, app.status);
		assertEquals(77, app.downloads);
		assertEquals("chess", app.romName);
		// A null romName comes back as an empty string.
		assertEquals("", AppDatabase.findApp("b.race").romName);
		assertEquals(UNSUPPORTED, AppDatabase.findApp("c.other").packageType);
		assertNull(AppDatabase.findApp("missing"));

		assertEquals(2, AppDatabase.getAllApps().size());
		// Search ignores case: "CHESS" finds Chess Master, while Chess Other is dropped by the
		// engine filter; a null term finds nothing.
		Vector<AppInfo> found = AppDatabase.searchApps("CHESS");
		assertEquals(1, found.size());
		assertEquals("a.chess", found.get(0).apkId);
		assertEquals(0, AppDatabase.searchApps(null).size());
		// Filtering by type or category still applies the engine check, so the unsupported type
		// gives 0 rows and category 7 gives only a.chess.
		assertEquals(2, AppDatabase.getAppsByPackageType(SUPPORTED).size());
		assertEquals(0, AppDatabase.getAppsByPackageType(UNSUPPORTED).size());
		assertEquals("a.chess", AppDatabase.getAppsByCategory(7).get(0).apkId);
		assertEquals(1, AppDatabase.getAppsByCategory(7).size());

		// Top apps keep one row per apkId and list only apps that exist and are supported: of
		// b.race twice, c.other and gone, only b.race comes back.
		AppDatabase.addTopApp("b.race");
		AppDatabase.addTopApp("b.race");
		AppDatabase.addTopApp("c.other");
		AppDatabase.addTopApp("gone");
		AppDatabase.addNewApp("a.chess");
		assertEquals(1, AppDatabase.getTopApps().size());
		assertEquals("a.chess", AppDatabase.getNewApps().get(0).apkId);
		AppDatabase.clearTopApps();
		AppDatabase.clearNewApps();
		assertEquals(0, AppDatabase.getTopApps().size() + AppDatabase.getNewApps().size());

		// Active apps: newest activation first; re-inserting an app makes it inactive again.
		assertTrue(AppDatabase.setAppActive("a.chess"));
		// The pause gives the two activations different times, which getActiveApps sorts newest
		// first; c.other is left out as unsupported.
		Thread.sleep(5);
		assertTrue(AppDatabase.setAppActive("b.race"));
		AppDatabase.setAppActive("c.other");
		Vector<AppInfo> active = AppDatabase.getActiveApps();
		assertEquals(2, active.size());
		assertEquals("b.race", active.get(0).apkId);
		assertEquals("a.chess", active.get(1).apkId);
		insert(db, "b.race", "Race", SUPPORTED, 8, null);
		assertTrue(AppDatabase.setAppInactive("a.chess"));
		assertEquals(0, AppDatabase.getActiveApps().size());
		assertFalse(AppDatabase.setAppActive("missing"));

		// findApkFiles matches on versionCode: 3 finds the file, 4 finds nothing, and 0 also
		// returns the version-3 row.
		Vector<ApkFile> files = AppDatabase.findApkFiles("a.chess", 3);
		assertEquals(1, files.size());
		assertEquals("/games/a.chess", files.get(0).path);
		assertEquals("md5a.chess", files.get(0).md5hash);
		assertEquals(1024, files.get(0).size);
		assertEquals("1.3", files.get(0).version);
		assertEquals(0, AppDatabase.findApkFiles("a.chess", 4).size());
		assertEquals(1, AppDatabase.findApkFiles("a.chess", 0).size());

		// deleteApp needs the matching versionCode: 4 leaves the row and 3 removes it;
		// deleteAppsByCategory(8) removes b.race.
		AppDatabase.deleteApp("a.chess", 4);
		assertTrue(AppDatabase.findApp("a.chess") != null);
		AppDatabase.deleteApp("a.chess", 3);
		assertNull(AppDatabase.findApp("a.chess"));
		AppDatabase.deleteAppsByCategory(8);
		assertNull(AppDatabase.findApp("b.race"));
	}

	@Test
	public void committedTransactionKeepsItsRows() {
		// Rows inserted between beginTransaction and commitTransaction are still there after the
		// commit.
		AppDatabase.beginTransaction();
		insert(db, "a.chess", "Chess", SUPPORTED, 7, "chess");
		AppDatabase.commitTransaction();
		assertEquals(1, AppDatabase.getAllApps().size());
	}

	@Test
	public void categoriesAndHomeItems() {
		// Three inserts give two categories: the second insert of type 5 adds no row, and
		// updateCategory then changes type 5's time, type name, count and sort order.
		AppDatabase.insertCategory(5, 100L, "Puzzle games", "puzzle", 3, 2);
		AppDatabase.insertCategory(6, 100L, "Race games", "race", 4, 1);
		AppDatabase.insertCategory(5, 200L, "Copy", "copy", 0, 0);
		AppDatabase.updateCategory(5, 300L, "Puzzle games", "puzzles", 9, 3);
		Vector<Category> all = AppDatabase.getAllCategories();
		assertEquals(2, all.size());
		// Type 6, with sort order 1, comes before type 5, which is now at 3.
		assertEquals(6, all.get(0).type);
		Category puzzle = all.get(1);
		assertEquals(300L, puzzle.lastUpdate);
		assertEquals("puzzles", puzzle.typeName);
		assertEquals(9, puzzle.count);
		assertEquals(3, puzzle.sortOrder);
		assertEquals(5, AppDatabase.findCategoryByName("Puzzle games").type);
		assertNull(AppDatabase.findCategoryByName("None"));
		AppDatabase.deleteCategory(5);
		assertEquals(1, AppDatabase.getAllCategories().size());

		AppDatabase.addHomeItem(10L, 1, 2, 30, 40, "http://i", "/i.png", "open:a", "left", "top", 12, "#ff0000", 4, "Hi");
		// A second home item with id 10 is not stored: only the first, with text Hi, comes back.
		AppDatabase.addHomeItem(10L, 9, 9, 9, 9, null, null, null, null, null, 0, null, 0, "dup");
		Vector<HomeItem> items = AppDatabase.getHomeItems();
		assertEquals(1, items.size());
		HomeItem item = items.get(0);
		assertEquals(40, item.height);
		assertEquals("/i.png", item.iconLocalPath);
		assertEquals("open:a", item.onClick);
		assertEquals("top", item.vAlign);
		assertEquals("#ff0000", item.color);
		assertEquals(4, item.margin);
		assertEquals("Hi", item.textValue);
		AppDatabase.clearHomeItems();
		assertEquals(0, AppDatabase.getHomeItems().size());
	}

	@Test
	public void serversKeepCountsTimesAndCredentials() {
		AppDatabase.addServer("http://b.example");
		AppDatabase.addServer("http://A.example/");
		Vector<Server> servers = AppDatabase.getServers();
		assertEquals("http://A.example/", servers.get(0).uri);
		Server b = servers.get(1);
		assertEquals("http://b.example/", b.uri);
		assertTrue(b.inUse);
		assertEquals(-1, b.apkCount);
		assertEquals(-1, AppDatabase.getServerNapk(b.uri));
		assertEquals(0, AppDatabase.getServerNapk("http://unknown/"));

		AppDatabase.setServerNapk(b.uri, 12);
		AppDatabase.setServerDelta(b.uri, "d1");
		AppDatabase.setServerUpdateTime("1234", b.uri);
		AppDatabase.setBasePath(b.uri, "/base");
		AppDatabase.setServerPackageCount(b.uri, 3);
		assertEquals(12, AppDatabase.getServerNapk(b.uri));
		assertEquals("d1", AppDatabase.getServers().get(1).delta);
		assertEquals("1234", AppDatabase.getServerUpdateTime(b.uri));
		assertNull(AppDatabase.getServerUpdateTime("http://unknown/"));
		// resetServerState sets the apk count back to -1 and the update time to "0".
		AppDatabase.resetServerState(b.uri);
		assertEquals(-1, AppDatabase.getServerNapk(b.uri));
		assertEquals("0", AppDatabase.getServerUpdateTime(b.uri));

		// Not secure: no credentials; unknown: two nulls.
		assertNull(AppDatabase.getServerCredentials(b.uri));
		String[] unknown = AppDatabase.getServerCredentials("http://unknown/");
		assertEquals(2, unknown.length);
		assertNull(unknown[0]);
	}

	@Test
	public void versionsDescriptionsAndAServersData() throws Exception {
		insert(db, "a.chess", "Chess", SUPPORTED, 7, "chess");
		insert(db, "b.race", "Race", SUPPORTED, 8, null);
		assertEquals(3, AppDatabase.getAppVersions().get(1).versionCode);
		// Nothing here fills old_versions and extra: the test writes them through the shared connection.
		Field connection = AppDatabase.class.getDeclaredField("database");
		connection.setAccessible(true);
		SQLiteDatabase raw = (SQLiteDatabase) connection.get(null);
		raw.execSQL("insert into old_versions (apkid, name, path, ver, vercode, server) values ('a.chess', 'Chess', '/p', '1.2', 2, 'http://s/')");
		raw.execSQL("insert into extra (apkid) values ('a.chess')");
		AppDatabase.setAppDescription("a.chess", "A chess game", "http://s/");
		assertEquals("A chess game", AppDatabase.getAppDescription("a.chess"));
		AppDatabase.deleteServerData("http://s/");
		assertNull(AppDatabase.getAppDescription("a.chess"));
		assertNull(AppDatabase.findApp("a.chess"));
		assertEquals("b.race", AppDatabase.getAllApps().get(0).apkId);
	}

	@Test
	public void localInstallsAndVersionChanges() {
		// With no local install recorded, any versionCode counts as changed.
		assertTrue(AppDatabase.hasVersionChanged("a.chess", 0));
		assertTrue(AppDatabase.addLocalInstall("a.chess", "1.0"));
		// A second addLocalInstall for the same apkId returns false; the recorded install then
		// makes versionCode 0 unchanged and 12 changed.
		assertFalse(AppDatabase.addLocalInstall("a.chess", "1.1"));
		assertFalse(AppDatabase.hasVersionChanged("a.chess", 0));
		assertTrue(AppDatabase.hasVersionChanged("a.chess", 12));
		assertFalse(AppDatabase.removeScheduled("a.chess", "1.0"));
	}
}
