/*
 * Data holder for one downloadable file. The constructor sets every field except version, which
 * stays null until assigned.
 */
package info.selnorex.appcenter;

/**
 * A downloadable file of an app: where it is, its md5 hash, size and version.
 */
public class ApkFile {

    public String server;
    public String path;
    public String md5hash;
    public int size;
    public String version;

    public ApkFile(String server, String path, String md5hash, int size) {
        this.server = server;
        this.path = path;
        this.md5hash = md5hash;
        this.size = size;
    }
}
