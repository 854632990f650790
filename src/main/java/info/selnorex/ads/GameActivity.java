/*
 * Runs a game in a full-screen activity by driving an engine through reflective Method handles
 * held as static fields of GameEngineUtil, and serves as that engine's SaveLoadListener. onCreate
 * registers this activity for save and load callbacks, has the engine load the ROM named in the
 * intent extras, shows the returned view and can restore a quick save. onLoad and onSave open
 * SaveSlotsActivity, and onActivityResult sends its results by request code: 0 loads, 1 saves and
 * 2 means settings returned. Lifecycle callbacks forward pause, resume and destroy to the engine.
 * Back opens a quit menu unless a stored flag turns it off.
 */
package info.selnorex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mmgames.tuga.md_sonic3.R;

import dalvik.system.DexClassLoader;

import info.selnorex.GameConfig;
import info.selnorex.appcenter.AppUtils;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.happybay.engine.SaveLoadListener;
import info.selnorex.settings.EmulatorSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameActivity extends Activity implements SaveLoadListener
{
	/**
	 * These four values are read in onCreate and passed unchanged to the engine's ROM loader;
	 * apkId is also forwarded to the save-slot screen.
	 */
	private String romName;
	private String apkId;
	private int gameType;
	private int engineMode;

	/**
	 * prefs holds the showOptionsWhenQuit flag that the Back handler reads; prefsEditor writes it
	 * from the quit dialog.
	 */
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("appcenter_prefs", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		AppUtils.setContext(this);
		AppUtils.zzcsOnAppStart(this);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		PreferenceManager.getDefaultSharedPreferences(this);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; if getExtras() returned null, this line would
		// throw before any engine call.
		romName = extras.getString("romname");
		apkId = extras.getString("apkid");
		gameType = extras.getInt("gametype");
		// Settings are applied first because engineMode is copied from GameConfig on the next
		// line.
		GameConfig.applySettings(GameConfig.loadSettings(""));
		engineMode = GameConfig.engineMode;
		// While this activity is in front, the volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		File file = new File(getFilesDir().getAbsolutePath() + File.separator + "engine.jar");
		// Builds a class loader over engine.jar in the app's files directory, with the same
		// directory for optimized output and this activity's loader as parent.
		new DexClassLoader(file.getAbsolutePath(), getFilesDir().getAbsolutePath(), null, getClassLoader());

		try
		{
			// The listener is registered before the ROM loads, so the engine's save and load
			// requests reach onSave and onLoad.
			GameEngineUtil.mSetSaveLoadMethod.invoke(GameEngineUtil.mGameEngine, this);

			View gameView = (View) GameEngineUtil.mLoadRomMethod.invoke(GameEngineUtil.mGameEngine, apkId, romName, gameType, engineMode);
			// For game type 5 the quick save is restored after GameConfig.quickLoadDelay
			// milliseconds; for any other type it is restored at once, before the view is set.
			if (GameConfig.autoLoadQuickSave)
			{
				if (gameType == 5)
				{
					new Handler().postDelayed(new Runnable()
					{
						public final void run()
						{
							loadQuickSave();
						}

					}, GameConfig.quickLoadDelay);

				}
				else
				{
					loadQuickSave();
				}
			}
			setContentView(gameView);
		}
		catch (Exception e)
		{
			// Any reflective failure lands here, including a null engine or method handle.
			// finish() does not return, so loadKeyboardSettings below still runs.
			Toast.makeText(this, "Failed init game*********", Toast.LENGTH_SHORT).show();
			finish();
		}

		loadKeyboardSettings();

	}

	private void loadQuickSave()
	{
		String quickSavePath = "/data/data/" + getPackageName() + "/files/" + "quick.sv";
		// game type 3 keeps a separate quick save for the second performance option
		if (gameType == 3 && PreferenceManager.getDefaultSharedPreferences(this).getString("performance_options", GameConfig.defaultPerformanceOption).equals(GameConfig.secondSlotPerformanceOption))
		{
			quickSavePath = "/data/data/" + getPackageName() + "/files/" + "quick_second.sv";
		}
		loadState(quickSavePath);
		// The flag is cleared after the attempt, whether or not the file existed, so later checks
		// see false until something sets it again.
		GameConfig.autoLoadQuickSave = false;
	}

	public void onPause()
	{
		try
		{
			// Each lifecycle forward is null-checked and its exceptions are ignored, so the super
			// call after it always runs.
			if (GameEngineUtil.mPauseMethod != null)
			{
				GameEngineUtil.mPauseMethod.invoke(GameEngineUtil.mGameEngine);
			}
		}
		catch (Exception e)
		{
		}
		super.onPause();
	}

	public void onResume()
	{
		try
		{
			if (GameEngineUtil.mResumeMethod != null)
			{
				GameEngineUtil.mResumeMethod.invoke(GameEngineUtil.mGameEngine);
			}
		}
		catch (Exception e)
		{
		}
		super.onResume();
	}

	public void onDestroy()
	{
		try
		{
			if (GameEngineUtil.mDestroyMethod != null)
			{
				GameEngineUtil.mDestroyMethod.invoke(GameEngineUtil.mGameEngine);
			}
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public void onLoad()
	{
		// Loading needs mounted external storage. Request code 0 with extra_mode false marks a
		// load, and the intent's data URI is passed on to the slot screen.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, SaveSlotsActivity.class);
		i.putExtra("extra_mode", false);
		i.putExtra("apkid", apkId);
		i.setData(getIntent().getData());
		startActivityForResult(i, 0);
	}

	@Override
	public void onSave()
	{
		// Request code 1 with extra_mode true marks a save.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, SaveSlotsActivity.class);
		i.putExtra("extra_mode", true);
		i.putExtra("apkid", apkId);
		i.setData(getIntent().getData());
		startActivityForResult(i, 1);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id 0 matches case 0 in onOptionsItemSelected.
		MenuItem setting = menu.add(0, 0, 0, R.string.menu_settings);
		{
			setting.setIcon(android.R.drawable.ic_menu_preferences);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		Intent i = null;
		switch (item.getItemId())
		{
		case 0:
			i = new Intent(Intent.ACTION_VIEW);
			i.setClass(this, EmulatorSettings.class);
			// Request code 2 makes onActivityResult reload keyboard settings when the result is
			// RESULT_OK.
			startActivityForResult(i, 2);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 0:
			if (resultCode == RESULT_OK)
			{
				// The returned URI's path is the chosen slot file; loadState does nothing if that
				// file is missing.
				loadState(data.getData().getPath());
			}
			break;
		case 1:
			if (resultCode == RESULT_OK)
			{
				String path = data.getData().getPath();
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				ZipOutputStream zos = null;
				// With no engine, the save request is dropped and no message is shown.
				if (GameEngineUtil.mGameEngine != null)
				{
					try
					{
						if (GameEngineUtil.mPauseMethod != null)
						{
							GameEngineUtil.mPauseMethod.invoke(GameEngineUtil.mGameEngine);
						}

						// The zip holding the screenshot is fully closed before the engine's save
						// method receives the same path.
						fos = new FileOutputStream(path);
						bos = new BufferedOutputStream(fos);
						zos = new ZipOutputStream(bos);

						zos.putNextEntry(new ZipEntry("screenshot.png"));
						Bitmap screenShot = getScreenShot();
						// With no screenshot, an empty screenshot.png entry is still closed, so
						// the file stays a valid zip.
						if (screenShot != null)
						{
							screenShot.compress(CompressFormat.PNG, 100, zos);
							zos.flush();
							zos.closeEntry();
							zos.close();
							screenShot.recycle();
						}
						else
						{
							zos.closeEntry();
							zos.close();
						}

						GameEngineUtil.mSaveStateMethod.invoke(GameEngineUtil.mGameEngine, path);

						// The engine resumes only when this window has focus; otherwise it stays
						// paused from the step above.
						if (hasWindowFocus())
						{
							GameEngineUtil.mResumeMethod.invoke(GameEngineUtil.mGameEngine);
						}

					}
					catch (Exception e)
					{
						Toast.makeText(this, "Save failed.", Toast.LENGTH_SHORT).show();
						// a save file that was begun is removed, so no partial one is left
						if (fos != null)
						{
							new File(path).delete();
						}
					}
					finally
					{
						// The streams close from outermost to innermost. On the success path they
						// may already be closed, and any IOException is ignored.
						if (zos != null)
						{
							try
							{
								zos.close();
							}
							catch (IOException e)
							{
							}
						}
						if (bos != null)
						{
							try
							{
								bos.close();
							}
							catch (IOException e)
							{
							}
						}

						if (fos != null)
						{
							try
							{
								fos.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK)
			{
				loadKeyboardSettings();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * This is called at creation and again after the settings screen returns RESULT_OK; failures
	 * are silently ignored.
	 */
	private static void loadKeyboardSettings()
	{
		try
		{
			GameEngineUtil.mLoadKeyboardSettings.invoke(GameEngineUtil.mGameEngine);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns null when the engine call throws or returns null.
	 */
	private static Bitmap getScreenShot()
	{
		Bitmap screenShot = null;
		try
		{
			screenShot = (Bitmap) GameEngineUtil.mGetScreenShotMethod.invoke(GameEngineUtil.mGameEngine);
		}
		catch (Exception e)
		{
		}
		return screenShot;
	}

	/**
	 * A missing file or a null engine leaves the state unchanged without any message; engine
	 * errors are swallowed.
	 */
	private static void loadState(String stateFile)
	{

		if (new File(stateFile).exists())
		{
			try
			{
				if (GameEngineUtil.mGameEngine != null)
				{
					GameEngineUtil.mLoadStateMethod.invoke(GameEngineUtil.mGameEngine, stateFile);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean ret = true;

		// Back is handled on key-up without Alt by opening the quit dialog, or by quitting once
		// "Don't show again" was picked, and consuming the event. Every other key goes to the
		// default dispatch.
		if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed())
		{
			// The flag defaults to true, so the dialog shows until "Don't show again" is picked.
			if (!prefs.getBoolean("showOptionsWhenQuit", true))
			{
				finish();
				return true;
			}
			// The which index follows the order of R.array.quit_options; only indexes 0 to 3 act.
			new AlertDialog.Builder(this).setTitle("We found it's less than 1 minute since you play this game.").setItems(R.array.quit_options, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent i = null;
					switch (which)
					{
					case 0:
						i = new Intent(Intent.ACTION_VIEW);
						i.setClass(GameActivity.this, EmulatorSettings.class);
						startActivityForResult(i, 2);
						dialog.dismiss();
						break;

					case 1:
						try
						{
							// On success the break inside the try skips the toast. A lookup
							// failure, such as getPackageInfo, shows the toast instead.
							int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

							String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
							String emailReciepients[] = { "feedback@support.example" };
							Intent emailIntent = new Intent();
							emailIntent.setType("text/plain");
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "feedback");

							String emailBody = "\n\n\n\n\n===================";
							emailBody += "\n Send from :";
							emailBody += "\n" + android.os.Build.MODEL;
							emailBody += "\n" + android.os.Build.PRODUCT;
							// The OS release and the CPU architecture are joined with no
							// separator.
							emailBody += "\n" + android.os.Build.VERSION.RELEASE + System.getProperty("os.arch");
							emailBody += "\nApp name : " + appName + "\nSoftware ver " + versionCode;
							emailBody += "\n(Above info can help us improve this game easily , please delete it if you don't want to share them.)";

							emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

							emailIntent.setAction(android.content.Intent.ACTION_SEND);
							emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciepients);
							startActivity(Intent.createChooser(emailIntent, "Sending..."));
							dialog.dismiss();
							break;
						}
						catch (Exception e)
						{
							Toast.makeText(GameActivity.this, "Mail send failed.", Toast.LENGTH_SHORT).show();
						}
						break;
					case 2:
						// After commit() stores the flag, case 2 falls through into case 3, so the
						// screen also quits.
						prefsEditor.putBoolean("showOptionsWhenQuit", false);
						prefsEditor.commit();
					case 3:
						dialog.dismiss();
						finish();
						break;

					default:
						break;
					}
				}
			}).show();

		}
		else
		{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Default dispatch sends Alt+Back here. Returning true stops the base class from running
		// its own Back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed())
		{
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	static
	{
		// The native library loads when the class is initialised, before any onCreate. If it
		// cannot be found, class initialisation fails.
		System.loadLibrary("zzcs");
	}

}
