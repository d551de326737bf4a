package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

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
        // A tap on a day's source box rebinds the rows; each row's inner list closes the cursor it replaces.
        View day = ((ExpandableListView) activity.findViewById(R.id.elvZWWeather)).getChildAt(1);
        Cursor inner = ((CursorTreeAdapter) ((ExpandableListView) day.findViewById(R.id.elvWIInnerList))
                .getExpandableListAdapter()).getCursor();
        day.findViewById(R.id.llWISource).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inner.isClosed());
        shadowOf(activity).clickMenuItem(R.id.mZMSimpleView);
        shadowOf(Looper.getMainLooper()).idle();
        shows(activity, true);
    }

    @Test
    public void eachTabShowsItsOwnCityAfterAMove() throws Exception {
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        AppTestSupport.addCity(2, false);
        WeatherPreferences settings = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class).setup().get();
        assertEquals("1 2 ", cities(activity));

        Preference moscow = settings.findPreference("1");
        moscow.getOnPreferenceClickListener().onPreferenceClick(moscow);
        Dialog cityDialog = ShadowDialog.getLatestDialog();
        cityDialog.findViewById(R.id.btnCDDown).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Санкт-Петербург", activity.getSupportActionBar().getTabAt(0).getText());
        assertEquals("2 1 ", cities(activity));
    }

    /** The simple-view switch with no city yet, and after a deleted city's page is gone on the way back from settings. */
    @Test
    public void simpleViewSwitchesWithNoCityAndAfterADelete() throws Exception {
        AppTestSupport.buildDatabase();
        ActivityController<ZWthActivity> main = Robolectric.buildActivity(ZWthActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.mZMSimpleView);
        AppTestSupport.addCity(1, true);
        AppTestSupport.addCity(2, false);
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.get().getSupportActionBar().getTabCount());
        WeatherPreferences settings = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
        Preference spb = settings.findPreference("2");
        spb.getOnPreferenceClickListener().onPreferenceClick(spb);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCDDelete).performClick();
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.get().getSupportActionBar().getTabCount());

        shadowOf(main.get()).clickMenuItem(R.id.mZMSimpleView);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.llTWIUpdate) != null);
        assertEquals(null, main.get().findViewById(R.id.llSTWIUpdate));
    }

    /** The city argument of each tab's page, in tab order. */
    private static String cities(ZWthActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpZWeatherPager);
        PagerAdapter pages = pager.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pages.getCount(); i++) {
            s.append(((Fragment) pages.instantiateItem(pager, i)).getArguments().getInt("city")).append(' ');
        }
        return s.toString();
    }

    /**
     * Калининград and Хабаровск are 8 hours apart, so at least one of them is past 05:00 and before
     * 23:00, where a part after the night follows it. From the night on, the slots are the next day's.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSlotsAfterTheNightAreTheNextDay() throws Exception {
        AppTestSupport.buildDatabase();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        for (int k = 1; k <= 4; k++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
            for (int part = 1; part <= 4; part++) {
                AppTestSupport.addWeather(new Object[] {30, 0, date, part, k, k}, new Object[] {22, 0, date, part, k, k});
            }
        }
        AppTestSupport.addCity(30, true);
        AppTestSupport.addCity(22, false);
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpZWeatherPager);
        int[] parts = {R.id.tvWTTDayPart1, R.id.tvWTTDayPart2, R.id.tvWTTDayPart3, R.id.tvWTTDayPart4};
        int[] temps = {R.id.tvWTTTemperature1, R.id.tvWTTTemperature2, R.id.tvWTTTemperature3, R.id.tvWTTTemperature4};
        boolean partAfterNight = false;
        for (int page = 0; page < 2; page++) {
            View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            int night = 0;
            while (!"Ночь".equals(text(view, parts[night]))) {
                night++;
            }
            partAfterNight |= night < 3;
            int first = Integer.parseInt(text(view, temps[0]).split("\\.")[0]);
            for (int i = 0; i < 4; i++) {
                int k = first + (night > 0 && i >= night ? 1 : 0);
                assertEquals(text(view, parts[i]), "+" + k + "...+" + k, text(view, temps[i]));
            }
        }
        assertTrue(partAfterNight);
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
