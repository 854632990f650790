/*
 * A translucent GL surface above the game draws the touch controls of a ControlManager. The
 * constructor lays out and loads the controls once, asks for an RGBA config with alpha, and sets
 * the renderer. Every new GL surface reloads the sprites, because textures belong to their
 * context. On each touch, the keypad first takes what hits a control, and a new press of the
 * special button fires the keypad's listener. Pending key events from every control then go to the
 * TouchListener, and touches that no control took are passed on unchanged.
 */
package com.renvalin.controls;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The transparent overlay of a flash game's touch controls: it draws the d-pad and buttons of its
 * ControlManager, turns touches on them into key events and hands on the touches they leave.
 */
public final class FlashInputView extends GLSurfaceView {

	public interface TouchListener {
		public void onTouch(MotionEvent event);
		public void onKey(KeyEvent key);
	}

	/**
	 * Owns the control list that placeControls fills and that both the renderer and onTouchEvent
	 * walk.
	 */
	private final ControlManager keypad;
	private TouchListener touchListener;
	/**
	 * State of the special button after the previous touch event, used to detect a new press.
	 */
	private boolean specialWasDown;

	public FlashInputView(Context context) {
		super(context);
		keypad = new ControlManager(context);
		placeControls();
		loadSprites();
		// 8 bits per channel including alpha, plus a 16-bit depth buffer. With the TRANSLUCENT
		// format, the alpha lets the game show through.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Places this surface above the window, so the controls stay visible over the game.
		setZOrderOnTop(true);
		setRenderer(new ControlRenderer());
	}

	public ControlManager getVKeypad() {
		return keypad;
	}

	public void setFlashTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	/**
	 * D-pad bottom left, the four buttons in a diamond bottom right, the special button top left.
	 */
	private void placeControls() {
		// size is a fifth of the shorter screen side. On 1280 by 720 that is 144, which gives
		// margin 36, radius 72 and a d-pad hit radius of 216.
		int size = Math.min(Display.screenWidth, Display.screenHeight) / 5;
		int margin = size / 4;
		int radius = size / 2;
		DPad dpad = keypad.dpad;
		// up/down only is a third as wide, so that pad sits nearer the edge
		dpad.center = new Point(margin + (ControlState.layoutMode == 2 ? size / 3 : size), Display.screenHeight - margin - size);
		dpad.size = size;
		dpad.hitRadius = size * 3 / 2;
		// (x, y) is the centre of the button diamond, in screen pixels with y down. At 1280 by 720
		// with size 144 it is (1028, 468), which puts the primary button at (1172, 468).
		int x = Display.screenWidth - margin - size * 3 / 2;
		int y = Display.screenHeight - margin - size * 3 / 2;
		keypad.primaryButton.setPosition(new Point(x + size, y), radius);
		keypad.secondaryButton.setPosition(new Point(x, y + size), radius);
		keypad.tertiaryButton.setPosition(new Point(x - size, y), radius);
		keypad.quaternaryButton.setPosition(new Point(x, y - size), radius);
		keypad.specialButtonA.setPosition(new Point(margin + radius, margin + radius), radius);
		// Controls are drawn and polled in the order they are added here.
		keypad.controls.add(dpad);
		keypad.controls.add(keypad.primaryButton);
		keypad.controls.add(keypad.secondaryButton);
		keypad.controls.add(keypad.tertiaryButton);
		keypad.controls.add(keypad.quaternaryButton);
		keypad.controls.add(keypad.specialButtonA);
	}

	/**
	 * Images and key indices: the d-pad's 1 to 4 come from its direction, the buttons take 11 to 14.
	 * Each GL context needs its own textures, so a new surface loads them again.
	 */
	private void loadSprites() {
		DPad dpad = keypad.dpad;
		dpad.idleSprite = new Sprite("dpad.png", Display.loadBitmap("dpad.png"));
		dpad.activeSprite = new Sprite("dpad_pressed.png", Display.loadBitmap("dpad_pressed.png"));
		keypad.primaryButton.setSprites("button1.png", "button1_pressed.png", 11);
		keypad.secondaryButton.setSprites("button2.png", "button2_pressed.png", 12);
		keypad.tertiaryButton.setSprites("button3.png", "button3_pressed.png", 13);
		keypad.quaternaryButton.setSprites("button4.png", "button4_pressed.png", 14);
		keypad.specialButtonA.setSprites("special.png", "special_pressed.png", 18);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// True when the touch landed on a control; only touches it did not take reach onTouch.
		boolean ate = keypad.dispatchTouch(event);
		// The special button sends no key: each press fires the keypad's listener once, however the
		// last one ended.
		boolean specialDown = keypad.specialButtonA.isPressed();
		if (specialDown && !specialWasDown && keypad.listener != null) {
			keypad.listener.onEvent();
		}
		specialWasDown = specialDown;
		if (touchListener != null) {
			// Key events are polled only while a TouchListener is set.
			for (int i = 0; i < keypad.controls.size(); i++) {
				KeyEvent key = keypad.controls.get(i).pollEvent();
				if (key != null) {
					touchListener.onKey(key);
				}
			}
			if (!ate) {
				touchListener.onTouch(event);
			}
		}
		// Always returns true, so this view keeps getting the rest of the gesture even when the
		// touch is passed through.
		return true;
	}

	private final class ControlRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Texture ids from an earlier context are invalid in a new one. The fresh Sprites
			// start at id 0 and upload again on their first draw.
			loadSprites();
			// Clears to fully transparent, so only the sprites cover the game.
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// origin at the centre, y up, one unit a pixel: what TouchControl.draw and DPad compute
			gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			for (int i = 0; i < keypad.controls.size(); i++) {
				// Runs on the GL thread, while onTouchEvent works on the same controls on the UI
				// thread.
				keypad.controls.get(i).draw(gl);
			}
		}
	}
}
