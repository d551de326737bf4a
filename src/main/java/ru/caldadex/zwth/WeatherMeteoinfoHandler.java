/*
 * Scrapes a multi-day forecast from an HTML page delivered as SAX events and stores it through the
 * app's content provider. Parsing switches on at an anchor linking to /search-town and off at the
 * next closing table. Inside that range, a th cell picks which quantity the following td cells
 * hold, and characters() writes each cell into the weather grid at the cursor wi. getWeather,
 * getWind, convertWeather, convertWind and combineWeather turn Russian phrases into numeric codes.
 * When the document ends, writeDBMetioinfo sends one provider update per grid row, then the city's
 * update status and a shared preference flag are set.
 */
package ru.caldadex.zwth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherMeteoinfoHandler extends DefaultHandler {

    private Context context;
    /**
     * source and city tag every row written in writeDBMetioinfo and select the status row updated
     * in endDocument.
     */
    private int source;
    private int city;
    private ContentValues cv;
    /**
     * Set by startElement to "date", "new" (header cell) or "add" (data cell). It is not cleared
     * when a cell closes, so any text up to the next recognised tag is treated the same way.
     */
    private String element = "";
    /**
     * Row type taken from the last header text: tm, we, wi, wis, p, tn, td, wea, win, or "" for
     * rows whose cells are skipped.
     */
    private String elementInner = "";
    /**
     * Start date of the forecast, filled from the first nobr text. writeDBMetioinfo later advances
     * it in place, one day per row pair.
     */
    private Calendar date;
    // Rows alternate night/day parts; columns: 1-5 weather, 6-7 temperature,
    // 8-9 wind direction, 10 wind speed, 11 pressure
    private int[][] weather = new int[14][12];
    /**
     * Cursor into the grid; its meaning depends on the row type. For tm, we, wi, wis and p it is a
     * row index. For tn and td it is a day number that is doubled to reach the row.
     */
    private int wi = 0;
    private boolean twoPointType = false;
    private String str = null;
    /**
     * Gives the "date" column its yyyy-MM-dd text.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private boolean startParsing = false;
    Pattern pattern = Pattern.compile("&nbps");

    WeatherMeteoinfoHandler(Context context, int source, int city) {
        this.context = context;
        this.source = source;
        this.city = city;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Order matters: the forecast rows are written first, then update_status is set to 1 for this
     * source and city, and only then is the success preference raised.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        writeDBMetioinfo();

        // A fresh ContentValues is used for the status update, so it carries none of the forecast
        // columns left from the last row.
        cv = new ContentValues();
        cv.put("update_status", 1);
        context.getContentResolver().update(
                Uri.parse(context.getString(R.string.myUri) + "updateWeather/status"), cv,
                "source_id = ? AND city_id = ?",
                new String[]{source+"", city+""});

        setSuccessUpdate();
    }

    private void setSuccessUpdate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // The key is spelled exactly as here, and any reader of this flag must use the same
        // spelling.
        ed.putBoolean("succeessUpdate", true);
        //essential to actually persist the changes
        ed.commit();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        try {
            super.startElement(uri, localName, qName, attributes);

            //Проверка начата ли проверка
            if (localName.equalsIgnoreCase("a")&&attributes.getValue("href")!=null&&
                    attributes.getValue("href").equalsIgnoreCase("/search-town")) {
                startParsing = true;
            }
            if (startParsing) {
                if (localName.equalsIgnoreCase("nobr")) {
                    // Only the first nobr after parsing starts marks a date; once date is set,
                    // later nobr tags leave element unchanged.
                    if (date == null) {
                        element = "date";
                    }
                } else if (localName.equalsIgnoreCase("th")) {
                    element = "new";
                } else if (localName.equalsIgnoreCase("td")) {
                    element = "add";
                }
            }
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {
            super.endElement(uri, localName, qName);
            // Only the first table closed after the trigger link ends parsing. date and the grid
            // are kept, so a later /search-town link would resume filling from the current cursor.
            if (startParsing && localName.equalsIgnoreCase("table")) {
                element = "";
                elementInner = "";
                startParsing = false;
            }
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {

        try {
            super.characters(ch, start, length);
            if (startParsing) {
                // A text node may arrive split over several calls; each call is handled as a
                // separate value.
                str = new String(ch, start, length);
                // A chunk is skipped only when it consists of exactly a no-break space or a
                // fraction slash; longer text containing them is kept.
                if (!str.equals("\u00A0")&&!str.equals("\u2044")) {
                    if (element.equals("date")) {
                        if (date == null) {
                            date = Calendar.getInstance();
                            // The page text carries no year, so the current year is appended
                            // before parsing with Russian month names. If parsing fails, date
                            // stays at the current moment, because getInstance already set it.
                            str += " " + date.get(Calendar.YEAR);
                            try {
                                date.setTime(new SimpleDateFormat("dd MMMM yyyy",
                                        new Locale("ru", "RU")).parse(str));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (element.equals("new")) {
                        // Each header cell starts its table row over, so that row's cells fill
                        // from the first slot again.
                        wi = 0;
                        // These checks use case-sensitive contains. "Направление ветра" and
                        // "Скорость ветра" therefore do not match "Ветер", and "Комментарий к
                        // погоде" does not match "Погода". A header matching none of them leaves
                        // elementInner at the previous row's value.
                        if (str.contains("Температура воздуха ночью")) {
                            elementInner = "tm";
                        } else if (str.contains("Комментарий к погоде")) {
                            elementInner = "we";
                        } else if (str.contains("Направление ветра")) {
                            elementInner = "wi";
                        } else if (str.contains("Скорость ветра")) {
                            elementInner = "wis";
                        } else if (str.contains("Атмосферное давление ночью")) {
                            elementInner = "p";
                        } else if (str.contains("Осадки, мм")||str.contains("Вероятность осадков")) {
                            // Precipitation rows are ignored, but each of their cells still
                            // advances wi through the common increment below.
                            elementInner = "";
                        } else if(str.contains("Температура ночью")){
                            elementInner = "tn";
                        } else if (str.contains("Температура днём")){
                            elementInner = "td";
                        } else if (str.contains("Погода")){
                            elementInner = "wea";
                        } else if (str.contains("Ветер")){
                            elementInner = "win";
                        }
                    } else if (element.equals("add")) {
                        if (elementInner.equals("tm")) {
                            // Whitespace is stripped before parsing. A temperature cell holds a
                            // single value, so it becomes both the minimum and the maximum of that
                            // one day-part row.
                            str = str.replaceAll("\\s", "");
                            weather[wi][6] = Integer.parseInt(str);
                            weather[wi][7] = Integer.parseInt(str);
                        } else if (elementInner.equals("we")) {
                            // One comment cell covers a night/day pair, so both rows get the same
                            // codes. This wi++ plus the common one moves the cursor by two: the
                            // cell at wi=4 fills rows 4 and 5, and the next cell starts at 6.
                            int[] we = convertWeather(str);
                            weather[wi][1] = we[1];
                            weather[wi+1][1] = we[1];
                            weather[wi][2] = we[2];
                            weather[wi+1][2] = we[2];
                            weather[wi][3] = we[3];
                            weather[wi+1][3] = we[3];
                            weather[wi][4] = we[4];
                            weather[wi+1][4] = we[4];
                            weather[wi][5] = we[5];
                            weather[wi+1][5] = we[5];
                            wi++;
                        } else if (elementInner.equals("wi")) {
                            // convertWind returns {north/south, east/west}, stored in columns 8
                            // and 9 of both rows of the pair.
                            int[] wind = convertWind(str);
                            weather[wi][8] = wind[0];
                            weather[wi+1][8] = wind[0];
                            weather[wi][9] = wind[1];
                            weather[wi+1][9] = wind[1];
                            wi++;
                        } else if (elementInner.equals("wis")) {
                            str = str.replaceAll("\\s", "");
                            // Speed is scaled by 10, as getWind does. For example, "3" is stored
                            // as 30 in both rows.
                            weather[wi][10] = Integer.parseInt(str) * 10;
                            weather[wi+1][10] = Integer.parseInt(str) * 10;
                            wi++;
                        } else if (elementInner.equals("p")) {
                            str = str.replaceAll("\\s", "");
                            // Pressure cells are one per day part, so only this row is set and wi
                            // moves by one.
                            weather[wi][11] = Integer.parseInt(str);
                        } else if(elementInner.equals("tn")){
                            // A cell such as "-5..-2" holds night minimum and maximum. The text
                            // before the first dot gives -5 and the text after the last dot gives
                            // -2. Day wi maps to night row wi*2, and wi then moves by one per
                            // cell.
                            weather[wi*2][6] = Integer.parseInt(str.substring(0,str.indexOf(".")));
                            weather[wi*2][7] = Integer.parseInt(str.substring(str.lastIndexOf(".")+1));
                        } else if (elementInner.equals("td")){
                            // Same split as above, written into the day row wi*2+1 of day wi.
                            weather[wi*2+1][6] = Integer.parseInt(str.substring(0,str.indexOf(".")));
                            weather[wi*2+1][7] = Integer.parseInt(str.substring(str.lastIndexOf(".")+1));
                        } else if (elementInner.equals("wea")){
                            // getWeather fills rows wi and wi+1 from one cell, and the two
                            // increments move to the next pair.
                            getWeather(str);
                            wi++;
                        }  else if (elementInner.equals("win")){
                            getWind(str);
                            wi++;
                        }
                        // Every data-cell chunk advances the cursor once, including chunks of
                        // ignored rows.
                        wi++;
                    }
                }
            }
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits one cell into a day clause, a night clause and a general remainder. For "облачно;
     * ночью небольшой снег; днём снег", dw is "; днём снег" and nw is "; ночью небольшой снег",
     * leaving aw as "облачно". Day then gets cloud 4, rain 0, snow 2, and night gets cloud 4, rain
     * 0, snow 1.
     */
    private void getWeather(String str) {
        String nw="",dw="";
        if(str.contains("днём")){
            if(str.contains(";")){
                // The clause taken is whatever follows the last semicolon, including the semicolon
                // itself, wherever "днём" appears in the text.
                dw = str.substring(str.lastIndexOf(";"),str.length());
                str = str.replace(dw,"");
            } else {
                // Without a semicolon, the whole text is the day clause and the remainder becomes
                // empty. convertWeather("") then yields -1 for cloud, rain and snow.
                dw = str;
                str = str.replace(dw,"");
            }
        }
        if(str.contains("ночью")){
            if(str.contains(";")){
                nw = str.substring(str.lastIndexOf(";"),str.length());
                str = str.replace(nw,"");
            } else {
                nw = str;
                str = str.replace(nw,"");
            }
        }
        // After both clauses are removed, this is the text that applies to both parts of the day.
        // Where a part has no clause of its own, it takes these codes unchanged, including any -1.
        String aw = str;
        int[] caw = convertWeather(aw);
        if(dw.length() > 0){
            int[] cdw = convertWeather(dw);
            cdw = combineWeather(caw, cdw);
            weather[wi+1][1] = cdw[1];
            weather[wi+1][2] = cdw[2];
            weather[wi+1][3] = cdw[3];
            weather[wi+1][4] = cdw[4];
            weather[wi+1][5] = cdw[5];
        } else {
            weather[wi+1][1] = caw[1];
            weather[wi+1][2] = caw[2];
            weather[wi+1][3] = caw[3];
            weather[wi+1][4] = caw[4];
            weather[wi+1][5] = caw[5];
        }
        if(nw.length() > 0){
            int[] cnw = convertWeather(nw);
            cnw = combineWeather(caw, cnw);
            weather[wi][1] = cnw[1];
            weather[wi][2] = cnw[2];
            weather[wi][3] = cnw[3];
            weather[wi][4] = cnw[4];
            weather[wi][5] = cnw[5];
        } else {
            weather[wi][1] = caw[1];
            weather[wi][2] = caw[2];
            weather[wi][3] = caw[3];
            weather[wi][4] = caw[4];
            weather[wi][5] = caw[5];
        }
    }

    /**
     * Returns six slots with index 0 unused. Cloud is 0 to 4, or -1 if no phrase matches. Rain and
     * snow are 0 to 3, both -1 if no precipitation phrase matches, and a slot a branch leaves
     * untouched stays 0. Thunder and hail are flags.
     */
    private int[] convertWeather(String weather) {
        // 1 - cloud, 2 - rain, 3 - snow, 4 - lightning, 5 - hail
        String str = weather;
        int[] we = new int [6];
        // Phrases are substring matches, so narrower ones are tested before the ones they contain:
        // "малооблачно" is tested before "облачно". For example, "переменная облачность, небольшой
        // дождь" gives cloud 2, rain 1, snow 0.
        if(str.toLowerCase().contains("ясно")||str.toLowerCase().contains("ясная погода")||
                str.toLowerCase().contains(" солнечная погода")){
            we[1] = 0;
        } else {
            if(str.toLowerCase().contains("малооблачно")||
                    str.toLowerCase().contains("малооблачная погода")||
                    str.toLowerCase().contains("небольшая облачность")){
                we[1] = 1;
            } else {
                if(str.toLowerCase().contains("переменная облачность")){
                    we[1] = 2;
                } else if(str.toLowerCase().contains("облачно с прояснениями")||
                        str.toLowerCase().contains("облачная погода с прояснениями ")){
                    we[1] = 3;
                } else {
                    if(str.toLowerCase().contains("облачно")||
                            str.toLowerCase().contains(" облачная погода")||
                            str.toLowerCase().contains("значительная облачность")||
                            str.toLowerCase().contains("пасмурно")||
                            str.toLowerCase().contains("пасмурная погода")){
                        we[1] = 4;
                    } else {
                        we[1] = -1;
                    }
                }
            }
        }

        // Each branch is tested in order, so the "очень сильный" and "сильный" forms must stay
        // ahead of the bare "осадки", "дождь" and "снег" checks, which would also match them.
        if(str.toLowerCase().contains("без осадков")||
                str.toLowerCase().contains("сухая погода")){
            we[2] = 0;
            we[3] = 0;
        } else if(str.toLowerCase().contains("небольшой дождь")||
                str.toLowerCase().contains("слабый дождь")||
                str.toLowerCase().contains("морось")){
            we[2] = 1;
        } else if(str.toLowerCase().contains("моросящие осадки")||
                str.toLowerCase().contains("небольшие осадки")){
            we[2] = 1;
            we[3] = 1;
        } else if(str.toLowerCase().contains("очень сильные осадки")||
                str.toLowerCase().contains("очень сильный мокрый снег")||
                str.toLowerCase().contains("очень сильный дождь со снегом")||
                str.toLowerCase().contains("очень сильный снег с дождем")){
            we[2] = 3;
            we[3] = 3;
        } else if(str.toLowerCase().contains("сильные осадки")||
                str.toLowerCase().contains("сильный мокрый снег")||
                str.toLowerCase().contains("сильный дождь со снегом")||
                str.toLowerCase().contains("сильный снег с дождем")){
            we[2] = 3;
            we[3] = 3;
        } else if(str.toLowerCase().contains("очень сильный дождь")||
                str.toLowerCase().contains("сильный ливень")||
                str.toLowerCase().contains("сильные ливни")){
            we[2] = 3;
        } else if(str.toLowerCase().contains("сильный дождь")||
                str.toLowerCase().contains("ливневый дождь")||
                str.toLowerCase().contains("ливень")){
            we[2] = 3;
        } else if((str.toLowerCase().contains("небольшой снег"))||
                (str.toLowerCase().contains("слабый снег"))){
            we[3] = 1;
        } else if (str.toLowerCase().contains("очень сильный снег")||
                str.toLowerCase().contains("очень сильный снегопад")){
            we[3] = 3;
        } else if (str.toLowerCase().contains("сильный снег")||
                str.toLowerCase().contains("сильный снегопад")){
            we[3] = 3;
        } else if (str.toLowerCase().contains("осадки")||
                str.toLowerCase().contains("дождь, переходящий в снег")||
                str.toLowerCase().contains("дождь со снегом")||
                str.toLowerCase().contains("снег, переходящий в дождь")){
            we[2] = 2;
            we[3] = 2;
        }  else if (str.toLowerCase().contains("дождь")||
                str.toLowerCase().contains("дождливая погода")){
            we[2] = 2;
        }  else if (str.toLowerCase().contains("снег")||
                str.toLowerCase().contains("снегопад")){
            we[3] = 2;
        } else {
            we[2] = -1;
            we[3] = -1;
        }

        // Unlike the checks above, these are made on the text as given, without lower-casing.
        if(str.contains("гроза")){
            we[4] = 1;
        }
        if(str.contains("град")){
            we[5] = 1;
        }
        return we;
    }

    /**
     * Fills gaps in the part-specific codes for cloud and rain only (indices 1 and 2). A -1 is
     * taken from the general codes, or becomes 0 if both are -1. Snow, thunder and hail keep the
     * part's own values. nw is modified in place and returned.
     */
    private int[] combineWeather(int[] aw, int[] nw) {
        for(int i=1;i<3;i++){
            if(nw[i]==-1&&aw[i]!=-1){
                nw[i] = aw[i];
            } else if(nw[i]==-1&&aw[i]==-1){
                nw[i] = 0;
            }
        }
        return nw;
    }

    private void getWind(String str) {
        int[] nw = new int[2];
        int ns=0;
        int[] dw = new int[2];
        int ds=0;
        int[] aw = new int[2];
        int as=0;

        boolean night = false, day = false;
        // Text with gusts, night or day words, or no comma at all is cut into comma-ended
        // segments. Otherwise it is read as a single "direction, speed" phrase.
        if(str.contains("порывы")||(str.contains("ночью"))||(str.contains("днём"))||!str.contains(",")){
            do {
                // Takes the text up to and including the first comma. With no comma left, indexOf
                // gives -1, the substring is empty, and the whole remainder is used.
                String newStr = str.substring(0,str.indexOf(",")+1);
                if(newStr.length() == 0)
                    newStr = str;
                // Gust segments and segments without digits contribute nothing and are simply
                // removed.
                if(!newStr.contains("порывы")){
                    Pattern p = Pattern.compile("([0-9])");
                    Matcher m = p.matcher(newStr);
                    if(m.find()) {
                        int s;
                        String[] speedArr = newStr.split(" ");
                        // The speed is the second-to-last space-separated token. "ночью Ю-З 3-5
                        // м/с," gives "3-5", averaged with integer division to 4 and stored as 40.
                        String speed = speedArr[speedArr.length - 2];
                        if(speed.contains("-")){
                            s = (Integer.parseInt(speed.substring(0,speed.indexOf("-")))+
                                    Integer.parseInt(speed.substring(speed.indexOf("-")+1)))/2;
                        } else {
                            s = Integer.parseInt(speed);
                        }
                        s=s*10;
                        if(newStr.contains("ночью")) {
                            // The word itself is left out: its "ю" would read as south.
                            nw = convertWind(newStr.replace("ночью", ""));
                            ns = s;
                            night = true;
                        } else if(newStr.contains("днём")) {
                            dw = convertWind(newStr);
                            ds = s;
                            day = true;
                        } else {
                            aw = convertWind(newStr);
                            as = s;
                        }
                    }
                }
                // Removing the handled segment shortens the text, and the loop stops once at most
                // one character remains.
                str = str.replace(newStr,"");
            } while (str.length()>1);
        } else {
            int s=0;
            String[] speedArr = str.split(" ");
            String speed = speedArr[speedArr.length - 2];
            if(speed.contains("-")){
                s = (Integer.parseInt(speed.substring(0,speed.indexOf("-")))+
                        Integer.parseInt(speed.substring(speed.indexOf("-")+1)))/2;
            } else {
                s = Integer.parseInt(speed);
            }
            as = s*10;
            // Direction comes from the text before the first comma. "С-З, 4 м/с" gives speed 40
            // and direction {10, -10}.
            aw = convertWind(str.substring(0,str.indexOf(",")));
        }
        // Row wi is night and wi+1 is day. Each takes its own clause when one was found, otherwise
        // the general wind, which stays {0, 0} with speed 0 if none was parsed.
        if(night){
            weather[wi][8] = nw[0];
            weather[wi][9] = nw[1];
            weather[wi][10] = ns;
        } else {
            weather[wi][8] = aw[0];
            weather[wi][9] = aw[1];
            weather[wi][10] = as;
        }
        if(day){
            weather[wi+1][8] = dw[0];
            weather[wi+1][9] = dw[1];
            weather[wi+1][10] = ds;
        } else {
            weather[wi+1][8] = aw[0];
            weather[wi+1][9] = aw[1];
            weather[wi+1][10] = as;
        }
    }

    /**
     * Returns {north/south, east/west}, with +10 for north or east, -10 for south or west, and {0,
     * 0} when nothing matches. Two-letter diagonals are tested first because the single-letter
     * tests that follow would also match them. Those single letters are matched anywhere in the
     * text, in the order з, ю, в, с.
     */
    private int[] convertWind(String str) {
        int[] wind = new int[2];
            if(str.toLowerCase().contains("с-в")||str.contains("C-В")){
                wind[0] = 10;
                wind[1] = 10;
            } else {
                if(str.toLowerCase().contains("ю-з")||str.contains("Ю-З")){
                    wind[0] = -10;
                    wind[1] = -10;
                } else {
                    if(str.toLowerCase().contains("с-з")||str.contains("C-З")){
                        wind[0] = 10;
                        wind[1] = -10;
                    } else {
                        if(str.toLowerCase().contains("ю-в")||str.contains("Ю-В")){
                            wind[0] = -10;
                            wind[1] = 10;
                        } else {
                            if(str.toLowerCase().contains("з")||str.toLowerCase().contains("западный")||
                                    str.contains("З")){
                                wind[0] = 0;
                                wind[1] = -10;
                            } else {
                                if(str.toLowerCase().contains("ю")||str.toLowerCase().contains("южный")||
                                        str.contains("Ю")){
                                    wind[0] = -10;
                                    wind[1] = 0;
                                } else {
                                    if (str.toLowerCase().contains("в") || str.toLowerCase().contains("восточный") ||
                                            str.contains("В")) {
                                        wind[0] = 0;
                                        wind[1] = 10;
                                    } else {
                                        if(str.toLowerCase().contains("с")||str.toLowerCase().contains("северный")||
                                                str.contains("C")){
                                            wind[0] = 10;
                                            wind[1] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        return wind;
    }

    private void writeDBMetioinfo() {
        // day_part is 1 for even (night) rows and 3 for odd (day) rows. The value is chosen after
        // the row is filled, so each row uses the value set by the previous pass.
        int day = 1;
        cv = new ContentValues();
        // All 14 rows are sent, including ones the page never filled, which carry zeros.
        for(int i=0;i<weather.length;i++){
            cv.clear();
            // date must already be set by the parser, since it is read for every row.
            cv.put("date", sdf.format(date.getTime()));
            cv.put("source", source);
            cv.put("day_part", day);
            cv.put("weather_cloud", weather[i][1]);
            cv.put("weather_rain", weather[i][2]);
            cv.put("weather_snow", weather[i][3]);
            cv.put("weather_lighting", weather[i][4]);
            cv.put("weather_hail", weather[i][5]);
            cv.put("temp_min", weather[i][6]);
            cv.put("temp_max", weather[i][7]);
            cv.put("wind_direction_vertical", weather[i][8]);
            cv.put("wind_direction_horizontal", weather[i][9]);
            cv.put("wind_speed", weather[i][10]);
            cv.put("pressure", weather[i][11]);
            cv.put("city_id", city);
            if(i%2==0) {
                day = 3;
            } else {
                // The date advances after each day row, so rows 0 and 1 share the start date and
                // rows 2 and 3 the next day. After the loop, date has been moved seven days on.
                date.add(Calendar.DATE, 1);
                day = 1;
            }
            // Each row goes to "tryUpdateWeather" with no selection, so all matching depends on
            // the values in cv.
            context.getContentResolver().update(Uri.parse(
                    context.getString(R.string.myUri) + "tryUpdateWeather"), cv, null, null);
        }
        weather = new int[4][11];
    }
}
