/*
 * Redraws every home-screen widget of type 2 with a seven-day forecast read from the app's content
 * provider. onReceive passes the broadcast to the base class. For the two update actions it then
 * calls updateWidgets, which walks the widget rows and builds each view with cityLargeView or the
 * inherited emptyView. cityLargeView reads the city name and up to seven forecast rows sorted by
 * date. It fills each slot's day label, icon and average temperature, and attaches a tap action
 * that opens the main activity for that city.
 */
package ru.caldadex.zwth;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherLargeWidgetProvider extends WeatherWidgetProvider {
	/**
	 * Does nothing; redraws in this class are started from onReceive instead.
	 */
	@Override
	public void onUpdate(Context context, final AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {


	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// action, json, context and appWidgetManager used below are inherited fields; the 2 passed
		// here matches the widget_type that updateWidgets selects.
		super.onReceive(context, intent, 2, this.getClass());

		widgetAction();
		// Only these two actions redraw, and only while json is false; any other action ends after
		// the base and widgetAction calls.
		if ((action.equals("addAndUpdate") || action.equals("update"))
				&& !json) {
			updateWidgets();
		}
	}

	private void updateWidgets() {

		RemoteViews updateViews;
		// One row per placed widget of type 2: a row with a null city_id gets the inherited empty
		// view, others get the forecast view, and each view is pushed to that row's own widget id.
		Cursor cr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"), null,
				"widget_type = ?", new String[] { "2" }, null);
		if (cr != null && cr.moveToFirst()) {
			do {
				if (cr.isNull(cr.getColumnIndex("city_id"))) {
					updateViews = emptyView(cr.getInt(cr
							.getColumnIndex("widget_id")));
				} else {

					updateViews = cityLargeView(cr.getInt(cr
							.getColumnIndex("city_id")), cr.getInt(cr.getColumnIndex("widget_id")));

				}
				appWidgetManager.updateAppWidget(cr.getInt(cr.getColumnIndex("widget_id")), updateViews);

			} while (cr.moveToNext());
		}

		if (cr != null) {
			cr.close();
		}
	}

	private String temp(int tmin, int tmax) {
		// Integer division truncates toward zero: tmin 3 and tmax 6 give 4, shown as "+4"; tmin -3
		// and tmax 2 give 0, shown as "0" with no sign; negative results carry their own minus.
		int temp = (tmin + tmax) / 2;

		String rStr = "";
		if (temp > 0) {
			rStr = "+";
		}
		return rStr + temp;
	}

	private RemoteViews cityLargeView(int city_id, int widget_id) {
		WeatherConverter weatherConverter = new WeatherConverter(context);

		boolean empty = false;
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.weather_large_widget);
		// Parallel arrays of the seven slots, indexed by curDay, which the loop condition keeps
		// below 7.
		int[] tvDays = new int[] { R.id.tvWLWDay1, R.id.tvWLWDay2,
				R.id.tvWLWDay3, R.id.tvWLWDay4, R.id.tvWLWDay5, R.id.tvWLWDay6,
				R.id.tvWLWDay7 };
		int[] ivWeathers = new int[] { R.id.ivWLWWeather1, R.id.ivWLWWeather2,
				R.id.ivWLWWeather3, R.id.ivWLWWeather4, R.id.ivWLWWeather5,
				R.id.ivWLWWeather6, R.id.ivWLWWeather7 };
		int[] tvTemps = new int[] { R.id.tvWLWTemp1, R.id.tvWLWTemp2,
				R.id.tvWLWTemp3, R.id.tvWLWTemp4, R.id.tvWLWTemp5,
				R.id.tvWLWTemp6, R.id.tvWLWTemp7 };
		int[] tvPress = new int[] { R.id.tvWLWPress1, R.id.tvWLWPress2,
				R.id.tvWLWPress3, R.id.tvWLWPress4, R.id.tvWLWPress5,
				R.id.tvWLWPress6, R.id.tvWLWPress7 };

		int curDay;
		String city_name = "";
		String date_weather = "";
		Date cur_date;
		SimpleDateFormat sdf = new SimpleDateFormat("EE");
		SimpleDateFormat sdfq = new SimpleDateFormat("yyyy-MM-dd");
		Cursor cr;

		// The city name stays blank if no row matches, and the header then shows nothing.
		cr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"), null,
				"_id = ?", new String[] { "" + city_id }, null);
		if (cr != null && cr.moveToFirst()) {
			city_name = cr.getString(cr.getColumnIndex("city"));
			
		}
		if (cr != null) cr.close();
		view.setTextViewText(R.id.tvWLWCity, city_name);


		// Sorted by date so slot 0 holds the earliest row; day_part 3 is the value the page parser
		// stores for the daytime heading.
		cr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
				"source = ? AND day_part = ? AND city_id = ?",
				new String[] { "0", "3", "" + city_id }, "date");

		curDay = 0;
		if (cr != null) {

			if (cr.moveToFirst()) {
				do {
					try {
						cur_date = sdfq.parse(cr.getString(cr.getColumnIndex("date")));
						date_weather = sdf.format(cur_date);

						// The first two slots show the today and tomorrow strings instead of the
						// short weekday name that "EE" gives in the default locale.
						if (curDay == 0) {
							date_weather = context.getString(R.string.today);
						} else if (curDay == 1) {
							date_weather = context.getString(R.string.tomorow);
						}
						view.setTextViewText(tvDays[curDay], date_weather);
					} catch (ParseException e) {
						// A bad date leaves only this slot's label unset; its icon and temperature
						// are still filled.
						e.printStackTrace();
					}

					view.setImageViewBitmap(
							ivWeathers[curDay],
							
							weatherConverter.getWeatherBitmapImage(
									cr.getInt(cr.getColumnIndex("weather_cloud")), cr.getInt(cr
											.getColumnIndex("weather_rain")), cr.getInt(cr
											.getColumnIndex("weather_snow")), cr.getInt(cr
											.getColumnIndex("weather_lighting")),cr.getInt(cr
													.getColumnIndex("weather_hail")))
								);
					view.setTextViewText(tvTemps[curDay],
							temp(cr.getInt(cr.getColumnIndex("temp_min")),
									cr.getInt(cr.getColumnIndex("temp_max"))));
					// Rows past the seventh are skipped by the loop condition.
					curDay++;
				} while (cr.moveToNext() && curDay < 7);
			} else {
				empty = true;
			}
			cr.close();
		}
		Intent start = new Intent(context, ZWthActivity.class);
		start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		start.setAction("ru.caldadex.zwth.start");
		start.putExtra("city_id", city_id);
		// The widget id as request code keeps a separate pending intent per widget, because
		// intents that differ only in extras would otherwise match; FLAG_CANCEL_CURRENT replaces
		// the old one so the current city_id extra is used.
		PendingIntent piStart = PendingIntent.getActivity(context, widget_id,
				start, PendingIntent.FLAG_CANCEL_CURRENT);
		// Only a query that returned zero rows switches to the empty layout; a null cursor keeps
		// the large layout with just the city name.
		if (empty) {
			view = new RemoteViews(context.getPackageName(), R.layout.empty_widget);
			view.setTextViewText(R.id.tvEWCity, city_name);
			view.setTextViewText(R.id.tvEWAdd, context.getString(R.string.please_update_weather));
			view.setOnClickPendingIntent(R.id.rlEWAdd, piStart);
		} else {
			view.setOnClickPendingIntent(R.id.rlWLWMain, piStart);
		}

		return view;

	}
}
