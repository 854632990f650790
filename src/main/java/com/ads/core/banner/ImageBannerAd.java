/*
 * Banner showing one drawable stretched to fill the view, optionally covered by a nine-patch frame
 * loaded from a classpath resource, that opens its link in a viewer activity when tapped. This
 * class never calls notifyLoadedDelayed; the subclasses in this package set the link and report
 * loading themselves.
 */
package com.ads.core.banner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;


public class ImageBannerAd extends BannerAdView implements View.OnClickListener {

	private ImageView imageView;
	
	private View frameView;
	
	public ImageBannerAd(Activity activity, Drawable drawable, boolean frame) {
		super(activity);
		
		imageView = new ImageView(activity);
		// FIT_XY stretches the drawable to the view's bounds without keeping its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageDrawable(drawable);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageView, lp);
		
		if (frame) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			String respath = null;
			
			// Screens at or below medium density take the mdpi frame, and all others the hdpi one.
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			    respath = "/com/freezgame/tools/assets/mdpi/frame.9.png";
			} else {
			    respath = "/com/freezgame/tools/assets/hdpi/frame.9.png";
			}
			
			InputStream frameStream = getClass().getResourceAsStream(respath);
			Bitmap bitmap = BitmapFactory.decodeStream(frameStream);
			try { frameStream.close(); } catch (IOException e) { }
			byte[] chunk = bitmap.getNinePatchChunk();
			// The nine-patch chunk lets the frame stretch to any banner size; the empty Rect gives
			// it no padding.
			NinePatchDrawable d = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);
			
			frameView = new View(activity);
			frameView.setBackgroundDrawable(d);
			// Added after the image with the same full-size params, so the frame draws on top of
			// it.
			addView(frameView, lp);
		}
		
		setOnClickListener(this);
	}
	
	@Override
	public final void destroy() {
		super.destroy();
		if (imageView != null) {
			// Clearing the drawable drops the view's hold on it once the base class has removed
			// the listeners.
			imageView.setImageDrawable(null);
			imageView = null;
		}
	}
	
	private String link = null;
	
	public void setLink(String link) {
		this.link = link;
	}
	
	@Override
	public void onClick(View v) {
		try {
			if (link != null) {
				Uri uri = Uri.parse(link);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				// A click is reported only after startActivity returns, so a null link or a failed
				// start reports nothing.
				notifyClicked();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
