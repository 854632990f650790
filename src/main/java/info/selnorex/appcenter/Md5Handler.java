package info.selnorex.appcenter;

/**
 * The MD5 helper of the app center. The entries' copyEngineJar only constructs it: the engine
 * jar's digest is kept as a fixed string in the preferences.
 */
public class Md5Handler {
}
