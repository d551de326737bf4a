/*
 * Reads a weather page as a stream of SAX events and writes forecast and current-condition rows
 * through the app's content provider. startElement matches tags and attributes and records a state
 * in element, and it sets startParsing while inside the forecast block. characters then reads the
 * text that follows according to that state. Forecast cells go into the weather array, and
 * writeDBWeather flushes them as four day-part rows each time a Sunrise header is met.
 * Current-condition values build up in cv_search, which endDocument writes if a METAR line was
 * seen, before it marks the source/city status and sets a preference flag.
 */
package ru.caldadex.zwth;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherWeatherundergroundHandler extends DefaultHandler{
	
	private Context context;
	private Calendar calendar;	
	private int source;
	private int city;
	
	/**
	 * Gives the date-only string stored in every row's date column.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * True from the div with id forecast until a div with class "p10 clearItem"; while it is set,
	 * characters takes the forecast branch and skips the current-condition branches.
	 */
	private boolean startParsing=false;
	/**
	 * Names the next text characters should read, or is empty. Each branch that consumes a value
	 * resets it to empty, so only the first text chunk after the matching tag is used.
	 */
	private String element="";
	/**
	 * Forecast row label chosen from the last hrType header cell; it decides which weather column
	 * the next value cells fill.
	 */
	private String last="";
	// Per day part: [index, temp, wind speed, wind vertical, humidity, cloud, precip chance, precip type, wind horizontal]
	private int[][] weather=new int[4][11];
	private String str="";
	/**
	 * Column slot in weather for the next value cell. A row header sets it to 0, and a "Temp."
	 * cell sets it to -1 so that the increment after it lands on 0.
	 */
	private int cnt=-1;
	
 	private ContentValues cv;
	/**
	 * Collects the current-condition values from several separate text events; it is written once,
	 * in endDocument.
	 */
	private ContentValues cv_search;
	/**
	 * Set only when METAR text is found, so a page without it writes no current-condition row.
	 */
	private boolean today=false;
	/**
	 * Number of completed writeDBWeather calls; on the eleventh call it stops the last day-part
	 * row from being written.
	 */
	private int dayCount=0;
	
	/**
	 * The source and city ids go into every row and into the where clause of the status updates.
	 */
	WeatherWeatherundergroundHandler(Context cont, int src, int cityId){
		super();
		this.context=cont;
		this.source=src;
		this.city=cityId;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Made fresh at each document start, so values from an earlier parse with this handler are
		// not carried over.
		cv_search = new ContentValues();
	}
	

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		
		// The current-condition row is sent with day_part 100, as set in the METAR branch.
		if(today==true){
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/tryUpdateWeather"),cv_search, null, null);
		}
		
		// The status is set to 1 for this source and city whether or not current conditions were
		// found.
		cv=new ContentValues();
		cv.put("update_status", 1);
		context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather/status"), cv, "source_id = ? AND city_id = ?", new String[]{""+source,""+city});	
		
		setSuccessUpdate();
	}
	
	private void setSuccessUpdate() {
		SharedPreferences mSettings;
		SharedPreferences.Editor ed;
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		ed=mSettings.edit();
		ed.putBoolean("succeessUpdate", true);
		// commit writes the flag synchronously before endDocument returns.
		ed.commit();
	}



	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		try {
			super.startElement(uri, localName, qName, attributes);
			
		
			// These multi-step states are checked before the tag tests below, so the span or div
			// that sets a Start state is not itself read as the value tag; the value tag must come
			// later.
			if(element.equals("todayWeatherStartPress")){
				if(localName.equals("b")){
					element="todayWeatherPress";
				}
			}else if(element.equals("todayWeatherStartTemp")){
				// The tag must be a span whose first attribute is class and whose class value is
				// b.
				if(localName.equalsIgnoreCase("span")&&attributes.getLocalName(0).equalsIgnoreCase("class")){
					if(attributes.getValue("class").equalsIgnoreCase("b")){
						element="todayWeatherTemp";	
					}
				}
			}else if(element.equals("todayWeatherStartHum")){
				// Only the element directly after the humidity span may hold the value; any other
				// tag drops the state.
				if(localName.equalsIgnoreCase("nobr")){
					element="todayWeatherHum";
				}else{
					element="";
				}
			}
			
			// A div is told apart by its first attribute: the id values forecast, curCond and
			// tempActual, or the class value dataCol5.
			if(localName.equalsIgnoreCase("div")){
				if(attributes.getLength()>0){
					if(attributes.getLocalName(0).equalsIgnoreCase("id")){
						if(attributes.getValue("id").equalsIgnoreCase("forecast")){
							startParsing=true;
						}else if (attributes.getValue("id").equalsIgnoreCase("curCond")) {
							element="todayWeatherRS";
						}else if(attributes.getValue("id").equalsIgnoreCase("tempActual")){
							element="todayWeatherStartTemp";
						}
					}else if(attributes.getLocalName(0).equalsIgnoreCase("class")){
						if(attributes.getValue("class").equalsIgnoreCase("dataCol5")){
							element="todayWeather";
						}
					}
				}
			}else if(localName.equalsIgnoreCase("span")){
				// The pressure and humidity spans are recognised by position: there must be more
				// than six attributes, id must be the second attribute, and the fourth attribute's
				// value must be humidity.
				if(attributes.getLength()>6){
					if(attributes.getLocalName(1).equalsIgnoreCase("id")){
						if(attributes.getValue("id").equalsIgnoreCase("rapidpress")){
							element="todayWeatherStartPress";
						}
					}
					if(attributes.getValue(3).equalsIgnoreCase("humidity")){
						element="todayWeatherStartHum";
					}
				}
			}
			
			if(startParsing){
					if(localName.equalsIgnoreCase("div")){
						if(attributes.getLength()>0){
							if(attributes.getLocalName(0).equalsIgnoreCase("class")){
								if(attributes.getValue("class").equalsIgnoreCase("fctDayDate")){
									element="date";								
								}else if(attributes.getValue("class").equalsIgnoreCase("p10 clearItem")){
									startParsing=false;
								}
							}							
							if(attributes.getLength()>1){
								// For an id like "fct_day_3", substring(8) drops the
								// eight-character prefix and yields 3, so calendar gets day of
								// year 4 of the current year. writeDBWeather takes its dates from
								// this calendar.
								if(attributes.getLocalName(1).equalsIgnoreCase("id")&&attributes.getValue("id").contains("fct_day_")){									
									str=attributes.getValue("id");
									calendar=Calendar.getInstance();
									calendar.set(Calendar.DAY_OF_YEAR, (Integer.parseInt(str.substring(8, str.length()))+1));
								}
							}							
						}
					}else if(localName.equalsIgnoreCase("td")){
						if(attributes.getLength()>0){
							// The constant goes first because getValue returns null when the
							// attribute is absent, and equalsIgnoreCase(null) returns false
							// instead of throwing.
							if("hrType".equalsIgnoreCase(attributes.getValue("class"))){
								element="findElement"; 
							}						
						}
					}else if(localName.equalsIgnoreCase("span")){
						if(attributes.getLength()>0){
							if("b".equalsIgnoreCase(attributes.getValue("class"))){
								element="findValue"; 
							}						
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
			// Only a closing span clears the state, so a state set by a span lasts only until the
			// next span end.
			if(localName.equalsIgnoreCase("span")){
				element="";
			}
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
 	
	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			super.characters(ch, start, length);
			
			if (startParsing) {
				str = new String(ch, start, length);
				// A header cell picks the row label and resets the slot to 0. A Sunrise header
				// ends the rows of one day and flushes them.
				if (element.equalsIgnoreCase("findElement")) {
					if (str.equalsIgnoreCase("Wind")) {
						last = "wind";
					} else if (str.equalsIgnoreCase("Humidity")) {
						last = "hum";
					} else if (str.equalsIgnoreCase("Cloud Cover")) {
						last = "weather";
					} else if (str.equalsIgnoreCase("Conditions")) {
						last = "weather3";
					} else if (str.equalsIgnoreCase("Chance of Precip.")) {
						last = "weather2";
					}else if(str.contains("Sunrise")){
						last="";
						writeDBWeather();						
					}
					cnt = 0;
				} else if (element.equalsIgnoreCase("findValue")) {

					// A value cell fills column cnt of the current label's field, and then cnt
					// advances.
					if (last.equalsIgnoreCase("temp")) {
						weather[cnt][1] = Integer.parseInt(str);
						weather[cnt][0] = cnt;
					} else if (last.equalsIgnoreCase("wind")) {
						if (str.substring(str.indexOf(" ") + 1, str.length())
								.equalsIgnoreCase("km/h")) {
							// For text like "12 km/h", the number before the space becomes the
							// speed.
							weather[cnt][2] = Integer.parseInt(str.substring(0,
									str.indexOf(" ")));
							
						} else {
							// Direction belongs to the previous value slot
							cnt = cnt - 1;
							// Vertical is +10 for north and -10 for south, and horizontal is +10
							// for east and -10 for west. Full words and doubled letters are tested
							// first, so "NNE" counts as north and "ENE" as east, and plain "NE"
							// reaches its own branch further down.
							if (str.contains("North") || str.contains("NN")) {
								weather[cnt][3] = 10;
								weather[cnt][8] = 0;
							} else if (str.contains("East") || str.contains("EN") || str.contains("ES") ) {
								weather[cnt][3] = 0;
								weather[cnt][8] = 10;
							} else if ( str.contains("South") || str.contains("SS")) {
								weather[cnt][3] = -10;
								weather[cnt][8] = 0;
							} else if (str.contains("West") || str.contains("WN") || str.contains("WS")) {
								weather[cnt][3] = 0;
								weather[cnt][8] = -10;
							} else if (str.contains("NE")) {
								weather[cnt][3] = 10;
								weather[cnt][8] = 10;
							} else if (str.contains("NW")) {
								weather[cnt][3] = 10;
								weather[cnt][8] = -10;
							} else if (str.contains("SE")) {
								weather[cnt][3] = -10;
								weather[cnt][8] = 10;
							} else if (str.contains("SW")) {
								weather[cnt][3] = -10;
								weather[cnt][8] = -10;
							}
						}
					} else if (last.equalsIgnoreCase("hum")) {						
						weather[cnt][4] = Integer.parseInt(str);
					} else if (last.equalsIgnoreCase("weather")) {
						// Cloud percent maps to 0 to 4 in 20-point steps, for example 45 gives 2.
						// Text that is not a number is caught here and leaves the slot unchanged.
						try{
						int x;
						x = Integer.parseInt(str);
						if (x < 20) {
							weather[cnt][5] = 0;
						} else if (x < 40) {
							weather[cnt][5] = 1;
						} else if (x < 60) {
							weather[cnt][5] = 2;
						} else if (x < 80) {
							weather[cnt][5] = 3;
						} else {
							weather[cnt][5] = 4;
						}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					} else if (last.equalsIgnoreCase("weather2")) {
						// Precipitation chance maps to 0 to 4 with cut points 19, 41, 61 and 79,
						// for example 40 gives 1 and 79 gives 4. There is no local catch, so a
						// NumberFormatException leaves characters.
						int x = 0;
						x = Integer.parseInt(str);
						if (x < 19) {
							weather[cnt][6] = 0;
						} else if (x < 41) {
							weather[cnt][6] = 1;
						} else if (x < 61) {
							weather[cnt][6] = 2;
						} else if (x < 79) {
							weather[cnt][6] = 3;
						} else {
							weather[cnt][6] = 4;
						}
					} else if (last.equalsIgnoreCase("weather3")) {
						// The tests run in order, so "Rain and Snow" gives type 1.
						if (str.contains("Rain") || str.contains("rain")) {
							weather[cnt][7] = 1;
						} else if (str.contains("Snow") || str.contains("snow")) {
							weather[cnt][7] = 2;
						} else if (str.contains("Storm") || str.contains("storm")) {
							weather[cnt][7] = 3;
						}
					}

					// Checked after the label dispatch, so the "Temp." cell itself stores nothing
					// and the temperatures that follow fill slots 0 upward.
					if (str.equalsIgnoreCase("Temp.")) {
						cnt = -1;
						last = "temp";
					}

					cnt++;
					element="";
				}

			}else if(element.equals("todayWeather")){
				str=new String(ch, start, length);
				int cloud=0;
				// Tokens are split on spaces; token 2 is the day-hour-minute group and token 3 is
				// the wind group. Every token is also scanned for cloud-cover codes.
				if(str.contains("METAR")){
					today=true;
					String[] sp=str.split(" ");
					for(int x=0;x<sp.length;x++){
						switch (x) {
						case 2:
							calendar=Calendar.getInstance();
							// For "151230Z": day 15, hour 12 plus getTimeZone() plus 4, and minute
							// 30. With an offset of 3 the hour is 19; lenient Calendar rolls hours
							// of 24 or more into the next day.
							calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sp[x].substring(0, 2)));
							calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sp[x].substring(2, 4))+getTimeZone()+4);
							calendar.set(Calendar.MINUTE, Integer.parseInt(sp[x].substring(4, 6)));
							ContentValues cr=new ContentValues();
							SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							cr.put("update_time", sd.format(new Date(calendar.getTimeInMillis())));
							context.getContentResolver().update(Uri.parse(context.getString(R.string.myUri)+"updateWeather/status"), cr, "source_id = ? AND city_id = ?", new String[]{""+source,""+city});							
							
							// The current-condition row always takes today's date, whatever day
							// the METAR group gives.
							cv_search.put("date", sdf.format(new Date()));
							cv_search.put("day_part", 100);
							cv_search.put("source", source);
							cv_search.put("city_id", city);
							
							
							break;
						case 3:							
							// For "27015KT": direction 270 falls in the 247 to 292 band, so
							// horizontal is -10 and vertical is 0. Characters 3 to 5, "15", give
							// the speed. A VRB group skips the direction and still reads its
							// speed.
							if(!sp[x].contains("VRB")){
								int data=Integer.parseInt(sp[x].substring(0,3));
								if(data>0&&data<=22){
									cv_search.put("wind_direction_vertical", 10);
									cv_search.put("wind_direction_horizontal",0);
								}else if(data>22&&data<=67){
									cv_search.put("wind_direction_vertical", 10);
									cv_search.put("wind_direction_horizontal",10);
								}else if(data>67&&data<=112){
									cv_search.put("wind_direction_horizontal", 10);
									cv_search.put("wind_direction_vertical",0);
								}else if(data>112&&data<=157){
									cv_search.put("wind_direction_vertical", -10);
									cv_search.put("wind_direction_horizontal",10);
								}else if(data>17&&data<=202){
									cv_search.put("wind_direction_vertical", -10);
									cv_search.put("wind_direction_horizontal",0);
								}else if(data>202&&data<=247){
									cv_search.put("wind_direction_vertical", -10);
									cv_search.put("wind_direction_horizontal",-10);
								}else if(data>247&&data<=292){
									cv_search.put("wind_direction_horizontal", -10);
									cv_search.put("wind_direction_vertical",0);
								}else if(data>292&&data<337){
									cv_search.put("wind_direction_vertical", 10);
									cv_search.put("wind_direction_horizontal",-10);
								}else if(data>337&&data<=360){
									cv_search.put("wind_direction_horizontal", 0);
									cv_search.put("wind_direction_vertical",10);
								}	
							}
							cv_search.put("wind_speed", Integer.parseInt(sp[x].substring(3,5)));							
							break;
						default:
							break;
						}	
						// OVC always sets 4, and the other codes only raise the level, so "FEW020
						// BKN040" gives 3.
						if(sp[x].contains("OVC")){
							cloud=4;
						}else if(sp[x].contains("BKN")){
							if(cloud<3){cloud=3;} 
						}else if(sp[x].contains("SCT")){
							if(cloud<2){cloud=2;} 
						}else if(sp[x].contains("FEW")){
							if(cloud<1){cloud=1;} 
						}						
					}					
					cv_search.put("weather_cloud", cloud);					
				}
				element="";
			}else if(element.equals("todayWeatherRS")){				
				str=new String(ch, start, length);
				str=str.toLowerCase();
				// Light gives 1, heavy gives 4, and any other intensity gives 2, and the other
				// precipitation type is zeroed. Text that mentions neither rain, snow nor clear
				// leaves both unset.
				if(str.contains("rain")){
					if(str.contains("light")){
						cv_search.put("weather_rain", 1);
					}else if(str.contains("heavy")){
						cv_search.put("weather_rain", 4);
					}else{
						cv_search.put("weather_rain", 2);
					}					
					cv_search.put("weather_snow", 0);
				}else if(str.contains("snow")){
					if(str.contains("light")){
						cv_search.put("weather_snow", 1);
					}else if(str.contains("heavy")){
						cv_search.put("weather_snow", 4);
					}else{
						cv_search.put("weather_snow", 2);
					}	
					cv_search.put("weather_rain", 0);
				}else if(str.contains("clear")){
					cv_search.put("weather_snow", 0);
					cv_search.put("weather_rain", 0);
				}
				element="";
			}else if(element.equals("todayWeatherPress")){
				str=new String(ch, start, length);
				// hPa to mmHg
				cv_search.put("pressure", (int)((Integer.parseInt(str))/1.333));
				element="";
			}else if(element.equals("todayWeatherTemp")){
				str=new String(ch, start, length);
				// The reading is truncated toward zero, so "-3.7" gives -3; it is stored as both
				// min and max.
				int temp=(int)(Float.parseFloat(str));
				cv_search.put("temp_min", temp);
				cv_search.put("temp_max", temp);				
				element="";
			}else if(element.equals("todayWeatherHum")){
				str=new String(ch, start, length);
				cv_search.put("humidity", Integer.parseInt(str));
				element="";
			}
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	private void writeDBWeather(){
		
		cv=new ContentValues();
		
		// Slots 0 to 2 become day parts 2 to 4 on calendar's date. Slot 3 first moves calendar
		// ahead one day and becomes day part 1 of that date.
		for(int x=0;x<weather.length;x++){
			cv=new ContentValues();
			
			cv.put("source", source);
			if(x==3){
				calendar.set(Calendar.DAY_OF_YEAR,(calendar.get(Calendar.DAY_OF_YEAR)+1));
				cv.put("day_part",1);
			}else{
				cv.put("day_part",x+2);
			}
			cv.put("date",sdf.format(new Date(calendar.getTimeInMillis())));
			cv.put("weather_cloud", weather[x][5]);
			// The type in column 7 decides where the precipitation level goes: rain (1) and storm
			// (3) put it in weather_rain, with storm also setting weather_lighting, snow (2) puts
			// it in weather_snow, and no type zeroes both.
			if(weather[x][7]==1){
				cv.put("weather_rain", weather[x][6]);
				cv.put("weather_snow", 0);
				cv.put("weather_lighting", 0);
				cv.put("weather_hail", 0);
			}else if(weather[x][7]==2){
				cv.put("weather_rain", 0);
				cv.put("weather_snow", weather[x][6]);
				cv.put("weather_lighting", 0);
				cv.put("weather_hail", 0);				
			}else if(weather[x][7]==3){
				cv.put("weather_rain", weather[x][6]);
				cv.put("weather_snow", 0);
				cv.put("weather_lighting", 1);
				cv.put("weather_hail", 0);
			}else{
				cv.put("weather_rain", 0);
				cv.put("weather_snow", 0);
				cv.put("weather_lighting", 0);
				cv.put("weather_hail", 0);
			}
			
			cv.put("temp_min", weather[x][1]);
			cv.put("temp_max", weather[x][1]);
			cv.put("wind_direction_vertical", weather[x][3]);
			cv.put("wind_direction_horizontal", weather[x][8]);
			// The speed is scaled by 2.8 and truncated, so 10 is stored as 28.
			cv.put("wind_speed", (int)(weather[x][2]*2.8));
			cv.put("humidity", weather[x][4]);
			cv.put("city_id", city);
			// The slot-3 row is skipped only when dayCount is 10, which is the eleventh flush.
			if(x!=3||dayCount!=10){
				context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/tryUpdateWeather"),cv, null, null);
			}
		}
		// The array is cleared so that fields not seen for the next day are written as 0 instead
		// of the previous day's values.
		weather=new int[4][11];
		dayCount++;
	}
	
	// Hour offset of the city's region, used to shift the METAR observation time
	private int getTimeZone(){
		// Region 11 is resolved by city: the cities in zone7Cities give 7, those in zone8Cities
		// give 8, and any other city gives 6. Other regions are looked up in the first row of
		// regionTable and return the value at the same index in the second row, so both rows must
		// stay paired. A missing city row or an unlisted region gives 0.
		int i=0;
		int[] zone7Cities={208,441,638,643,1614,1758,2615,2630};
		int[] zone8Cities={226,814,2291,2345,2765,2777};
		int[][] regionTable={
				{
					22,	48,	7,	51,	29,	63,	24,	71,	53,	39,	34,	9,	76,	32,	56,	55,	57,	43,	49,	38,
					52,	70,	6,	2,	72,	66,	61,	78,	46,	42,	41,	69,	45,	67,	54,	17,	4,	65,	60,	27,	13,
					74,	15,	1,	5,	50,	12,	80,	47,	62,	75,	82,	77,	44,	19,	14,	18,	0,	16,	64,	30,	25,
					26,	20,	73,	23,	81,	37,	28,	31,	3,	58,	79,	59,	35,	33,	10,	8,	21,	36,	40,	68
				},
				{
					3,	6,	0,	0,	0,	0,	0,	0,	0,	0,	7,	6,	0,	5,	0,	-1,	0,	8,	0,	3,	0,	0,	0,	4,	2,
					0,	0,	0,	8,	0,	0,	0,	0,	0,	3,	3,	2,	0,	0,	2,	7,	0,	0,	3,	2,	5,	0,	0,	0,	0,
					0,	0,	0,	0,	0,	0,	4,	4,	0,	0,	0,	0,	7,	2,	0,	0,	0,	0,	3,	0,	2,	0,	0,	0,	7,
					2,	2,	0,	0,	8,	2,	0
				}
		};
		String[] sel=new String[]{""+city};
		// Reads the city's region_id from the first row found for this _id; the result is added to
		// the METAR hour.
		Cursor cr=context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"),null,"_id = ?" , sel, null);
		if(cr!=null){
			if(cr.moveToFirst()){
				int region=cr.getInt(cr.getColumnIndex("region_id"));
				// Closed before the switch because each case returns directly.
				cr.close();
				switch (region) {
				case 11:
					for(i=0;i<zone7Cities.length;i++){
						if(city==zone7Cities[i]){
							return 7;
						}
					}					
					for(i=0;i<zone8Cities.length;i++){
						if(city==zone8Cities[i]){
							return 8;
						}
					}
					return 6;
				default:
					for(i=0;i<regionTable[0].length;i++){
						if (region==regionTable[0][i]) {
							return regionTable[1][i];
						}
					}
					break;
				}				
			}
			else {
				cr.close();
				return 0;
			}
		} else {
			return 0;				
		}
		return 0;
	}
}
