package info.selnorex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mmgames.tuga.md_sonic3.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Lists the saved key profiles (extras "title" and "mode", "load" or "save"); save mode also takes a
 * new name. Answers RESULT_OK with the chosen name as the result intent's action. Each profile is a
 * properties file of key name = key code in the app's private "keyprofiles" folder.
 */
public class KeyProfilesActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private EditText nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if ("save".equals(getIntent().getStringExtra("mode"))) {
			nameText = new EditText(this);
			layout.addView(nameText);
			Button save = new Button(this);
			save.setText(android.R.string.ok);
			save.setOnClickListener(this);
			layout.addView(save);
		}
		String[] names = profileDir(this).list();
		Arrays.sort(names);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		layout.addView(list);
		setContentView(layout);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		finishWith((String) parent.getItemAtPosition(position));
	}

	public void onClick(View v) {
		String name = nameText.getText().toString();
		if (name.length() == 0)
			Toast.makeText(this, R.string.profile_name_empty, Toast.LENGTH_SHORT).show();
		else
			finishWith(name);
	}

	private void finishWith(String name) {
		setResult(RESULT_OK, new Intent(name));
		finish();
	}

	private static File profileDir(Context context) {
		return context.getDir("keyprofiles", Context.MODE_PRIVATE);
	}

	public static Map<String, Integer> loadProfile(Context context, String name) {
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(profileDir(context), name));
			props.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String key : props.stringPropertyNames())
			map.put(key, Integer.valueOf(props.getProperty(key)));
		return map;
	}

	public static void saveProfile(Context context, String name, Map<String, Integer> map) {
		Properties props = new Properties();
		for (Map.Entry<String, Integer> e : map.entrySet())
			props.setProperty(e.getKey(), e.getValue().toString());
		try {
			FileOutputStream out = new FileOutputStream(new File(profileDir(context), name));
			props.store(out, null);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
