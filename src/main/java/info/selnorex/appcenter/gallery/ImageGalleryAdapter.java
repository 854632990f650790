/*
 * Supplies a gallery with one image view per drawable in the array. Each view shows its drawable
 * centred over a background taken from the theme's galleryScreens style, and is sized from
 * GameConfig.screenScale.
 */
package info.selnorex.appcenter.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import info.selnorex.GameConfig;

public final class ImageGalleryAdapter extends BaseAdapter {        
		private Context context;

		private Drawable[] drawables;

		private String label;

		private int backgroundResId;

		public ImageGalleryAdapter(final Context context, final Drawable[] drawables, final String label) {
			this.context = context;
			this.drawables = drawables;
			this.label = label;
			// Reads the first attribute of galleryScreens, and falls back to 0 when it is unset;
			// setBackgroundResource(0) then leaves new views without a background. Recycling hands
			// the TypedArray back for reuse.
			final TypedArray typedArray = this.context.obtainStyledAttributes(com.common.ui.res.R.styleable.galleryScreens);
			this.backgroundResId = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		}

		public final int getCount() {
			return this.drawables.length;
		}

		/**
		 * Returns the boxed position rather than the drawable, so callers index the array
		 * themselves.
		 */
		public final Object getItem(final int position) {
			return position;
		}

		public final long getItemId(final int position) {
			return position;
		}

		public final View getView(final int position, final View convertView,
				final ViewGroup parent) {
			ImageView imageView;
			// A recycled view already has its scale type and background, so only the drawable and
			// size are applied again.
			if (convertView != null) {
				imageView = (ImageView) convertView;
			} else {
				imageView = new ImageView(this.context);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setBackgroundResource(this.backgroundResId);
			}

			imageView.setImageDrawable(this.drawables[position]);
			// A null drawable keeps the layout params the view already had. With screenScale 1.5,
			// an item is 450 by 360.
			if (this.drawables[position] != null) {
				// item size is scaled to the screen
				int width = (int) (300.0f * GameConfig.screenScale);
				int height = (int) (240.0f * GameConfig.screenScale);
				imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
			}
			return imageView;
		}
	}
