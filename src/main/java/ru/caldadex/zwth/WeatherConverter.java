/*
 * Turns numeric weather codes and difference values into display pieces: HTML text fragments
 * wrapped in coloured font tags, layered weather icons as drawables or bitmaps, wind arrow
 * resource ids, and source logos and names. The constructor reads the shared preferences once into
 * the icon set, theme and colour-difference fields, and every later method reads those fields. For
 * colours, getDiff sorts a raw difference into a level from 0 to 3, and textColor or resColor map
 * that level and the theme to a colour. The formatting methods call textColor to wrap each value.
 * For icons, getWeatherDrawableImage picks a builder for the chosen set, and getWeatherBitmapImage
 * draws the result onto a bitmap.
 */
package ru.caldadex.zwth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;

public class WeatherConverter {
	
	/**
	 * Used for every resource lookup, so an instance can only be used while this context can still
	 * resolve resources.
	 */
	private Context context;
    /**
     * Theme selector: 0 picks the dark_* colours and 1 picks the light_* colours. It keeps 1 when
     * the stored theme matches neither name.
     */
    private int style = 1;
    /**
     * When false, textColor and resColor ignore the difference level and always return the plain
     * text colour of the theme.
     */
    private boolean colorDiff = true;
    /**
     * Icon set 1, 2 or 3, chosen from the "a", "b" and "c" resource families. An unknown
     * preference value leaves it at 1.
     */
    private int icons_set = 1;

    /**
     * Reads the preferences only here, so a change made later in settings takes effect only in a
     * new instance.
     */
    WeatherConverter(Context c){
        context = c;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Matching ignores case, and a value matching none of the three names keeps the field
        // default of 1. The default "icon_set_a" gives 1 as well.
        String set = sp.getString("icons", "icon_set_a");
        if(set.equalsIgnoreCase("icon_set_a")){
            icons_set = 1;
        }
        else if(set.equalsIgnoreCase("icon_set_b")){
            icons_set = 2;
        }
        else if(set.equalsIgnoreCase("icon_set_c")){
            icons_set = 3;
        }
        colorDiff = sp.getBoolean("colorDiff", true);

        // Only "dark" and "light" change style. Any other value keeps the field initialiser of 1,
        // the light theme.
        String theme = sp.getString("styles", "dark");
        if(theme.equalsIgnoreCase("dark"))
            style = 0;
        else if(theme.equalsIgnoreCase("light"))
            style = 1;
    }

	/**
	 * Returns the colour for a value as a "#RRGGBB" string for the font tags built in this class.
	 * It gets there in three steps: type picks how diff becomes a level, the level and theme pick
	 * a colour resource, and the resource string is cut down to RGB.
	 */
	public String textColor(int type, int diff){
		String c = "";
        int d;
        // Type 5 means the caller already passes a level from 0 to 3, as getWeatherType does.
        // Types 0 to 2 are raw differences that getDiff must bucket first.
        if(type == 5)
            d = diff;
        else
            d = getDiff(type, diff);

        // Levels map to the text, small, medium and high difference colours. Any level of 3 or
        // more, including one passed in directly with type 5, falls into the high colour.
        if(colorDiff) {
            if(style == 0){
                if (d == 0) {
                    c = context.getResources().getString(R.color.dark_text);
                } else if (d == 1) {
                    c = context.getResources().getString(R.color.dark_small_diff);
                } else if (d == 2) {
                    c = context.getResources().getString(R.color.dark_medium_diff);
                } else {
                    c = context.getResources().getString(R.color.dark_high_diff);
                }
            }
            else if(style == 1){
                if (d == 0) {
                    c = context.getResources().getString(R.color.light_text);
                } else if (d == 1) {
                    c = context.getResources().getString(R.color.light_small_diff);
                } else if (d == 2) {
                    c = context.getResources().getString(R.color.light_medium_diff);
                } else {
                    c = context.getResources().getString(R.color.light_high_diff);
                }
            }

        }
        else{
            // With difference colouring off, d is computed but unused, and the colour depends on
            // the theme alone.
            if(style == 0){
                c = context.getResources().getString(R.color.dark_text);
            }
            else if(style == 1){
                c = context.getResources().getString(R.color.light_text);
            }
        }


		// drop the leading "#" and alpha byte, keep the RGB part
		c = c.substring(3, c.length());
		// The '#' is put back after the cut, so the font tag gets a six-digit hex colour.
		c = '#' + c;
		return c;
	}

