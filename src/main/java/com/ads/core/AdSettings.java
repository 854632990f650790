/*
 * Holds process-wide ad request settings in static fields shared by all callers. Only the
 * test-mode flag and the keyword have setters here; size starts at low and the rest start as false
 * or null.
 */
package com.ads.core;

import java.util.GregorianCalendar;
import java.util.Set;

public final class AdSettings {

    /**
     * Integer size levels rising from 1 for low to 3 for high.
     */
    public static final class Level {
        public static final int low = 1;
        public static final int medium = 2;
        public static final int high = 3;

        private static final int[] allValues = {low, medium, high};

        protected Level() {}
    }

    private static boolean testMode = false;
    private static int defaultSize = Level.low;
    private static GregorianCalendar birthDate = null;
    private static String location = null;
    private static String keyword = null;
    private static Set<String> testDevices = null;

    public static void setTestMode(boolean testMode) {
    	AdSettings.testMode = testMode;
    }
    public static void setKeyword(String keyword) {
    	AdSettings.keyword = keyword;
    }
}
