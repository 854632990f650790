package info.selnorex.appcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The icon view of the suggested games' items, which {@link ImageLoader} fills from the web.
 */
public class RemoteImageView extends ImageView {
    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