	/**
	 * Buckets a raw difference into a level from 0 to 3 using thresholds t, 3t and 5t, where t
	 * grows with type. For example, type 1 gives t = 2, so diff 5 fails 5 <= 2 and passes 5 <= 6,
	 * giving level 1.
	 */
	public int getDiff(int type, int diff){
		int d;
		int t = 0;
		// Types 0, 1 and 2 give t = 1, 2 and 3. Any other type leaves t at 0, so every threshold
		// is 0: diff 0 or below gives level 0 and any positive diff gives level 3.
		if(type == 0){
			t = 1;
		}
		else if(type == 1){
			t = 2;
		}
		else if(type == 2){
			t = 3;
		}

		// Levels are inclusive at each bound. A zero or negative diff always gives level 0 when t
		// is at least 1, so only the size of a positive difference raises the level.
		if(diff <= 1*t){
			d = 0;
		}
		else if(diff <= 3*t){
			d = 1;
		}
		else if(diff <= 5*t){
			d = 2;
		}
		else{
			d = 3;
		}
		
		return d;
	}

    /**
     * Builds an HTML description from condition codes, each paired with a level already between 0
     * and 3. Cloud comes first and always appears. Rain, snow, lightning and hail are appended
     * after ", " only when their code is non-zero. Example: c=2, cc=0, r=1, rc=2 gives the cloud2
     * text in the level 0 colour, then ", ", then the rain1 text in the level 2 colour.
     */
    public String getWeatherType(int c, int cc, int r, int rc, int s, int sc, int lt, int ltc, int hl, int hlc){
        // The cloud tag is opened even when c is outside 0 to 4, in which case the fragment holds
        // an empty font element.
        String type = "<font color=" + textColor(5, cc) + ">";
        switch (c){
            case 0:
                type += context.getString(R.string.cloud0);
                break;
            case 1:
                type += context.getString(R.string.cloud1);
                break;
            case 2:
                type += context.getString(R.string.cloud2);
                break;
            case 3:
                type += context.getString(R.string.cloud3);
                break;
            case 4:
                type += context.getString(R.string.cloud4);
                break;
        }
        type += "</font>";

        // A non-zero rain code outside 1 to 4 still adds the separator and an empty coloured tag,
        // because the switch has no default. The snow block works the same way.
        if(r != 0){
            type += ", <font color=" + textColor(5, rc) + ">";
            switch (r){
                case 1:
                    type += context.getString(R.string.rain1);
                    break;
                case 2:
                    type += context.getString(R.string.rain2);
                    break;
                case 3:
                    type += context.getString(R.string.rain3);
                    break;
                case 4:
                    type += context.getString(R.string.rain4);
                    break;
            }
            type += "</font>";
        }

        if(s != 0){
            type += ", <font color=" + textColor(5, sc) + ">";
            switch (s){
                case 1:
                    type += context.getString(R.string.snow1);
                    break;
                case 2:
                    type += context.getString(R.string.snow2);
                    break;
                case 3:
                    type += context.getString(R.string.snow3);
                    break;
                case 4:
                    type += context.getString(R.string.snow4);
                    break;
            }
            type += "</font>";
        }

        // Only code 1 has text for lightning and for hail. Any other non-zero code adds an empty
        // coloured tag.
        if(lt != 0){
            type += ", <font color=" + textColor(5, ltc) + ">";
            switch (lt){
                case 1:
                    type += context.getString(R.string.lighting);
                    break;
            }
            type += "</font>";
        }

        if(hl != 0){
            type += ", <font color=" + textColor(5, hlc) + ">";
            switch (hl){
                case 1:
                    type += context.getString(R.string.hail);
                    break;
            }
            type += "</font>";
        }

        return type;
    }

	/**
	 * Sends the request to the builder for the icon set chosen in the constructor. The three
	 * builders take the same codes and differ only in resource names.
	 */
	public Drawable getWeatherDrawableImage(int c, int r, int s, int lt, int hl){
		Drawable d;
		
		switch (icons_set){
		case 1:
			d = getWeatherImageSeta(c, r, s, lt, hl);
			break;
		case 2:
			d = getWeatherImageSetb(c, r, s, lt, hl);
			break;
		case 3:
			d = getWeatherImageSetc(c, r, s, lt, hl);
			break;
		// The constructor only ever sets icons_set to 1, 2 or 3, so this default gives the same
		// result as case 1.
		default:
			d = getWeatherImageSeta(c, r, s, lt, hl);
			break;
		}
		
		return d;
	}

