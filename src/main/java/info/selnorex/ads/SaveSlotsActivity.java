/*
 * Lists five fixed slot files, slot1.sv to slot5.sv, in the game's folder. Each row shows the
 * file's modification time or "empty", with a thumbnail when the file holds one. getView reads
 * each slot file again every time, so rows follow the current files. In load mode, tapping an
 * empty slot shows a toast and keeps the list open; any other tap sets the result and ends the
 * activity.
 */
package info.selnorex.ads;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.selnorex.GameConfig;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the save slots of a game, kept as files in its game folder. Extras: extra_mode (true: save,
 * false: load) and apkid. A pick answers RESULT_OK with the slot file's Uri; an empty slot cannot
 * be loaded.
 */
public class SaveSlotsActivity extends ListActivity
{
	public static final int SLOT_COUNT = 5;

	private boolean saveMode;
	private File[] slots = new File[SLOT_COUNT];

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing extra means load mode.
		saveMode = getIntent().getBooleanExtra("extra_mode", false);
		setTitle(saveMode ? "Save state" : "Load state");
		String dir = GameConfig.getGameDir(getIntent().getStringExtra("apkid"));
		// The folder is made before any slot is offered, so a returned save Uri always points into
		// an existing directory.
		GameConfig.createDir(dir);
		for (int i = 0; i < SLOT_COUNT; i++)
		{
			slots[i] = new File(dir + "slot" + (i + 1) + ".sv");
		}
		setListAdapter(new BaseAdapter()
		{
			public int getCount()
			{
				return SLOT_COUNT;
			}

			public Object getItem(int position)
			{
				return slots[position];
			}

			public long getItemId(int position)
			{
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				File slot = slots[position];
				TextView row = new TextView(SaveSlotsActivity.this);
				row.setText("Slot " + (position + 1) + ": " + (slot.exists() ? DateFormat.getDateTimeInstance().format(new Date(slot.lastModified())) : "empty"));
				Bitmap screenShot = slot.exists() ? readScreenShot(slot) : null;
				if (screenShot != null)
				{
					BitmapDrawable shot = new BitmapDrawable(getResources(), screenShot);
					// The width is fixed at 160 px and the height keeps the aspect ratio, so a 240
					// by 160 screenshot is shown at 160 by 106.
					shot.setBounds(0, 0, 160, 160 * screenShot.getHeight() / screenShot.getWidth());
					row.setCompoundDrawables(shot, null, null, null);
				}
				return row;
			}
		});
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (!saveMode && !slots[position].exists())
		{
			Toast.makeText(this, "This slot is empty.", Toast.LENGTH_SHORT).show();
			return;
		}
		// In save mode the chosen slot file may not exist yet.
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(slots[position])));
		finish();
	}

	/** The screenshot.png entry that GameActivity wrote into the slot file, or null. */
	private static Bitmap readScreenShot(File slot)
	{
		try
		{
			// A slot that is not a zip, or an image that cannot be decoded, gives null, and the
			// row then shows no picture.
			ZipFile zip = new ZipFile(slot);
			ZipEntry entry = zip.getEntry("screenshot.png");
			Bitmap screenShot = entry == null ? null : BitmapFactory.decodeStream(zip.getInputStream(entry));
			zip.close();
			return screenShot;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
