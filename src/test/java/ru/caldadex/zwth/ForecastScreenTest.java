package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @Config(qualifiers = "h900dp")
    public void forecastShowsTheCityDaysAndToday() throws Exception {
        WeatherUpdateTest.updateMoscow(folder.getRoot());
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(1, bar.getTabCount());
        assertEquals("Москва", bar.getTabAt(0).getText());
        shows(activity, false);
        shadowOf(activity).clickMenuItem(R.id.mZMSimpleView);
        shadowOf(Looper.getMainLooper()).idle();
        shows(activity, true);
    }

    /** The header with today's weather, then the two days; tomorrow opens to its day part. */
    private static void shows(ZWthActivity activity, boolean simple) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elvZWWeather);
        assertEquals("+1°", text(list, simple ? R.id.tvSTWITemperature : R.id.tvTWITemperature));
        assertEquals("пасмурно", text(list, simple ? R.id.tvSTWIWeatherType : R.id.tvTWIWeatherType));
        assertEquals(3, list.getChildCount());
        int dayPart = simple ? R.id.tvSWIDayPart : R.id.tvWIDayPart;
        String tomorrow = WeatherUpdateTest.day(1);
        String date = text(list.getChildAt(1), dayPart);
        assertTrue(date, date.endsWith(tomorrow.substring(8) + "." + tomorrow.substring(5, 7) + "\nзавтра"));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getChildCount());
        assertEquals("День", text(list.getChildAt(2), dayPart));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