	/**
	 * Stacks five layers for the "a" set: cloud, rain, snow, lightning and hail, in that order.
	 * LayerDrawable draws index 0 first, so precipitation and lightning are painted over the
	 * cloud.
	 */
	public Drawable getWeatherImageSeta(int c, int r, int s, int lt, int hl){
		
		// Every slot is filled below, with the empty drawable standing in for an absent or unknown
		// code. This keeps the layer count and order fixed whatever the input.
		Drawable[] layers = new Drawable[5];
		

		// Cloud code 0 has its own image, unlike the other layers, where 0 means absent and gets
		// the empty drawable.
		switch (c){
			case 0:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_0a);
				break;
			case 1:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_1a);
				break;
			case 2:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_2a);
				break;
			case 3:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_3a);
				break;
			case 4:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_4a);
				break;
			default:
				layers[0] = context.getResources().getDrawable(R.drawable.empty);
				break;
		}
		
		
		// The explicit r != 0 test and the default case both lead to the empty drawable, so any
		// code outside 1 to 4 draws nothing in this layer.
		if(r != 0){
			switch (r){
				case 1:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_1a);
					break;
				case 2:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_2a);
					break;
				case 3:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_3a);
					break;
				case 4:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_4a);
					break;
				default:
					layers[1] = context.getResources().getDrawable(R.drawable.empty);
					break;
			}
		}
		else
			layers[1] = context.getResources().getDrawable(R.drawable.empty);
		
		if(s != 0){
			switch (s){
				case 1:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_1a);
					break;
				case 2:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_2a);
					break;
				case 3:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_3a);
					break;
				case 4:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_4a);
					break;
				default:
					layers[2] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[2] = context.getResources().getDrawable(R.drawable.empty);

		
		if(lt != 0){
			switch (lt){
				case 1:
					layers[3] = context.getResources().getDrawable(R.drawable.lightinga);
					break;
				default:
					layers[3] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[3] = context.getResources().getDrawable(R.drawable.empty);

		if(hl != 0){
			switch (hl){
				case 1:
					layers[4] = context.getResources().getDrawable(R.drawable.haila);
					break;
				default:
					layers[4] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[4] = context.getResources().getDrawable(R.drawable.empty);

		// The returned drawable's intrinsic size is the largest intrinsic size among its layers,
		// which getWeatherBitmapImage relies on.
		Drawable d = new LayerDrawable(layers);
		
		return d;
	}

	/**
	 * Same layer order and code rules as getWeatherImageSeta, using the "b" resource family.
	 */
	public Drawable getWeatherImageSetb(int c, int r, int s, int lt, int hl){
		
		Drawable[] layers = new Drawable[5];
		

		switch (c){
			case 0:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_0b);
				break;
			case 1:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_1b);
				break;
			case 2:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_2b);
				break;
			case 3:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_3b);
				break;
			case 4:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_4b);
				break;
			default:
				layers[0] = context.getResources().getDrawable(R.drawable.empty);
				break;
		}
		
		
		if(r != 0){
			switch (r){
				case 1:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_1b);
					break;
				case 2:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_2b);
					break;
				case 3:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_3b);
					break;
				case 4:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_4b);
					break;
				default:
					layers[1] = context.getResources().getDrawable(R.drawable.empty);
					break;
			}
		}
		else
			layers[1] = context.getResources().getDrawable(R.drawable.empty);
		
		if(s != 0){
			switch (s){
				case 1:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_1b);
					break;
				case 2:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_2b);
					break;
				case 3:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_3b);
					break;
				case 4:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_4b);
					break;
				default:
					layers[2] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[2] = context.getResources().getDrawable(R.drawable.empty);

		
		if(lt != 0){
			switch (lt){
				case 1:
					layers[3] = context.getResources().getDrawable(R.drawable.lightingb);
					break;
				default:
					layers[3] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[3] = context.getResources().getDrawable(R.drawable.empty);

		if(hl != 0){
			switch (hl){
				case 1:
					layers[4] = context.getResources().getDrawable(R.drawable.hailb);
					break;
				default:
					layers[4] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[4] = context.getResources().getDrawable(R.drawable.empty);

		Drawable d = new LayerDrawable(layers);
		
		return d;
	}

	/**
	 * Same layer order and code rules as getWeatherImageSeta, using the "c" resource family.
	 */
	public Drawable getWeatherImageSetc(int c, int r, int s, int lt, int hl){
		
		Drawable[] layers = new Drawable[5];
		

		switch (c){
			case 0:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_0c);
				break;
			case 1:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_1c);
				break;
			case 2:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_2c);
				break;
			case 3:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_3c);
				break;
			case 4:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_4c);
				break;
			default:
				layers[0] = context.getResources().getDrawable(R.drawable.empty);
				break;
		}
		
		
		if(r != 0){
			switch (r){
				case 1:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_1c);
					break;
				case 2:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_2c);
					break;
				case 3:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_3c);
					break;
				case 4:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_4c);
					break;
				default:
					layers[1] = context.getResources().getDrawable(R.drawable.empty);
					break;
			}
		}
		else
			layers[1] = context.getResources().getDrawable(R.drawable.empty);
		
		if(s != 0){
			switch (s){
				case 1:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_1c);
					break;
				case 2:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_2c);
					break;
				case 3:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_3c);
					break;
				case 4:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_4c);
					break;
				default:
					layers[2] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[2] = context.getResources().getDrawable(R.drawable.empty);

		
		if(lt != 0){
			switch (lt){
				case 1:
					layers[3] = context.getResources().getDrawable(R.drawable.lightingc);
					break;
				default:
					layers[3] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[3] = context.getResources().getDrawable(R.drawable.empty);

		if(hl != 0){
			switch (hl){
				case 1:
					layers[4] = context.getResources().getDrawable(R.drawable.hailc);
					break;
				default:
					layers[4] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[4] = context.getResources().getDrawable(R.drawable.empty);

		Drawable d = new LayerDrawable(layers);
		
		return d;
	}

	/**
	 * Draws the layered icon for the current set into a new bitmap, for uses that need pixels
	 * rather than a Drawable.
	 */
	public Bitmap getWeatherBitmapImage(int c, int r, int s, int lt, int hl){

		Drawable d = getWeatherDrawableImage(c, r, s, lt, hl);
		// The bitmap takes the drawable's intrinsic size. ARGB_8888 keeps the transparent areas
		// that let the layers show through.
		Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A Drawable paints only inside its bounds, so without this call nothing would reach the
		// canvas.
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		
		return bitmap;
	}

	/**
	 * Same dispatch as getWeatherDrawableImage, but to the builders that load the "_h" resources.
	 * Set 1 is the fallback here too.
	 */
	public Drawable getWeatherDrawableHighResImage(int c, int r, int s, int lt, int hl){
		Drawable d;
		
		switch (icons_set){
		case 1:
			d = getWeatherHighResImageSeta(c, r, s, lt, hl);
			break;
		case 2:
			d = getWeatherHighResImageSetb(c, r, s, lt, hl);
			break;
		case 3:
			d = getWeatherHighResImageSetc(c, r, s, lt, hl);
			break;
		default:
			d = getWeatherHighResImageSeta(c, r, s, lt, hl);
			break;
		}
		
		return d;
	}

	/**
	 * Same layering and code handling as getWeatherImageSeta, with each image replaced by its "_h"
	 * resource from the "a" family.
	 */
	public Drawable getWeatherHighResImageSeta(int c, int r, int s, int lt, int hl){
		
		Drawable[] layers = new Drawable[5];
		

		switch (c){
			case 0:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_0a_h);
				break;
			case 1:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_1a_h);
				break;
			case 2:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_2a_h);
				break;
			case 3:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_3a_h);
				break;
			case 4:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_4a_h);
				break;
			default:
				layers[0] = context.getResources().getDrawable(R.drawable.empty);
				break;
		}
		
		
		if(r != 0){
			switch (r){
				case 1:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_1a_h);
					break;
				case 2:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_2a_h);
					break;
				case 3:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_3a_h);
					break;
				case 4:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_4a_h);
					break;
				default:
					layers[1] = context.getResources().getDrawable(R.drawable.empty);
					break;
			}
		}
		else
			layers[1] = context.getResources().getDrawable(R.drawable.empty);
		
		if(s != 0){
			switch (s){
				case 1:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_1a_h);
					break;
				case 2:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_2a_h);
					break;
				case 3:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_3a_h);
					break;
				case 4:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_4a_h);
					break;
				default:
					layers[2] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[2] = context.getResources().getDrawable(R.drawable.empty);

		
		if(lt != 0){
			switch (lt){
				case 1:
					layers[3] = context.getResources().getDrawable(R.drawable.lightinga_h);
					break;
				default:
					layers[3] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[3] = context.getResources().getDrawable(R.drawable.empty);

		if(hl != 0){
			switch (hl){
				case 1:
					layers[4] = context.getResources().getDrawable(R.drawable.haila_h);
					break;
				default:
					layers[4] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[4] = context.getResources().getDrawable(R.drawable.empty);

		Drawable d = new LayerDrawable(layers);
		
		return d;
	}

	/**
	 * Same layering and code handling as getWeatherImageSeta, using the "b" family "_h" resources.
	 */
	public Drawable getWeatherHighResImageSetb(int c, int r, int s, int lt, int hl){
		
		Drawable[] layers = new Drawable[5];
		

		switch (c){
			case 0:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_0b_h);
				break;
			case 1:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_1b_h);
				break;
			case 2:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_2b_h);
				break;
			case 3:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_3b_h);
				break;
			case 4:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_4b_h);
				break;
			default:
				layers[0] = context.getResources().getDrawable(R.drawable.empty);
				break;
		}
		
		
		if(r != 0){
			switch (r){
				case 1:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_1b_h);
					break;
				case 2:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_2b_h);
					break;
				case 3:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_3b_h);
					break;
				case 4:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_4b_h);
					break;
				default:
					layers[1] = context.getResources().getDrawable(R.drawable.empty);
					break;
			}
		}
		else
			layers[1] = context.getResources().getDrawable(R.drawable.empty);
		
		if(s != 0){
			switch (s){
				case 1:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_1b_h);
					break;
				case 2:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_2b_h);
					break;
				case 3:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_3b_h);
					break;
				case 4:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_4b_h);
					break;
				default:
					layers[2] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[2] = context.getResources().getDrawable(R.drawable.empty);

		
		if(lt != 0){
			switch (lt){
				case 1:
					layers[3] = context.getResources().getDrawable(R.drawable.lightingb_h);
					break;
				default:
					layers[3] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[3] = context.getResources().getDrawable(R.drawable.empty);

		if(hl != 0){
			switch (hl){
				case 1:
					layers[4] = context.getResources().getDrawable(R.drawable.hailb_h);
					break;
				default:
					layers[4] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[4] = context.getResources().getDrawable(R.drawable.empty);

		Drawable d = new LayerDrawable(layers);
		
		return d;
	}

	/**
	 * Same layering and code handling as getWeatherImageSeta, using the "c" family "_h" resources.
	 */
	public Drawable getWeatherHighResImageSetc(int c, int r, int s, int lt, int hl){
		
		Drawable[] layers = new Drawable[5];
		

		switch (c){
			case 0:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_0c_h);
				break;
			case 1:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_1c_h);
				break;
			case 2:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_2c_h);
				break;
			case 3:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_3c_h);
				break;
			case 4:
				layers[0] = context.getResources().getDrawable(R.drawable.cloud_4c_h);
				break;
			default:
				layers[0] = context.getResources().getDrawable(R.drawable.empty);
				break;
		}
		
		
		if(r != 0){
			switch (r){
				case 1:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_1c_h);
					break;
				case 2:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_2c_h);
					break;
				case 3:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_3c_h);
					break;
				case 4:
					layers[1] = context.getResources().getDrawable(R.drawable.rain_4c_h);
					break;
				default:
					layers[1] = context.getResources().getDrawable(R.drawable.empty);
					break;
			}
		}
		else
			layers[1] = context.getResources().getDrawable(R.drawable.empty);
		
		if(s != 0){
			switch (s){
				case 1:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_1c_h);
					break;
				case 2:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_2c_h);
					break;
				case 3:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_3c_h);
					break;
				case 4:
					layers[2] = context.getResources().getDrawable(R.drawable.snow_4c_h);
					break;
				default:
					layers[2] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[2] = context.getResources().getDrawable(R.drawable.empty);

		
		if(lt != 0){
			switch (lt){
				case 1:
					layers[3] = context.getResources().getDrawable(R.drawable.lightingc_h);
					break;
				default:
					layers[3] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[3] = context.getResources().getDrawable(R.drawable.empty);

		if(hl != 0){
			switch (hl){
				case 1:
					layers[4] = context.getResources().getDrawable(R.drawable.hailc_h);
					break;
				default:
					layers[4] = context.getResources().getDrawable(R.drawable.empty);
					break;
					}
		}
		else
			layers[4] = context.getResources().getDrawable(R.drawable.empty);

		Drawable d = new LayerDrawable(layers);
		
		return d;
	}

	/**
	 * Maps a wind vector to one of eight arrow resources. Each component counts as positive,
	 * negative or near zero, with f as the threshold: at least f is positive, at most -f is
	 * negative, and strictly between is near zero. The indices go round in order. Index 0 is wv
	 * positive with wh near zero, index 2 is wh positive, index 4 is wv negative, and index 6 is
	 * wh negative, with the diagonals between them.
	 */
	public int getWindDirection(int wv, int wh, int f){
		int d = 0;
		// For a positive f the eight tests cannot overlap. The only case none of them covers is
		// when both components are near zero, which leaves d at 0.
		if(wv >= f && wh < f && wh > -f){
			d = R.drawable.wind_direction_0;
		}
		else if(wv >= f && wh >= f){
			d = R.drawable.wind_direction_1;
		}
		else if(wv < f && wv > -f && wh >= f){
			d = R.drawable.wind_direction_2;
		}
		else if(wv <= -f && wh >= f){
			d = R.drawable.wind_direction_3;
		}
		else if(wv <= -f && wh < f && wh > -f){
			d = R.drawable.wind_direction_4;
		}
		else if(wv <= -f && wh <= -f){
			d = R.drawable.wind_direction_5;
		}
		else if(wv < f && wv > -f && wh <= -f){
			d = R.drawable.wind_direction_6;
		}
		else if(wv >= f && wh <= -f){
			d = R.drawable.wind_direction_7;
		}
		
		// nothing matched at this threshold: retry with a smaller one
		if(d == 0 && f != 2){
			d = getWindDirection(wv, wh, 2);
		}
		
		return d;
	}
	

	
	
	/**
	 * Maps source ids 1 to 6 to their logo drawables.
	 */
	public Drawable getSourceImage(int s){

		int t = 0;
		
		switch (s) {
		case 1:
			t = R.drawable.source_1;
			break;
		case 2:
			t = R.drawable.source_2;
			break;
		case 3:
			t = R.drawable.source_3;
			break;
			case 4:
				t = R.drawable.source_4;
				break;
			case 5:
				t = R.drawable.source_5;
				break;
				case 6:
					t = R.drawable.source_6;
					break;
		}

		return context.getResources().getDrawable(t);
	} 
	
	/**
	 * Maps source ids 1 to 6 to their display names and returns an empty string for any other id.
	 */
	public String getSourceName(int s){

		String n = "";
		
		switch (s) {
		case 1:
			n = context.getString(R.string.source1);
			break;
		case 2:
			n = context.getString(R.string.source2);
			break;
		case 3:
			n = context.getString(R.string.source3);
			break;
			case 4:
				n = context.getString(R.string.source4);
				break;
			case 5:
				n = context.getString(R.string.source5);
				break;
				case 6:
					n = context.getString(R.string.source6);
					break;
		}

		return n;
	} 
	
	/**
	 * Same eight-way classification and single fallback to threshold 2 as getWindDirection, but it
	 * returns the localised direction text. When nothing matches even at threshold 2, it returns
	 * an empty string.
	 */
	public String wind(int wv, int wh, int f){
		String d = "";
		if(wv >= f && wh < f && wh > -f){
			d = context.getString(R.string.wind_direcion0);
		}
		else if(wv >= f && wh >= f){
			d = context.getString(R.string.wind_direcion1);
		}
		else if(wv < f && wv > -f && wh >= f){
			d = context.getString(R.string.wind_direcion2);
		}
		else if(wv <= -f && wh >= f){
			d = context.getString(R.string.wind_direcion3);
		}
		else if(wv <= -f && wh < f && wh > -f){
			d = context.getString(R.string.wind_direcion4);
		}
		else if(wv <= -f && wh <= -f){
			d = context.getString(R.string.wind_direcion5);
		}
		else if(wv < f && wv > -f && wh <= -f){
			d = context.getString(R.string.wind_direcion6);
		}
		else if(wv >= f && wh <= -f){
			d = context.getString(R.string.wind_direcion7);
		}
		
		// This works because every direction branch assigns a string loaded from resources, while
		// "no match" leaves d as the literal "" it was initialised with.
		if(d == "" && f != 2){
			d = wind(wv, wh, 2);
		}
		
		return d;
	}

    /**
     * Works like textColor, with the same levels and theme choice, but returns the packed ARGB
     * colour int from resources, alpha included, for views that take an int colour.
     */
    public int resColor(int type, int diff){
        // This starting value is replaced on every path, because style is always 0 or 1.
        int c = context.getResources().getColor(R.color.dark_text);
        int d;
        if(type == 5)
            d = diff;
        else
            d = getDiff(type, diff);

        if(colorDiff){
            if(style == 0){
                if (d == 0) {
                    c = context.getResources().getColor(R.color.dark_text);
                } else if (d == 1) {
                    c = context.getResources().getColor(R.color.dark_small_diff);
                } else if (d == 2) {
                    c = context.getResources().getColor(R.color.dark_medium_diff);
                } else {
                    c = context.getResources().getColor(R.color.dark_high_diff);
                }
            }
            else if(style == 1){
                if (d == 0) {
                    c = context.getResources().getColor(R.color.light_text);
                } else if (d == 1) {
                    c = context.getResources().getColor(R.color.light_small_diff);
                } else if (d == 2) {
                    c = context.getResources().getColor(R.color.light_medium_diff);
                } else {
                    c = context.getResources().getColor(R.color.light_high_diff);
                }
            }
        }
        else{
            if(style == 0){
                c = context.getResources().getColor(R.color.dark_text);
            }
            else if(style == 1){
                c = context.getResources().getColor(R.color.light_text);
            }
        }


        return c;
    }

    /**
     * Builds "direction  speed" as HTML, with the two values coloured separately. The direction
     * text comes from wind, and the speed is shown in units of a tenth.
     */
    public String windDirectionAndSpeed(int directionv, int directionh, int ddiffv, int ddiffh, int speed, int sdiff){
        // The two direction differences are added together and bucketed as type 2, with thresholds
        // 3, 9 and 15. For example, 4 + 3 = 7 gives level 1.
        String wind = "<font color=" + textColor(2, ddiffv + ddiffh) + ">";
        // The direction is first classified with threshold 5 and retried at 2 inside wind, so
        // small components count as near zero.
        wind += wind(directionv, directionh, 5) + "</font>  ";
        wind += "<font color=" + textColor(2, sdiff) + ">";
        // The cast applies to speed before the division, so the division is done in float: 37
        // gives "3.7" rather than 3.
        wind += (float)speed/10 + "</font>";
        return wind;
    }

    /**
     * Formats a "min...max" range, each end coloured by its own difference bucketed as type 0,
     * with thresholds 1, 3 and 5. Example: tmin=-2, tmax=3 shows "-2...+3".
     */
    public String temp(int tmin, int tmax, int mindiff, int maxdiff){
        String temp;
        temp = "<font color=" + textColor(0, mindiff) + ">";
        // Only positive values get an explicit "+". Zero shows as "0", and negatives already carry
        // their own minus sign.
        if(tmin > 0){
            temp += "+";
        }
        temp += tmin + "</font>" + "..." + "<font color=" + textColor(0, maxdiff) + ">";
        if(tmax > 0){
            temp += "+";
        }
        temp += tmax + "</font>";

        return temp;
    }

    /**
     * Wraps a single integer in a coloured font tag. The flag chooses how strictly its difference
     * is bucketed.
     */
    public String humPress(int hp, int hpdiff, boolean h){
        String humPress;
        int n;
        // True uses type 2, with thresholds 3, 9 and 15. False uses type 1, with thresholds 2, 6
        // and 10. So the same hpdiff of 7 gives level 1 with true and level 2 with false.
        if(h)
            n = 2;
        else
            n = 1;
        humPress = "<font color=" + textColor(n, hpdiff) + ">";
        humPress += hp + "</font>";

        return humPress;
    }
}
