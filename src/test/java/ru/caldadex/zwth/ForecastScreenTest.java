/*
 * Exercises the forecast screen of ZWthActivity under Robolectric. It covers tab names and pager
 * pages per city, the expandable day list in normal and simple view, and cursor handoff when a day
 * row is rebound. It also covers tab and page order after a city is moved in WeatherPreferences,
 * and the tablet's day-part slots under a built time zone. Each test fills the database through
 * AppTestSupport or WeatherUpdateTest before building the activity, then idles the main looper so
 * posted work has run before asserting. One test replaces the JVM default time zone, so the zone
 * captured per instance is restored after every test.
 */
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

import org.junit.After;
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
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {
    /**
     * A fresh folder per test, passed to WeatherUpdateTest.updateMoscow as its working root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so this captures the default before that test can
     * replace it; restoreZone puts it back so later tests see the device zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * The 900dp height qualifier sets the screen the list lays its rows out in, and shows counts
     * laid-out children, so its counts rest on this size.
     */
    @Test
    @Config(qualifiers = "h900dp")
    public void forecastShowsTheCityDaysAndToday() throws Exception {
        WeatherUpdateTest.updateMoscow(folder.getRoot());
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the tabs and list
        // are filled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        // updateMoscow leaves a single city, so there is one tab and it carries that city's name.
        assertEquals(1, bar.getTabCount());
        assertEquals("Москва", bar.getTabAt(0).getText());
        shows(activity, false);
        // A tap on a day's source box rebinds the rows; each row's inner list closes the cursor it replaces.
        View day = ((ExpandableListView) activity.findViewById(R.id.elvZWWeather)).getChildAt(1);
        // The cursor is taken before the click, so that afterwards the test can see the one it was
        // bound to has been closed rather than leaked.
        Cursor inner = ((CursorTreeAdapter) ((ExpandableListView) day.findViewById(R.id.elvWIInnerList))
                .getExpandableListAdapter()).getCursor();
        day.findViewById(R.id.llWISource).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inner.isClosed());
        // Switches to simple view; shows then reads the STWI and SWI ids instead of the TWI and WI
        // ones.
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
        // Page arguments in tab order: city 1, then city 2, in the order they were added.
        assertEquals("1 2 ", cities(activity));

        Preference moscow = settings.findPreference("1");
        // Calls the click listener directly, which opens the city dialog, then takes that dialog
        // as the latest one shown.
        moscow.getOnPreferenceClickListener().onPreferenceClick(moscow);
        Dialog cityDialog = ShadowDialog.getLatestDialog();
        // Moving city 1 down swaps the two. After idling, the main activity, built before the
        // move, must show the new order in both its first tab name and its page arguments.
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
        // The switch is made while the city list is still empty.
        shadowOf(main.get()).clickMenuItem(R.id.mZMSimpleView);
        AppTestSupport.addCity(1, true);
        AppTestSupport.addCity(2, false);
        // Cities are added while the activity is up; cycling it through stop, restart and resume
        // is what brings the two tabs in, so the count reads 2 only after this.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.get().getSupportActionBar().getTabCount());
        WeatherPreferences settings = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
        Preference spb = settings.findPreference("2");
        spb.getOnPreferenceClickListener().onPreferenceClick(spb);
        // Deletes city 2 from its dialog; the next return to the main screen must drop its tab and
        // page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCDDelete).performClick();
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.get().getSupportActionBar().getTabCount());

        // The second switch turns simple view back off, the first having turned it on. So the
        // normal header id llTWIUpdate is found and the simple one llSTWIUpdate is not.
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
            // Asks the adapter for the fragment at each position and reads the int stored under
            // "city" in its arguments.
            s.append(((Fragment) pages.instantiateItem(pager, i)).getArguments().getInt("city")).append(' ');
        }
        return s.toString();
    }

    /**
     * The tablet moves the clock by the city's offset less the device's raw one, so the device's
     * daylight saving alone sets the cities' clocks: UTC+11 with a saving that makes it 23:30 puts
     * Хабаровск (UTC+11 in the app's table) at 23:30, whose night is already tomorrow's, and
     * Калининград (UTC+3) at 15:30. A row's temperature is its day, yesterday's 1 to 4.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSlotsAfterTheNightAreTheNextDay() throws Exception {
        // Milliseconds in an hour.
        final int hour = 3600000;
        // Chosen so that now plus the raw 11 hours plus the saving falls at 23:30, with floorMod
        // keeping it in [0, 24h). For example, at 10:00 UTC, 23.5 − 11 − 10 gives a saving of 2.5
        // hours, and 10:00 + 11 + 2.5 is 23:30.
        final int saving = (int) Math.floorMod(23 * hour + hour / 2 - 11 * hour - System.currentTimeMillis(), 24L * hour);
        // Every offset query answers the raw 11 hours plus the saving, and daylight time is always
        // reported on. This makes calendars built from the default zone read 23:30 now.
        TimeZone zone = new TimeZone() {
            @Override
            public int getOffset(int era, int year, int month, int day, int dayOfWeek, int ms) {
                return 11 * hour + saving;
            }

            // Ignored, so the raw offset stays at 11 hours whatever calls it.
            @Override
            public void setRawOffset(int offset) {
            }

            @Override
            public int getRawOffset() {
                return 11 * hour;
            }

            @Override
            public int getDSTSavings() {
                return saving;
            }

            @Override
            public boolean useDaylightTime() {
                return true;
            }

            @Override
            public boolean inDaylightTime(Date date) {
                return true;
            }
        };
        // The ID only names the zone; every offset comes from the overrides above.
        zone.setID("GMT+11:00");
        TimeZone.setDefault(zone);
        AppTestSupport.buildDatabase();
        Calendar day = Calendar.getInstance();
        // Starts a day back, so k = 1 is yesterday, 2 today, 3 tomorrow and 4 the day after, each
        // day's rows carrying k.
        day.add(Calendar.DAY_OF_YEAR, -1);
        for (int k = 1; k <= 4; k++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
            for (int part = 1; part <= 4; part++) {
                // The same four parts for city 30 and city 22, with k in the last two slots, which
                // the slots read back as the day's temperature.
                AppTestSupport.addWeather(new Object[] {30, 0, date, part, k, k}, new Object[] {22, 0, date, part, k, k});
            }
        }
        // City 30 is added first, so it is page 0 and city 22 page 1.
        AppTestSupport.addCity(30, true);
        AppTestSupport.addCity(22, false);
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpZWeatherPager);
        int[] parts = {R.id.tvWTTDayPart1, R.id.tvWTTDayPart2, R.id.tvWTTDayPart3, R.id.tvWTTDayPart4};
        int[] temps = {R.id.tvWTTTemperature1, R.id.tvWTTTemperature2, R.id.tvWTTTemperature3, R.id.tvWTTTemperature4};
        // Page 0, at 23:30: today's evening at +2, then tomorrow's night, morning and day at +3.
        // Page 1, at 15:30: tomorrow's morning, day and evening at +3, then the night after, at
        // +4, which belongs to the following day.
        String[] expected = {"Вечер +2 Ночь +3 Утро +3 День +3 ", "Утро +3 День +3 Вечер +3 Ночь +4 "};
        for (int page = 0; page < 2; page++) {
            View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            StringBuilder slots = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // Cuts each temperature at its first dot, keeping the whole-number part, so any
                // decimals shown do not change the comparison.
                slots.append(text(view, parts[i])).append(' ').append(text(view, temps[i]).split("\\.")[0]).append(' ');
            }
            assertEquals(expected[page], slots.toString());
        }
    }

    /** The header with today's weather, then the two days; tomorrow opens to its day part. */
    private static void shows(ZWthActivity activity, boolean simple) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elvZWWeather);
        // Today's header, from the updateMoscow data: +1° and пасмурно.
        assertEquals("+1°", text(list, simple ? R.id.tvSTWITemperature : R.id.tvTWITemperature));
        assertEquals("пасмурно", text(list, simple ? R.id.tvSTWIWeatherType : R.id.tvTWIWeatherType));
        // The header plus two day rows, none of them expanded yet.
        assertEquals(3, list.getChildCount());
        int dayPart = simple ? R.id.tvSWIDayPart : R.id.tvWIDayPart;
        String tomorrow = WeatherUpdateTest.day(1);
        String date = text(list.getChildAt(1), dayPart);
        // day(1) is a yyyy-MM-dd string, so substring(8) is the day and substring(5, 7) the month.
        // The row's text must end in DD.MM with завтра on the next line.
        assertTrue(date, date.endsWith(tomorrow.substring(8) + "." + tomorrow.substring(5, 7) + "\nзавтра"));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        // Expanding tomorrow adds one child beneath it, and that child reads День.
        assertEquals(4, list.getChildCount());
        assertEquals("День", text(list.getChildAt(2), dayPart));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
