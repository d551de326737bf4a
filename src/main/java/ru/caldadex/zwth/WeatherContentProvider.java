package ru.caldadex.zwth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The return values carry little: delete always returns 0, insert always returns null, and update
 * returns a row count only for simpleStatusQuery and tryUpdateWeather, and 0 otherwise.
 */
public class WeatherContentProvider extends ContentProvider {
    /**
     * Filled once in the static block. A URI with an unregistered path matches NO_MATCH, which no
     * switch handles, so the call runs nothing and returns that method's default result.
     */
    private static final UriMatcher matcher;

    private static final String AUTHORITY = "ru.caldadex.zwth.weather";

    /**
     * The switches compare only against these constants, so the values need only be distinct. One
     * code can serve several methods with different effects: simpleWidgetQuery reads, inserts,
     * updates or deletes widget rows depending on which method receives the URI, and addCity reads
     * status in query but adds a city in update.
     */
    private static final int updateWeather = 0;
    private static final int insertWeather = 1;
    private static final int countDayWeather = 2;
    private static final int countWeatherColor = 3;
    private static final int doInBackground0 = 110;
    private static final int doInBackground1 = 111;
    private static final int doInBackground2 = 112;
    private static final int updateAveragesTime0 = 120;
    private static final int updateAveragesTime1 = 121;
    private static final int updateAveragesTime2 = 122;
    private static final int deleteCityWeather0 = 130;
    private static final int deleteCityWeather1 = 131;
    private static final int deleteCityWeather2 = 132;
    private static final int clearStatusTime = 139;
    private static final int clearStatusTime0 = 140;
    private static final int clearStatusTime1 = 141;
    private static final int clearStatusTime2 = 142;
    private static final int copyWeatherTempWeather0 = 170;
    private static final int copyWeatherTempWeather1 = 171;
    private static final int copyWeatherTempWeather2 = 172;
    private static final int refreshAdapter1 = 151;
    private static final int positionUp = 161;
    private static final int positionDown = 162;
    private static final int setLastUpdateTime = 5;
    private static final int setAvergesTime = 6;
    private static final int replaceWeather = 7;
    private static final int deleteOldTodayTempWeather = 8;
    private static final int deleteTempWeather = 9;
    private static final int simpleQuery = 10;
    private static final int sourceProgress = 11;
    private static final int sourceNullGroup = 12;
    private static final int source100 = 13;
    private static final int simpleStatusQuery = 14;
    private static final int getCitiesInfo = 15;
    private static final int addCityList = 16;
    private static final int addCity = 17;
    private static final int deleteCity = 18;
    private static final int simpleWidgetQuery = 19;
    private static final int simpleCityQuery = 20;
    private static final int fillCities = 21;
    private static final int zwthTabs = 22;
    private static final int tryUpdateWeather = 23;
    private static final int checkDatabase = 25;
    private static final int checkTimeZone = 26;
    private static final int cityAndRegionFromSource = 27;
    private static final int deleteUnavailableTodayWeather = 28;
    private static final int maxStatusId = 30;
    /**
     * Static, so every provider instance in the process and the helper methods below share one
     * handle. Only onCreate and the checkDatabase insert open it; every other case assumes one of
     * them has already run.
     */
    private static SQLiteDatabase db;
    private static DatabaseHelper dbHelper;

    /**
     * Column names joined into the SQL below; each must match a column created in
     * DatabaseHelper.onCreate. simpleQueryRowId names SQLite's implicit rowid, which exists in
     * temp_weather even though that table declares no key.
     */
    private static final String simpleQueryId = "_id";
    private static final String simpleQuerySource = "source";
    private static final String simpleQuerySourceId = "source_id";
    private static final String simpleQueryCityId = "city_id";
    private static final String simpleQueryUpdateStatus = "update_status";
    private static final String simpleQueryPath = "path";
    private static final String simpleQueryDate = "date";
    private static final String simpleQueryDayPart = "day_part";
    private static final String simpleQueryWeatherCloud = "weather_cloud";
    private static final String simpleQueryWeatherRain = "weather_rain";
    private static final String simpleQueryWeatherSnow = "weather_snow";
    private static final String simpleQueryWeatherLighting = "weather_lighting";
    private static final String simpleQueryWeatherHail = "weather_hail";
    private static final String simpleQueryTempMin = "temp_min";
    private static final String simpleQueryTempMax = "temp_max";
    private static final String simpleQueryWindDirVertical = "wind_direction_vertical";
    private static final String simpleQueryWindDirHorizontal = "wind_direction_horizontal";
    private static final String simpleQueryWindSpeed = "wind_speed";
    private static final String simpleQueryHumidity = "humidity";
    private static final String simpleQueryPressure = "pressure";
    private static final String simpleQueryName = "city";
    private static final String simpleQueryNameLower = "city_lower";
    private static final String simpleQueryUpdateTime = "update_time";
    private static final String simpleQueryRegion = "region";
    private static final String simpleQueryRegionId = "region_id";
    private static final String simpleQueryNumberOfSources = "number_of_sources";
    private static final String simpleQueryUsable = "usable";
    private static final String simpleQueryWidget = "widget_id";
    private static final String simpleQueryWidgetType = "widget_type";
    private static final String simpleQueryLastUpdate = "last_update";
    private static final String simpleQueryRowId = "ROWID";

    static {
        // The paths are single words except updateWeather/status and insertWeather/temp_weather.
        // The tryUpdateWeather case builds the insertWeather path from AUTHORITY and
        // DatabaseHelper.TEMP_WEATHER, so that path text and the table name have to stay equal.
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "doInBackground0", doInBackground0);
        matcher.addURI(AUTHORITY, "doInBackground1", doInBackground1);
        matcher.addURI(AUTHORITY, "doInBackground2", doInBackground2);
        matcher.addURI(AUTHORITY, "updateAveragesTime0", updateAveragesTime0);
        matcher.addURI(AUTHORITY, "updateAveragesTime1", updateAveragesTime1);
        matcher.addURI(AUTHORITY, "updateAveragesTime2", updateAveragesTime2);

        matcher.addURI(AUTHORITY, "updateWeather/status", updateWeather);
        matcher.addURI(AUTHORITY, "insertWeather/temp_weather", insertWeather);
        matcher.addURI(AUTHORITY, "countDayWeather", countDayWeather);
        matcher.addURI(AUTHORITY, "countWeatherColor", countWeatherColor);
        matcher.addURI(AUTHORITY, "deleteCityWeather0", deleteCityWeather0);
        matcher.addURI(AUTHORITY, "deleteCityWeather1", deleteCityWeather1);
        matcher.addURI(AUTHORITY, "deleteCityWeather2", deleteCityWeather2);
        matcher.addURI(AUTHORITY, "clearStatusTime", clearStatusTime);
        matcher.addURI(AUTHORITY, "clearStatusTime0", clearStatusTime0);
        matcher.addURI(AUTHORITY, "clearStatusTime1", clearStatusTime1);
        matcher.addURI(AUTHORITY, "clearStatusTime2", clearStatusTime2);

        matcher.addURI(AUTHORITY, "setLastUpdateTime", setLastUpdateTime);
        matcher.addURI(AUTHORITY, "setAvergesTime", setAvergesTime);
        matcher.addURI(AUTHORITY, "replaceWeather", replaceWeather);
        matcher.addURI(AUTHORITY, "deleteOldTodayTempWeather", deleteOldTodayTempWeather);
        matcher.addURI(AUTHORITY, "deleteTempWeather", deleteTempWeather);
        matcher.addURI(AUTHORITY, "simpleQuery", simpleQuery);
        matcher.addURI(AUTHORITY, "sourceProgress", sourceProgress);
        matcher.addURI(AUTHORITY, "sourceNullGroup", sourceNullGroup);
        matcher.addURI(AUTHORITY, "source100", source100);
        matcher.addURI(AUTHORITY, "simpleStatusQuery", simpleStatusQuery);
        matcher.addURI(AUTHORITY, "getCitiesInfo", getCitiesInfo);
        matcher.addURI(AUTHORITY, "addCityList", addCityList);
        matcher.addURI(AUTHORITY, "refreshAdapter1", refreshAdapter1);
        matcher.addURI(AUTHORITY, "addCity", addCity);
        matcher.addURI(AUTHORITY, "deleteCity", deleteCity);
        matcher.addURI(AUTHORITY, "positionUp", positionUp);
        matcher.addURI(AUTHORITY, "positionDown", positionDown);

