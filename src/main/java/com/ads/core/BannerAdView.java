/*
 * Custom RelativeLayout that shows a rotating sequence of ads for one AdType and reports
 * impressions, clicks and closes. Selection work runs on a one-thread scheduler. LoadAdTask
 * creates the AdLoader, waits for its config and takes a rotation off the loader's queue to pick
 * nextRation; RotateTask makes the same pick without waiting first. Both post HandleAdapterTask to
 * the view's handler, which builds an AdAdapter for nextRation and, on failure, calls
 * advanceRation to try the next ration. ShowAdTask places the ad container, adds a close button
 * for non-center positions and promotes nextRation to activeRation.
 */
package com.ads.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ads.core.adapter.AdAdapter;
import com.ads.core.model.AdConfig;
import com.ads.core.model.AdConfigs;
import com.ads.core.model.AdTracker;
import com.ads.common.AdCore;
import com.ads.common.AdHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BannerAdView extends RelativeLayout {
    /**
     * Chooses which array of the received config the loader reads, and which base sizes measuring
     * uses.
     */
    public enum AdType {
        Banner,
        Rect
    }

    /**
     * Integer positions 1 to 5; any position other than center gets a close button, and left or
     * right widens the measured width by 30 dp to make room for it.
     */
    public static final class AdPosition {
        public static final int center = 1;
        public static final int left = 2;
        public static final int right = 3;
        public static final int top = 4;
        public static final int bottom = 5;

        private static final int[] allValues = {center, left, right, top, bottom};
        public static int[] values() {
            return allValues.clone();
        }

        protected AdPosition() {}
    }

    // Shared empty ration
    private static AdConfig emptyRation = new AdConfig(null);

    public AdType type = AdType.Banner;
    public int position = AdPosition.center;
    public WeakReference<Activity> activityRef;
    public WeakReference<RelativeLayout> layoutRef;
    /**
     * Bound to the looper of the thread that constructs the view; adapter and UI work reaches that
     * thread through it, while selection runs on the scheduler thread.
     */
    public final Handler handler = new Handler();
    /**
     * One worker thread, so load, rotate and report tasks run one at a time. The thread ends after
     * a second with no task queued, as when the view is gone, and the next task starts a new one.
     */
    public final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    {
        scheduler.setKeepAliveTime(1, TimeUnit.SECONDS);
        scheduler.allowCoreThreadTimeOut(true);
    }
    /**
     * Holds the most recently stored load or rotate task, so the close button can cancel it before
     * scheduling its own rotate.
     */
    public ScheduledFuture<?> rotateFuture;

    // Label for the ad view defined by consumer.
    String label = "LabelNotSet";
    CloseButtonView closeButton;

    // Data member for specific ration adapter.
    private AdAdapter currentAdapter;
    private AdAdapter previousAdapter;
   
    public AdTracker tracker;
   
    // Data members for ration rotation
    public AdLoader loader;
    public AdListener adInterface;
    /**
     * nextRation is the ration handed to the next adapter; activeRation is the one ShowAdTask last
     * placed, and it names the ration in click, close and impression reports.
     */
    public AdConfig nextRation, activeRation;
    public AdConfigs rotation;

    /**
     * needsReload false means a task stopped while the window was hidden, and a later visible
     * change must restart the chain; true means a chain is pending or running.
     */
    private boolean windowVisible, needsReload;

    // CPM data
    double cpm = 0.0;
    /**
     * Refreshed each time a close button is shown; notifyAdFailed sets 2.0, a value Math.random
     * never returns.
     */
    double random = Math.random();
    /**
     * -1 until an adapter load is timed; clicking close resets it to -1.
     */
    long loadTime = -1;
    /**
     * Upper bound in milliseconds used by setLoadTime.
     */
    private long loadTimeout = 500;
    private float density;
    /**
     * Starts at 0, so the first scheduleNextRotate runs without delay.
     */
    private long lastRotateTime = 0;

    // Android lifetime cycle
    public BannerAdView(Activity activity, AdType type, String label) {
        super(activity);
        this.label = label;
        initialize(activity, type, AdPosition.center);
    }

    public BannerAdView(Activity activity, AdType type, String label, int position) {
        super(activity);
        this.label = label;
        initialize(activity, type, position);
    }

    public final String getLogTag() {
        return "Nimbo/Tools/"+ label;
    }

    /**
     * Returns 0 once the activity is collected; otherwise 728 dp on tablets or 320 dp on phones,
     * in pixels, e.g. 320 at density 2.0 gives 640.
     */
    public final int getAdWidth() {
        Activity activity = activityRef.get();
        if (activity == null) return 0;
        int width = AdUtils.isTabletScreen(activity)? 728: 320;
        return (int) (width * AdUtils.getDensity(activity));
    }

    /**
     * Rect uses 250 dp on any screen; Banner uses 50 dp, or 90 dp on tablets, e.g. a tablet banner
     * at density 1.5 gives 135 px.
     */
    public final int getAdHeight() {
        Activity activity = activityRef.get();
        if (activity == null) return 0;
        double base = 50;
        switch(type) {
            case Rect:
                base = 250;
                break;

            default:
                if(AdUtils.isTabletScreen(activity)) {
                    base = 90;
                }
                break;
        }

        return (int) (base * AdUtils.getDensity(activity));
    }
    /**
     * Sets needsReload true before scheduling the first LoadAdTask, so a visibility change cannot
     * start a second chain alongside it.
     */
    private void initialize(Activity activity, AdType type, int position) {
        activityRef = new WeakReference<Activity>(activity);
        layoutRef = new WeakReference<RelativeLayout>(this);
        this.type = type;
        this.position = position;
        windowVisible = true;
        needsReload = true;

        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        loadTimeout = 500;

        rotateFuture = scheduler.schedule(new LoadAdTask(this), 0, TimeUnit.SECONDS);
    }

    /**
     * Limits the view to the ad size or the parent size, whichever is smaller, as AT_MOST specs.
     * Example: a phone banner at the right with density 2 asks for (320 + 30) × 2 = 700 px, and a
     * 600 px parent caps it to 600.
     */
    @Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        Context context = getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int baseWidth;
        switch (type) {
            case Rect:
                baseWidth = 300;
                break;

            default:
                baseWidth = AdUtils.isTabletScreen(context) ? 728 : 320;
                break;
        }

        // Leave room for the close button beside the ad
        switch (position) {
            case AdPosition.left:
            case AdPosition.right:
                baseWidth += 30;
                break;

            default:
                break;
        }

        int baseHeight;
        switch (type) {
            case Rect:
                baseHeight = 250;
                break;

            default:
                baseHeight = AdUtils.isTabletScreen(context) ? 90 : 50;
                break;
        }

        int width = Math.min((int) (baseWidth * metrics.density), parentWidth);
        int height = Math.min((int) (baseHeight * metrics.density), parentHeight);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Restarts the chain only if a task stopped while the window was hidden. With no rations
     * queued it schedules a RotateTask under the 5-second spacing; otherwise it schedules a
     * LoadAdTask right away.
     */
    @Override
	protected final void onWindowVisibilityChanged(int visibility) {
        if (visibility == VISIBLE) {
            windowVisible = true;
            if (!needsReload) {
                needsReload = true;
                if (!loader.hasRations()) {
                    scheduleNextRotate();
                } else {
                    rotateFuture = scheduler.schedule(new LoadAdTask(this), 0, TimeUnit.SECONDS);
                }
            }
        } else {
            windowVisible = false;
        }
    }

    /**
     * Holds the view weakly, so a queued task does not keep a discarded view alive; it does
     * nothing once the view or activity is collected.
     */
    private static final class LoadAdTask implements Runnable {
        private WeakReference<BannerAdView> ownerRef;

        public LoadAdTask(BannerAdView owner) {
            ownerRef = new WeakReference<BannerAdView>(owner);
        }

        @Override
        public final void run() {
            BannerAdView owner = ownerRef.get();
            if (owner == null) return;

            Activity activity = owner.activityRef.get();
            if (activity == null) return;

            // Created lazily with the application context, so the loader does not hold the
            // activity.
            if (owner.loader == null) owner.loader = new AdLoader(new WeakReference<Context>(activity.getApplicationContext()), owner.type);
            if (!owner.windowVisible) {
                owner.needsReload = false;
                return; // Non-visible, don't schedule further loads
            }

            // Blocks the scheduler thread for up to 60 seconds, which is why this runs off the
            // main thread.
            owner.loader.awaitLoad();
            owner.loader.logRations();

            // With nothing parsed, the whole task runs again in 30 seconds.
            if (!owner.loader.hasRations()) {
                owner.scheduler.schedule(this, 30, TimeUnit.SECONDS);
                return;
            }

            // Checks visibility again, because the wait above can last up to a minute.
            if (!owner.windowVisible) {
                owner.needsReload = false;
                return;
            }
            
            owner.getLogTag();
            owner.loader.logRations();
            owner.logState();

            // Takes rotations off the front of the loader's queue until one yields a ration,
            // dropping those that yield null. When the queue runs out, it requests another load
            // and schedules a rotate instead of posting an adapter.
            if (owner.nextRation == null) {
                do {
                    owner.rotation = !owner.loader.hasRations()? null: owner.loader.rotations.remove(0);
                    if (owner.rotation == null) {
                        owner.loader.awaitLoad();
                        owner.loader.logRations();
                        owner.scheduleNextRotate();
                        return;
                    }
                    owner.nextRation = owner.rotation.getNextRation(activity);
                } while (owner.nextRation == null);
            }

            owner.logState();

            // Adapter creation touches views, so it goes to the handler's thread.
            owner.handler.post(new HandleAdapterTask(owner));
        }
    }

    private static final class HandleAdapterTask implements Runnable {
        private WeakReference<BannerAdView> ownerRef;

        public HandleAdapterTask(BannerAdView owner) {
            ownerRef = new WeakReference<BannerAdView>(owner);
        }

        @Override
        public final void run() {
            BannerAdView owner = ownerRef.get();
            if (owner == null) return;

            // With no ration chosen, the task only schedules another rotate.
            if (owner.nextRation == null) {
                owner.getLogTag();
                owner.scheduleNextRotate();
                return;
            }

            try {
                // Get reference of previous adapter to release resource later
                if(owner.previousAdapter != null)
                    owner.previousAdapter.release();

                owner.previousAdapter = owner.currentAdapter;
                long before = System.currentTimeMillis();
                // A null adapter is treated like a thrown error and reaches advanceRation in the
                // catch.
                AdAdapter adapter = AdAdapter.create(owner, owner.nextRation);
                if (adapter != null) {
                    owner.getLogTag();
                    adapter.handle();
                    owner.currentAdapter = adapter;
                    long after = System.currentTimeMillis();
                    owner.getLogTag();
                    // The time covers both creating and handling the adapter.
                    owner.setLoadTime(after-before);
                }
                else {
                    throw new Exception("Invalid adapter");
                }
            } catch (Throwable e) {
                owner.getLogTag();
                // The current adapter was not replaced, so it stays shown and is not released next.
                owner.previousAdapter = null;
                // advanceRation posts a fresh HandleAdapterTask, so failing rations are tried in
                // order until the rotation's list runs out.
                owner.advanceRation();
            }
        }
    }

    /**
     * Overwrites only while the stored time is at most 500 ms. For example, -1 becomes 120, then
     * 800, and later loads leave 800 in place until a close resets it to -1.
     */
    private void setLoadTime(long millis) {
        if (loadTime <= loadTimeout)
            loadTime = millis;
    }

    /**
     * Keeps calls at least 5 seconds apart: a call 2 seconds after the last waits 3000 ms, and one
     * 7 seconds after runs at once. The stamp is the call time, not the run time.
     */
    public final void scheduleNextRotate() {
        long now = System.currentTimeMillis();
        long duration = now - lastRotateTime;
        long delay = duration <= 5000? Math.max(0, 5000 - duration): 0;
        lastRotateTime = now;
        rotateFuture = scheduler.schedule(new RotateTask(this), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Needs a non-null rotation; its time field is in seconds.
     */
    public final void scheduleRotateAd() {
        
        getLogTag();
        
        rotateFuture = scheduler.schedule(new RotateTask(this), rotation.time, TimeUnit.SECONDS);
    }

    /**
     * Repeats LoadAdTask's ration pick without waiting for config first, so the loader must
     * already exist.
     */
    public static final class RotateTask implements Runnable {
        private WeakReference<BannerAdView> ownerRef;

        public RotateTask(BannerAdView owner) {
            ownerRef = new WeakReference<BannerAdView>(owner);
        }

        @Override
        public final void run() {
            BannerAdView owner = ownerRef.get();
            if (owner == null) return;

            if (!owner.windowVisible) {
                owner.needsReload = false;
                return;
            }

            Activity activity = owner.activityRef.get();

            owner.getLogTag();
            owner.loader.logRations();
            owner.logState();

            if (owner.nextRation == null) {
                do {
                    owner.rotation = !owner.loader.hasRations()? null: owner.loader.rotations.remove(0);
                    if (owner.rotation == null) {
                        owner.loader.awaitLoad();
                        owner.loader.logRations();
                        owner.scheduleNextRotate();
                        return;
                    }
                    owner.nextRation = owner.rotation.getNextRation(activity);
                } while (owner.nextRation == null);
            }

            owner.logState();

            owner.handler.post(new HandleAdapterTask(owner));
        }
    }

    /**
     * Converts the rotation time from seconds to milliseconds, e.g. 30 becomes 30000, and does
     * nothing without a context or rotation.
     */
    public final void delayRotation() {
        Context context = activityRef.get();
        if (context != null && rotation != null) {            
            int duration = rotation.time * 1000;
            
            AdHelper.scheduleRotate(context, duration);
        }
    }

    /**
     * Steps to the next ration in the current rotation. With three rations and position 1, it
     * moves to 2 and sends the third ration to AdHelper; from position 2 it passes the end and
     * sets emptyRation. A call while emptyRation is set clears both fields, so the posted task
     * schedules a rotate.
     */
    public final void advanceRation() {
    	Context context = activityRef.get();
        logState();

        if (nextRation == emptyRation) {
            nextRation = null;
            rotation = null;
        } else {
            rotation.position++;
            AdConfig newRation = null;
            if (rotation.position < rotation.rations.size()) {
                newRation = rotation.rations.get(rotation.position);
                AdHelper.sendRation(context, newRation);
            }
            nextRation = newRation;
            if (nextRation == null) nextRation = emptyRation;
        }

        logState();

        handler.post(new HandleAdapterTask(this));
    }

    /**
     * Holds the container strongly and the view weakly; the layout work is skipped once the layout
     * is collected, but the listener is still told.
     */
    public static final class ShowAdTask implements Runnable {
        private WeakReference<BannerAdView> ownerRef;
        private ViewGroup container;

        public ShowAdTask(BannerAdView owner, ViewGroup container) {
            ownerRef = new WeakReference<BannerAdView>(owner);
            this.container = container;
        }

        @Override
        public final void run() {
            final BannerAdView owner = ownerRef.get();
            if (owner == null) return;

            final RelativeLayout layout = owner.layoutRef.get();
            if (layout != null) {
                // Clears the previous ad and its close button.
                layout.removeAllViews();

                int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int height = RelativeLayout.LayoutParams.WRAP_CONTENT;

                // A container that has not been laid out yet reports width 0, so it gets the
                // computed ad size instead of wrap_content.
                if (container.getWidth() == 0) {
                    width = owner.getAdWidth();
                    height = owner.getAdHeight();
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

                // Alignment for container
                switch (owner.position) {
                    case AdPosition.left:
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;

                    case AdPosition.right:
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;

                    default:
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        break;
                }


                // The fixed id lets the close button's layout rules refer to the container.
                container.setId(2146303725);
                layout.addView(container, lp);

                final Context context = owner.activityRef.get();
                if (context == null || owner.position == AdPosition.center) {
                    // Skip close button
                } else {
                     if (owner.nextRation != null) {
                        owner.cpm = owner.nextRation.cpm;
                    } else {
                        owner.cpm = 0.0;
                    }

                    owner.random = Math.random();

                    // Top and bottom use TABLET mode whatever the screen; left and right use
                    // PHONE.
                    int layoutMode = CloseButtonView.LayoutMode.PHONE;

                    switch (owner.position) {
                        case AdPosition.top:
                        case AdPosition.bottom:
                            layoutMode = CloseButtonView.LayoutMode.TABLET;
                            break;

                        default:
                            break;
                    }

                    owner.closeButton = new CloseButtonView(context, layoutMode);
                    owner.closeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Cancels the pending rotate without interrupting it, then schedules
                            // one after the ration's closeSeconds if positive, or else the
                            // config's reload seconds. For example, closeSeconds 60 gives 60
                            // seconds, and 0 falls back to 300 when the config sets no reload.
                            owner.rotateFuture.cancel(false);
                            owner.loadTime = -1;

                            int interval = owner.loader.getReloadSeconds();
                            if (owner.activeRation != null && owner.activeRation.closeSeconds > 0)
                                interval = owner.activeRation.closeSeconds;

                            owner.rotateFuture = owner.scheduler.schedule(new RotateTask(owner), interval, TimeUnit.SECONDS);

                            owner.getLogTag();

                            RelativeLayout layout = owner.layoutRef.get();
                            if (layout != null) {
                                // Remove close button and banner view.
                                layout.removeAllViews();
                            }

                            if(owner.activeRation != null) {
                                ReportEventTask reportTask =
                                        new ReportEventTask(owner.activityRef, "NimboAdClose", owner.activeRation.name, owner.label);
                                owner.scheduler.schedule(reportTask, 0, TimeUnit.SECONDS);
                            }
                        }
                    });

                    // Alignment for close button
                    RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );

                    switch (owner.position) {
                        case AdPosition.top:
                            clp.addRule(RelativeLayout.ALIGN_LEFT, container.getId());
                            break;

                        case AdPosition.bottom:
                            clp.addRule(RelativeLayout.ALIGN_RIGHT, container.getId());
                            break;

                        case AdPosition.left:
                            clp.addRule(RelativeLayout.LEFT_OF, container.getId());
                            break;
                        case AdPosition.right:
                            clp.addRule(RelativeLayout.RIGHT_OF, container.getId());
                            break;

                        default:
                            break;
                    }

                    clp.addRule(RelativeLayout.CENTER_VERTICAL, container.getId());
                    layout.addView(owner.closeButton, clp);
                }

                owner.getLogTag();
                owner.logState();
                // Promotes the placed ration and preselects the following one from the same
                // rotation, so the next HandleAdapterTask has it ready.
                owner.activeRation = owner.nextRation;

                if(owner.rotation != null) {
                    owner.nextRation = owner.rotation.getNextRation(context);
                } else {
                    owner.nextRation = null;
                }

                if(owner.activeRation != null) {
                    // Reports run on the scheduler thread, queued behind any load or rotate task.
                    ReportEventTask reportTask =
                            new ReportEventTask(owner.activityRef, "NimboAdImpression", owner.activeRation.name, owner.label);
                    owner.scheduler.schedule(reportTask, 0, TimeUnit.SECONDS);
                }

                owner.logState();
            }

            if (owner.listener != null) {
                owner.listener.onAdLoaded();
            }
        }
    }

    private static final class ReportEventTask implements Runnable {
       
        private String eventName;
        private String rationName;
        private String label;
        private WeakReference<Activity> activityRef;
       
        public ReportEventTask(WeakReference<Activity> activityRef, String eventName, String rationName, String label) {
        	this.activityRef = activityRef;
        	this.eventName = eventName;
            this.rationName = rationName;
            this.label = label;
        }

        @Override
        public final void run() {
        	activityRef.get();
        }
    }

    // BannerAdView events
    @Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean adClicked = true;
        if (closeButton != null && indexOfChild(closeButton) != -1) {
            Rect rect = new Rect();
            closeButton.getHitRect(rect);
            if (rect.contains((int)ev.getX(), (int)ev.getY())) {
                adClicked = false;
            }
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	
                getLogTag();
                if (activeRation != null && adClicked) {
                	if(activeRation != null) {
                		ReportEventTask reportTask =
    	                    new ReportEventTask(activityRef, "NimboAdClick", activeRation.name, label);
    	                scheduler.schedule(reportTask, 0, TimeUnit.SECONDS);
                	}
                }
                break;

            case MotionEvent.ACTION_UP:
            	

                getLogTag();
                if (activeRation != null && adClicked) {
                	if(activeRation != null) {
                		ReportEventTask reportTask =
    	                    new ReportEventTask(activityRef, "NimboAdClickUp", activeRation.name, label);
    	                scheduler.schedule(reportTask, 0, TimeUnit.SECONDS);
                	}
                }
                break;

            default:
        }
        return false;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }

    // Interface & listeners
    public static interface AdListener { }

    /**
     * Told when an ad is placed and when notifyAdFailed is called; the listener may be null.
     */
    public static interface AdEventListener {
        public void onAdFailed();
        public void onAdLoaded();
    }

    public final void setAdInterface(AdListener adInterface) {
        this.adInterface = adInterface;
    }

    public final void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    public final AdEventListener getAdEventListener() {
        return listener;
    }


    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    private AdEventListener listener = null;

    /**
     * Sets random above Math.random's range before telling the listener, if one is set.
     */
    public final void notifyAdFailed() {
        random = 2.0;

        if (listener != null)
            listener.onAdFailed();
    }

    final void logState() {
        if (AdCore.debug) {
            getLogTag();
            getLogTag();
            getLogTag();
            getLogTag();
            getLogTag();
        }
    }
}
