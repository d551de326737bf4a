/*
 * Lets the user choose, for each home-screen widget listed by the app's content provider, which
 * city it shows. A cursor from the simpleWidgetQuery URI supplies one list row per widget. Every
 * row's spinner shares one city adapter built on the cities list, which fillCities rebuilds from
 * the fillCities URI with a blank entry of id -1 at index 0. Picking an entry writes the city id,
 * or null for the blank entry, back to that widget's row and broadcasts a widget update. onResume
 * re-queries both sources, so changes made elsewhere show up on return.
 */
package ru.caldadex.zwth;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class WidgetCityPreferences extends Activity {
	private CityAdapter ca;
	private WidgetCityAdapter wca;
	private Context context;
	/**
	 * Shared by both adapters: spinner positions index straight into this list, and position 0 is
	 * the placeholder that fillCities adds.
	 */
	private ArrayList<Cities> cities = new ArrayList<Cities>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTitle(R.string.widgets);
        setContentView(R.layout.widget_city_preferences);
        
        // Must be filled before rows bind, because bindView turns a stored city id into a position
        // in this list.
        fillCities();

        wca = new WidgetCityAdapter(this, context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"), null, null, null, null), false);
        ((ListView)findViewById(R.id.lvWCPWidgetCity)).setAdapter(wca);
        // Rows are bound during layout, after onCreate returns, so ca is set by the time bindView
        // gives it to a spinner.
        ca = new CityAdapter(this);

        // The empty label is set only here, from the first cursor's count; refreshWidgets does not
        // change it.
        if (wca.getCount() == 0) {
        	((TextView)findViewById(R.id.tvWCPEmpty)).setVisibility(View.VISIBLE);
        } else {
        	((TextView)findViewById(R.id.tvWCPEmpty)).setVisibility(View.GONE);
        }
	}	
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on a fresh start both queries run twice.
		refreshWidgets();
		fillCities();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	private void refreshWidgets() {
		// changeCursor closes the cursor it replaces, so each refresh does not leave the previous
		// query open.
		wca.changeCursor(context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"), null, null, null, null));
		wca.notifyDataSetChanged();
	}
	/**
	 * Clears and refills the same list object, so CityAdapter sees the new contents. Index 0 is
	 * the placeholder, so a city's spinner position is its cursor row plus one; for example, the
	 * third row lands at position 3.
	 */
	private void fillCities() {
		cities.clear();
		Cities c = new Cities();
		c.id = -1;
		c.name = "";
		cities.add(c);
		Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/fillCities"), null, null, null, null);
		// A null or empty cursor leaves only the placeholder in the list.
		if (cr !=null && cr.moveToFirst()) {
			do {				
				Cities city = new Cities();				
				city.id = cr.getInt(cr.getColumnIndex("_id"));
				city.name = cr.getString(cr.getColumnIndex("city"));	
				cities.add(city);				
			} while(cr.moveToNext());
		}
		if (cr != null) {
			cr.close();
		}
	}
	
	private class WidgetCityAdapter extends CursorAdapter {

		public WidgetCityAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.widget_city_preferences_item, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((ImageView)view.findViewById(R.id.ivWCPIWidgetName)).setImageDrawable(getWidgetImage(context, cursor.getInt(cursor.getColumnIndex("widget_type"))));
			Spinner spinner = ((Spinner)view.findViewById(R.id.sWCPICityName));
			// All spinners share one adapter, so they all list the same cities.
			spinner.setAdapter(ca);			
			// The cursor moves on to other rows, so the widget id is kept on the spinner itself
			// for the listener to read later.
			spinner.setTag(cursor.getInt(cursor.getColumnIndex("widget_id")));
			// A null city_id means no city has been chosen yet, which the placeholder at position
			// 0 stands for.
			if(!cursor.isNull(cursor.getColumnIndex("city_id"))){
				spinner.setSelection(getSpinnerPosition(cursor.getInt(cursor.getColumnIndex("city_id"))));		
			} else {
				spinner.setSelection(0);
			}
			// A new listener replaces any left on a reused row view, and it reads the widget id
			// from the tag set above.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {					
					// The position indexes cities; the placeholder's id -1 becomes a null city_id
					// in addCity.
					addCity(cities.get(position).id,(Integer) parent.getTag());					
					Intent intent = new Intent("ru.caldadex.zwth.WEATHER_WIDGET_UPDATE");
					sendBroadcast(intent);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {							
				}
			});			
		}		
		/**
		 * Updates only the row whose widget_id matches; the id is passed as a string selection
		 * argument.
		 */
		private void addCity(int city_id, int widget_id) {
			ContentValues cv = new ContentValues();
			if (city_id == -1) {
				cv.putNull("city_id");
			} else {
				cv.put("city_id", city_id);
			}
			context.getContentResolver().update(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"), cv, "widget_id = ?", new String[] { "" + widget_id });			
		}		
		/**
		 * Maps widget type codes 1 to 3 to preview images; for example, type 2 gives the large
		 * preview.
		 */
		private Drawable getWidgetImage(Context context, int type) {
			int t = 0;
			switch(type) {
			case 1: t = R.drawable.widget_preview_medium; break;
			case 2: t = R.drawable.widget_preview_large; break;
			case 3: t = R.drawable.widget_preview_small; break;
			}			
			return context.getResources().getDrawable(t);
		}
		/**
		 * Scans the whole list and returns the last index holding the id, or -1 if none does; for
		 * example, with ids [-1, 7, 12], id 12 gives 2.
		 */
		private int getSpinnerPosition(int id) {
			int position = -1;
			for (int i = 0; i < cities.size(); i++) {
				if (cities.get(i).id == id) {
					position = i;
				}
			}
			return position;
		}
	}
	
	/**
	 * getItemId returns the position, not the city id, so callers read the id from cities by
	 * position.
	 */
	private class CityAdapter extends BaseAdapter {		
		LayoutInflater inflater;
	
		CityAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			
		}		
		@Override
		public int getCount() {
			return cities.size();
		}		
        @Override  
        public Object getItem(int position) {
            return cities.get(position);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
        	// BaseAdapter builds drop-down rows through getView, and this then colours their text
        	// black.
        	View view = super.getDropDownView(position, convertView, parent);
        	((TextView)view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);        	
        	return view;
        }
		@Override
		public long getItemId(int position) {	
			return position;
		}		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);			
			} 			
			((TextView)view.findViewById(android.R.id.text1)).setPadding(0,10,0,10);
			((TextView)view.findViewById(android.R.id.text1)).setText(cities.get(position).name);										
			// The placeholder's text is empty, so the hint is what the user sees for it.
			if (position == 0) {
				((TextView)view.findViewById(android.R.id.text1)).setHint(R.string.select_city_hint);							
			}						
			return view;
		}
	}
	
	/**
	 * id -1 marks the placeholder entry.
	 */
	private class Cities {
		int id;
		String name;
	}
}
