package com.ads.core.model;

/**
 * Tracker of a banner view's events for an outside analytics network; the app has none, so it is
 * never set.
 */
public final class AdTracker {
}
