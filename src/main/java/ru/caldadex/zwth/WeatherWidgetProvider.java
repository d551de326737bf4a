/*
 * Keeps the app's record of placed home-screen widgets in step with the system and redraws widgets
 * with a placeholder view. onReceive must run first: it stores the context, widget type and class,
 * maps the broadcast action to an action string, decides whether to use the JSON record in
 * preferences or the content provider, and loads the current widget ids from AppWidgetManager.
 * widgetAction then acts on those fields, adding, deleting or redrawing through the helpers below.
 */
package ru.caldadex.zwth;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherWidgetProvider extends AppWidgetProvider {
	int[] appWidgetIds;
	AppWidgetManager appWidgetManager;
	SharedPreferences sp;
	private int widgetType;
	Context context;
	private Class widgetClass;
	/**
	 * True when the installed version name differs from the one stored under "currentVersion", so
	 * widget ids go into the "jsonWidget" preference instead of the provider.
	 */
	boolean json=false;
	/**
	 * Stays empty for unmatched broadcasts, so widgetAction then does nothing.
	 */
	String action="";
	public void onReceive(Context context, Intent intent,int widgetType,Class widgetClass) {
		super.onReceive(context, intent);
		this.context=context;
		this.widgetType=widgetType;
		this.widgetClass=widgetClass;
		sp=PreferenceManager.getDefaultSharedPreferences(context);
		String currentVersion="";
		
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    currentVersion  = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		String localVersion=sp.getString("currentVersion", "none");
		// If the package lookup fails, currentVersion stays "" and never equals a stored value, so
		// JSON mode is chosen.
		json=!currentVersion.equals(localVersion);
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			action="addAndUpdate";
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
        	action="delete";
        }else if(intent.getAction().equalsIgnoreCase("ru.caldadex.zwth.WEATHER_UPDATE")){
        	// A WEATHER_UPDATE broadcast without a true "finish" extra leaves action unchanged.
        	if(intent.getBooleanExtra("finish", false)){
        	action="update";
        	}
        }else if(intent.getAction().equalsIgnoreCase("ru.caldadex.zwth.WEATHER_WIDGET_UPDATE")){
        	action="update";
        }
		// Loads appWidgetIds, which every helper reads, so it must come after widgetClass is set.
		getSystemWidgetInfo();
		
	}
	
	/**
	 * Relies on the fields set by onReceive; "addAndUpdate" both records the ids and, in JSON
	 * mode, redraws.
	 */
	void widgetAction(){
		if(action.equals("delete")){
			if(json){
				addDeleteJsonWidget();
			}else{
				deleteWidget();
			}

		}else if(action.equals("addAndUpdate")){
			
			if(json){
				addDeleteJsonWidget();
			}else{
				addWidget();
			}
		}
		if(action.equals("addAndUpdate") || action.equals("update")){
			if(json) updateJsonWidgets();
		}
	}
	/**
	 * Removes provider rows of this widget type whose widget_id the system no longer reports; with
	 * rows 5 and 7 and system ids [7], row 5 is deleted.
	 */
	void deleteWidget(){
		Cursor cursor=context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"),
	            null,
	            "widget_type = ?", new String[]{""+widgetType},
	            null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				
				do{
					boolean delete=true;
					for(int w:appWidgetIds){
						if(cursor.getInt(cursor.getColumnIndex("widget_id"))==w){
							delete=false;
						}
					}
					if(delete){
						int dbdelete=cursor.getInt(cursor.getColumnIndex("widget_id"));
						context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"),
								"widget_id = ?",new String[]{""+dbdelete});
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
	}
		/**
		 * Replaces the whole id list for this type rather than adding or removing one id, so the
		 * same call serves both actions; with ids [3,4] and type 1 the stored object gains
		 * "widget1":[3,4].
		 */
		void addDeleteJsonWidget(){
			String jsonWidget=sp.getString("jsonWidget", "{}");
			
			try {
				JSONArray array=new JSONArray();
				for(int w:appWidgetIds){
					array.put(w);
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("jsonWidget", new JSONObject(jsonWidget).put("widget"+widgetType, array).toString());
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		/**
		 * Inserts at most one row, for the last id in the array, and only when the provider holds
		 * fewer rows than the system has ids; with one row and ids [3,8], id 8 is inserted.
		 */
		void addWidget(){
			Cursor cursor=context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"),
		            null,
		            "widget_type = ?", new String[]{""+widgetType},
		            null);
			if(cursor.getCount()<appWidgetIds.length){
				ContentValues cv=new ContentValues();
				cv.put("widget_type", widgetType);
				cv.put("widget_id", appWidgetIds[(appWidgetIds.length)-1]);
				context.getContentResolver().insert(Uri.parse("content://ru.caldadex.zwth.weather/simpleWidgetQuery"), cv);
			}
			cursor.close();		
		}
	private void getSystemWidgetInfo(){
		ComponentName thisWidget = new ComponentName(context, widgetClass);
		appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetIds= appWidgetManager.getAppWidgetIds(thisWidget);
	}
	/**
	 * Does nothing when no JSON record exists; a missing key for this type throws and is only
	 * printed.
	 */
	private void updateJsonWidgets(){
		String jsonWidget=sp.getString("jsonWidget", null);
		RemoteViews views;
		if(jsonWidget!=null){
			try {
				JSONArray array=new JSONObject(jsonWidget).getJSONArray("widget"+widgetType);
				for(int i=0;i<array.length();i++){
					views=emptyViewForUpdate(array.getInt(i),1);
					appWidgetManager.updateAppWidget(array.getInt(i), views);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			
		}
		
	}
	/**
	 * Sends the tap to the main start screen when the status query returns no rows, otherwise to
	 * the city picker for widgets.
	 */
	RemoteViews emptyView(int widget_id){
		RemoteViews views= new RemoteViews(context.getPackageName(), R.layout.empty_widget);
		views.setTextViewText(R.id.tvEWAdd, context.getString(R.string.widget_add_city));
		
		Cursor cursor=context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"),
	            null,
	            null, null,
	            null);
		
		Intent intent;
		if(cursor.getCount()==0){
			intent = new Intent(context,ZWthActivity.class);
			intent.setAction("ru.caldadex.zwth.start");
			
		}else{
			
			intent = new Intent(context,WidgetCityPreferences.class);
			intent.setAction("ru.caldadex.zwth.addCityWidget");
		}
		
		cursor.close();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Using the widget id as request code gives each widget its own PendingIntent, and
	    // FLAG_CANCEL_CURRENT replaces any earlier one for that id.
	    PendingIntent pendingIntent = PendingIntent.
	      getActivity(context, widget_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    views.setOnClickPendingIntent(R.id.rlEWAdd, pendingIntent);
	    
		return views;
	}
	RemoteViews emptyViewForUpdate(int widget_id,int updateType){
		RemoteViews views= new RemoteViews(context.getPackageName(), R.layout.empty_widget);
		// The "update long ago" text is set unless "firstStart" is still true and no version is
		// stored; in that case the layout's own text stays.
		if(!sp.getBoolean("firstStart", true) || !sp.getString("currentVersion", "none").equals("none")){
			views.setTextViewText(R.id.tvEWAdd, context.getString(R.string.update_long_ago));
		}
		Intent intent = new Intent(context,ZWthActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("ru.caldadex.zwth.start");
	    PendingIntent pendingIntent = PendingIntent.
	      getActivity(context, widget_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    views.setOnClickPendingIntent(R.id.rlEWAdd, pendingIntent);
		return views;
	}
}
