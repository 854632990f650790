/*
 * Fetches and filters the ad rotation schedule for one ad type, and exposes it as a queue of
 * rotations plus a few timing settings. awaitLoad asks AdCore for a load and blocks its caller for
 * up to 60 seconds on a semaphore that onConfigReceived releases when the JSON arrives.
 * onConfigReceived turns this type's array into AdConfigs entries and drops rations aimed at
 * installed packages. It also keeps the separate config object that the getters read. Callers
 * consume rotations by removing them from the shared list, and a new parse replaces that list only
 * when it is empty.
 */
package com.ads.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.ads.core.model.AdConfig;
import com.ads.core.model.AdConfigs;
import com.ads.common.AdCore;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdLoader implements AdCore.Callback {
    /**
     * BannerAdView's tasks read this list and empty it with remove(0); a copy-on-write list lets
     * them iterate or remove while a callback assigns a new list.
     */
    CopyOnWriteArrayList<AdConfigs> rotations = new CopyOnWriteArrayList<AdConfigs>();
    private BannerAdView.AdType adType;
    private WeakReference<Context> contextRef;
    private JSONObject config = null;
    /**
     * Starts with no permits; awaitLoad waits on it and onConfigReceived releases it.
     */
    private Semaphore loadSignal = new Semaphore(0);
    
    /**
     * Maps each AdType to the key of its array under "ads" in the received JSON, e.g. Rect reads
     * the "rect" array.
     */
    private static HashMap<BannerAdView.AdType, String> typeNames = new HashMap<BannerAdView.AdType, String>() {
        {
            put(BannerAdView.AdType.Banner, "banner");
            put(BannerAdView.AdType.Rect, "rect");
        }
    };

    public AdLoader(WeakReference<Context> contextRef, BannerAdView.AdType type) {
        this.contextRef = contextRef;
        adType = type;
        AdCore.register(this, this, this);
    }

    /**
     * Returns at once, without asking for a load, when the context has been collected. Otherwise
     * it returns when a permit arrives or after 60 seconds, whichever comes first. The tryAcquire
     * result is ignored, so a caller learns of success only through hasRations.
     */
    public final void awaitLoad() {
        Context context = contextRef.get();
        if (context != null) {
            // Clears permits left by earlier deliveries, so an old release cannot end this wait
            // before the new load answers.
            loadSignal.drainPermits();
            AdCore.requestLoad(context);
            try {
                loadSignal.tryAcquire(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag that the catch consumed, so callers further up still
                // see it.
                Thread.currentThread().interrupt();
            }
        }        
    }  
   
    /**
     * Returns null on any failure: a bad URL, a network error, content that is not an InputStream,
     * or bytes that don't decode to an image. try-with-resources closes the stream in every case.
     */
    public static Drawable fetchImage(String url) {        
    	Drawable drawable = null;
    	
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            drawable = Drawable.createFromStream(is, url);
        } catch (Exception e) {
        	drawable = null;
        }
        
        return drawable;
    }

    @Override
    public final void onConfigReceived(JSONObject content) {
        try {
            JSONObject ad = content.getJSONObject("ads");

            JSONArray adJson = ad.getJSONArray(typeNames.get(adType));

            // Installed package
            Context context = contextRef.get();
            // Stays empty when the context has been collected, and then no ration is filtered out.
            HashSet<String> packageNames = new HashSet<String>();
            if (context != null) {
                List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo: packs) {
                    packageNames.add(packageInfo.packageName);
                }
            }

            // Built in a local list that shadows the field, so the field is assigned only after
            // parsing ends.
            CopyOnWriteArrayList<AdConfigs> rotations = new CopyOnWriteArrayList<AdConfigs>();
            // A JSONException from one entry ends the loop but keeps the rotations already
            // collected.
            try {
                for (int i = 0; i < adJson.length(); ++i) {
                    JSONObject script = adJson.getJSONObject(i);
                    if (script == null) continue;

                    AdConfigs rotation = new AdConfigs();
                    rotation.time = script.getInt("time");
                    // An entry with a non-positive time or repeat is skipped along with all its
                    // rations; for example, time 0 drops the whole entry.
                    if (rotation.time <= 0) continue;

                    rotation.repeat = script.getInt("repeat");
                    if (rotation.repeat <= 0) continue;

                    JSONArray rations = script.getJSONArray("ration");
                    for (int j = 0; j < rations.length(); ++j) {
                        JSONObject dict = rations.getJSONObject(j);
                        AdConfig config = new AdConfig(dict);
                        
                        // A ration naming a targetPackage is kept only when that package is not
                        // installed; a ration without the key is kept.
                        if (config.extras.containsKey("targetPackage")) {
                            String packageName = config.extras.get("targetPackage");
                            if (packageNames.contains(packageName) == false) {
                                rotation.rations.add(config);
                            }
                        } else {
                            rotation.rations.add(config);
                        }
                    }

                    // A rotation whose rations were all filtered out is dropped.
                    if (rotation.rations.size() != 0) {
                        rotations.add(rotation);
                    }
                }
            } catch (JSONException e) {
            }

            // While earlier rotations are still queued, the new list is discarded; with two
            // rotations left, for example, this callback only refreshes config below.
            if (!hasRations()) {
                this.rotations = rotations;
            }

            // Read even when the rotations were not replaced; if "config" is missing, the
            // exception leaves the previous object in place.
            config = content.getJSONObject("config");
        } catch (Exception e) {
        
        }

        // Releases one permit per waiting thread, even after a failed parse. A permit left by a
        // second delivery is drained by the next awaitLoad.
        loadSignal.release(loadSignal.getQueueLength());
    }

    public final boolean hasRations() {
        return rotations != null && !rotations.isEmpty();
    }

    public final void logRations() {
        if (AdCore.debug) {
            if (rotations != null && !rotations.isEmpty()) {
                for (AdConfigs rotation : rotations) {
                    rotation.toString();
                    for (AdConfig config : rotation.rations) {
                        config.toString();
                    }
                }
            }
        }
    }

    /**
     * Defaults to 300 seconds; a missing or non-integer "reload" value keeps the default.
     */
    public final int getReloadSeconds() {
        int interval = 300;
        if (config != null && config.has("reload")) {
            try { interval = config.getInt("reload");
            } catch (JSONException e) { }
        }

        return interval;
    }
    
    /**
     * Defaults to true when there is no config, when the key is absent, or when its value is not a
     * boolean.
     */
    public final boolean shouldShowDefaultAd() {
        boolean showDefaultAd = true;

        if (config != null && config.has("ShowDefaultAd")) {
            try {
            	showDefaultAd = config.getBoolean("ShowDefaultAd");
            } catch (JSONException e) {
            	showDefaultAd = true;
            }
        }
        
        return showDefaultAd;
    }
    
    /**
     * Defaults to 20 when the config or key is missing, or when the value is not an integer.
     */
    public final int getDefaultRefreshSeconds() {
        int refreshTime = 20;

        if (config != null && config.has("DefaultAdRefresh")) {
            try {
            	refreshTime = config.getInt("DefaultAdRefresh");
            } catch (JSONException e) {
            	refreshTime = 20;
            }
        }

        return refreshTime;
    }
}
