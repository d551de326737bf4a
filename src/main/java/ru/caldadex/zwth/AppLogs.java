/*
 * Appends log lines to app_logs in a ru.caldadex.zwth folder on external storage, creating the
 * folder on construction, but only when the saveWeatherProgress preference is true.
 */
package ru.caldadex.zwth;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class AppLogs {
    private File file;
    private Context context;
    private boolean writeLog = false;

    AppLogs(Context context){
        this.context = context;
        file = Environment.getExternalStorageDirectory();
        file = new File(file.getAbsolutePath() + "/ru.caldadex.zwth");
        file.mkdirs();
        // Read once here, so a later change to the preference affects only instances built
        // afterwards.
        writeLog  = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saveWeatherProgress",false);
    }

    public void writeLog(String log){
        if(writeLog){
            try{
                // Opened in append mode and closed on each call, so earlier lines stay.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsolutePath() + "/app_logs",true));
                bw.append(log);
                bw.newLine();
                bw.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
