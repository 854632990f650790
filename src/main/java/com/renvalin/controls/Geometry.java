/*
 * Euclidean distance between two integer points; Math.hypot avoids overflow in the squares.
 */
package com.renvalin.controls;

public final class Geometry {

	public static double distance(int x1, int y1, int x2, int y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
}
