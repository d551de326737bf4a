/*
 * Tests the app's broadcast-driven daily work. NEW_DAY drops outdated forecast days,
 * BOOT_COMPLETED reschedules two alarms, and MY_PACKAGE_REPLACED upgrades an older database while
 * keeping cities, statuses, weather and widgets. Each test builds the database through the
 * provider and seeds rows with AppTestSupport. broadcast sends an intent and idles the main looper
 * so receivers finish before the checks. clock formats the current instant in GMT shifted by an
 * hour offset, giving the date or time a city's clock shows. restoreZone resets the default zone
 * that two tests change.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DailyWorkTest {
    private static final String URI = AppTestSupport.URI;
    /**
     * Saved when the instance is created, before a test changes the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private final ContentResolver cr = AppTestSupport.context().getContentResolver();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The wall clock at UTC+hours, shifted by minutes. */
    private static String clock(String pattern, int hours, long minutes) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The offset is added to the current instant and formatted in GMT; for example, hours 4
        // and minutes -1440 give yesterday's date on a UTC+4 clock.
        return f.format(new Date(System.currentTimeMillis() + (hours * 60 + minutes) * 60000));
    }

    private List<String> rows(String uri, String selection, String[] args, String order, String... columns) {
        List<String> rows = new ArrayList<>();
        Cursor c = cr.query(Uri.parse(URI + uri), null, selection, args, order);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // Joins the named columns with "/", so "date", "day_part" gives "<date>/3"; a NULL
                // value is appended as "null".
                row.append(row.length() > 0 ? "/" : "").append(c.getString(c.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private void broadcast(String action) {
        AppTestSupport.context().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newDayDropsDaysBeforeTheCitysDate() throws Exception {
        // The device zone is one hour ahead of the city's, so near midnight the two clocks can
        // show different dates.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        // Москва keeps UTC+4 in the provider's table, whatever the device's zone.
        String yesterday = clock("yyyy-MM-dd", 4, -24 * 60);
        String today = clock("yyyy-MM-dd", 4, 0);
        String tomorrow = clock("yyyy-MM-dd", 4, 24 * 60);
        // Seeds yesterday, today and tomorrow with day part 3, plus yesterday with day part 100.
        AppTestSupport.addWeather(new Object[] {1, 1, yesterday, 3, 1, 2}, new Object[] {1, 1, today, 3, 1, 2},
                new Object[] {1, 1, tomorrow, 3, 1, 2}, new Object[] {1, 1, yesterday, 100, 1, 2});

        // Only yesterday's part-3 row is expected to go; the part-100 row stays, and the last
        // broadcast sent is WEATHER_UPDATE with "finish" set.
        broadcast("ru.caldadex.zwth.NEW_DAY");

        assertEquals(Arrays.asList(yesterday + "/100", today + "/3", tomorrow + "/3"),
                rows("simpleQuery", null, null, "date, day_part", "date", "day_part"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("ru.caldadex.zwth.WEATHER_UPDATE", last.getAction());
        assertTrue(last.getBooleanExtra("finish", false));
    }

    @Test
    public void bootReschedulesBothAlarmsAndRunsTheDailyWork() throws Exception {
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        // With period "2", the service alarm must repeat every 7200000 ms, which is 2 × 3600000
        // ms, two hours.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context()).edit()
                .putString("weatherUpdatesPeriod", "2").commit();
        String yesterday = clock("yyyy-MM-dd", 4, -24 * 60);
        String today = clock("yyyy-MM-dd", 4, 0);
        AppTestSupport.addWeather(new Object[] {1, 1, yesterday, 3, 1, 2}, new Object[] {1, 1, today, 3, 1, 2});

        // Boot is expected both to drop yesterday's row and to reschedule the alarms.
        broadcast("android.intent.action.BOOT_COMPLETED");

        assertEquals(Arrays.asList(today + "/3"), rows("simpleQuery", null, null, "date", "date", "day_part"));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) AppTestSupport.context()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm a : alarms) {
            boolean service = shadowOf(a.operation).isServiceIntent();
            // The alarm whose operation is a service intent repeats every two hours; the other
            // repeats once a day.
            assertEquals(service ? 7200000L : AlarmManager.INTERVAL_DAY, a.interval);
        }
    }

    @Test
    public void packageReplacedUpgradesTheDatabaseKeepingCities() throws Exception {
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        // City 33, with a forecast for 2000-01-01 and widget 5 bound to it, must all survive the
        // upgrade.
        AppTestSupport.addCity(33, false);
        AppTestSupport.addWeather(new Object[] {33, 0, "2000-01-01", 3, -30, -20});
        ContentValues widget = new ContentValues();
        widget.put("widget_id", 5);
        widget.put("widget_type", 1);
        widget.put("city_id", 33);
        cr.insert(Uri.parse(URI + "simpleWidgetQuery"), widget);
        AppWidgetManager awm = AppWidgetManager.getInstance(AppTestSupport.context());
        shadowOf(awm).bindAppWidgetId(5, new ComponentName(AppTestSupport.context(), WeatherMediumWidgetProvider.class));
        // A snapshot of the status rows for sources below 5, compared unchanged after the upgrade.
        List<String> status = rows("simpleStatusQuery", "source_id < 5", null, "city_id, source_id",
                "_id", "city_id", "source_id", "update_status");
        // The version before: an older schema number and city list, and an older stored version.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context());
        // Sets the stored version to "1.0" and sets the lock flag that the main screen and the
        // daily work react to.
        sp.edit().putString("currentVersion", "1.0").putBoolean("database_lock_4_update", true).commit();
        String path = AppTestSupport.context().getDatabasePath("ZWthDB").getPath();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Schema number 2 and an empty city table, so the upgrade has to refill the cities.
        old.setVersion(2);
        old.delete("city", null, null);
        old.close();
        // The user opens the app while the new version's upgrade is under way.
        ZWthActivity main = Robolectric.buildActivity(ZWthActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // While the lock is set, the main screen shows a progress dialog with the update_cities
        // message.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.update_cities), shadowOf(wait).getMessage().toString());
        // The daily work waits for the database of this version.
        broadcast("ru.caldadex.zwth.NEW_DAY");
        // The 2000-01-01 row, long past, is still there, so nothing was dropped.
        assertEquals(1, rows("simpleQuery", null, null, null, "date").size());

        broadcast("android.intent.action.MY_PACKAGE_REPLACED");

        // After the upgrade the stored version is "2.0", the dialog is closed, two tabs show, and
        // the schema number is 3.
        assertEquals("2.0", sp.getString("currentVersion", null));
        assertFalse(wait.isShowing());
        assertEquals(2, main.getSupportActionBar().getTabCount());
        SQLiteDatabase now = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, now.getVersion());
        now.close();
        // All 40 cities are back, and city 33 is Якутск.
        assertEquals(40, rows("simpleCityQuery", null, null, null, "city").size());
        assertEquals(Arrays.asList("Якутск"), rows("simpleCityQuery", "_id = ?", new String[] {"33"}, null, "city"));
        // Nine rows form the baseline; if the count differs, the message prints them.
        assertEquals(status.toString(), 9, status.size());
        assertEquals(status, rows("simpleStatusQuery", "source_id < 5", null, "city_id, source_id",
                "_id", "city_id", "source_id", "update_status"));
        // The old rows of sources 5 and 6 are dropped, then source 6 is added for the cities that have it.
        assertEquals(Arrays.asList("1", "2", "3", "4", "6"),
                rows("doInBackground0", "1", null, null, "source_id"));
        // The widget still shows city 33 with type 1.
        assertEquals(Arrays.asList("33/1"), rows("simpleWidgetQuery", null, null, null, "city_id", "widget_type"));
        assertEquals(Arrays.asList("2000-01-01"), rows("simpleQuery", null, null, null, "date"));
    }

    @Test
    public void cityClocksDecideWhetherTodaysWeatherIsFresh() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        AppTestSupport.buildDatabase();
        // Cities and their clocks in the provider's table: Москва UTC+4, Калининград +3 (region -1),
        // Якутск +10 (region 11), Владивосток +11 (region +7).
        int[] cities = {1, 30, 33, 23};
        // Hour offsets paired by index with the cities above.
        int[] hours = {4, 3, 10, 11};
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        for (int i = 0; i < cities.length; i++) {
            AppTestSupport.addCity(cities[i], i == 0);
            // Source 1 updated 3 h 50 min ago by the city's clock, source 3 4 h 10 min ago; source 4
            // as long ago but with its status given, which skips the check.
            String fresh = clock(pattern, hours[i], -230);
            String stale = clock(pattern, hours[i], -250);
            // Times in the order the loop writes sources 1, 3 and 4, since s maps 0 to 1 and 1, 2
            // to s + 2.
            String[] times = {fresh, stale, stale};
            for (int s = 0; s < 3; s++) {
                ContentValues cv = new ContentValues();
                cv.put("update_time", times[s]);
                if (s == 2) {
                    // Only source 4 gets a status with its time.
                    cv.put("update_status", 1);
                }
                cr.update(Uri.parse(URI + "updateWeather/status"), cv, "source_id = ? AND city_id = ?",
                        new String[] {"" + (s == 0 ? 1 : s + 2), "" + cities[i]});
            }
            // Source 1 keeps its time and source 4 keeps the older one, while source 3's time
            // reads back as "null": only a status row under four hours old, or one given a status,
            // keeps its time.
            assertEquals("city " + cities[i], Arrays.asList(fresh, "null", stale),
                    rows("simpleStatusQuery", "city_id = ? AND source_id IN (1, 3, 4)",
                            new String[] {"" + cities[i]}, "source_id", "update_time"));
        }
    }
}
