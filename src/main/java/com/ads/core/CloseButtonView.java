/*
 * Draws a close button as a semi-transparent black circle with a white X, centred in a fixed-size
 * view. The view's size follows the device's screen size class, while the circle and cross sizes
 * follow the layout mode passed by the caller.
 */
package com.ads.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 绘制关闭按钮的自定义View。
 *
 */
public final class CloseButtonView extends View {

	/*
	 * 支持的关闭按钮布局风格
	 */
	public static final class LayoutMode {
		public static final int PHONE =  1;
		public static final int TABLET = 2;
		
		private static final int[] VALUES = new int[] {
			PHONE, TABLET
		};
		
		protected LayoutMode() {}
	}
	
	private int width;
	
	private int height;
	
	private Paint circlePaint;
	
	private Paint crossPaint;
	
	private float density;
	
	private float crossBound;
	
	private float circleRadius;
	
	private int layoutMode;
	
	/**
	 * 依据关闭按钮布局风格绘制按钮。
	 * @param context 当前Activity
	 * @param mode 关闭按钮布局风格，PHONE或者TABLET
	 */
	public CloseButtonView(Context context, int mode) {
		super(context);
		
		layoutMode = mode;
		
		density = getResources().getDisplayMetrics().density;
		
		// Width is always 30 dp; height is 90 dp on large screens and 50 dp otherwise, so at
		// density 2 a phone view is 60 by 100 pixels.
		width = (int) (30 * density);
		
		if (AdUtils.isTabletScreen(context)) {
		    height = (int) (90 * density);
		} else {
		    height = (int) (50 * density);
		}

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(0x80000000);
		
		crossPaint = new Paint();
		crossPaint.setAntiAlias(true);
		crossPaint.setColor(Color.WHITE);
		crossPaint.setStrokeWidth(5f);
		
		// TABLET draws a 10 dp radius with the cross reaching 4.5 dp each way from the centre; any
		// other mode value uses 30 dp and 9 dp.
		if (layoutMode == LayoutMode.TABLET) {
			circleRadius = 30 * density / 3;
			crossBound = 9 * density / 2;
		} else {
			circleRadius = 30 * density;
			crossBound = 9 * density;
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Parent measure specs are ignored; the view always asks for its fixed size.
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Integer halves give the centre, (30, 50) for a 60 by 100 pixel view.
		int cx = width / 2;
		int cy = height / 2;
		
		canvas.drawCircle(cx, cy, circleRadius, circlePaint);
		canvas.drawLine(cx - crossBound, cy - crossBound, cx + crossBound, cy + crossBound, crossPaint);
		canvas.drawLine(cx + crossBound, cy - crossBound, cx - crossBound, cy + crossBound, crossPaint);
	}
}
