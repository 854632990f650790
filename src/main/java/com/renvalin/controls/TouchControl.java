package com.renvalin.controls;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A screen control that tracks one pointer at a time, queues key events for it and draws a normal
 * or pressed sprite.
 */
public class TouchControl {
	
	// pointer id the control is tracking
	protected int pointerId = -1;
	// position and radius of the control
	protected Point position;
	protected int radius;
	protected Sprite normalSprite;
	protected Sprite pressedSprite;
	/**
	 * When true, ControlManager keeps forwarding the tracked pointer to this control even after it
	 * moves outside the hit area.
	 */
	public boolean latched = false;
	public boolean rectHit = false;
	public boolean sendsKeys = true;
	
	boolean drawable = true;
	int widthOverride = 0;
	int heightOverride = 0;
	
	/**
	 * Only claimable controls can take a new pointer in ControlManager.dispatchTouch.
	 * applyClaimMode rewrites this flag.
	 */
	boolean claimable = true;
	boolean oneShot = false;
	private boolean consumed = false;
	
	protected int keyIndex;
	protected KeyEvent pendingEvent = null;
	
	protected Context context;
	public TouchControl(Context context) {
		this.context = context;
	}
	
	
	
	public final void setSprites(String normalUri, String pressedUri, int keyIdx) {
		// load bitmaps	
		normalSprite = new Sprite(normalUri, Display.loadBitmap(normalUri));
		pressedSprite = new Sprite(pressedUri, Display.loadBitmap(pressedUri));				
		keyIndex = keyIdx;
	}
	
	
	
	/**
	 * A one-shot control yields keyIndex once, then 0 until a release in onTouch clears consumed.
	 * Other controls yield keyIndex every time.
	 */
	public int takeKeyIndex() {
		int ki = 0;
		
		if (!oneShot) {
			ki = keyIndex;
		} else if (consumed==false) {
			consumed = true;
			ki = keyIndex;
		}
		
		return ki;
	}
	
	public void pressKey() {
		if (sendsKeys) {
			int keyCode = ControlState.keyCodeAt(keyIndex);
			pendingEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);		
		}
	}
	
		
	public void releaseKey() {
		if (sendsKeys) {
			int keyCode = ControlState.keyCodeAt(keyIndex);
			pendingEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
		}
	}
	
	
	/**
	 * Returns a new copy of the pending event, or null. A DOWN stays pending and is returned on
	 * every poll. An UP is returned once and then cleared.
	 */
	public final KeyEvent pollEvent() {
		KeyEvent ke = null;
		if (pendingEvent!=null) {
			// return an event based on the pending event
			ke = new KeyEvent(pendingEvent.getAction(), pendingEvent.getKeyCode());
			
			if (ke.getAction() == KeyEvent.ACTION_UP) {
				pendingEvent = null;
			}
		}
		return ke;
	}
	
	public void releaseSprites(GL10 gl) {
		if (normalSprite!=null) {
			normalSprite.release(gl);
		}
		if (pressedSprite!=null) {
			pressedSprite.release(gl);
		}
		normalSprite = null;
		pressedSprite = null;
	}
	
	public void draw(GL10 gl) {
		
		GL11 gl11 = (GL11)gl;
		
		int screenWidth = Display.screenWidth;
		int screenHeight = Display.screenHeight;
		
		// Overrides are full extents, so they are halved to match radius, which is a half-extent.
		int w = radius;
		int h = radius;
		
		if (this.widthOverride!=0) {
			w = this.widthOverride/2;
		}
		if (this.heightOverride!=0) {
			h = this.heightOverride/2;
		}
		
		// Converts top-left, y-down screen coordinates to centre-origin, y-up ones. Example: an
		// 800x480 screen, position (100,400) and radius 40 give x -340, y -200, size 80x80.
		if (pointerId != -1) {
			if (pressedSprite!=null) {
				pressedSprite.draw(gl11, position.x-w-screenWidth/2, -(position.y+h-screenHeight/2), w*2, h*2);
			}
		} else {
			if (normalSprite!=null) {
				normalSprite.draw(gl11, position.x-w-screenWidth/2, -(position.y+h-screenHeight/2), w*2, h*2);
			}
		}
	}
	
	public final boolean isPressed() {
		return pointerId >= 0;
	}
	
	public final void setPosition(Point position, int radius) {
		this.position = position;
		this.radius = radius;
	}
	
	// returns true if the point is in the controls hittable area
	public boolean hitTest(int x, int y) {
		boolean hit = true;
		if (rectHit) {
			// 100 dp in pixels, so at 240 dpi this is 150 px. The rectangle spans radius either
			// side horizontally and this width either side vertically, with strict edges.
			int triggerBarWidth = (int)(100.0f * Display.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
			// hit if on trigger bar
			if (!(position.x-radius <x && position.x+radius>x && Math.abs(y-position.y)<triggerBarWidth)) {
				hit = false;
			}
		} else {
			// round hit only
			double d = Geometry.distance(position.x, position.y, x, y);
			if (d > radius) {
				hit = false;
			}
		}
		return hit;
	}
	
	// unclaim the control
	public final void reset() {
		pointerId = -1;
		// Queues an ACTION_UP for the key only when sendsKeys is set.
		releaseKey();
	}
	
	// releases the control on a matching release event; never consumes the event
	public boolean onTouch(int action, int x, int y, MotionEvent event) {
		
		if (isReleaseEvent(action, event)) {
			pointerId = -1;
			// Re-arms a one-shot control for the next press.
			consumed = false;
			releaseKey();			
		}
		
		return false;
	}
	
	// true if the action releases the pointer this control is tracking
	public final boolean isReleaseEvent(int action, MotionEvent event) {
		int activePointerId = pointerId;
		
		// The action is matched as the raw value, pointer-index bits included: the n-th pointer's UP
		// releases the control tracking pointer n-1. Any UP with at most one pointer left releases
		// the control, whatever pointer it tracks.
		return (( (action==MotionEvent.ACTION_UP) && activePointerId==0) ||	((action==MotionEvent.ACTION_POINTER_UP) && activePointerId==0) ||	((action==MotionEvent.ACTION_POINTER_1_UP) && activePointerId==0) || 	((action==MotionEvent.ACTION_POINTER_2_UP) && activePointerId==1) || 	((action==MotionEvent.ACTION_POINTER_3_UP) && activePointerId==2) || 	((action==MotionEvent.ACTION_POINTER_UP || action==MotionEvent.ACTION_UP) && event.getPointerCount()<=1));
	}
	
}
