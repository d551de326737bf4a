/*
 * Robolectric tests of the city-adding dialog that the settings screen shows when started with the
 * "firstAdd" extra. Each test builds the database through the provider. It then drives the
 * dialog's text field and suggestion list as a user would, and checks the list rows, the toasts
 * and the status rows the provider holds. openFirstAdd must run before type, text, list or pick,
 * because they all read the dialog field it sets.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddCityTest {

    /**
     * The add dialog under test. openFirstAdd sets it, and the third test replaces it when it
     * opens the dialog again.
     */
    private Dialog dialog;

    private WeatherPreferences openFirstAdd() throws Exception {
        // The database has to exist before the activity starts, since the dialog's list queries it
        // at once.
        AppTestSupport.buildDatabase();
        WeatherPreferences prefs = Robolectric.buildActivity(WeatherPreferences.class,
                new Intent().putExtra("firstAdd", true)).setup().get();
        // The add dialog is taken as the latest dialog shown during setup, so no other dialog may
        // appear in between.
        dialog = ShadowDialog.getLatestDialog();
        return prefs;
    }

    /** Types text as the keyboard does: appended to what is there. */
    private ListView type(String text) {
        ((EditText) dialog.findViewById(R.id.edit_text_city_id)).append(text);
        return list();
    }

    private String text() {
        return ((EditText) dialog.findViewById(R.id.edit_text_city_id)).getText().toString();
    }

    private ListView list() {
        // The suggestion list has no id here: it is found as the second child of the text field's
        // parent, so this depends on that layout's child order.
        return (ListView) ((ViewGroup) dialog.findViewById(R.id.edit_text_city_id).getParent()).getChildAt(1);
    }

    private static String city(ListView lv, int row) {
        // Column 1 of the list's cursor row holds the city name that the tests compare with
        // titles.
        return ((Cursor) lv.getItemAtPosition(row)).getString(1);
    }

    private void pick(ListView lv, int row) {
        // Builds a fresh row view and clicks it through the list. Idling the main looper then runs
        // what the click posted, such as the toast and the next dialog.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int statusRows(String where) {
        Cursor c = AppTestSupport.context().getContentResolver().query(
                Uri.parse(AppTestSupport.URI + "simpleStatusQuery"), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void typedCityIsFoundAndAddedWithItsSources() throws Exception {
        WeatherPreferences prefs = openFirstAdd();
        assertEquals("Добавить:", shadowOf(dialog).getTitle());
        // Mixed-case input still finds the one city, so the search ignores letter case.
        ListView lv = type("мОсКв");
        assertEquals(1, lv.getCount());
        assertEquals("Москва", city(lv, 0));

        pick(lv, 0);
        assertEquals("Город добавлен", ShadowToast.getTextOfLatestToast());
        // One added city gives one row with source 0, _id 0 and update_status 0, plus six source
        // rows with status 10 and no _id.
        assertEquals(1, statusRows("city_id = 1 AND source_id = 0 AND _id = 0 AND update_status = 0"));
        assertEquals(6, statusRows("city_id = 1 AND source_id > 0 AND update_status = 10 AND _id IS NULL"));
        Preference listed = prefs.findPreference("1");
        assertEquals("Москва", listed.getTitle());
        Dialog cityDialog = ShadowDialog.getLatestDialog();
        // Once the city is added, a second dialog opens for it, separate from the add dialog.
        assertTrue(cityDialog != dialog && cityDialog.isShowing());
        assertEquals("Москва", shadowOf(cityDialog).getTitle());
    }

    @Test
    public void searchRetriesWithoutTrailingSpaceAndRefusesOtherCharacters() throws Exception {
        openFirstAdd();
        // Before any typing, the list already holds 30 rows.
        assertEquals(30, list().getCount());
        assertEquals(1, type("ростов-").getCount());
        assertEquals("Ростов-на-Дону", city(list(), 0));
        // The text now ends in a space, yet the one match stays, so the search is retried without
        // the trailing space.
        type("на ");
        assertEquals("ростов-на ", text());
        assertEquals(1, list().getCount());
        // Neither "!" nor "%" reaches the field: its text and the match are unchanged.
        type("!");
        type("%");
        assertEquals("ростов-на ", text());
        assertEquals("Ростов-на-Дону", city(list(), 0));
        // Adding a letter that fits no city name empties the list.
        type("х");
        assertEquals(0, list().getCount());
    }

    @Test
    public void sameCityAndSixthCityAreRefused() throws Exception {
        WeatherPreferences prefs = openFirstAdd();
        // The first pick is stored; the later count of seven rows for city_id 8 (one city row plus
        // six sources) shows the repeated pick added none.
        pick(type("омск"), 0);
        // Cities 2 to 5 are added through the provider, bringing the total to five.
        for (int c = 2; c <= 5; c++) {
            AppTestSupport.addCity(c, false);
        }
        Preference add = prefs.findPreference("addCity");

        // Opens the add dialog again through the addCity preference's click listener, as a tap
        // would.
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        dialog = ShadowDialog.getLatestDialog();
        pick(type("омск"), 0);
        assertEquals("Этот город уже добавлен", ShadowToast.getTextOfLatestToast());
        assertEquals(7, statusRows("city_id = 8"));
        // A refused pick leaves the add dialog open.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_text_city_id)).setText("");
        // The field is cleared first, because type appends. This pick would be a sixth city: it is
        // refused, and city 25 gets no status rows.
        pick(type("томск"), 0);
        assertEquals("Можно добавить не больше 5 городов", ShadowToast.getTextOfLatestToast());
        assertEquals(0, statusRows("city_id = 25"));
    }
}
