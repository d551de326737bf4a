/*
 * Dispatches on the broadcast action: NEW_DAY runs the daily step, a package replacement sends an
 * insert to the provider's checkDatabase path, and any other action reschedules both alarms.
 * Scheduling sets a repeating alarm that starts WeatherUpdateService at the weatherUpdatesPeriod
 * interval, or cancels it when that is "0", plus a daily alarm that broadcasts NEW_DAY. The daily
 * step acts only when the installed version name equals the stored currentVersion. It then deletes
 * through the checkTimeZone path and broadcasts WEATHER_UPDATE with finish set to true.
 */
package ru.caldadex.zwth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    private AlarmManager updateAlarm;
    private AlarmManager newDayAlarm;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // "0", also the default, means periodic updates are off.
        String update  = PreferenceManager.getDefaultSharedPreferences(context).getString("weatherUpdatesPeriod","0");
        updateAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);;
        newDayAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(intent.getAction().equalsIgnoreCase("ru.caldadex.zwth.NEW_DAY")){
            newDay();
        }else if(intent.getAction().equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED")){
            updatePackage();
        } else {
            setAlarm(intent , update);
        }
    }


    private void setAlarm(Intent intent, String update) {
        Intent serviceIntent = new Intent(context, WeatherUpdateService.class);
        Intent newDayIntent = new Intent("ru.caldadex.zwth.NEW_DAY");
        // Request code 0 and flags 0 return the same PendingIntent for an equal intent, so each
        // call replaces the earlier alarm and cancel finds it.
        PendingIntent servicePendingIntent = PendingIntent.getService(context, 0, serviceIntent,0);
        PendingIntent newDayPendingIntent = PendingIntent.getBroadcast(context,0,newDayIntent,0);
        if(update.equals("0")) {
            updateAlarm.cancel(servicePendingIntent);
        } else {
            // update period is given in hours
            updateAlarm.setRepeating(AlarmManager.RTC, 0, (int) (Float.parseFloat(update) * 3600000), servicePendingIntent);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Starts today at 00:05; if that time has passed, the first NEW_DAY fires at once, then
        // daily.
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MINUTE,5);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        newDayAlarm.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,newDayPendingIntent);
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            newDay();
        }
    }

    private void newDay(){
        String currentVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion  = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String localVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("currentVersion" , "none");
        // With the default "none", nothing happens until currentVersion is stored for this exact
        // version name.
        if(currentVersion.equals(localVersion)) {
            context.getContentResolver().delete(Uri.parse("content://ru.caldadex.zwth.weather/checkTimeZone"),null,null);
            Intent intent = new Intent("ru.caldadex.zwth.WEATHER_UPDATE");
            intent.putExtra("finish" , true);
            context.sendBroadcast(intent);
        }
    }

    private void updatePackage(){
        context.getContentResolver().insert(Uri.parse("content://ru.caldadex.zwth.weather/checkDatabase"),null);
    }
}
