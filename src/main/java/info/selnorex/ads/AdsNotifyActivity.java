/*
 * Shows a full-screen, indeterminate progress spinner centred on a blank layout and closes the
 * screen two seconds after creation. Meanwhile key input is swallowed, so no key can close it
 * early.
 */
package info.selnorex.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class AdsNotifyActivity extends Activity
{

	private ProgressBar progressBar;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// FLAG_FULLSCREEN hides the status bar for this window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout root = new RelativeLayout(this);
		progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setVisibility(View.VISIBLE);
		root.addView(progressBar,params);

		// The Handler binds to the main looper, because onCreate runs on the UI thread; finish()
		// then runs there 2000 ms later.
		new Handler().postDelayed(new Runnable()
		{
			public final void run()
			{
				finish();
			}

		}, 2000L);

		// The content is set after the timer is posted, which is fine: the delay counts from
		// posting.
		setContentView(root);
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Consumes every key event, back included, so only the timer set in onCreate can close this screen.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return true;
	}
}
