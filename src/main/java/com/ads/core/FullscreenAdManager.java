package com.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.ads.common.AdCore;
import com.ads.common.AdHelper;
import com.ads.core.adapter.AdAdapter;
import com.ads.core.model.AdConfig;
import com.ads.core.model.AdConfigs;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one fullscreen ad cycle at a time on a one-thread scheduler. start registers with AdCore
 * and queues LoadTask, which calls AdCore.init, waits up to 20 seconds for onConfigReceived to
 * parse a config and release it, then creates and loads an adapter per ration. PollTask rechecks
 * every second until every adapter is loaded or the configured time since start has passed. It
 * then shows one ad drawn by weight from the highest loaded priority, registers again and clears
 * the loading flag.
 */
public final class FullscreenAdManager implements AdCore.Callback {

	private static FullscreenAdManager instance = null;
	
	/**
	 * Always replaces the singleton, discarding any load state held by the previous instance. The
	 * previous instance's scheduler is shut down, so its thread ends once its queued tasks have run.
	 */
	public static void init(Context context) {
		WeakReference<Context> contextRef = new WeakReference<Context>(context);
		if (instance != null) instance.scheduler.shutdown();
		instance = new FullscreenAdManager(contextRef);
	}
	
	public static FullscreenAdManager getInstance(Context context) {
		WeakReference<Context> contextRef = new WeakReference<Context>(context);
		if (instance == null) {
			instance = new FullscreenAdManager(contextRef);
		} else {
			instance.contextRef = contextRef;
		}
		return instance;
	}
	
	private FullscreenAdManager(WeakReference<Context> ref) {
		contextRef = ref;
	}
	
	private WeakReference<Context> contextRef = null;
	
	private WeakReference<Activity> activityRef = null;
	
	private AdConfigs config = new AdConfigs();
	
	/**
	 * Starts with no permits, so LoadTask blocks until onConfigReceived releases or its 20-second
	 * wait ends.
	 */
	private Semaphore loadSemaphore = new Semaphore(0);
	
	/**
	 * True from a successful start until PollTask ends the cycle; start ignores calls while it is
	 * set and onConfigReceived ignores configs while it is clear.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	
	/**
	 * PollTask measures its timeout from here, so the time spent waiting for the config counts
	 * against config.time.
	 */
	private long startTime = 0;
	
	/**
	 * A single thread runs LoadTask and each PollTask one after another, never at the same time.
	 */
	public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	public final void start(Activity activity) {
		if (loading.compareAndSet(false, true)) {
			AdCore.register(this, this, this);
			startTime = System.currentTimeMillis();
			activityRef = new WeakReference<Activity>(activity);
			scheduler.schedule(new LoadTask(), 0, TimeUnit.SECONDS);
		}
	}
	
	@Override
	public final void onConfigReceived(JSONObject response) {
		
		if (!loading.get()) {
			return;
		}
		
		try {
			
			// A response without ads.fullscreen falls to the outer catch, but the semaphore is
			// still released below, so LoadTask does not wait the full 20 seconds.
			JSONObject ads = response.getJSONObject("ads");
			JSONObject fullscreen = ads.getJSONObject("fullscreen");
			
			// Installed package names, empty when the context has been collected, are used to drop
			// rations whose targetPackage is already installed.
			Context context = contextRef.get();
			HashSet<String> packages = new HashSet<String>();
			if (context != null) {
				List<PackageInfo> pis = context.getPackageManager().getInstalledPackages(0);
				for (PackageInfo pi : pis) {
					packages.add(pi.packageName);
				}
			}
			
			AdConfigs configs = new AdConfigs();
			// A JSON error partway through keeps the rations parsed before it; a missing ration
			// array or time leaves the list empty.
			try {
				JSONArray ration = fullscreen.getJSONArray("ration");
				configs.time = fullscreen.getInt("time");
				for (int i = 0; i < ration.length(); i++) {
					JSONObject entry = ration.getJSONObject(i);
					AdConfig adConfig = new AdConfig(entry.getJSONObject("ad"));
					adConfig.priority = entry.getInt("priority");
					if (adConfig.extras.containsKey("targetPackage")) {
						String targetPackage = adConfig.extras.get("targetPackage");
						if (packages.contains(targetPackage)) {
							String.format("Skip %s:%s because target %s exists.",
									adConfig.name, adConfig.className, targetPackage);
						} else {
							configs.rations.add(adConfig);
						}
					} else {
						configs.rations.add(adConfig);
					}
				}
			} catch (JSONException e) {
			}
			
			// An empty result keeps the previous config for the coming cycle.
			if (configs.rations.size() > 0) {
				config = configs;
			}
			
		} catch (Exception e) {
		}
		
		// Wakes every thread waiting in LoadTask's tryAcquire, one permit each. A second delivery
		// before the woken thread leaves the queue leaves a permit, which LoadTask drains.
		loadSemaphore.release(loadSemaphore.getQueueLength());
	}
	
