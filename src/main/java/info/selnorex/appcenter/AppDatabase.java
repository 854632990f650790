/*
 * Keeps an app catalogue, local version records, a server list, positioned home items, categories
 * and new/top app id lists in one private SQLite database, and reads them back as Category,
 * HomeItem, AppInfo, ApkFile and Server objects. A single static SQLiteDatabase is shared by every
 * method. The first constructor call opens it and creates its tables, so an AppDatabase must be
 * built before any static method runs, and closeDatabase lets a later constructor reopen it.
 * Catalogue loads go through an instance: prepareStatements compiles the statements, insertApp
 * reuses them once per app, and closeStatements frees them, optionally inside beginTransaction and
 * commitTransaction. Most readers swallow exceptions and return an empty vector or null, and the
 * app-list readers keep only apps whose package type passes GameEngineUtil's support check.
 */
package info.selnorex.appcenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import info.selnorex.engineinterface.GameEngineUtil;

import java.util.Vector;

public final class AppDatabase {

    /**
     * Compiled per instance by prepareStatements and deletes one appcenter row by apkid. It is
     * null until then, so calling insertApp before prepareStatements throws.
     */
    private SQLiteStatement deleteStatement;
    /**
     * Compiled per instance by prepareStatements. Its 15 slots follow the insert's own column
     * list, not the table's column order.
     */
    private SQLiteStatement insertStatement;
    /**
     * Shared by every instance and every static method. It stays null until the first constructor
     * runs, so a static call before that throws a NullPointerException.
     */
    private static SQLiteDatabase database = null;
    private Context context = null;

    /**
     * Closes the shared handle without nulling it, so the next constructor sees isOpen() false and
     * reopens the same file. Static calls made between the close and the reopen act on a closed
     * database and fail.
     */
    static void closeDatabase() {
        database.close();
    }


    /**
     * Must run before any static method, because it is what assigns the shared handle. Later
     * instances reuse that handle rather than opening their own.
     */
    public AppDatabase(Context context) {
        this.context = context;

        // On the first construction in the process, this opens or creates the private file and
        // makes sure every table exists. The create if not exists statements leave tables and rows
        // from earlier runs untouched.
        if (database == null) {
            database = context.openOrCreateDatabase("appcenter_db", Context.MODE_PRIVATE, null);
            // napk defaults to -1, and updatetime and delta default to 0. resetServerState writes
            // these same values back.
            database.execSQL(
                    "create table if not exists servers "
                            + "(uri text primary key, inuse integer not null, napk integer default -1 not null, "
                            + "user text, psd text, secure integer default 0 not null, updatetime text default 0 not null, base_path text, delta text default 0 not null, npackage integer default 0 not null);");
            database.execSQL(
                    "create table if not exists extra "
                            + "(apkid text, desc text, down integer default 0, primary key(apkid));");
            // Every select * reader relies on this column order, because it reads by index: apkid
            // 0, name 1, path 2, vercode 3, ver 4, rat 5, md5hash 6, pkg_type 7, catg_type 8, size
            // 9, iconUrl 10, sdkVer 11, status 12, down 13, romname 14, updatetime 15. Adding or
            // moving a column shifts all of those indexes.
            database.execSQL(
                    "create table if not exists appcenter "
                            + "(apkid text, name text not null, path text not null, vercode integer, ver text, "
                            + "rat float, md5hash text, pkg_type integer, catg_type integer, size integer, iconUrl text, sdkVer integer, status integer default 0, down integer, romname text, updatetime integer default 0, primary key(apkid));");
            database.execSQL(
                    "create table if not exists local (apkid text, "
                            + "instver text not null, instvercode integer not null, primary key(apkid));");
            database.execSQL(
                    "create table if not exists scheduled (apkid text, name text, "
                            + "instver text not null,server text not null);");
            database.execSQL(
                    "create table if not exists old_versions "
                            + "(apkid text, name text not null, path text not null, ver text not null, vercode integer not null,  md5hash text, "
                            + "size integer default 0 not null, server text, dwn integer, primary key(apkid,ver,server));");
            // date is the key, so every home item needs a distinct date. The column order matches
            // the indexes 0 to 13 that getHomeItems reads.
            database.execSQL(
                    "create table if not exists home " + "("
                            + "date number, left integer not null, top integer not null, "
                            + "width integer not null, height integer not null, iconurl text, iconlocalpath text, onclick text, halign text, valign text, "
                            + "size integer, color text, margin integer, textvalue text, "
                            + "primary key(date));");
            // getAllCategories reads this column order by index, 0 to 5.
            database.execSQL(
                    "create table if not exists category "
                            + "(type number, "
                            + "lastupdate integer not null, fullname text, typename text, count integer, "
                            + "sortorder integer default 0, primary key(type));");
            database.execSQL(
                    "create table if not exists newapp "
                            + "(apkid text, primary key(apkid));");
            database.execSQL(
                    "create table if not exists topapp "
                            + "(apkid text, primary key(apkid));");

        } else {
            // Later constructions reuse the handle and only reopen it after closeDatabase. The
            // create statements are skipped on this path.
            if (!database.isOpen()) {
                database = context.openOrCreateDatabase("appcenter_db", Context.MODE_PRIVATE, null);
            }

        }
    }

