/*
 * Builds the weather settings screen from an XML preference resource and wires its update-period,
 * icon-set and style lists so that each change refreshes its summary text and, for some,
 * broadcasts an intent. The cities sub-screen is rebuilt by getCitiesInfo from the weather content
 * provider: one fixed entry opens AddCityDialog, and one entry per city opens the shared
 * CityDialog. AddCityDialog searches the provider's city list and inserts a city, then hands off
 * to CityDialog, which edits that city's position, auto-update flag, per-source flags and
 * background image. The activity and both dialogs share the provider and the default
 * SharedPreferences, where background settings are keyed by city id. An image picked in the
 * gallery comes back through onActivityResult into CityDialog.setBackground.
 */
package ru.caldadex.zwth;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherPreferences extends PreferenceActivity {
	/**
	 * Sub-screen whose children are removed and re-added from scratch by getCitiesInfo each time
	 * the city list may have changed.
	 */
	private PreferenceScreen citiesScreen;
	/**
	 * Created once in onCreate and reused for every city; setCity must run before show so that its
	 * fields refer to the chosen city.
	 */
	private CityDialog cityDialog;
	/**
	 * Replaced by a new dialog on every click of the add entry.
	 */
	private AddCityDialog addCityDialog;
	/**
	 * Supplies the source icons and names shown in CityDialog's source list.
	 */
	private WeatherConverter weatherConverter;
	private Context context;
	/**
	 * Screen size in pixels, filled once by getDisplaySize in onCreate and used as the target size
	 * when down-sampling background images.
	 */
	private int displayWidth;
	private int displayHeight;
	
	/**
	 * Request code for the gallery pick started by CityDialog; onActivityResult handles only
	 * results that carry this code.
	 */
	private final int backgroundImage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.weather_prefs);
		// The anonymous listeners and the dialogs below use this field as their Context.
		context = this;
		cityDialog = new CityDialog(this);
		// Must be assigned before getCitiesInfo runs later in onCreate, since that method clears
		// and refills this screen.
		citiesScreen = (PreferenceScreen) findPreference("citiesScreen");
		weatherConverter = new WeatherConverter(context);
		
		setTitle(getString(R.string.settings));
		
		final ListPreference weatherUpdatesPeriod = (ListPreference) findPreference("weatherUpdatesPeriod");
		// A default is needed before the getValue().equals("0") check below, because getValue()
		// would otherwise return null and equals() would throw.
		if (weatherUpdatesPeriod.getValue() == null)
			weatherUpdatesPeriod.setValueIndex(6);
		
		final CheckBoxPreference nighttimeUpdate = (CheckBoxPreference) findPreference("nighttimeUpdate");
		// A change of the night-time flag only broadcasts UPDATE_PERIOD_CHANGE; returning true
		// lets the new value be stored.
		nighttimeUpdate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {	
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent("ru.caldadex.zwth.UPDATE_PERIOD_CHANGE");
				sendBroadcast(intent);	
				
				return true;
			}
		});
		
		// A period of "0" means no updates, so the night-time option is unchecked and locked; the
		// listener below applies the same rule on every change.
		if (weatherUpdatesPeriod.getValue().equals("0")) {
			nighttimeUpdate.setEnabled(false);
			nighttimeUpdate.setChecked(false);
		}
		else {
			nighttimeUpdate.setEnabled(true);
		}
		
		weatherUpdatesPeriod.setSummary(weatherUpdatesPeriodSummary(weatherUpdatesPeriod.getValue().toString()));
		weatherUpdatesPeriod.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {	
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is used rather than getValue because the preference has not stored the
				// new value yet when this listener runs.
				preference.setSummary(weatherUpdatesPeriodSummary(newValue.toString()));
				Intent intent = new Intent("ru.caldadex.zwth.UPDATE_PERIOD_CHANGE");
				sendBroadcast(intent);	
				if (newValue.toString().equals("0")) {
					nighttimeUpdate.setEnabled(false);
					nighttimeUpdate.setChecked(false);
				}
				else
					nighttimeUpdate.setEnabled(true);
				return true;
			}
		});	
		
		getCitiesInfo();
		
		getDisplaySize();
		
		// With the firstAdd extra the code simulates two taps, first on the cities entry of the
		// main screen and then on the add entry inside it, so the user lands straight in
		// AddCityDialog. Each entry's order is passed as the clicked position.
		if (getIntent().getBooleanExtra("firstAdd", false)) {
			PreferenceScreen screen =  (PreferenceScreen)findPreference("mainScreen");
			int pos = findPreference("citiesScreen").getOrder();
			screen.onItemClick(null, null, pos, 0);
			screen =  (PreferenceScreen)findPreference("citiesScreen");
			pos = findPreference("addCity").getOrder();
			screen.onItemClick(null, null, pos, 0);	
		}
		
		final ListPreference iconsSet = (ListPreference) findPreference("icons");
		if (iconsSet.getValue() == null)
			iconsSet.setValueIndex(0);
		iconsSet.setSummary(iconsSet.getEntry());
		iconsSet.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {	
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is looked up by index in icons_entries, so that array must list its
				// entries in the same order as the preference's values.
				int i = iconsSet.findIndexOfValue(newValue.toString());
				String entry = context.getResources().getStringArray(R.array.icons_entries)[i];
				preference.setSummary(entry);
				// Broadcasts WEATHER_WIDGET_UPDATE, the same action sent after a deleted city is
				// detached from its widgets.
				Intent intent = new Intent("ru.caldadex.zwth.WEATHER_WIDGET_UPDATE");
				context.sendBroadcast(intent);	
				
				return true;
			}
		});	
		
		final ListPreference styles = (ListPreference) findPreference("styles");
		if (styles.getValue() == null)
			styles.setValueIndex(0);
		styles.setSummary(styles.getEntry());
		styles.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {	
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same index lookup as for icons, against style_entries; a style change sends no
				// broadcast.
				int i = styles.findIndexOfValue(newValue.toString());
				String entry = context.getResources().getStringArray(R.array.style_entries)[i];
				preference.setSummary(entry);
				
				return true;
			}
		});	
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	
	/**
	 * Resolves the picked image's content URI to a file path through the MediaStore DATA column
	 * and passes it to CityDialog.setBackground, which stores and shows it. Any exception while
	 * resolving the path is reported with a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == backgroundImage)
		{
			if (data != null) {
				if (data.getData() != null) {
		           Uri uri = data.getData();  
               try {  
                   String[] filePathColumn = { MediaStore.Images.Media.DATA };  
                   Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);  
                   if (cursor != null) {
                       if (cursor.moveToFirst()) {
                           cityDialog.setBackground(cursor.getString(cursor.getColumnIndex(filePathColumn[0])));
                       }  
                   }  
                   cursor.close();  
               } catch (Exception e) {  
                   e.printStackTrace();  
                   Toast.makeText(this, getString(R.string.cant_load_image), Toast.LENGTH_SHORT).show();
               }  
				}
			}
		}
		// The result is passed on to the superclass for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the default display's width and height once; the values are later compared with image
	 * bounds in calculateInSampleSize.
	 */
	private void getDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
	}
	
	/**
	 * Builds the period summary. "0.5" uses the half-hour string, "0" replaces the whole text with
	 * the do-not-update string, and any other value is inserted as a number, so "3" gives the
	 * update_every text, a space, "3" and the hour text.
	 */
	private String weatherUpdatesPeriodSummary(String value) {
		String s = getString(R.string.update_every) + " ";
		if (value.equals("0.5"))
			s += getString(R.string.hour_0_5);
		else if (value.equalsIgnoreCase("0"))
			s = getString(R.string.do_not_update);
		else
			s += value + getString(R.string.hour);
		
		return s;
	}

	/**
	 * Search-and-pick dialog with a text field pinned to the bottom and a provider-fed list above
	 * it. Typing replaces the list's cursor with search results; scrolling to the end raises the
	 * row limit by 30 and requeries.
	 */
	private class AddCityDialog extends Dialog { 
		private CityAdapter sa;
		private RelativeLayout mll = new RelativeLayout(WeatherPreferences.this);
		/**
		 * Row limit for the unfiltered list, passed as the selection string of the addCityList
		 * query; starts at 30 and grows in steps of 30.
		 */
		private int visibleCities = 30;
		/**
		 * Lower-cased text of the search field; an empty value selects the unfiltered list.
		 */
		private String serchString = "";
		/**
		 * Cursor most recently handed to the adapter; each refresh replaces it.
		 */
		private Cursor cr = null;
		/**
		 * Reused for both children: first for the bottom-aligned edit text, then for the list
		 * above it.
		 */
		private LayoutParams lp;
		
		
		public AddCityDialog(final Context context) {
			super(context);
			setTitle(context.getResources().getString(R.string.add) + ":");
	  	mll.setFocusableInTouchMode(true);
			setContentView(mll);
			// Resizes the dialog when the keyboard opens, so the bottom-aligned field stays in
			// view.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			EditText et = new EditText(context);
			et.setHint(R.string.add_city_hint);
			// The list's ABOVE rule refers to this id, which places the list over the field.
			et.setId(R.id.edit_text_city_id);
			
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			InputFilter filter = new InputFilter() { 
	      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	      	// An inserted chunk containing any character other than word characters, spaces or
	      	// hyphens is dropped whole by returning "". An empty source, as produced by deletions,
	      	// is always kept. \p{L} adds the letters that Android's \w takes and the JVM's
	      	// (ASCII only) does not, such as Cyrillic.
	      	if (!source.equals("") && !source.toString().matches("[\\w\\p{L} -]+")) {
	          return "";
	      	}
					return source;
	      } 
			}; 
			et.setFilters(new InputFilter[]{filter});
			
			et.addTextChangedListener(new TextWatcher() {
				
				// Every change of the text requeries at once, so each keystroke runs a provider
				// query.
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String str = s.toString();
					serchString = str.toLowerCase();
					refreshAdapter();
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			et.setLayoutParams(lp);
			mll.addView(et);

			
			// The adapter starts with a null cursor because cr has not been queried yet;
			// refreshAdapter fills it straight after.
			sa = new CityAdapter(WeatherPreferences.this, cr, false);
			
			refreshAdapter();

			cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/addCityList"), null, ""+visibleCities, null, null);
			// The adapter takes this cursor and closes the one refreshAdapter gave it.
			sa.changeCursor(cr);
		  ListView lvc = new ListView(context); 
		  lvc.setAdapter(sa);
		  lvc.setOnItemClickListener(new OnItemClickListener() {
		  	@Override
		  	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		  		// The row id comes from the cursor's _id column and is taken as the id of the city
		  		// to add.
		  		addCity((int)id);
		  	}
		  });
		  lvc.setOnScrollListener(new OnScrollListener() {
			  public void onScrollStateChanged (AbsListView view, int scrollState) {}

				@Override
			  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			  	// load 30 more cities once the end of the list is reached
			  	if(firstVisibleItem + visibleItemCount >= visibleCities) {
			  		// Example: with a limit of 30 and rows 20 to 29 visible, 20 + 10 >= 30, so the
			  		// limit becomes 60 and the list is requeried. In search mode the limit still
			  		// grows, but refreshAdapter queries with a fixed limit of 30.
			  		visibleCities+=30;
			  		refreshAdapter();
			  	}
				}
			});
		  
		  // A fresh LayoutParams object is needed because the first one stays attached to the edit
		  // text.
		  lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		  lp.addRule(RelativeLayout.ABOVE, R.id.edit_text_city_id);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		  lvc.setLayoutParams(lp);
		  mll.addView(lvc);		  
		}
		
		/**
		 * An empty search loads the first visibleCities rows of addCityList; otherwise
		 * refreshAdapter1 is queried with the search text and a limit of 30. If that finds nothing
		 * and the text ends in a space, it retries once without that space, so "abc " falls back
		 * to "abc".
		 */
		private void refreshAdapter() { 
			
			if (serchString.length() == 0){				
			  cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/addCityList"), null, ""+visibleCities, null, null);
			} else {					
			cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/refreshAdapter1"), null, null, new String[] {""+serchString, "30"}, null);
			if ((cr.getCount()) == 0) {
				if (serchString.substring(serchString.length()-1, serchString.length()).equals(" ")) {
				cr.close();
				cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/refreshAdapter1"), null, null, new String[] {""+ serchString.substring(0, serchString.length()-1), "30"}, null);
				}
			}
			
			}
			
			// changeCursor closes the cursor the adapter held before, so earlier query results do
			// not stay open.
			sa.changeCursor(cr);
			sa.notifyDataSetChanged();	
		}
		
		/**
		 * Rejects a city that already has status rows with a toast. Otherwise it counts the rows
		 * of the addCity query and inserts only while fewer than 5 exist, passing as arguments the
		 * id, the Unix epoch formatted in local time as yyyy-MM-dd'T'HH:mm:ss, and whether this is
		 * the first city.
		 */
		private void addCity(int i) {
			Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), null, "city_id = ?", new String[] {""+i}, null);
			if (cr.getCount() > 0) {
				String t = getString(R.string.already_has_city);
				Toast.makeText(WeatherPreferences.this, t, Toast.LENGTH_SHORT).show();
			}
			else {
				cr.close();
				cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/addCity"), null, null, null, null);
			
				if (cr.getCount() < 5) {
					String t = getString(R.string.add_new_city);
					Toast.makeText(WeatherPreferences.this, t, Toast.LENGTH_SHORT).show();
				
					// True only when no city exists yet: a count of 0 sends "true", any other
					// count sends "false".
					boolean first = (cr.getCount() == 0)? true:false;
				
					context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/addCity"), 
						null,
						null, 
						new String [] {""+i, 
						new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(0)),
						""+first});
				
					// Rebuilds the cities screen before opening CityDialog on the new city, so its
					// entry is already there when that dialog closes.
					getCitiesInfo();
					dismiss();
										
					cityDialog.setCity(i);
					cityDialog.show();
					// setLayout is applied after show so that the dialog window fills the screen.
					cityDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT);
				}
				else {
					String t = getString(R.string.maximum_cities);
					Toast.makeText(WeatherPreferences.this, t, Toast.LENGTH_SHORT).show();
				}	
			}	
			
			// Closes whichever cursor is current: the status cursor when the city already exists,
			// otherwise the addCity cursor.
			cr.close();
		}
		
		/**
		 * Rebuilds the cities screen whenever the dialog is closed with back.
		 */
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			getCitiesInfo();
		}
		
		/**
		 * Binds each result row to the city, the region and the cc column after the sources label.
		 * Its autoRequery argument is ignored and false is passed.
		 */
		private class CityAdapter extends CursorAdapter {
			public CityAdapter(Context context, Cursor c,
					boolean autoRequery) {
				super(context, c, false);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.add_city_dialog, parent, false);
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView tv1 = (TextView) view.findViewById(R.id.tvACDCity);
				tv1.setText(cursor.getString(cursor
						.getColumnIndex("city")));

				TextView tv2 = (TextView) view.findViewById(R.id.tvACDRegion);
				tv2.setText(cursor.getString(cursor
						.getColumnIndex("region")));
				
				TextView tv3 = (TextView) view.findViewById(R.id.tvACDSource);		
				tv3.setText(getString(R.string.sources)+": " + cursor.getString(cursor
						.getColumnIndex("cc")));
			}
		}


	}

	/**
	 * Per-city editor reused for every city. setCity loads the city's position, auto-update flag
	 * and source rows; the buttons move the city up or down, delete it or pick a background image,
	 * and tapping a source toggles it.
	 */
	private class CityDialog extends Dialog {
		private Button up;
		private Button down;
		private Button del;
		private CheckBox cba;
		private ImageView ivBackground;
		/**
		 * Id of the city currently loaded; it is also the prefix of that city's background keys in
		 * SharedPreferences.
		 */
		private int city_id;
		private CityAdapter cityAdapter;
		/**
		 * Largest position value, read from maxStatusId; the down button is disabled when
		 * positionId equals it.
		 */
		private int positionCount;
		/**
		 * _id of the city's source-0 status row, used as its place in the city ordering.
		 */
		private int positionId;
		private Context context;
		private Bitmap backgroundImg;

		public CityDialog(final Context context) {
			super(context);
			this.context = context;
			setContentView(R.layout.city_dialog);
			up = (Button) findViewById(R.id.btnCDUp);
			down = (Button) findViewById(R.id.btnCDDown);
			del = (Button) findViewById(R.id.btnCDDelete);
			cba = (CheckBox) findViewById(R.id.cbCDAutoupdate);
			ivBackground = (ImageView) findViewById(R.id.ivCDBackground);
			
			up.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickUpDown(true);
				}
			});

			down.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickUpDown(false);
				}
			});
			
			
			del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteCity();				
				}
			});
			
			ivBackground.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The picked image is delivered to the activity's onActivityResult, not to
					// this dialog.
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), backgroundImage);
				}
			});
			
			cba.setButtonDrawable(context.getResources().getDrawable(R.drawable.preferences_checkbox));
			cba.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					autoUpdate(isChecked);
				}
			});
		}

		/**
		 * Queries the source-0 status row for the position, maxStatusId for the upper bound,
		 * simpleCityQuery for the title and the rows with a source other than 0 for the list. When
		 * a query finds no row, positionId or positionCount keeps its previous value.
		 */
		public void setCity(int city_id) {
			String city = "";
			
			this.city_id = city_id;
			
			Cursor cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), 
					null, 
					"city_id = ? AND source_id = ?",
					new String[] {""+city_id, "0"},
					null);
			if (cursor != null) {
			if (cursor.moveToFirst())
			positionId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			cursor.close();
			}
			
			cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/maxStatusId"), 
					   null, null, null, null);
			if (cursor != null) {
			if (cursor.moveToFirst()) 
				positionCount = cursor.getInt(cursor
					.getColumnIndex("max"));
			cursor.close();
			}
			

			cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"), 
							null, 
							"_id = ?",
							new String[] {""+city_id},
							null);
			if (cursor != null) {
			if (cursor.moveToFirst()) 
				city = cursor.getString(cursor
					.getColumnIndex("city"));
			}
			
			cursor.close();
			
			// The adapter of the city shown before is replaced below, so its cursor is closed.
			if (cityAdapter != null)
				cityAdapter.changeCursor(null);
			// The adapter owns this cursor; it is closed through changeCursor when the list is
			// refreshed or the next city is loaded.
			cityAdapter = new CityAdapter(WeatherPreferences.this,
				context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), 
				null,
				"city_id = ? AND source_id != ?",
				new String[] {""+city_id, "0"},
				null),
				false);
			
			setUpDownEnabled();
			
			Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), 
					null,
					"source_id = ? AND city_id = ?",
					new String[] {"0", ""+city_id},
					null);
			
			if (cr != null) {
				// A null update_status on the source-0 row means auto-update is off; any value
				// means on.
				if (cr.moveToNext()) {
					if (cr.isNull(cr.getColumnIndex("update_status")))
						cba.setChecked(false);
					else
						cba.setChecked(true);
				}				
			}
			
			cr.close();
			
			ListView lvc = (ListView) findViewById(R.id.lvCDSource);
			lvc.setAdapter(cityAdapter);
			lvc.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Passes the clicked row's cursor, already positioned on that row, to
					// updateCityStatus.
					updateCityStatus((Cursor) parent.getItemAtPosition(position));
					String t = getString(R.string.wait_next_update);
					Toast.makeText(WeatherPreferences.this, t, Toast.LENGTH_SHORT).show();
				}
			});
			setTitle(city);
			// With an empty path nothing is stored; the call only shows the background saved for
			// this city or clears the image.
			setBackground("");
		}
		
		/**
		 * A non-empty path is saved before display under keys built from the city id, so city 7
		 * uses 7_visible and 7_path. The file is decoded twice: first only its bounds, to choose
		 * inSampleSize, then its pixels at that reduced size.
		 */
		public void setBackground(String imagePath) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				
			if(!imagePath.isEmpty()) {
			  SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(city_id + "_visible", true);
				editor.putString(city_id + "_path", imagePath);
				editor.commit();
			}
				
			if(sp.getBoolean(city_id + "_visible", false)) {
			String path = sp.getString(city_id + "_path", "");
			if(!path.isEmpty()) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        backgroundImg = BitmapFactory.decodeFile(path, options);
			
			ivBackground.setImageBitmap(backgroundImg);
			ivBackground.setScaleType(ScaleType.CENTER_CROP);
			ivBackground.setAlpha(95);
		}
		} else
			ivBackground.setImageBitmap(null);
		}
		
		/**
		 * Example on a 480x800 display: a 1920x2560 image gives a height ratio of round(2560/800)
		 * = 3 and a width ratio of round(1920/480) = 4. The smaller one, 3, is taken, then a
		 * height over 512 adds 1 and a height over 1024 adds 1 more, giving 5. An image within the
		 * screen and at most 512 high keeps 1.
		 */
		private int calculateInSampleSize (BitmapFactory.Options options) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
		  if (height > displayHeight || width > displayWidth) {
		  	final int heightRatio = Math.round((float) height / (float) displayHeight);
		    final int widthRatio = Math.round((float) width / (float) displayWidth);
        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		  }
		  if (height > 512 || inSampleSize > 512) {
        inSampleSize++;
      }
      if (height > 1024 || inSampleSize > 1024) {
        inSampleSize++;
      }
			
			return inSampleSize;
		}
		
		/**
		 * Moves positionId by one and sends it with the city id to positionUp or positionDown,
		 * then sets the cityPosition flag through changeCityPosition, where -1 leaves cityCount
		 * unchanged, and updates the buttons.
		 */
		private void clickUpDown(boolean up) {
			if (up) {
				positionId--;
				context.getContentResolver().
				update(Uri.parse("content://ru.caldadex.zwth.weather/positionUp"),
						null, null, new String[] {""+positionId, ""+city_id});
			}
			else {
				positionId++;
				context.getContentResolver().
				update(Uri.parse("content://ru.caldadex.zwth.weather/positionDown"),
						null, null, new String[] {""+positionId, ""+city_id});
			} 

			changeCityPosition(-1, true);
			setUpDownEnabled();
		}
		
		/**
		 * Up is off at position 0 and down at positionCount, so the city cannot be moved past
		 * either end; with positionCount 4 and positionId 4 only up is enabled.
		 */
		private void setUpDownEnabled() {
			if (positionId == 0)
				up.setEnabled(false);
			else
				up.setEnabled(true);
			
			if (positionCount == positionId)
				down.setEnabled(false);
			else
				down.setEnabled(true);
		}
		
		/**
		 * Writes 0 to the source-0 row's update_status when checked and null when unchecked; null
		 * is what setCity reads as off.
		 */
		private void autoUpdate(boolean check) {
			ContentValues cv = new ContentValues();
			
			if (check == true)
			  cv.put("update_status", 0);
			else
				cv.putNull("update_status");
			
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), 
					cv,
					"city_id = ? AND source_id = ?",
					new String[] {""+city_id, "0"});
		}
		
		/**
		 * Deletes the city in the provider, detaches and refreshes its widgets, rebuilds the
		 * cities screen, drops the background keys and then closes. The keys are built from
		 * city_id, which still holds this city until setCity runs again.
		 */
		private void deleteCity() {
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteCity"),
					""+city_id, 
					null);

			deleteWidget();
			
			getCitiesInfo();
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(city_id + "_visible");
			editor.remove(city_id + "_path");
			editor.commit();
			
			dismiss();
		}
		
		/**
		 * Widgets showing this city get a null city_id rather than being removed, and
		 * WEATHER_WIDGET_UPDATE is then broadcast.
		 */
		private void deleteWidget() {
			ContentValues cv = new ContentValues();
			cv.putNull("city_id");
			
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"),
					    cv, "city_id = ?",
					    new String [] {""+city_id});
			
			Intent intent = new Intent("ru.caldadex.zwth.WEATHER_WIDGET_UPDATE");
			sendBroadcast(intent);			
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			getCitiesInfo();
		}
		
		@Override
		public void onDetachedFromWindow() {
			// Releases the view's reference to the decoded background when the dialog leaves the
			// window.
			super.onDetachedFromWindow();
			ivBackground.setImageBitmap(null);		
		}
		
		// toggles whether the given source is updated for this city
		private void updateCityStatus(Cursor c) {
			ContentValues cv = new ContentValues();
			int id = c.getInt(c.getColumnIndex("source_id"));
			
			// A null status turns the source on by writing 10; any other value is cleared together
			// with update_time.
			if (c.isNull(c.getColumnIndex("update_status"))) {
				Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"),
						null,
						"city_id = ? AND source = ?",
						new String[] {""+city_id, ""+id},
						null);
				if (cr.getCount() > 0)
					cv.put("update_status", 10);
				else
					cv.put("update_status", 10);
				cr.close();
			}
			else {
				cv.putNull("update_status");
				cv.putNull("update_time");
			}
			
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"),
					cv,
					"city_id = ? and source_id = ?",
					new String[] {""+city_id, ""+id});
			
			// Requeries the source rows so the list shows the new state; changeCursor closes the
			// old cursor.
			cityAdapter.changeCursor(context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"),
					null,
					"city_id = ? AND source_id != ? ",
					new String[] {""+city_id, "0"},
					null));
			cityAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Each row shows the source's icon and name from WeatherConverter and a checkbox that is
		 * checked when update_status is set. The checkbox is made unfocusable and unclickable so
		 * taps reach the list's item click listener.
		 */
		private class CityAdapter extends CursorAdapter {
			public CityAdapter(Context context, Cursor c,
					boolean autoRequery) {
				super(context, c, autoRequery);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.preference_city_item, parent, false);
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.cbCISourceAvailable);
				ImageView iv = (ImageView) view.findViewById(R.id.ivCISource);
				iv.setImageDrawable(weatherConverter.getSourceImage(cursor
						.getInt(cursor.getColumnIndex("source_id"))));
				TextView tv = (TextView) view.findViewById(R.id.tvCISource);
				tv.setText(weatherConverter.getSourceName(cursor
						.getInt(cursor.getColumnIndex("source_id"))));
				cb.setButtonDrawable(context.getResources().getDrawable(R.drawable.preferences_checkbox));
				if (cursor.isNull(cursor.getColumnIndex("update_status"))) {
				  cb.setChecked(false);
				} else {
					cb.setChecked(true);
				}
				
				cb.setFocusable(false);
			  cb.setClickable(false);
			}
		}
	}

	/**
	 * Clears the screen, re-adds the add entry first and then one entry per row of getCitiesInfo
	 * in the provider's order. It runs after each add, delete and back press, so the list follows
	 * the provider.
	 */
	private void getCitiesInfo() {
		citiesScreen.removeAll();

		final Preference ac = new Preference(this);
		ac.setKey("addCity");
		ac.setTitle(context.getResources().getString(R.string.add));
		ac.setSummary(context.getResources().getString(R.string.new_city));
		citiesScreen.addPreference(ac);
		ac.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				addCityDialog = new AddCityDialog(WeatherPreferences.this);
				addCityDialog.show();
					   
				return true;
			}
		});

		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/getCitiesInfo"),
				null, null, null, null);
		
		if (cursor != null) {
		if (cursor.moveToFirst()) {
			do {
       fillCity(cursor.getInt(cursor
								.getColumnIndex("city_id")),
				cursor.getString(cursor.getColumnIndex("city")),
				cursor.getInt(cursor.getColumnIndex("whole")),
				cursor.getInt(cursor.getColumnIndex("usable")),
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getCount(),
				cursor.getString(cursor.getColumnIndex("region")));
    		} while (cursor.moveToNext());
			}
		}
		cursor.close();
	}


	/**
	 * Each entry's key is the city id as text, and the click listener parses it back to choose the
	 * city. The summary is the region, a line break, then the total and available source counts,
	 * e.g. 4 and 3.
	 */
	private void fillCity(int city_id, String cityName, int whole, int usable, int id, int count, String regoin) {
		final Preference city = new Preference(this);
		city.setKey(""+city_id);
		city.setTitle(cityName);
		city.setSummary(regoin+"\n"+getString(R.string.total_sources)+ " "+ whole +", "+getString(R.string.availabe)+" " + usable);
		city.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				cityDialog.setCity(Integer.parseInt(city.getKey()));
				cityDialog.show();
				cityDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT);
				return true;
			}
		});
		citiesScreen.addPreference(city);

	}
	
	/**
	 * Sets cityPosition to true in the default preferences and, unless count is -1, also stores it
	 * as cityCount; commit writes the change synchronously.
	 */
	private void changeCityPosition (int count, boolean position) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = sharedPrefs.edit();

		if (count != -1)
		editor.putInt("cityCount", count);
		editor.putBoolean("cityPosition", true);
		editor.commit();
	}
	
}
