package ru.caldadex.zwth;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Android's part in the tests: what the system and the user do, through the app's own entry points. */
final class AppTestSupport {
    static final String URI = "content://ru.caldadex.zwth.weather/";

    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper once the first-run database thread has stored the version and broadcast it. */
    static void awaitDatabase() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // The provider stores the version, then broadcasts; by then the preference listener's call is posted.
        while (PreferenceManager.getDefaultSharedPreferences(context()).getString("currentVersion", null) == null
                || new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                        .noneMatch(i -> "ru.caldadex.zwth.WEATHER_WIDGET_UPDATE".equals(i.getAction()))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the database was not built");
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The database as the first start builds it, without the main screen. */
    static void buildDatabase() throws InterruptedException {
        context().getContentResolver().insert(Uri.parse(URI + "checkDatabase"), null);
        awaitDatabase();
    }

    /** Adds a city with all its sources, as the add dialog does. */
    static void addCity(int cityId, boolean first) {
        context().getContentResolver().update(Uri.parse(URI + "addCity"), null, null, new String[] {"" + cityId,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(0)), "" + first});
    }

    /** Stores forecast rows (city_id, source, date, day_part, temp_min, temp_max) as an update does. */
    static void addWeather(Object[]... rows) {
        ContentResolver cr = context().getContentResolver();
        String[] keys = {"city_id", "source", "date", "day_part", "temp_min", "temp_max"};
        for (Object[] row : rows) {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < keys.length; i++) {
                cv.put(keys[i], row[i].toString());
            }
            cr.update(Uri.parse(URI + "tryUpdateWeather"), cv, null, null);
        }
        cr.insert(Uri.parse(URI + "replaceWeather"), null);
        cr.delete(Uri.parse(URI + "deleteTempWeather"), null, null);
    }
}