    /**
     * Updates only the server row whose uri matches exactly, which must include the trailing slash
     * that addServer appends. An unknown uri updates nothing and raises no error.
     */
    public static void setBasePath(String uri, String path) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("base_path", path);
        database.update("servers", contentValues, "uri=?", new String[]{String.valueOf(uri)});

    }

    /**
     * Pair every call with commitTransaction. Because all methods share the one handle, every
     * static write made in between joins the same transaction.
     */
    public static void beginTransaction() {
        database.beginTransaction();

    }

    public static void commitTransaction() {
        try {
            // Marks success before the transaction ends, so the batch is kept. If marking throws,
            // the exception is swallowed and endTransaction in finally rolls the batch back
            // instead.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Drops all ten tables, losing every row, then recreates them. The definitions repeat the
     * constructor's, so a column change has to be made in both places, or a reset would build
     * different tables than a fresh install. An SQL failure stops the sequence and is printed and
     * swallowed, which can leave a partial reset.
     */
    public static void resetTables() {
        try {
            database.execSQL("drop table if exists appcenter");
            database.execSQL("drop table if exists extra");
            database.execSQL("drop table if exists local");
            database.execSQL("drop table if exists servers");
            database.execSQL("drop table if exists old_versions");
            database.execSQL("drop table if exists scheduled");
            database.execSQL("drop table if exists home");
            database.execSQL("drop table if exists category");
            database.execSQL("drop table if exists newapp");
            database.execSQL("drop table if exists topapp");

            database.execSQL(
                    "create table if not exists servers "
                            + "(uri text primary key, inuse integer not null, napk integer default -1 not null, "
                            + "user text, psd text, secure integer default 0 not null, updatetime text default 0 not null, base_path text, delta text default 0 not null, npackage integer default 0 not null);");
            database.execSQL(
                    "create table if not exists extra "
                            + "(apkid text, desc text, down integer default 0, primary key(apkid));");
            database.execSQL(
                    "create table if not exists appcenter "
                            + "(apkid text, name text not null, path text not null, vercode integer, ver text, "
                            + "rat float, md5hash text, pkg_type integer, catg_type integer, size integer, iconUrl text, sdkVer integer, status integer default 0, down integer, romname text, updatetime integer default 0, primary key(apkid));");
            database.execSQL(
                    "create table if not exists local (apkid text, "
                            + "instver text not null, instvercode integer not null, primary key(apkid));");
            database.execSQL(
                    "create table if not exists old_versions "
                            + "(apkid text, name text not null, path text not null, ver text not null, vercode integer not null,  md5hash text, "
                            + "size integer default 0 not null, server text, dwn integer, primary key(apkid,ver,server));");

            database.execSQL(
                    "create table if not exists scheduled (apkid text, name text, "
                            + "instver text not null,server text not null);");
            database.execSQL(
                    "create table if not exists home (date number, left integer not null, top integer not null, "
                            + "width integer not null, height integer not null, iconurl text, iconlocalpath text, onclick text, halign text, valign text, "
                            + "size integer, color text, margin integer, textvalue text, "
                            + "primary key(date));");
            database.execSQL(
                    "create table if not exists category "
                            + "(type number, "
                            + "lastupdate integer not null, fullname text, typename text, count integer, "
                            + "sortorder integer default 0, primary key(type));");
            database.execSQL(
                    "create table if not exists newapp "
                            + "(apkid text, primary key(apkid));");
            database.execSQL(
                    "create table if not exists topapp "
                            + "(apkid text, primary key(apkid));");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a Category with only type and typeName filled; its other fields keep Category's
     * defaults. fullname is not a key, so when names repeat, the first row the cursor yields wins.
     * No match, or any exception, yields null.
     */
    public static Category findCategoryByName(String fullName) {
        Cursor cursor = null;
        try {
            cursor = database.query("category", new String[]{"type", "typename"}, " fullname=?", new String[]{String.valueOf(fullName)}, null, null, null);
            cursor.moveToFirst();
            int count = cursor.getCount();
            if (count > 0) {
                Category category = new Category();
                category.type = cursor.getInt(0);
                category.typeName = cursor.getString(1);
                return category;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static Vector<Category> getAllCategories() {
        Vector<Category> vector = new Vector<Category>();
        Cursor cursor = null;
        try {
            // Passing null for the columns means the indexes follow the table's declared order:
            // type 0, lastupdate 1, fullname 2, typename 3, count 4, sortorder 5. Rows come back
            // sorted by ascending sortorder.
            cursor = database.query("category", null, null, null, null, null, "sortorder");
            cursor.moveToFirst();
            // An exception part way through ends the loop, and the catch swallows it. The
            // categories read so far are returned.
            for (int i = 0; i < cursor.getCount(); i++) {
                Category category = new Category();
                category.type = cursor.getInt(0);
                category.lastUpdate = cursor.getLong(1);
                category.fullName = cursor.getString(2);
                category.typeName = cursor.getString(3);
                category.count = cursor.getInt(4);
                category.sortOrder = cursor.getInt(5);
                vector.add(category);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return vector;
    }


    /**
     * Rewrites every column of the row whose type matches; writing type again leaves the key
     * unchanged. When no row has that type nothing is stored, so a new type has to go through
     * insertCategory.
     */
    public static void updateCategory(int type, long lastUpdate, String fullName, String typeName, int count, int sortOrder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", Integer.valueOf(type));
        contentValues.put("lastupdate", Long.valueOf(lastUpdate));
        contentValues.put("fullname", fullName);
        contentValues.put("typename", typeName);
        contentValues.put("count", Integer.valueOf(count));
        contentValues.put("sortorder", Integer.valueOf(sortOrder));
        database.update("category", contentValues, "type='" + type + "'", null);
    }

    /**
     * type is the primary key, so a duplicate type makes insert return -1, which is ignored here.
     * The existing row is left as it was; changing it is updateCategory's job.
     */
    public static void insertCategory(int type, long lastUpdate, String fullName, String typeName, int count, int sortOrder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", Integer.valueOf(type));
        contentValues.put("lastupdate", Long.valueOf(lastUpdate));
        contentValues.put("fullname", fullName);
        contentValues.put("typename", typeName);
        contentValues.put("count", Integer.valueOf(count));
        contentValues.put("sortorder", Integer.valueOf(sortOrder));
        database.insert("category", null, contentValues);
    }

    /**
     * Removes only the category row. appcenter rows with that catg_type remain until
     * deleteAppsByCategory removes them.
     */
    public static void deleteCategory(int type) {
        database.delete("category", "type='" + type + "'", null);
    }

    /**
     * Removes every home item. addHomeItem rebuilds the set one row at a time.
     */
    public static void clearHomeItems() {
        database.delete("home", null, null);
    }

    /**
     * Empties only the id list. The apps' catalogue rows in appcenter are not touched.
     */
    public static void clearTopApps() {
        database.delete("topapp", null, null);
    }

    /**
     * Empties only the id list; appcenter rows stay.
     */
    public static void clearNewApps() {
        database.delete("newapp", null, null);
    }

    /**
     * Stores only the id, which getTopApps later resolves through findApp. A duplicate apkid
     * breaks the key, so insert returns -1 and the list keeps a single entry for it.
     */
    public static void addTopApp(String apkId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("apkid", apkId);
        database.insert("topapp", null, contentValues);
        contentValues.clear();
    }

    /**
     * Stores only the id for getNewApps to resolve later. A duplicate is rejected by the key in
     * the same way as in addTopApp.
     */
    public static void addNewApp(String apkId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("apkid", apkId);
        database.insert("newapp", null, contentValues);
        contentValues.clear();
    }

    /**
     * date is the home table's key. A second item with the same date is rejected by insert, which
     * returns -1 and is ignored, so each item needs its own date value.
     */
    public static void addHomeItem(long date, int left, int top, int width, int height, String iconUrl, String iconLocalPath, String onClick, String hAlign, String vAlign, int size, String color, int margin, String textValue) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", Long.valueOf(date));
        contentValues.put("left", Integer.valueOf(left));
        contentValues.put("top", Integer.valueOf(top));
        contentValues.put("width", Integer.valueOf(width));
        contentValues.put("height", Integer.valueOf(height));
        contentValues.put("iconurl", iconUrl);
        contentValues.put("iconlocalpath", iconLocalPath);
        contentValues.put("onclick", onClick);
        contentValues.put("halign", hAlign);
        contentValues.put("valign", vAlign);
        contentValues.put("size", Integer.valueOf(size));
        contentValues.put("color", color);
        contentValues.put("margin", Integer.valueOf(margin));
        contentValues.put("textvalue", textValue);
        database.insert("home", null, contentValues);
        contentValues.clear();
    }

    /**
     * There is no order by, so items come back in SQLite's scan order. The indexes follow the home
     * table's column order.
     */
    public static Vector<HomeItem> getHomeItems() {
        Vector<HomeItem> vector = new Vector<HomeItem>();
        Cursor cursor = null;
        try {
            // An exception while reading ends the loop; the catch swallows it and the items built
            // so far are returned.
            cursor = database.query("home", null, null, null, null, null, null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                HomeItem homeItem = new HomeItem();
                homeItem.date = cursor.getLong(0);
                homeItem.left = cursor.getInt(1);
                homeItem.top = cursor.getInt(2);
                homeItem.width = cursor.getInt(3);
                homeItem.height = cursor.getInt(4);
                homeItem.iconUrl = cursor.getString(5);
                homeItem.iconLocalPath = cursor.getString(6);
                homeItem.onClick = cursor.getString(7);
                homeItem.hAlign = cursor.getString(8);
                homeItem.vAlign = cursor.getString(9);
                homeItem.size = cursor.getInt(10);
                homeItem.color = cursor.getString(11);
                homeItem.margin = cursor.getInt(12);
                homeItem.textValue = cursor.getString(13);
                vector.add(homeItem);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return vector;
    }

    /**
     * Deletes the catalogue row only when both apkid and vercode match, and since apkid is the
     * key, at most one row goes. Example: if apkid 'a' is stored with vercode 3, a call with 4
     * deletes nothing.
     */
    public static void deleteApp(String apkId, int versionCode) {
        database.delete("appcenter", "apkid=? and vercode='" + versionCode + "'", new String[]{String.valueOf(apkId)});
    }

    /**
     * Compiles the statements that insertApp reuses. It must run on the instance before insertApp,
     * and closeStatements releases the statements afterwards. The insert lists its columns in its
     * own order, which differs from the table's: iconurl is 6th, size 8th and rat 9th, and
     * insertApp's bind indexes follow this list.
     */
    public final void prepareStatements() {
        insertStatement = database.compileStatement("insert into appcenter (apkid,name,path,vercode,ver,"
                + "iconurl,md5hash,size,rat,sdkVer,pkg_type,catg_type,status,down,romname) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        deleteStatement = database.compileStatement("delete from appcenter where apkid=?");
    }

    /**
     * Throws if prepareStatements was never called, since both fields are still null then.
     * Afterwards insertApp cannot be used until prepareStatements runs again.
     */
    public final void closeStatements() {
        insertStatement.close();
        deleteStatement.close();
    }

    /**
     * Replaces any catalogue row for apkId; the delete runs first, so the insert never collides
     * with the primary key. The new row starts with status 0 and the default updatetime of 0, so
     * an app that setAppActive had marked drops back to status 0. SQLiteStatement.bindString
     * rejects null, so every String argument except romName must be non-null.
     */
    public final void insertApp(String name, String path, int versionCode, String version, String apkId, String iconUrl, float rating, String md5Hash, int packageType, int categoryType, int size, int sdkVersion, int downloads, String romName) {
        deleteStatement.bindString(1, apkId);
        deleteStatement.executeInsert();

        // All 15 slots are rebound on each call, so no value from the previous app carries over
        // into this row.
        insertStatement.bindString(1, apkId);
        insertStatement.bindString(2, name);
        insertStatement.bindString(3, path);
        insertStatement.bindLong(4, versionCode);
        insertStatement.bindString(5, version);
        insertStatement.bindString(6, iconUrl);
        insertStatement.bindString(7, md5Hash);
        insertStatement.bindLong(8, size);
        insertStatement.bindDouble(9, rating);
        insertStatement.bindLong(10, sdkVersion);
        insertStatement.bindLong(11, packageType);
        insertStatement.bindLong(12, categoryType);
        insertStatement.bindLong(13, 0);//status
        insertStatement.bindLong(14, downloads);
        // A null romName is stored as an empty string rather than rejected.
        insertStatement.bindString(15, romName == null ? "" : romName);//romname
        insertStatement.executeInsert();
    }

    /**
     * Records a package with version code 0. Returns true when insert yields a row id above 0. An
     * existing row for the same apkid breaks the key, so insert returns -1, the result is false
     * and the old row stays.
     */
    public static boolean addLocalInstall(String packageName, String versionName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("apkid", packageName);
        contentValues.put("instver", versionName);
        contentValues.put("instvercode", 0);
        return (database.insert("local", null, contentValues)) > 0;
    }

    /**
     * Sets status 1 and stamps updatetime with the current time in milliseconds. getActiveApps
     * lists status 1 rows with the newest stamp first. Returns true when a catalogue row matched
     * and false when the package has none.
     */
    public static boolean setAppActive(String packageName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("apkid", packageName);
        contentValues.put("status", 1);
        contentValues.put("updatetime", System.currentTimeMillis());
        return (database.update("appcenter", contentValues, "apkid=?", new String[]{String.valueOf(packageName)})) > 0;
    }

    /**
     * Resets status to 0 but leaves updatetime alone; a later setAppActive writes a fresh stamp.
     */
    public static boolean setAppInactive(String packageName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("apkid", packageName);
        contentValues.put("status", 0);
        return (database.update("appcenter", contentValues, "apkid=?", new String[]{String.valueOf(packageName)})) > 0;
    }

    /**
     * scheduled has no primary key, so several rows can match the same apkid and instver. All of
     * them are deleted, and the result is true if any were.
     */
    public static boolean removeScheduled(String packageName, String versionName) {
        return (database.delete("scheduled", "apkid=? and instver=?",
                new String[]{String.valueOf(packageName), String.valueOf(versionName)})) > 0;
    }

    /**
     * Returns true when the package has no local row, or when its stored instvercode differs from
     * versionCode. Example: addLocalInstall stores 0, so a later call with 12 returns true and a
     * call with 0 returns false. There is no try block, so query errors reach the caller.
     */
    public static boolean hasVersionChanged(String packageName, int versionCode) {
        int i = 0;
        Cursor cursor = database.query("local", new String[]{"instvercode"}, "apkid=?",
                new String[]{String.valueOf(packageName)}, null, null, null);
        if (!cursor.moveToFirst()) {
            i = 1;
            cursor.close();
        } else {
            i = cursor.getInt(0);
            cursor.close();
            i = versionCode != i ? 1 : 0;
        }
        return i != 0;
    }

    /**
     * Lists apkid and vercode for every catalogue row, with no support filter. Unlike the other
     * list readers it returns null rather than an empty vector when the query or a read throws; an
     * empty table gives an empty vector.
     */
    public static Vector<AppInfo> getAppVersions() {
        Vector<AppInfo> vector = new Vector<AppInfo>();
        Cursor cursor = null;
        try {
            cursor = database.query("appcenter", new String[]{"apkid", "vercode"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                vector.add(new AppInfo(cursor.getString(0), cursor.getInt(1)));
                while (cursor.moveToNext()) {
                    vector.add(new AppInfo(cursor.getString(0), cursor.getInt(1)));
                }
            }
            cursor.close();
        } catch (Exception ee) {
            if (cursor != null)
                cursor.close();
            vector = null;
        }
        return vector;
    }

    /**
     * Reads one catalogue row by index in the appcenter column order; updatetime at index 15 is
     * not read. Returns null when the package is absent or any read throws.
     */
    public static AppInfo findApp(String packageName) {
        Cursor cursor = null;
        try {
            String sql = "select * from appcenter where apkid=?";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(packageName)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                AppInfo appInfo = new AppInfo();
                appInfo.apkId = cursor.getString(0);
                appInfo.name = cursor.getString(1);
                appInfo.path = cursor.getString(2);
                appInfo.versionCode = cursor.getInt(3);
                appInfo.version = cursor.getString(4);
                appInfo.rating = cursor.getFloat(5);
                appInfo.md5Hash = cursor.getString(6);
                appInfo.packageType = cursor.getInt(7);
                appInfo.categoryType = cursor.getInt(8);
                appInfo.size = cursor.getInt(9);
                appInfo.iconUrl = cursor.getString(10);
                appInfo.sdkVersion = cursor.getInt(11);
                appInfo.status = cursor.getInt(12);
                appInfo.downloads = cursor.getInt(13);
                appInfo.romName = cursor.getString(14);
                return appInfo;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Resolves each newapp id through findApp, which opens its own cursor for every id. Ids with
     * no catalogue row are skipped, as are apps whose packageType fails the engine check. Results
     * keep newapp's scan order.
     */
    public static Vector<AppInfo> getNewApps() {
        Cursor cursor = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        try {
            cursor = database.rawQuery("select * from newapp", null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                AppInfo appInfo = findApp(cursor.getString(0));
                // The invoke result is cast to Boolean and unboxed. A null result or a thrown
                // exception lands in the catch, which ends the loop and returns the apps gathered
                // so far; the same holds in every reader that makes this check.
                if (appInfo != null && (Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                    vector.add(appInfo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return vector;
    }

    /**
     * Resolves and filters the topapp ids the same way getNewApps handles the newapp ids.
     */
    public static Vector<AppInfo> getTopApps() {
        Cursor cursor = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        try {
            cursor = database.rawQuery("select * from topapp", null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                AppInfo appInfo = findApp(cursor.getString(0));
                if (appInfo != null && (Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                    vector.add(appInfo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return vector;
    }

    /**
     * Scans the whole catalogue and matches in Java. A row is kept when its lowercased name
     * contains the lowercased keyword and it then passes the engine check. Example: keyword
     * 'Chess' matches 'Mini chess 3' but not 'Checkers'. An empty keyword matches every row. A
     * null keyword, or a row with a null name, throws inside the loop, and the matches found so
     * far are returned.
     */
    public static Vector<AppInfo> searchApps(String keyword) {
        Cursor cursor = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        try {
            cursor = database.rawQuery("select * from appcenter", null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                AppInfo appInfo = new AppInfo();
                appInfo.name = cursor.getString(1);
                if (appInfo.name.toLowerCase().contains(keyword.toLowerCase())) {
                    appInfo.apkId = cursor.getString(0);
                    appInfo.path = cursor.getString(2);
                    appInfo.versionCode = cursor.getInt(3);
                    appInfo.version = cursor.getString(4);
                    appInfo.rating = cursor.getFloat(5);
                    appInfo.md5Hash = cursor.getString(6);
                    appInfo.packageType = cursor.getInt(7);
                    appInfo.categoryType = cursor.getInt(8);
                    appInfo.size = cursor.getInt(9);
                    appInfo.iconUrl = cursor.getString(10);
                    appInfo.sdkVersion = cursor.getInt(11);
                    appInfo.status = cursor.getInt(12);
                    appInfo.downloads = cursor.getInt(13);
                    appInfo.romName = cursor.getString(14);
                    if ((Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                        vector.add(appInfo);
                    }
                    // Both branches advance the cursor. A row that fails the name test still needs
                    // moveToNext, or the next pass would read the same row again.
                    cursor.moveToNext();
                } else {
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return vector;
    }

    /**
     * Returns the catalogue rows with the given pkg_type, sorted by name, then filtered by the
     * engine check. The value is placed directly into the SQL text.
     */
    public static Vector<AppInfo> getAppsByPackageType(int packageType) {
        AppInfo appInfo = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        Cursor cursor = null;
        try {
            String sql = "select * from appcenter where pkg_type=" + packageType + " order by name ";
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            int size = cursor.getCount();
            for (int i = 0; i < size; i++) {
                appInfo = new AppInfo();
                appInfo.apkId = cursor.getString(0);
                appInfo.name = cursor.getString(1);
                appInfo.path = cursor.getString(2);
                appInfo.versionCode = cursor.getInt(3);
                appInfo.version = cursor.getString(4);
                appInfo.rating = cursor.getFloat(5);
                appInfo.md5Hash = cursor.getString(6);
                appInfo.packageType = cursor.getInt(7);
                appInfo.categoryType = cursor.getInt(8);
                appInfo.size = cursor.getInt(9);
                appInfo.iconUrl = cursor.getString(10);
                appInfo.sdkVersion = cursor.getInt(11);
                appInfo.status = cursor.getInt(12);
                appInfo.downloads = cursor.getInt(13);
                appInfo.romName = cursor.getString(14);
                if ((Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                    vector.add(appInfo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return vector;
    }

    /**
     * Reads and filters rows the same way getAppsByPackageType does, but selects on catg_type.
     */
    public static Vector<AppInfo> getAppsByCategory(int categoryType) {
        AppInfo appInfo = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        Cursor cursor = null;
        try {
            String sql = "select * from appcenter where catg_type=" + categoryType + " order by name ";
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            int size = cursor.getCount();
            for (int i = 0; i < size; i++) {
                appInfo = new AppInfo();
                appInfo.apkId = cursor.getString(0);
                appInfo.name = cursor.getString(1);
                appInfo.path = cursor.getString(2);
                appInfo.versionCode = cursor.getInt(3);
                appInfo.version = cursor.getString(4);
                appInfo.rating = cursor.getFloat(5);
                appInfo.md5Hash = cursor.getString(6);
                appInfo.packageType = cursor.getInt(7);
                appInfo.categoryType = cursor.getInt(8);
                appInfo.size = cursor.getInt(9);
                appInfo.iconUrl = cursor.getString(10);
                appInfo.sdkVersion = cursor.getInt(11);
                appInfo.status = cursor.getInt(12);
                appInfo.downloads = cursor.getInt(13);
                appInfo.romName = cursor.getString(14);
                if ((Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                    vector.add(appInfo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return vector;
    }

    /**
     * Returns every catalogue row in scan order, filtered only by the engine check. version is
     * read before versionCode here, which changes nothing because each is fetched by index.
     */
    public static Vector<AppInfo> getAllApps() {
        AppInfo appInfo = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from appcenter", null);
            cursor.moveToFirst();
            int size = cursor.getCount();
            for (int i = 0; i < size; i++) {
                appInfo = new AppInfo();
                appInfo.apkId = cursor.getString(0);
                appInfo.name = cursor.getString(1);
                appInfo.path = cursor.getString(2);
                appInfo.version = cursor.getString(4);
                appInfo.versionCode = cursor.getInt(3);
                appInfo.rating = cursor.getFloat(5);
                appInfo.md5Hash = cursor.getString(6);
                appInfo.packageType = cursor.getInt(7);
                appInfo.categoryType = cursor.getInt(8);
                appInfo.size = cursor.getInt(9);
                appInfo.iconUrl = cursor.getString(10);
                appInfo.sdkVersion = cursor.getInt(11);
                appInfo.status = cursor.getInt(12);
                appInfo.downloads = cursor.getInt(13);
                appInfo.romName = cursor.getString(14);
                if ((Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                    vector.add(appInfo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return vector;
    }

    /**
     * Returns only rows with status 1, newest updatetime first, as setAppActive stamps them.
     * insertApp resets status to 0, so an app that is loaded again drops out of this list.
     */
    public static Vector<AppInfo> getActiveApps() {
        AppInfo appInfo = null;
        Vector<AppInfo> vector = new Vector<AppInfo>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from appcenter where status=1 order by updatetime desc", null);
            cursor.moveToFirst();
            int size = cursor.getCount();
            for (int i = 0; i < size; i++) {
                appInfo = new AppInfo();
                appInfo.apkId = cursor.getString(0);
                appInfo.name = cursor.getString(1);
                appInfo.path = cursor.getString(2);
                appInfo.versionCode = cursor.getInt(3);
                appInfo.version = cursor.getString(4);
                appInfo.rating = cursor.getFloat(5);
                appInfo.md5Hash = cursor.getString(6);
                appInfo.packageType = cursor.getInt(7);
                appInfo.categoryType = cursor.getInt(8);
                appInfo.size = cursor.getInt(9);
                appInfo.iconUrl = cursor.getString(10);
                appInfo.sdkVersion = cursor.getInt(11);
                appInfo.status = cursor.getInt(12);
                appInfo.downloads = cursor.getInt(13);
                appInfo.romName = cursor.getString(14);
                if ((Boolean) GameEngineUtil.mIsGameSupported.invoke(GameEngineUtil.mGameEngine, appInfo.packageType)) {
                    vector.add(appInfo);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return vector;
    }

    /**
     * Removes every catalogue row in the category. Ids left in newapp or topapp are then skipped
     * by their readers, because findApp finds no row for them.
     */
    public static void deleteAppsByCategory(int categoryType) {
        database.delete("appcenter", "catg_type=" + categoryType, null);
    }

    //根据包名获取ApkFiles
    public static Vector<ApkFile> findApkFiles(String apkId, int currVerCode) {
        Cursor cursor = null;
        Vector<ApkFile> vector = new Vector<ApkFile>();
        try {
            // A currVerCode of 0 means any version, so the apkId row is read whatever its vercode;
            // any other value must also match vercode. apkid is the key, so at most one row is
            // found.
            if (currVerCode != 0) {
                cursor = database.query("appcenter", new String[]{"path", "md5hash", "size", "ver"},
                        "apkid=? and vercode ='" + currVerCode + "'", new String[]{String.valueOf(apkId)}, null, null, null);
            } else {
                cursor = database.query("appcenter", new String[]{"path", "md5hash", "size", "ver"}, "apkid=?",
                        new String[]{String.valueOf(apkId)}, null, null, null);
            }
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String md5hash = null;
                // A NULL md5hash stays null instead of being read through getString.
                if (!cursor.isNull(1)) {
                    md5hash = cursor.getString(1);
                }
                int size = cursor.getInt(2);
                // The ApkFile gets an empty first argument plus the row's path, hash and size;
                // version is set afterwards from ver.
                ApkFile apkFile = new ApkFile("", cursor.getString(0), md5hash, size);
                apkFile.version = cursor.getString(3);
                vector.add(apkFile);
            }
        } catch (Exception ee) {
        } finally {
            cursor.close();
        }

        return vector;
    }

    /**
     * Returns servers sorted by uri, ignoring case. inuse 1 maps to true and any other value to
     * false. apkCount carries napk, which is -1 until setServerNapk sets it.
     */
    public static Vector<Server> getServers() {
        Cursor cursor = null;
        Vector<Server> vector = new Vector<Server>();
        try {
            cursor = database.rawQuery("select uri, inuse, napk, delta from servers order by uri collate nocase", null);
            cursor.moveToFirst();
            int size = cursor.getCount();
            for (int i = 0; i < size; i++) {
                Server server = new Server();
                server.uri = cursor.getString(0);
                if (cursor.getInt(1) == 1)
                    server.inUse = true;
                else {
                    server.inUse = false;
                }
                server.apkCount = cursor.getInt(2);
                server.delta = cursor.getString(3);
                vector.add(server);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        return vector;
    }

    /**
     * Puts napk, updatetime and delta back to the defaults a new row gets. uri, inuse,
     * credentials, base_path and npackage are left as they are.
     */
    public static void resetServerState(String uri) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("napk", -1);
        contentValues.put("updatetime", "0");
        contentValues.put("delta", 0);
        database.update("servers", contentValues, "uri=?", new String[]{String.valueOf(uri)});
    }

    public static void addServer(String uri) {
        ContentValues contentValues = new ContentValues();
        if (!uri.endsWith("/")) {
            uri += "/";
        }
        contentValues.put("uri", uri);
        contentValues.put("inuse", 1);
        database.insert("servers", null, contentValues);
    }

    public static void setServerNapk(String uri, int napk) {
        // The int is written into the SQL text, while the uri is bound as an argument.
        database.execSQL("update servers set napk=" + napk + " where uri=?", new Object[]{String.valueOf(uri)});
    }

    /**
     * Returns the stored napk, which is -1 for a server never counted or just reset. For an
     * unknown uri the cursor is empty, so getInt throws, the catch swallows it and 0 is returned;
     * 0 therefore does not show that the server exists.
     */
    public static int getServerNapk(String uri) {
        int ret = 0;
        Cursor cursor = null;
        try {
            cursor = database.query("servers", new String[]{"napk"}, "uri=?", new String[]{String.valueOf(uri)}, null, null, null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * Stores delta as given; resetServerState sets it back to 0. Any failure is swallowed, so the
     * caller is not told whether the row changed.
     */
    public static void setServerDelta(String uri, String delta) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delta", delta);
            database.update("servers", contentValues, "uri=?", new String[]{String.valueOf(uri)});
        } catch (Exception ee) {
        }
    }

    /**
     * This only updates an existing extra row and never creates one. Descriptions of length 0 or 1
     * are stored as NULL. For example, "x" clears the column, while "ab" is kept. A null
     * description throws inside the try and changes nothing. appcenter keeps no server: an app is
     * the server's when old_versions has a row of it from that server, as in deleteServerData.
     */
    public static void setAppDescription(String appId, String description, String server) {
        Cursor cursor = null;
        try {
            cursor = database.query("appcenter", new String[]{"vercode"}, "apkid in (select apkid from old_versions where server=?) and apkid=?",
                    new String[]{String.valueOf(server), String.valueOf(appId)}, null, null, null);
            if (cursor.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                if (description.length() > 1) {
                    contentValues.put("desc", description);
                } else {
                    contentValues.putNull("desc");
                }
                database.update("extra", contentValues, "apkid=?", new String[]{String.valueOf(appId)});
            }
        } catch (Exception ee) {
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null both when extra has no row for the id and when desc is NULL, which is how
     * setAppDescription stores descriptions of one character or fewer.
     */
    public static String getAppDescription(String appId) {
        String ret = null;
        Cursor cursor = null;
        try {
            cursor = database.query("extra", new String[]{"desc"}, "apkid=?", new String[]{String.valueOf(appId)}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(0);
            }
        } catch (Exception ee) {
        } finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns [user, psd] for a server marked secure. An unknown uri gives a two-element array of
     * nulls rather than null, so callers have to check the elements as well as the array.
     */
    public static String[] getServerCredentials(String uri) {
        String[] credentials = new String[2];
        Cursor cursor = null;
        try {
            cursor = database.query("servers", new String[]{"secure", "user", "psd"}, "uri=?", new String[]{String.valueOf(uri)},
                    null, null, null);
            if (cursor.moveToFirst()) {
                // a server that is not marked secure has no credentials
                if (cursor.getInt(0) == 0) {
                    return null;
                }
                credentials[0] = cursor.getString(1);
                credentials[1] = cursor.getString(2);
            }
        } catch (Exception ee) {
        } finally {
            cursor.close();
        }

        return credentials;
    }

    /**
     * Returns the stored text, which is "0" for a fresh or reset server. Returns null when the uri
     * is unknown or the query fails.
     */
    static String getServerUpdateTime(String uri) {
        String updateTime = null;
        Cursor cursor = null;
        try {
            cursor = database.query("servers", new String[]{"updatetime"}, "uri=?", new String[]{String.valueOf(uri)}, null, null,
                    null);
            if (cursor.moveToFirst()) {
                updateTime = cursor.getString(0);
            }
            return updateTime;
        } catch (Exception ee) {
            updateTime = null;
        } finally {
            cursor.close();
        }
        return updateTime;
    }

    /**
     * Takes updateTime first and uri second, the reverse of the other server setters.
     */
    static void setServerUpdateTime(String updateTime, String uri) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("updatetime", updateTime);
        database.update("servers", contentValues, "uri=?", new String[]{String.valueOf(uri)});
    }

    // 删除服务器相应服务
    // The server's apps are found by their old_versions rows, so those are deleted last.
    static void deleteServerData(String uri) {
        // extra and appcenter rows are matched by apkid alone. An app that also has old_versions
        // rows from another server therefore loses its extra and catalogue rows as well. The
        // servers row itself is not removed.
        database.delete("extra",
                "exists (select * from old_versions where old_versions.apkid = extra.apkid and server=?)", new String[]{String.valueOf(uri)});
        database.delete("appcenter", "apkid in (select apkid from old_versions where server=?)", new String[]{String.valueOf(uri)});
        database.delete("old_versions", "server=?", new String[]{String.valueOf(uri)});
    }

    /**
     * Writes only npackage. napk, which getServers reports as apkCount, is a separate column that
     * setServerNapk sets.
     */
    public static void setServerPackageCount(String uri, int npackage) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("npackage", npackage);
        database.update("servers", contentValues, "uri=?", new String[]{String.valueOf(uri)});
    }
}
