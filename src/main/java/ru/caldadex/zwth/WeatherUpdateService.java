/*
 * Refreshes stored weather data by downloading each source's pages and handing them to per-source
 * parsers, then swapping the fresh rows into the main weather table through the app's content
 * provider. A start command chooses a scope: -1 for the cities from the settings, -2 for the
 * cities on the map, or one city id. One background task runs at a time. Requests that arrive
 * during a run are queued and started one by one from onPostExecute. Each step in a run broadcasts
 * the update action, and the last broadcast carries finish true.
 */
package ru.caldadex.zwth;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;

public class WeatherUpdateService extends Service
{
	/**
	 * Set in onCreate to the service itself, so the inner task and the helpers share one Context.
	 */
	private Context context;
	private AppLogs alogs;
	
	/**
	 * Scope of the current or last run: -1 means the settings cities, -2 the map cities, any other
	 * value one city id. It changes only while no task runs, so doInBackground sees a stable
	 * value.
	 */
	private int city = -1;	
	private int lastStartId;
	/**
	 * True from startChecking until onPostExecute. Both run on the main thread, as does
	 * onStartCommand, so no locking is used.
	 */
	private boolean update = false;
	/**
	 * FIFO queue of scopes requested while a run was active. It holds each value once, because
	 * onStartCommand checks contains before adding.
	 */
	private ArrayList<Integer> otherCity = new ArrayList<Integer>();
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		context = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Recreated on each start command, so every run logs through the logger made by the latest
		// command.
		alogs = new AppLogs(this);
		lastStartId = startId;
		
		// A null intent, which the system may pass when it restarts the service, falls back to the
		// -1 scope.
		int c = -1;
		if (intent!=null && intent.hasExtra("city"))
        {
        	c = intent.getIntExtra("city", -1);
        }
		
		if (isOnline()) 
		{			
			if (nightUpdate(c)) 
			{
				// With no run active, the request starts at once with its own scope.
				if (!update)
				{
					this.city = c;
					startChecking();
				}
				else 
				{
					// A request for the scope already running is dropped. A different scope is
					// queued.
					if (city != c)
					{
						// The status time of the queued city is cleared and a not-finished
						// broadcast goes out right away, before its download starts.
						if (!otherCity.contains(c))
							{
								// Очистить время актуальности данных для города
								context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/clearStatusTime0"), null, "" + c, null);
								otherCity.add(c);
								// Обновить лист прогноза
								updateWeather(false);
							}
					}
				}
			}
		}
		else writeAppLogs(4, "");
		
		
		// The base implementation's return value decides how the system restarts the service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	private void startChecking()
	{
		// The flag is set before execute so that any start command arriving during the run takes
		// the queueing branch.
		update = true;
		DownloadWartherThread start = new DownloadWartherThread();
		start.execute(null,null,null);
	}
	
	private void checkAnother()
	{
		// Следующий город из очереди; остальные обрабатываются после завершения загрузки
		if (!otherCity.isEmpty())
		{
			// Takes the oldest request first. Later entries wait for the next onPostExecute.
			city = otherCity.remove(0);
			startChecking();
		}
	}
	
