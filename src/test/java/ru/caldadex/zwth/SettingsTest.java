/*
 * Checks WeatherPreferences: the update-period list sets its summary, whether the night-update box
 * is enabled, and the alarms scheduled through AlarmManager. The style list recreates ZWthActivity
 * in the chosen theme. choose stands in for the list dialog: it calls the change listener, stores
 * the value only when the listener accepts, then idles the main looper. Alarms are read back from
 * Robolectric's shadow AlarmManager and told apart by whether their PendingIntent targets a
 * service.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** What the list dialog does when the user picks a value. */
    static void choose(WeatherPreferences prefs, String key, String value) {
        ListPreference p = (ListPreference) prefs.findPreference(key);
        // A false return rejects the value and leaves the stored one as it was, matching how a
        // preference treats a refused change.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            p.setValue(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WeatherPreferences open() {
        return Robolectric.buildActivity(WeatherPreferences.class).setup().get();
    }

    /**
     * The alarms recorded by the shadow of the app context's AlarmManager.
     */
    private static List<ScheduledAlarm> alarms() {
        ShadowAlarmManager am = shadowOf((AlarmManager) AppTestSupport.context()
                .getSystemService(Context.ALARM_SERVICE));
        return am.getScheduledAlarms();
    }

    private static ScheduledAlarm alarm(boolean service) {
        // Returns the first alarm whose PendingIntent is, or is not, a service intent. It returns
        // null when none matches, which later shows the service alarm was removed.
        for (ScheduledAlarm a : alarms()) {
            if (shadowOf(a.operation).isServiceIntent() == service) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void updatePeriodSetsSummaryNightLockAndAlarms() throws Exception {
        AppTestSupport.buildDatabase();
        WeatherPreferences prefs = open();
        Preference period = prefs.findPreference("weatherUpdatesPeriod");
        CheckBoxPreference night = (CheckBoxPreference) prefs.findPreference("nighttimeUpdate");
        // Before any choice, the summary reflects a 6-hour period.
        assertEquals("Обновлять каждые 6 ч.", period.getSummary());

        choose(prefs, "weatherUpdatesPeriod", "3");
        assertEquals("Обновлять каждые 3 ч.", period.getSummary());
        assertTrue(night.isEnabled());
        // A period of 3 leaves two alarms: the repeating update service and the daily NEW_DAY
        // intent.
        assertEquals(2, alarms().size());
        ScheduledAlarm service = alarm(true);
        assertEquals(AlarmManager.RTC, service.type);
        // The chosen hours in milliseconds: 3 × 3600000 = 10800000.
        assertEquals(3 * 3600000L, service.interval);
        assertEquals(WeatherUpdateService.class.getName(),
                shadowOf(service.operation).getSavedIntent().getComponent().getClassName());
        ScheduledAlarm newDay = alarm(false);
        assertEquals("ru.caldadex.zwth.NEW_DAY", shadowOf(newDay.operation).getSavedIntent().getAction());
        assertEquals(AlarmManager.RTC_WAKEUP, newDay.type);
        assertEquals(AlarmManager.INTERVAL_DAY, newDay.interval);
        // The trigger time, read through the default calendar, falls at 00:05 local time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(newDay.triggerAtTime);
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        choose(prefs, "weatherUpdatesPeriod", "0.5");
        assertEquals("Обновлять каждые полчаса", period.getSummary());
        // "0.5" yields 1800000 ms, so the value is taken as a fraction of an hour.
        assertEquals(1800000L, alarm(true).interval);

        // Checked first, so the choice of "0" below can be seen both to clear the box and to
        // disable it.
        night.setChecked(true);
        choose(prefs, "weatherUpdatesPeriod", "0");
        assertEquals("Не обновлять", period.getSummary());
        assertFalse(night.isEnabled());
        assertFalse(night.isChecked());
        // With period "0", only the NEW_DAY alarm remains.
        assertEquals(1, alarms().size());
        assertEquals(null, alarm(true));

        // Opened again with "0" stored, the lock holds.
        prefs = open();
        assertFalse(prefs.findPreference("nighttimeUpdate").isEnabled());
        assertEquals("Не обновлять", prefs.findPreference("weatherUpdatesPeriod").getSummary());
    }

    @Test
    public void styleChangeRecreatesMainScreenInThatTheme() throws Exception {
        AppTestSupport.buildDatabase();
        ActivityController<ZWthActivity> main = Robolectric.buildActivity(ZWthActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        ZWthActivity dark = main.get();
        // Before any style is chosen, the main screen uses the Dark theme.
        assertEquals(R.style.Dark, (int) shadowOf(dark).callGetThemeResId());

        WeatherPreferences prefs = open();
        // Chosen while the main activity is alive; afterwards its controller must hold a different
        // instance.
        choose(prefs, "styles", "light");
        assertEquals("Светлый", prefs.findPreference("styles").getSummary());

        ZWthActivity light = main.get();
        // A different object shows the activity was recreated, not restyled in place.
        assertTrue(light != dark);
        assertEquals(R.style.Light, (int) shadowOf(light).callGetThemeResId());
        ImageView background = (ImageView) light.findViewById(R.id.ivZBackground);
        // The Light theme's background is background_light_1, as recorded by the drawable's
        // shadow.
        assertEquals(R.drawable.background_light_1, shadowOf(background.getDrawable()).getCreatedFromResId());
    }
}
