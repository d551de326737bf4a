/*
 * Shows a city's weather header for today inside a parent fragment: the summary forecast, a row of
 * per-source update badges and, in the full layout, an expandable list comparing sources. Each
 * refresh goes through todayWeather, which sets the update-button listener, redraws the badges
 * with sourceProgress, then reads the summary status and fills the fields through usableToday or
 * clears them through unusableToday. The simpleView flag picks both the layout and the set of view
 * ids every method looks up, so it must keep the value it had when vi was inflated. The exId field
 * carries which inner list is expanded across redraws, because the inner adapter is rebuilt on
 * every refresh. All data comes from content provider queries under the zwth.weather authority,
 * filtered by city.
 */
package ru.caldadex.zwth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WeatherTodayHeaderFragment extends Fragment {
	
	/**
	 * Root view returned by onCreateView; every lookup in the class goes through it, so no refresh
	 * may run before onCreateView.
	 */
	private View vi;
	private Context context;
	private WeatherConverter weatherConverter;
	/**
	 * City id used in every provider query and sent to the update service; stays 0 unless
	 * initialize runs first.
	 */
	private int city = 0;
	/**
	 * Row _id whose inner list should be expanded on the next redraw; -1 means none is expanded.
	 */
	private int exId = -1;
	/**
	 * Static, so the sizes are shared by all instances and the last initialize call sets them for
	 * every header.
	 */
	private static int displayWidth;
	private static int displayHeight;
	private boolean simpleView = true;
	
	/**
	 * Must run before the fragment shows its view, since the queries and the inner list sizing
	 * read these values.
	 */
	public void initialize(int city, int displayWidth, int displayHeight) {
		this.city = city;
		WeatherTodayHeaderFragment.displayWidth = displayWidth;
		WeatherTodayHeaderFragment.displayHeight = displayHeight;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		//вызывается при создании фрагмента, при пересоздание в другом LayOut`е
		context = getActivity();
		// Runs before inflation because it sets simpleView and builds weatherConverter; getView()
		// is still null here, so the preference is read.
		setStyle();
		
		if (simpleView){
			// Inflated without a parent; the fragment manager attaches the returned view itself.
			vi = inflater.inflate(R.layout.simple_today_weather_item, null);
		}
		else {
			vi = inflater.inflate(R.layout.today_weather_item, null);
		}
		
		return vi;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds weatherConverter; because the view already exists, simpleView keeps the value
		// matching the inflated layout.
		setStyle();
		updateWeather();
	}
	
	public void updateWeather(){		
		todayWeather();
	}
	
	public void colapseInnerList() {
		// Forgetting the expanded row makes the redraw below call collapseGroup on the rebuilt
		// inner list.
		exId = -1;
		updateWeather();
	}
	
	private void sendColapse() {
		((WeatherFragment)(getParentFragment())).colapseInnerList(1);
	}
		
	
	private void setStyle () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A new converter is made on each call, so it always uses the current context.
		weatherConverter = new WeatherConverter(context);
		// The preference key is read as spelled. It defaults to false, which selects the full
		// layout. It is read only while the view is created: a kept view keeps its layout.
		if (getView() == null) simpleView = sp.getBoolean("simplwView", false);
	}
	

	
	public void sourceProgress() {
		/* для каждого источника создаем "фрейм" с картинкой источника; если апдейт был давно, приглушаем картинку,
		   поверх показываем прогресс загрузки или значок ошибки. для сводного источника выводим время обновления */
		
		LinearLayout llProgress;
		
		// Picks the container id matching the inflated layout; using the other id would return
		// null.
		if (simpleView){
			llProgress = (LinearLayout) vi.findViewById(R.id.llSTWISourceProgress);
		}
		else {
			llProgress = (LinearLayout) vi.findViewById(R.id.llTWISourceProgress);
		}
		// Clears the old badges first so repeated refreshes do not stack duplicate frames.
		llProgress.removeAllViews();
		// The city id is passed as the selection string itself, with no selection arguments.
		Cursor cc = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/sourceProgress"), null, ""+city, null, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
		if(cc != null && cc.moveToFirst()){
			do {
				int s = cc.getInt(cc.getColumnIndex("source_id"));
				int stat = cc.getInt(cc.getColumnIndex("update_status"));
				// Rows with source 0 are the summary and get no badge; they set the update-time
				// text instead.
				if (s != 0){
					FrameLayout fl = new FrameLayout (context);
					ImageView ivs = new ImageView(context);
					
					ivs.setImageDrawable(weatherConverter.getSourceImage(s));
					ivs.setAdjustViewBounds(true);
					fl.addView(ivs);
					
					// A missing or stale update turns the badge grey by dropping its colour
					// saturation to zero.
					if (isLastUpdateLate(cc.getString(cc.getColumnIndex("last_update"))))
					{
						ColorMatrix matrix = new ColorMatrix();
						matrix.setSaturation(0);
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
						ivs.setColorFilter(filter);
					}
					
					// Status 0 overlays a small spinner and status 10 overlays the error drawable;
					// any other status leaves the source image alone.
					switch (stat) {
						case 0:
							ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
							fl.addView(pb);
							break;
						case 10:
							ImageView cant = new ImageView(context);
							cant.setImageDrawable(getResources().getDrawable(R.drawable.cant));
							fl.addView(cant);
							break;
					}
					
					llProgress.addView(fl, lp);
					
					}
				else if (simpleView){
					// A summary row with a null last_update shows the loading text; otherwise the
					// text comes from updateAveragesTime, which runs its own query.
					if (cc.isNull(cc.getColumnIndex("last_update")))(  (TextView) vi.findViewById(R.id.tvSTWIUpdate)).setText(getString(R.string.loading));
					else  ((TextView) vi.findViewById(R.id.tvSTWIUpdate)).setText(updateAveragesTime());
				}
				else {
					if (cc.isNull(cc.getColumnIndex("last_update")))(  (TextView) vi.findViewById(R.id.tvTWIUpdate)).setText(getString(R.string.loading));
					else  ((TextView) vi.findViewById(R.id.tvTWIUpdate)).setText(updateAveragesTime());
				}
			
			} while(cc.moveToNext());
		}
		cc.close();
	}
	/**
	 * выбор типа вывода
	 * запуск запроса
	 * проверка даты апдейта, вывод погоды на сегодня
	 */
	private void todayWeather(){
		// Both branches install the same listener, differing only in the clickable view id for
		// each layout; the listener is set again on every refresh.
		if (simpleView){
			((LinearLayout) vi.findViewById(R.id.llSTWIUpdate)).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			// Without a connection only a toast is shown; otherwise the update service is started
			// with the city id as the "city" extra.
			if (!isOnline()){
			    	Toast.makeText(context, getString(R.string.need_internet), Toast.LENGTH_SHORT).show();
			}
			else{
				Intent intent = new Intent (context, WeatherUpdateService.class);
				intent.putExtra("city", city);
				context.startService(intent);
			}
		}
		});
		}
		else{
			((LinearLayout) vi.findViewById(R.id.llTWIUpdate)).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			if (!isOnline()){
			    	Toast.makeText(context, getString(R.string.need_internet), Toast.LENGTH_SHORT).show();
			}
			else{
				Intent intent = new Intent (context, WeatherUpdateService.class);
				intent.putExtra("city", city);
				context.startService(intent);
			}
		}
		});
		}
		
		sourceProgress();
		
			// Reads the summary status row (source 0) to decide if today's data may be shown.
			Cursor cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), null, "city_id = ? AND source_id = ?", new String[]{""+city, "0"}, null);
			if(cursor != null && cursor.moveToFirst()){
				if (!(cursor.isNull(cursor.getColumnIndex("update_time")))){
					// If parsing fails, tm keeps the current time and the age check runs on that
					// value.
					Date tm = new Date ();
					try {
						tm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("update_time")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// A fresh enough update fills the fields; a stale one or a null update_time
					// clears them. When no status row exists neither branch runs and the views
					// keep what they showed before.
					if (checkTimeZone(tm.getTime())) {
						usableToday(tm);
					}
					else {
						unusableToday();
						
					}
				}
				else unusableToday();
			}
			cursor.close();
	}
	
	private boolean isLastUpdateLate(String last_update){
		boolean last = false;
		// A null timestamp counts as late.
		if (last_update != null){
			long curentTime = (new Date()).getTime();
				long update_time = 0;
				try {
					// A string that fails to parse leaves update_time at 0, so the gap exceeds the
					// limit and the source counts as late.
					update_time += new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(last_update).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			// The limit 43200000 ms equals 12 hours; for example an update 13 hours old turns the
			// badge grey, one 11 hours old does not.
			if ((curentTime - update_time) > 43200000L) last = true;
		}
		else last = true;
		return last;
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // No active network gives null, which counts as offline; a connecting network counts as
	    // online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * выявляем время, часовой пояс
	 */
	
	private boolean checkTimeZone(long tm){
		// Computes an hour offset tz for the city, starting at 4, then tests how old the update
		// time tm is against it.
		int tz = 4;
		
		int[] c7 = {208,441,638,643,1614,1758,2615,2630};
		int[] c8 = {226,814,2291,2345,2765,2777};
		int[][] reg = {{22,48,7,51,29,63,24,71,53,39,34,9,76,32,56,55,57,43,49,38,52,70,6,2,72,66,61,78,46,42,41,69,45,67,54,17,4,65,60,27,13,74,15,1,5,50,12,80,47,62,75,82,77,44,19,14,18,0,16,64,30,25,26,20,73,23,81,37,28,31,3,58,79,59,35,33,10,8,21,36,40,68},
				{3,6,0,0,0,0,0,0,0,0,7,6,0,5,0,-1,0,8,0,3,0,0,0,4,2,0,0,0,8,0,0,0,0,0,3,3,2,0,0,2,7,0,0,3,2,5,0,0,0,0,0,0,0,0,0,0,4,4,0,0,0,0,7,2,0,0,0,0,3,0,2,0,0,0,7,2,2,0,0,8,2,0}};
		
		Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"), null, "_id = ?", new String[]{""+city}, null);
		if (cr != null && cr.moveToFirst()){
			// If the city row is missing, no offset is added and tz stays 4.
			int region = cr.getInt(cr.getColumnIndex("region_id"));
			
				if(region == 11) {
					// In region 11 the city id, not the region, selects the extra hours: 7 or 8 for
					// the listed cities, 6 for the others.
					for(int i = 0; i < c7.length; i++) if (city == c7[i]) tz += 7;
					for(int i = 0; i < c8.length; i++) if (city == c8[i]) tz += 8;
					// So region 11 ends with tz 11 for the c7 cities, 12 for the c8 cities and 10
					// for all others.
					if (tz == 4) tz += 6;
				}
				else {
					// Looks the region up in reg[0] and adds the value at the same index of
					// reg[1]; for example region 22 is at index 0, whose value is 3, giving tz 7.
					// A region not in the table adds nothing.
					for(int i = 0; i < reg[0].length; i++) if (region == reg[0][i]) tz += reg[1][i];
				}
		}
		cr.close();
		// Subtracts tm shifted back by tz hours from the current time shifted by the device's raw
		// offset, and integer division truncates the gap to whole hours; a gap of 4 h 59 min gives
		// 4 and passes, 5 h gives 5 and fails. A negative gap also passes.
		return ((((new Date().getTime() - TimeZone.getDefault().getRawOffset()) - (tm - (tz*1000*60*60)))/(1000 * 60 * 60)) < 5L);
	}
	
	private void usableToday(Date tm){
			// Asks for the summary forecast row (source 0, day_part 100) and fills the layout from
			// its first row.
			Cursor cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null, "source = ? AND city_id = ? AND day_part = ?", new String[]{"0", ""+city , "100"}, null);
			
			if(cursor != null && cursor.moveToFirst()){
				
				if (simpleView){
					simpleUsableToday (cursor);
				}
				else {
					fullUsableToday (cursor);
				}
			}
			cursor.close();
			String todayUpdate = getString(R.string.usable_today_one_string);
			// The time is printed in the device's zone, from the parsed status time, not from the
			// forecast row.
			todayUpdate+=" "+ (new SimpleDateFormat ("HH:mm")).format(tm);

			if (simpleView){
				((TextView) vi.findViewById(R.id.tvSTWIToday)).setText(todayUpdate);
			}
			else {
				((TextView) vi.findViewById(R.id.tvTWIToday)).setText(todayUpdate);
			}
			// Asks the root view to refresh its drawable state after the fields change.
			vi.refreshDrawableState();
	}
	
	/**
	 * Fills the simple layout with minimum temperature, weather image and weather description.
	 */
	private void simpleUsableToday (Cursor cursor) {
		String temp;
		int t;
		t = cursor.getInt(cursor.getColumnIndex("temp_min"));
		temp = "<font color="+ weatherConverter.textColor (0, cursor.getInt(cursor.getColumnIndex("temp_min_color")))+">";
		// A plus sign is added only above zero, so 5 prints "+5", 0 prints "0" and -3 keeps its
		// own minus sign.
		if (t > 0 )temp+="+";
		temp +=t+context.getResources().getString(R.string.temp_n)+"</font>";
		((ImageView) vi.findViewById(R.id.ivSTWIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
																						cursor.getInt(cursor.getColumnIndex("weather_rain")),
																						cursor.getInt(cursor.getColumnIndex("weather_snow")),
																						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
																						cursor.getInt(cursor.getColumnIndex("weather_hail"))));
		((ImageView) vi.findViewById(R.id.ivSTWIWeatherTypeImg)).setAdjustViewBounds(true);
		((TextView) vi.findViewById(R.id.tvSTWITemperature)).setText(Html.fromHtml(temp));
		((TextView) vi.findViewById(R.id.tvSTWIWeatherType)).setText(Html.fromHtml(weatherConverter.getWeatherType(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
																	cursor.getInt(cursor.getColumnIndex("weather_cloud_color")),
																	cursor.getInt(cursor.getColumnIndex("weather_rain")),
																	cursor.getInt(cursor.getColumnIndex("weather_rain_color")),
																	cursor.getInt(cursor.getColumnIndex("weather_snow")),
																	cursor.getInt(cursor.getColumnIndex("weather_snow_color")),
																	cursor.getInt(cursor.getColumnIndex("weather_lighting")),
																	cursor.getInt(cursor.getColumnIndex("weather_lighting_color")),
																	cursor.getInt(cursor.getColumnIndex("weather_hail")),
																	cursor.getInt(cursor.getColumnIndex("weather_hail_color")))));
	}
	
	/**
	 * Fills the full layout; besides the simple fields it shows wind, humidity, pressure and the
	 * source list.
	 */
	private void fullUsableToday (Cursor cursor) {
		String temp;
		int t;
		t = cursor.getInt(cursor.getColumnIndex("temp_min"));
		temp = "<font color="+ weatherConverter.textColor (0, cursor.getInt(cursor.getColumnIndex("temp_min_color")))+">";
		if (t > 0 )temp+="+";
		temp +=t+context.getResources().getString(R.string.temp_n)+"</font>";
		
		// определяем источник
		source(vi, cursor);
		((ImageView) vi.findViewById(R.id.ivTWIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
																						cursor.getInt(cursor.getColumnIndex("weather_rain")),
																						cursor.getInt(cursor.getColumnIndex("weather_snow")),
																						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
																						cursor.getInt(cursor.getColumnIndex("weather_hail"))));
		((ImageView) vi.findViewById(R.id.ivTWIWeatherTypeImg)).setAdjustViewBounds(true);
		((TextView) vi.findViewById(R.id.tvTWITemperature)).setText(Html.fromHtml(temp));
		
		((TextView) vi.findViewById(R.id.tvTWIWind)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.wind, 0, 0, 0);
		((TextView) vi.findViewById(R.id.tvTWIWindDirectionAndSpeed)).setText(
				Html.fromHtml(weatherConverter.windDirectionAndSpeed(cursor.getInt(cursor.getColumnIndex("wind_direction_vertical")), 
															cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")),
															cursor.getInt(cursor.getColumnIndex("wind_direction_vertical_color")), 
															cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal_color")), 
															cursor.getInt(cursor.getColumnIndex("wind_speed")), 
															cursor.getInt(cursor.getColumnIndex("wind_speed_color")))+context.getString(R.string.wind_n)));
		((TextView) vi.findViewById(R.id.tvTWIWindDirectionAndSpeed)).setCompoundDrawablesWithIntrinsicBounds(weatherConverter.getWindDirection(cursor.getInt(cursor.getColumnIndex("wind_direction_vertical")), 
																			cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")),
																			5), 0, 0, 0);
		
		((TextView) vi.findViewById(R.id.tvTWIHumidity)).setText(cursor.getInt(cursor.getColumnIndex("humidity"))+getString(R.string.humidity_n));
		((TextView) vi.findViewById(R.id.tvTWIHumidity)).setTextColor(weatherConverter.resColor(2, cursor.getInt(cursor.getColumnIndex("humidity_color"))));
		((TextView) vi.findViewById(R.id.tvTWIHumidity)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.humidity, 0, 0, 0);
		
		((TextView) vi.findViewById(R.id.tvTWIPressure)).setText(cursor.getInt(cursor.getColumnIndex("pressure"))+" "+getString(R.string.pressure_n));
		((TextView) vi.findViewById(R.id.tvTWIPressure)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pressure, 0, 0, 0);
		((TextView) vi.findViewById(R.id.tvTWIPressure)).setTextColor(weatherConverter.resColor(1, cursor.getInt(cursor.getColumnIndex("pressure_color"))));
		
		((TextView) vi.findViewById(R.id.tvTWIWeatherType)).setText(Html.fromHtml(weatherConverter.getWeatherType(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
															cursor.getInt(cursor.getColumnIndex("weather_cloud_color")),
															cursor.getInt(cursor.getColumnIndex("weather_rain")),
															cursor.getInt(cursor.getColumnIndex("weather_rain_color")),
															cursor.getInt(cursor.getColumnIndex("weather_snow")),
															cursor.getInt(cursor.getColumnIndex("weather_snow_color")),
															cursor.getInt(cursor.getColumnIndex("weather_lighting")),
															cursor.getInt(cursor.getColumnIndex("weather_lighting_color")),
															cursor.getInt(cursor.getColumnIndex("weather_hail")),
															cursor.getInt(cursor.getColumnIndex("weather_hail_color")))));
	}
	
	/**
	 * Chooses the clearing routine matching the inflated layout.
	 */
	private void unusableToday() {
		if (simpleView){
			simpleUnusableToday();
		}
		else{
			fullUnusableToday();
		}
	}
	
	
	/**
	 * Clears the simple fields so no earlier forecast stays visible once the data is too old.
	 */
	private void simpleUnusableToday (){
		((ImageView) vi.findViewById(R.id.ivSTWIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(-1, 0, 0, 0, 0));
		((ImageView) vi.findViewById(R.id.ivSTWIWeatherTypeImg)).setAdjustViewBounds(true);
		((TextView) vi.findViewById(R.id.tvSTWITemperature)).setText("");
		((TextView) vi.findViewById(R.id.tvSTWIWeatherType)).setText("");
		((TextView) vi.findViewById(R.id.tvSTWIToday)).setText(getString(R.string.unusable_today));
	}
	
	/**
	 * Clears text and compound icons for each full-layout field, then shows the unusable message.
	 */
	private void fullUnusableToday (){
		((ImageView) vi.findViewById(R.id.ivTWIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(-1, 0, 0, 0, 0));
		((ImageView) vi.findViewById(R.id.ivTWIWeatherTypeImg)).setAdjustViewBounds(true);
		((TextView) vi.findViewById(R.id.tvTWITemperature)).setText("");
		((TextView) vi.findViewById(R.id.tvTWIWind)).setText("");
		((TextView) vi.findViewById(R.id.tvTWIWind)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((TextView) vi.findViewById(R.id.tvTWIWindDirectionAndSpeed)).setText("");
		((TextView) vi.findViewById(R.id.tvTWIWindDirectionAndSpeed)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		((TextView) vi.findViewById(R.id.tvTWIHumidity)).setText("");
		((TextView) vi.findViewById(R.id.tvTWIHumidity)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		((TextView) vi.findViewById(R.id.tvTWIPressure)).setText("");
		((TextView) vi.findViewById(R.id.tvTWIPressure)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		((TextView) vi.findViewById(R.id.tvTWIWeatherType)).setText("");
		((TextView) vi.findViewById(R.id.tvTWIToday)).setText(getString(R.string.unusable_today));
	}
	
	
	/**
	 * Builds the "updated ..." label from the summary row's last_update, naming the day relative
	 * to now.
	 */
	private String updateAveragesTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date cd = new Date(0);
		boolean up = false;
			Cursor cc = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), null, "city_id = ? AND source_id = ?", new String[]{""+city, "0"}, null);
			if(cc != null && cc.moveToFirst() ){
				// A null value, or one equal to the formatted time zero, counts as never updated
				// and leads to update_long_ago.
				if (!(cc.isNull(cc.getColumnIndex("last_update")) || cc.getString(cc.getColumnIndex("last_update")).equalsIgnoreCase(new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss").format(new Date(0))))){
							up = true;
							try {
								cd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(cc.getString(cc.getColumnIndex("last_update")));
								
							} catch (ParseException e) {
								// On a parse failure cd stays at time zero, which matches no
								// recent day, so the label ends as long_ago.
								e.printStackTrace();
							}
				}
			}
			cc.close();
			
			if (!up)
				return (getString(R.string.update_long_ago));
			else  {
				String d = getString(R.string.update_today);
				// Compares calendar dates only; i is how many days back the update happened,
				// checked up to 7.
				for (int i = 0; i < 8; i++){
					// дата i дней назад
					Calendar cl = Calendar.getInstance();
					cl.add(Calendar.DAY_OF_YEAR, -i);
					if (df.format(cd).equals(df.format(cl.getTime()))){
						// For example an update two days ago gives the prefix plus "2 " and
						// days_ago1; today and yesterday also show the HH:mm time.
						switch (i) {
						case 0: return d+getString(R.string.today)+", "+(new SimpleDateFormat ("HH:mm")).format(cd);
						case 1: return d+getString(R.string.yesterday)+", "+(new SimpleDateFormat ("HH:mm")).format(cd);
						case 2: 
						case 3:
						case 4: return d+i+" "+getString(R.string.days_ago1);
						case 5:
						case 6:
						case 7: return d+i+" "+getString(R.string.days_ago2);
						}
					}
				}
				// Reached when the update is more than 7 days old or dated after today.
				return getString(R.string.long_ago);
			}
	}
	
	
	
	
	/*
	 * функции и вспомалительный классы листа суточного прогноза. 
	 */
	
	
	
	private void source(final View view, Cursor cursor){
		// Sets up the inner expandable list and the clickable source icon row for the given
		// forecast row.
		final InnerListView innerLV =  (InnerListView)view.findViewById(R.id.elvTWIInnerList);
		LinearLayout llSource = (LinearLayout) view.findViewById(R.id.llTWISource);
		innerLV.setMeasureSize(displayWidth, displayHeight);
		innerLV.requestLayout();
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		// Tags the list with the row _id so the click handler can record which row it belongs to.
		innerLV.setTag(R.id.first_key, id);
		// A new adapter is built on every redraw, so expansion does not survive by itself; exId
		// restores it below.
		WeatherInnerAdapter innerLVA = new 	WeatherInnerAdapter	(	id,
																	context, 
																	context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/sourceNullGroup"), null, null, null, null),
																	R.layout.weather_inner_item, 
																	null,
																	null,
																	R.layout.weather_inner_item,
																	null,
																	null
																);
		
		innerLV.setAdapter(innerLVA);
		
		if  (exId == id) 
		{
			innerLV.expandGroup(0);
		}
		else 
		{
			innerLV.collapseGroup(0);
		}
		llSource.removeAllViews();
		llSource.setBackgroundResource(R.drawable.my_source_button);
		LinearLayout sourcesImages = new LinearLayout (context);
		sourcesImages.setOrientation(LinearLayout.HORIZONTAL);
		sourcesImages.setGravity(Gravity.RIGHT);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int sll = 0;
		// Collects every non-summary source with a row for the same date and day part as the shown
		// row.
		Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null, "source != ? AND city_id = ? AND date = ? AND day_part = ?", new String[]{"0", ""+city, cursor.getString(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("day_part"))}, null);
		
		if (cr != null && cr.moveToFirst()){
			do{
				ImageView iv = new ImageView (context);
				iv.setImageDrawable(weatherConverter.getSourceImage(cr.getInt(cr.getColumnIndex("source"))));
				sourcesImages.addView(iv,lp);
				sll++;
			} while(cr.moveToNext());
		}
		cr.close();
		llSource.addView(sourcesImages);
		
		llSource.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  // A click on an expanded list forgets it; a click on a collapsed one first asks
	        	  // the parent to collapse its lists, then records this row.
	        	  if (innerLV.isGroupExpanded(0)) exId = -1;
	        	  else {
	        		  sendColapse();
	        		  exId = (Integer) innerLV.getTag(R.id.first_key);
	        	  }
	        	  // A full redraw applies the new exId, expanding or collapsing the rebuilt list.
	        	  todayWeather();
	          }
	        });
	}
	
	/**
	 * Adapter for the inner list: one group row, with children that are the per-source forecasts
	 * for the row given by id.
	 */
	private class WeatherInnerAdapter extends SimpleCursorTreeAdapter {
		int id = -1;
		WeatherInnerAdapter (	int id,
				Context context,
				Cursor cursor,
				int groupLayout,
				String[] groupFrom,
				int[] groupTo,
				int childLayout,
				String[] childFrom,
				int[] childTo
				) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
			this.id = id;
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Looks the row up by id to find its date and day part; if it is missing both stay
			// empty and the non-100 query below is used.
			Cursor info = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null, "_id = ?", new String[]{""+id}, null);
			String date = "";
			String day_part="";
			
			if (info != null && info.moveToFirst()) {
				date = info.getString(info.getColumnIndex("date"));
				day_part = info.getString(info.getColumnIndex("day_part"));
			}
			info.close();
			
			// Day part 100 uses the source100 path with date, city and day part as arguments and
			// no selection; other day parts query the non-summary sources directly.
			return (day_part.equalsIgnoreCase("100"))?(context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/source100"), null, null, new String[]{""+date, ""+city, day_part}, null)):(context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null, "date = ? AND city_id = ? AND day_part = ? AND source != ?", new String[]{""+date, ""+city, ""+day_part, "0"}, null));
		}

		@Override
		public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			String temp = "";
			int tmin = cursor.getInt(cursor.getColumnIndex("temp_min"));
			int tmax = cursor.getInt(cursor.getColumnIndex("temp_max"));
			// Builds the range as "min...max" with a plus on positive values; for example -2 and 3
			// give "-2...+3".
			if (tmin > 0 )temp+="+";
			temp +=tmin+"...";
			if (tmax > 0 )temp+="+";
			temp +=tmax;
			
			((ImageView) view.findViewById(R.id.ivWIIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
					cursor.getInt(cursor.getColumnIndex("weather_rain")),
					cursor.getInt(cursor.getColumnIndex("weather_snow")),
					cursor.getInt(cursor.getColumnIndex("weather_lighting")),
					cursor.getInt(cursor.getColumnIndex("weather_hail")))
					);
			((ImageView) view.findViewById(R.id.ivWIIWeatherTypeImg)).setAdjustViewBounds(true);
			
			((TextView) view.findViewById(R.id.tvWIITemp)).setText(temp);
			
			((TextView) view.findViewById(R.id.tvWIIWind)).setText(weatherConverter.wind(cursor.getInt(cursor.getColumnIndex("wind_direction_vertical")), cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")), 5)  + " " + ((float) cursor.getInt(cursor.getColumnIndex("wind_speed"))/10F));
			((TextView) view.findViewById(R.id.tvWIIWind)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.wind, 0, 0, 0);
		
			// A zero humidity shows spaces in place of the number.
			if (cursor.getInt(cursor.getColumnIndex("humidity")) != 0)
			{
				((TextView) view.findViewById(R.id.tvWIIHumidity)).setText(""+cursor.getInt(cursor.getColumnIndex("humidity")));
			}
			else 
			{
				((TextView) view.findViewById(R.id.tvWIIHumidity)).setText("    ");
			}
			((TextView) view.findViewById(R.id.tvWIIHumidity)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.humidity, 0, 0, 0);
			// A zero pressure also shows as spaces instead of 0.
			if (cursor.getInt(cursor.getColumnIndex("pressure")) != 0)
			{	
				((TextView) view.findViewById(R.id.tvWIIPressure)).setText(""+cursor.getInt(cursor.getColumnIndex("pressure")));
			}
			else 
			{
				((TextView) view.findViewById(R.id.tvWIIPressure)).setText("      ");
			}
			((TextView) view.findViewById(R.id.tvWIIPressure)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pressure, 0, 0, 0);
			
			((ImageView) view.findViewById(R.id.ivWIISource)).setImageDrawable(weatherConverter.getSourceImage(cursor.getInt(cursor.getColumnIndex("source"))));
			((ImageView) view.findViewById(R.id.ivWIISource)).setAdjustViewBounds(true);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver obs) {
			// A null observer is ignored instead of being passed to the base class.
			if (obs != null) {
				super.unregisterDataSetObserver(obs);
			}
		}

		/**
		 * The group row uses the child layout; clearing llWIIMain leaves it as an empty header
		 * above the children.
		 */
		@Override
		public void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			((LinearLayout) view.findViewById(R.id.llWIIMain)).removeAllViews();
		}
	}
}
