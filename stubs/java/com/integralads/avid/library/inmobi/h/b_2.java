/*
 * Each set replaces the weak reference.
 */
package com.integralads.avid.library.inmobi.h;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad-verification library's weak holder that WebViewSessionBridge keeps its web
 * view in (the library is outside code that can't be had).
 */
public class b_2<T> {

	private WeakReference<T> ref;

	public b_2(T value) {
		a(value);
	}

	public T a() {
		return ref.get();
	}

	public void a(T value) {
		ref = new WeakReference<T>(value);
	}
}