	private boolean nightUpdate(int c)
	{
		// Only the -1 scope is limited. A request for -2 or for one city always returns true.
		if (c == -1)
		{
			boolean update = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nighttimeUpdate", true);
			if (!update) 
			{
				Date current = new Date();
				// With the nighttimeUpdate preference off, a request before 07:00 local time is
				// refused. At 06:59 it returns false, at 07:00 true.
				if (current.getHours() < 7) 
					return false;
				else return true;
			}
			else return true;
		}
		return true;
	}
	public boolean isOnline()
    {
        // Counts a connecting network as online too. Offline requests only write log code 4.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);       
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) return true;       
        return false;
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		// The service supports only start commands, so binding returns null.
		return null;
	}
	
	
	/**
	 * Очистка времен, до которых актуальны данные о погоде
	 *
	 */
	private void clearStatusTime()
	{
		// Picks the provider path by scope, in the same -1 / -2 / id split used by replaceWeather,
		// updateAveragesTime and doInBackground.
		if (city == -1)
		{
			// Установить время = null для городов из настроек
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/clearStatusTime1"), null, null, null);
		}
		else if (city == -2) 
		{
			// Установить время = null для городов на карте
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/clearStatusTime2"), null, null, null);
		}
		else
		{
			// Установить время = null для конкретного города
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/clearStatusTime0"), null, "" + city, null);
		}
	}
	
	
	
	
	
	
	/**
	 * Установить значение для status в таблице simple_status в 10
	 * 
	 * @param c - id города
	 * @param s - id источника
	 * @return количество измененных строк
	 */
	private int setFalseStatus(int c, int s)
	{
		// Changes only rows whose update_status is still 0 for this city and source. The returned
		// count tells the caller whether such a row existed.
		ContentValues cv = new ContentValues();
		cv.put("update_status", 10);
		
		int i = context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri) + "simpleStatusQuery"), cv, 
				"update_status = ? AND city_id = ? AND source_id = ?", 
				new String[]{"0", "" + c, "" + s});
		return i;
	}
	
	
	
	
	/**
	 * Установить время последнего полного обновления погоды
	 * 
	 * @param c - id города
	 * @param s - id источника
	 */
	private void setLastUpdateTime(int c, int s)
	{				
		ContentValues cv = new ContentValues();
		// The timestamp uses the device's default time zone and has no zone suffix.
		SimpleDateFormat df0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		cv.put("last_update", df0.format(new Date()));
		
		context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri) + "simpleStatusQuery"), cv, 
				"city_id = ? AND source_id = ?", 
				new String[]{"" + c, "" + s});		
	}
	
	
	
	
	/**
	 * Заменить основную таблицу погоды
	 */
	private void replaceWeather()
	{
		// Old rows for the scope are deleted first, then the temporary table is copied in and
		// removed. If the copy ran before the delete, it would insert rows that the delete then
		// removes.
		if (city == -1)
		{
			// Удалить данные из основной таблицы погоды для городов из настроек
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteCityWeather1"), null, null);
		}
		else if (city == -2) 
		{
			// Удалить данные из основной таблицы погоды для городов на карте
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteCityWeather2"), null, null);
		}
		else
		{
			// Удалить данные из основной таблицы погоды для данного города
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteCityWeather0"), "" + city, null);
		}
		
		
		// скопировать свежие данные в основную таблицу погоды
		context.getContentResolver().insert(Uri.parse("content://ru.caldadex.zwth.weather/replaceWeather"), null);
		
		// удалить временную таблицу
		context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteTempWeather"), null, null);
	}
	
	
	
	
	
	/**
	 * Установить авторежим обновления для города
	 * 
	 * @param c - id города
	 * @param i - количество источников для данного города
	 * @param t - сумма времен
	 */
	private void setAvergesTime(int c, int i, long t)
	{
		// With no samples (i is 0) the epoch is stored. SimpleDateFormat formats it in the local
		// zone, so the text depends on the device's time zone.
		Date uptime = new Date(0);
		if (i != 0)
		{
			// Integer mean of the millisecond times. For example, samples 1000 and 3000 give t
			// 4000 and i 2, so the stored time is 2000.
			long time = t / i;
			uptime = new Date(time);			
		}
		
		// Clears the city's status time, then writes the mean into the source_id 0 rows and stamps
		// source 0's last update.
		context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/clearStatusTime"), null, "" + c, null);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");		
		String d = df.format(uptime);
		ContentValues cv = new ContentValues();
		cv.put("update_time", d);
		context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri) + "setAvergesTime"), cv, 
				"source_id = ? AND city_id = ?", new String[]{"0", "" + c});
		setLastUpdateTime(c, 0);
	}
	
	
	
	
	/**
	 * Обновить авторежим обновления
	 */
	private void updateAveragesTime()
	{
		// On an empty cursor ci keeps the scope value, so the closing call receives the scope
		// itself with i 0.
		int ci = city;
		int i = 0;
		long t = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Cursor ccr;
		if (city == -1) ccr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/updateAveragesTime1"), null, null, null, null);
		else if (city == -2) ccr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/updateAveragesTime2"), null, null, null, null);
		else ccr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/updateAveragesTime0"), null, "" + city, null, null);
		
		// запрос всех данных погоды для заданного города, отобранных по времени последнего обновления
		
		if (ccr!=null && ccr.moveToFirst())
		{						
			// Rows are expected to be grouped by city_id. A result is flushed each time the city
			// changes.
			do
			{
				// если уже другой город, сохранить результат для предыдущего
				if (ci != ccr.getInt(ccr.getColumnIndex("city_id")) && i!=0)
				{
					setAvergesTime(ci, i, t);
					i = 0;
					t = 0;
				}
				ci = ccr.getInt(ccr.getColumnIndex("city_id"));
				
				// Rows with a null update_time add nothing to the sum or the count.
				if (ccr.getString(ccr.getColumnIndex("update_time")) != null)
				{
					try {t = t + df.parse(ccr.getString(ccr.getColumnIndex("update_time"))).getTime();} 
					catch (ParseException e) {e.printStackTrace();}
					i++;
				}
			} while (ccr.moveToNext());
		}
		
		// Flushes the last city. This call is made even when i is 0, which stores the epoch.
		setAvergesTime(ci, i, t);
		ccr.close();
	}
	
	
	
	
	
	private void writeAppLogs(int i, String log)
	{
		String l = "";
		SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
		// Every entry starts with the local time as HH:mm:ss followed by a colon.
		l = l + df1.format(new Date()) + ": ";
		
		// The first argument picks a fixed message. Codes 0 and 5 append the log text, code 1
		// writes it as a separate entry, and codes outside 0–5 write nothing.
		if (i == 0) alogs.writeLog(l + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd " + log);
		else if (i == 1) 
		{
			l = l + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd ";
			alogs.writeLog(l);
			alogs.writeLog(log);
		}
		else if (i == 2) alogs.writeLog(l + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		else if (i == 3) alogs.writeLog(l + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		else if (i == 4) alogs.writeLog(l + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd");
		else if (i == 5) alogs.writeLog(l + log);
	}
	
	
	
	
	/**
	 * Разослать сообщение об обновлении погоды
	 * 
	 * @param finish - обновление завершено
	 */
	private void updateWeather(boolean finish)
	{
		// The finish extra is false for progress updates and true only from onPostExecute.
		Intent intent = new Intent("ru.caldadex.zwth.WEATHER_UPDATE");
		intent.putExtra("finish", finish);
		sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Runs one download pass for the current scope. onPreExecute and onPostExecute run on the main
	 * thread, and doInBackground runs on a worker thread.
	 */
	private class DownloadWartherThread extends AsyncTask<String, String, String>
	{					
		/**
		 * Resets status times, broadcasts, and empties the temporary table, so the pass starts
		 * from a clean temporary table.
		 */
		@Override
		protected void onPreExecute()
		{
			// Очистить время актуальности данных
			clearStatusTime();									
			
			// Обновить лист прогноза
			updateWeather(false);
			
			// Очистить временную таблицу
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteTempWeather"), null, null);
		}
		
		
		@Override
		protected String doInBackground(String... u) 
		{			
			// получить последние данные погоды для всех городов и источников
			Cursor ccr;
			// Copies the scope's current weather into the temporary table, then queries one row
			// per city and source with its path.
			if (city == -1) 
			{
				context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/copyWeatherTempWeather1"), null, null, null);
				ccr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/doInBackground1"), null, null, null, null);
			}
			else if (city == -2) 
			{
				context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/copyWeatherTempWeather2"), null, null, null);
				ccr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/doInBackground2"), null, null, null, null);
			}
			else
			{
				context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/copyWeatherTempWeather0"), null, "" + city, null);
				ccr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/doInBackground0"), null, "" + city, null, null);
			}
			
			// запрос всех данных погоды для заданного города, отобранных по времени последнего обновления, id источника и типу обновления				
			if (ccr!=null && ccr.moveToFirst())
			{
				// One cursor row corresponds to one city and source pair.
				do 
				{
					int source;
					int c;									
					
					// Any exception here skips the rest of this row, including its status update
					// and broadcast, and the loop moves on to the next row.
					try 
					{							
						source = ccr.getInt(ccr.getColumnIndex("source_id"));
						c = ccr.getInt(ccr.getColumnIndex("city_id"));
						int count = 0;								
						
						writeAppLogs(0, c + ", \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd " + source);
						
						// получение данных с источника
						do 
						{
							// Requests pages 0 through getSourceSize(source)-1 for this row, one
							// request per page.
							try
							{
								URL url = getSourcePath(source, ccr.getString(ccr.getColumnIndex("path")), count);
								writeAppLogs(1, url.toString());
								
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								// Returns null on a timeout or any other failure. In that case the
								// page is skipped but count still advances.
								connection = tryConnect(connection);

								if (connection != null)
								{
									try
									{									
										InputStream is = connection.getInputStream();

										// Sources 1 and 2 go through the standard SAX parser,
										// which needs well-formed XML. Sources 3 to 6 use the
										// TagSoup Parser, which also reads HTML markup. Any other
										// source id opens the stream and closes it without
										// parsing.
										if (source == 1)
										{
											SAXParserFactory factory = SAXParserFactory.newInstance();
											SAXParser parser = factory.newSAXParser();
											WeatherYandexHandler wxh = new WeatherYandexHandler(context, source, c);
											parser.parse(is, wxh);
										} 
										else if (source == 2)
										{
											SAXParserFactory factory = SAXParserFactory.newInstance();
											SAXParser parser = factory.newSAXParser();
											WeatherWeathercouaHandler wxh = new WeatherWeathercouaHandler(context, source, c);										
											parser.parse(is, wxh);
										} 
										else if (source == 3)
										{
											Parser parser = new Parser();
											// The source 3 handler also receives the page index,
											// because that source is fetched as twelve separate
											// pages.
											WeatherGismeteoHandler wxh = new WeatherGismeteoHandler(context, source, c, count);
											parser.setContentHandler(wxh);
											parser.parse(new InputSource(is));
										}
										else if (source == 4)
										{								
											Parser parser = new Parser();
											WeatherMeteoinfoHandler sh = new WeatherMeteoinfoHandler(context, source, c);
											parser.setContentHandler(sh);									
											parser.parse(new InputSource(is));
										}
										else if (source == 5)
										{
											Parser parser = new Parser();
											WeatherWeatherundergroundHandler wh = new WeatherWeatherundergroundHandler(context, source, c);
											parser.setContentHandler(wh);
											parser.parse(new InputSource(is));
										}
										else if (source == 6)
										{
											Parser parser = new Parser();
											WeatherMailruHandler mh = new WeatherMailruHandler(context, source, c);
											parser.setContentHandler(mh);
											parser.parse(new InputSource(is));
										}

										// Errors while parsing or reading are caught just below,
										// so the connection is still disconnected.
										is.close();
									} 
									catch (Exception e) {e.printStackTrace();}

									connection.disconnect();
								}
																				
								count++;
							} 
							catch (SocketTimeoutException e) 
							{
								e.printStackTrace();
							} 
						}
						while(count < getSourceSize(source));							

						// Если статус не был сброшен, записать время последнего обновления
						if (setFalseStatus(c, source) != 1) setLastUpdateTime(c, source);

						// After the row's pages, the last update time is written unless exactly
						// one row still had update_status 0. That row's status is set to 10 in the
						// same call. Then progress is broadcast.
						updateWeather(false);
					} 
					catch (Exception e) {e.printStackTrace();}

				} while(ccr.moveToNext());
			}
			
			ccr.close();
			
			// After all rows, the temporary table is cleaned and completed, and only then swapped
			// into the main table. The time-zone check and the averages run after the swap.
			writeAppLogs(2, "");
			
			// удаление из временной таблицы недоступных данных по сегодняшней погоде
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/deleteUnavailableTodayWeather"), null, null);
			
			// создание нулевого дня для прогнозов без погоды сегодня
			context.getContentResolver().insert(Uri.parse("content://ru.caldadex.zwth.weather/countDayWeather"), null);	
			
			// замена основной таблицы погоды
			replaceWeather();
			
			// проверка часового пояса
			context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/checkTimeZone"), null, null);
			
			// обновление авторежима времени обновления
			updateAveragesTime();
			
			writeAppLogs(3, "");
			
			return null;
		}
		
		/**
		 * Broadcasts finish, clears the flag, and either starts the next queued scope or asks the
		 * system to stop. stopSelfResult does nothing if a newer start id than lastStartId has
		 * been delivered.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			// Обновить лист прогноза							
			updateWeather(true);
			
			update = false;
			if (!otherCity.isEmpty()) checkAnother();
			else WeatherUpdateService.this.stopSelfResult(lastStartId);
		}				
		


		/**
		 * The header and timeouts have to be set before getResponseCode, because that call sends
		 * the request. Connecting may take up to 10 s and each read up to 5 s.
		 */
		private HttpURLConnection tryConnect(HttpURLConnection connection)
		{
			try
			{
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				connection.setReadTimeout(5000);
				connection.setConnectTimeout(10000);
				// Any HTTP status is accepted here. For an error status, getInputStream fails
				// later and the inner catch in doInBackground handles it.
				writeAppLogs(5, " \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd " + connection.getResponseCode());
				return connection;
			}
			catch (SocketTimeoutException e)
			{
				writeAppLogs(5, " \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				// On a timeout the caller skips the page.
				return null;
			}
			catch (Exception e) 
			{
				writeAppLogs(5, " \ufffd\ufffd\ufffd\ufffd\ufffd-\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				return null;
			}
		}

		
		/**
		 * Sources 3 and 5 are fetched as 12 pages each. Every other source is fetched as one page.
		 */
		private int getSourceSize(int source)
		{
			int c = 1;
			if (source == 3) c = 12;
			else if (source == 5) c = 12;
			
			return c;
		}
		
		private URL getSourcePath(int source, String path, int count)
		{
			URL url = null;
			
			try
			{
				// The plain path is assigned first, so if a later step fails the method still
				// returns it. It returns null only if the path itself is not a valid URL.
				url = new URL(path);							
				
				if (source == 3)
				{
					// Example for source 3: count 0 gives path+"current/", count 1 gives
					// path+"detailday/", count 3 gives path+"detailday/2/".
					if (count == 0) url = new URL(path + "current/");
					else if (count == 1) url = new URL(path + "detailday/");
					else url = new URL(path + "detailday/" + (count-1) + "/");						
				}
				else if (source == 5)
				{
					// прогноз на день со смещением count - 1 от сегодняшнего
					if (count != 0)
					{
						// For source 5 the page with count 0 is the plain path.
						Calendar cl = Calendar.getInstance();
						cl.setTime(new Date());
						cl.add(Calendar.DAY_OF_YEAR, (count - 1));

						// Example: a path "A?B" with count 2 becomes "Aforecast/?B&date=" followed
						// by tomorrow's yyyy-MM-dd date. A path without "?" makes substring throw,
						// and the plain path is kept.
						String s = path.substring(0, path.lastIndexOf("?")) + "forecast/" + path.substring(path.lastIndexOf("?"), path.length()) + "&date=" +							
								new SimpleDateFormat("yyyy-MM-dd").format(cl.getTime());

						url = new URL(s);																								
					}										
				}
				
			}
			catch (Exception e) {e.printStackTrace();}
			
			return url;
		}
	}
}
