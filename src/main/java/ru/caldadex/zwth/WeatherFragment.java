/*
 * Shows one city's forecast as an expandable list whose group rows are day summaries from the
 * weather content provider (source 0, day part 0) and whose children are that day's parts from the
 * same source. In tablet landscape a side fragment shows today's weather; otherwise a header
 * fragment sits above the list, and either one receives update and collapse calls from here. A
 * broadcast receiver, registered between onResume and onPause, reloads the list and the side
 * fragments when an update finishes. Preferences choose simple or full rows, the dark or light
 * theme and an optional per-city background image. In full rows each row holds an inner list of
 * the other sources' values, and exId marks the row whose inner list is open.
 */
package ru.caldadex.zwth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherFragment extends Fragment {

    private ExpandableListView elvWeather;
    private WeatherAdapter weatherAdapter;
    private BroadcastReceiver weatherReceiver;
    /**
     * Action the receiver listens for; broadcasts with any other action do not reach
     * updateProgress.
     */
    private IntentFilter weatherFilter = new IntentFilter("ru.caldadex.zwth.WEATHER_UPDATE");
    /**
     * City id from the "city" argument; it stays 0 without arguments, 0 rules out the tablet side
     * layout in checkTabletLand, and the value goes as text into every query.
     */
    private int city = 0;
    /**
     * Display size in pixels, static so every instance shares it; set by getDisplaySize, halved in
     * tablet landscape, and used both to scale the background and to size inner lists.
     */
    private static int displayWidth = 0;
    private static int displayHeight = 0;
    /**
     * True when the tablet side fragment is shown instead of the header; changeView uses it to
     * pick which fragment to put back.
     */
    private boolean land = false;
    /**
     * Header row whose container holds the header fragment; it is added to the list only outside
     * tablet landscape.
     */
    private View headerConteiner;
    /**
     * Side fragment for tablet landscape, set by checkTabletLand.
     */
    private WeatherTodayTabletFragment wttf;
    /**
     * Header fragment for every other layout, set by checkTabletLand.
     */
    private WeatherTodayHeaderFragment headerFragemt;
    private WeatherConverter weatherConverter;
    /**
     * Static row layout choice that setStyle reads from preferences; the adapters read it on every
     * bind, so it has to match the layout the current adapter was built with.
     */
    private static boolean simpleView = true;
    private ImageView ivBackground;
    /**
     * Decoded background bitmap, kept so onStop can recycle it.
     */
    private Bitmap img;
    private Context context;

    /**
     * Theme code, 0 for dark and 1 for light; any other stored theme name keeps the previous
     * value.
     */
    private int style = 0;
    /**
     * Row id whose inner source list is expanded, or -1 for none; source() compares every bound
     * row against it.
     */
    private int exId = -1;

    /**
     * Reads the city argument and recomputes the display size; without arguments both keep their
     * current values.
     */
    public void initialize() {
        if (getArguments() != null) {
            city = getArguments().getInt("city");
            getDisplaySize();
        }
    }

    /**
     * Order matters: context is set before setStyle reads preferences through it, setStyle fixes
     * simpleView before the adapter is built, and checkTabletLand adds the header view before
     * setAdapter. The receiver is only created here; onResume registers it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        setStyle();
        View view = inflater.inflate(R.layout.weather, null);
        headerConteiner = View.inflate(context, R.layout.weather_header_container, null);
        elvWeather = (ExpandableListView) view.findViewById(R.id.elvZWWeather);
        ivBackground = (ImageView) view.findViewById(R.id.ivWBackground);
        checkTabletLand(view);
        if (simpleView) {
            weatherAdapter = new WeatherAdapter(context, getTotalDayCurosr(), R.layout.simple_weather_item, null, null,
                    R.layout.simple_weather_item, null, null);
        } else {
            weatherAdapter = new WeatherAdapter(context, getTotalDayCurosr(), R.layout.weather_item, null, null,
                    R.layout.weather_item, null, null);
        }
        elvWeather.setAdapter(weatherAdapter);
        elvWeather.setItemsCanFocus(false);
        elvWeather.setGroupIndicator(null);
        // Returning false lets the list expand or collapse the group in its default way.
        elvWeather.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        weatherReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The finish extra defaults to false, so a broadcast without it only refreshes the
                // progress display.
                updateProgress(intent.getBooleanExtra("finish", false));
            }
        };
        return view;
    }

    /**
     * Rereads preferences, starts listening for updates, requeries the day list and decodes the
     * background again, since onStop recycles the bitmap.
     */
    @Override
    public void onResume() {
        super.onResume();
        setStyle();
        context.registerReceiver(weatherReceiver, weatherFilter);
        updateWeather();
        setBackgroundImage();
    }

    /**
     * Balances the registration in onResume; the receiver is registered again on the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(weatherReceiver);
    }

    /**
     * Frees the background bitmap's pixels and drops the reference; onResume decodes a new one.
     */
    @Override
    public void onStop() {
        if (img != null) {
            img.recycle();
            img = null;
        }
        super.onStop();
    }

    /**
     * After the normal detach, sets the support Fragment's private mChildFragmentManager field to
     * null by reflection, so the field no longer holds this attach's manager. A missing or
     * inaccessible field becomes a RuntimeException thrown from onDetach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any nonzero from reloads the day list and clears the expanded row. from == 1 comes from the
     * header fragment and leaves it untouched; from == 2 comes from the tablet fragment and leaves
     * it untouched.
     */
    public void colapseInnerList(int from) {
        if (from != 0) {
            updateWeather();
            exId = -1;
        }
        // With from == 0, as after a source button click, nothing is reloaded but both side
        // fragments collapse their lists.
        if (wttf != null && from != 2) {
            wttf.colapseInnerList();
        }
        if (headerFragemt != null && from != 1) {
            headerFragemt.colapseInnerList();
        }
    }

    /**
     * Applies a changed row layout: preferences are reread, a new adapter for simple or full rows
     * is built on a fresh day cursor, and the list is configured as in onCreateView. The side
     * fragment in use is then removed and put back under the same tag in one transaction that goes
     * on the back stack.
     */
    public void changeView() {
        setStyle();
        // The adapter built for the other view is replaced below, so its cursors are closed.
        weatherAdapter.changeCursor(null);
        if (simpleView) {
            weatherAdapter = new WeatherAdapter(context, getTotalDayCurosr(), R.layout.simple_weather_item, null, null,
                    R.layout.simple_weather_item, null, null);
        } else {
            weatherAdapter = new WeatherAdapter(context, getTotalDayCurosr(), R.layout.weather_item, null, null,
                    R.layout.weather_item, null, null);
        }
        elvWeather.setAdapter(weatherAdapter);
        elvWeather.setItemsCanFocus(false);
        elvWeather.setGroupIndicator(null);
        elvWeather.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        // changeCursor swaps in another fresh query and closes the cursor the new adapter was
        // built with.
        updateWeather();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Only the fragment that checkTabletLand placed for the current layout is put back.
        if (land) {
            transaction.remove(wttf);
            transaction.replace(R.id.flZWTodayTablet, wttf, "tabletFragment");
            transaction.addToBackStack(null);
        } else {
            transaction.remove(headerFragemt);
            transaction.replace(R.id.flHCContainer, headerFragemt, "headerFragment");
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Rebinds the current rows with the reread theme; no cursor is queried and the row layouts
     * stay as they were built.
     */
    public void checkStyle() {
        setStyle();
        weatherAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the default display's pixel size into the static fields, then checkOrentation orders
     * them by the current orientation.
     */
    private void getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        float density = getResources().getDisplayMetrics().density;
        checkOrentation();
    }

    /**
     * Swaps the two sizes when their order disagrees with the configured orientation, so width is
     * larger than height only in landscape. For example, in landscape a reading of 800 wide and
     * 1280 high becomes 1280 by 800; in portrait that reading is kept as it is.
     */
    private void checkOrentation() {
        boolean wh = false;
        if (displayWidth > displayHeight) {
            wh = true;
        }
        int temp;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!wh) {
                temp = displayWidth;
                displayWidth = displayHeight;
                displayHeight = temp;
            }
        } else {
            if (wh) {
                temp = displayWidth;
                displayWidth = displayHeight;
                displayHeight = temp;
            }
        }
    }

    /**
     * Loads this city's background from the file path stored under city + "_path" when city +
     * "_visible" is true. The first decode only fills outWidth and outHeight, the sample size is
     * computed from them, and the second decode builds the reduced bitmap; otherwise the image is
     * cleared.
     */
    private void setBackgroundImage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String path = sp.getString(city + "_path", "");
        if (sp.getBoolean(city + "_visible", false) && !path.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateBackgroungScale(options);
            options.inJustDecodeBounds = false;
            img = BitmapFactory.decodeFile(path, options);
            ivBackground.setImageBitmap(img);
            ivBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            ivBackground.setImageBitmap(null);
        }
    }

    /**
     * Starts from the smaller of the rounded height and width ratios to the display, but only when
     * the image exceeds the display on some side, then adds 1 for images taller than 512 pixels
     * and 1 more above 1024. Example: a 4000 by 3000 image on a 1080 by 1920 display gives ratios
     * round(1.56) = 2 and round(3.70) = 4, minimum 2, then 3 and 4, so 4 is returned; a 400 by 300
     * image returns 1.
     */
    private int calculateBackgroungScale(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > displayHeight || width > displayWidth) {
            int heightRatio = Math.round((float) height / (float) displayHeight);
            int widthRatio = Math.round((float) width / (float) displayWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        if (height > 512 || inSampleSize > 512) {
            inSampleSize += 1;
        }
        if (height > 1024 || inSampleSize > 1024) {
            inSampleSize += 1;
        }
        return inSampleSize;
    }

    /**
     * Chooses between the tablet side fragment and the list header. Landscape, at least a large
     * screen and a nonzero city give the side layout: a fragment found by tag is reused, else a
     * new one is added, and the shared display size is halved before being passed to it. Otherwise
     * the side frame is hidden and a header fragment, found or added, fills the header row.
     */
    private void checkTabletLand(View view) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Refreshes city and display size first, so the halving below starts from full-screen
        // values.
        initialize();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && city != 0) {
            if (fm.findFragmentByTag("tabletFragment") == null) {
                wttf = new WeatherTodayTabletFragment();
                wttf.initialize(city, displayWidth, displayHeight);
                ((FrameLayout) view.findViewById(R.id.flZWTodayTablet)).setVisibility(View.VISIBLE);
                transaction.add(R.id.flZWTodayTablet, wttf, "tabletFragment").commit();
            } else {
                wttf = (WeatherTodayTabletFragment) fm.findFragmentByTag("tabletFragment");
            }
            elvWeather.removeHeaderView(headerConteiner);
            // The side fragment and the inner lists get half the screen in each direction; because
            // the fields are static, this holds for every instance until initialize recomputes
            // them.
            displayWidth = displayWidth / 2;
            displayHeight = displayHeight / 2;
            wttf.initialize(city, displayWidth, displayHeight);
            land = true;
        } else {
            ((FrameLayout) view.findViewById(R.id.flZWTodayTablet)).setVisibility(View.GONE);
            if (fm.findFragmentByTag("headerFragment") == null) {
                headerFragemt = new WeatherTodayHeaderFragment();
                transaction.add(R.id.flHCContainer, headerFragemt, "headerFragment").commit();
            } else {
                headerFragemt = (WeatherTodayHeaderFragment) fm.findFragmentByTag("headerFragment");
            }
            // Added with isSelectable false, so tapping the header does not act as a list item
            // click.
            elvWeather.addHeaderView(headerConteiner, null, false);
            headerFragemt.initialize(city, displayWidth, displayHeight);
            initialize();
            land = false;
        }
    }

    /**
     * On a finished update both side fragments reload before this list requeries; their progress
     * display is refreshed on every broadcast, finished or not.
     */
    private void updateProgress(boolean finish) {
        if (finish) {
            if (wttf != null) {
                wttf.updateWeather();
            }
            if (headerFragemt != null) {
                headerFragemt.updateWeather();
            }
            updateWeather();
        }
        if (wttf != null) {
            wttf.sourceProgress();
        }
        if (headerFragemt != null) {
            headerFragemt.sourceProgress();
        }
    }

    /**
     * Creates a fresh WeatherConverter and rereads the row layout and theme; the simple-view key
     * defaults to false, so full rows are used until that preference is set, whatever the field
     * held before.
     */
    private void setStyle() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        weatherConverter = new WeatherConverter(context);
        simpleView = sp.getBoolean("simplwView", false);
        String theme = sp.getString("styles", "dark");
        if (theme.equalsIgnoreCase("dark")) {
            style = 0;
        } else if (theme.equalsIgnoreCase("light")) {
            style = 1;
        }
    }

    /**
     * changeCursor installs a fresh query result and closes the previous cursor.
     */
    private void updateWeather() {
        weatherAdapter.changeCursor(getTotalDayCurosr());
    }

    /**
     * Group rows: every source 0, day part 0 record for this city, ordered by date; WeatherAdapter
     * then asks for each group's day parts by its date.
     */
    private Cursor getTotalDayCurosr() {
        return context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
                "source = ? AND day_part = ? AND city_id = ?", new String[] {"0",
                        "0", "" + city}, "date");
    }

    /**
     * Maps day_part 1 to night, 2 to morning, 3 to day and 4 to evening; 0 gives an empty label
     * and any value outside 0 to 4 throws ArrayIndexOutOfBoundsException. Children exclude day
     * part 100, so those rows never reach this lookup from WeatherAdapter.
     */
    private String getDayPart(int i) {
        String dp[] = {"", getString(R.string.night), getString(R.string.morning), getString(R.string.day), getString(R.string.evening)};
        return dp[i];
    }

    /**
     * Turns a yyyy-MM-dd date into a short weekday and day.month, adding the today or tomorrow
     * label when the same format of the current or next day matches; the year is not compared.
     * Each ", " then becomes a line break, so weekday, date and label sit on separate lines. A
     * null date gives an empty string; an unparsable one is logged and also yields an empty string
     * with no label.
     */
    private String getDayDate(String date) {
        String dd = "";
        if (date != null) {
            SimpleDateFormat df = new SimpleDateFormat("EE, dd.MM");
            try {
                dd = df.format((new SimpleDateFormat("yyyy-MM-dd")).parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (df.format(new Date()).equals(dd)) {
                dd += ", " + getString(R.string.today);
            } else {
                Calendar cl = Calendar.getInstance();
                cl.setTime(new Date());
                cl.add(Calendar.DAY_OF_YEAR, 1);
                if (df.format(cl.getTime()).equalsIgnoreCase(dd)) {
                    dd += ", " + getString(R.string.tomorow);
                }
            }
        }
        return dd.replaceAll(", ", "\n");
    }

    /**
     * Returns the theme's weekday or weekend background drawable. The weekday is formatted in the
     * Russian locale and compared, ignoring case, with the day_sat and day_sun strings, so those
     * strings must hold Russian short weekday names for weekends to be found. A style other than 0
     * or 1 returns 0.
     */
    private int setDayofweekColor(String d) {
        int c = 0;
        if (style == 0) {
            c = R.drawable.weather_item_weekdays;
        } else if (style == 1) {
            c = R.drawable.weather_light_item_weekdays;
        }
        String dd = "";
        try {
            dd = (new SimpleDateFormat("E", new Locale("ru", "RU"))).format((new SimpleDateFormat("yyyy-MM-dd")).parse(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dd.equalsIgnoreCase(context.getResources().getString(R.string.day_sat)) || dd.equalsIgnoreCase(context.getResources().getString(R.string.day_sun))) {
            if (style == 0) {
                c = R.drawable.weather_item_weekends;
            } else if (style == 1) {
                c = R.drawable.weather_light_item_weekends;
            }
        }
        return c;
    }

    /**
     * Fills one full row's inner list and source icon bar. The inner list gets the display size,
     * is tagged with the row's _id and is bound to a WeatherInnerAdapter over the sourceNullGroup
     * query; its single group opens only when that id equals exId. The bar shows one icon per
     * record from another source for the same city, date and day part.
     */
    private void source(View view, final Cursor cursor, final boolean today) {
        final InnerListView innerLV = (InnerListView) view.findViewById(R.id.elvWIInnerList);
        final LinearLayout llSource = (LinearLayout) view.findViewById(R.id.llWISource);
        innerLV.setMeasureSize(displayWidth, displayHeight);
        innerLV.requestLayout();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        innerLV.setTag(R.id.first_key, id);
        innerLV.setAdapter(new WeatherInnerAdapter(id, context, context.getContentResolver().query(
                Uri.parse("content://ru.caldadex.zwth.weather/sourceNullGroup"), null, null, null, null),
                R.layout.weather_inner_item, null, null, R.layout.weather_inner_item, null, null));
        if (exId == id) {
            innerLV.expandGroup(0);
        } else {
            innerLV.collapseGroup(0);
        }
        // List views are recycled, so icons from an earlier row are removed before this row's are
        // added.
        llSource.removeAllViews();
        llSource.setBackgroundResource(R.drawable.my_source_button);
        LinearLayout sourcesImages = new LinearLayout(context);
        sourcesImages.setOrientation(LinearLayout.HORIZONTAL);
        sourcesImages.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Cursor cr = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
                "source != ? AND city_id = ? AND date = ? AND day_part = ?", new String[] {
                        "0", "" + city, cursor.getString(cursor.getColumnIndex("date")),
                        cursor.getString(cursor.getColumnIndex("day_part"))}, null);
        int sll = 0;
        if (cr != null && cr.moveToFirst()) {
            do {
                ImageView iv = new ImageView(context);
                iv.setImageDrawable(weatherConverter.getSourceImage(cr.getInt(cr.getColumnIndex("source"))));
                sourcesImages.addView(iv, lp);
                sll++;
                // With today false, the third icon closes the first row and any further icons go
                // into one new row; no other break happens. Five sources give a row of three and a
                // row of two.
                if (!today && sll == 3) {
                    llSource.addView(sourcesImages);
                    sourcesImages = new LinearLayout(context);
                    sourcesImages.setOrientation(LinearLayout.HORIZONTAL);
                    sourcesImages.setGravity(Gravity.RIGHT);
                }
            } while (cr.moveToNext());
        }
        if (cr != null) {
            cr.close();
        }
        // When exactly three icons were placed their row is already added; otherwise the current
        // row, possibly empty, is added here.
        if (sll != 3) {
            llSource.addView(sourcesImages);
        }
        // A click toggles this row: exId is cleared if its list is open and set to its tagged id
        // otherwise, the side fragments collapse their lists, and the rebind opens only the row
        // that matches exId.
        llSource.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (innerLV.isGroupExpanded(0)) {
                    exId = -1;
                } else {
                    exId = (Integer) innerLV.getTag(R.id.first_key);
                }
                colapseInnerList(0);
                weatherAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Inner list for one row, with id holding that row's _id; the group cursor comes from the
     * sourceNullGroup query and the children are the other sources' records for the row's date and
     * day part.
     */
    private class WeatherInnerAdapter extends SimpleCursorTreeAdapter {
        int id = -1;

        WeatherInnerAdapter(int id, Context context, Cursor cursor, int grouplayout, String[] groupFrom, int[] groupTo, int childlayout, String[] iChildFrom, int[] childTo) {
            super(context, cursor, grouplayout, groupFrom, groupTo, childlayout, iChildFrom, childTo);
            this.id = id;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Looks up the row's date and day part by id; when no record is found both stay empty
            // strings.
            Cursor info = context.getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null, "_id = ?",
                    new String[] {"" + id}, null);
            String date = "";
            String day_part = "";
            if (info != null && info.moveToFirst()) {
                date = info.getString(info.getColumnIndex("date"));
                day_part = info.getString(info.getColumnIndex("day_part"));
            }
            if (info != null) {
                info.close();
            }
            // Day part 100 goes to the source100 URI with date, city and day part as selection
            // arguments and a null selection; any other day part selects source != 0 records from
            // simpleQuery.
            return day_part.equalsIgnoreCase("100") ? context.getContentResolver().query(
                    Uri.parse("content://ru.caldadex.zwth.weather/source100"), null, null, new String[] {"" + date, "" + city, day_part}, null) : context
                    .getContentResolver().query(Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
                            "date = ? AND city_id = ? AND day_part = ? AND source != ?",
                            new String[] {"" + date, "" + city, "" + day_part, "0"}, null);
        }

        /**
         * Builds the temperature as min...max with a plus only on positive values, so 3 and 7 give
         * "+3...+7" and -2 and 0 give "-2...0". Wind speed is stored in tenths, so 35 shows as
         * 3.5.
         */
        @Override
        public void bindChildView(View view, Context context, Cursor c, boolean islastChild) {
            String temp = "";
            int tmin = c.getInt(c.getColumnIndex("temp_min"));
            int tmax = c.getInt(c.getColumnIndex("temp_max"));
            if (tmin > 0) {
                temp += "+";
            }
            temp += tmin + "...";
            if (tmax > 0) {
                temp += "+";
            }
            temp += tmax;
            ((ImageView) view.findViewById(R.id.ivWIIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(c.getInt(c.getColumnIndex("weather_cloud")),
                    c.getInt(c.getColumnIndex("weather_rain")), c.getInt(c.getColumnIndex("weather_snow")), c.getInt(c.getColumnIndex("weather_lighting")),
                    c.getInt(c.getColumnIndex("weather_hail"))));
            ((ImageView) view.findViewById(R.id.ivWIIWeatherTypeImg)).setAdjustViewBounds(true);
            ((TextView) view.findViewById(R.id.tvWIITemp)).setText(temp);
            ((TextView) view.findViewById(R.id.tvWIIWind)).setText(weatherConverter.wind(c.getInt(c.getColumnIndex("wind_direction_vertical")),
                    c.getInt(c.getColumnIndex("wind_direction_horizontal")), 5)
                    + " " + c.getInt(c.getColumnIndex("wind_speed")) / 10.0f);
            ((TextView) view.findViewById(R.id.tvWIIWind)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.wind, 0, 0, 0);
            // Zero humidity or pressure shows blanks instead of 0, keeping the icon in place.
            if (c.getInt(c.getColumnIndex("humidity")) != 0) {
                ((TextView) view.findViewById(R.id.tvWIIHumidity)).setText("" + c.getInt(c.getColumnIndex("humidity")));
            } else {
                ((TextView) view.findViewById(R.id.tvWIIHumidity)).setText("    ");
            }
            ((TextView) view.findViewById(R.id.tvWIIHumidity)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.humidity, 0, 0, 0);
            if (c.getInt(c.getColumnIndex("pressure")) != 0) {
                ((TextView) view.findViewById(R.id.tvWIIPressure)).setText("" + c.getInt(c.getColumnIndex("pressure")));
            } else {
                ((TextView) view.findViewById(R.id.tvWIIPressure)).setText("      ");
            }
            ((TextView) view.findViewById(R.id.tvWIIPressure)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pressure, 0, 0, 0);
            ((ImageView) view.findViewById(R.id.ivWIISource)).setImageDrawable(weatherConverter.getSourceImage(c.getInt(c.getColumnIndex("source"))));
        }

        /**
         * Skips null observers and passes the others to the base class.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        /**
         * Group rows stay empty: views left in llWIIMain by a recycled view are removed on each
         * bind.
         */
        @Override
        public void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            ((LinearLayout) view.findViewById(R.id.llWIIMain)).removeAllViews();
        }
    }

    /**
     * Outer list adapter: groups come from the day cursor and children are the day parts of the
     * same day; both kinds bind through simpleView or fullView according to the static flag.
     */
    private class WeatherAdapter extends SimpleCursorTreeAdapter {

        WeatherAdapter(Context context, Cursor cursor, int grouplayout, String[] groupFrom, int[] groupTo, int childlayout, String[] iChildFrom, int[] childTo) {
            super(context, cursor, grouplayout, groupFrom, groupTo, childlayout, iChildFrom, childTo);
        }

        /**
         * Children share the group's date, city and source 0 but exclude day part 0, which is the
         * group's own summary, and day part 100.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            return context
                    .getContentResolver()
                    .query(
                            Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"),
                            null,
                            "source = ? AND city_id = ? AND date = ? AND day_part != ? AND day_part != ?",
                            new String[] {"0", "" + city, groupCursor.getString(groupCursor.getColumnIndex("date")),
                                    "0", "100"}, null);
        }

        /**
         * Children bind with group false, so they show the day-part label and keep their layout's
         * background.
         */
        @Override
        public void bindChildView(View view, Context context, Cursor cursor, boolean islastChild) {
            if (simpleView) {
                simpleView(view, context, cursor, false);
            } else {
                fullView(view, context, cursor, false);
            }
        }

        @Override
        public void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            if (simpleView) {
                simpleView(view, context, cursor, true);
            } else {
                fullView(view, context, cursor, true);
            }
        }

        /**
         * Group rows get the weekday or weekend background and the date label; child rows get the
         * day-part label. Temperature and weather-type text come from weatherConverter as HTML and
         * are rendered with Html.fromHtml.
         */
        private void simpleView(View view, Context context, Cursor cursor, boolean group) {
            String temp = weatherConverter.temp(cursor.getInt(cursor.getColumnIndex("temp_min")), cursor.getInt(cursor.getColumnIndex("temp_max")),
                    cursor.getInt(cursor.getColumnIndex("temp_min_color")), cursor.getInt(cursor.getColumnIndex("temp_max_color")));
            if (group) {
                ((LinearLayout) view.findViewById(R.id.llSWIMainLayout)).setBackgroundResource(setDayofweekColor(cursor.getString(cursor.getColumnIndex("date"))));
            }
            ((ImageView) view.findViewById(R.id.ivSWIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
                    cursor.getInt(cursor.getColumnIndex("weather_rain")), cursor.getInt(cursor.getColumnIndex("weather_snow")),
                    cursor.getInt(cursor.getColumnIndex("weather_lighting")), cursor.getInt(cursor.getColumnIndex("weather_hail"))));
            ((ImageView) view.findViewById(R.id.ivSWIWeatherTypeImg)).setAdjustViewBounds(true);
            ((TextView) view.findViewById(R.id.tvSWITemperature)).setText(Html.fromHtml(temp));
            if (group) {
                ((TextView) view.findViewById(R.id.tvSWIDayPart)).setText(getDayDate(cursor.getString(cursor.getColumnIndex("date"))));
            } else {
                ((TextView) view.findViewById(R.id.tvSWIDayPart)).setText(getDayPart(cursor.getInt(cursor.getColumnIndex("day_part"))));
            }
            ((TextView) view.findViewById(R.id.tvSWIDayPart)).setTypeface(null, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.tvSWIWeatherType)).setText(Html.fromHtml(weatherConverter.getWeatherType(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
                    cursor.getInt(cursor.getColumnIndex("weather_cloud_color")), cursor.getInt(cursor.getColumnIndex("weather_rain")),
                    cursor.getInt(cursor.getColumnIndex("weather_rain_color")), cursor.getInt(cursor.getColumnIndex("weather_snow")),
                    cursor.getInt(cursor.getColumnIndex("weather_snow_color")), cursor.getInt(cursor.getColumnIndex("weather_lighting")),
                    cursor.getInt(cursor.getColumnIndex("weather_lighting_color")), cursor.getInt(cursor.getColumnIndex("weather_hail")),
                    cursor.getInt(cursor.getColumnIndex("weather_hail_color")))));
        }

        /**
         * Same group and child split as simpleView, plus wind, humidity and pressure with unit
         * strings, coloured by weatherConverter from their *_color columns. source() runs first,
         * so every group and child row gets its own inner source list and icon bar.
         */
        private void fullView(View view, Context context, Cursor cursor, boolean group) {
            String temp = weatherConverter.temp(cursor.getInt(cursor.getColumnIndex("temp_min")), cursor.getInt(cursor.getColumnIndex("temp_max")),
                    cursor.getInt(cursor.getColumnIndex("temp_min_color")), cursor.getInt(cursor.getColumnIndex("temp_max_color")));
            source(view, cursor, false);
            if (group) {
                ((LinearLayout) view.findViewById(R.id.llWIMainLayout)).setBackgroundResource(setDayofweekColor(cursor.getString(cursor.getColumnIndex("date"))));
            }
            ((ImageView) view.findViewById(R.id.ivWIWeatherTypeImg)).setImageDrawable(weatherConverter.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
                    cursor.getInt(cursor.getColumnIndex("weather_rain")), cursor.getInt(cursor.getColumnIndex("weather_snow")),
                    cursor.getInt(cursor.getColumnIndex("weather_lighting")), cursor.getInt(cursor.getColumnIndex("weather_hail"))));
            ((ImageView) view.findViewById(R.id.ivWIWeatherTypeImg)).setAdjustViewBounds(true);
            ((TextView) view.findViewById(R.id.tvWITemperature)).setText(Html.fromHtml(temp));
            if (group) {
                ((TextView) view.findViewById(R.id.tvWIDayPart)).setText(getDayDate(cursor.getString(cursor.getColumnIndex("date"))));
            } else {
                ((TextView) view.findViewById(R.id.tvWIDayPart)).setText(getDayPart(cursor.getInt(cursor.getColumnIndex("day_part"))));
            }
            ((TextView) view.findViewById(R.id.tvWIDayPart)).setTypeface(null, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.tvWIWind)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.wind, 0, 0, 0);
            ((TextView) view.findViewById(R.id.tvWIWindDirectionAndSpeed)).setText(Html.fromHtml(weatherConverter.windDirectionAndSpeed(cursor.getInt(cursor.getColumnIndex("wind_direction_vertical")),
                    cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")), cursor.getInt(cursor.getColumnIndex("wind_direction_vertical_color")),
                    cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal_color")), cursor.getInt(cursor.getColumnIndex("wind_speed")),
                    cursor.getInt(cursor.getColumnIndex("wind_speed_color")))
                    + context.getString(R.string.wind_n)));
            ((TextView) view.findViewById(R.id.tvWIWindDirectionAndSpeed)).setCompoundDrawablesWithIntrinsicBounds(weatherConverter.getWindDirection(cursor.getInt(cursor
                    .getColumnIndex("wind_direction_vertical")), cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")), 5), 0, 0, 0);
            ((TextView) view.findViewById(R.id.tvWIHumidity)).setText(cursor.getInt(cursor.getColumnIndex("humidity")) + "%");
            ((TextView) view.findViewById(R.id.tvWIHumidity)).setTextColor(weatherConverter.resColor(2, cursor.getInt(cursor.getColumnIndex("humidity_color"))));
            ((TextView) view.findViewById(R.id.tvWIHumidity)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.humidity, 0, 0, 0);
            ((TextView) view.findViewById(R.id.tvWIPressure)).setText(cursor.getInt(cursor.getColumnIndex("pressure"))
                    + context.getResources().getString(R.string.pressure_n));
            ((TextView) view.findViewById(R.id.tvWIPressure)).setTextColor(weatherConverter.resColor(1, cursor.getInt(cursor.getColumnIndex("pressure_color"))));
            ((TextView) view.findViewById(R.id.tvWIPressure)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pressure, 0, 0, 0);
            ((TextView) view.findViewById(R.id.tvWIWeatherType)).setText(Html.fromHtml(weatherConverter.getWeatherType(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
                    cursor.getInt(cursor.getColumnIndex("weather_cloud_color")), cursor.getInt(cursor.getColumnIndex("weather_rain")),
                    cursor.getInt(cursor.getColumnIndex("weather_rain_color")), cursor.getInt(cursor.getColumnIndex("weather_snow")),
                    cursor.getInt(cursor.getColumnIndex("weather_snow_color")), cursor.getInt(cursor.getColumnIndex("weather_lighting")),
                    cursor.getInt(cursor.getColumnIndex("weather_lighting_color")), cursor.getInt(cursor.getColumnIndex("weather_hail")),
                    cursor.getInt(cursor.getColumnIndex("weather_hail_color")))));
        }

        /**
         * Same null guard as in WeatherInnerAdapter.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }
}
