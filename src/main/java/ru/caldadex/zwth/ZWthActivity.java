/*
 * Main weather screen: one pager page and one action bar tab for each city row from the zwthTabs
 * URI, with tab selection and page swipes keeping each other in step. On create and on restart it
 * first compares the stored currentVersion preference with the package version. On a mismatch it
 * shows a blocking progress dialog and starts a background insert on the checkDatabase URI. The
 * rest of startup then waits until a change to currentVersion reaches the preference listener
 * while that dialog is showing. refreshCityList replaces cityCursor, which both the pager adapter
 * and the tabs read. Preference changes for the city list, version or style trigger refresh,
 * startup or recreation of the screen.
 */
package ru.caldadex.zwth;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class ZWthActivity extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private WeatherPagerAdapter wpa;
	private Context context;
	/**
	 * Holds rows with city_id and city; pager positions and tab indexes both match its row order.
	 * It is closed when replaced and in onDestroy.
	 */
	private Cursor cityCursor;
	private ViewPager weatherPager;
	private ActionBar bar;
	private ProgressDialog pd;
	private HelpDialog helpDialog;
	private FragmentManager fm;	
	private ImageView ivBackground;
	
	
	@SuppressWarnings("deprecation") @Override
	public void onCreate(Bundle savedInstanceState) {		
		context = this;		
		// Runs before super.onCreate so the chosen theme applies before any view is inflated.
		setStyle();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zwth);
        fm = getSupportFragmentManager();
		wpa = new WeatherPagerAdapter(fm);
		weatherPager = (ViewPager)findViewById(R.id.vpZWeatherPager);
		weatherPager.setAdapter(wpa);
		// Keeps up to six pages on each side of the current one alive instead of rebuilding them
		// on each swipe.
		weatherPager.setOffscreenPageLimit(6);
		weatherPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Tabs are added in cursor order, as pages are, so the same index selects the
				// matching tab.
				bar.setSelectedNavigationItem(position);
			}			
		});
		// ErrorHandler captures the current default handler in its constructor, before this call
		// replaces it, so crashes still reach the previous handler. One left by an earlier instance
		// of this activity is replaced, not chained.
		Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// When a database update has started, normalStart is left to the currentVersion preference
		// change.
		if (checkForDatabaseUpdate()) {
			normalStart();
		}		
	}	
	@Override
	public void onResume() {
		super.onResume();
		setBackground();		
	}
	@Override
	public void onRestart() {
		super.onRestart();
		// Repeats the version check when the user returns to the screen.
		if (checkForDatabaseUpdate()) {
			normalStart();
		}
	}
	@Override
	public void onDestroy() {
		// A recreated activity must stop hearing preference changes: its pager has no host left.
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
		if (cityCursor != null) {
			cityCursor.close();
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Dismissed here so the dialog window does not outlive the activity.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.zwth_menu, menu);
		return true;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.mZMRefresh:
			Intent intent = new Intent(context, WeatherUpdateService.class);
			intent.putExtra("city", -2);
			startService(intent);
			break;
		case R.id.mZMSettings:
			intent = new Intent(this, WeatherPreferences.class);
			startActivity(intent);
			break;
		case R.id.mZMHelp:
			helpDialog = new HelpDialog(this);
			helpDialog.show();
			break;
		case R.id.mZMSimpleView:
			// commit writes synchronously, so the toggled flag is stored before the fragments are
			// told to change view.
			simpleViewClick();
			changeFragmentView();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private void simpleViewClick() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is spelled simplwView and must match wherever else the flag is read.
		boolean simpleView = sp.getBoolean("simplwView", false);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("simplwView", !simpleView);
		editor.commit();
	}
	private void changeFragmentView() {		
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> lf = fm.getFragments();
		for (int i = 0; lf != null && i < lf.size(); i++) {
			// Every fragment in this manager is assumed to be a WeatherFragment. The list is null
			// before any page was added, and holds null where the pager removed a page.
			WeatherFragment wf = (WeatherFragment) lf.get(i);
			if (wf != null) {
				wf.changeView();
			}
		}		
	}
	
	private class WeatherPagerAdapter extends FragmentStatePagerAdapter {

		public WeatherPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public int getCount() {
			// With no cursor the pager shows no pages.
			return cityCursor != null ? cityCursor.getCount() : 0;
		}

		@Override
		public Fragment getItem(int fragmentPosition) {			
			WeatherFragment fragment = null;
			if (cityCursor != null) {
				// Moves the shared cursor, which normalStart and refreshCityList also walk, so its
				// position is not relied on between calls.
				cityCursor.moveToPosition(fragmentPosition);
				fragment = new WeatherFragment();
				Bundle bb = new Bundle();
				// Each page gets only its city id as an argument.
				bb.putInt("city", cityCursor.getInt(cityCursor.getColumnIndex("city_id")));
				fragment.setArguments(bb);				
			}
			return fragment;
		}
		@Override
		public int getItemPosition(Object object) {
			// A move, delete or add changes which city stands at a position, so every page is rebuilt.
			return POSITION_NONE;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles stay empty because the tabs carry the city names.
			return "";
		}		
	}	
	
	private void normalStart() {
		// bar must be set here before refreshCityList adds tabs to it.
		bar = getSupportActionBar();		
		refreshCityList();
		refreshWeatherAdapter();
		Intent intent = getIntent();
		// When the launch intent carries city_id, the tab whose row matches is selected. The scan
		// runs to the end, so the last matching row wins.
		if (intent != null && intent.hasExtra("city_id") && cityCursor != null && cityCursor.moveToFirst()) {
			do {
				if (cityCursor.getInt(cityCursor.getColumnIndex("city_id")) == intent.getIntExtra("city_id", -1)) {
					bar.setSelectedNavigationItem(cityCursor.getPosition());
				}
			} while (cityCursor.moveToNext());
		}
	}
	/**
	 * Returns true only when the stored version equals the package version. A stored value of none
	 * starts a first load (type 0), and any other mismatch starts an update (type 1); both return
	 * false.
	 */
	private boolean checkForDatabaseUpdate() {
		String currentVersion = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, currentVersion stays empty and still takes part in the
			// comparison below.
			currentVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String localVersion = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("currentVersion", "none");
		if (localVersion.equals("none")) {
			datebaseUpdate(0, currentVersion);			
		}
		else if (!localVersion.equals(currentVersion)) {
			datebaseUpdate(1, currentVersion);
		} else {
			return true;
		}
		return false;
	}
	/**
	 * The dialog cannot be cancelled, so the screen stays blocked until the currentVersion
	 * listener dismisses it.
	 */
	private void datebaseUpdate(int type, String currentVersion) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		pd = new ProgressDialog(context);
		if (type == 0) {
			pd.setMessage(context.getString(R.string.loading_cities));
		} else if (type == 1) {
			pd.setMessage(context.getString(R.string.update_cities));
		}
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		pd.show();
		// When database_lock_4_update is true, no new insert starts, but the dialog is still shown
		// and waits for the same version change.
		if (sp.getBoolean("database_lock_4_update", false) == false) {
			new Thread() {
				@Override
				public void run() {
					try {
						// The insert carries no values and runs on its own thread, away from the
						// main thread.
						context.getContentResolver().insert(Uri.parse("content://ru.caldadex.zwth.weather/checkDatabase"), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	private void setStyle() {
		// A style other than dark or light leaves the theme the activity already has.
		String style = PreferenceManager.getDefaultSharedPreferences(context).getString("styles", "dark");
		if (style.equalsIgnoreCase("dark")) {
			setTheme(R.style.Dark);
		} else if (style.equalsIgnoreCase("light")) {
			setTheme(R.style.Light);
		}
	}	
	
	private void setBackground() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String style = sp.getString("styles", "dark");
		ivBackground = (ImageView)findViewById(R.id.ivZBackground);
		// Background images are on by default.
		if (sp.getBoolean("backgroundImage", true)) {				
			if (style.equalsIgnoreCase("dark")) {	
				ivBackground.setImageResource(R.drawable.background_dark_1);
			} else if (style.equalsIgnoreCase("light")) {				
				ivBackground.setImageResource(R.drawable.background_light_1);
			}
			// CENTER_CROP fills the view while keeping the image's aspect ratio.
			ivBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {						
			ivBackground.setImageDrawable(null);
		}		
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {		
		// Resets cityPosition to false and then rebuilds the cursor, tabs and pager. If the flag
		// was true, this write calls the listener once more before the value settles.
		if (key.equalsIgnoreCase("cityCount") || key.equalsIgnoreCase("cityPosition")) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);			
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("cityPosition", false);
			editor.commit();
			refreshCityList();
			refreshWeatherAdapter();
		} else if (key.equalsIgnoreCase("currentVersion")) {
			// Acts only while the update dialog is showing, so a version write at other times does
			// not restart the screen.
			if (pd.isShowing()) {
				pd.dismiss();
				normalStart();
			}
		} else if (key.equalsIgnoreCase("styles")) {
			setStyle();
			setBackground();
			// recreate exists only from Honeycomb on. Older versions restart by finishing and
			// relaunching with the same intent, with transitions turned off.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Intent intent = getIntent();
				overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);
			} else {
				receateApp();
			}
		}
	}
	/**
	 * Annotated because recreate is called only on Honeycomb and later, as chosen by the caller.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void receateApp() {
		recreate();
		
	}

	private void refreshCityList() {	
		// Old tabs are removed first so only rows of the new cursor get tabs.
		bar.removeAllTabs();
		// The pager reads the cursor through this field, so the one replaced here is no longer read.
		if (cityCursor != null) {
			cityCursor.close();
		}
		cityCursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/zwthTabs"), null, null, null, null);
		// The pager counts this cursor: it must hear of the change before a tab selected below moves it.
		wpa.notifyDataSetChanged();
		if (cityCursor != null) {
			if (cityCursor.moveToFirst()) {
				do {
					ActionBar.Tab tab = bar.newTab();
					tab.setText(cityCursor.getString(cityCursor.getColumnIndex("city")));
					tab.setTabListener(new ActionBar.TabListener() {					
						@Override
						public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {					
						}					
						@Override
						public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
							weatherPager.setCurrentItem(tab.getPosition());
						}						
						@Override
						public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {			
						}
					});
					bar.addTab(tab);
				} while (cityCursor.moveToNext());
				// Tab mode is used only when at least one city exists.
				bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			} else {
				((TextView)findViewById(R.id.tvZAdd)).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, WeatherPreferences.class);
						intent.putExtra("firstAdd", true);
						context.startActivity(intent);
					}
				});
				bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		}
	}
	private void refreshWeatherAdapter() {
		// Shows the pager when there is at least one city row, and the add prompt otherwise.
		if (cityCursor.getCount() != 0) {
			((TextView)findViewById(R.id.tvZAdd)).setVisibility(View.GONE);
			((ViewPager)findViewById(R.id.vpZWeatherPager)).setVisibility(View.VISIBLE);
		} else {
			((ViewPager)findViewById(R.id.vpZWeatherPager)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tvZAdd)).setVisibility(View.VISIBLE);
		}
	}
	
	private class ErrorHandler implements Thread.UncaughtExceptionHandler {		
		/**
		 * Handler that each crash is passed on to; the constructor makes sure it is never another
		 * ErrorHandler.
		 */
		Thread.UncaughtExceptionHandler defaultUEH;
		ErrorHandler() {
			defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			// Unwrapping keeps the chain one level deep, however many times the activity is
			// recreated.
			if (defaultUEH instanceof ErrorHandler) {
				defaultUEH = ((ErrorHandler) defaultUEH).defaultUEH;
			}
		}		
		@Override
		public void uncaughtException(final Thread t, final Throwable ex) {
			final Writer result = new StringWriter();			
		    final PrintWriter printWriter = new PrintWriter(result);			    
		    ex.printStackTrace(printWriter);			    
		    final String stacktrace = result.toString(); 
		    // Crash logs go in a folder named after the package at the root of external storage.
		    File sdPath = Environment.getExternalStorageDirectory();		    
		    File appDir = new File(sdPath.getAbsolutePath() + "/ru.caldadex.zwth");		    
		    // The folder is created even when logging is off, since writeFile is what checks the
		    // saveLogFile flag.
		    appDir.mkdirs();
		    writeFile(appDir, stacktrace);
		    // Passing the crash on lets the previous handler finish the default crash handling.
		    if (defaultUEH != null) {
		    	defaultUEH.uncaughtException(t, ex);		    	
		    }		    
		}		
		private void writeFile (File f, String s) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("saveLogFile", false)) {
				// Appended, so each crash is kept next to app_logs.
				try {
					BufferedWriter bw = new BufferedWriter(new FileWriter(f.getAbsolutePath() + "/crash_logs", true));
					bw.append(s);
					bw.newLine();
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Help dialog whose two links close it and open full-screen inner dialogs with the interface
	 * or colour help layouts.
	 */
	private class HelpDialog extends Dialog {
		InnerDialog interfaceDialog;
		InnerDialog colorsDialog;
		
		HelpDialog(Context context) {
			super(context);
			setCanceledOnTouchOutside(true);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.help_dialog);			
			interfaceDialog = new InnerDialog(context);
			interfaceDialog.setLayout(R.layout.help_interface_dialog);			
			colorsDialog = new InnerDialog(context);
			colorsDialog.setLayout(R.layout.help_color_dialog);
			((TextView)findViewById(R.id.tvHDInterface)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					interfaceDialog.show();					
				}
			});
			((TextView)findViewById(R.id.tvHDColors)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					colorsDialog.show();
				}
			});
			// The label shows Version: only when the lookup fails; otherwise it shows the name and
			// code, for example 1.2 (5).
			String ver = "Version: ";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				ver = pInfo.versionName;
				ver += " (" + pInfo.versionCode + ")";
			} catch (Exception e) {
				e.printStackTrace();
			}
			((TextView)findViewById(R.id.tvHDVersion)).setText(ver);
		}
		@Override
		public void onStart() {
			super.onStart();
			// Set after super.onStart so the dialog fills the screen each time it is shown.
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		@Override
		public boolean onTouchEvent(MotionEvent me) {			
			// Returns true without calling Dialog.onTouchEvent, so touches that no view handles
			// are consumed here.
			return true;
		}
		
		private class InnerDialog extends Dialog {		
			
			InnerDialog(Context context) {
				super(context);
				setCanceledOnTouchOutside(true);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			@Override
			public void onStart() {
				super.onStart();
				getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}			
			/**
			 * Lets HelpDialog give each inner dialog its own layout after it is built.
			 */
			public void setLayout(int layout) {
				setContentView(layout);
			}			
			@Override
			public boolean onTouchEvent(MotionEvent me) {			
				return true;
			}
		}
	}
}