	private final class LoadTask implements Runnable {
		
		@Override
		public final void run() {
			Activity activity = activityRef.get();
			Context context = contextRef.get();
			// Without a context there is no config request and no wait, and the current config is
			// used as is.
			if (context != null) {
				// Waits for the config this cycle requests, not one delivered before.
				loadSemaphore.drainPermits();
				AdCore.init(context);
				try {
				    // The result is not checked; after 20 seconds without a config the cycle goes
				    // on with whatever config is current.
				    loadSemaphore.tryAcquire(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				    e.printStackTrace();
				    // Restores the interrupt flag that the exception cleared; loading still
				    // proceeds.
				    Thread.currentThread().interrupt();
				}
			}
			
			// The cycle keeps the config it loads, whatever arrives later.
			AdConfigs config = FullscreenAdManager.this.config;
			if (config != null) {
				for (AdConfig ration : config.rations) {
					try {
						// A null adapter becomes an exception so the same catch skips that ration;
						// any Throwable from prepare or load also skips only that ration.
						AdAdapter adapter = AdAdapter.create(activity, ration);
						if (adapter == null) {
							throw new Exception("Invalid adapter");
						}
						AdHelper.prepare(activity, ration);
						adapter.load();
						// Assigned only after load() returns without throwing; a ration left without an
						// adapter counts as not loaded.
						ration.adapter = adapter;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			
			scheduler.schedule(new PollTask(config), 1, TimeUnit.SECONDS);
		}
	}
	
	// 等待广告加载完成或超时，然后在最高优先级中按权重随机展示一个
	private final class PollTask implements Runnable {
		
		private final AdConfigs config;
		
		PollTask(AdConfigs config) {
			this.config = config;
		}
		
		@Override
		public final void run() {
			long now = System.currentTimeMillis();
			long elapsed = now - startTime;
			
			boolean allLoaded = true;
			// An empty ration list counts as all loaded, which ends the cycle at once with nothing
			// shown.
			for (AdConfig ration : config.rations) {
				if (ration.adapter == null || !ration.adapter.loaded) {
					allLoaded = false;
					break;
				}
			}
			
			// config.time is in seconds; with time 30, polling goes on until 30000 ms after start
			// unless every adapter loads first.
			if (!allLoaded && elapsed < config.time * 1000) {
				scheduler.schedule(new PollTask(config), 1, TimeUnit.SECONDS);
				return;
			}

			// Starting at -1 means only loaded rations with priority 0 or more can be shown; the
			// weight sum restarts whenever a higher priority appears.
			int priority = -1;
			int weightSum = 0;
			for (AdConfig ration : config.rations) {
				if (ration.adapter != null && ration.adapter.loaded) {
					if (ration.priority > priority) {
						priority = ration.priority;
						weightSum = ration.weight;
					} else if (ration.priority == priority) {
						weightSum += ration.weight;
					}
				}
			}
			
			if (priority == -1) {
				AdCore.register(FullscreenAdManager.this, FullscreenAdManager.this, FullscreenAdManager.this);
				loading.set(false);
				return;
			}
			
			// If the top tier's weights sum to zero, each of its rations gets weight 1, which also
			// changes the stored AdConfig objects.
			if (weightSum == 0) {
				for (AdConfig ration : config.rations) {
					if (ration.adapter != null && ration.adapter.loaded && ration.priority == priority) {
						ration.weight = 1;
						weightSum += ration.weight;
					}
				}
			}
			
			// Top-tier weights 3 and 1 give weightSum 4; a draw of 0 to 2 selects the first, while
			// 3 drops to 0 after subtracting 3 and selects the second.
			int draw = new Random().nextInt(weightSum);
			AdConfig selected = null;
			for (AdConfig ration : config.rations) {
				if (ration.adapter == null || !ration.adapter.loaded) {
					continue;
				} else if (ration.priority != priority) {
					continue;
				}
				
				if (draw < ration.weight) {
					selected = ration;
					break;
				} else {
					draw -= ration.weight;
				}
			}
			
			if (selected != null) {
				selected.adapter.show();
			}
			
			// Registering again and clearing loading lets the next start call begin a new cycle.
			AdCore.register(FullscreenAdManager.this, FullscreenAdManager.this, FullscreenAdManager.this);
			loading.set(false);
		}
	}
}
