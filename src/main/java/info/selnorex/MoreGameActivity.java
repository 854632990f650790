/*
 * Shows suggested games and categories fetched as XML from a remote URL; the launching intent may
 * override that URL and the title. onCreate starts a background thread that downloads and parses
 * the XML with SuggestXmlHandler, stores its games and categories, then posts the UI setup to the
 * main thread through handler. Games fill a two-column grid added as the list's header, and
 * categories fill the list rows below it. Tapping a game opens its URL, and tapping a
 * suggest-scheme category opens another instance of this activity on a new XML file.
 */
package info.selnorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mmgames.tuga.md_sonic3.R;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.ImageLoader;
import info.selnorex.appcenter.RemoteImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MoreGameActivity extends Activity {
	public ListView listView;
	public GridView gridView;
	public ProgressBar progressBar;
	Vector<SuggestGame> games;
	Vector<SuggestCategory> categories;
	private LayoutInflater inflater;
	private String defaultXmlUrl = "http://m.suggestgames.example/suggest/suggest.xml";
	String baseUrl = "http://m.suggestgames.example/suggest/"; 
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the download thread
	 * run there.
	 */
	private Handler handler = new Handler();
	private String xmlUrl = defaultXmlUrl;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		
		Intent intent = getIntent();
		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) { 
				String gamexml = extras.getString("suggestgamexml");
				if(gamexml.length() > 0)xmlUrl = gamexml; 
				
				String title = extras.getString("title");
				if(title.length() > 0) setTitle(title);
			}
		}
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.suggest_list);
		setProgressBarIndeterminateVisibility(true);
		progressBar = findViewById(R.id.recommend_progress); 
		
		listView = findViewById(R.id.recommend_list);
		gridView = new GridView(this);
		gridView.setNumColumns(2);
		new Thread(new Runnable() {
			public final void run() {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				try {
					SAXParser sp = spf.newSAXParser();

					XMLReader xr = sp.getXMLReader();
					SuggestXmlHandler xmlHandler = new SuggestXmlHandler();
					xr.setContentHandler(xmlHandler);
					xr.setErrorHandler(xmlHandler);
					// Appending the current time gives every request a distinct URL, which, with
					// caching turned off below, keeps each fetch fresh.
					URL url = new URL(xmlUrl + "?" + System.currentTimeMillis());
					
					URLConnection urlConn = url.openConnection(); 
					AppUtils.setHttpHeader(MoreGameActivity.this, urlConn);
					urlConn.setConnectTimeout(15000);
					urlConn.setUseCaches(false);
					
					InputStream is;
					try {
						is = urlConn.getInputStream();
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					// The stream is closed even if parsing throws; that exception then reaches the
					// outer catch and no UI is built.
					if (is != null) {
						try {
							xr.parse(new InputSource(is));
						} finally {
							is.close();
						}
						// Assigned on the download thread before the post, and read only by the
						// posted runnable and the adapters it creates.
						games = xmlHandler.games; 
						categories = xmlHandler.categories;
						handler.post(new Runnable() {
							public final void run() {								
								progressBar.setVisibility(View.GONE);
								setProgressBarIndeterminateVisibility(false);

								SuggestGameAdapter gameAdapter = new SuggestGameAdapter();
								// Each cell is scaled from a 240 by 122 design size: a 480-pixel
								// screen gives 244, and 5 games need (5+1)/2 = 3 rows, so the grid
								// is 732 pixels tall and shows every row at once inside the list
								// header.
								int snapHeight = (int) ((GameConfig.screenWidth / 240f) * 122f);
								// two games per grid row
								int height = snapHeight * ((games.size() + 1) / 2);
								gridView.setLayoutParams(new AbsListView.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT, height));
								gridView.setCacheColorHint(Color.TRANSPARENT);
								gridView.setBackgroundColor(getResources().getColor(R.color.suggestgame_background));
								gridView.setHorizontalSpacing(2);
								gridView.setVerticalSpacing(2);
								gridView.setAdapter(gameAdapter);
								
								listView.addHeaderView(gridView);
								gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										
										SuggestGame game = games.get(position);
										try{
											Intent i = new Intent(Intent.ACTION_VIEW);
											Uri uri = Uri.parse(game.url);
											i.setData(uri);
											startActivity(i);
										} catch(Exception ex) {
											ex.printStackTrace();
										}
										
									}
								});

								listView.setAdapter(new CategoryAdapter());
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public final void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										try {
											// the grid header takes the first list position
											if(position > 0)position -= 1;
											else position = 0;
											
											String url = categories.get(position).url;
											Uri uri = Uri.parse(url);
											
											if(uri.getScheme().equals("suggest")) { 
												String authority = uri.getAuthority();
												String xml = baseUrl + authority;
												Intent intent = new Intent(MoreGameActivity.this, MoreGameActivity.class);
												intent.putExtra("suggestgamexml", xml);
												intent.putExtra("title", categories.get(position).name);
												startActivity(intent);
											} else {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(uri);
												startActivity(i); 
											}
										} catch (Exception ex) {

										}
									}
								});

							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	

	private final class SuggestGameAdapter extends BaseAdapter {
		public SuggestGameAdapter() {
		}

		public final int getCount() {
			return games.size();
		}

		public final Object getItem(int position) {
			return games.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				v = inflater.inflate(R.layout.moregame_item, parent, false);
			} else {
				v = convertView;
			}
			SuggestGame game = games.get(position);

			// The cached file and the remote link share the name id.png, and ImageLoader is given
			// both.
			String suggestDir = GameConfig.getStorageRoot() + "/.zzcs/suggests";
			String fileName = suggestDir + "/" + game.id + ".png";
			String link = baseUrl + game.id + ".png"; 

			((TextView) v.findViewById(R.id.suggest_name)).setText(game.name);
			((TextView) v.findViewById(R.id.download)).setText(game.downloadText); 
			RemoteImageView iv = v.findViewById(R.id.icon); 


			// The default icon is set first because a recycled row may still show another game's
			// image.
			iv.setImageResource(R.drawable.applist_snap_item_default_bg);

			String key = "pic" + position; 
			iv.setTag(key);
			// An id that resolves outside suggestDir, for instance through .. segments, leaves the
			// row with the default icon and loads nothing.
			if (!isInsideFolder(suggestDir, fileName)) {
				return v;
			}
			Drawable drawable = ImageLoader.load(fileName, link, key,
					new ImageLoader.ImageLoadCallback() {
						public final void onImageLoaded(Drawable drawable,
								String imageUrl) {
							// Looks the view up by tag instead of using iv, so a row that was
							// recycled and retagged for another position in the meantime does not
							// get this image.
							RemoteImageView iv = listView
									.findViewWithTag(imageUrl);
							if (iv != null) {
								iv.setImageDrawable(drawable);

								AlphaAnimation anim = new AlphaAnimation(0.0f,
										1.0f); 
								anim.setDuration(200); 
								anim.initialize(10, 10, 10, 10); 
								iv.startAnimation(anim);
							}
						}
					}); 
			// A drawable returned straight away is shown at once, without the fade.
			if(drawable != null) {
				iv.setImageDrawable(drawable);
			}
			return v;
		}
	}
	

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The appended separator keeps
	 * a sibling such as /x/suggests2/a.png from matching folder /x/suggests, and the folder itself
	 * does not count as inside. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private final class CategoryAdapter extends BaseAdapter {

		public final int getCount() {
			return categories.size();
		}

		/**
		 * Returns null for every position; the click handler reads categories directly by
		 * position.
		 */
		public final Object getItem(int position) {
			return null;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				v = inflater.inflate(R.layout.moregame_category, parent, false);
			} else {
				v = convertView;
			}
			SuggestCategory category = categories.get(position);

			((TextView) v.findViewById(R.id.header)).setText(category.name);
			return v;
		}
	}
	

}
