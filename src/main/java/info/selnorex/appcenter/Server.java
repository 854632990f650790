package info.selnorex.appcenter;

/**
 * A catalog server, as a row of the servers table.
 */
public class Server {

    public String uri;
    public boolean inUse;
    public int apkCount;
    public String delta;
}
