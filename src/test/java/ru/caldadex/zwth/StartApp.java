package ru.caldadex.zwth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (its name keeps it out of the test run): Android's part under Robolectric.
 * Launches ZWthActivity as the launcher would, lets the first-run database build finish and saves
 * the window as target/zwth-start.png. Run: mvn -q test -Dtest=StartApp#start
 * With -Dcity=N it adds that city and taps Refresh; the host's part runs the update service (the
 * weather sites through the stand-in, named with -Dhttp.proxyHost and -Dhttp.proxyPort).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String city = System.getProperty("city");
        if (city != null) {
            AppTestSupport.buildDatabase();
            AppTestSupport.addCity(Integer.parseInt(city), true);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ZWthActivity activity = Robolectric.buildActivity(ZWthActivity.class, launch).setup().get();
        if (city == null) {
            AppTestSupport.awaitDatabase();
        } else {
            shadowOf(activity).clickMenuItem(R.id.mZMRefresh);
            WeatherUpdateTest.serve(shadowOf(activity).getNextStartedService());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/zwth-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Writes sample pages of the weather sites for Москва (city 1), dated now, to target/pages. */
    @Test
    public void pages() throws Exception {
        File pages = new File(System.getProperty("user.dir"), "target/pages");
        WeatherUpdateTest.writePages(pages);
        System.out.println("Pages: " + pages.getAbsolutePath());
    }
}