        matcher.addURI(AUTHORITY, "simpleWidgetQuery", simpleWidgetQuery);
        matcher.addURI(AUTHORITY, "simpleCityQuery", simpleCityQuery);
        matcher.addURI(AUTHORITY, "fillCities", fillCities);
        matcher.addURI(AUTHORITY, "zwthTabs", zwthTabs);

        matcher.addURI(AUTHORITY, "checkDatabase", checkDatabase);
        matcher.addURI(AUTHORITY, "copyWeatherTempWeather0", copyWeatherTempWeather0);
        matcher.addURI(AUTHORITY, "copyWeatherTempWeather1", copyWeatherTempWeather1);
        matcher.addURI(AUTHORITY, "copyWeatherTempWeather2", copyWeatherTempWeather2);
        matcher.addURI(AUTHORITY, "tryUpdateWeather", tryUpdateWeather);
        matcher.addURI(AUTHORITY, "checkTimeZone", checkTimeZone);
        matcher.addURI(AUTHORITY, "cityAndRegionFromSource", cityAndRegionFromSource);
        matcher.addURI(AUTHORITY, "deleteUnavailableTodayWeather", deleteUnavailableTodayWeather);


        matcher.addURI(AUTHORITY, "maxStatusId", maxStatusId);
    }

    /**
     * Opens the database only when the version name saved under currentVersion equals the
     * installed versionName. A fresh install has the default none and an updated app still has the
     * previous name, so in both cases db is left as it is, and the first open, which runs
     * DatabaseHelper.onCreate or onUpgrade, happens in the checkDatabase insert. If the package
     * lookup fails, currentVersion stays empty and matches only a stored empty string.
     */
    @Override
    public boolean onCreate() {
        String currentVersion = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("currentVersion", "none").equals(currentVersion)) {
            dbHelper = new DatabaseHelper(getContext());
            db = dbHelper.getWritableDatabase();
            db.setLockingEnabled(false);
        }
        return false;
    }

    /**
     * selection and selectionArgs act as a WHERE clause only for deleteOldTodayTempWeather,
     * simpleQuery and simpleWidgetQuery. In the deleteCity and deleteCityWeather0 cases selection
     * holds the city id itself and is bound as a parameter; the other cases ignore both.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case deleteOldTodayTempWeather:
                db.delete(DatabaseHelper.TEMP_WEATHER, selection,
                        selectionArgs);
                break;
            case deleteTempWeather:
                db.delete(DatabaseHelper.TEMP_WEATHER, null, null);
                // Also deletes any sqlite_sequence entry named temp_weather; that table exists
                // because weather is declared AUTOINCREMENT.
                db.execSQL("delete from sqlite_sequence where name='" + DatabaseHelper.TEMP_WEATHER + "';");
                break;
            // The positions (_id of source_id 0 rows) above the removed city move down by one, so
            // the ordering keeps no gap. Example: cities A, B and C at 0, 1 and 2; deleting B
            // turns C into 1. The shift has to run first, because its subquery reads B's _id,
            // which the following delete removes. For a city without a source_id 0 row the
            // subquery is null, and since _id > null is never true, nothing moves. Rows that
            // addCity adds per source carry no _id and are unaffected.
            case deleteCity:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set _id = (_id - 1) where _id > (select " + simpleQueryId +
                        " from " + DatabaseHelper.STATUS_TABLE + " where " + simpleQueryCityId + " = ?" +
                        " and " + simpleQuerySourceId + " = 0);", new Object[]{selection});
                db.execSQL("delete from " + DatabaseHelper.STATUS_TABLE + " where " + simpleQueryCityId + " = ?",
                        new Object[]{selection});
                db.execSQL("delete from " + DatabaseHelper.WEATHER_TABLE + " where " + simpleQueryCityId + " =  ?",
                        new Object[]{selection});
                break;
            // selection is the city id, bound twice. The sources come from the city's own status
            // rows, which include source_id 0, so the city's averaged source 0 rows are deleted
            // along with the per-source ones.
            case deleteCityWeather0:
                db.execSQL("delete from " + DatabaseHelper.WEATHER_TABLE + " where " + simpleQuerySource +
                        " in (select " + simpleQuerySourceId + " from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQueryCityId + " = ?) and " + simpleQueryCityId +
                        " = ?", new Object[]{selection, selection});
                break;
            // The same delete widened from one city to every city whose source_id 0 row has a
            // non-null update_status; the source list is the union of those cities' status rows.
            case deleteCityWeather1:
                db.execSQL("delete from " + DatabaseHelper.WEATHER_TABLE + " where " + simpleQuerySource +
                        " in (select " + simpleQuerySourceId + " from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQuerySourceId + " = 0 and " + simpleQueryUpdateStatus +
                        " is not null)) and " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQuerySourceId + " = 0 and " + simpleQueryUpdateStatus + " is not null)");
                break;
            // For all cities at once, deletes every weather row whose source appears in any status
            // row, which includes source 0 as soon as one city has been added.
            case deleteCityWeather2:
                db.execSQL("delete from " + DatabaseHelper.WEATHER_TABLE + " where " + simpleQuerySource +
                        " in (select " + simpleQuerySourceId + " from " + DatabaseHelper.STATUS_TABLE + ")");
                break;
            // Removes temp_weather rows with day_part 100 whose status row for the same source and
            // city has update_time null. The updateWeather case sets update_time to null when a
            // reported update time is more than four hours old, so those sources' day_part 100
            // rows are dropped here.
            case deleteUnavailableTodayWeather:
                db.execSQL("delete from " + DatabaseHelper.TEMP_WEATHER + " where " + simpleQueryRowId + " in (select w.ROWID from " +
                        DatabaseHelper.TEMP_WEATHER + " as w inner join " + DatabaseHelper.STATUS_TABLE + " as s on w." + simpleQuerySource +
                        " = s." + simpleQuerySourceId + " and w." + simpleQueryCityId + " = s." + simpleQueryCityId +
                        " where w." + simpleQueryDayPart + " = 100 and s." + simpleQueryUpdateTime + " is null)");
                break;
            case simpleQuery:
                db.delete(DatabaseHelper.WEATHER_TABLE, selection, selectionArgs);
                break;
            // This URI works on weather rather than on a table of its own: it runs deleteOldDay
            // over every city.
            case checkTimeZone:
                deleteOldDay();
                break;
            case simpleWidgetQuery:
                db.delete(DatabaseHelper.WIDGET_TABLE, selection, selectionArgs);
                break;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The effect is only the statement that runs; values is read only by the insertWeather and
     * simpleWidgetQuery cases.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            // First statement: for each source, city and date it adds one day_part 0 row that sums
            // up that day's rows other than day_part 100. It takes the lowest temp_min, the
            // highest temp_max and the rounded mean of each other value. Example: two day parts
            // with temp_min 3 and 5, temp_max 9 and 12, and cloud 20 and 35 give 3, 12 and
            // round(27.5) = 28. The _color columns of these rows stay null.
            case countDayWeather:
                db.execSQL("insert into " + DatabaseHelper.TEMP_WEATHER + " (" +
                        simpleQuerySource + ", " + simpleQueryCityId + ", " + simpleQueryDate +
                        ", " + simpleQueryDayPart + ", " + simpleQueryWeatherCloud + ", " +
                        simpleQueryWeatherRain + ", " + simpleQueryWeatherSnow + ", " +
                        simpleQueryWeatherLighting + ", " + simpleQueryWeatherHail + ", " +
                        simpleQueryTempMin + ", " + simpleQueryTempMax + ", " +
                        simpleQueryWindSpeed + ", " + simpleQueryWindDirHorizontal +
                        ", " + simpleQueryWindDirVertical + ", " + simpleQueryHumidity + ", " +
                        simpleQueryPressure + ") select " + simpleQuerySource + ", " +
                        simpleQueryCityId + ", " + simpleQueryDate + ", 0, " +
                        "round(avg(" + simpleQueryWeatherCloud + ")) as " + simpleQueryWeatherCloud +
                        ", round(avg(" + simpleQueryWeatherRain + ")) as " + simpleQueryWeatherRain +
                        ", round(avg(" + simpleQueryWeatherSnow + ")) as " + simpleQueryWeatherSnow +
                        ", round(avg(" + simpleQueryWeatherLighting + ")) as " + simpleQueryWeatherLighting +
                        ", round(avg(" + simpleQueryWeatherHail + ")) as " + simpleQueryWeatherHail +
                        ", min(" + simpleQueryTempMin + ") as " + simpleQueryTempMin +
                        ", max(" + simpleQueryTempMax + ") as " + simpleQueryTempMax +
                        ", round(avg(" + simpleQueryWindSpeed + ")) as " + simpleQueryWindSpeed +
                        ", round(avg(" + simpleQueryWindDirHorizontal + ")) as " + simpleQueryWindDirHorizontal +
                        ", round(avg(" + simpleQueryWindDirVertical + ")) as " + simpleQueryWindDirVertical +
                        ", round(avg(" + simpleQueryHumidity + ")) as " + simpleQueryHumidity +
                        ", round(avg(" + simpleQueryPressure + ")) as " + simpleQueryPressure +
                        " from " + DatabaseHelper.TEMP_WEATHER +
                        " where " + simpleQueryDayPart + " != 100" +
                        " group by " + simpleQuerySource + ", " + simpleQueryCityId + ", " + simpleQueryDate + ";");
                // Second statement: for each day_part, city and date it adds a source 0 row across
                // all sources. This includes the day_part 0 rows just inserted, which is why the
                // order matters, and the day_part 100 rows too. Each value is the rounded mean,
                // and its _color column is the larger of max minus mean and mean minus min, which
                // is how far the furthest source lies from the mean. Example: temp_max 10, 12 and
                // 20 give 14 with color max(6, 4) = 6; a single source gives color 0. The
                // two-argument max here is SQLite's scalar max.
                db.execSQL("insert into " + DatabaseHelper.TEMP_WEATHER + " (" +
                        simpleQuerySource + ", " + simpleQueryCityId + ", " + simpleQueryDate +
                        ", " + simpleQueryDayPart + ", " + simpleQueryWeatherCloud +
                        ", " + simpleQueryWeatherCloud + "_color, " +
                        simpleQueryWeatherRain + ", " + simpleQueryWeatherRain + "_color, " +
                        simpleQueryWeatherSnow + ", " + simpleQueryWeatherSnow + "_color, " +
                        simpleQueryWeatherLighting + ", " + simpleQueryWeatherLighting + "_color, " +
                        simpleQueryWeatherHail + ", " + simpleQueryWeatherHail + "_color, " +
                        simpleQueryTempMin + ", " + simpleQueryTempMin + "_color, " +
                        simpleQueryTempMax + ", " + simpleQueryTempMax + "_color," +
                        simpleQueryWindSpeed + ", " + simpleQueryWindSpeed + "_color, " +
                        simpleQueryWindDirHorizontal + ", " + simpleQueryWindDirHorizontal + "_color, " +
                        simpleQueryWindDirVertical + ", " + simpleQueryWindDirVertical + "_color, " +
                        simpleQueryHumidity + ", " + simpleQueryHumidity + "_color, " +
                        simpleQueryPressure + ", " + simpleQueryPressure + "_color ) select 0, " +
                        simpleQueryCityId + ", " + simpleQueryDate + ", " + simpleQueryDayPart + ", " +
                        "round(avg(" + simpleQueryWeatherCloud + ")), " +
                        "round(max(abs(max(" + simpleQueryWeatherCloud + ") - avg(" + simpleQueryWeatherCloud +
                        ")), abs(avg(" + simpleQueryWeatherCloud + ") - min(" + simpleQueryWeatherCloud + ")))), " +
                        "round(avg(" + simpleQueryWeatherRain + ")), " +
                        "round(max(abs(max(" + simpleQueryWeatherRain + ") - avg(" + simpleQueryWeatherRain +
                        ")), abs(avg(" + simpleQueryWeatherRain + ") - min(" + simpleQueryWeatherRain + ")))), " +
                        "round(avg(" + simpleQueryWeatherSnow + ")), " +
                        "round(max(abs(max(" + simpleQueryWeatherSnow + ") - avg(" + simpleQueryWeatherSnow +
                        ")), abs(avg(" + simpleQueryWeatherSnow + ") - min(" + simpleQueryWeatherSnow + ")))), " +
                        "round(avg(" + simpleQueryWeatherLighting + ")), " +
                        "round(max(abs(max(" + simpleQueryWeatherLighting + ") - avg(" + simpleQueryWeatherLighting +
                        ")), abs(avg(" + simpleQueryWeatherLighting + ") - min(" + simpleQueryWeatherLighting + ")))), " +
                        "round(avg(" + simpleQueryWeatherHail + ")), " +
                        "round(max(abs(max(" + simpleQueryWeatherHail + ") - avg(" + simpleQueryWeatherHail +
                        ")), abs(avg(" + simpleQueryWeatherHail + ") - min(" + simpleQueryWeatherHail + ")))), " +
                        "round(avg(" + simpleQueryTempMin + ")), " +
                        "round(max(abs(max(" + simpleQueryTempMin + ") - avg(" + simpleQueryTempMin +
                        ")), abs(avg(" + simpleQueryTempMin + ") - min(" + simpleQueryTempMin + ")))), " +
                        "round(avg(" + simpleQueryTempMax + ")), " +
                        " round(max(abs(max(" + simpleQueryTempMax + ") - avg(" + simpleQueryTempMax +
                        ")), abs(avg(" + simpleQueryTempMax + ") - min(" + simpleQueryTempMax + ")))), " +
                        "round(avg(" + simpleQueryWindSpeed + ")), " +
                        "round(max(abs(max(" + simpleQueryWindSpeed + ") - avg(" + simpleQueryWindSpeed +
                        ")), abs(avg(" + simpleQueryWindSpeed + ") - min(" + simpleQueryWindSpeed + ")))), " +
                        "round(avg(" + simpleQueryWindDirHorizontal + ")), " +
                        "round(max(abs(max(" + simpleQueryWindDirHorizontal + ") - avg(" + simpleQueryWindDirHorizontal +
                        ")), abs(avg(" + simpleQueryWindDirHorizontal + ") - min(" + simpleQueryWindDirHorizontal + ")))), " +
                        "round(avg(" + simpleQueryWindDirVertical + ")), " +
                        "round(max(abs(max(" + simpleQueryWindDirVertical + ") - avg(" + simpleQueryWindDirVertical +
                        ")), abs(avg(" + simpleQueryWindDirVertical + ") - min(" + simpleQueryWindDirVertical + ")))), " +
                        "round(avg(" + simpleQueryHumidity + ")), " +
                        "round(max(abs(max(" + simpleQueryHumidity + ") - avg(" + simpleQueryHumidity +
                        ")), abs(avg(" + simpleQueryHumidity + ") - min(" + simpleQueryHumidity + ")))), " +
                        "round(avg(" + simpleQueryPressure + ")), " +
                        "round(max(abs(max(" + simpleQueryPressure + ") - avg(" + simpleQueryPressure +
                        ")), abs(avg(" + simpleQueryPressure + ") - min(" + simpleQueryPressure + ")))) " +
                        "from " + DatabaseHelper.TEMP_WEATHER +
                        " group by " + simpleQueryDayPart + ", " + simpleQueryCityId + ", " + simpleQueryDate + ";");
                break;
            // temp_weather has no key or unique constraint, so replace never finds a conflict and
            // always adds a row. The tryUpdateWeather case reaches this only after its update
            // matched no existing row.
            case insertWeather:
                db.replace(DatabaseHelper.TEMP_WEATHER, null, values);
                break;
            // select * works only because weather and temp_weather are created with the same
            // columns in the same order. Rows whose _id is null get a fresh AUTOINCREMENT key in
            // weather, and the copyWeatherTempWeather cases null every _id for that reason.
            case replaceWeather:
                db.execSQL("insert into " + DatabaseHelper.WEATHER_TABLE +
                        " select * from " + DatabaseHelper.TEMP_WEATHER);
                break;
            case simpleWidgetQuery:
                db.insert(DatabaseHelper.WIDGET_TABLE, null, values);
                break;
            // Building the helper and calling getWritableDatabase runs DatabaseHelper.onCreate or
            // onUpgrade when needed and reopens the shared handle. The database_lock_4_update
            // preference is true while that runs. It turns false, and the version is stored, only
            // after the open returns. If the open throws, the flag stays true and no version is
            // stored, so the provider's onCreate will not open db in a later process either. The
            // widget-update broadcast is sent last, once the schema is ready.
            case checkDatabase:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("database_lock_4_update", true).commit();
                dbHelper = new DatabaseHelper(getContext());
                db = dbHelper.getWritableDatabase();
                db.setLockingEnabled(false);
                String currentVersion = "";
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    currentVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                editor.putBoolean("database_lock_4_update", false)
                        .putString("currentVersion", currentVersion).commit();
                Intent intent = new Intent("ru.caldadex.zwth.WEATHER_WIDGET_UPDATE");
                getContext().sendBroadcast(intent);
                break;
        }
        return null;
    }

    /**
     * Returns null for a URI with no case here. projection is never used. sortOrder is used only
     * by the simpleStatusQuery, simpleQuery, simpleCityQuery and simpleWidgetQuery cases, which
     * pass selection and selectionArgs straight to SQLiteDatabase.query; the raw-SQL cases read
     * their parameters as noted at each case.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (matcher.match(uri)) {
            // City search: selectionArgs[0] may match anywhere inside city_lower, because it is
            // wrapped in % signs for LIKE, and selectionArgs[1] is the row limit.
            // number_of_sources comes back as cc, and grouping by the city _id keeps one row per
            // city even if the city table holds it more than once.
            case refreshAdapter1:
                cursor = db.rawQuery("select " + DatabaseHelper.CITY_TABLE + "." + simpleQueryId + ", " +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryName + ", " + DatabaseHelper.REGION_TABLE +
                        "." + simpleQueryRegion + ", " + DatabaseHelper.CITY_TABLE + "." +
                        simpleQueryNumberOfSources + " as cc from " + DatabaseHelper.CITY_TABLE + " inner join " +
                        DatabaseHelper.REGION_TABLE + " on " + DatabaseHelper.REGION_TABLE + "." +
                        simpleQueryId + " = " + DatabaseHelper.CITY_TABLE + "." + simpleQueryRegionId +
                        " where " + DatabaseHelper.CITY_TABLE + "." + simpleQueryNameLower + " like ? group by " +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryId + " limit ?",
                        new String[]{"%" + selectionArgs[0] + "%", selectionArgs[1]});
                break;
            // One row per added city, meaning one that has a source_id 0 status row, ordered by
            // that row's _id. uw counts, per city, the distinct non-zero sources whose
            // update_status is not null as usable, and whole is the city's number_of_sources.
            // Example: sources 1, 2 and 3, with update_status null on 3 and number_of_sources 3,
            // give usable 2 and whole 3. A city whose sources all have a null update_status has no
            // uw row and is missing from the result.
            case getCitiesInfo:
                cursor = db.rawQuery("select " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryId + ", " +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryId + " as " + simpleQueryCityId +
                        ", max(" + simpleQueryUsable + ") as " + simpleQueryUsable + ", " + DatabaseHelper.CITY_TABLE +
                        "." + simpleQueryNumberOfSources + " as whole, " + DatabaseHelper.REGION_TABLE + "." +
                        simpleQueryRegion + ", " + DatabaseHelper.CITY_TABLE + "." + simpleQueryName +
                        " from (select " + simpleQueryCityId + ", count(DISTINCT(" + simpleQuerySourceId + ")) as " +
                        simpleQueryUsable + " from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQueryUpdateStatus + " is not null and " + simpleQuerySourceId +
                        " != 0 group by " + simpleQueryCityId + ") as uw inner join " + DatabaseHelper.CITY_TABLE +
                        " on " + DatabaseHelper.CITY_TABLE + "." + simpleQueryId + " = uw." + simpleQueryCityId +
                        " inner join " + DatabaseHelper.REGION_TABLE + " on " + DatabaseHelper.REGION_TABLE +
                        "." + simpleQueryId + " = " + DatabaseHelper.CITY_TABLE + "." + simpleQueryRegionId +
                        " inner join " + DatabaseHelper.STATUS_TABLE + " on " + "uw." + simpleQueryCityId +
                        " = " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + " where " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId + " = 0 group by uw." +
                        simpleQueryCityId + " order by " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryId
                        + " ", null);
                break;
            // Cities with their region names, limited to selection rows, which is bound as the
            // LIMIT value; there is no ORDER BY, so the order is whatever SQLite returns.
            case addCityList:
                cursor = db.rawQuery("select " + DatabaseHelper.CITY_TABLE + "." + simpleQueryId + ", " +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryName + ", " + DatabaseHelper.REGION_TABLE +
                        "." + simpleQueryRegion + ", " + DatabaseHelper.CITY_TABLE + "." +
                        simpleQueryNumberOfSources + " as cc from " + DatabaseHelper.CITY_TABLE + " inner join " +
                        DatabaseHelper.REGION_TABLE + " on " + DatabaseHelper.REGION_TABLE + "." +
                        simpleQueryId + " = " + DatabaseHelper.CITY_TABLE + "." + simpleQueryRegionId +
                        " group by " + DatabaseHelper.CITY_TABLE + "." + simpleQueryId + " limit ?", new String[]{selection});
                break;
            // Status rows with update_status 1. Suffix 0 limits them to the city in selection, 1
            // to every city whose source_id 0 row has a non-null update_status, and 2 to every
            // city with a source_id 0 row. The doInBackground and clearStatusTime suffixes use
            // these same three scopes.
            case updateAveragesTime0:
                cursor = db.rawQuery("select * from " + DatabaseHelper.STATUS_TABLE + " where " +
                        simpleQueryUpdateStatus + " = 1 and " + simpleQueryCityId + "=?", new String[]{selection});
                break;
            case updateAveragesTime1:
                cursor = db.rawQuery("select * from " + DatabaseHelper.STATUS_TABLE + " where " + simpleQueryUpdateStatus +
                        " = 1 and " + simpleQueryCityId + " in (select " +
                        simpleQueryCityId + " from " + DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId +
                        " = 0 and " + simpleQueryUpdateStatus + " is not null) order by " + simpleQueryCityId, null);
                break;
            case updateAveragesTime2:
                cursor = db.rawQuery("select * from " + DatabaseHelper.STATUS_TABLE + " where " + simpleQueryUpdateStatus +
                        " = 1 and " + simpleQueryCityId + " in (select " +
                        simpleQueryCityId + " from " + DatabaseHelper.STATUS_TABLE + " where " +
                        simpleQuerySourceId + " = 0) order by " + simpleQueryCityId, null);
                break;
            // Each city id that has any status row, once.
            case addCity:
                cursor = db.rawQuery("select DISTINCT " + simpleQueryCityId + " from " + DatabaseHelper.STATUS_TABLE, null);
                break;
            // For the city in selection, returns each non-zero source whose update_status is not
            // null, together with its path from source, matching on both city and source id. The 1
            // and 2 variants run the same join for the wider scopes.
            case doInBackground0:
                cursor = db.rawQuery("select " + DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId +
                        ", " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + ", " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQueryUpdateStatus + ", " +
                        DatabaseHelper.SOURCE_TABLE + "." + simpleQueryPath + " from " + DatabaseHelper.STATUS_TABLE +
                        " inner join " + DatabaseHelper.SOURCE_TABLE + " on " + DatabaseHelper.STATUS_TABLE + "." +
                        simpleQueryCityId + " = " + DatabaseHelper.SOURCE_TABLE + "." + simpleQueryCityId + " and " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId + " = " + DatabaseHelper.SOURCE_TABLE + "." +
                        simpleQueryId + " where " + DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId + " != 0 and " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQueryUpdateStatus + " not null and " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + "=?", new String[]{selection});
                break;
            // select * over this join returns the status columns followed by the source columns,
            // so _id and city_id appear twice in the cursor.
            case doInBackground1:
                cursor = db.rawQuery("select * from (select * from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQueryCityId + " in (select " +
                        simpleQueryCityId + " from " + DatabaseHelper.STATUS_TABLE + " where " +
                        simpleQuerySourceId + " = 0 and " + simpleQueryUpdateStatus + " is not null)) as st inner join " +
                        DatabaseHelper.SOURCE_TABLE + " as so on st." + simpleQueryCityId + " = so." + simpleQueryCityId +
                        " and st." + simpleQuerySourceId + " = so." + simpleQueryId + " where st." +
                        simpleQuerySourceId + " != 0 and st." + simpleQueryUpdateStatus + " not null", null);
                break;
            case doInBackground2:
                cursor = db.rawQuery("select * from (select * from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0)) as st inner join " +
                        DatabaseHelper.SOURCE_TABLE + " as so on st." + simpleQueryCityId + " = so." +
                        simpleQueryCityId + " and st." + simpleQuerySourceId + " = so." + simpleQueryId +
                        " where st." + simpleQuerySourceId + " != 0 and st." + simpleQueryUpdateStatus + " not null", null);
                break;
            case simpleStatusQuery:
                cursor = db.query(DatabaseHelper.STATUS_TABLE, null, selection, selectionArgs, null, null, sortOrder);
                break;
            // selectionArgs must be the date, the city id and the day_part, in that order. The
            // query returns the non-zero sources' weather rows for that slot, each followed by the
            // columns of its status row, so _id and city_id appear twice.
            case source100:
                cursor = db.rawQuery("select * from " + DatabaseHelper.WEATHER_TABLE + " inner join " +
                        DatabaseHelper.STATUS_TABLE + " on " + DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId +
                        " = " + DatabaseHelper.WEATHER_TABLE + "." + simpleQuerySource + " and " + DatabaseHelper.STATUS_TABLE +
                        "." + simpleQueryCityId + " = " + DatabaseHelper.WEATHER_TABLE + "." + simpleQueryCityId +
                        " where " + simpleQueryDate + " = ? and " + DatabaseHelper.WEATHER_TABLE +
                        "." + simpleQueryCityId + " = ? and " + simpleQueryDayPart + " = ? and " + simpleQuerySource + " != 0", selectionArgs);
                break;
            // Returns the weather row with the largest _id, which is the one inserted last, since
            // weather's AUTOINCREMENT keys only grow. An empty weather table gives no rows.
            case sourceNullGroup:
                cursor = db.rawQuery("SELECT * from " + DatabaseHelper.WEATHER_TABLE +
                        " where " + simpleQueryId + " = (select max(" + simpleQueryId + ") from " + DatabaseHelper.WEATHER_TABLE + ");", null);
                break;
            // selection is the city id, bound twice. The first half returns the city's status rows
            // with a non-null update_status. The second half adds its source_id 0 row only when
            // that row's update_status is null. So the source_id 0 row appears once either way,
            // while other sources with a null status are left out.
            case sourceProgress:
                cursor = db.rawQuery("select * from " + DatabaseHelper.STATUS_TABLE + " where " + simpleQueryUpdateStatus +
                        " is not null and " + simpleQueryCityId + " = ? union all select * from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQueryUpdateStatus + " is null and " + simpleQuerySourceId +
                        " = 0 and " + simpleQueryCityId + " = ?", new String[]{selection, selection});
                break;
            case simpleQuery:
                cursor = db.query(DatabaseHelper.WEATHER_TABLE, null, selection, selectionArgs, null, null, sortOrder);
                break;
            // Returns the added cities with their names, ordered by the _id of their source_id 0
            // rows. fillCities runs the same query but exposes city_id as _id, the column
            // Android's CursorAdapter needs.
            case zwthTabs:
                cursor = db.rawQuery("select " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId +
                        ", " + DatabaseHelper.CITY_TABLE + "." + simpleQueryName + " from " +
                        DatabaseHelper.STATUS_TABLE + " inner join " + DatabaseHelper.CITY_TABLE + " on " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + " = " + DatabaseHelper.CITY_TABLE +
                        "." + simpleQueryId + " where " + DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId +
                        " = 0 group by " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId +
                        " order by " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryId, null);
                break;
            case fillCities:
                cursor = db.rawQuery("select " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + " as _id," +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryName + " from " +
                        DatabaseHelper.STATUS_TABLE + " inner join " + DatabaseHelper.CITY_TABLE + " on " +
                        DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + " = " + DatabaseHelper.CITY_TABLE +
                        "." + simpleQueryId + " where " + DatabaseHelper.STATUS_TABLE + "." + simpleQuerySourceId +
                        " = 0 group by " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId +
                        " order by " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryId, null);
                break;
            case simpleCityQuery:
                cursor = db.query(DatabaseHelper.CITY_TABLE, null, selection, selectionArgs, null, null, sortOrder);
                break;
            case simpleWidgetQuery:
                cursor = db.query(DatabaseHelper.WIDGET_TABLE, null, selection, selectionArgs, null, null, sortOrder);
                break;
            // Returns the city id and region id for every added city; deleteOldDay reads it to
            // work out each city's hour offset.
            case cityAndRegionFromSource:
                cursor = db.rawQuery("select " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + ", " +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryRegionId + " from " +
                        DatabaseHelper.STATUS_TABLE + " inner join " + DatabaseHelper.CITY_TABLE +
                        " on " + DatabaseHelper.STATUS_TABLE + "." + simpleQueryCityId + " = " +
                        DatabaseHelper.CITY_TABLE + "." + simpleQueryId + " where " + simpleQuerySourceId + " = 0", null);
                break;
            // An empty status table still gives one row, with max null.
            case maxStatusId:
                cursor = db.rawQuery("select max(" + simpleQueryId + ") as max from " +
                        DatabaseHelper.STATUS_TABLE, null);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (matcher.match(uri)) {
            case simpleStatusQuery:
                count = db.update(DatabaseHelper.STATUS_TABLE, values, selection, selectionArgs);
                break;
            // Swaps a city with the one above it: selectionArgs[0] is the neighbour's _id and
            // selectionArgs[1] is the moving city's id. Example: city 7 at 3 and city 9 at 2,
            // called with ("2", "7"). Row 2 becomes 3, then city 7's rows drop by one. Its
            // per-source rows have a null _id, which stays null, so only its source_id 0 row goes
            // from 3 to 2. The order is needed: run the other way round, city 7 would reach 2
            // first, and both rows would then move to 3.
            case positionUp:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryId + " = (_id + 1) where " +
                        "_id = ?", new Object[]{selectionArgs[0]});
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryId + " = (_id - 1) where " +
                        simpleQueryCityId + " = ?", new Object[]{selectionArgs[1]});
                break;
            // Mirrors positionUp: the neighbour at selectionArgs[0] goes down by one before the
            // city in selectionArgs[1] goes up. Example: city 7 at 2 and city 9 at 3, called with
            // ("3", "7"), leave 9 at 2 and 7 at 3.
            case positionDown:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryId + " = (_id - 1) where " + simpleQueryId +
                        " = ?", new Object[]{selectionArgs[0]});
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryId +
                        " = (_id + 1) where " + simpleQueryCityId + " = ?", new Object[]{selectionArgs[1]});
                break;
            // countWeatherColor has no statement of its own and falls through, so both URIs clear
            // update_time on the source_id 0 row of the city in selection.
            case countWeatherColor:
            case clearStatusTime:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryUpdateTime
                        + " = null where " + simpleQuerySourceId + " = 0 and " + simpleQueryCityId +
                        " = ?", new Object[]{selection});
                break;
            // selectionArgs are the city id, last_update and a flag. With "true" the city's
            // source_id 0 row gets position 0; otherwise max(_id) + 1 puts it last. The flag
            // matters on an empty status table, where max(_id) is null and null + 1 stays null.
            // update_status starts at 0.
            case addCity:
                if (selectionArgs[2].equals("true"))
                    db.execSQL("insert into " + DatabaseHelper.STATUS_TABLE + " (_id, " + simpleQuerySourceId + ", " +
                            simpleQueryUpdateStatus + ", " + simpleQueryCityId + ", " + simpleQueryLastUpdate +
                            ") values (0, 0, 0, ?, ?);", new Object[]{selectionArgs[0], selectionArgs[1]});
                else
                    db.execSQL("insert into " + DatabaseHelper.STATUS_TABLE + " (_id, " + simpleQuerySourceId + ", " +
                            simpleQueryUpdateStatus + ", " + simpleQueryCityId + ", " + simpleQueryLastUpdate +
                            ") values ((select (max(" + simpleQueryId + ") + 1) from " + DatabaseHelper.STATUS_TABLE +
                            "), 0, 0, ?, ?);", new Object[]{selectionArgs[0], selectionArgs[1]});
                // Then adds one status row, with update_status 10 and no _id, for each distinct
                // source _id listed for the city in source, so these rows never take part in the
                // ordering. A city without source rows gets none.
                db.execSQL("insert into " + DatabaseHelper.STATUS_TABLE + " (" + simpleQueryCityId + ", " +
                        simpleQueryUpdateStatus + ", " + simpleQuerySourceId + ") select ?, 10, " +
                        simpleQueryId + " from " + DatabaseHelper.SOURCE_TABLE + " where " + simpleQueryCityId +
                        " = ? group by " + simpleQueryId + ";", new Object[]{selectionArgs[0], selectionArgs[0]});
                break;
            // selectionArgs[1] must be the city id; it is read only when values has no
            // update_status. In that case, if addTodayWeather finds update_time older than four
            // hours, update_time in values is replaced by null before the update. Example: a
            // report whose time is six hours old is stored with update_time null.
            case updateWeather:
                if (!values.containsKey(simpleQueryUpdateStatus) && !addTodayWeather(values, selectionArgs[1]))
                    values.putNull(simpleQueryUpdateTime);
                db.update(DatabaseHelper.STATUS_TABLE, values, selection, selectionArgs);
                break;
            // Updates or inserts into temp_weather, keyed by city_id, source, day_part and date,
            // all taken from values, which must carry them. When no row matches, the values go in
            // through this provider's own insertWeather URI and count stays 0, so the method
            // returns 1 or more only when existing rows were updated.
            case tryUpdateWeather:
                count = db.update(DatabaseHelper.TEMP_WEATHER, values, "city_id = ? AND source = ? AND day_part = ? AND date = ?",
                        new String[]{"" + values.getAsInteger(simpleQueryCityId),
                                "" + values.getAsInteger(simpleQuerySource),
                                "" + values.getAsInteger(simpleQueryDayPart),
                                values.getAsString(simpleQueryDate)});
                if (count == 0)
                    insert(Uri.parse("content://" + AUTHORITY + "/insertWeather/" + DatabaseHelper.TEMP_WEATHER), values);
                break;
            // For the city in selection, every status row with a non-null update_status is reset
            // to 0, while null ones stay null, and the source_id 0 row's last_update is cleared.
            case clearStatusTime0:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryUpdateStatus +
                        " = 0 where " + simpleQueryUpdateStatus + " is not null and " + simpleQueryCityId +
                        " = ?", new Object[]{selection});
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryLastUpdate +
                        " = null where " + simpleQuerySourceId + " = 0 and " + simpleQueryCityId +
                        " = ?", new Object[]{selection});
                break;
            // Makes the same two resets for every city whose source_id 0 row has a non-null
            // update_status. The first statement only turns non-null values into 0, so the set of
            // cities chosen by the second statement's subquery does not change.
            case clearStatusTime1:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryUpdateStatus +
                        " = 0 where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0 and " +
                        simpleQueryUpdateStatus + " is not null) and " + simpleQueryUpdateStatus + " is not null");
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryLastUpdate +
                        " = null where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0 and " +
                        simpleQueryUpdateStatus + " is not null) and " + simpleQuerySourceId + " = 0");
                break;
            // Makes the same two resets for every city that has a source_id 0 row, whatever its
            // update_status.
            case clearStatusTime2:
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryUpdateStatus +
                        " = 0 where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0) and " + simpleQueryUpdateStatus + " is not null");
                db.execSQL("update " + DatabaseHelper.STATUS_TABLE + " set " + simpleQueryLastUpdate +
                        " = null where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0) and " +
                        simpleQuerySourceId + " = 0");
                break;
            case setLastUpdateTime:
                db.update(DatabaseHelper.STATUS_TABLE, values, selection, selectionArgs);
                break;
            case setAvergesTime:
                db.update(DatabaseHelper.STATUS_TABLE, values, selection, selectionArgs);
                break;
            // Copies from weather into temp_weather the rows of the city in selection (bound
            // twice) from sources with a non-null update_status. Source 0 and day parts 0 and 100
            // are left out, because the countDayWeather insert produces them again. The source !=
            // 0 inside the subquery names no status column, so SQLite resolves it against the
            // outer weather row.
            case copyWeatherTempWeather0:
                db.execSQL("insert into " + DatabaseHelper.TEMP_WEATHER + " select * from " + DatabaseHelper.WEATHER_TABLE +
                        " where " + simpleQuerySource + " in (select " + simpleQuerySourceId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQueryCityId + " = ?" +
                        " and " + simpleQuerySource + " != 0 and " + simpleQueryUpdateStatus +
                        " is not null) and " + simpleQueryCityId + " = ? and " +
                        simpleQueryDayPart + " != 0 and " + simpleQueryDayPart + " != 100",
                        new Object[]{selection, selection});
                // Clears _id on every temp_weather row, not only on the copied ones. The
                // replaceWeather copy back then gets new keys from weather's AUTOINCREMENT instead
                // of clashing with the primary keys the rows were copied with.
                db.execSQL("update " + DatabaseHelper.TEMP_WEATHER + " set " + simpleQueryId + " = null");
                break;
            // Makes the same copy for every city whose source_id 0 row has a non-null
            // update_status, taking the source list from those cities' status rows.
            case copyWeatherTempWeather1:
                db.execSQL("insert into " + DatabaseHelper.TEMP_WEATHER + " select * from " + DatabaseHelper.WEATHER_TABLE +
                        " where " + simpleQuerySource + " in (select " + simpleQuerySourceId + " from " + DatabaseHelper.STATUS_TABLE +
                        " where " + simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0 and " +
                        simpleQueryUpdateStatus + " is not null) and " + simpleQueryUpdateStatus + " is not null) and " +
                        simpleQueryCityId + " in (select " + simpleQueryCityId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " + simpleQuerySourceId + " = 0 and " +
                        simpleQueryUpdateStatus + " is not null) and " + simpleQueryDayPart + " != 0 and " +
                        simpleQuerySource + " != 0 and " + simpleQueryDayPart + " != 100");
                db.execSQL("update " + DatabaseHelper.TEMP_WEATHER + " set " + simpleQueryId + " = null");
                break;
            // Copies the matching rows of all cities, from any source that has a non-null
            // update_status in some status row, with no city filter.
            case copyWeatherTempWeather2:
                db.execSQL("insert into " + DatabaseHelper.TEMP_WEATHER + " select * from " + DatabaseHelper.WEATHER_TABLE +
                        " where " + simpleQuerySource + " in (select " + simpleQuerySourceId + " from " +
                        DatabaseHelper.STATUS_TABLE + " where " +
                        simpleQueryUpdateStatus + " is not null) and " + simpleQueryDayPart + " != 0 and " +
                        simpleQuerySource + " != 0 and " + simpleQueryDayPart + " != 100");
                db.execSQL("update " + DatabaseHelper.TEMP_WEATHER + " set " + simpleQueryId + " = null");
                break;
            case simpleWidgetQuery:
                db.update(DatabaseHelper.WIDGET_TABLE, values, selection, selectionArgs);
                break;
        }
        return count;
    }

    // Removes the past days' forecasts of every city, judged by the city's local date.
    private void deleteOldDay() {
        // For each added city, the current time is shifted by the city's hour offset from the
        // device and formatted as a yyyy-MM-dd date. Weather rows of that city dated before that
        // day are deleted, except day_part 100 rows. The string comparison works because
        // zero-padded year-month-day text sorts in date order.
        Cursor cr = query(Uri.parse("content://" + AUTHORITY + "/cityAndRegionFromSource"), null, null, null, null);
        if (cr != null && cr.moveToFirst()) {
            do {
                int city = cr.getInt(cr.getColumnIndex(simpleQueryCityId));
                int tz = checkTimeZone(cr.getInt(cr.getColumnIndex(simpleQueryRegionId)), city);
                Calendar cl = Calendar.getInstance();
                cl.setTime(new Date());
                // Example: with an offset of 4 at 21:30 device time, cl holds 01:30 of the next
                // day, so the rows dated the device's own current day are already removed.
                cl.add(Calendar.HOUR_OF_DAY, tz);
                delete(Uri.parse("content://" + AUTHORITY + "/simpleQuery"), simpleQueryCityId + " = ? and " +
                                simpleQueryDayPart + " != ? AND " + simpleQueryDate + " < ?",
                        new String[]{"" + city, "100", new SimpleDateFormat("yyyy-MM-dd")
                                .format(cl.getTime())});
            } while (cr.moveToNext());
        }
        cr.close();
    }

    // True if the update time, taken as the city's local time, is at most four hours old.
    private boolean addTodayWeather(ContentValues cv, String city) {
        Date nd = new Date();
        try {
            // On a parse failure nd keeps the current time, so the result then depends only on tz:
            // true when it is under 4, false when it is over 4.
            nd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(cv.getAsString(simpleQueryUpdateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cl = Calendar.getInstance();
        cl.setTime(nd);
        int tz = 0;
        Cursor cr = query(Uri.parse("content://" + AUTHORITY + "/simpleCityQuery"),
                null, simpleQueryId + " = ?", new String[]{city}, null);
        // If the city has no row, tz stays 0 and the update time is taken as device time.
        if (cr != null && cr.moveToFirst())
            tz = checkTimeZone(cr.getInt(cr.getColumnIndex(simpleQueryRegionId)),
                    cr.getInt(cr.getColumnIndex(simpleQueryId)));
        cr.close();
        // update_time is read as the city's wall-clock time, and subtracting the offset turns it
        // into device time. Example: 10:00 with tz 4 becomes 06:00. At 09:30 device time the age
        // is 3.5 hours and the result is true; at 10:30 the age is 4.5 hours and the result is
        // false.
        cl.add(Calendar.HOUR_OF_DAY, -tz);
        // 14400000 ms is 4 * 3600 * 1000, four hours. A time in the future gives a negative age
        // and counts as recent.
        return new Date().getTime() - cl.getTimeInMillis() <= 14400000L;
    }

    // Hour offset of the city's region relative to the device's time zone.
    private int checkTimeZone(int region, int city) {
        int[] c7 = {208, 441, 638, 643, 1614, 1758, 2615, 2630};
        int[] c8 = {226, 814, 2291, 2345, 2765, 2777};
        // reg[0] holds region ids, and reg[1] holds, at the same index, the hours added to the
        // base of 4; a region not in reg[0] keeps 4. Example: region 22 is reg[0][0] and reg[1][0]
        // is 3, so tz becomes 7.
        int[][] reg = {{22, 48, 7, 51, 29, 63, 24, 71, 53, 39, 34, 9, 76, 32, 56, 55, 57, 43, 49,
                38, 52, 70, 6, 2, 72, 66, 61, 78, 46, 42, 41, 69, 45, 67, 54, 17, 4, 65, 60, 27,
                13, 74, 15, 1, 5, 50, 12, 80, 47, 62, 75, 82, 77, 44, 19, 14, 18, 0, 16, 64, 30, 25,
                26, 20, 73, 23, 81, 37, 28, 31, 3, 58, 79, 59, 35, 33, 10, 8, 21, 36, 40, 68},
                {3, 6, 0, 0, 0, 0, 0, 0, 0, 0, 7, 6, 0, 5, 0, -1, 0, 8, 0, 3, 0, 0, 0, 4, 2, 0, 0, 0, 8, 0, 0, 0, 0,
                        0, 3, 3, 2, 0, 0, 2, 7, 0, 0, 3, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 7,
                        2, 0, 0, 0, 0, 3, 0, 2, 0, 0, 0, 7, 2, 2, 0, 0, 8, 2, 0}};
        int tz = 4;
        // For this region the offset comes from the city: 7 more for a c7 city, 8 more for a c8
        // city, and 6 more for any other.
        if (region == 11) {
            for (int i = 0; i < c7.length; i++)
                if (city == c7[i])
                    tz = tz + 7;
            for (int i = 0; i < c8.length; i++)
                if (city == c8[i])
                    tz = tz + 8;
            if (tz == 4) tz += 6;
        } else {
            for (int i = 0; i < reg[0].length; i++)
                if (region == reg[0][i])
                    tz += reg[1][i];
        }
        // getRawOffset leaves daylight saving out, and the integer division drops part hours.
        // Example: region 22 on a device at a raw offset of 3 hours (10800000 ms) returns 7 - 3 =
        // 4; a raw offset of 5:30 counts as 5.
        return tz - TimeZone.getDefault().getRawOffset() / 3600000;
    }

    /**
     * An inner class, so each instance needs the enclosing provider. Its onCreate and onUpgrade
     * call the provider's fillRegions, fillSource and checkNewVersionCities, which use the
     * provider's context.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        private static final String dbName = "ZWthDB";
        private static final String TEMP_WEATHER = "temp_weather";
        private static final String WEATHER_TABLE = "weather";
        private static final String CITY_TABLE = "city";
        private static final String SOURCE_TABLE = "source";
        private static final String REGION_TABLE = "region";
        private static final String STATUS_TABLE = "status";
        private static final String WIDGET_TABLE = "widget";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade at the next open of an existing
         * database; a new database goes through onCreate only.
         */
        private static final int dbVersion = 3;


        /**
         * Turns SQLiteDatabase's own locking off on every handle it returns, so the provider's
         * extra setLockingEnabled(false) calls repeat the same setting.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db = super.getWritableDatabase();
            db.setLockingEnabled(false);
            return db;
        }

        DatabaseHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // weather has an AUTOINCREMENT key, so rows inserted with a null _id get ids that only
            // grow; sourceNullGroup depends on this to find the latest row.
            db.execSQL("CREATE TABLE weather ( _id integer primary key autoincrement, city_id inteegr, date date, " +
                    "source integer, day_part integer, weather_cloud integer, weather_cloud_color integer, " +
                    "weather_rain integer, weather_rain_color integer, weather_snow integer, weather_snow_color " +
                    "integer, weather_lighting integer, weather_lighting_color integer, weather_hail integer, " +
                    "weather_hail_color integer, temp_min integer, temp_min_color integer, temp_max integer, " +
                    "temp_max_color integer, " +
                    "wind_direction_vertical integer, wind_direction_vertical_color integer, " +
                    "wind_direction_horizontal integer, wind_direction_horizontal_color integer, wind_speed " +
                    "integer, " + "wind_speed_color integer, humidity integer, humidity_color integer, pressure " +
                    "integer, pressure_color integer );");
            // Has the same columns in the same order as weather, which the select * copies in both
            // directions need. Here _id is a plain integer with no key, so rows can hold any _id
            // or none.
            db.execSQL("CREATE TABLE temp_weather ( _id integer, city_id inteegr, date date, " +
                    "source integer, day_part integer, weather_cloud integer, weather_cloud_color integer, " +
                    "weather_rain integer, weather_rain_color integer, weather_snow integer, weather_snow_color " +
                    "integer, weather_lighting integer, weather_lighting_color integer, weather_hail integer, " +
                    "weather_hail_color integer, temp_min integer, temp_min_color integer, temp_max integer, temp_max_color integer, " +
                    "wind_direction_vertical integer, wind_direction_vertical_color integer, " +
                    "wind_direction_horizontal integer, wind_direction_horizontal_color integer, wind_speed " +
                    "integer, " + "wind_speed_color integer, humidity integer, humidity_color integer, pressure " +
                    "integer, pressure_color integer );");
            // The indexes cover city_id, date, source and day_part, the columns that most of the
            // WHERE clauses and joins above filter on.
            db.execSQL("CREATE INDEX weather_city_id_idx ON weather(city_id);");
            db.execSQL("CREATE INDEX temp_weather_city_id_idx ON temp_weather(city_id);");
            db.execSQL("CREATE INDEX weather_date_idx ON weather(date);");
            db.execSQL("CREATE INDEX temp_weather_date_idx ON temp_weather(date);");
            db.execSQL("CREATE INDEX weather_source_idx ON weather(source);");
            db.execSQL("CREATE INDEX temp_weather_source_idx ON temp_weather(source);");
            db.execSQL("CREATE INDEX weather_day_part_idx ON weather(day_part);");
            db.execSQL("CREATE INDEX temp_weather_day_part_idx ON temp_weather(day_part);");
            db.execSQL("CREATE TABLE source ( _id integer, city_id integer, path text );");
            db.execSQL("CREATE INDEX source_city_id_idx ON source(city_id);");
            db.execSQL("CREATE TABLE city ( _id integer, region_id integer, city text, city_lower text, " +
                    "number_of_sources integer );");
            db.execSQL("CREATE INDEX city_city_lower_idx ON city(city_lower);");
            db.execSQL("CREATE INDEX city_id_idx ON city(_id);");
            db.execSQL("CREATE TABLE region ( _id integer, region text );");
            db.execSQL("CREATE TABLE widget ( _id integer, city_id integer, widget_id integer, widget_type " +
                    "integer );");
            // status has no key: a city's source_id 0 row holds its list position in _id, and rows
            // for sources are added with _id null.
            db.execSQL("CREATE TABLE status ( _id integer, source_id integer, city_id integer, update_time " +
                    "datetime, update_status integer, last_update datetime);");
            // The regions are inserted before the source resource is read.
            fillRegions(db);
            fillSource(db);
        }

        /**
         * Runs for any version increase, whatever oldVersion is: city and source are rebuilt,
         * while weather, status, region and widget keep their rows. Inside the transaction, an
         * exception skips setTransactionSuccessful, so endTransaction rolls everything back and
         * the exception leaves getWritableDatabase. fillSource catches its own parse errors,
         * though, and those are only logged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();
            try {
                db.execSQL("drop table city");
                db.execSQL("CREATE TABLE city ( _id integer, region_id integer, city text, city_lower text, number_of_sources integer );");
                db.execSQL("CREATE INDEX city_city_lower_idx ON city(city_lower);");
                db.execSQL("CREATE INDEX city_id_idx ON city(_id);");
                db.execSQL("drop table source");
                db.execSQL("CREATE TABLE source ( _id integer, city_id integer, path text );");
                db.execSQL("CREATE INDEX source_city_id_idx ON source(city_id);");
                // source has to be filled before checkNewVersionCities, which joins on it. The old
                // status rows of sources 5 and 6 go first, so the new version's source 6 stays.
                fillSource(db);
                updateStatus(db);
                checkNewVersionCities(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Deletes those rows for every city; the source_id 0 rows and the other sources' rows
         * stay.
         */
        private void updateStatus(SQLiteDatabase db) {
            db.execSQL("delete from " + STATUS_TABLE +
                    " where (" + simpleQuerySourceId + " = 5) or (" + simpleQuerySourceId + " = 6)");
        }
    }

    /**
     * Parses the raw resource source with a SAX parser, feeding it to a SourceHandler that
     * receives the database being created or upgraded. Any exception while parsing is only
     * printed, and checkJson still runs afterwards.
     */
    private void fillSource(SQLiteDatabase db) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            try (InputStream is = getContext().getResources().openRawResource(R.raw.source)) {
                SourceHandler wxh = new SourceHandler(getContext(), db);
                parser.parse(is, wxh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = sp.edit();
        checkJson(db, sp);
        editor.commit();
    }

    /**
     * Widget rows are restored from preferences only when no app version has been stored yet, or
     * when firstStart is true or absent. When this runs inside the checkDatabase insert, the new
     * version is not yet saved, so during an upgrade localVersion still holds the previous name.
     */
    private void checkJson(SQLiteDatabase db, SharedPreferences sp) {
        String currentVersion = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String localVersion = sp.getString("currentVersion", "none");
        boolean firstStart = sp.getBoolean("firstStart", true);
        if (localVersion.equals("none") || firstStart) {
            checkFirstJson(db, sp);
        }

    }

    // Restores the widget list saved as JSON in the preferences.
    private void checkFirstJson(SQLiteDatabase db, SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        try {
            String jsonWidget;

            jsonWidget = sp.getString("jsonWidget", null);

            // The stored object holds arrays widget1, widget2 and widget3 for widget types 1 to 3,
            // but only for the types whose provider was updated: a launcher updates the provider
            // of the widget placed. Each type present is restored.
            if (jsonWidget != null) {
                JSONObject json = new JSONObject(jsonWidget);
                for (int type = 1; type <= 3; type++) {
                    if (json.has("widget" + type)) {
                        fillWidgetsFromJson(db, json.getJSONArray("widget" + type), type);
                    }
                }
                // Removed only after the arrays were applied, so a restore that throws is tried
                // again at the next start.
                editor.remove("jsonWidget");
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the widget rows of the given type match the ids in array: listed rows are kept, the
     * others are deleted, and listed ids with no row get new rows. Array entries that are not
     * integers are logged and skipped. Example: array [5, 7] with existing rows 5 and 9 of that
     * type keeps 5, deletes 9 and inserts 7.
     */
    private void fillWidgetsFromJson(SQLiteDatabase db, JSONArray array, int type) {
        ArrayList<String> al = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                al.add("" + array.getInt(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Cursor cursor = db.query(DatabaseHelper.WIDGET_TABLE, null,
                simpleQueryWidgetType + " = ?", new String[]{"" + type}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // al holds the ids as strings, so contains and remove compare the decimal text of
                // the stored widget_id.
                if (al.contains("" + cursor.getInt(cursor.getColumnIndex(simpleQueryWidget)))) {
                    al.remove("" + cursor.getInt(cursor.getColumnIndex(simpleQueryWidget)));
                } else {
                    db.delete(DatabaseHelper.WIDGET_TABLE, simpleQueryWidget + " = ?",
                            new String[]{"" + cursor.getInt(cursor.getColumnIndex(simpleQueryWidget))});
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The new rows get only widget_type and widget_id; city_id and _id stay null.
        for (int i = 0; i < al.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put(simpleQueryWidgetType, type);
            cv.put(simpleQueryWidget, Integer.parseInt(al.get(i)));
            db.insert(DatabaseHelper.WIDGET_TABLE, null, cv);
        }
    }

    /**
     * Gives each added city that has source 6 in the source table a status row for source 6 with
     * update_status 10, the same form addCity uses for each source. updateStatus has already
     * removed the old source 6 rows before this runs.
     */
    private void checkNewVersionCities(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from (select * from " + DatabaseHelper.STATUS_TABLE + " where " +
                simpleQuerySourceId + " = 0) as st inner join " + DatabaseHelper.SOURCE_TABLE + " as su " +
                "on st." + simpleQueryCityId + " = su." + simpleQueryCityId + " where su." + simpleQueryId + " = 6", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                db.execSQL("insert into " + DatabaseHelper.STATUS_TABLE + " (" + simpleQueryCityId + ", " + simpleQueryUpdateStatus + ", " + simpleQuerySourceId +
                        ") values (" + cursor.getInt(cursor.getColumnIndex(simpleQueryCityId)) + ", 10, 6);");
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Each region name gets its index in rg as its _id, counting up from 0. A city's region_id,
     * and the region ids in checkTimeZone, therefore refer to positions in this list, so
     * reordering or inserting names changes which region an existing id points to.
     */
    private void fillRegions(SQLiteDatabase db) {
        String[] rg = {"Республика Хакасия", "Республика Алтай", "Красноярский край", "Тюменская область", "Оренбургская область",
                "Республика Башкортостан", "Краснодарский край", "Архангельская область", "Чеченская республика", "Забайкальский край",
                "Челябинская область", "Республика Саха (Якутия)", "Республика Дагестан", "Приморский край", "Республика Татарстан",
                "Республика Адыгея", "Ростовская область", "Омская область", "Республика Тыва", "Республика Северная Осетия - Алания",
                "Свердловская область", "Чувашская республика", "Алтайский край", "Ставропольский край", "Владимирская область",
                "Саратовская область", "Сахалинская область", "Пермский край", "Томская область", "Белгородская область",
                "Самарская область", "Тульская область", "Иркутская область", "Ханты-Мансийский автономный округ", "Еврейская автономная область",
                "Хабаровский край", "Чукотский автономный округ", "Тверская область", "Кемеровская область", "Воронежская область",
                "Ямало-Ненецкий автономный округ", "Мурманская область", "Московская область", "Камчатский край", "Республика Мордовия",
                "Нижегородская область", "Магаданская область", "Республика Калмыкия", "Амурская область", "Карачаево-Черкесская республика",
                "Республика Бурятия", "Астраханская область", "Кировская область", "Вологодская область", "Новосибирская область",
                "Калининградская область", "Кабардино-Балкарская республика", "Калужская область", "Удмуртская Республика",
                "Ульяновская область", "Пензенская область", "Ленинградская область", "Республика Карелия", "Брянская область",
                "Рязанская область", "Орловская область", "Курская область", "Новгородская область", "Ярославская область",
                "Ненецкий автономный округ", "Костромская область", "Волгоградская область", "Курганская область", "Смоленская область",
                "Псковская область", "Республика Коми", "Ивановская область", "Республика Марий Эл", "Липецкая область", "Удмуртская Республика",
                "Республика Ингушетия", "Тамбовская область", "Республика Коми"};
        for (int i = 0; i < rg.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", i);
            cv.put("region", rg[i]);
            db.insert("region", null, cv);
        }
    }

}
