package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static ru.caldadex.zwth.AppTestSupport.context;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.ccil.cowan.tagsoup.Parser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/**
 * Each source's handler fed a small page as WeatherUpdateService feeds it, for city 1 (all six sources).
 * Rows read back: date day_part cloud rain snow lighting hail temp_min temp_max wind_vertical
 * wind_horizontal wind_speed humidity pressure.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherHandlersTest {
    private final String today = at("yyyy-MM-dd", 0);
    private final String tomorrow = at("yyyy-MM-dd", 1);

    @Before
    public void cityWithAllSources() throws Exception {
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
    }

    @Test
    public void sources() throws Exception {
        // an indented list: the whitespace between sources is no part of a path
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("ZWthDB").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        sax(new SourceHandler(context(), db), "<sources>\n <source id=\"1\" city_id=\"99\" city_name=\"А\" "
                + "region_id=\"1\">http://a/</source>\n <source id=\"2\" city_id=\"99\" city_name=\"А\" "
                + "region_id=\"1\">http://b/</source>\n</sources>");
        Cursor c = db.rawQuery("select group_concat(path, '|') from source where city_id = 99", null);
        c.moveToFirst();
        assertEquals("http://a/|http://b/", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void yandex() throws Exception {
        String page = "<forecast><fact><weather_type>облачно с прояснениями, "
                + "небольшой дождь, гроза</weather_type><wind_direction>sw</wind_direction><wind_speed>3.5</wind_speed>"
                + "<temperature>+5</temperature><humidity>80</humidity><pressure>745</pressure></fact>"
                + "<day date=\"" + today + "\"><day_part typeid=\"2\"><weather_type>переменная облачность, "
                + "временами снег</weather_type><temperature_from>-3</temperature_from><temperature_to>н/д"
                + "</temperature_to><wind_direction>e</wind_direction><wind_speed>2</wind_speed></day_part>"
                + "<day_part typeid=\"4\"><weather_type>облачно, дождь, град</weather_type>"
                + "<temperature>-1</temperature><wind_direction>n</wind_direction></day_part>"
                + "<day_part typeid=\"5\"><weather_type>ясно</weather_type></day_part></day></forecast>";
        // typeid 2 is part 3, its unparsable temperature_to is skipped; typeid 4 is part 1 of the next day;
        // typeid 5 is not stored; fact is part 100 of today
        List<String> rows = Arrays.asList(
                today + " 3 2 0 2 0 0 -3 null 0 10 20 null null",
                today + " 100 3 1 0 1 0 5 5 -10 -10 35 80 745",
                tomorrow + " 1 4 3 0 0 1 -1 -1 10 0 null null null");
        // SAX may hand a text over in pieces: read a character a call, the page gives the same rows
        saxInPieces(new WeatherYandexHandler(context(), 1, 1), page);
        assertEquals(rows, rows(1));
        sax(new WeatherYandexHandler(context(), 1, 1), page);
        assertEquals(rows, rows(1));
        assertEquals("1", status(1));
    }

    @Test
    public void weathercoua() throws Exception {
        // an unparsable number stops the page: nothing stored, the source stays unfinished
        assertThrows(NumberFormatException.class, () -> sax(new WeatherWeathercouaHandler(context(), 2, 1),
                "<forecast><forecast><day date=\"" + today + "\" hour=\"9\"><cloud>?</cloud></day>"
                        + "</forecast></forecast>"));
        assertEquals(Collections.emptyList(), rows(2));
        assertEquals("10", status(2));

        sax(new WeatherWeathercouaHandler(context(), 2, 1), "<forecast><current last_updated=\""
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date())
                + "\"><t>+5</t><p>745</p><h>80</h><cloud>55</cloud><w_rumb>45</w_rumb></current><forecast>"
                + "<day date=\"" + today + "\" hour=\"21\"><cloud>65</cloud><t><min>-5</min><max>-1</max></t>"
                + "<p><min>745</min><max>750</max></p><wind><min>3</min><max>5</max><rumb>200</rumb></wind>"
                + "<hmid><min>70</min><max>80</max></hmid></day>"
                + "<day date=\"" + tomorrow + "\" hour=\"3\"><cloud>85</cloud><wind><rumb>300</rumb></wind>"
                + "</day></forecast></forecast>");
        // hour 21 is part 4, hour 3 part 1; min/max averaged, wind in tenths
        assertEquals(Arrays.asList(
                today + " 4 4 3 0 1 0 -5 -1 -10 0 40 75 747",
                today + " 100 4 3 0 0 0 5 5 10 10 null 80 745",
                tomorrow + " 1 4 2 2 0 0 null null 10 -10 null null null"), rows(2));
        assertEquals("1", status(2));
    }

    @Test
    public void gismeteo() throws Exception {
        // a day page (count 1): a part is stored when the next part begins; an unparsable number stops the page
        assertThrows(NumberFormatException.class, () -> tagSoup(new WeatherGismeteoHandler(context(), 3, 1, 1),
                "<option selected>" + at("EE, d MMMM", 0) + "</option><div class=\"title\">Ночь</div>"
                        + "<td class=\"weather__temp\">-3</td><td class=\"weather__desc\">Пасмурно, сильный снег</td>"
                        + "<p>Ветер: штиль</p><div class=\"title\">День</div>"
                        + "<td class=\"weather__temp\">+1</td><td class=\"weather__desc\">Малооблачно, дождь, град</td>"
                        + "<p>Ветер: 2 м/с северо-восточный</p><div class=\"title\">Вечер</div>"
                        + "<td class=\"weather__temp\">н/д</td>"));
        assertEquals("10", status(3));
        // the current page (count 0): its row is stored at the "Погода" title
        tagSoup(new WeatherGismeteoHandler(context(), 3, 1, 0), "<div class=\"title\">"
                + at("EE, dd MMMM, hh:mm", 0) + "</div><td class=\"weather__temp\">+5</td><td class=\"weather__desc\">"
                + "Облачно, небольшой дождь, гроза</td><p>Давление: 745 мм</p><p>Влажность: 80 %</p>"
                + "<p>Ветер: 3 м/с юго-западный</p><div class=\"title\">Погода</div>");
        // a day page with a bare div, ending after the evening: the evening is stored at the end
        tagSoup(new WeatherGismeteoHandler(context(), 3, 1, 2), "<div></div><option selected>" + at("EE, d MMMM", 1)
                + "</option><div class=\"title\">Ночь</div><td class=\"weather__temp\">-4</td>"
                + "<div class=\"title\">Вечер</div><td class=\"weather__temp\">-2</td>");
        assertEquals(Arrays.asList(
                today + " 1 3 0 3 0 0 -3 -3 0 0 0 null null",
                today + " 3 1 2 0 0 1 1 1 10 10 20 null null",
                today + " 100 2 1 0 1 0 5 5 -10 -10 30 80 745",
                tomorrow + " 1 null null null null null -4 -4 null null null null null",
                tomorrow + " 4 null null null null null -2 -2 null null null null null"), rows(3));
        assertEquals("1", status(3));
    }

    @Test
    public void meteoinfo() throws Exception {
        String start = "<a href=\"/search-town\"></a><nobr>" + at("d MMMM", 0) + "</nobr><table><tr>";
        // rows are stored only at the page's end: an unparsable number stores nothing
        assertThrows(NumberFormatException.class, () -> tagSoup(new WeatherMeteoinfoHandler(context(), 4, 1),
                start + "<th>Температура ночью</th><td>-5..н/д</td></tr></table>"));
        assertEquals(Collections.emptyList(), rows(4));
        assertEquals("10", status(4));

        // cells holding night and day of one date: night is part 1, day part 3, then the next date
        tagSoup(new WeatherMeteoinfoHandler(context(), 4, 1), start
                + "<th>Температура ночью</th><td>-5..-2</td><td>-7..-4</td></tr><tr><th>Температура днём</th>"
                + "<td>0..+2</td><td>-1..+1</td></tr><tr><th>Погода</th><td>облачно; ночью снег; днём дождь</td>"
                + "<td>ясно, без осадков</td></tr><tr><th>Ветер</th><td>ночью З 2 м/с, днём Ю-З 4-6 м/с</td>"
                + "<td>С-В, 3 м/с</td></tr></table>");
        List<String> rows = rows(4);
        assertEquals(14, rows.size());
        assertEquals(Arrays.asList(
                today + " 1 4 0 2 0 0 -5 -2 0 -10 20 null 0",
                today + " 3 4 2 0 0 0 0 2 -10 -10 50 null 0",
                tomorrow + " 1 0 0 0 0 0 -7 -4 10 10 30 null 0",
                tomorrow + " 3 0 0 0 0 0 -1 1 10 10 30 null 0"), rows.subList(0, 4));
        assertEquals(at("yyyy-MM-dd", 6) + " 3 0 0 0 0 0 0 0 0 0 0 null 0", rows.get(13));
        assertEquals("1", status(4));

        // one cell a value (temperature, pressure) or a day (comment, wind)
        tagSoup(new WeatherMeteoinfoHandler(context(), 4, 1), start + "<th>Температура воздуха ночью/днём</th>"
                + "<td>-5</td><td>+1</td></tr><tr><th>Комментарий к погоде</th><td>переменная облачность, небольшой "
                + "снег, гроза</td></tr><tr><th>Направление ветра</th><td>Ю</td></tr><tr><th>Скорость ветра</th>"
                + "<td>4</td></tr><tr><th>Атмосферное давление ночью/днём</th><td>745</td><td>748</td></tr></table>");
        assertEquals(Arrays.asList(
                today + " 1 2 0 1 1 0 -5 -5 -10 0 40 null 745",
                today + " 3 2 0 1 1 0 1 1 -10 0 40 null 748"), rows(4).subList(0, 2));

        // a night piece with east: the "ю" of "ночью" is no south
        tagSoup(new WeatherMeteoinfoHandler(context(), 4, 1), start
                + "<th>Ветер</th><td>ночью В 2 м/с, днём С 4 м/с</td></tr></table>");
        assertEquals(Arrays.asList(
                today + " 1 0 0 0 0 0 0 0 0 10 20 null 0",
                today + " 3 0 0 0 0 0 0 0 10 0 40 null 0"), rows(4).subList(0, 2));
    }

    @Test
    public void weatherunderground() throws Exception {
        // a dated page: slots are parts 2-4 of the day and part 1 of the next, written at "Sunrise"
        tagSoup(new WeatherWeatherundergroundHandler(context(), 5, 1), "<div id=\"forecast\"><div class=\"fctDay\" "
                + "id=\"fct_day_" + (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1) + "\">"
                + b("Temp.") + b("-3") + b("-1") + b("1") + b("-2")
                + "<td class=\"hrType\">Wind</td>" + b("10 km/h") + b("NW") + b("18 km/h") + b("ENE")
                + "<td class=\"hrType\">Humidity</td>" + b("80")
                + "<td class=\"hrType\">Cloud Cover</td>" + b("45") + b("--") + b("90")
                + "<td class=\"hrType\">Chance of Precip.</td>" + b("40") + b("79") + b("60")
                + "<td class=\"hrType\">Conditions</td>" + b("Rain") + b("Snow") + b("Thunderstorm")
                + "<td class=\"hrType\">Sunrise</td></div></div>");
        assertEquals("1", status(5));
        // the current page: METAR (highest cloud layer, wind group), conditions, temperature, pressure, humidity
        // (the percent sign after it is passed over)
        tagSoup(new WeatherWeatherundergroundHandler(context(), 5, 1), "<div class=\"dataCol5\">METAR UUEE "
                + at("dd", 0) + "1230Z 20005MPS SCT020 BKN050</div><div id=\"curCond\">Light Rain</div>"
                + "<div id=\"tempActual\"><span class=\"b\">-3.7</span></div><span class=\"w\" id=\"rapidpress\" "
                + "a b c d e><b>1015</b></span><span class=\"w\" a b v=\"humidity\" c d e><nobr>80</nobr>%</span>");
        // an unparsable cloud cover leaves 0
        assertEquals(Arrays.asList(
                today + " 2 2 1 0 0 0 -3 -3 10 -10 28 80 null",
                today + " 3 0 0 4 0 0 -1 -1 0 10 50 0 null",
                today + " 4 4 2 0 1 0 1 1 0 0 0 0 null",
                today + " 100 3 1 0 null null -3 -3 -10 0 5 80 761",
                tomorrow + " 1 0 0 0 0 0 -2 -2 0 0 0 0 null"), rows(5));
    }

    @Test
    public void mailru() throws Exception {
        // an unparsable wind speed stops the page
        assertThrows(NumberFormatException.class, () -> tagSoup(new WeatherMailruHandler(context(), 6, 1),
                "<div class=\"day today\"><span class=\"ext\">  ? м/с С</span></div>"));
        assertEquals("10", status(6));

        // today's block is part 100; the first "day" block after it is skipped; a line break after a field is no value
        tagSoup(new WeatherMailruHandler(context(), 6, 1), "<div class=\"day today\">"
                + span("title", at("EEEE, dd MMMM, HH:mm", 0)) + span("deg", "  +7") + "\n"
                + span("desc", "облачно, небольшой дождь, гроза") + span("ext", "745 mmHg,") + span("ext", "  80%,")
                + span("ext", "  3 м/с СЗ") + span("clear", "") + "</div><div class=\"day\">"
                + "<strong class=\"title\">Днем</strong></div><div class=\"day\">"
                + span("title", at("EEEE, dd MMMM", 1)) + "<strong class=\"title\">Ночью</strong>\n"
                + span("deg", "  -3") + span("desc", "снег") + span("ext", "  5 м/с Ю") + span("clear", "")
                + "<strong class=\"title\">Днем</strong>" + span("deg", "  +1")
                + span("desc", "переменная облачность, небольшие осадки") + span("ext", "  2 м/с СВ")
                + span("clear", "") + "</div>");
        // the page gives no year: the current one is taken
        String next = at("yyyy", 0) + at("-MM-dd", 1);
        assertEquals(Arrays.asList(
                today + " 100 4 1 0 1 0 7 7 10 -10 30 80 745",
                next + " 1 4 0 3 0 0 -3 -3 -10 0 50 null null",
                next + " 3 2 1 1 0 0 1 1 10 10 20 null null"), rows(6));
        assertEquals("1", status(6));
    }

    private static String b(String value) {
        return span("b", value);
    }

    private static String span(String type, String text) {
        return "<span class=\"" + type + "\">" + text + "</span>";
    }

    private static String at(String pattern, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern, new Locale("ru", "RU")).format(day.getTime());
    }

    private static InputStream page(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sources 1-2, as WeatherUpdateService parses them. */
    private static void sax(DefaultHandler handler, String text) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(page(text), handler);
    }

    /** Sources 1-2, each text handed over a character a call, as SAX may. */
    private static void saxInPieces(DefaultHandler handler, String text) throws Exception {
        XMLFilterImpl pieces = new XMLFilterImpl(SAXParserFactory.newInstance().newSAXParser().getXMLReader()) {
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                for (int i = 0; i < length; i++) {
                    super.characters(ch, start + i, 1);
                }
            }
        };
        pieces.setContentHandler(handler);
        pieces.parse(new InputSource(page(text)));
    }

    /** Sources 3-6, as WeatherUpdateService parses them. */
    private static void tagSoup(DefaultHandler handler, String text) throws Exception {
        Parser parser = new Parser();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(page(text)));
    }

    private static String status(int source) {
        Cursor c = context().getContentResolver().query(Uri.parse(AppTestSupport.URI + "simpleStatusQuery"), null,
                "city_id = 1 AND source_id = ?", new String[] {"" + source}, null);
        c.moveToFirst();
        String status = c.getString(c.getColumnIndex("update_status"));
        c.close();
        return status;
    }

    /** The rows the handler left in temp_weather, read from the app's database file. */
    private static List<String> rows(int source) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("ZWthDB").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select date, day_part, weather_cloud, weather_rain, weather_snow, weather_lighting, "
                + "weather_hail, temp_min, temp_max, wind_direction_vertical, wind_direction_horizontal, wind_speed, "
                + "humidity, pressure from temp_weather where city_id = 1 and source = ? order by date, day_part",
                new String[] {"" + source});
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append(' ').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }
}
