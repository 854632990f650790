/*
 * Screen helpers plus a deterministic name builder. getDensity caches the display density after
 * its first call, and isTabletScreen tests the configured screen size class. buildPackageName
 * turns two MD5 digests into groups of lowercase letters through toBase26.
 */
package com.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AdUtils {

	/**
	 * Holds -1 until the first getDensity call; later calls return the cached value and ignore
	 * their activity argument.
	 */
	private static double density = -1f;
	
	private static final byte[] ALPHABET = "abcdefghijklmnopqrstuvwxyz".getBytes();
	
	public static double getDensity(Activity activity) {
		if (density == -1f) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
		}
		return density;
	}

	public static boolean isTabletScreen(Context context) {
		// LARGE and XLARGE size classes count as tablet; every other class, including undefined,
		// gives false.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	/**
	 * Returns null for null or empty input.
	 */
	private static String md5Hex(String message) {
		String digest = null;
		if (message != null && message.length() > 0) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(message.getBytes(), 0, message.length());
				// %032X left-pads the unsigned digest value to 32 uppercase hex digits, so a
				// digest whose top byte is zero still yields 32 characters.
				digest = String.format("%032X", new BigInteger(1, md.digest()));
			} catch (NoSuchAlgorithmException e) {
				digest = message.substring(0, 32);
			}
		}
		return digest;
	}
	
	private static byte[] md5Bytes(String message) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes(), 0, message.length());
			digest = md.digest();
		} catch (Exception e) {
		}
		return digest;
	}
	
	// 将摘要对26^drop取模后转成drop个小写字母
	private static String toBase26(final byte[] digest, int drop) {
		StringBuffer buffer = new StringBuffer();
		BigInteger twentysix = new BigInteger("26");
		BigInteger twentysixpow = new BigInteger("1");
		for (int i = 0; i < drop; i++) {
			twentysixpow = twentysixpow.multiply(twentysix);
		}
		BigInteger num = new BigInteger(1, digest).divideAndRemainder(twentysixpow)[1];
		// Letters come out least significant digit first: with drop 2 and a remainder of 28, the
		// first step gives 28 % 26 = 2 ('c') and the second 1 ('b'), producing "cb".
		for (int i = 0; i < drop; i++) {
			BigInteger[] dar = num.divideAndRemainder(twentysix);
			num = dar[0];
			buffer.append((char) ALPHABET[dar[1].intValue()]);
		}
		return buffer.toString();
	}
	
	// 由两个MD5摘要生成形如com.xxx.yyy的包名
	public static String buildPackageName(String orderId, String productId) {
		String pkgName = null;
		// The first character of the order hash is mixed into this digest, so the second letter
		// group varies with orderId while the first group depends on productId alone.
		byte[] first = md5Bytes(md5Hex(orderId).substring(0, 1) + productId);
		byte[] second = md5Bytes(productId);
		if (first != null && second != null) {
			// Java bytes are signed, so % 2 yields -1, 0 or 1 and each group has 4 to 6 letters; a
			// first byte of -3, for example, gives -1 + 5 = 4.
			int count1 = second[0] % 2 + 5;
			int count2 = first[1] % 2 + 5;
			pkgName = String.format("com.%s.%s", toBase26(second, count1), toBase26(first, count2));
		} else {
			// Reached when md5Bytes returns null, for example when productId is null and hashing
			// it throws inside md5Bytes.
			pkgName = "com.testtextacme." + orderId;
		}
		return pkgName;
	}
}
