/*
 * A four-way pad that maps a touch position to a direction relative to center and size. When
 * ControlManager claims it, it queues a key-down for that direction's key, and when the tracked
 * pointer is released it queues a key-up for the same key. ControlState.layoutMode picks which
 * bands onTouch tests and which cells draw: all four, left/right only, or up/down only. Each cell
 * draws the active or idle base sprite first and then its arrow overlay.
 */
package com.renvalin.controls;

import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class DPad extends TouchControl {
	
	Sprite rightSprite;
	Sprite upSprite;
	Sprite leftSprite;
	Sprite downSprite;
	Sprite idleSprite;
	Sprite activeSprite;

	public static final class Direction {
		public static final int NONE= 1;
		public static final int UP = 2, LEFT = 3, DOWN = 4, RIGHT = 5;
		public static final int UP_LEFT = 6, UP_RIGHT= 7, DOWN_LEFT = 8, DOWN_RIGHT = 9;
		private static final int[] values = {NONE, UP, LEFT, DOWN, RIGHT, UP_LEFT, UP_RIGHT, DOWN_LEFT, DOWN_RIGHT};
	}
	
	/**
	 * Starts at 0, which matches no Direction constant, so it acts like NONE in drawing and in
	 * takeKeyIndex.
	 */
	private int direction;
	/**
	 * Kept so that releaseKey sends ACTION_UP for the key that was pressed, even if the finger has
	 * since moved into another band.
	 */
	private int lastKeyCode = 0;
	Point center;
	int size;
	int hitRadius;
		
	public DPad(Context context) {
		super(context);
	}
	
	@Override
	public final void releaseSprites(GL10 gl) {
		if (upSprite!=null) {
			upSprite.release(gl);
		}
		if (leftSprite!=null) {
			leftSprite.release(gl);
		}
		if (downSprite!=null) {
			downSprite.release(gl);
		}
		if (rightSprite!=null) {
			rightSprite.release(gl);
		}
		if (idleSprite!=null) {
			idleSprite.release(gl);
		}
		if (activeSprite!=null) {
			activeSprite.release(gl);
		}
		// Nulling after release makes a second call do nothing and makes draw skip these sprites.
		upSprite = null;
		leftSprite = null;
		downSprite = null;
		rightSprite = null;
		idleSprite = null;
		activeSprite = null;
	}
		
	private void drawUp(GL10 gl) {
		GL11 gl11 = (GL11)gl;
		
		// The cell spans center.x ± size/3 above the centre band; the y argument is its lower
		// edge, center.y - size/3, shifted and negated about the screen centre as
		// TouchControl.draw does.
		int screenWidth = Display.screenWidth;
		int screenHeight = Display.screenHeight;
		if (direction == Direction.UP) {
			if (activeSprite!=null) {
				activeSprite.draw(gl11, center.x-size/3-screenWidth/2, -(center.y-size/3-screenHeight/2), size*2/3, size*2/3);
			}
		} else {
			if (idleSprite!=null) {
				idleSprite.draw(gl11, center.x-size/3-screenWidth/2, -(center.y-size/3-screenHeight/2), size*2/3, size*2/3);
			}
		}
		if (upSprite!=null) {
			upSprite.draw(gl11, center.x-size/3-screenWidth/2, -(center.y-size/3-screenHeight/2), size*2/3, size*2/3);
		}
	}
	
	/**
	 * Draws the cell left of centre, starting at center.x - size. It is highlighted when direction
	 * is LEFT, and leftSprite is the overlay drawn there.
	 */
	private void drawLeft(GL10 gl) {
		GL11 gl11 = (GL11)gl;
		
		int screenWidth = Display.screenWidth;
		int screenHeight = Display.screenHeight;
		
		// left/right only layout
		int numSizes = 1;
		// Example with size 90 and center.y 300: mode 0 gives a lower edge of 330, a cell on the
		// middle row; mode 1 gives 390, moving the cell down by 60 into the bands below center.y +
		// size/3 that onTouch tests in that mode.
		if (ControlState.layoutMode==1) {
			numSizes = 3;
		}
		
		if (direction == Direction.LEFT) {
			if (activeSprite!=null) {
				activeSprite.draw(gl11, center.x-size-screenWidth/2, -(center.y+size*numSizes/3-screenHeight/2), size*2/3, size*2/3);
			}
		} else {
			if (idleSprite!=null) {
				idleSprite.draw(gl11, center.x-size-screenWidth/2, -(center.y+size*numSizes/3-screenHeight/2), size*2/3, size*2/3);
			}
		}
		if (leftSprite!=null) {
			leftSprite.draw(gl11, center.x-size-screenWidth/2, -(center.y+size*numSizes/3-screenHeight/2), size*2/3, size*2/3);
		}
	}
	
	private void drawDown(GL10 gl) {
		GL11 gl11 = (GL11)gl;
		
		int screenWidth = Display.screenWidth;
		int screenHeight = Display.screenHeight;
		if (direction == Direction.DOWN) {
			if (activeSprite!=null) {
				activeSprite.draw(gl11, center.x-size/3-screenWidth/2, -(center.y+size-screenHeight/2), size*2/3, size*2/3);
			}
		} else {
			if (idleSprite!=null) {
				idleSprite.draw(gl11, center.x-size/3-screenWidth/2, -(center.y+size-screenHeight/2), size*2/3, size*2/3);
			}
		}
		if (downSprite!=null) {
			downSprite.draw(gl11, center.x-size/3-screenWidth/2, -(center.y+size-screenHeight/2), size*2/3, size*2/3);	
		}
	}
	
	/**
	 * Draws the cell right of centre, starting at center.x + size/3. It is highlighted when
	 * direction is RIGHT, with rightSprite as its overlay.
	 */
	private void drawRight(GL10 gl) {
		GL11 gl11 = (GL11)gl;
		
		int screenWidth = Display.screenWidth;
		int screenHeight = Display.screenHeight;
		
		// left/right only layout
		int numSizes = 1;
		if (ControlState.layoutMode==1) {
			numSizes = 3;
		}
				
		if (direction == Direction.RIGHT) {
			if (activeSprite!=null) {
				activeSprite.draw(gl11, center.x+size/3-screenWidth/2, -(center.y+size*numSizes/3-screenHeight/2), size*2/3, size*2/3);
			}
		} else {
			if (idleSprite!=null) {
				idleSprite.draw(gl11, center.x+size/3-screenWidth/2, -(center.y+size*numSizes/3-screenHeight/2), size*2/3, size*2/3);
			}
		}
		if (rightSprite!=null) {
			rightSprite.draw(gl11, center.x+size/3-screenWidth/2, -(center.y+size*numSizes/3-screenHeight/2), size*2/3, size*2/3);	
		}
	}
	
	@Override
	public final void draw(GL10 gl) {
		// Any layoutMode other than 0, 1 or 2 draws nothing.
		if (ControlState.layoutMode==0) {
			drawUp(gl);
			drawLeft(gl);
			drawDown(gl);
			drawRight(gl);
		} else if (ControlState.layoutMode==1) {
			drawLeft(gl);
			drawRight(gl);
		} else if (ControlState.layoutMode==2) {
			drawUp(gl);
			drawDown(gl);
		}
	}
	
	@Override
	public final boolean hitTest(int x, int y) {
		// A circle of hitRadius around center, so the round or bar test in TouchControl, and its
		// position and radius, play no part.
		return Geometry.distance(center.x, center.y, x, y) <= hitRadius;
	}
	
	@Override
	public final boolean onTouch(int action, int x, int y, MotionEvent event) {
		// Direction is recomputed on every event. Bands reach size/3 from the centre on the cross
		// axis with strict edges, so the central square, the corners and the band borders give
		// NONE. The up/down layout (mode 2) has no side bands.
		if (ControlState.layoutMode!=1) {
			// Example with size 90 and center (200, 300): (210, 250) has x inside 170 to 230
			// exclusive and y below 270, so it gives UP; (150, 300) gives LEFT in mode 0 but NONE
			// in mode 2; (200, 300) gives NONE.
			if (x > center.x-size/3 && x < center.x+size/3 && y < center.y-size/3) {
				direction = Direction.UP;
			} else if (x > center.x-size/3 && x < center.x+size/3 && y > center.y+size/3) {
				direction = Direction.DOWN;
			} else if (ControlState.layoutMode!=2 && y > center.y-size/3 && y < center.y+size/3 && x < center.x-size/3) {
				direction = Direction.LEFT;
			} else if (ControlState.layoutMode!=2 && y > center.y-size/3 && y < center.y+size/3 && x > center.x+size/3) {
				direction = Direction.RIGHT;
			} else {
				direction = Direction.NONE;
			}
			
			
		} else {
			// With the same values, (150, 350) is below 330 and left of 170, so it gives LEFT; a
			// touch level with the centre gives NONE.
			if (y > center.y+size/3 && x < center.x-size/3) {
				direction = Direction.LEFT;
			} else if (y > center.y+size/3 && x > center.x+size/3) {
				direction = Direction.RIGHT;
			} else {
				direction = Direction.NONE;
			}
		}
		
		// No key-down is queued here when the direction changes. Only the tracked pointer's
		// release queues the key-up, after which direction and pointerId are cleared so the pad
		// draws idle and is free to be claimed again.
		if (isReleaseEvent(action, event)) {
			releaseKey();
			direction = Direction.NONE;
			pointerId = -1;
		} 
		return true;
	}

	@Override
	public final void pressKey() {
		
		// Ignores sendsKeys, unlike TouchControl.pressKey; for example, LEFT gives index 1 and
		// queues ACTION_DOWN for keyCodes[1].
		lastKeyCode = ControlState.keyCodeAt(takeKeyIndex());
		pendingEvent = new KeyEvent(KeyEvent.ACTION_DOWN, lastKeyCode);
	}	
	
	@Override
	public final void releaseKey() {
		pendingEvent = new KeyEvent(KeyEvent.ACTION_UP, lastKeyCode);
	}
	
	@Override
	public final int takeKeyIndex() {
		// Returns index 0 for NONE or the initial 0; oneShot and keyIndex are not consulted.
		int takenKey = 0;
		
		if (direction == Direction.UP) {
			takenKey = 3;
		} else if (direction == Direction.LEFT) {
			takenKey = 1;
		} else if (direction == Direction.DOWN) {
			takenKey = 4;
		} else if (direction == Direction.RIGHT) {
			takenKey = 2;
		} else if (direction == Direction.UP_LEFT) {
			takenKey = 5;
		} else if (direction == Direction.UP_RIGHT) {
			takenKey = 6;
		} else if (direction == Direction.DOWN_LEFT) {
			takenKey = 7;
		} else if (direction == Direction.DOWN_RIGHT) {
			takenKey = 8;
		} 
		
		return takenKey;
	}
}
