/*
 * Tests how WeatherConverter turns deviations and raw values into levels, colours and HTML text.
 * converter writes the style and colourDiff settings to the default shared preferences and commits
 * them before constructing, so each converter is built after its settings are stored. getDiff
 * gives a level from 0 to 3, and textColor gives a theme colour for it. wind, getWindDirection and
 * windDirectionAndSpeed turn a pair of wind components into a name, a drawable and HTML, while
 * temp and humPress wrap values in font colour tags.
 */
package ru.caldadex.zwth;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherConverterTest {

    private static WeatherConverter converter(String style, boolean colorDiff) {
        // commit, unlike apply, has finished writing by the time the next line builds the
        // converter.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context()).edit()
                .putString("styles", style).putBoolean("colorDiff", colorDiff).commit();
        return new WeatherConverter(AppTestSupport.context());
    }

    @Test
    public void deviationLevelsPickThemeColours() {
        WeatherConverter dark = converter("dark", true);
        // Type 1 thresholds are 2, 6 and 10; type 0: 1, 3, 5; type 2: 3, 9, 15; any other type: 0.
        int[] diffs = {-4, 2, 3, 6, 7, 10, 11};
        // Traced for type 1: −4 and 2 give 0; 3 passes 2 and gives 1; 6 gives 1 and 7 gives 2; 10
        // gives 2 and 11 gives 3. A level rises only once the diff exceeds a threshold, and a
        // negative diff gives 0 here.
        int[] levels = {0, 0, 1, 1, 2, 2, 3};
        for (int i = 0; i < diffs.length; i++) {
            assertEquals("type 1, diff " + diffs[i], levels[i], dark.getDiff(1, diffs[i]));
        }
        assertEquals(1, dark.getDiff(0, 3));
        assertEquals(2, dark.getDiff(0, 4));
        assertEquals(2, dark.getDiff(2, 15));
        assertEquals(3, dark.getDiff(2, 16));
        // With all thresholds at 0, any positive diff reaches 3, while a diff of 0 stays at 0.
        assertEquals(3, dark.getDiff(7, 1));
        assertEquals(0, dark.getDiff(7, 0));

        String[] darkColours = {"#ffffff", "#ffeb3b", "#ff9800", "#ff5252"};
        String[] lightColours = {"#000000", "#2e7d32", "#e65100", "#c62828"};
        WeatherConverter light = converter("light", true);
        for (int d = 0; d < 4; d++) {
            assertEquals(darkColours[d], dark.textColor(5, d));
            assertEquals(lightColours[d], light.textColor(5, d));
        }
        assertEquals("#ff5252", dark.textColor(5, 9));
        assertEquals("#ff9800", dark.textColor(1, 7));
        // With colour by deviation off every level gets the theme's text colour.
        assertEquals("#ffffff", converter("dark", false).textColor(5, 3));
        assertEquals("#000000", converter("light", false).textColor(2, 40));
    }

    @Test
    public void windSectorsFallBackToTheSmallerThreshold() {
        WeatherConverter c = converter("dark", true);
        // The first component runs north (positive) to south, the second east (positive) to west:
        // {5, 0} is С, {0, 5} В and {−5, −5} ЮЗ. With threshold 5, {−5, 4} counts only the south.
        // {3, −1} and {−2, 2} still name a sector, while {1, −1} gives an empty name.
        int[][] winds = {{5, 0}, {5, 5}, {0, 5}, {-5, 5}, {-5, 4}, {-5, -5}, {4, -5}, {5, -5}, {3, -1}, {-2, 2},
                {1, -1}};
        String[] names = {"С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ", "С", "ЮВ", ""};
        for (int i = 0; i < winds.length; i++) {
            assertEquals(winds[i][0] + "," + winds[i][1], names[i], c.wind(winds[i][0], winds[i][1], 5));
        }
        // The sector's drawable, or 0 when the components name no sector, as with {1, 1}.
        assertEquals(R.drawable.wind_direction_0, c.getWindDirection(3, -1, 5));
        assertEquals(R.drawable.wind_direction_5, c.getWindDirection(-6, -5, 5));
        assertEquals(0, c.getWindDirection(1, 1, 5));
        // A speed of 37 is shown in tenths as 3.7, and direction and speed are each wrapped in
        // their own colour.
        assertEquals("<font color=#ffeb3b>ЮВ</font>  <font color=#ffffff>3.7</font>",
                c.windDirectionAndSpeed(-2, 2, 2, 3, 37, 3));
    }

    @Test
    public void temperatureTextSignsAndColours() {
        WeatherConverter c = converter("light", true);
        // Positive values gain a plus sign, zero stays bare and negatives keep their minus; the
        // minimum and maximum are joined by "...".
        assertEquals("<font color=#000000>-3</font>...<font color=#2e7d32>+2</font>",
                c.temp(-3, 2, 1, 2));
        assertEquals("<font color=#c62828>0</font>...<font color=#e65100>+15</font>",
                c.temp(0, 15, 6, 4));
        assertEquals("<font color=#2e7d32>750</font>", c.humPress(750, 4, true));
        assertEquals("<font color=#e65100>80</font>", c.humPress(80, 7, false));
    }
}
