/*
 * Tests the crash handler the main activity installs. With "saveLogFile" on, an uncaught exception
 * is written to crash_logs on external storage before the earlier handler runs, and only once even
 * after the activity is recreated. With the setting off, nothing is written. crash installs a
 * recording handler before starting the activity, then calls the default handler in place at that
 * point. The list records, for each call the recorder gets, whether the log existed then.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    /**
     * Captured when the test instance is created, before any test replaces it; restoreHandler puts
     * it back after each test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Starts the app with the setting (recreating it if asked), crashes it, and returns what the previous handler saw of the log. */
    private List<Boolean> crash(boolean saveLogFile, File log, boolean recreate) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context()).edit()
                .putBoolean("saveLogFile", saveLogFile).commit();
        List<Boolean> previousSawLog = new ArrayList<>();
        // One entry means the earlier handler was called once; true means the log file already
        // existed at that moment.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousSawLog.add(log.exists()));
        ActivityController<ZWthActivity> main = Robolectric.buildActivity(ZWthActivity.class).setup();
        // The first-run database thread ends here, before the next test: the provider keeps its database in static fields.
        AppTestSupport.awaitDatabase();
        if (recreate) {
            // Recreating runs the activity's setup again, and the once-test then checks that the
            // crash text still appears only once.
            main.recreate();
        }
        // Calls the default handler as it is now, which the test expects the activity to have
        // replaced during setup.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
        return previousSawLog;
    }

    @Test
    public void crashIsWrittenBeforeThePreviousHandlerRuns() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "ru.caldadex.zwth/crash_logs");
        assertEquals(List.of(true), crash(true, log, false));
        // The whole file is read as UTF-8; it must hold the exception line and a stack frame from
        // this class.
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom in test"));
        assertTrue(text, text.contains("at ru.caldadex.zwth.CrashLogTest"));
    }

    @Test
    public void crashIsWrittenOnceAfterTheScreenIsRecreated() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "ru.caldadex.zwth/crash_logs");
        assertEquals(List.of(true), crash(true, log, true));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Equal first and last positions mean the message occurs exactly once.
        assertEquals(text, text.indexOf("boom in test"), text.lastIndexOf("boom in test"));
    }

    @Test
    public void nothingIsWrittenWithTheSettingOff() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "ru.caldadex.zwth/crash_logs");
        // The earlier handler is still called, but no log is written.
        assertEquals(List.of(false), crash(false, log, false));
        assertFalse(log.exists());
    }
}
