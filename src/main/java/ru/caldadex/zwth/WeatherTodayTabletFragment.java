/*
 * Shows one city's weather for today on a tablet screen and keeps it in step with a content
 * provider under the weather authority. The headline (the current reading or the current day part)
 * and the next four day parts come from rows with source 0, while rows from other sources fill
 * small icon boxes, a progress strip and expandable inner lists. initialize must run before the
 * view is created, because the city id and display size feed every query and list measurement.
 * onCreateView picks the simple or full layout, computes cityTime and fills the four part slots,
 * and onResume/updateWeather refill the headline and the slots. exNId and exPId are shared by the
 * source click handlers and setInerLLSatus: a positive value means that row's inner list is open.
 */
package ru.caldadex.zwth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherTodayTabletFragment extends Fragment {

	/**
	 * Taken from the hosting activity in onCreateView; preferences, the converter, the provider
	 * queries and the toasts all go through it, so none of them can run before the view is
	 * created.
	 */
	private Context context;

	/**
	 * Device time shifted so that formatting it in the device zone shows the city's wall clock
	 * (see getCurentTime). It is computed only in onCreateView, so the day part chosen later comes
	 * from the moment the view was created.
	 */
	private Date cityTime;

	/**
	 * Provider row id of the city. Nearly every query filters on it, and it is passed to
	 * WeatherUpdateService. It stays 0 until initialize is called.
	 */
	private int city = 0;
	/**
	 * Root of the inflated layout; every view lookup outside the inner adapter goes through it.
	 */
	private View vi;
	private WeatherConverter weatherConverter;
	/**
	 * _id of the headline row, kept negative while its inner list is collapsed and positive while
	 * it is open, so flipping the sign toggles the list without losing the row. -1 means no
	 * headline row has been bound yet.
	 */
	private int exNId = -1;
	/**
	 * _id of the day-part row whose inner list is open, or -1 when none is open.
	 */
	private int exPId = -1;
	/**
	 * Replaced by the preference in setStyle before the first inflation, so this initial value
	 * never picks the layout.
	 */
	private boolean simpleView = true;
	/**
	 * Static, so every instance shares the size most recently passed to initialize. setInerLLSatus
	 * hands it to both inner lists.
	 */
	private static int displayWidth;
	private static int displayHeight;

	/**
	 * Must be called before the fragment's view is created. The city drives the queries in
	 * onCreateView, and the size is needed once a list is rebuilt.
	 */
	public void initialize(int city, int dWidth, int dHeight) {
		this.city = city;

		displayWidth = dWidth;
		displayHeight = dHeight;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Set first because setStyle reads preferences through it.
		context = getActivity();
		// Runs before inflation so that simpleView already holds the preference when the layout is
		// chosen. getView() is still null here, so the preference is read.
		setStyle();
		View view;
		if (simpleView)
			view = inflater.inflate(R.layout.simple_weather_today_tablet, null);
		else
			view = inflater.inflate(R.layout.weather_today_tablet, null);
		// cityTime has to exist before todayPartWeather, because getCurentPart and
		// getCurentPartDate both read it.
		getCurentTime();
		// Assigned before todayPartWeather, which finds its slot views through vi.
		vi = view;
		// Only the four part slots are filled here. The headline and the update button are set up
		// by updateWeather from onResume, which refills the slots as well.
		todayPartWeather();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the converter. The view preference is not re-read, since the layout already
		// inflated is not swapped.
		setStyle();
		updateWeather();
	}

	/**
	 * Refills the headline, progress strip and part slots from the provider. It needs a created
	 * view, since every step writes into vi.
	 */
	public void updateWeather() {
		todayWeather();
		todayPartWeather();
	}

	/**
	 * Closes both inner lists. A positive exNId is made negative so the row id survives for the
	 * next toggle, for example 12 becomes -12. exPId is cleared, then both lists are rebuilt.
	 */
	public void colapseInnerList() {
		if (exNId > 0)
			exNId = exNId * (-1);
		exPId = -1;
		setInerLLSatus();
	}

	/**
	 * Asks the parent to collapse its own inner lists. The cast requires this fragment to be
	 * nested inside a WeatherFragment.
	 */
	private void sendColapse() {
		((WeatherFragment) getParentFragment()).colapseInnerList(2);
	}

	/**
	 * A new converter is built on every call, so resources and settings it reads are picked up
	 * again on resume.
	 */
	private void setStyle() {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		weatherConverter = new WeatherConverter(context);
		// The preference key must match, exactly as spelled, the key that writes this setting.
		// When the key is absent, the full view is used. It is read only while the view is
		// created: a kept view keeps its layout.
		if (getView() == null)
			simpleView = sp.getBoolean("simplwView", false);
	}

	/**
	 * Builds HTML for the headline wind. Direction is coloured by the sum of both direction colour
	 * codes, and speed is stored in tenths, so 35 shows as 3.5. The result looks like <font
	 * color=A>direction</font>  <font color=B>3.5</font> followed by the wind unit string.
	 */
	private String windDirectionAndSpeed(final int directionv,
			final int directionh, final int ddiffv, final int ddiffh,
			final int speed, final int sdiff) {
		String wind = "<font color="
				+ weatherConverter.textColor(2, ddiffv + ddiffh) + ">";
		wind += weatherConverter.wind(directionv, directionh, 5) + "</font>  ";
		wind += "<font color=" + weatherConverter.textColor(2, sdiff) + ">";
		wind += ((float) speed) / 10 + "</font>";
		return (wind + getString(R.string.wind_n));
	}

	/**
	 * Fills a clickable box with the icons of every non-zero source that has a row for the same
	 * city, date and day part as the given row. With today set, the box is llWTTSource inside the
	 * view; otherwise the view itself is the box. Clicking it toggles an inner list.
	 */
	private void source(View view, final Cursor cursor, final boolean today) {
		LinearLayout llSource;
		if (today)
			llSource = (LinearLayout) view.findViewById(R.id.llWTTSource);
		else
			llSource = (LinearLayout) view;
		// The row _id is stored on the box so the click handler can tell which day part was
		// tapped.
		llSource.setTag(R.id.first_key,
				cursor.getInt(cursor.getColumnIndex("_id")));
		// Cleared first so repeated refreshes do not stack icons.
		llSource.removeAllViews();
		llSource.setBackgroundResource(R.drawable.my_source_button);
		LinearLayout sourcesImages = new LinearLayout(context);
		sourcesImages.setOrientation(LinearLayout.HORIZONTAL);
		sourcesImages.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Cursor cr = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
				"source != ? AND city_id = ? AND date = ? AND day_part = ?",
				new String[] { "0", "" + city,
						cursor.getString(cursor.getColumnIndex("date")),
						cursor.getString(cursor.getColumnIndex("day_part")) },
				null);
		// Counts icons placed. Only the third icon closes a row and starts a new one; later icons
		// all go into that second row. For example, 5 sources give rows of 3 and 2, and 7 give 3
		// and 4.
		int sll = 0;
		if (cr != null && cr.moveToFirst())
			do {
				ImageView iv = new ImageView(context);
				iv.setImageDrawable(weatherConverter.getSourceImage(cr
						.getInt(cr.getColumnIndex("source"))));
				sourcesImages.addView(iv, lp);
				sll++;
				if (sll == 3) {
					llSource.addView(sourcesImages);
					sourcesImages = new LinearLayout(context);
					sourcesImages.setOrientation(LinearLayout.HORIZONTAL);
					sourcesImages.setGravity(Gravity.RIGHT);
				}
			} while (cr.moveToNext());
		cr.close();
		// At exactly three icons the full row is already attached and the fresh empty one is
		// dropped. With no icons, a single empty row is still added.
		if (sll != 3)
			llSource.addView(sourcesImages);
		// The parent's lists are collapsed first. The headline box flips the sign of exNId and
		// closes any part list. A part box opens its own row, or closes it when that row is
		// already open (exPId 40, tap box 40 → -1; tap box 41 → 41), and collapses the headline
		// list if it was open.
		llSource.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				sendColapse();
				if (today) {
					exNId = exNId * (-1);
					exPId = -1;
				} else {
					if (exPId == (Integer) view.getTag(R.id.first_key))
						exPId = -1;
					else
						exPId = (Integer) view.getTag(R.id.first_key);
					if (exNId > 0)
						exNId = exNId * (-1);
				}
				view.setSelected(true);
				// Rebuilds both lists so the new ids take effect.
				setInerLLSatus();
			}
		});
	}

	/**
	 * Rebuilds the two inner lists from scratch: the headline list from exNId and the part list
	 * from exPId. Each gets a new adapter over the sourceNullGroup cursor, and its single group is
	 * expanded when the id is positive and collapsed otherwise. The adapter receives the id with
	 * its sign.
	 */
	private void setInerLLSatus() {
		InnerListView innerLV = (InnerListView) vi
				.findViewById(R.id.elvWTTNInnerList);
		// The display size is set before requestLayout so the next layout pass measures with it.
		innerLV.setMeasureSize(displayWidth, displayHeight);
		innerLV.requestLayout();
		if (exNId > 0) {
			innerLV.setAdapter(new WeatherInnerAdapter(exNId, context, context
					.getContentResolver().query(
							Uri.parse("content://ru.caldadex.zwth.weather/sourceNullGroup"), null,
							null, null, null), R.layout.weather_inner_item,
					null, null, R.layout.weather_inner_item, null, null));
			innerLV.expandGroup(0);
		} else {
			innerLV.setAdapter(new WeatherInnerAdapter(exNId, context, context
					.getContentResolver().query(
							Uri.parse("content://ru.caldadex.zwth.weather/sourceNullGroup"), null,
							null, null, null), R.layout.weather_inner_item,
					null, null, R.layout.weather_inner_item, null, null));
			innerLV.collapseGroup(0);
		}
		// Same steps for the day-part list, driven by exPId instead of exNId.
		innerLV = (InnerListView) vi.findViewById(R.id.elvWTTPInnerList);
		innerLV.setMeasureSize(displayWidth, displayHeight);
		innerLV.requestLayout();
		if (exPId > 0) {
			innerLV.setAdapter(new WeatherInnerAdapter(exPId, context, context
					.getContentResolver().query(
							Uri.parse("content://ru.caldadex.zwth.weather/sourceNullGroup"), null,
							null, null, null), R.layout.weather_inner_item,
					null, null, R.layout.weather_inner_item, null, null));
			innerLV.expandGroup(0);
		} else {
			innerLV.setAdapter(new WeatherInnerAdapter(exPId, context, context
					.getContentResolver().query(
							Uri.parse("content://ru.caldadex.zwth.weather/sourceNullGroup"), null,
							null, null, null), R.layout.weather_inner_item,
					null, null, R.layout.weather_inner_item, null, null));
			innerLV.collapseGroup(0);
		}
	}

	/**
	 * True when the timestamp is null or more than the limit behind the device clock. It is parsed
	 * in the device zone. A parse failure leaves update_time at 0 (the epoch), so an unreadable
	 * value also counts as late.
	 */
	private boolean isLastUpdateLate(final String last_update) {
		boolean last;
		if (last_update != null) {
			final long curentTime = (new Date()).getTime();
			long update_time = 0;
			try {
				update_time += new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
						.parse(last_update).getTime();
			} catch (final ParseException e) {
				e.printStackTrace();
			}
			// older than 12 hours
			if (curentTime - update_time > 43200000)
				last = true;
			else
				last = false;
		} else
			last = true;
		return last;
	}

	/**
	 * Builds the update label for the combined (source 0) data. It compares the calendar date of
	 * last_update with today and each of the previous seven days. For example, an update yesterday
	 * at 14:05 gives the update prefix, the yesterday string and ", 14:05", and one three days
	 * back gives the prefix, "3" and days_ago1. Anything older, or later than today, falls through
	 * to long_ago.
	 */
	private String updateAveragesTime() {
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date cd = new Date(0);
		boolean up = false;
		final Cursor cc = context
				.getContentResolver()
				.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"),
						null,
						"city_id = ? AND source_id = ?",
						new String[] { "" + city, "0" },
						null);
		// A missing row, a null value or a value equal to the epoch formatted in the device zone
		// all count as never updated.
		if (cc != null && cc.moveToFirst() && !cc.isNull(cc.getColumnIndex("last_update")) &&
				!cc.getString(cc.getColumnIndex("last_update")).
				equalsIgnoreCase((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date(0)))) {
			up = true;
			// If parsing fails, cd stays at the epoch, which matches none of the last eight days,
			// so the method returns long_ago.
			try {
				cd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(cc
						.getString(cc.getColumnIndex("last_update")));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		cc.close();
		if (!up)
			return getString(R.string.update_long_ago);
		else {
			final String d = getString(R.string.update_today);
			final Calendar cl = Calendar.getInstance();
			for (int i = 0; i < 8; i++) {
				// step back one day per iteration, so cl is i days ago
				if (i > 0)
					cl.add(Calendar.DAY_OF_YEAR, -1);
				if (df.format(cd).equals(df.format(cl.getTime()))) {
					if (i == 0)
						return d + getString(R.string.today) + ", "
								+ (new SimpleDateFormat("HH:mm")).format(cd);
					else if (i == 1)
						return d + getString(R.string.yesterday) + ", "
								+ (new SimpleDateFormat("HH:mm")).format(cd);
					else if (i == 2 || i == 3 || i == 4)
						return d + i + " " + getString(R.string.days_ago1);
					else if (i == 5 || i == 6 || i == 7)
						return d + i + " " + getString(R.string.days_ago2);
				}
			}
		}
		return getString(R.string.long_ago);
	}
	
	/**
	 * Whole hours from tm to cityTime. Integer division truncates, so a gap of 4 h 59 min gives 4
	 * and passes. A tm ahead of cityTime gives a negative value, which also passes.
	 */
	private boolean checkTimeZone(final long tm) {
		final long df = (cityTime.getTime() - tm)/(1000*60*60);
		if(df < 5)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the city's offset in milliseconds. It starts from 4 hours, and when the city has a
	 * region, the hours paired with that region in reg are added (row 0 holds region ids, row 1
	 * the hours). For example, region 22 pairs with 3, giving 7 × 3,600,000 = 25,200,000. Region
	 * 11 is settled by city id instead: +7 for c7, +8 for c8 and +6 otherwise. A missing city row
	 * or an unlisted region leaves 4 hours.
	 */
	private long getTimeZone() {
		int tz = 4;
		final int c7[] = { 208, 441, 638, 643, 1614, 1758, 2615, 2630 };
		final int c8[] = { 226, 814, 2291, 2345, 2765, 2777 };
		final int reg[][] = {
				{ 22, 48, 7, 51, 29, 63, 24, 71, 53, 39, 34, 9, 76, 32, 56, 55,
						57, 43, 49, 38, 52, 70, 6, 2, 72, 66, 61, 78, 46, 42,
						41, 69, 45, 67, 54, 17, 4, 65, 60, 27, 13, 74, 15, 1,
						5, 50, 12, 80, 47, 62, 75, 82, 77, 44, 19, 14, 18, 0,
						16, 64, 30, 25, 26, 20, 73, 23, 81, 37, 28, 31, 3, 58,
						79, 59, 35, 33, 10, 8, 21, 36, 40, 68 },
				{ 3, 6, 0, 0, 0, 0, 0, 0, 0, 0, 7, 6, 0, 5, 0, -1, 0, 8, 0, 3,
						0, 0, 0, 4, 2, 0, 0, 0, 8, 0, 0, 0, 0, 0, 3, 3, 2, 0,
						0, 2, 7, 0, 0, 3, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						4, 4, 0, 0, 0, 0, 7, 2, 0, 0, 0, 0, 3, 0, 2, 0, 0, 0,
						7, 2, 2, 0, 0, 8, 2, 0 } };
		final Cursor cr = context
				.getContentResolver()
				.query(Uri.parse("content://ru.caldadex.zwth.weather/simpleCityQuery"),
						null, "_id = ?", new String[] { "" + city }, null);
		if (cr != null && cr.moveToFirst()) {
			final int region = cr.getInt(cr.getColumnIndex("region_id"));
			if (region == 11) {
				for (int i = 0; i < c7.length; i++)
					if (city == c7[i])
						tz += 7;
				for (int i = 0; i < c8.length; i++)
					if (city == c8[i])
						tz += 8;
				// tz still equal to 4 means the city matched neither list.
				if (tz == 4) tz += 6;
			} else
				for (int i = 0; i < reg[0].length; i++)
					if (region == reg[0][i]) {
						tz = tz + reg[1][i];
					}
		}
		cr.close();
		// Int arithmetic; the largest result, 12 hours, is 43,200,000 and fits easily.
		return tz*1000*60*60;
	}

	/**
	 * Removes the device's raw zone offset and adds the city's. A Date formatted in the device
	 * zone then reads as the city's clock. For example, with a device at UTC+3 and a city offset
	 * of 7 h, the shown time is 4 hours ahead of the device clock.
	 */
	private void getCurentTime() {
		final Date d = new Date();
		d.setTime(new Date().getTime()
				- TimeZone.getDefault().getRawOffset() + getTimeZone());
		cityTime = d;
	}

	/**
	 * A network that is still connecting counts as online. With no active network, the result is
	 * false.
	 */
	public boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Wires the update box of whichever layout is in use to start WeatherUpdateService for this
	 * city, or to show a toast when offline. It then picks the headline mode from the source 0
	 * status row. For example, with an update_time of 12:30 and a cityTime of 15:00, the gap is 2
	 * hours, so the current reading is shown. Otherwise the forecast for the current day part is
	 * shown.
	 */
	private void todayWeather() {
		if (simpleView)
			((LinearLayout) vi.findViewById(R.id.llSWTTUpdate))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View view) {
							if (!isOnline())
								Toast.makeText(
										context,
										getString(R.string.need_internet),
										Toast.LENGTH_SHORT).show();
							else {
								final Intent intent = new Intent(context,
										WeatherUpdateService.class);
								intent.putExtra("city", city);
								context.startService(intent);
							}
						}
					});
		else
			((LinearLayout) vi.findViewById(R.id.llWTTUpdate))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View view) {
							if (!isOnline())
								Toast.makeText(
										context,
										getString(R.string.need_internet),
										Toast.LENGTH_SHORT).show();
							else {
								final Intent intent = new Intent(context,
										WeatherUpdateService.class);
								intent.putExtra("city", city);
								context.startService(intent);
							}
						}
					});
		final Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/simpleStatusQuery"), null,
				"city_id = ? AND source_id = ?",
				new String[] { "" + city, "0" }, null);
		// Without a status row the headline is left as it was.
		if (cursor != null && cursor.moveToFirst()) {
			if (!cursor.isNull(cursor.getColumnIndex("update_time"))) {
				// If parsing fails, tm stays at the device's current time, and the 5-hour check
				// compares that with cityTime.
				Date tm =  new Date();
				try {
					tm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
							.parse(cursor.getString(cursor
									.getColumnIndex("update_time")));
				} catch (final ParseException e) {
					e.printStackTrace();
				}
				if (checkTimeZone(tm.getTime())) {
					usableToday(true, tm);
				} else {
					usableToday(false, new Date());
				}
			} else {
				usableToday(false, new Date());
			}
		}
		cursor.close();
	}

	/**
	 * Rebuilds the per-source strip from the city's status rows. Each non-zero source gets its
	 * icon, turned grey when its last update is late. A spinner is overlaid for status 0 and the
	 * cant image for status 10; other statuses get no overlay. The source 0 row adds no icon and
	 * sets the update label instead.
	 */
	public void sourceProgress() {
		LinearLayout llProgress;
		if (simpleView)
			llProgress = (LinearLayout) vi
					.findViewById(R.id.llSWTTSourceProgress);
		else
			llProgress = (LinearLayout) vi.findViewById(R.id.llWTTSourceProgress);
		// Cleared first so each call rebuilds the strip instead of appending.
		llProgress.removeAllViews();
		final Cursor cc = context.getContentResolver().query(
				Uri.parse("content://ru.caldadex.zwth.weather/sourceProgress"), null, "" + city, null,
				null);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (cc != null && cc.moveToFirst()) {
			do {
				final int s = cc.getInt(cc.getColumnIndex("source_id"));
				final int stat = cc.getInt(cc.getColumnIndex("update_status"));
				if (s != 0) {
					final FrameLayout fl = new FrameLayout(context);
					final ImageView ivs = new ImageView(context);
					ivs.setImageDrawable(weatherConverter.getSourceImage(s));
					ivs.setAdjustViewBounds(true);
					fl.addView(ivs);
					if (isLastUpdateLate(cc.getString(cc.getColumnIndex("last_update")))) {
						final ColorMatrix matrix = new ColorMatrix();
						// Saturation 0 turns the source icon grey.
						matrix.setSaturation(0);
						final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
								matrix);
						ivs.setColorFilter(filter);
					}
					if (stat == 0) {
						final ProgressBar pb = new ProgressBar(context, null,
								android.R.attr.progressBarStyleSmall);
						fl.addView(pb);
					} else if (stat == 10) {
						final ImageView cant = new ImageView(context);
						cant.setImageDrawable(getResources().getDrawable(
								R.drawable.cant));
						fl.addView(cant);
					}
					llProgress.addView(fl, lp);
				} else {
					// The update label shows loading until source 0 has a last_update, and the
					// relative text from updateAveragesTime after that.
					if (simpleView) {
						if (cc.isNull(cc.getColumnIndex("last_update")))
							((TextView) vi.findViewById(R.id.tvSWTTUpdate))
									.setText(getString(R.string.loading));
						else
							((TextView) vi.findViewById(R.id.tvSWTTUpdate))
									.setText(updateAveragesTime());
					} else {
						if (cc.isNull(cc.getColumnIndex("last_update")))
							((TextView) vi.findViewById(R.id.tvWTTUpdate))
									.setText(getString(R.string.loading));
						else
							((TextView) vi.findViewById(R.id.tvWTTUpdate))
									.setText(updateAveragesTime());
					}
				}

			} while (cc.moveToNext());
		}
		cc.close();
	}

	/**
	 * now selects the row with day_part 100 for source 0, without a date filter. Otherwise it
	 * selects the current part under getCurentPartDate's date. When no row matches, the views keep
	 * their previous content.
	 */
	private void usableToday(final boolean now, final Date tm) {
		final Cursor cursor;
		// The current reading is the row with day part 100. A forecast is looked up by the part
		// number from getCurentPart and its date.
		if (now)
			cursor = context.getContentResolver().query(
					Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
					"source = ? AND city_id = ? AND day_part = ?",
					new String[] { "0", "" + city, "100" }, null);
		else
			cursor = context.getContentResolver().query(
					Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"),
					null,
					"source = ? AND city_id = ? AND day_part = ? AND date = ?",
					new String[] { "0", "" + city, "" + getCurentPart(),
							"" + (new SimpleDateFormat("yyyy-MM-dd")).format(getCurentPartDate()) }, null);
		if (cursor != null && cursor.moveToFirst()) {
			if (simpleView)
				simpleUsableToday(now, tm, cursor);
			else
				fullUsableToday(now, tm, cursor);
		}
		cursor.close();
		// Requests the drawable state be recomputed after the child views were rewritten.
		vi.refreshDrawableState();
	}

	/**
	 * Fills the simple headline. For the current reading only temp_min is shown, coloured, with an
	 * explicit plus for values above zero (5 → +5, 0 → 0, -3 → -3). A forecast uses the
	 * converter's min–max text instead.
	 */
	private void simpleUsableToday(final boolean now, final Date tm,
			final Cursor cursor) {
		final int t = cursor.getInt(cursor.getColumnIndex("temp_min"));
		String temp = "<font color="
				+ weatherConverter.textColor(0,
						cursor.getInt(cursor.getColumnIndex("temp_min_color")))
				+ ">";
		if (now) {
			if (t > 0)
				temp += "+";
			temp += t + context.getResources().getString(R.string.temp_n)
					+ "</font>";
		} else
			temp = weatherConverter.temp(cursor.getInt(cursor
					.getColumnIndex("temp_min")), cursor.getInt(cursor
					.getColumnIndex("temp_max")), cursor.getInt(cursor
					.getColumnIndex("temp_min_color")), cursor.getInt(cursor
					.getColumnIndex("temp_max_color")));
		// The strip and the update label are refreshed together with the headline.
		sourceProgress();
		((ImageView) vi.findViewById(R.id.ivSWTTWeatherTypeImg))
				.setImageDrawable(weatherConverter.getWeatherDrawableHighResImage(
						cursor.getInt(cursor.getColumnIndex("weather_cloud")),
						cursor.getInt(cursor.getColumnIndex("weather_rain")),
						cursor.getInt(cursor.getColumnIndex("weather_snow")),
						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
						cursor.getInt(cursor.getColumnIndex("weather_hail"))));
		((ImageView) vi.findViewById(R.id.ivSWTTWeatherTypeImg))
			.setAdjustViewBounds(true);
		((TextView) vi.findViewById(R.id.tvSWTTTemperature))
				.setText(Html.fromHtml(temp));
		((TextView) vi.findViewById(R.id.tvSWTTWeatherType))
				.setText(Html.fromHtml(weatherConverter.getWeatherType(
						cursor.getInt(cursor.getColumnIndex("weather_cloud")),
						cursor.getInt(cursor
								.getColumnIndex("weather_cloud_color")),
						cursor.getInt(cursor.getColumnIndex("weather_rain")),
						cursor.getInt(cursor
								.getColumnIndex("weather_rain_color")),
						cursor.getInt(cursor.getColumnIndex("weather_snow")),
						cursor.getInt(cursor
								.getColumnIndex("weather_snow_color")),
						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
						cursor.getInt(cursor
								.getColumnIndex("weather_lighting_color")),
						cursor.getInt(cursor.getColumnIndex("weather_hail")),
						cursor.getInt(cursor
								.getColumnIndex("weather_hail_color")))));
		// The title is pinned to the top of its RelativeLayout parent, replacing its previous
		// layout parameters.
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		((TextView) vi.findViewById(R.id.tvSWTTToday)).setLayoutParams(lp);
		// The current reading shows the time of tm as HH:mm. A forecast shows the part name and
		// cityTime's day with a Russian month name.
		if (now)
			((TextView) vi.findViewById(R.id.tvSWTTToday))
					.setText(getString(R.string.weather_now) + " "
							+ (new SimpleDateFormat("HH:mm")).format(tm));
		else
			((TextView) vi.findViewById(R.id.tvSWTTToday))
					.setText(getString(R.string.weather_forecast) + " "
							+ getDayPart(getCurentPart()) + " "
							+ (new SimpleDateFormat("dd MMMM", new Locale("ru"))).format(cityTime));
	}

	/**
	 * Fills the full headline with the same temperature rule as the simple one, plus the source
	 * box, wind, humidity, pressure and their icons.
	 */
	private void fullUsableToday(final boolean now, final Date tm,
			final Cursor cursor) {
		final int t = cursor.getInt(cursor.getColumnIndex("temp_min"));
		String temp = "<font color="
			+ weatherConverter.textColor(0,
					cursor.getInt(cursor.getColumnIndex("temp_min_color")))
			+ ">";
		if (now) {
			if (t > 0)
				temp += "+";
			temp += t + context.getResources().getString(R.string.temp_n)
			+ "</font>";
		} else
			temp = weatherConverter.temp(cursor.getInt(cursor
			.getColumnIndex("temp_min")), cursor.getInt(cursor
					.getColumnIndex("temp_max")), cursor.getInt(cursor
							.getColumnIndex("temp_min_color")), cursor.getInt(cursor
									.getColumnIndex("temp_max_color")));
		// The box is tagged with this row's id before exNId is set.
		source(vi, cursor, true);
		// Negative, so the headline list starts closed but remembers the row. Every refresh
		// therefore closes an open headline list.
		exNId = -cursor.getInt(cursor.getColumnIndex("_id"));
		sourceProgress();
		((ImageView) vi.findViewById(R.id.ivWTTWeatherTypeImg))
				.setImageDrawable(weatherConverter.getWeatherDrawableHighResImage(
						cursor.getInt(cursor.getColumnIndex("weather_cloud")),
						cursor.getInt(cursor.getColumnIndex("weather_rain")),
						cursor.getInt(cursor.getColumnIndex("weather_snow")),
						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
						cursor.getInt(cursor.getColumnIndex("weather_hail"))));
		((ImageView) vi.findViewById(R.id.ivWTTWeatherTypeImg))
			.setAdjustViewBounds(true);
		((TextView) vi.findViewById(R.id.tvWTTTemperature))
				.setText(Html.fromHtml(temp));
		((TextView) vi.findViewById(R.id.tvWTTWindDirectionAndSpeed))
				.setText(Html.fromHtml(windDirectionAndSpeed(
						cursor.getInt(cursor
								.getColumnIndex("wind_direction_vertical")),
						cursor.getInt(cursor
								.getColumnIndex("wind_direction_horizontal")),
						cursor.getInt(cursor
								.getColumnIndex("wind_direction_vertical_color")),
						cursor.getInt(cursor
								.getColumnIndex("wind_direction_horizontal_color")),
						cursor.getInt(cursor.getColumnIndex("wind_speed")),
						cursor.getInt(cursor.getColumnIndex("wind_speed_color")))));
		((TextView) vi.findViewById(R.id.tvWTTWindDirectionAndSpeed))
				.setCompoundDrawablesWithIntrinsicBounds(weatherConverter
						.getWindDirection(cursor.getInt(cursor
								.getColumnIndex("wind_direction_vertical")),
								cursor.getInt(cursor
										.getColumnIndex("wind_direction_horizontal")), 5),
								0, 0, 0);
		((TextView) vi.findViewById(R.id.tvWTTWind)).setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.wind, 0, 0, 0);
		((TextView) vi.findViewById(R.id.tvWTTHumidity))
				.setText(cursor.getInt(cursor.getColumnIndex("humidity"))
						+ getString(R.string.humidity_n));
		((TextView) vi.findViewById(R.id.tvWTTHumidity))
				.setTextColor(weatherConverter.resColor(2, cursor.getInt(cursor
						.getColumnIndex("humidity_color"))));
		((TextView) vi.findViewById(R.id.tvWTTHumidity))
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.humidity,
						0, 0, 0);
		((TextView) vi.findViewById(R.id.tvWTTPressure))
				.setText(cursor.getInt(cursor.getColumnIndex("pressure")) + " "
						+ getString(R.string.pressure_n));
		((TextView) vi.findViewById(R.id.tvWTTPressure))
				.setTextColor(weatherConverter.resColor(1, cursor.getInt(cursor
						.getColumnIndex("pressure_color"))));
		((TextView) vi.findViewById(R.id.tvWTTPressure))
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pressure,
						0, 0, 0);
		((TextView) vi.findViewById(R.id.tvWTTWeatherType))
				.setText(Html.fromHtml(weatherConverter.getWeatherType(
						cursor.getInt(cursor.getColumnIndex("weather_cloud")),
						cursor.getInt(cursor
								.getColumnIndex("weather_cloud_color")),
						cursor.getInt(cursor.getColumnIndex("weather_rain")),
						cursor.getInt(cursor
								.getColumnIndex("weather_rain_color")),
						cursor.getInt(cursor.getColumnIndex("weather_snow")),
						cursor.getInt(cursor
								.getColumnIndex("weather_snow_color")),
						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
						cursor.getInt(cursor
								.getColumnIndex("weather_lighting_color")),
						cursor.getInt(cursor.getColumnIndex("weather_hail")),
						cursor.getInt(cursor
								.getColumnIndex("weather_hail_color")))));
		if (now)
			((TextView) vi.findViewById(R.id.tvWTTToday))
					.setText(getString(R.string.weather_now) + " "
							+ (new SimpleDateFormat("HH:mm")).format(tm));
		else
			((TextView) vi.findViewById(R.id.tvWTTToday))
					.setText(getString(R.string.weather_forecast) + " "
							+ getDayPart(getCurentPart()) + " "
							+ (new SimpleDateFormat("dd MMMM", new Locale("ru"))).format(cityTime));
	}

	/**
	 * Fills the four slots with the four day parts that follow the current one. The parts before
	 * the night keep the current part's date (getCurentPartDate, the next day at 23:00); the night
	 * and the parts after it are dated the day after. A slot with no row keeps its previous content.
	 */
	private void todayPartWeather() {
		Date date;
		// Starts from the current part and its date. Each loop step moves to the next part, and
		// getNextDate adds a day only on reaching night. At 21:00 the slots are night, morning,
		// day and evening, all dated tomorrow. At 02:00 they are morning, day and evening today,
		// then night dated tomorrow.
		int np = getCurentPart();
		date = getCurentPartDate();
		for (int i = 0; i < 4; i++) {
			np = getNextPart(np);
			// The date carries over between iterations, so once a slot crosses into the next day,
			// the later slots stay there.
			date = getNextDate(date, np);
			final Cursor cursor = context.getContentResolver().query(
					Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"),
					null,
					"date = ? AND day_part = ? AND city_id = ? AND source = ?",
					new String[] { (new SimpleDateFormat("yyyy-MM-dd")).format(date),
							"" + np, "" + city, "0" }, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (simpleView)
					simpleTodayPartWeather(i, np, cursor);
				else
					fullTodayPartWeather(i, np, cursor);
			}
			cursor.close();
		}
	}

	/**
	 * Writes slot i (0 to 3) of the simple layout: the part name, weather icon and temperature
	 * range. The id arrays map the slot index to its views.
	 */
	private void simpleTodayPartWeather(final int i, final int np, final Cursor cursor) {
		final int[] day_part = new int[] { R.id.tvSWTTDayPart1,
				R.id.tvSWTTDayPart2, R.id.tvSWTTDayPart3, R.id.tvSWTTDayPart4 };
		final int[] iv1 = new int[] { R.id.ivSWTTWeather1, R.id.ivSWTTWeather2,
				R.id.ivSWTTWeather3, R.id.ivSWTTWeather4 };
		final int[] temp = new int[] { R.id.tvSWTTTemperature1,
				R.id.tvSWTTTemperature2, R.id.tvSWTTTemperature3,
				R.id.tvSWTTTemperature4 };

		((TextView) vi.findViewById(day_part[i])).setText(getDayPart(np));
		((ImageView) vi.findViewById(iv1[i])).setImageDrawable(weatherConverter
				.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
						cursor.getInt(cursor.getColumnIndex("weather_rain")),
						cursor.getInt(cursor.getColumnIndex("weather_snow")),
						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
						cursor.getInt(cursor.getColumnIndex("weather_hail"))));
		((TextView) vi.findViewById(temp[i]))
				.setText(Html
						.fromHtml(weatherConverter.temp(
								cursor.getInt(cursor.getColumnIndex("temp_min")),
								cursor.getInt(cursor.getColumnIndex("temp_max")),
								cursor.getInt(cursor.getColumnIndex("temp_min_color")),
								cursor.getInt(cursor.getColumnIndex("temp_max_color")))));
	}

	/**
	 * Writes slot i (0 to 3) of the full layout. It shows what the simple slot shows, plus wind
	 * with a direction icon, humidity and pressure through humPress, and a source box.
	 */
	private void fullTodayPartWeather(final int i, final int np, final Cursor cursor) {
		final int[] day_part = new int[] { R.id.tvWTTDayPart1,
				R.id.tvWTTDayPart2, R.id.tvWTTDayPart3, R.id.tvWTTDayPart4 };
		final int[] iv1 = new int[] { R.id.ivWTTWeather1, R.id.ivWTTWeather2,
				R.id.ivWTTWeather3, R.id.ivWTTWeather4 };
		final int[] temp = new int[] { R.id.tvWTTTemperature1,
				R.id.tvWTTTemperature2, R.id.tvWTTTemperature3,
				R.id.tvWTTTemperature4 };
		final int[] windDAS = { R.id.tvWTTWindDirectionAndSpeed1,
				R.id.tvWTTWindDirectionAndSpeed2,
				R.id.tvWTTWindDirectionAndSpeed3,
				R.id.tvWTTWindDirectionAndSpeed4 };
		final int[] windDASTV = { R.id.tvWTTWindIcon1, R.id.tvWTTWindIcon2,
				R.id.tvWTTWindIcon3, R.id.tvWTTWindIcon4 };
		final int[] humidity = { R.id.tvWTTHumidity1, R.id.tvWTTHumidity2,
				R.id.tvWTTHumidity3, R.id.tvWTTHumidity4 };
		final int[] pressure = { R.id.tvWTTPressure1, R.id.tvWTTPressure2,
				R.id.tvWTTPressure3, R.id.tvWTTPressure4 };

		((TextView) vi.findViewById(day_part[i])).setText(getDayPart(np));
		((ImageView) vi.findViewById(iv1[i])).setImageDrawable(weatherConverter
				.getWeatherDrawableImage(cursor.getInt(cursor.getColumnIndex("weather_cloud")),
						cursor.getInt(cursor.getColumnIndex("weather_rain")),
						cursor.getInt(cursor.getColumnIndex("weather_snow")),
						cursor.getInt(cursor.getColumnIndex("weather_lighting")),
						cursor.getInt(cursor.getColumnIndex("weather_hail"))));
		((TextView) vi.findViewById(temp[i]))
				.setText(Html
						.fromHtml(weatherConverter.temp(
								cursor.getInt(cursor.getColumnIndex("temp_min")),
								cursor.getInt(cursor.getColumnIndex("temp_max")),
								cursor.getInt(cursor.getColumnIndex("temp_min_color")),
								cursor.getInt(cursor.getColumnIndex("temp_max_color")))));
		((TextView) vi.findViewById(windDAS[i]))
				.setText(Html.fromHtml(weatherConverter.windDirectionAndSpeed(
						cursor.getInt(cursor.getColumnIndex("wind_direction_vertical")),
						cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")),
						cursor.getInt(cursor.getColumnIndex("wind_direction_vertical_color")),
						cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal_color")),
						cursor.getInt(cursor.getColumnIndex("wind_speed")),
						cursor.getInt(cursor.getColumnIndex("wind_speed_color")))));
		((TextView) vi.findViewById(windDAS[i]))
				.setCompoundDrawablesWithIntrinsicBounds(weatherConverter
						.getWindDirection(cursor.getInt(cursor
								.getColumnIndex("wind_direction_vertical")),
								cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")), 5),
						0, 0, 0);
		((TextView) vi.findViewById(windDASTV[i]))
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wind, 0, 0,
						0);
		((TextView) vi.findViewById(humidity[i])).setText(Html
				.fromHtml(weatherConverter.humPress(cursor.getInt(cursor.getColumnIndex("humidity")),
						cursor.getInt(cursor.getColumnIndex("humidity_color")), true)));
		((TextView) vi.findViewById(humidity[i]))
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.humidity,
						0, 0, 0);
		((TextView) vi.findViewById(pressure[i])).setText(Html
				.fromHtml(weatherConverter.humPress(cursor.getInt(cursor.getColumnIndex("pressure")),
						cursor.getInt(cursor.getColumnIndex("pressure_color")), true)));
		((TextView) vi.findViewById(pressure[i]))
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pressure,
						0, 0, 0);
		final int[] source = new int[] { R.id.llWTTSource1, R.id.llWTTSource2,
				R.id.llWTTSource3, R.id.llWTTSource4 };
		// The slot box itself is the clickable source box, tagged with the row id, and its clicks
		// toggle exPId.
		source((LinearLayout) vi.findViewById(source[i]), cursor, false);
	}

	/**
	 * Part number from cityTime's hour: 5–10 → 2, 11–16 → 3, 17–22 → 4, and 23 or 0–4 → 1. For
	 * example, hour 11 gives 3. fp's initial 0 is never returned.
	 */
	private int getCurentPart() {
		int fp = 0;
		final int h = Integer
				.parseInt((new SimpleDateFormat("HH")).format(cityTime));
		if (h < 23 && h >= 5) {
			if (h >= 5 && h < 11)
				fp = 2;
			else if (h >= 11 && h < 17)
				fp = 3;
			else if (h >= 17 && h < 23)
				fp = 4;

		} else
			fp = 1;
		return fp;
	}

	/**
	 * Cycles through the parts 1 → 2 → 3 → 4 → 1.
	 */
	private int getNextPart(final int fp) {
		final int np;
		if (fp == 4)
			np = 1;
		else
			np = fp + 1;
		return np;
	}

	/**
	 * The date of the current part: cityTime's, except at hour 23, where the night that has begun
	 * follows the evening and is dated the next day.
	 */
	private Date getCurentPartDate() {
		// Passing 1 makes getNextDate move the date forward; 0 returns cityTime itself.
		return getNextDate(cityTime, (new SimpleDateFormat("HH")).format(cityTime).equals("23") ? 1 : 0);
	}

	/**
	 * Adds one calendar day only when np is 1 (night) and otherwise returns the same Date. The
	 * Calendar works in the device zone, and adding to DAY_OF_YEAR rolls over month and year ends.
	 */
	private Date getNextDate(Date date, final int np) {
		if (np == 1) {
			final Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			cl.add(Calendar.DAY_OF_YEAR, 1);
			date = cl.getTime();
		}
		return date;
	}

	/**
	 * Any value outside 1 to 4 gives an empty string.
	 */
	private String getDayPart(final int dp) {
		String s = "";
		switch (dp) {
		case 1:
			s = context.getString(R.string.night);
			break;
		case 2:
			s = context.getString(R.string.morning);
			break;
		case 3:
			s = context.getString(R.string.day);
			break;
		case 4:
			s = context.getString(R.string.evening);
			break;
		}
		return s;
	}

	/**
	 * Expandable list whose group cursor comes from sourceNullGroup. Its children are the
	 * per-source rows matching the date and day part of the row with this id. The group header is
	 * emptied, so only the children show data.
	 */
	private class WeatherInnerAdapter extends SimpleCursorTreeAdapter {

		/**
		 * Row _id whose date and day part select the children. It is negative while the list is
		 * collapsed.
		 */
		int id = -1;

		WeatherInnerAdapter(final int id, final Context context, final Cursor cursor,
				final int groupLayout, final String[] groupFrom, final int[] groupTo, final int childLayout,
				final String[] childFrom, final int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo,
					childLayout, childFrom, childTo);
			this.id = id;
		}

		@Override
		protected Cursor getChildrenCursor(final Cursor groupCursor) {
			// Looks up the row to learn its date and day part. When no row matches, for example
			// with a negative id, both stay empty.
			final Cursor info = context.getContentResolver().query(
					Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
					"_id = ?",
					new String[] { "" + id }, null);
			String date = "";
			String day_part = "";
			if (info != null && info.moveToFirst()) {
				date = info.getString(info.getColumnIndex("date"));
				day_part = info.getString(info.getColumnIndex("day_part"));
			}
			info.close();
			// The current-reading row (day part 100) takes its children from the source100 URI,
			// with date, city and part as arguments and no selection. Other rows list every
			// non-zero source for the same date, part and city.
			if (day_part.equalsIgnoreCase("100"))
				
				return context.getContentResolver().query(
					Uri.parse("content://ru.caldadex.zwth.weather/source100"), null, null,
					new String[] { "" + date, "" + city, day_part }, null);
			else
				
				return context.getContentResolver().query(
					Uri.parse("content://ru.caldadex.zwth.weather/simpleQuery"), null,
					"date = ? AND city_id = ? AND day_part = ? AND source != ?",
					new String[] { "" + date, "" + city, "" + day_part, "0" },
					null);
		}

		@Override
		public void bindChildView(final View view, final Context context, final Cursor cursor,
				final boolean isLastChild) {
			// Temperatures are shown as min...max with a plus on positive values, so 5 and 9 give
			// +5...+9, and -2 and 0 give -2...0.
			String temp = "";
			final int tmin = cursor.getInt(cursor.getColumnIndex("temp_min"));
			final int tmax = cursor.getInt(cursor.getColumnIndex("temp_max"));
			if (tmin > 0)
				temp = "+";
			temp += tmin + "...";
			if (tmax > 0)
				temp += "+";
			temp += tmax;
			((ImageView) view.findViewById(R.id.ivWIIWeatherTypeImg))
					.setImageDrawable(weatherConverter.getWeatherDrawableImage(
							cursor.getInt(cursor.getColumnIndex("weather_cloud")),
							cursor.getInt(cursor.getColumnIndex("weather_rain")),
							cursor.getInt(cursor.getColumnIndex("weather_snow")),
							cursor.getInt(cursor.getColumnIndex("weather_lighting")),
							cursor.getInt(cursor.getColumnIndex("weather_hail"))));
			((ImageView) view.findViewById(R.id.ivWIIWeatherTypeImg))
				.setAdjustViewBounds(true); 
			((TextView) view.findViewById(R.id.tvWIITemp)).setText(temp);
			((TextView) view.findViewById(R.id.tvWIIWind))
					.setText(weatherConverter.wind(
							cursor.getInt(cursor.getColumnIndex("wind_direction_vertical")),
							cursor.getInt(cursor.getColumnIndex("wind_direction_horizontal")), 5)
							+ " "
							+ cursor.getInt(cursor
									.getColumnIndex("wind_speed")) / 10.0F);
			((TextView) view.findViewById(R.id.tvWIIWind))
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wind, 0,
							0, 0);
			// A humidity of 0 is shown as spaces rather than 0.
			if (cursor.getInt(cursor.getColumnIndex("humidity")) != 0)
				((TextView) view.findViewById(R.id.tvWIIHumidity))
						.setText(""
								+ cursor.getInt(cursor.getColumnIndex("humidity")));
			else
				((TextView) view.findViewById(R.id.tvWIIHumidity))
						.setText("    ");
			((TextView) view.findViewById(R.id.tvWIIHumidity))
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.humidity, 0, 0, 0);
			// A pressure of 0 is shown as spaces rather than 0.
			if (cursor.getInt(cursor.getColumnIndex("pressure")) != 0)
				((TextView) view.findViewById(R.id.tvWIIPressure))
						.setText(""
								+ cursor.getInt(cursor.getColumnIndex("pressure")));
			else
				((TextView) view.findViewById(R.id.tvWIIPressure))
						.setText("      ");
			((TextView) view.findViewById(R.id.tvWIIPressure))
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.pressure, 0, 0, 0);
			((ImageView) view.findViewById(R.id.ivWIISource))
					.setImageDrawable(weatherConverter.getSourceImage(cursor.getInt(
							cursor.getColumnIndex("source"))));
			((ImageView) view.findViewById(R.id.ivWIISource))
				.setAdjustViewBounds(true);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public void bindGroupView(final View view, final Context context, final Cursor cursor, final boolean isExpanded) {
			((LinearLayout) view.findViewById(R.id.llWIIMain)).removeAllViews();
		}
	}
}
