package info.selnorex.appcenter;

/**
 * One game of the app center's catalog, as a row of the appcenter table.
 */
public class AppInfo {

    public String apkId;
    public String name;
    public String path;
    public int versionCode;
    public String version;
    public float rating;
    public String md5Hash;
    public int packageType;
    public int categoryType;
    public int size;
    public String iconUrl;
    public int sdkVersion;
    public int status;
    public int downloads;
    public String romName;

    public AppInfo() {
    }

    public AppInfo(String apkId, int versionCode) {
        this.apkId = apkId;
        this.versionCode = versionCode;
    }
}
