/*
 * Parses a weather forecast XML feed with SAX and writes it, one block at a time, into the app's
 * content provider for one source and city. Opening fact or day_part tags start a new
 * ContentValues row, and the elements inside fill it from their text in characters. The closing
 * fact or day_part tag sends the row to "tryUpdateWeather". At document end the status row for the
 * source and city is marked updated and a preference flag is set.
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

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherYandexHandler extends DefaultHandler {
	/**
	 * Name of the element whose text is currently being read; cleared when any element other than
	 * fact or day_part closes.
	 */
	private String element = "";
	private Context context;
	private ContentValues cv;
	private int source,city;
	private String weatherType;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");

	private Date date;
	/**
	 * Holds "1" for fact, the typeid for a day_part, or "" after yesterday; endElement writes a
	 * row only when it is "1" to "4".
	 */
	private String elementInner="";
	private StringBuilder text=new StringBuilder();

	
	
	
	WeatherYandexHandler(Context context,int sourceWeather	,int cityId){
		source=sourceWeather;
		city=cityId;
		this.context=context;
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		cv=new ContentValues();
		cv.put("update_status", 1);
		context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather"+"/status"),cv,"source_id = ? AND city_id = ?",
				 new String[]{""+source,""+city});
		setSuccessUpdate();
	}
	private void setSuccessUpdate(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("succeessUpdate",true);
		editor.commit();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		try {
			super.startElement(uri, localName, qName, attributes);
			// Text is collected per element, so the buffer starts empty at each opening tag.
			text.setLength(0);
			if(localName.equalsIgnoreCase("fact")){
				cv=new ContentValues();
				// The current-conditions block is stored as day_part 100 with today's date.
				cv.put("day_part", 100);
				cv.put("date", sdf.format(new Date()));
				cv.put("source", source);
				elementInner="1";
			}else if (localName.equalsIgnoreCase("day")) {
				String att = attributes.getValue("date");
				try {
					// Sets the date that later day_part rows use; on a parse failure the previous
					// date is kept.
					date=new SimpleDateFormat("yyyy-MM-dd").parse(att);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				
			}else if(localName.equalsIgnoreCase("day_part")){
				String att = attributes.getValue("typeid");
				cv=new ContentValues();
				// Typeids 1 to 3 become day_part 2 to 4.
				if(att.equalsIgnoreCase("1")||att.equalsIgnoreCase("2")||att.equalsIgnoreCase("3")){
					
					cv.put("day_part", Integer.parseInt(att)+1);
				}else if (att.equalsIgnoreCase("4")){
					
					// Typeid 4 is moved to the next calendar day as its day_part 1; date itself is
					// advanced, so any later day_part in the same day also carries the new date.
					Calendar calendar=Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.DAY_OF_YEAR, 1);
					date=calendar.getTime();
					cv.put("day_part", 1);
				}
				
				elementInner = att;
				cv.put("date", sdf.format(date));
				cv.put("source", source);
			}else if(localName.equalsIgnoreCase("yesterday")){
				
				elementInner="";
			}
			// weather_condition never becomes the current element, and no element is tracked
			// before the first fact or day_part creates cv.
			if(cv!=null && !localName.equalsIgnoreCase("weather_condition"))element=localName;
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		try {
			super.endElement(uri, localName, qName);
			// Only the closing fact or day_part tag writes a row; other closing tags just stop
			// text from being attributed to them.
			if(!localName.equalsIgnoreCase("fact") && !localName.equalsIgnoreCase("day_part")){
				element = "";
			}else{

				if(elementInner.equalsIgnoreCase("1")||elementInner.equalsIgnoreCase("2")||elementInner.equalsIgnoreCase("3")||elementInner.equalsIgnoreCase("4")){
					// city_id is added only here, right before the row is sent.
					cv.put("city_id", city);
					context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather" + "/tryUpdateWeather"),
							cv, null, null);
				}


			}	
		} catch (SAXException e) {
			e.printStackTrace();
		}	
			
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		
		try {
			super.characters(ch, start, length);
			// SAX may hand one text over in several pieces: each piece is added to the text so far,
			// and the whole of it is read again, so the last piece leaves the full value.
			text.append(ch, start, length);
			ch=text.toString().toCharArray();
			start=0;
			length=ch.length;
			try{
					if (element.equalsIgnoreCase("weather_type")) {
						weatherType=new String(ch, start, length);
						// All precipitation fields start at 0 so a condition text without rain,
						// snow, storm or hail still writes definite values.
						cv.put("weather_rain", 0);
						cv.put("weather_snow", 0);
						cv.put("weather_lighting", 0);
						cv.put("weather_hail", 0);
						// Matching is by substring, so longer phrases are tested first:
						// "малооблачно" and "облачно с прояснениями" both contain "облачно", and
						// ordering keeps them from getting cloud level 4.
						if(weatherType.contains("облачно с прояснениями")){
							cv.put("weather_cloud", 3);
						}else if(weatherType.contains("переменная облачность")){
							cv.put("weather_cloud", 2);
						}else if(weatherType.contains("малооблачно")){
							cv.put("weather_cloud", 1);
						}else if(weatherType.contains("облачно")){
							cv.put("weather_cloud", 4);
						}else if(weatherType.contains("ясно")){
							cv.put("weather_cloud", 0);
						}
						
						// Same ordering rule: "небольшой дождь" contains "дождь", so it must be
						// checked before the general case that gives 3.
						if(weatherType.contains("небольшой дождь")){
							cv.put("weather_rain", 1);
						}else if(weatherType.contains("временами дождь")||weatherType.contains("возможен дождь")){
							cv.put("weather_rain", 2);
						}else if(weatherType.contains("дождь")){
							cv.put("weather_rain", 3);
						}
						if(weatherType.contains("небольшой снег")){
							cv.put("weather_snow", 1);
						}else if(weatherType.contains("временами снег")){
							cv.put("weather_snow", 2);
						}else if(weatherType.contains("снег")){
							cv.put("weather_snow", 3);
						}
						if(weatherType.contains("гроза")){
							cv.put("weather_lighting", 1);
						}
						if(weatherType.contains("град")){
							cv.put("weather_hail", 1);
						}
					} else if (element.equalsIgnoreCase("temperature")) {
						// A single temperature fills both bounds; temperature_from and
						// temperature_to then set them separately.
						cv.put("temp_min",
								Integer.parseInt(new String(ch, start, length)));
						cv.put("temp_max",
								Integer.parseInt(new String(ch, start, length)));

					} else if (element.equalsIgnoreCase("temperature_from")) {
						cv.put("temp_min",
								Integer.parseInt(new String(ch, start, length)));
					
					} else if (element.equalsIgnoreCase("temperature_to")) {
						cv.put("temp_max",
								Integer.parseInt(new String(ch, start, length)));
						
					} else if (element.equalsIgnoreCase("wind_direction")) {
						// The direction becomes a vector with components of 10, 0 or -10, north
						// and east positive; "ne" gives vertical 10, horizontal 10, and an unknown
						// code writes nothing.
						if (new String(ch, start, length)
								.equalsIgnoreCase("n")) {
							cv.put("wind_direction_vertical", 10);
							cv.put("wind_direction_horizontal", 0);
						} else if (new String(ch, start, length)
								.equalsIgnoreCase("ne")) {
							cv.put("wind_direction_vertical", 10);
							cv.put("wind_direction_horizontal", 10);
						} else if (new String(ch, start, length)
								.equalsIgnoreCase("e")) {
							cv.put("wind_direction_horizontal", 10);
							cv.put("wind_direction_vertical", 0);

						} else if (new String(ch, start, length)
								.equalsIgnoreCase("se")) {
							cv.put("wind_direction_vertical", -10);
							cv.put("wind_direction_horizontal", 10);
						} else if (new String(ch, start, length)
								.equalsIgnoreCase("s")) {
							cv.put("wind_direction_vertical", -10);
							cv.put("wind_direction_horizontal", 0);
						} else if (new String(ch, start, length)
								.equalsIgnoreCase("sw")) {
							cv.put("wind_direction_vertical", -10);
							cv.put("wind_direction_horizontal", -10);
						} else if (new String(ch, start, length)
								.equalsIgnoreCase("w")) {
							cv.put("wind_direction_horizontal", -10);
							cv.put("wind_direction_vertical", 0);

						} else if (new String(ch, start, length)
								.equalsIgnoreCase("nw")) {
							cv.put("wind_direction_vertical", 10);
							cv.put("wind_direction_horizontal", -10);
						}

					} else if (element.equalsIgnoreCase("wind_speed")) {
						// Speed is kept in tenths as an integer: "3.5" becomes 35.
						cv.put("wind_speed", (int) (Float.parseFloat(new String(
								ch, start, length)) * 10));
						
					} else if (element.equalsIgnoreCase("humidity")) {
						cv.put("humidity",
								Integer.parseInt(new String(ch, start, length)));
						
					} else if (element.equalsIgnoreCase("pressure")) {
						
						cv.put("pressure",
								Integer.parseInt(new String(ch, start, length)));
						
					}else if (element.equalsIgnoreCase("observation_time") && elementInner.equalsIgnoreCase("1")) {
						
						// If the time cannot be parsed, the current time is written instead.
						Date date=new Date();
						try {
							
							date=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
								.parse(new String(ch, start, length));
						} catch (ParseException e) {
							
							e.printStackTrace();
						}
						SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						// A separate local ContentValues, so the update time goes to the status
						// row without touching the forecast row in the field cv.
						ContentValues cv =new ContentValues();
						cv.put("update_time", sdf.format(date));
						context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather"+"/status"),cv,"source_id = ? AND city_id = ?",
								 new String[]{""+source,""+city});			
	
						
					}
			}catch(NumberFormatException e){
				// non-numeric values are skipped
			}
			
		} catch (SAXException e) {
			
			// Failures from the superclass call are only printed and parsing continues.
			e.printStackTrace();
		}
	}

	
}
