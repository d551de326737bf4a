/*
 * Builds the medium home-screen widget for every stored widget of type 1, using rows from the
 * app's weather content provider. onReceive runs the base class's handling first, then
 * updateWidgets walks the widget rows and pushes one RemoteViews per widget. cityMediumView fills
 * in the city name and the current conditions through gettingToday, which uses checkTimeZone to
 * decide whether the stored observation is recent enough. It then fills four forecast slots, which
 * getCurentPart, getNextPart and getNextDate step through. A widget with no city gets the base
 * class's empty view, and one whose first forecast slot has no row gets the empty layout asking
 * for an update.
 */
package ru.caldadex.zwth;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WeatherMediumWidgetProvider extends WeatherWidgetProvider {
	/**
	 * Does nothing; in this class drawing is driven from onReceive on the "addAndUpdate" and
	 * "update" actions.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passes 1, the same widget_type value that updateWidgets selects; action and json are
		// read only after this call and widgetAction.
		super.onReceive(context, intent, 1, getClass());
		
		widgetAction();
		
		// Any other action ends here without redrawing.
		if (action.equals("addAndUpdate") || 
			action.equals("update")) {
				// The widget is not updated while the JSON service is active
				if (!json) {
					updateWidgets();
				}
		}
	}
	
	private void updateWidgets() {
		ContentResolver cr = context.getContentResolver();
		// Selects every stored widget row of type 1; each row carries a widget_id and an optional
		// city_id.
		Cursor cursor = cr.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"),
							  	null, 
							  	"widget_type = ?", 
							  	new String[] {"1"}, 
							  	null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					RemoteViews view = null;
					// A widget with no city yet gets the base class's empty view instead of a
					// forecast.
					if (cursor.isNull(cursor.getColumnIndex("city_id"))) {
						view = emptyView(cursor.getInt(cursor.getColumnIndex("widget_id")));
					} else {
						view = cityMediumView(
								cursor.getInt(cursor.getColumnIndex("city_id")), 
								cursor.getInt(cursor.getColumnIndex("widget_id")));
					}
					// Each widget is pushed as soon as its own view is built, and widget_id is
					// read again from the current row for this call.
					appWidgetManager.updateAppWidget(
							cursor.getInt(cursor.getColumnIndex("widget_id")), 
							view);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
	}
	
	/**
	 * Builds the full widget for one city; widget_id is used only as the request code of the click
	 * PendingIntent. If the first forecast slot has no row, the whole view is swapped for the
	 * empty layout at the end, and what the city and today sections set is dropped.
	 */
	private RemoteViews cityMediumView(int city_id, int widget_id) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.weather_medium_widget);
		
		WeatherConverter weatherConverter = new WeatherConverter(context);
		
		boolean empty = false;
		
		//+W Set city
		String city = "";
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"), 
																null,
																"_id = ?", 
																new String[] {city_id + ""}, 
																null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// An unknown city_id leaves the name as the empty string.
				city = cursor.getString(cursor.getColumnIndex("city"));
			}
			cursor.close();
		}
		view.setTextViewText(R.id.tvWMWCity, city);
		//-W Set city
		
		//+W Set today weather
		int dayPartCurent = getCurentPart();
		// Fills the current-conditions block, or blanks its text when the stored observation is
		// missing or too old.
		gettingToday(city_id, view, weatherConverter);
		//-W Set today weather

		//+W Set other days
		Date date = new Date();
		// At hour 23 the current part is already 1, and the loop's first step to part 2 does not
		// advance the date, so the base date starts one day ahead here.
		date = getNextDate(date, new SimpleDateFormat("HH").format(date).equals("23") ? 1 : 0);
		int dayPart = dayPartCurent;
		
		// Index i of these three arrays belongs to the same forecast column.
		int[] weatherImages = {R.id.ivWMWDayPart1, R.id.ivWMWDayPart2, R.id.ivWMWDayPart3, R.id.ivWMWDayPart4};
		int[] temp = {R.id.tvWMWDayPart1, R.id.tvWMWDayPart2, R.id.tvWMWDayPart3, R.id.tvWMWDayPart4};
		int[] datesDayPart = {R.id.tvWMWDateDayPart1, R.id.tvWMWDateDayPart2,
				R.id.tvWMWDateDayPart3, R.id.tvWMWDateDayPart4};
		
		// At 09:00 the current part is 2, so the slots show parts 3 and 4 of today, then 1 and 2
		// of tomorrow. At 20:00 all four slots are tomorrow's parts 1 to 4. At 23:00 the current
		// night is already tomorrow's, so the slots are tomorrow's parts 2 to 4, then part 1 of
		// the day after.
		for (int i = 0; i < 4; i++) {
			dayPart = getNextPart(dayPart);
			// Only the step from part 4 to part 1 advances the date, by one day.
			date = getNextDate(date, dayPart);
			
			// The date is formatted as yyyy-MM-dd in the device's default zone, and only source 0
			// is read. The previous slot's cursor is closed first; the last one after the loop.
			if (i > 0 && cursor != null) cursor.close();
			cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"),
					null,
					"date = ? AND day_part = ? " +
					"AND city_id = ? AND source = ?" ,
					new String[] {new SimpleDateFormat("yyyy-MM-dd").format(date),
					dayPart + "", city_id + "", 0 + ""},
					null);
			// A slot with no row keeps the layout's defaults, except that a missing first slot
			// marks the whole widget empty.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int temp_min = cursor.getInt(cursor.getColumnIndex("temp_min"));
					int temp_max = cursor.getInt(cursor.getColumnIndex("temp_max"));
					
					int weather_cloud = cursor.getInt(cursor.getColumnIndex("weather_cloud"));
					int weather_rain = cursor.getInt(cursor.getColumnIndex("weather_rain"));
					int weather_snow = cursor.getInt(cursor.getColumnIndex("weather_snow"));
					int weather_lighting = cursor.getInt(cursor.getColumnIndex("weather_lighting"));
					int weather_hail = cursor.getInt(cursor.getColumnIndex("weather_hail"));
					
					view.setImageViewBitmap(weatherImages[i], 
							weatherConverter.getWeatherBitmapImage(weather_cloud, weather_rain, weather_snow, weather_lighting, weather_hail));
					view.setTextViewText(datesDayPart[i], getDayPart(dayPart));
					view.setTextViewText(temp[i], temp(temp_min, temp_max));
				} else if (i == 0) {
					empty = true;
				}
			}
		}
		cursor.close();
		//-W Set other days
		
		//Initiate app
		Intent intentApp = new Intent(context, ZWthActivity.class);
		// CLEAR_TOP together with the start action and the city_id extra lets the app open on this
		// city, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
		// code, so the extra is not stale.
		intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentApp.setAction("ru.caldadex.zwth.start");
		intentApp.putExtra("city_id", city_id);
		// Using widget_id as the request code keeps a separate PendingIntent per widget, so each
		// widget opens the app with its own city_id.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, widget_id, intentApp, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// In the empty layout the add area opens the app with the same intent; otherwise the whole
		// main layout is clickable.
		if (empty) {
			view = new RemoteViews(context.getPackageName(), R.layout.empty_widget);
			view.setTextViewText(R.id.tvEWCity, city);
			view.setTextViewText(R.id.tvEWAdd, context.getString(R.string.please_update_weather));
			view.setOnClickPendingIntent(R.id.rlEWAdd, pendingIntent);
		} else {
			view.setOnClickPendingIntent(R.id.llWMWMain, pendingIntent);
		}
		//Initiate app
		
		return view;
	}
	
	/**
	 * Reads the status row for source 0 of the city. A null update_time blanks the today block,
	 * and a present one is checked for recency; with no status row at all, the today views keep
	 * the layout's values.
	 */
	private void gettingToday(int city_id, RemoteViews view, WeatherConverter weatherConverter) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), 
								null, 
								"city_id = ? AND source_id = ?", 
								new String[] {city_id + "", 0 + ""}, 
								null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (!cursor.isNull(cursor.getColumnIndex("update_time"))) {
					Date time = new Date();
					try {
						// The stamp is parsed in the device's default zone; if parsing fails, time
						// stays at the current instant.
						time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("update_time")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (checkTimeZone(context, city_id, time.getTime())) {
						usableToday(context, weatherConverter, city_id, view, time);
					} else {
						unusableToday(context, view);
					}
				} else {
					unusableToday(context, view);
				}
			}
			cursor.close();
		}		
	}
	
	/**
	 * Fills the today block from the row with day_part 100 for source 0, which holds the current
	 * conditions rather than a forecast part. The update label is set even when no such row
	 * exists.
	 */
	private void usableToday(Context context, WeatherConverter weatherConverter, int city_id, RemoteViews view, Date time) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"),
				null,
				"source = ? AND city_id = ? AND day_part = ?" ,
				new String[] {0 + "", city_id + "", 100 + ""},
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The current temperature comes from temp_min alone, with no plus sign, unlike the
				// forecast slots.
				int temp = cursor.getInt(cursor.getColumnIndex("temp_min"));
				view.setTextViewText(R.id.tvWMWTodayTemp, 
						temp + context.getResources().getString(R.string.temp_n));
				
				int wind_direction_vertical = cursor.getInt(cursor.getColumnIndex("wind_direction_vertical"));
				int wind_direction = cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal"));
				int wind_speed = cursor.getInt(cursor.getColumnIndex("wind_speed"));
				// wind_speed is stored in tenths, so 35 is shown as 3.5.
				view.setTextViewText(R.id.tvWMWTodayWind, 
						weatherConverter.wind(wind_direction_vertical, wind_direction, 5) + " " + context.getString(R.string.wind) + 
						" "	+ (float)wind_speed / 10 + context.getString(R.string.wind_n));
				
				int pressure = cursor.getInt(cursor.getColumnIndex("pressure"));
				view.setTextViewText(R.id.tvWMWTodayPressure, 
						pressure + " " + context.getString(R.string.pressure_n));
				
				int weather_cloud = cursor.getInt(cursor.getColumnIndex("weather_cloud"));
				int weather_rain = cursor.getInt(cursor.getColumnIndex("weather_rain"));
				int weather_snow = cursor.getInt(cursor.getColumnIndex("weather_snow"));
				int weather_lighting = cursor.getInt(cursor.getColumnIndex("weather_lighting"));
				int weather_hail = cursor.getInt(cursor.getColumnIndex("weather_hail"));
				view.setImageViewBitmap(R.id.ivWMWTodayWeather, 
							weatherConverter.getWeatherBitmapImage(weather_cloud, weather_rain, weather_snow, weather_lighting, weather_hail));
			}
		}
		cursor.close();
		
		// Shows the stored update stamp formatted back as hours and minutes in the device's zone.
		view.setTextViewText(R.id.tvWMWUpdate, 
				context.getString(R.string.now) + 
				", " + new SimpleDateFormat("HH:mm").format(time));
	}	
	
	/**
	 * Only the text fields are blanked; the today image is left as it was.
	 */
	private void unusableToday(Context context, RemoteViews view) {
		view.setTextViewText(R.id.tvWMWTodayTemp, "");
		view.setTextViewText(R.id.tvWMWTodayWind, "");
		view.setTextViewText(R.id.tvWMWTodayPressure, "");
		
		view.setTextViewText(R.id.tvWMWUpdate,	context.getString(R.string.unusable_today));
	}
	
	// True if the update time, shifted by the city's zone offset, is less than 5 hours old
	private boolean checkTimeZone(Context context, int city, long checkTime) {
		// The offset starts at 4 hours. Region 11 adds 7 or 8 for the listed cities and 6 for the
		// others, so city 208 gives 11 and any other region-11 city gives 10. Other regions add
		// the second-row value under their id, so region 34 gives 11. An unlisted region or an
		// unknown city keeps 4.
		int timeZone = 4;
		// Only region 11 cities consult these two lists.
		int no_change_zone_7[] = {208, 441, 638, 643, 1614, 1758, 2615, 2630};
		int no_change_zone_8[] = {226, 814, 2291, 2345, 2765, 2777};
		// First row: region ids, second row: extra hours for that region
		int timer_zone[][] = {
				{22, 48, 7, 51, 29, 63, 24, 71, 53, 39, 34, 9, 76, 32, 56, 55, 
					57, 43, 49, 38, 52, 70, 6, 2, 72, 66, 61, 78, 46, 42, 41, 69, 
					45, 67, 54, 17, 4, 65, 60, 27, 13, 74, 15, 1, 5, 50, 12, 80, 
					47, 62, 75, 82, 77, 44, 19, 14, 18, 0, 16, 64, 30, 25, 26, 20, 
					73, 23, 81, 37, 28, 31, 3, 58, 79, 59, 35, 33, 10, 8, 21, 36, 
					40, 68},
				{3, 6, 0, 0, 0, 0, 0, 0, 0, 0, 7, 6, 0, 5, 0, -1, 
					0, 8, 0, 3, 0, 0, 0, 4, 2, 0, 0, 0, 8, 0, 0, 0, 
					0, 0, 3, 3, 2, 0, 0, 2, 7, 0, 0, 3, 2, 5, 0, 0, 
					0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 7, 2, 
					0, 0, 0, 0, 3, 0, 2, 0, 0, 0, 7, 2, 2, 0, 0, 8, 
					2, 0}
		};
		
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"),
				null,
				"_id = ?" ,
				new String[] {city + ""},
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {			
				// Only the first matching city row is used.
				int region_id = cursor.getInt(cursor.getColumnIndex("region_id"));
				if (region_id == 11) {
					for (int i = 0; i < no_change_zone_7.length; i++) {
						if (city == no_change_zone_7[i]) {
							timeZone += 7;
						}
					}
					for (int i = 0; i < no_change_zone_8.length; i++) {
						if (city == no_change_zone_8[i]) {
							timeZone += 8;
						}
					}
					// A region-11 city found in neither list still has 4 here and gets 6 more.
					if (timeZone == 4) timeZone += 6;
				} else {
					for (int i = 0; i < timer_zone[0].length; i++) {
						if (region_id == timer_zone[0][i]) {
							timeZone += timer_zone[1][i];
						}
					}
				}
			}
			cursor.close();
		}
		
		// The largest offset, 12 hours, is 43,200,000 ms, which fits in int before the result
		// widens to long.
		checkTime -= timeZone * 1000 * 60 * 60;
		
		Date now = new Date();
		
		// The device's raw offset, which leaves out daylight saving, is taken off now. Example:
		// with offset 4, a device raw offset of 3 hours and a stamp of 10:00 device time, timeDiff
		// is now minus 10:00 plus 1 hour, so the check passes until 14:00. Division truncates, so
		// 4 hours 59 minutes counts as 4, and a stamp in the future gives a negative difference,
		// which also passes.
		long timeDiff = (now.getTime() - TimeZone.getDefault().getRawOffset() - checkTime ) / (1000 * 60 * 60);
		if (timeDiff < 5) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps the device-zone hour to a day part: 23 to 4 gives 1, 5 to 10 gives 2, 11 to 16 gives 3
	 * and 17 to 22 gives 4. Every hour from 0 to 23 meets one branch, so 0 is never returned.
	 */
	private int getCurentPart() {
		Date now = new Date();
		SimpleDateFormat hour = new SimpleDateFormat("HH");
		int curent = Integer.parseInt(hour.format(now));
		int forecast = 0;
		
		if (curent >= 23 || curent < 5) {
			forecast = 1;
		} else if (curent >= 5 && curent < 11) {
			forecast = 2;
		} else if (curent >= 11 && curent < 17) {
			forecast = 3;
		} else if (curent >= 17 && curent < 23) {
			forecast = 4;
		}

		return forecast;
	}
	
	/**
	 * Cycles 1, 2, 3, 4, then back to 1; any other value is simply incremented.
	 */
	private int getNextPart(int forecast) {
		if (forecast == 4) {
			forecast = 1;
		} else {
			forecast += 1;
		}
		return forecast;
	}
	
	/**
	 * Advances by one calendar day only for part 1, so the date rolls over when the sequence wraps
	 * from evening to night; for any other part the same Date is returned.
	 */
	private Date getNextDate(Date date, int forecast) {
		if (forecast == 1) {
			Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			cl.add(Calendar.DAY_OF_YEAR, 1);
			date = cl.getTime();
		}
		return date;
	}
	
	/**
	 * Integer division truncates toward zero: min -3 and max 0 give "-1", min 1 and max 2 give
	 * "+1", and zero prints as "0" with no sign.
	 */
	private String temp(int min, int max) {
		int temp = (min + max) / 2;
		return (temp > 0 ? "+" + temp : temp + "");
	}
	
	/**
	 * Any value outside 1 to 4 gives an empty label.
	 */
	private String getDayPart(int dayPart) {
		String part = "";
		switch (dayPart) {
		case 1:
			part = context.getString(R.string.night);
			break;
		case 2:
			part = context.getString(R.string.morning);
			break;
		case 3:
			part = context.getString(R.string.day);
			break;
		case 4:
			part = context.getString(R.string.evening);
			break;
		}
		return part;
	}
}
