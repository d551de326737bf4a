/*
 * Tests the per-city dialog in settings: moving a city up and down in tab order, deleting it with
 * its weather, widget binding and image preferences, and switching auto-update and single sources.
 * On its first call in a test, open builds the database with cities 1, 2 and 3 and the settings
 * activity. It then opens the given city's dialog through its preference's click listener. tabs
 * and count query the provider directly, so each check sees the stored state rather than the
 * screen.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CityDialogTest {

    private final ContentResolver cr = AppTestSupport.context().getContentResolver();
    /**
     * Null until the first open; JUnit makes a new test instance per test, so each test builds its
     * own database and activity.
     */
    private WeatherPreferences prefs;

    private Dialog open(int cityId) throws Exception {
        if (prefs == null) {
            AppTestSupport.buildDatabase();
            // Only city 1 is added with the first flag set.
            AppTestSupport.addCity(1, true);
            AppTestSupport.addCity(2, false);
            AppTestSupport.addCity(3, false);
            prefs = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
        }
        Preference city = prefs.findPreference("" + cityId);
        city.getOnPreferenceClickListener().onPreferenceClick(city);
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** City ids in tab order, and their positions. */
    private String tabs() {
        StringBuilder s = new StringBuilder();
        // The first part is each city id from zwthTabs, in cursor order, followed by a space.
        Cursor c = cr.query(Uri.parse(AppTestSupport.URI + "zwthTabs"), null, null, null, null);
        while (c.moveToNext()) {
            s.append(c.getInt(0)).append(' ');
        }
        c.close();
        // The first column of each source-0 status row, ordered by _id, is appended with no
        // separator; three cities give "012", and after one is deleted "01".
        c = cr.query(Uri.parse(AppTestSupport.URI + "simpleStatusQuery"), null, "source_id = 0", null, "_id");
        while (c.moveToNext()) {
            s.append(c.getInt(0));
        }
        c.close();
        return s.toString();
    }

    private int count(String uri, String where) {
        Cursor c = cr.query(Uri.parse(AppTestSupport.URI + uri), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void upAndDownSwapCitiesInTabOrder() throws Exception {
        Dialog d = open(2);
        assertEquals("Санкт-Петербург", shadowOf(d).getTitle());
        assertEquals("1 2 3 012", tabs());
        // Up on city 2 swaps it with city 1, and at the top Up becomes disabled.
        click(d, R.id.btnCDUp);
        assertEquals("2 1 3 012", tabs());
        assertFalse(d.findViewById(R.id.btnCDUp).isEnabled());
        // The first Down restores 1 2 3; the second moves city 2 past city 3 to the last tab,
        // which disables Down.
        click(d, R.id.btnCDDown);
        click(d, R.id.btnCDDown);
        assertEquals("1 3 2 012", tabs());
        assertFalse(d.findViewById(R.id.btnCDDown).isEnabled());
        // Moving a city sets the "cityPosition" preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("cityPosition", false));

        d = open(1);
        // City 1 is now first, so its new dialog disables Up and enables Down.
        assertFalse(d.findViewById(R.id.btnCDUp).isEnabled());
        assertTrue(d.findViewById(R.id.btnCDDown).isEnabled());
    }

    @Test
    public void deleteRemovesCityWeatherAndWidgetBindingWithoutGap() throws Exception {
        Dialog d = open(2);
        ContentValues w = new ContentValues();
        w.put("city_id", 2);
        w.put("date", "2026-01-01");
        w.put("source", 1);
        w.put("day_part", 1);
        // The row goes into temp_weather and replaceWeather copies it over, so city 2 has one
        // weather row before the delete.
        cr.insert(Uri.parse(AppTestSupport.URI + "insertWeather/temp_weather"), w);
        cr.insert(Uri.parse(AppTestSupport.URI + "replaceWeather"), null);
        // Creates two medium widgets; the loop binds the first to city 2 and the second to city 3.
        int[] ids = shadowOf(AppWidgetManager.getInstance(prefs)).createWidgets(WeatherMediumWidgetProvider.class,
                R.layout.weather_medium_widget, 2);
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put("widget_id", ids[i]);
            v.put("city_id", 2 + i);
            v.put("widget_type", 1);
            cr.insert(Uri.parse(AppTestSupport.URI + "simpleWidgetQuery"), v);
        }
        // Stores image preferences for city 2, so the test can check that the delete removes them.
        PreferenceManager.getDefaultSharedPreferences(prefs).edit()
                .putBoolean("2_visible", true).putString("2_path", "/x.png").commit();
        assertEquals(1, count("simpleQuery", "city_id = 2"));

        click(d, R.id.btnCDDelete);
        assertFalse(d.isShowing());
        // City 2 is gone from the tabs, and the positions run 0, 1 with no gap.
        assertEquals("1 3 01", tabs());
        assertEquals(0, count("simpleStatusQuery", "city_id = 2"));
        assertEquals(0, count("simpleQuery", "city_id = 2"));
        // The widget that showed city 2 keeps its row, with city_id set to NULL; the other widget
        // still shows city 3.
        assertEquals(1, count("simpleWidgetQuery", "widget_id = " + ids[0] + " AND city_id IS NULL"));
        assertEquals(1, count("simpleWidgetQuery", "widget_id = " + ids[1] + " AND city_id = 3"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).contains("2_path"));
        assertEquals(null, prefs.findPreference("2"));
        assertEquals(3, ((PreferenceGroup) prefs.findPreference("citiesScreen")).getPreferenceCount());
    }

    @Test
    public void autoUpdateAndSourceSwitchesChangeStatusRows() throws Exception {
        Dialog d = open(3);
        // The first click on auto-update sets the source-0 status to NULL; the second click
        // restores 0.
        click(d, R.id.cbCDAutoupdate);
        assertEquals(1, count("simpleStatusQuery", "city_id = 3 AND source_id = 0 AND update_status IS NULL"));
        click(d, R.id.cbCDAutoupdate);
        assertEquals(1, count("simpleStatusQuery", "city_id = 3 AND source_id = 0 AND update_status = 0"));

        ListView sources = (ListView) d.findViewById(R.id.lvCDSource);
        // Each city lists six sources.
        assertEquals(6, sources.getCount());
        ContentValues t = new ContentValues();
        t.put("update_time", "2026-01-01T10:00:00");
        // Gives every city 3 status row an update_time, so the toggle below can be seen clearing
        // it.
        cr.update(Uri.parse(AppTestSupport.URI + "simpleStatusQuery"), t, "city_id = 3", null);
        // Column 1 of the second list row is that source's id, used in the selections below.
        int source = ((Cursor) sources.getItemAtPosition(1)).getInt(1);
        // Switching this source off sets both its status and its time to NULL, while the other
        // five keep status 10; the second click sets it back to 10.
        sources.performItemClick(null, 1, sources.getItemIdAtPosition(1));
        String row = "city_id = 3 AND source_id = " + source + " AND ";
        assertEquals(1, count("simpleStatusQuery", row + "update_status IS NULL AND update_time IS NULL"));
        assertEquals(5, count("simpleStatusQuery", "city_id = 3 AND source_id > 0 AND update_status = 10"));
        sources.performItemClick(null, 1, sources.getItemIdAtPosition(1));
        assertEquals(1, count("simpleStatusQuery", row + "update_status = 10"));
    }
}
