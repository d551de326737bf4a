/*
 * Parses a forecast HTML page with SAX and writes weather rows through the app's content provider.
 * startElement sets a text mode in the shared element field from the tag and its attributes,
 * characters reads text in that mode into the ContentValues row held in cv, and endElement clears
 * the mode. With count 0 the page is read as current weather under day part 100. Otherwise it is
 * read as a forecast whose rows per date use day parts 1 to 4, each sent to tryUpdateWeather when
 * the next begins. At the end the source/city status gets update_status 1 and a success preference
 * is set.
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
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherGismeteoHandler extends DefaultHandler{
    /**
     * Current text mode: date, dayPart, temp, desc, other or empty. It is set only by start tags
     * and cleared by every end tag, nested ones included, so text after a nested element inside a
     * marked one is ignored.
     */
    private String element;
    private String text;
    /**
     * Forecast date from the selected option; stays unset until checkStrDate parses one.
     */
    private Date date;
    private Context context;
    private SimpleDateFormat sdf;
    /**
     * Row being built; a new day part replaces it after the old one is flushed.
     */
    private ContentValues cv;
    private int source;
    private int city;
    /**
     * Set when count is 0, so the page is read as current weather rather than a forecast.
     */
    private boolean currentWeather;

    private class BreakClassException extends SAXException {
        BreakClassException(){
            super();
            cv = new ContentValues();
            cv.put("update_status",1);
            context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather/status"),cv , "source_id = ? AND city_id = ?", new String[] {""+source , ""+city});
            setSuccessUpdate();
        }
    }

    WeatherGismeteoHandler(Context context, int s, int c, int count ) {
        element = "";
        text = null;
        currentWeather = false;
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        source = s;
        city = c;
        this.context = context;
        if(count == 0) {
            currentWeather = true;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Reaching the end writes the forecast's last open row, marks this source/city pair with
     * update_status 1 and records success.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Current-weather rows are flushed on the "Погода" title, so only a forecast still has an
        // open last row here.
        if(!currentWeather && cv != null){
            cv.put("city_id", city);
            fillDatabase(cv);
        }
        cv = new ContentValues();
        cv.put("update_status",1);
        context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather/status"),cv , "source_id = ? AND city_id = ?", new String[] {""+source , ""+city});
        setSuccessUpdate();
    }

    private void setSuccessUpdate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // The key is stored exactly as spelled, succeessUpdate; commit writes it synchronously.
        ed.putBoolean("succeessUpdate",true);
        ed.commit();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        try {
            super.startElement(uri, localName, qName, attributes);
            if(localName.equalsIgnoreCase("option")) {
                // In current-weather mode the selected option is ignored and today's date is used
                // instead.
                if(attributes.getIndex("selected") !=-1){
                    if (!currentWeather){
                        element = "date";
                    }
                }
            } else if (localName.equalsIgnoreCase("div")){
                // Only the first attribute's value is checked; a div without attributes gives
                // null, which simply doesn't match.
                if("title".equals(attributes.getValue(0))){
                    element = "dayPart";
                }
            } else if (localName.equalsIgnoreCase("td")) {
                if (attributes.getIndex("class") != -1) {
                    // The class value must equal the name exactly, so a cell with extra classes
                    // isn't matched; other cells keep the mode.
                    if (attributes.getValue(attributes.getIndex("class")).equals("weather__temp")) {
                        element = "temp";
                    } else if (attributes.getValue(attributes.getIndex("class")).equals("weather__desc")) {
                        element = "desc";
                    }
                }
            } else if (localName.equalsIgnoreCase("p")){
                // Every p is read, but only text with the pressure, humidity or wind labels
                // changes the row.
                element = "other";
            }
        }catch (SAXException e){
            e.printStackTrace();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {
            super.endElement(uri, localName, qName);
            element = "";
        }catch(SAXException e){
            e.printStackTrace();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            super.characters(ch, start, length);
            // Each chunk SAX delivers is matched on its own, so the labels and numbers below must
            // arrive within one call.
            text = new String(ch, start, length);
            if(element.equals("date")){
                // Only option text with a comma is taken as a date. The open row keeps the date
                // string it was built with, since checkStrDate changes date before that row is
                // flushed.
                if(text.contains(",")){
                    checkStrDate();
                    if(cv !=null) {
                        cv.put("city_id", city);
                        fillDatabase(cv);
                    }
                }
            } else if(element.equals("dayPart")){
                if(currentWeather){
                    // A title without "Погода" is the observation time: it starts a row with day
                    // part 100 and today's date, and its parsed time becomes update_time for this
                    // source and city. A title with "Погода" flushes that row.
                    if(!text.contains("Погода")){
                        // day part 100 marks the current weather
                        cv = new ContentValues();
                        cv.put("day_part" , 100);
                        cv.put("source" , source);
                        cv.put("city_id" , city);
                        cv.put("date" , sdf.format(new Date()));
                        Date dd = new Date();
                        Calendar cal = Calendar.getInstance();
                        try{
                            // The text must match "EE, dd MMMM, HH:mm" in Russian and has no year,
                            // so the current year is appended; on a parse failure dd keeps the
                            // current time.
                            dd = new SimpleDateFormat("EE, dd MMMM, HH:mm yyyy", new Locale("ru", "RU")).parse(text + " " + cal.get(Calendar.YEAR));
                        }catch (ParseException e){
                            e.printStackTrace();
                        }
                        ContentValues c = new ContentValues();
                        c.put("update_time",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dd));
                        context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather/status"),c , "source_id = ? AND city_id = ?", new String[] {""+source , ""+city});
                    } else {
                        fillDatabase(cv);
                    }
                } else {
                    // "Ночь" starts a date's rows without flushing, so it is expected first. Each
                    // later day part (2, 3, 4) adds city_id to the previous row, flushes it, and
                    // starts its own row with the current date.
                    if(text.equalsIgnoreCase("Ночь")){
                        cv = new ContentValues();
                        cv.put("day_part" ,1);
                        cv.put("source" ,source);
                        cv.put("date" ,sdf.format(date));
                    } else if(text.equalsIgnoreCase("Утро")){
                        cv.put("city_id",city);
                        fillDatabase(cv);
                        cv = new ContentValues();
                        cv.put("source",source);
                        cv.put("day_part" ,2);
                        cv.put("date" ,sdf.format(date));
                    } else if(text.equalsIgnoreCase("День") || text.equalsIgnoreCase("Де")){
                        cv.put("city_id",city);
                        fillDatabase(cv);
                        cv = new ContentValues();
                        cv.put("source",source);
                        cv.put("day_part" ,3);
                        cv.put("date" ,sdf.format(date));
                    } else if(text.equalsIgnoreCase("Вечер")){
                        cv.put("city_id",city);
                        fillDatabase(cv);
                        cv = new ContentValues();
                        cv.put("source",source);
                        cv.put("day_part" ,4);
                        cv.put("date" ,sdf.format(date));
                    }
                }
            } else if (element.equals("temp")){
                // A leading plus is dropped before parsing, e.g. "+5" gives 5; one reading fills
                // both min and max.
                if(text.startsWith("+")){
                    text = text.substring(1,text.length());
                }
                cv.put("temp_min",Integer.parseInt(text));
                cv.put("temp_max",Integer.parseInt(text));
            } else if(element.equals("desc")){
                // Each level is set by the first phrase that matches, and the light and heavy
                // phrases are tested before the bare word they contain. Example: "Облачно,
                // небольшой дождь" gives cloud 2, rain 1, snow 0, no lightning or hail.
                int rain = 0;
                int snow = 0;
                int cloud = 0;
                cv.put("weather_lighting" , 0);
                cv.put("weather_hail" , 0);
                if(text.contains("Ясно")){
                    cloud = 0;
                } else if(text.contains("Малооблачно")){
                    cloud = 1;
                } else if(text.contains("Облачно")){
                    cloud = 2;
                } else if(text.contains("Пасмурно")){
                    cloud = 3;
                }
                if(text.contains("небольшой дождь")){
                    rain = 1;
                } else if(text.contains("сильный дождь")){
                    rain = 3;
                } else if(text.contains("дождь")){
                    rain = 2;
                }
                if(text.contains("небольшой снег")){
                    snow = 1;
                } else if(text.contains("сильный снег")){
                    snow = 3;
                } else if(text.contains("снег")){
                    snow = 2;
                }
                if(text.contains("гроза")){
                    cv.put("weather_lighting" , 1);
                }
                if(text.contains("град")) {
                    cv.put("weather_hail", 1);
                }
                cv.put("weather_cloud", cloud);
                cv.put("weather_rain", rain);
                cv.put("weather_snow", snow);
            } else if (element.equals("other")){
                // A whitespace split puts the value second, e.g. "Давление: 745" gives parts[1] =
                // "745".
                String[] parts = text.split("\\s+");
                if(text.contains("Давление:")){
                    cv.put("pressure",Integer.parseInt(parts[1]));
                } else if(text.contains("Влажность:")){
                    cv.put("humidity",Integer.parseInt(parts[1]));
                } else if(text.contains("Ветер:")){
                    if(text.contains("штиль")){
                        cv.put("wind_speed",0);
                        cv.put("wind_direction_vertical",0);
                        cv.put("wind_direction_horizontal",0);
                    } else {
                        // Speed is stored times 10, e.g. 3 becomes 30. The direction word is the
                        // fourth token and maps to vertical and horizontal parts of 10, -10 or 0.
                        cv.put("wind_speed" , Integer.parseInt(parts[1]) * 10);
                        // Compound directions are tested before the plain words they contain, e.g.
                        // "юго-западный" before "западный", so they aren't read as a plain
                        // direction.
                        if(parts[3].contains("северный")){
                            cv.put("wind_direction_vertical",10);
                            cv.put("wind_direction_horizontal",0);
                        } else if(parts[3].contains("северо-восточный")){
                            cv.put("wind_direction_vertical",10);
                            cv.put("wind_direction_horizontal",10);
                        }else if(parts[3].contains("юго-восточный")){
                            cv.put("wind_direction_vertical",-10);
                            cv.put("wind_direction_horizontal",10);

                        } else if(parts[3].contains("южный")){
                            cv.put("wind_direction_vertical",-10);
                            cv.put("wind_direction_horizontal",0);
                        } else if(parts[3].contains("юго-западный")) {
                            cv.put("wind_direction_vertical",-10);
                            cv.put("wind_direction_horizontal",-10);
                        }else if(parts[3].contains("северо-западный")){
                            cv.put("wind_direction_vertical",10);
                            cv.put("wind_direction_horizontal",-10);
                        }else if(parts[3].contains("западный")){
                            cv.put("wind_direction_horizontal",-10);
                            cv.put("wind_direction_vertical",0);
                        }else if(parts[3].contains("восточный")){
                            cv.put("wind_direction_horizontal",10);
                            cv.put("wind_direction_vertical",0);
                        }
                    }
                }
            }
        } catch(SAXException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads text like "<weekday>, 14 марта": the second and third tokens are the day and the month
     * name, giving "14 3 <current year>", which is parsed as dd MM yyyy. Text containing "годня"
     * leaves date unchanged.
     */
    private void checkStrDate(){
        if(!text.contains("годня")) {
            String[] parts = text.split("\\s+");
            text = parts[1] + " " + getMonth(parts[2]);
            Calendar calendar = Calendar.getInstance();
            text += " " + calendar.get(Calendar.YEAR);
            try {
                date = new SimpleDateFormat("dd MM yyyy", new Locale("ru", "RU")).parse(text);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps these twelve month names to 1 to 12, ignoring case; any other text gives 0.
     */
    private int getMonth(String month){
        int result = 0;
        if(month.equalsIgnoreCase("января")){
            result = 1;
        } else if(month.equalsIgnoreCase("февраля")){
            result = 2;
        } else if(month.equalsIgnoreCase("марта")){
            result = 3;
        } else if(month.equalsIgnoreCase("апреля")){
            result = 4;
        } else if(month.equalsIgnoreCase("мая")){
            result = 5;
        } else if(month.equalsIgnoreCase("июня")){
            result = 6;
        } else if(month.equalsIgnoreCase("июля")){
            result = 7;
        } else if(month.equalsIgnoreCase("августа")){
            result = 8;
        } else if(month.equalsIgnoreCase("сентября")){
            result = 9;
        } else if(month.equalsIgnoreCase("октября")){
            result = 10;
        } else if(month.equalsIgnoreCase("ноября")){
            result = 11;
        } else if(month.equalsIgnoreCase("декабря")){
            result = 12;
        }
        return result;
    }

    /**
     * Sends the row as an update to the tryUpdateWeather path with no selection or arguments; all
     * data travels in cv.
     */
    private void fillDatabase(ContentValues cv) {
        context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"tryUpdateWeather") , cv , null , null);
    }
}
