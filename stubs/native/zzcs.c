/* Stand-in for the emulator engine's native library libzzcs.so, which GameEntryActivity,
 * GameEntry2Activity and GameActivity load with System.loadLibrary("zzcs"). The real one is
 * part of the engine, a host program that is not rebuilt here; no Java code declares a native
 * method, so this library only has to load. */

int JNI_OnLoad(void *vm, void *reserved)
{
    return 0x00010006; /* JNI_VERSION_1_6 */
}
