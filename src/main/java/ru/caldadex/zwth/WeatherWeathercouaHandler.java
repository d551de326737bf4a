/*
 * Parses a weather XML feed with SAX callbacks and writes the results through the app's content
 * provider for one source and one city. A "current" or "day" element starts a new ContentValues
 * row in the shared field cv. Child element names are tracked in element and elementInner so that
 * characters() knows which column each text value fills. Closing that block sends the row to the
 * "tryUpdateWeather" URI. After the whole document is parsed, the status row is marked updated and
 * a preference flag is set.
 */
package ru.caldadex.zwth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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

/**
 * Each instance serves one source and city pair; cv, element and elementInner carry state between
 * callbacks, so one instance handles one parse at a time.
 */
public class WeatherWeathercouaHandler extends DefaultHandler {

	private int source;
	private int city;
	private Context context;
	/**
	 * Row being built for the current block; it stays null until the first "current" or "day"
	 * element, so earlier elements are never tracked.
	 */
	private ContentValues cv;
	/**
	 * Name of the latest element that is not "min" or "max", such as "t", "p" or "cloud"; it stays
	 * set while its min and max children are read.
	 */
	private String element = "";
	private String elementInner = "";
	private Date date;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	WeatherWeathercouaHandler(Context context, int source, int city){
		this.source = source;
		this.city = city;
		this.context = context;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void endDocument() throws SAXException {
		super.endDocument();

		// Runs only when parsing reaches the document end; update_status 1 is written to the
		// status row matched by source_id and city_id.
		cv = new ContentValues();
		cv.put("update_status", 1);
		context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri) + "updateWeather/" + "status"), cv,
				"source_id = ? AND city_id = ?", new String[]{source+"",city+""});

		setSuccessUpdate();
	}

	private void setSuccessUpdate(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("succeessUpdate", true);
		// commit() writes synchronously, so the flag is stored before endDocument returns.
		editor.commit();
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts){
		try {
			super.startElement(namespaceURI, localName, qName, atts);
			// Day part 100 marks the current-conditions row, which characters() checks later; the
			// date is today's, not one from the feed.
			if(localName.equalsIgnoreCase("current")){
				cv = new ContentValues();
				cv.put("day_part", 100);
				cv.put("source", source);
				cv.put("date", sdf.format(new Date()));
					Date updateTime = new Date();
					try {
						// The English locale is needed for day and month names; if parsing fails,
						// updateTime keeps the current time.
						updateTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(atts.getValue("last_updated"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// shift the reported time by the city's time zone offset
					Calendar c = Calendar.getInstance();
					c.setTime(updateTime);
					// Adds the city offset plus one hour; for a region 11 city in neither list the
					// offset is 6, so 12:00:00 becomes 19:00:00.
					c.add(Calendar.HOUR_OF_DAY, getTimeZone()+1);
					updateTime = c.getTime();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// This local ContentValues shadows the field, so update_time goes only to the
				// status row and the forecast row in cv is untouched.
				ContentValues cv = new ContentValues();
				cv.put("update_time", sdf.format(updateTime));
				context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri) + "updateWeather/" + "status"), cv,
					"source_id = ? AND city_id = ?", new String[]{source+"",city+""});
			} else if (localName.equalsIgnoreCase("day")) {
				cv = new ContentValues();
				String time = atts.getValue("date");
				try {
					date = new SimpleDateFormat("yyyy-MM-dd").parse(time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				cv.put("date", sdf.format(date));
				// Feed hours 3, 9, 15 and 21 become day parts 1 to 4, and any other hour is stored
				// unchanged; a missing or non-numeric hour throws NumberFormatException, which the
				// SAXException catch does not handle.
				int day_part = Integer.parseInt(atts.getValue("hour"));
				switch (day_part){
					case 3: {
						day_part = 1;
						break;
					}
					case 9: {
						day_part = 2;
						break;
					}
					case 15: {
						day_part = 3;
						break;
					}
					case 21: {
						day_part = 4;
						break;
					}
				}
				cv.put("day_part", day_part);
				cv.put("source", source);
			}
			if(cv != null){
				// min and max are nested in a parent such as t or p, so only elementInner changes
				// and the parent name stays in element.
				if(localName.equalsIgnoreCase("min") || localName.equalsIgnoreCase("max")){
					elementInner = localName;
				} else {
					element = localName;
					elementInner = "";
				}
			}
		} catch (SAXException e){
			e.printStackTrace();
		}
	}

	public void endElement (String uri, String localName, String qName){
		try {
			super.endElement(uri, localName, qName);
			// city_id is added only when the block closes, and the row is sent with no selection,
			// so the provider decides how to match it.
			if(localName.equalsIgnoreCase("current") || localName.equalsIgnoreCase("day")){
				cv.put("city_id", city);
					context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri) + "tryUpdateWeather"), cv, null, null);
			}  else if(localName.equalsIgnoreCase("min") || localName.equalsIgnoreCase("max")){
				// Clearing only elementInner keeps the parent name, so its max child can still be
				// routed after min closes.
				elementInner = "";
			} else {
				element = "";
			}
		} catch (SAXException e){
			e.printStackTrace();
		}
	}
	
	public void characters(char[] ch, int start, int length){
		try {
			super.characters(ch, start, length);
			// Min values are stored directly, whereas max values for pressure, wind and humidity
			// are averaged with them, so min must come before max.
			if(elementInner.equalsIgnoreCase("min")){
				int data = Integer.parseInt(new String(ch,start,length));
				if(element.equalsIgnoreCase("t")){
					cv.put("temp_min", data);
				} else if(element.equalsIgnoreCase("p")){
					cv.put("pressure", data);
				} else if(element.equalsIgnoreCase("wind")){
					cv.put("wind_speed", data);
				} else if(element.equalsIgnoreCase("hmid")){
					cv.put("humidity", data);
				}
			} else if(elementInner.equalsIgnoreCase("max")){
				int data = Integer.parseInt(new String(ch,start,length));
				if(element.equalsIgnoreCase("t")){
					cv.put("temp_max", data);
				} else if(element.equalsIgnoreCase("p")){
					countWeathercouaMinMax(data, "pressure");
				} else if(element.equalsIgnoreCase("wind")){
					countWeathercouaMinMax(data, "wind_speed");
				} else if(element.equalsIgnoreCase("hmid")){
					countWeathercouaMinMax(data, "humidity");
				}
			} else {
				if (element.equalsIgnoreCase("cloud")){
					int data = Integer.parseInt(new String(ch,start,length));
					// The four precipitation flags are reset first, so each band sets only what it
					// adds; for example, 55 gives cloud 4 and rain 3, and codes below 0 or from
					// 110 up set no weather_cloud.
					cv.put("weather_rain", 0);
					cv.put("weather_snow", 0);
					cv.put("weather_lighting", 0);
					cv.put("weather_hail", 0);
					if (data >= 0 && data < 10){
						cv.put("weather_cloud", 0);
					}
					else if (data >= 10 && data < 20){
						cv.put("weather_cloud", 2);
					}
					else if (data >= 20 && data < 30){
						cv.put("weather_cloud", 3);
					}
					else if (data >= 30 && data < 40){
						cv.put("weather_cloud", 4);
					}
					else if (data >= 40 && data < 50){ 
						cv.put("weather_cloud", 4);
						cv.put("weather_rain", 1);
					}
					else if (data >= 50 && data < 60){
						cv.put("weather_cloud", 4);
						cv.put("weather_rain", 3);
					}
					else if (data >= 60 && data < 70){
						cv.put("weather_cloud", 4);
						cv.put("weather_rain", 3);
						cv.put("weather_lighting", 1);
					}
					else if (data >= 70 && data < 80){
						cv.put("weather_cloud", 4);
						cv.put("weather_rain", 3);
						cv.put("weather_hail", 1);
					}
					else if (data >= 80 && data < 90){
						cv.put("weather_cloud", 4);
						cv.put("weather_snow", 2);
						cv.put("weather_rain", 2);
					}
					else if (data >= 90 && data < 100){
						cv.put("weather_cloud", 4);
						cv.put("weather_snow", 2);
					}
                    else if (data >= 100 && data < 110){
                        cv.put("weather_cloud", 4);
                        cv.put("weather_snow", 3);
                    }
				}	else if(element.equalsIgnoreCase("rumb") || element.equalsIgnoreCase("w_rumb")){
					// The bearing in degrees becomes vertical and horizontal parts of 10, 0 or
					// -10; for example, 100 gives horizontal 10 and vertical 0, and 0 matches no
					// branch.
					int data = Integer.parseInt(new String(ch, start, length));
					if (data > 0 && data <= 22) {
						cv.put("wind_direction_vertical", 10);
						cv.put("wind_direction_horizontal", 0);
					}
					else if (data > 22 && data <= 67) {
						cv.put("wind_direction_vertical", 10);
						cv.put("wind_direction_horizontal", 10);
					}
					else if (data > 67 && data <= 112) {
						cv.put("wind_direction_horizontal", 10);
						cv.put("wind_direction_vertical", 0);
					}
					else if (data > 112 && data <= 157) {
						cv.put("wind_direction_vertical", -10);
						cv.put("wind_direction_horizontal", 10);
					}
					else if (data > 17 && data <= 202) {
						cv.put("wind_direction_vertical", -10);
						cv.put("wind_direction_horizontal", 0);
					}
					else if (data > 202 && data <= 247) {
						cv.put("wind_direction_vertical", -10);
						cv.put("wind_direction_horizontal", -10);
					}
					else if (data > 247 && data <= 292) {
						cv.put("wind_direction_horizontal", -10);
						cv.put("wind_direction_vertical", 0);
					}
					else if (data > 292 && data <= 337) {
						cv.put("wind_direction_vertical", 10);
						cv.put("wind_direction_horizontal", -10);
					}
					else if (data > 337 && data <= 360) {
						cv.put("wind_direction_horizontal", 0);
						cv.put("wind_direction_vertical", 10);
					}
				}
				// day part 100 marks the current conditions block
				if(cv != null && cv.getAsInteger("day_part") == 100){
					if(element.equalsIgnoreCase("t")){
						int data=0;
						String temp = new String(ch, start, length);
						// A leading plus is removed before parsing, so "+5" is stored as 5.
						if (temp.startsWith("+")){
							temp = temp.substring(1, temp.length());
						}
						data = Integer.parseInt(temp);
						cv.put("temp_min", data);
						cv.put("temp_max", data);
					} else if(element.equalsIgnoreCase("p")){
						int data = Integer.parseInt(new String(ch,start,length));
						cv.put("pressure", data);
					} else if(element.equalsIgnoreCase("w")){
						int data = Integer.parseInt(new String(ch,start,length));
						cv.put("wind_speed", data);
					} else if(element.equalsIgnoreCase("h")){
						int data = Integer.parseInt(new String(ch,start,length));
						cv.put("humidity", data);
					}
				}
			}
		} catch (SAXException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the max value to the stored min and halves the sum with integer division, so odd sums
	 * truncate: pressure 750 and 754 give 752, and 7 gives 3. Wind speed is then multiplied by 10,
	 * so 3 and 5 give 40.
	 */
	private void countWeathercouaMinMax(int incoming, String key){
		int value = cv.getAsInteger(key);
		value = value + incoming;
		value = Math.round(value / 2);
		if(key.equalsIgnoreCase("wind_speed")){
			value *= 10;
		}
		cv.put(key, value);
	}
	
	// looks up the hour offset for the city's region
	private int getTimeZone(){
		int result = 0;
		int[] zone7Cities = {208, 441, 638, 643, 1614, 1758, 2615, 2630};
		int[] zone8Cities = {226, 814, 2291, 2345, 2765, 2777};
		int regionCode = 0;
		// Row 0 holds region codes and row 1 holds the offset at the same index; this table is
		// used for every region except 11.
		int [][] regionTable = {
				{22,  48,   7,  51, 29,  63,  24,  71,  53,  39,  34,   9,  76,  32,  56,  55,  57,  43,  49, 38,  52,
				 70,   6,   2,  72, 66,  61,  78,  46,  42,  41,  69,  45,  67,  54,  17,   4,  65,  60,  27, 13, 74,
				 15,   1,   5,  50, 12,  80,  47,  62,  75,  82,  77,  44,  19,  14,  18,   0,  16,  64,  30, 25, 26,
				 20,  73,  23,  81, 37,  28,  31,   3,  58,  79,  59,  35,  33,  10,   8,  21,  36,  40,  68},
				{3 ,  6 ,  0,   0,  0,   0,   0,   0,   0,   0,   7,   6,   0,   5,   0,  -1,   0,   8,   0, 3,   0,
				 0 ,  0 ,  4,   2,  0,   0,   0,   8,   0,   0,   0,   0,   0,   3,   3,   2,   0,   0,   2, 7,   0,
				 0 ,  3 ,  2,   5,  0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   4,   4,   0,   0,   0, 0,   7,
				 2 ,  0 ,  0,   0,  0,   3,   0,   2,   0,   0,   0,   7,   2,   2,   0,   0,   8,   2,   0}
		};
		Cursor c = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"), 
				null, "_id = ?", new String[]{city+""}, null);
		// The cursor is closed on both paths before any return.
		if(c != null && c.moveToFirst()){
			regionCode = c.getInt(c.getColumnIndex("region_id"));
			c.close();
		} else {
			if(c != null) c.close();
			return 0;
		}
		// In region 11 the offset depends on the city id: 7 or 8 for the listed ids and 6 for the
		// rest.
		if(regionCode == 11){
			for(int i=0; i<zone7Cities.length; i++){
				if(city == zone7Cities[i]){
					return 7;
				}
			}
			for(int i=0; i<zone8Cities.length; i++){
				if(city == zone8Cities[i]){
					return 8;
				}
			}					
			return 6;
		} else {
			// Linear scan where the first matching code wins; a region not in the table keeps the
			// result of 0.
			for(int i=0; i<regionTable[0].length; i++){
				if(regionCode == regionTable[0][i]){
					result = regionTable[1][i];
					break;
				}
			}
		}
		return result;
	}
}
