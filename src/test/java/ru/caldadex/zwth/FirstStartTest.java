/*
 * Drives a first launch of ZWthActivity under Robolectric and checks what an empty install shows.
 * After setup the test waits on AppTestSupport.awaitDatabase before querying, so the city list it
 * reads through the app's content provider has been built. The screen with no chosen city is then
 * checked: the add link is visible and the pager hidden. Tapping the link must start
 * WeatherPreferences with the firstAdd extra set.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartBuildsCitiesAndOffersToAddOne() throws Exception {
        ActivityController<ZWthActivity> controller = Robolectric.buildActivity(ZWthActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        AppTestSupport.awaitDatabase();
        ZWthActivity activity = controller.get();

        // "100" goes in the selection slot, as the addCityList query takes it. At least 35 rows,
        // and a non-empty region in the first, show the list was filled.
        Cursor cities = activity.getContentResolver().query(Uri.parse(AppTestSupport.URI + "addCityList"),
                null, "100", null, null);
        assertTrue("cities from source.xml: " + cities.getCount(), cities.getCount() >= 35);
        assertTrue(cities.moveToFirst());
        assertTrue(cities.getString(cities.getColumnIndex("region")).length() > 0);

        TextView add = (TextView) activity.findViewById(R.id.tvZAdd);
        assertEquals(View.VISIBLE, add.getVisibility());
        // With no city chosen, the add link shows in place of the weather pager.
        assertEquals(View.GONE, activity.findViewById(R.id.vpZWeatherPager).getVisibility());
        add.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherPreferences.class.getName(), next.getComponent().getClassName());
        // Reading with a default of false means a missing extra fails this check just as a false
        // one would.
        assertTrue(next.getBooleanExtra("firstAdd", false));
    }
}
