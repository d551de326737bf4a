/*
 * Parses a day-by-day weather page as SAX events and writes one content-provider row per day part
 * for the given source and city. startElement sets element to name what the next text node holds,
 * and turns today or regular block parsing on or off. characters converts that text into fields of
 * the shared ContentValues cv, and a span of class clear sends cv to the provider's
 * tryUpdateWeather path. A date in today mode stores update_time and starts a today row, while
 * later dates only set the date used by the day-part rows after them. endDocument marks the update
 * status and sets a success flag in the default preferences.
 */
package ru.caldadex.zwth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherMailruHandler extends DefaultHandler {

	private String text;
	private Date date;
	/**
	 * Row being built: replaced at each day-part heading and at the today date, filled by the
	 * texts that follow, and sent on each clear span.
	 */
	private ContentValues cv;
	/**
	 * Kind of the next text node; an empty value means the text is not stored.
	 */
	private String element = "";
	/**
	 * This flag and todayParsing mark whether text lies in a regular day block or the today block;
	 * day-part values are read only while one of them is set.
	 */
	private boolean startParsing = false;
	private boolean todayParsing = false;
	private int city;
	private int source;
	private Context context;
	/**
	 * Format of the date column in stored rows.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * source and city select the status row to update and are written into every weather row.
	 */
	WeatherMailruHandler(Context context, int source, int city) {
		this.context = context;
		this.source = source;
		this.city = city;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Replaces cv, so a row not yet sent by a clear span is dropped.
		cv = new ContentValues();
		cv.put("update_status", 1);
		context.getContentResolver()
				.update(Uri.parse(context.getString(R.string.myUri)+ "updateWeather/status"), cv,
						"source_id = ? AND city_id = ?",
						new String[] { "" + source, "" + city });
		setSuccessUpdate();
	}

	private void setSuccessUpdate() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("succeessUpdate", true);
		ed.commit();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		try {
			super.startElement(uri, localName, qName, attributes);

			// h3 headings mark a date text even outside day blocks, because the date branch in
			// characters does not check the parsing flags.
			if (localName.equalsIgnoreCase("h3")) {
				element = "date";
			} else if (localName.equalsIgnoreCase("div")
					&& attributes.getLength() > 0
					&& attributes.getLocalName(0).equalsIgnoreCase("class")) {
				if (attributes.getValue("class").equalsIgnoreCase("day today")) {
					todayParsing = true;
				} else if (attributes.getValue("class").equalsIgnoreCase("day")) {
					// A day div met in today mode only ends today mode; regular parsing starts at
					// the next day div after that.
					if (!todayParsing) {
						startParsing = true;
					}
					todayParsing = false;

				}

			}
			if (startParsing || todayParsing) {

				if (localName.equalsIgnoreCase("strong")) {

					if (attributes.getLength() > 0
							&& attributes.getLocalName(0).equalsIgnoreCase(
									"class")
							&& attributes.getValue("class").equalsIgnoreCase(
									"title")) {
						element = "daypart";
					}

				} else if (localName.equalsIgnoreCase("span")
						&& attributes.getLength() > 0
						&& attributes.getLocalName(0).equalsIgnoreCase("class")) {
					if (attributes.getValue("class").equalsIgnoreCase("title")) {
						element = "date";
					} else if (attributes.getValue("class").equalsIgnoreCase(
							"deg")) {
						element = "temp";
					} else if (attributes.getValue("class").equalsIgnoreCase(
							"desc")) {
						element = "weather";
					} else if (attributes.getValue("class").equalsIgnoreCase(
							"ext")) {
						element = "whp";
					} else if (attributes.getValue("class").equalsIgnoreCase(
							"clear")) {
						// The clear span closes a day part: cv is sent as it stands, whether or
						// not every field was filled.
						element = "";
						context.getContentResolver().update(
								Uri.parse(context
										.getString(R.string.myUri)
										+ "tryUpdateWeather"), cv, null,
								null);
					}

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
			if (startParsing || todayParsing) {
				// A closing div ends only regular parsing. A closing span or strong clears element
				// in both modes, so the text after it is not read as a value.
				if (startParsing && localName.equalsIgnoreCase("div")) {
					startParsing = false;
				} else if (localName.equalsIgnoreCase("span") || localName.equalsIgnoreCase("strong")) {
					element = "";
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
			text = new String(ch, start, length);

			if (element.equalsIgnoreCase("date")) {
				// The page text carries no year, so the current year is prefixed; getYear counts
				// from 1900.
				text = 1900 + new Date().getYear() + " " + text;
				if (todayParsing) {
					// If parsing fails, date keeps the current time.
					date = new Date();
					try {
						date = new SimpleDateFormat("yyyy EEEE, dd MMMM, HH:mm", new Locale("ru", "RU")).parse(text);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					SimpleDateFormat sdftt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					ContentValues cvt = new ContentValues();
					cvt.put("update_time", sdftt.format(date));
					context.getContentResolver().update(
									Uri.parse(context.getString(R.string.myUri)
											+ "updateWeather/status"), cvt,
									"source_id = ? AND city_id = ?",
									new String[] { "" + source, "" + city });
					// The today row stores day_part 100 and today's date from the clock, not the
					// parsed date.
					cv = new ContentValues();
					cv.put("day_part", 100);
					cv.put("city_id", city);
					cv.put("source", source);
					cv.put("date",sdf.format(new Date()));
				} else {
					
					try {
						// Sets the date that each following day-part row stores; on failure the
						// previous date stays.
						date = new SimpleDateFormat("yyyy EEEE, dd MMMM", new Locale("ru", "RU")).parse(text);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				element = "";
			}
			if (startParsing || todayParsing) {

				if (element.equalsIgnoreCase("daypart")) {
					int daypart = 0;

					// The heading words for night, morning, day and evening map to 1 to 4; any
					// other text gives 0.
					if (text.equalsIgnoreCase("Ночью")) {
						daypart = 1;
					} else if (text.equalsIgnoreCase("Утром")) {
						daypart = 2;
					} else if (text.equalsIgnoreCase("Днем")) {
						daypart = 3;
					} else if (text.equalsIgnoreCase("Вечером")) {
						daypart = 4;
					} 

					cv = new ContentValues();
					cv.put("city_id", city);
					cv.put("source", source);
					cv.put("day_part", daypart);

					cv.put("date", sdf.format(date));

				} else if (element.equalsIgnoreCase("temp")) {
					if (!text.equalsIgnoreCase("°")) {
						// When index 2 holds a plus, only the text after it is kept, so two
						// leading characters then "+5" store "5"; otherwise the whole text is
						// stored. Min and max always get the same value.
						if (text.substring(2, 3).equalsIgnoreCase("+")) {
							cv.put("temp_max", text.substring(3));
							cv.put("temp_min", text.substring(3));
						} else {
							cv.put("temp_max", text);
							cv.put("temp_min", text);
						}
					}

				} else if (element.equalsIgnoreCase("weather")) {
					// Flags are reset first, so only phrases in this text can set them.
					cv.put("weather_rain", 0);
					cv.put("weather_snow", 0);
					cv.put("weather_lighting", 0);
					cv.put("weather_hail", 0);
					
					if (text.contains("ясно")) {
						cv.put("weather_cloud", 0);
					} else if (text.contains("облачность с просветами")) {
						cv.put("weather_cloud", 1);
					} else if (text.contains("переменная облачность")) {
						cv.put("weather_cloud", 2);
					} else if (text.contains("облачно") || text.contains("дымка")) {
						cv.put("weather_cloud", 4);
					}

					// The light and heavy rain phrases are tested before the bare rain word that
					// both contain; a thunderstorm with no rain word still sets rain 3.
					if (text.contains("небольшой дождь")) {
						cv.put("weather_rain", 1);
					} else if (text.contains("сильный дождь")) {
						cv.put("weather_rain", 3);
					}  else if (text.contains("дождь")) {
						cv.put("weather_rain", 2);
					} else if (text.contains("гроза")) {
						cv.put("weather_rain", 3);
					}
					
					// Cloud falls back to 4 when none of the cloud phrases matched.
					if (!cv.containsKey("weather_cloud")){
						cv.put("weather_cloud", 4);
					}
					
					if (text.contains("небольшой снег")) {
						cv.put("weather_snow", 1);
					} else if (text.contains("снег")) {
						cv.put("weather_snow", 3);
					}
					
					// Precipitation phrases set rain and snow together and override the values
					// chosen above.
					if (text.contains("небольшие осадки")) {
						cv.put("weather_rain", 1);
						cv.put("weather_snow", 1);
					} else if (text.contains("осадки")) {
						cv.put("weather_rain", 3);
						cv.put("weather_snow", 3);
					}
					
					if (text.contains("гроза")) {
						cv.put("weather_lighting", 1);
					}
					
					if (text.contains("град")) {
						cv.put("weather_hail", 1);
					}

				} else if (element.equalsIgnoreCase("whp")) {

					// Texts are told apart by their endings, skipping one trailing character: "745
					// mmHg " gives pressure "745"; a percent sign just before the last character
					// means humidity, taken from index 2 up to the last two characters; anything
					// else is wind.
					if (text.substring(text.length() - 5, text.length() - 1)
							.equalsIgnoreCase("mmHg")) {
						cv.put("pressure", text.substring(0, 3));
					} else if (text.substring(text.length() - 2,
							text.length() - 1).equalsIgnoreCase("%")) {
						cv.put("humidity",
								text.substring(2, text.length() - 2));
					} else {
						// Speed sits between index 2 and two characters before the last slash,
						// times 10: two leading characters then "3 m/s" give "3" and store 30.
						// Two-letter directions are tested before single letters because each
						// contains them.
						cv.put("wind_speed", Integer
								.parseInt(text.substring(2,
										text.lastIndexOf("/") - 2)) * 10);
						// Wind direction: vertical 10 = north, -10 = south; horizontal 10 = east, -10 = west
						if (text.contains("СЗ")) {
							cv.put("wind_direction_vertical", 10);
							cv.put("wind_direction_horizontal", -10);
						} else if (text.contains("ЮЗ")) {
							cv.put("wind_direction_vertical", -10);
							cv.put("wind_direction_horizontal", -10);
						} else if (text.contains("ЮВ")) {
							cv.put("wind_direction_vertical", -10);
							cv.put("wind_direction_horizontal", 10);
						} else if (text.contains("СВ")) {
							cv.put("wind_direction_vertical", 10);
							cv.put("wind_direction_horizontal", 10);
						} else if (text.contains("С")) {
							cv.put("wind_direction_vertical", 10);
							cv.put("wind_direction_horizontal", 0);
						} else if (text.contains("В")) {
							cv.put("wind_direction_horizontal", 10);
							cv.put("wind_direction_vertical", 0);
						} else if (text.contains("Ю")) {
							cv.put("wind_direction_vertical", -10);
							cv.put("wind_direction_horizontal", 0);
						} else if (text.contains("З")) {
							cv.put("wind_direction_horizontal", -10);
							cv.put("wind_direction_vertical", 0);
						}
						// Only the wind branch clears element here; pressure and humidity rely on
						// the closing span in endElement.
						element = "";
					}
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

}
