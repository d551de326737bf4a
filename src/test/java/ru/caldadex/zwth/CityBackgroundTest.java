/*
 * Checks that an image picked from the gallery becomes city 1's background, both in the city
 * dialog in settings and behind the forecast on the main screen. The test writes a real 6 by 4 red
 * PNG and registers a provider under the "media" authority whose query returns that file's path.
 * It answers the pick intent with a media URI, then checks the decoded bitmap and the stored
 * "1_path" and "1_visible" preferences. The image must survive reopening settings and the main
 * activity's stop and restart. dialogImage reads the latest dialog shown, so it has to follow
 * openCity.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Native graphics, as the start uses: the picked file is a real PNG, decoded for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityBackgroundTest {

    @Test
    public void pickedImageShowsInCityDialogAndBehindForecast() throws Exception {
        AppTestSupport.buildDatabase();
        AppTestSupport.addCity(1, true);
        // The file goes in the app's cache directory; its path is what the app is expected to
        // store under "1_path".
        final File png = new File(AppTestSupport.context().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(png);
        // Width 6 and height 4 differ, so the later checks on width 6 and height 4 tell the two
        // dimensions apart; pixel (5, 3) is the bottom-right corner.
        Bitmap picked = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The gallery's provider: the picked row's DATA column holds the file's path.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            // Returns a one-row cursor holding only the DATA column, whatever the arguments, so
            // any media URI resolves to the PNG.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                c.addRow(new Object[] {png.getPath()});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });

        WeatherPreferences prefs = openCity();
        // Tapping the dialog's image should start a pick for result from the external images
        // collection, with request code 1.
        dialogImage().performClick();
        ShadowActivity.IntentForResult pick = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(1, pick.requestCode);
        // Delivers RESULT_OK with media row 7; the app resolves it through the provider above to
        // the file's path.
        shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // A width of 6 shows the picked file was decoded into the dialog's image view.
        assertEquals(6, shown(dialogImage()).getWidth());
        assertEquals(png.getPath(), PreferenceManager.getDefaultSharedPreferences(prefs).getString("1_path", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("1_visible", false));
        // Settings opened again: the city's new dialog shows the stored image.
        openCity();
        // Height 4 comes from the stored path, since this settings activity is freshly built.
        assertEquals(4, shown(dialogImage()).getHeight());

        // Idling the main looper lets posted work finish before ivWBackground is read.
        ActivityController<ZWthActivity> main = Robolectric.buildActivity(ZWthActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView behind = (ImageView) main.get().findViewById(R.id.ivWBackground);
        assertEquals(6, shown(behind).getWidth());
        // The last pixel of the 6 by 4 image is still red, so the decoded content is the file's
        // and not only its size.
        assertEquals(Color.RED, shown(behind).getPixel(5, 3));
        // onStop recycles the image; back on screen the forecast shows a live one.
        main.pause().stop().restart().start().resume();
        behind = (ImageView) main.get().findViewById(R.id.ivWBackground);
        // After the pause, stop, restart, start and resume cycle, the view must hold a bitmap that
        // has not been recycled.
        assertFalse(shown(behind).isRecycled());
    }

    /** Settings, the cities screen, then city 1, as the user taps them. */
    private static WeatherPreferences openCity() {
        // Each call builds a new settings activity, then opens the mainScreen and citiesScreen
        // screens through onItemClick, passing each target preference's order as the clicked
        // position.
        WeatherPreferences prefs = Robolectric.buildActivity(WeatherPreferences.class).setup().get();
        ((PreferenceScreen) prefs.findPreference("mainScreen")).onItemClick(null, null,
                prefs.findPreference("citiesScreen").getOrder(), 0);
        ((PreferenceScreen) prefs.findPreference("citiesScreen")).onItemClick(null, null,
                prefs.findPreference("1").getOrder(), 0);
        return prefs;
    }

    private static ImageView dialogImage() {
        // After openCity this is the city dialog's background image view.
        return (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.ivCDBackground);
    }

    private static Bitmap shown(ImageView view) {
        // Casts the drawable to BitmapDrawable, so a view showing any other drawable, or none,
        // makes the test fail with an exception.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
