/*
 * Builds the named buttons and the DPad, then routes each pointer of a multitouch MotionEvent
 * through the controls list. A pointer stays with the control that claimed it while it remains on
 * that control or the control is latched. Otherwise it goes to the first claimable control under
 * it, which then queues its key down. Controls record ownership in pointerId, with -1 meaning
 * free, and resetKeys and applyClaimMode reset ownership and claimability across the list.
 */
package com.renvalin.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the touch controls and the DPad, routes multitouch events to them and
 * tracks which pointer each control has claimed.
 */
public final class ControlManager {
	
	/**
	 * Order matters here: both passes in dispatchTouch stop at the first match, so an earlier
	 * control wins where hits overlap.
	 */
	public ArrayList<TouchControl> controls; 
	
	boolean locked = false;
	float scale = 1.0f;
	
	public TouchControl primaryButton;
	public TouchControl secondaryButton;
	public TouchControl fireButton;
	public TouchControl jumpButton;
	public TouchControl menuButton;
	public TouchControl specialButtonA;
	public TouchControl specialButtonB;
	public DPad dpad;
	
	public TouchControl tertiaryButton;
	public TouchControl quaternaryButton;
	
	boolean needsRefresh = false;

	public boolean listening = false;
	
	int tickCount = 0;
	
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	public interface Listener {
		public void onEvent();
	}

	private int pendingCount = 0;
	
	public Listener listener = null;
	
	public CopyOnWriteArraySet<KeyEvent> pendingKeyEvents = new CopyOnWriteArraySet<KeyEvent>();
	
	public ControlManager(Context context) {
		controls = new ArrayList<TouchControl>();
		
		prefs = context.getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
    	prefsEditor = prefs.edit();
		
		primaryButton = new TouchControl(context);
		secondaryButton = new TouchControl(context);
		fireButton = new TouchControl(context);
		tertiaryButton = new TouchControl(context);
		quaternaryButton = new TouchControl(context);
		jumpButton = new TouchControl(context);
		menuButton = new TouchControl(context);
		specialButtonA = new TouchControl(context);
		// One-shot with no keys: takeKeyIndex yields keyIndex once until a release clears
		// consumed, and pressKey and releaseKey queue nothing.
		specialButtonA.oneShot = true;
		specialButtonA.sendsKeys = false;
		specialButtonB = new TouchControl(context);
		specialButtonB.oneShot = true;
		specialButtonB.sendsKeys = false;
		dpad = new DPad(context);
		
	}
	
	/**
	 * Clears ownership directly rather than through reset, so no key-up is queued for controls
	 * that were held; it then restores the default flags, A to G off and menu, pause and H to K
	 * on.
	 */
	final public void resetKeys() {
		for (int i=0; i<controls.size(); i++) {
			controls.get(i).pointerId = -1;
		}
		
		ControlState.buttonAEnabled = false;
		ControlState.buttonBEnabled = false;
		ControlState.buttonEEnabled = false;
		ControlState.buttonCEnabled = false;
		ControlState.buttonDEnabled = false;
		ControlState.buttonFEnabled = false;
		ControlState.buttonGEnabled = false;
		
		ControlState.menuEnabled = true;
		ControlState.pauseEnabled = true;
		ControlState.buttonHEnabled = true;
		ControlState.buttonIEnabled = true;
		ControlState.buttonJEnabled = true;
		ControlState.buttonKEnabled = true;
	}
	
	public final boolean dispatchTouch(MotionEvent event) {
		
		boolean ate = false;
		
		int actionPointerCount = event.getPointerCount();

		for(int i=0; i<actionPointerCount; i++) {

			int pointerId = event.getPointerId(i);
			// getAction is the raw value with the pointer-index bits, and it is the same for every
			// pointer in this loop; isReleaseEvent depends on that encoding.
			int action = event.getAction();
			int x = (int)event.getX(i);
			int y = (int)event.getY(i);

			// track if the event hit a currently tracked button
			boolean hit = false;
			// ignore touches at x <= 0
			if (x>0) {
				for (int j=0; j<controls.size(); j++) {
					TouchControl control = controls.get(j);
					boolean buttonHit = control.hitTest(x, y);

					if (control.pointerId==pointerId) {
						
						ate = true;

						// A finger sliding off an unlatched control frees it and queues its
						// key-up; hit stays false, so the pass below can hand the same finger to
						// another control under it.
						if (buttonHit || control.latched) {
							// the control tracking this pointer was hit (or is latched): forward the event to it
							hit = true;
							
							control.onTouch(action, x, y, event);
						} else {
							// the finger has moved off the control, so unclaim it
							control.reset();
						}
						
						break;
					}
				}
				if (!hit) {
					// no tracking control handled this pointer, so let the first claimable control under it claim it
					for (int j=0; j<controls.size(); j++) {
						TouchControl control = controls.get(j);
						boolean buttonHit = control.hitTest(x, y);
						if (buttonHit && control.claimable) {
							control.pointerId = pointerId;
							// onTouch runs before pressKey so that a DPad has its direction set
							// from this position when pressKey picks the key.
							control.onTouch(action, x, y, event);
							control.pressKey();
							ate = true;
							break;
						}
					}
				}
			}
		}
		return ate;
	}
	
	/**
	 * Sets claimable on every listed control except specialButtonB, whose flag is left alone; with
	 * the default MODE_CLAIM_NONE this makes the rest unclaimable, so dispatchTouch then only
	 * serves pointers that are already owned.
	 */
	final public void applyClaimMode() {
		if (claimMode==MODE_CLAIM_ALL) {
			for (int j=0; j<controls.size(); j++) {
				TouchControl control = controls.get(j);
				if (control!=specialButtonB) {
					control.claimable = true;	
				}
			}
		} else if (claimMode==MODE_CLAIM_NONE) {
			for (int j=0; j<controls.size(); j++) {
				TouchControl control = controls.get(j);
				if (control!=specialButtonB) {
					control.claimable = false;
				}
			}
		}
	}
	
	final public int MODE_CLAIM_ALL = 0;
	final public int MODE_CLAIM_NONE = 1;
	
	int claimMode = MODE_CLAIM_NONE;
	
	
}
