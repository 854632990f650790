/*
 * Holds shared static settings: the canvas size that FlashHelper.computeFitSize scales into, and a
 * ROM's folder and HTML page paths under GameConfig's storage root, keyed by MD5.
 */
package com.renvalin.flash;

import info.selnorex.GameConfig;

public final class FlashConfig {

	public static int canvasWidth,canvasHeight;
	public static int cacheLimit = 10;
	public static String gameName="flash";

	public static String getRomPagePath(String md5,boolean scaled) {
		if(scaled) return GameConfig.getStorageRoot() + "/.zzcs/roms/" + md5 + "/" + "flash_scaled.html";
		else return GameConfig.getStorageRoot() + "/.zzcs/roms/" + md5 + "/flash_normal.html";
	}
	
	public static String getRomDirectory(String md5) {
		return GameConfig.getStorageRoot() + "/.zzcs/roms/" + md5;
	}

}
