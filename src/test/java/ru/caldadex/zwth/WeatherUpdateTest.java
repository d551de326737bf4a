/*
 * Runs the weather update service under Robolectric against local copies of the sites' pages and
 * checks what it stores. The pages are written under a temporary folder at paths named after each
 * site's host and path. A local HTTP server serves that folder and is set as the JVM's HTTP proxy.
 * The service is then started and the main looper is idled until the update broadcasts its finish.
 * The tests then read the status and forecast rows back through the app's content provider. The
 * `updateMoscow`, `serve`, `writePages` and `day` helpers are package-visible for other tests to
 * reuse.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stubs.WeatherSites;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {
    /**
     * Locale for the Russian day and month names in the gismeteo and mail.ru page dates.
     */
    private static final Locale RU = new Locale("ru", "RU");

    /**
     * Each test gets a fresh folder for the pages, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateStoresSourcesAndTheirAverage() throws Exception {
        // serve starts the service with start id 1; once the update is done it stops itself with it.
        assertEquals(1, shadowOf(updateMoscow(folder.getRoot())).getStopSelfResultId());

        // Reads the update status of every source of city 1, leaving out source 0, which holds the
        // averages.
        Cursor st = AppTestSupport.context().getContentResolver().query(Uri.parse(AppTestSupport.URI
                + "simpleStatusQuery"), null, "city_id = 1 AND source_id != 0", null, null);
        // Six rows, one for each of sources 1-6 added with the city.
        assertEquals(6, st.getCount());
        while (st.moveToNext()) {
            // No page is written for source 4, so its fetch fails while the other five succeed.
            boolean missing = st.getInt(st.getColumnIndex("source_id")) == 4;
            // Status 10 marks the failed source; each source that was read gets 1.
            assertEquals(missing ? 10 : 1, st.getInt(st.getColumnIndex("update_status")));
            // `last_update` is set only for sources that were read.
            assertEquals(missing, st.isNull(st.getColumnIndex("last_update")));
        }
        st.close();
        // Source 0 holds round(avg) of the sources and, as _color, round(max(max - avg, avg - min)).
        // Now: -2, -1, 0, 5 (5.9 truncated), 4 -> avg 1.2 -> 1, spread 3.8 -> 4; cloud 4, 4, 4.
        assertSource0(day(0), 100, "temp_min", 1, 4, "weather_cloud", 4, 0);
        // Tomorrow's day part 3: 1..4 and 3..8.
        assertSource0(day(1), 3, "temp_min", 2, 1, "temp_max", 6, 2);
    }

    @Test
    public void aSourceWithoutAUrlDoesNotStopTheUpdate() throws Exception {
        // Source 1's path becomes a value with no scheme; checking the last source, 6, shows that
        // the run went on past that source.
        updateMoscow(folder.getRoot(), "update source set path = 'export.yandex.ru/weather-ng/forecasts/27612.xml' where city_id = 1 and _id = 1");

        Cursor st = AppTestSupport.context().getContentResolver().query(Uri.parse(AppTestSupport.URI
                + "simpleStatusQuery"), null, "city_id = 1 AND source_id = 6", null, null);
        assertTrue(st.moveToFirst());
        assertEquals(1, st.getInt(st.getColumnIndex("update_status")));
        st.close();
    }

    /**
     * Reads the source 0 row for city 1 on that date and day part, and checks two fields with
     * their `_color` columns. For tomorrow's part 3, the minima 1 and 3 average to 2 with spread
     * 1, and the maxima 4 and 8 average to 6 with spread 2.
     */
    private static void assertSource0(String date, int dayPart, String field1, int value1, int color1,
            String field2, int value2, int color2) {
        Cursor c = AppTestSupport.context().getContentResolver().query(Uri.parse(AppTestSupport.URI + "simpleQuery"),
                null, "source = 0 AND city_id = 1 AND date = ? AND day_part = ?", new String[] {date, "" + dayPart}, null);
        assertTrue(c.moveToFirst());
        assertEquals(value1, c.getInt(c.getColumnIndex(field1)));
        assertEquals(color1, c.getInt(c.getColumnIndex(field1 + "_color")));
        assertEquals(value2, c.getInt(c.getColumnIndex(field2)));
        assertEquals(color2, c.getInt(c.getColumnIndex(field2 + "_color")));
        c.close();
    }

    /**
     * Builds the database, adds Москва (city 1, sources 1-6) and runs the service on the sites'
     * pages, dated now; source 4's page is missing. Page times are city time as the app takes it
     * for Москва (UTC+4); weather.co.ua's gets +1 h in its handler, METAR's is UTC. The SQL
     * statements change the app's database before the update.
     */
    static WeatherUpdateService updateMoscow(File root, String... sql) throws Exception {
        // The database is rebuilt before the city is added, so each run starts from the same
        // tables.
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        // Extra SQL goes straight to the app's database file by its path; the handle is closed
        // before the service opens the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppTestSupport.context().getDatabasePath("ZWthDB").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : sql) {
            db.execSQL(statement);
        }
        db.close();
        // The pages are dated at the moment of writing, so the service sees them as fresh.
        writePages(root);
        HttpServer sites = WeatherSites.start(0, root);
        // Plain-HTTP URL connections route through the proxy set in these properties, so requests
        // for the real hosts reach the local server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the running server rather than assumed.
        System.setProperty("http.proxyPort", "" + sites.getAddress().getPort());
        try {
            return serve(new Intent().putExtra("city", 1));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            sites.stop(0);
        }
    }

    /** Москва's pages, dated now; source 4's is missing. */
    static void writePages(File root) throws Exception {
        page(root, "export.yandex.ru/weather-ng/forecasts/27612.xml", "<forecast><fact><weather_type>облачно"
                + "</weather_type><temperature>-2</temperature><observation_time>"
                + now("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT, "GMT+4") + "</observation_time></fact><day date=\""
                + day(1) + "\"><day_part typeid=\"2\"><temperature_from>1</temperature_from><temperature_to>4"
                + "</temperature_to></day_part></day><day date=\"" + day(2) + "\"><day_part typeid=\"2\">"
                + "<temperature>7</temperature></day_part></day></forecast>");
        // Formatted at GMT+3 because the page's handler adds one hour, which brings it to the
        // city's UTC+4.
        page(root, "xml.weather.co.ua/1.2/forecast/1?dayf=5&lang=ru", "<forecast><current last_updated=\""
                + now("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH, "GMT+3") + "\"><t>-1</t></current><day date=\""
                + day(1) + "\" hour=\"15\"><t><min>3</min><max>8</max></t></day></forecast>");
        page(root, "www.gismeteo.ru/city/daily/4368/current/index.html", "<div class=\"title\">"
                + now("EE, dd MMMM, HH:mm", RU, "GMT+4") + "</div><td class=\"weather__temp\">0</td>"
                + "<div class=\"title\">Погода</div>");
        // The METAR report time uses day, hour and minute in UTC with a Z suffix.
        page(root, "www.wunderground.com/q/zmw:00000.1.27612/index.html?query=27612", "<div class=\"dataCol5\">"
                + "METAR UUEE " + now("ddHHmm", Locale.ROOT, "UTC") + "Z 27005KT OVC010</div>"
                + "<div id=\"tempActual\"><span class=\"b\">5.9</span></div>");
        page(root, "pogoda.mail.ru/prognoz/moskva/index.html", "<div class=\"day today\"><span class=\"title\">"
                + now("EEEE, dd MMMM, HH:mm", RU, "GMT+4") + "</span><span class=\"deg\">  +4</span>"
                + "<span class=\"desc\">облачно</span><span class=\"clear\"></span></div>");
    }

    /** Android's part: creates and starts the service for this intent, runs the main looper until it finishes. */
    static WeatherUpdateService serve(Intent intent) throws Exception {
        // Flags 0 and start id 1; the first test expects the service to stop itself with that same
        // id.
        WeatherUpdateService service = Robolectric.buildService(WeatherUpdateService.class, intent).create()
                .startCommand(0, 1).get();
        // The update runs off the main thread, so the test polls with a 60-second deadline rather
        // than waiting once.
        long end = System.currentTimeMillis() + 60000;
        while (!finished()) {
            assertTrue("the update did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runs whatever the update posted to the main looper, including any finish broadcast,
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    private static boolean finished() {
        // A copy: the update's thread may broadcast while this looks.
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            // Only a `WEATHER_UPDATE` broadcast carrying `finish=true` ends the wait; progress
            // broadcasts without it are ignored.
            if ("ru.caldadex.zwth.WEATHER_UPDATE".equals(i.getAction()) && i.getBooleanExtra("finish", false)) {
                return true;
            }
        }
        return false;
    }

    private static void page(File root, String path, String body) throws Exception {
        // The site path, including any query string, becomes the file's path under `root`.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // Written as UTF-8 so the Cyrillic text reaches the server unchanged.
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Formats the current instant in the given zone and locale, as each site writes its own time.
     */
    private static String now(String pattern, Locale locale, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date());
    }

    /** The device's date in n days, as the pages give it. */
    static String day(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, n);
        // Uses the device's default zone and locale, which has no effect on this all-numeric
        // pattern.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }
}
