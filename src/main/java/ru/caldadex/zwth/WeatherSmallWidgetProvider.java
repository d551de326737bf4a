/*
 * Builds the small home-screen widget for every stored widget of type 3: the city name plus the
 * day-part-3 forecast for today and tomorrow, read from the app's weather content provider.
 * onReceive runs the base class's handling first, then updateWidgets selects the type-3 widget
 * rows and pushes a view per widget. Each view comes from citySmallView, or from the base class's
 * empty view when no city is set. When today's row is missing, the widget shows the empty layout
 * asking for an update, and tomorrow is not queried.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeatherSmallWidgetProvider extends WeatherWidgetProvider {
	/**
	 * Does nothing; drawing is driven from onReceive.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passes 3, the widget_type value that updateWidgets selects.
		super.onReceive(context, intent, 3, getClass());
		
		widgetAction();
		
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
		// Selects all rows of widget type 3, and widget_id is read again from each row for its
		// update call.
		Cursor cursor = cr.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"),
							  	null, 
							  	"widget_type = ?", 
							  	new String[] {"3"}, 
							  	null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					RemoteViews view = null;
					if (cursor.isNull(cursor.getColumnIndex("city_id"))) {
						view = emptyView(cursor.getInt(cursor.getColumnIndex("widget_id")));
					} else {
						view = citySmallView(
								cursor.getInt(cursor.getColumnIndex("city_id")), 
								cursor.getInt(cursor.getColumnIndex("widget_id")));
					}
					appWidgetManager.updateAppWidget(
							cursor.getInt(cursor.getColumnIndex("widget_id")), 
							view);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
	}
	
	/**
	 * Builds the view for one city; widget_id is used only as the request code of the click
	 * PendingIntent.
	 */
	private RemoteViews citySmallView(int city_id, int widget_id) {
		WeatherConverter weatherConverter = new WeatherConverter(context);
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.weather_small_widget);
		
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
				city = cursor.getString(cursor.getColumnIndex("city"));
			}
			cursor.close();
		}
		view.setTextViewText(R.id.tvWSWCity, city);
		//-W Set city
			
		//+W Set today
		cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), 
																null,
																"source = ? AND city_id = ? AND date = ? AND day_part = ?", 
																new String[] {0 + "", city_id + "", new SimpleDateFormat("yyyy-MM-dd")
																.format(new Date()), 3 + ""}, 
																null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int temp_min = cursor.getInt(cursor.getColumnIndex("temp_min"));
				int temp_max = cursor.getInt(cursor.getColumnIndex("temp_max"));
				view.setTextViewText(R.id.tvWSWTodayTemp, temp(temp_min, temp_max));
				
				int weather_cloud = cursor.getInt(cursor.getColumnIndex("weather_cloud"));
				int weather_rain = cursor.getInt(cursor.getColumnIndex("weather_rain"));
				int weather_snow = cursor.getInt(cursor.getColumnIndex("weather_snow"));
				int weather_lighting = cursor.getInt(cursor.getColumnIndex("weather_lighting"));
				int weather_hail = cursor.getInt(cursor.getColumnIndex("weather_hail"));
				view.setImageViewBitmap(R.id.ivWSWTodayWeather, 
						weatherConverter.getWeatherBitmapImage(weather_cloud, weather_rain, weather_snow, weather_lighting, weather_hail));
			
				// Tomorrow is today's date plus one calendar day with the same day part, and it is
				// queried only after today's row was found. If it has no row, its views keep the
				// layout's defaults.
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DAY_OF_YEAR, 1);
				// The today cursor is closed before the variable is reused, so only the tomorrow
				// cursor is left open for the close near the end.
				cursor.close();
				cursor = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), 
						null,
						"source = ? AND city_id = ? AND date = ? AND day_part = ?", 
						new String[] {0 + "", city_id + "", new SimpleDateFormat("yyyy-MM-dd")
														.format(cl.getTime()), 3 + ""}, 
						null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						temp_min = cursor.getInt(cursor.getColumnIndex("temp_min"));
						temp_max = cursor.getInt(cursor.getColumnIndex("temp_max"));
						view.setTextViewText(R.id.tvWSWTomorrowTemp, temp(temp_min, temp_max));
						
						weather_cloud = cursor.getInt(cursor.getColumnIndex("weather_cloud"));
						weather_rain = cursor.getInt(cursor.getColumnIndex("weather_rain"));
						weather_snow = cursor.getInt(cursor.getColumnIndex("weather_snow"));
						weather_lighting = cursor.getInt(cursor.getColumnIndex("weather_lighting"));
						weather_hail = cursor.getInt(cursor.getColumnIndex("weather_hail"));
						view.setImageViewBitmap(R.id.ivWSWTomorrowWeather, 
								weatherConverter.getWeatherBitmapImage(weather_cloud, weather_rain, weather_snow, weather_lighting, weather_hail));
					}
				}
			} else {
				// With no row for today, the whole widget is replaced below by the empty layout.
				empty = true;
			}
		}
		//-W Set today
		
		//Initiate app
		Intent intentApp = new Intent(context, ZWthActivity.class);
		intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentApp.setAction("ru.caldadex.zwth.start");
		intentApp.putExtra("city_id", city_id);
		// The widget_id request code keeps one PendingIntent, with its own city_id, per widget.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, widget_id, intentApp, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// In the empty layout the add area opens the app with this city's intent; otherwise the
		// whole main layout is clickable.
		if (empty) {
			view = new RemoteViews(context.getPackageName(), R.layout.empty_widget);
			view.setTextViewText(R.id.tvEWCity, city);
			view.setTextViewText(R.id.tvEWAdd, context.getString(R.string.please_update_weather));
			view.setOnClickPendingIntent(R.id.rlEWAdd, pendingIntent);
		} else {
			view.setOnClickPendingIntent(R.id.llWSWMain, pendingIntent);
		}

		//Initiate app
		
		cursor.close();
		
		return view;
	}
	
	/**
	 * Averages with truncation toward zero: min 1 and max 4 give "+2", min -5 and max 0 give "-2",
	 * and a zero average has no sign.
	 */
	private String temp(int min, int max) {
		int temp = (min + max) / 2;
		return (temp > 0 ? "+" + temp : temp + "");
	}
}
