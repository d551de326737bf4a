/*
 * Tests the home-screen widgets under Robolectric through the shadow `AppWidgetManager`. Widget
 * ids are bound there, and providers receive widget intents or broadcasts. The views each provider
 * rendered are then read back and clicked. The first test follows one widget from placement
 * through city choice, drawing, opening the app and removal. The second shows that widgets placed
 * before the database exists are kept in preferences and moved into its table. The third fixes the
 * device clock at 23:30 and checks which day parts and dates each widget type draws. The default
 * time zone is shared state, so it is restored after every test.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final AppWidgetManager awm = AppWidgetManager.getInstance(AppTestSupport.context());
    /**
     * Captured when each test instance is built, before any test changes the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // `widgetsPickDayPartsAndDates` replaces the JVM default zone; without this, later tests
        // would run on its shifted clock.
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Offsets by calendar days in the device's zone, so `date(0)` is the device's today.
     */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return c.getTime();
    }

    private static String date(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(day(offset));
    }

    private static void send(Intent intent) {
        AppTestSupport.context().sendBroadcast(intent);
        // Idles the main looper so the receivers have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen places a widget: binds its id, then sends APPWIDGET_UPDATE to that provider alone. */
    private void place(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        ComponentName component = new ComponentName(AppTestSupport.context(), provider);
        shadowOf(awm).bindAppWidgetId(id, component);
        // Calls the provider's `onReceive` directly with the id list, as the home screen does when
        // the widget is placed.
        provider.getDeclaredConstructor().newInstance().onReceive(AppTestSupport.context(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int widget, int view) {
        // Reads the text from the views that the provider last set for that widget id.
        return ((TextView) shadowOf(awm).getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** Clicks a widget view and returns the activity its PendingIntent started. */
    private static Intent click(View view) {
        view.performClick();
        // Returns null if the click started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static List<String> widgetRows() {
        List<String> rows = new ArrayList<>();
        Cursor c = AppTestSupport.context().getContentResolver().query(Uri.parse(AppTestSupport.URI
                + "simpleWidgetQuery"), null, null, null, "widget_id");
        while (c.moveToNext()) {
            // Each row becomes "widget_id/widget_type/city_id". A null city gives "null", as in
            // "7/3/null" for a small widget with no city chosen.
            rows.add(c.getInt(2) + "/" + c.getInt(3) + "/" + c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void placedWidgetShowsTheChosenCityAndOpensItsTab() throws Exception {
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        AppTestSupport.addCity(2, false);
        // City 2, source 0, part 3: today -3..-2 and tomorrow 3..4, as temp_min then temp_max.
        AppTestSupport.addWeather(new Object[] {2, 0, date(0), 3, -3, -2}, new Object[] {2, 0, date(1), 3, 3, 4});
        place(WeatherSmallWidgetProvider.class, 7);
        // A placed small widget gets type 3 and no city yet.
        assertEquals(Arrays.asList("7/3/null"), widgetRows());

        // With a city already added, tapping the empty widget opens the city settings for it.
        Intent choose = click(shadowOf(awm).getViewFor(7).findViewById(R.id.rlEWAdd));
        assertEquals(WidgetCityPreferences.class.getName(), choose.getComponent().getClassName());
        ActivityController<WidgetCityPreferences> settingsScreen =
                Robolectric.buildActivity(WidgetCityPreferences.class, choose).setup();
        WidgetCityPreferences settings = settingsScreen.get();
        ListView list = (ListView) settings.findViewById(R.id.lvWCPWidgetCity);
        // Lets the settings list fill before its first row is used.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) list.getChildAt(0).findViewById(R.id.sWCPICityName)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting entry 2 assigns city 2 to widget 7, and the widget is redrawn with that city's
        // forecast.
        assertEquals(Arrays.asList("7/3/2"), widgetRows());
        assertEquals("Санкт-Петербург", text(7, R.id.tvWSWCity));
        assertEquals("-2", text(7, R.id.tvWSWTodayTemp));
        assertEquals("+3", text(7, R.id.tvWSWTomorrowTemp));

        Intent open = click(shadowOf(awm).getViewFor(7).findViewById(R.id.llWSWMain));
        assertEquals(ZWthActivity.class.getName(), open.getComponent().getClassName());
        ZWthActivity main = Robolectric.buildActivity(ZWthActivity.class, open).setup().get();
        // Opening from the widget selects city 2's tab, which is index 1 in both the action bar
        // and the pager.
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vpZWeatherPager)).getCurrentItem());

        // The home screen drops the widget: the id leaves the provider, then APPWIDGET_DELETED.
        shadowOf(awm).bindAppWidgetId(7, null);
        // The delete broadcast removes widget 7's row from the table.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(AppTestSupport.context(), WeatherSmallWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(Arrays.asList(), widgetRows());
        // Back on the widget settings, the dropped widget has left the list.
        settingsScreen.pause().resume();
        // Resuming re-reads the widgets, so the list is now empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void widgetsPlacedBeforeTheDatabaseAreKeptAndRestoredByType() throws Exception {
        // No large widget: its type has no array.
        place(WeatherSmallWidgetProvider.class, 11);
        // Medium widgets are type 1, stored under `widget1`; small is `widget3`, as the next
        // assertion shows.
        place(WeatherMediumWidgetProvider.class, 12);
        JSONObject json = new JSONObject(PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context())
                .getString("jsonWidget", "{}"));
        assertEquals("[11]/[12]/false", json.getJSONArray("widget3") + "/" + json.getJSONArray("widget1") + "/"
                + json.has("widget2"));

        // Building the database moves the stored ids into the widget table and removes the
        // preference.
        AppTestSupport.buildDatabase();

        assertNull(PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context()).getString("jsonWidget", null));
        assertEquals(Arrays.asList("11/3/null", "12/1/null"), widgetRows());
        // Redrawn as empty widgets; with no city yet, a tap opens the app.
        assertEquals(AppTestSupport.context().getString(R.string.widget_add_city), text(12, R.id.tvEWAdd));
        // With no city in the database, the tap opens the main activity instead of the city
        // settings.
        assertEquals(ZWthActivity.class.getName(),
                click(shadowOf(awm).getViewFor(12).findViewById(R.id.rlEWAdd)).getComponent().getClassName());
    }

    private static String temp(int day, int part) {
        // For example, day 1 part 2 gives -1, day 1 part 3 gives 0 (no sign), and day 2 part 1
        // gives 8, shown as "+8".
        int t = 10 * day + part - 13;
        return (t > 0 ? "+" : "") + t;
    }

    @Test
    public void widgetsPickDayPartsAndDates() throws Exception {
        // The device's clock reads 23:30: the current part is the night, which is already tomorrow's.
        long hourMs = 3600000;
        // The offset is 23:30 minus the current time of day, taken modulo 24 h into the range -12
        // h to +12 h. For example, 10:00 UTC gives 13.5 h, which becomes -10.5 h, so the device
        // reads 23:30 on the previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(23 * hourMs + hourMs / 2 - System.currentTimeMillis()
                + 12 * hourMs, 24 * hourMs) - 12 * hourMs), "device"));
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        AppTestSupport.addCity(2, false);
        // Москва: parts 1-4 for three days, part 3 for five more days; temp_min and temp_max
        // average to 10 * day + part - 13. Санкт-Петербург has none.
        List<Object[]> rows = new ArrayList<>();
        for (int day = 0; day < 8; day++) {
            // Days 0-2 get parts 1 to 4; days 3-7 get only part 3.
            for (int part = day < 3 ? 1 : 3; part <= (day < 3 ? 4 : 3); part++) {
                int t = 10 * day + part - 13;
                rows.add(new Object[] {1, 0, date(day), part, t - 1, t + 1});
            }
        }
        // Part 100 holds today's current weather; 7..7 makes the medium widget show "7°".
        rows.add(new Object[] {1, 0, date(0), 100, 7, 7});
        AppTestSupport.addWeather(rows.toArray(new Object[0][]));
        // Updated an hour ago by the city's clock (UTC+4 in the app's table).
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        stamp.setTimeZone(TimeZone.getTimeZone("GMT+04:00"));
        // The stamp is written in GMT+04:00 to match the city's clock.
        String updated = stamp.format(new Date(System.currentTimeMillis() - hourMs));
        ContentValues time = new ContentValues();
        time.put("update_time", updated);
        AppTestSupport.context().getContentResolver().update(Uri.parse(AppTestSupport.URI + "setAvergesTime"), time,
                "source_id = ? AND city_id = ?", new String[] {"0", "1"});
        // Ids 21-24 are bound to these providers with types 1, 2, 3 and 1; only widget 24 gets
        // city 2.
        Class<?>[] providers = {WeatherMediumWidgetProvider.class, WeatherLargeWidgetProvider.class,
                WeatherSmallWidgetProvider.class, WeatherMediumWidgetProvider.class};
        for (int i = 0; i < 4; i++) {
            shadowOf(awm).bindAppWidgetId(21 + i, new ComponentName(AppTestSupport.context(), providers[i]));
            ContentValues widget = new ContentValues();
            widget.put("widget_id", 21 + i);
            widget.put("widget_type", new int[] {1, 2, 3, 1}[i]);
            widget.put("city_id", i < 3 ? 1 : 2);
            AppTestSupport.context().getContentResolver().insert(Uri.parse(AppTestSupport.URI + "simpleWidgetQuery"),
                    widget);
        }
        // Read after the zone change, so the expected slots follow the actual hour even if the
        // clock has moved past 23:30.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        send(new Intent("ru.caldadex.zwth.WEATHER_WIDGET_UPDATE"));

        // Medium: the four parts after the current one (23-4 night, 5-10 morning, 11-16 day, 17-22
        // evening), the date moving on at each night, from 23:00 on tomorrow's; and the current weather while fresh.
        int part = hour >= 23 || hour < 5 ? 1 : hour < 11 ? 2 : hour < 17 ? 3 : 4;
        // From 23:00 the night part already belongs to tomorrow's date.
        int day = hour >= 23 ? 1 : 0;
        String[] names = {"Ночь", "Утро", "День", "Вечер"};
        int[] labels = {R.id.tvWMWDateDayPart1, R.id.tvWMWDateDayPart2, R.id.tvWMWDateDayPart3, R.id.tvWMWDateDayPart4};
        int[] temps = {R.id.tvWMWDayPart1, R.id.tvWMWDayPart2, R.id.tvWMWDayPart3, R.id.tvWMWDayPart4};
        // At 23:30 the start is night of day 1, so the slots are morning -1, day 0 and evening +1,
        // then night +8 on day 2.
        for (int i = 0; i < 4; i++) {
            part = part % 4 + 1;
            day += part == 1 ? 1 : 0;
            assertEquals("slot " + i + " at " + hour + " h", names[part - 1] + " " + temp(day, part),
                    text(21, labels[i]) + " " + text(21, temps[i]));
        }
        assertEquals("7°", text(21, R.id.tvWMWTodayTemp));
        // Characters 11-16 of the stamp are its HH:mm in city time.
        assertEquals("Сейчас, " + updated.substring(11, 16), text(21, R.id.tvWMWUpdate));
        // Large: part 3 of seven days from the first, the first two named today and tomorrow.
        int[] days = {R.id.tvWLWDay1, R.id.tvWLWDay2, R.id.tvWLWDay3, R.id.tvWLWDay7};
        int[] dayTemps = {R.id.tvWLWTemp1, R.id.tvWLWTemp2, R.id.tvWLWTemp3, R.id.tvWLWTemp7};
        // Days after tomorrow are shown by their short weekday name in the default locale.
        String[] dayNames = {"сегодня", "завтра", new SimpleDateFormat("EE").format(day(2)),
                new SimpleDateFormat("EE").format(day(6))};
        // Only slots 1, 2, 3 and 7 are checked, at day offsets 0, 1, 2 and 6.
        int[] dayOffsets = {0, 1, 2, 6};
        for (int i = 0; i < 4; i++) {
            assertEquals(dayNames[i] + " " + temp(dayOffsets[i], 3), text(22, days[i]) + " " + text(22, dayTemps[i]));
        }
        // Small: part 3 today and tomorrow.
        assertEquals(temp(0, 3) + " " + temp(1, 3), text(23, R.id.tvWSWTodayTemp) + " " + text(23, R.id.tvWSWTomorrowTemp));
        // A city without forecast asks for an update.
        assertEquals("Санкт-Петербург Обновите погоду", text(24, R.id.tvEWCity) + " " + text(24, R.id.tvEWAdd));

        // Five hours after the update the current weather is no longer shown; a finished update redraws.
        time.put("update_time", stamp.format(new Date(System.currentTimeMillis() - 5 * hourMs)));
        // Ages the averages' time to five hours ago, too old for the current weather to be shown.
        AppTestSupport.context().getContentResolver().update(Uri.parse(AppTestSupport.URI + "setAvergesTime"), time,
                "source_id = ? AND city_id = ?", new String[] {"0", "1"});
        // A finished-update broadcast makes the widgets redraw and see the older time.
        send(new Intent("ru.caldadex.zwth.WEATHER_UPDATE").putExtra("finish", true));
        assertEquals("Нет свежих данных", text(21, R.id.tvWMWUpdate));
        assertEquals("", text(21, R.id.tvWMWTodayTemp));
    }
}
