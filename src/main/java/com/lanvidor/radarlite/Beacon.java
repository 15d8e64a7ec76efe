/*
 * Draws one row for a scanned Bluetooth beacon: an icon picked by device kind, its name or kind
 * label, an ID or URL line, the MAC text, and temperature, humidity and battery readings aligned
 * to the right. Paints, icons and layout metrics are static, so every instance shares them.
 * onSizeChanged creates the paints and measures the layout, and onDraw and onTouch then use those
 * values. A small state byte is set by touch, key and focus events and read by onClick and onDraw.
 * Press state 1 selects the row through UI.selectBeacon, and press state 2 asks the user to
 * confirm before opening the device's URL. The detailed constructor must set textSize before the
 * first onSizeChanged builds the paints.
 */
package com.lanvidor.radarlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

final class Beacon extends View implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {
	/**
	 * Shared by all rows and overwritten by whichever view was sized last; both are measured
	 * inside the padding.
	 */
	private static int viewWidth, viewHeight;
	/**
	 * Set once by the detailed constructor to max(18 × fontScale, 26) px. For example, fontScale
	 * 1.0 gives 26 and fontScale 2.0 gives 36. Twice this value is the width of the right strip
	 * that onTouch leaves alone.
	 */
	static int textSize;
	/**
	 * Some icons are loaded in onSizeChanged. The AltBeacon, Ruuvi, BeaconX, Kontakt and
	 * BlueMaestro icons are loaded on the first draw of that kind through loadIcon. Missing icons
	 * fall back to defaultIcon.
	 */
	private static Drawable defaultIcon, iconIBeacon, iconAltBeacon, iconRuuvi, iconBlueMaestro,
							iconKontakt, iconEddystone, iconBeaconX, iconEddystoneUrl,
							tempIcon, percentIcon, batteryIcon, lockIcon;
	private static int leftPad, iconOffsetY, iconHeight, contentRight;
	private static Paint textWhitePaint, textBlackPaint, textYellowPaint, textBluePaint, dividerPaint,
							bgWhitePaint, bgBlackPaint, bgHighlightPaint, bgNormalPaint;
	/**
	 * onDraw fills the shared scratch buffer in turn with the hex ID, the temperature, the
	 * humidity, the battery and the MAC line, so each piece must be drawn before the next one
	 * overwrites it. The longest hex ID takes 36 chars, and the MAC line reaches index 26.
	 */
	private static final char[] textBuffer = new char[42],
		labelIBeacon = { 'i','B','e','a','c','o','n' },
		labelEddystone = { 'E','d','d','y','s','t','o','n','e' },
		labelAltBeacon = { 'A','l','t','B','e','a','c','o','n' },
		labelRuuvi = { 'R','U','U','V','i' },
		labelBeaconX = { 'B','e','a','c','o','n','X' },
		labelKontakt = { 'K','o','n','t','a','k','t' },
		labelBlueMaestro = { 'B','l','u','e','M','a','e','s','t','r','o' },
		labelTempoDisc = { 'T','e','m','p','o',' ','D','i','s','c' },
		labelPebble = { 'P','e','b','b','l','e' },
		labelBaitSafe = { 'B','a','i','t','S','a','f','e' },
		labelMoveLogger = { 'M','o','v','e','L','o','g','g','e','r' },
		labelButton = { 'B','u','t','t','o','n' };

	private static final Rect textBounds = new Rect();
	/**
	 * Maps each RGB channel c to 255 − c and keeps alpha, so white becomes black and black becomes
	 * white.
	 */
	private static final ColorMatrixColorFilter invertFilter = new ColorMatrixColorFilter(new float[] {
		-1f, 0f, 0f, 0f, 255f,
		0f, -1f, 0f, 0f, 255f,
		0f, 0f, -1f, 0f, 255f,
		0f, 0f, 0f, 1f, 0f });

	DEV device;
	String name;
	private int downX, downY;
	/**
	 * 0 means idle, 1 means the whole row is pressed or highlighted (white background), and 2
	 * means the link area on the left is pressed.
	 */
	private byte state;

	/**
	 * Writes bits 4–7 and 0–3 of number as two uppercase hex digits; higher bits are ignored. A
	 * nibble plus 0x30 gives '0'..'9', and values from 0x3A up are shifted by 7 into 'A'..'F'. For
	 * example, 0xAB gives 10+0x30=0x3A, plus 7 = 'A', then 'B'. It returns offset + 2 so calls can
	 * be nested to write longer words.
	 */
	private static final int writeHexPair(char[] buffer, int offset, int number) {
		int c;
		if((c = ((number >>> 4) & 0xF) + 0x30) >= 0x3A) {
			c += 7;
		}
		buffer[offset++] = (char)c;
		if((c = (number & 0xF) + 0x30) >= 0x3A) {
			c += 7;
		}
		buffer[offset++] = (char)c;
		return offset;
	}

	/**
	 * Loads at Main.densityDpi and places the icon with the current metrics. A failure or a null
	 * result returns defaultIcon, which onSizeChanged has already placed. If defaultIcon is null
	 * too, the caller's cached field stays null and loading is retried on the next draw.
	 */
	private final Drawable loadIcon(int id) {
		Drawable icon;
		try {
			icon = getResources().getDrawableForDensity(id, Main.densityDpi);
		} catch(Exception e) {
			icon = null;
		}
		if(icon == null) {
			icon = defaultIcon;
		} else {
			positionDrawable(icon, iconOffsetY, iconHeight);
		}
		return icon;
	}

	/**
	 * Centres the drawable's intrinsic size in a square of side iconHeight whose top-left corner
	 * is (leftPad + iconOffsetY, iconOffsetY), so the left and top gaps match. For example, with
	 * iconHeight 94, a 64×64 icon, leftPad 0 and offset 10: x = 0+10+15 = 25, y = 15+10 = 25, and
	 * the bounds run from 25 to 89.
	 */
	private static final void positionDrawable(Drawable icon, int iconOffsetY, int iconHeight) {
		int iconWidth = icon.getIntrinsicWidth(), iconHeight2 = icon.getIntrinsicHeight(),
			x = leftPad + iconOffsetY + ((iconHeight - iconWidth) >> 1),
			y = ((iconHeight - iconHeight2) >> 1) + iconOffsetY;
		icon.setBounds(x, y, x + iconWidth, y + iconHeight2);
	}

	/**
	 * The view registers itself for touch, click and focus, so all input goes through the handlers
	 * below. Being focusable in touch mode lets the focus highlight also happen on touch devices.
	 */
	public Beacon(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnClickListener(this);
		setOnFocusChangeListener(this);
	}

	/**
	 * Copies device and name from old when given; otherwise it takes selected and uses
	 * its MAC text as the name. With both null, device stays null and onDraw shows the
	 * select-device prompt.
	 */
	public Beacon(Context context, Beacon old, DEV selected, char[] buffer) {
		this(context);
		// Only the first detailed construction sets textSize; later rows reuse it, and the paints
		// built from it.
		if(textSize == 0) {
			textSize = Math.max((int)(18f * Main.fontScale), 26);
		}
		if(old != null) {
			device = old.device;
			name = old.name;
		} else if(selected != null) {
			device = selected;
			// Keeps only the first 17 chars that toChars put into buffer.
			name = new String(selected.toChars(buffer, 0), 0, 17);
		}
	}

	@Override
	protected final void onSizeChanged(final int w, int h, int ow, int oh) {
		// Runs once for all instances. If an exception is thrown, the rest of the fields stay
		// null. The fallbacks below cover null icons. textHalfSize is 4/7 of textSize; for
		// example, 26 gives 104/7 = 14.
		if(textWhitePaint == null) {
			try {
				int textHalfSize = (textSize << 2) / 7;
				textWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textWhitePaint.setColor(Color.WHITE);
				textWhitePaint.setTextSize(textSize);
				textBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textBlackPaint.setColor(Color.BLACK);
				textBlackPaint.setTextSize(textSize);
				textYellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textYellowPaint.setColor(0xFFFFFF24);
				textYellowPaint.setTextSize(textHalfSize);
				textBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textBluePaint.setColor(0xFF0000DB);
				textBluePaint.setTextSize(textHalfSize);
				dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				dividerPaint.setColor(0xFFD5D5D5);
				dividerPaint.setStyle(Paint.Style.STROKE);
				dividerPaint.setStrokeWidth(1f);
				bgWhitePaint = new Paint(0);
				bgWhitePaint.setColor(Color.WHITE);
				bgWhitePaint.setStyle(Paint.Style.FILL);
				bgBlackPaint = new Paint(0);
				bgBlackPaint.setColor(Color.BLACK);
				bgBlackPaint.setStyle(Paint.Style.FILL);
				bgHighlightPaint = new Paint(0);
				bgHighlightPaint.setColor(0xFFE0E0E0);
				bgHighlightPaint.setStyle(Paint.Style.FILL);
				bgNormalPaint = new Paint(0);
				bgNormalPaint.setColor(0xFF202020);
				bgNormalPaint.setStyle(Paint.Style.FILL);
				final Resources resources = getResources();
				final int density = Main.densityDpi;
				iconIBeacon = resources.getDrawableForDensity(R.drawable.ic_device_ibeacon, density);
				defaultIcon = resources.getDrawableForDensity(R.drawable.ic_device_unknown, density);
				iconEddystone = resources.getDrawableForDensity(R.drawable.ic_device_eddystone, density);
				iconEddystoneUrl = resources.getDrawableForDensity(R.drawable.ic_device_eddystone_url, density);
				tempIcon = resources.getDrawableForDensity(R.drawable.ic_temperature, density);
				percentIcon = resources.getDrawableForDensity(R.drawable.ic_percent, density);
				batteryIcon = resources.getDrawableForDensity(R.drawable.ic_battery, density);
				lockIcon = resources.getDrawableForDensity(android.R.drawable.ic_lock_lock, density);
			} catch(Exception e) {
				Log.e("Radar", "exception", e);
			}

		}
		// iconHeight is at least 94 px, or the iBeacon icon's intrinsic height if that is larger.
		iconHeight = Math.max(94, iconIBeacon == null ?
				0 : iconIBeacon.getIntrinsicHeight());
		viewHeight = h - getPaddingTop() - getPaddingBottom();
		// Example with w = 1080 and iconHeight 94: pad = (1080 − 376)/2 = 352, so leftPad is 352.
		// With w = 500, pad is 62, which is below 94, so leftPad is 0. contentRight makes the icon
		// or link area a square as wide as the view is tall.
		iconOffsetY = Math.max(0, (viewHeight - iconHeight) >> 1);
		final int pad = (w - (iconHeight << 2)) >> 1;
		leftPad = pad >= 94 ? pad : 0;
		contentRight = leftPad + viewHeight;
		if(defaultIcon != null) {
			positionDrawable(defaultIcon, iconOffsetY, iconHeight);
		}
		if(iconIBeacon == null) {
			iconIBeacon = defaultIcon;
		} else {
			positionDrawable(iconIBeacon, iconOffsetY, iconHeight);
		}
		if(iconEddystone == null) {
			iconEddystone = defaultIcon;
		} else {
			positionDrawable(iconEddystone, iconOffsetY, iconHeight);
		}
		// Must come after the Eddystone fallback, since iconEddystoneUrl may take iconEddystone,
		// which by then is never null unless defaultIcon is.
		if(iconEddystoneUrl == null) {
			iconEddystoneUrl = iconEddystone;
		} else {
			positionDrawable(iconEddystoneUrl, iconOffsetY, iconHeight);
		}
		// The icons that onDraw loads later are placed again too, so a new size moves them as well.
		for(Drawable icon : new Drawable[] { iconAltBeacon, iconRuuvi, iconBeaconX, iconKontakt, iconBlueMaestro }) {
			if(icon != null) {
				positionDrawable(icon, iconOffsetY, iconHeight);
			}
		}
		// Computed last; onTouch and onDraw read it for the right strip and the reading positions.
		viewWidth = w - getPaddingRight() - getPaddingLeft();
	}

	@Override
	protected final void onMeasure(int w, int h) {
		// The width follows the spec, with 360 used only when the spec is unspecified. The height
		// depends only on fontScale; for example, 1.0 gives 110 px.
		setMeasuredDimension(getDefaultSize(360, w), (int)(94f * Main.fontScale) + 16);
	}

	@Override
	public final boolean onTouch(View v, MotionEvent ev) {
		// Touches inside the right strip (x > viewWidth − 2·textSize, e.g. beyond 1028 when the
		// width is 1080 and textSize is 26) return false unless this is UI.beaconView, so another
		// handler can take them.
		if(this == UI.beaconView || !(ev.getX() > viewWidth - (textSize << 1))) {
			switch(ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if(state == 0) {
					downX = (int)ev.getRawX();
					downY = (int)ev.getRawY();
					// Without a URL, or when the touch lands right of the link square, the whole
					// row is pressed. Otherwise only the link area is pressed, and onDraw shows
					// that by inverting it.
					if(device == null || device.url == null || ev.getX() >= contentRight) {
						state = 1;
						setBackgroundColor(Color.WHITE);
					} else {
						state = 2;
						invalidate();
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_MOVE:
				if(state != 0) {
					int m = downX - (int)ev.getRawX();
					// A cancel, or moving more than 3 px on either axis in screen coordinates, drops
					// the press so a scroll does not become a click.
					if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL || m > 3 || m < -3 || (m = downY - (int)ev.getRawY()) > 3 || m < -3) {
						state = 0;
						setBackgroundColor(Color.BLACK);
						invalidate();
					}
				}
				// Move and cancel events fall through and return false.
				break;
			case MotionEvent.ACTION_UP:
				// Because this listener returns true, View's own click handling does not run for
				// touches. The click is therefore dispatched here, and onClick does nothing if a
				// move has already reset the state to 0.
				onClick(v);
				return true;
			default:
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		final int color = hasFocus ? Color.WHITE : Color.BLACK;
		// WHITE (0xFFFFFFFF) has its low bit set and BLACK (0xFF000000) does not, so a focused row
		// gets state 1, as if it were pressed.
		state = (byte)(color & 1);
		setBackgroundColor(color);
	}

	@Override
	public final void onClick(View v) {
		// State 1 clears the highlight and selects this row. State 2 clears the link press and
		// asks before opening the link.
		final int pressed = state;
		if((pressed & 1) == 1) {
			setBackgroundColor(Color.BLACK);
			state = 0;
			if(pressed == 1) {
				UI.selectBeacon(this);
			}
		} else if(pressed == 2) {
			state = 0;
			invalidate();
			// Unwraps ContextWrapper layers to reach an Activity for the dialog and the intent. If
			// no Activity is found, nothing happens.
			for(Context context = getContext(); context instanceof ContextWrapper; context = ((ContextWrapper)context).getBaseContext()) {
				if(context instanceof Activity) {
					final Activity activity = (Activity)context;
					// Copies the URL when the click happens, so the dialog and the intent both use
					// that text even if the device changes later.
					final String url = new String(device.url);
					new AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(MUI.openLinkPrompt)
						.setMessage(url)
						.setPositiveButton(MUI.yes, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							try {
								// Reaches the catch when no app can handle the link, and then
								// shows a toast.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch(Exception ex) {
								Log.e("Radar", "exception", ex);
								Toast.makeText(activity, MUI.browserNotFound, Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton(MUI.no, null).show();
					return;
				}
			}
		}
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent ev) {
		final DEV dev;
		// With no device or no URL the switch gets 0, which matches no case, so every key goes to
		// the default handling. Left or D moves to the link area, and Right or F moves to the
		// whole row. Only the first press in a direction is consumed; a repeat is passed on.
		switch((dev = device) == null || dev.url == null ? 0 : ev.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_D:
			if(state != 2) {
				state = 2;
				setBackgroundColor(Color.BLACK);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_F:
			if(state != 1) {
				state = 1;
				setBackgroundColor(Color.WHITE);
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(ev);
	}

	@Override
	protected final void onDraw(Canvas c) {
		super.onDraw(c);
		Drawable icon = defaultIcon;
		// p starts as the press state. The Eddystone URL branch may change it, and p then decides
		// whether the icons are inverted. The text paints are chosen from the original state.
		byte p = state;
		final Paint text, subText, background;
		if(p == 1) {
			text = textBlackPaint;
			subText = textBluePaint;
			background = bgHighlightPaint;
		} else {
			text = textWhitePaint;
			subText = textYellowPaint;
			background = bgNormalPaint;
		}
		if(this != UI.beaconView) {
			// Fills the right strip that onTouch ignores, except on UI.beaconView.
			c.drawRect(viewWidth - (textSize << 1), 0, viewWidth, viewHeight, background);
		}
		final DEV dev = device;
		int x, y, start, count;
		char[] label;
		if(dev != null) {
			x = contentRight + 8;
			// height is the baseline of the title line, and twice it is the baseline of the MAC
			// line.
			final int height = textSize + 8;
			final char[] sBuf = textBuffer;
			char[] typeLabel, subLabel = null;
			int subLength;
			long high, low;
			int word, pos;
			// kind holds one bit value. Each case picks the icon, the kind label, and an optional
			// sub label with its length.
			switch(dev.kind) {
			case 1:
				icon = iconIBeacon;
				typeLabel = labelIBeacon;
				high = dev.idPart1;
				low = dev.idPart2;
				// When the two ID parts add up to zero, no ID line is drawn.
				if(high + low != 0L) {
					// UUID as 8-4-4-4-12 hex digits
					word = (int)(high >>> 32);
					// Writes 8 digits, '-', 4, '-', 4, '-', 4, '-', 12, which is 36 chars;
					// subLength is the final offset, 36.
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, 0, word >>> 24), word >>> 16), word >>> 8), word);
					sBuf[pos++] = '-';
					word = (int)high;
					pos = writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16);
					sBuf[pos++] = '-';
					pos = writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 8), word);
					sBuf[pos++] = '-';
					word = (int)(low >>> 32);
					pos = writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16);
					sBuf[pos++] = '-';
					pos = writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 8), word);
					word = (int)low;
					subLength = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					subLabel = sBuf;
					break;
				}
				subLength = 0;
				break;
			case 2:
				icon = iconEddystone;
				typeLabel = labelEddystone;
				if(dev.url != null) {
					icon = iconEddystoneUrl;
					// a pressed link area keeps the icon inverted, the rest is drawn as unpressed
					if(p == 2) {
						c.drawRect(0, 0, contentRight, viewHeight, bgWhitePaint);
						p = 1;
					} else {
						if(p == 1) {
							c.drawRect(0, 0, contentRight, viewHeight, bgBlackPaint);
						}
						p = 0;
					}
					c.drawLine(contentRight, 0, contentRight, viewHeight, dividerPaint);
					subLabel = dev.url;
					subLength = subLabel.length;
					break;
				}
				high = dev.idPart1;
				low = dev.idPart2;
				if(high + low != 0L) {
					// 10-byte namespace, '-', 6-byte instance
					word = (int)(high >>> 32);
					// Writes 16 digits from idPart1 and 4 digits from the top of idPart2, then
					// '-', then 12 digits, which is 33 chars.
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, 0, word >>> 24), word >>> 16), word >>> 8), word);
					word = (int)high;
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					word = (int)(low >>> 32);
					pos = writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16);
					sBuf[pos++] = '-';
					pos = writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 8), word);
					word = (int)low;
					subLength = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					subLabel = sBuf;
					break;
				}
				subLength = 0;
				break;
			case 4:
				icon = iconAltBeacon;
				if(icon == null) {
					iconAltBeacon = icon = loadIcon(R.drawable.ic_device_altbeacon);
				}
				typeLabel = labelAltBeacon;
				high = dev.idPart1;
				low = dev.idPart2;
				if(high + low != 0L) {
					// Writes all 32 digits with no dashes.
					word = (int)(high >>> 32);
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, 0, word >>> 24), word >>> 16), word >>> 8), word);
					word = (int)high;
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					word = (int)(low >>> 32);
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					word = (int)low;
					subLength = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					subLabel = sBuf;
					break;
				}
				subLength = 0;
				break;
			case 8:
				icon = iconRuuvi;
				if(icon == null) {
					iconRuuvi = icon = loadIcon(R.drawable.ic_device_ruuvi);
				}
				typeLabel = labelRuuvi;
				subLength = 0;
				break;
			case 16:
				icon = iconBeaconX;
				if(icon == null) {
					iconBeaconX = icon = loadIcon(R.drawable.ic_device_beaconx);
				}
				typeLabel = labelBeaconX;
				subLength = 0;
				break;
			case 32:
				icon = iconKontakt;
				if(icon == null) {
					iconKontakt = icon = loadIcon(R.drawable.ic_device_kontakt);
				}
				typeLabel = labelKontakt;
				high = dev.idPart1;
				low = dev.idPart2;
				if(high + low != 0L) {
					pos = 0;
					// With idPart1 zero only idPart2 is shown, 16 digits instead of 32.
					if(high != 0L) {
						word = (int)(high >>> 32);
						pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, 0, word >>> 24), word >>> 16), word >>> 8), word);
						word = (int)high;
						pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					}
					word = (int)(low >>> 32);
					pos = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					word = (int)low;
					subLength = writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, writeHexPair(sBuf, pos, word >>> 24), word >>> 16), word >>> 8), word);
					subLabel = sBuf;
					break;
				}
				subLength = 0;
				break;
			case 64:
				icon = iconBlueMaestro;
				if(icon == null) {
					iconBlueMaestro = icon = loadIcon(R.drawable.ic_device_bluemaestro);
				}
				typeLabel = labelBlueMaestro;
				// Only the low byte of idPart1 picks the model label; other values leave no sub
				// label.
				switch((byte)dev.idPart1) {
				case 1:
				case 13:
				case 22:
				case 23:
				case 113:
					subLabel = labelTempoDisc;
					break;
				case 27:
					subLabel = labelPebble;
					break;
				case 32:
					subLabel = labelMoveLogger;
					break;
				case 33:
					subLabel = labelBaitSafe;
					break;
				case 42:
					subLabel = labelButton;
					break;
				default:
					break;
				}
				subLength = subLabel == null ? 0 : subLabel.length;
				break;
			// Unknown kinds keep defaultIcon and have no kind label, so a title appears only if
			// dev.name is set.
			default:
				typeLabel = null;
				subLength = 0;
				break;
			}
			int labelX;
			if(dev.encrypted && lockIcon != null) {
				// The lock icon is a square of side height + 8 at x, and the title moves right by
				// that width. For example, textSize 26 gives height 34, so the title starts at x +
				// 42.
				labelX = height + 8 + x;
				lockIcon.setBounds(x, 0, labelX, height + 8);
				lockIcon.draw(c);
			} else {
				labelX = x;
			}
			char[] title = dev.name;
			if(title == null) {
				title = typeLabel;
			}
			if(title != null) {
				c.drawText(title, 0, title.length, labelX, height, text);
			}
			if(subLabel != null) {
				// The sub label starts at x, not labelX. Its baseline is 2·height + 2·textSize/3 +
				// 16; with textSize 26 that is 68 + 17 + 16 = 101.
				c.drawText(subLabel, 0, subLength, x, (height << 1) + (textSize << 1) / 3 + 16, subText);
			}
			// Readings are placed right to left, starting inside leftPad. Each one subtracts its
			// text width plus textSize/2, then places its icon to the left of its text.
			int right = viewWidth - leftPad;
			if(dev.temperature != Short.MIN_VALUE) {
				// 8.8 fixed point, written with up to two decimals
				final short temperature = dev.temperature;
				if(temperature == Short.MIN_VALUE) {
					pos = 0;
				} else {
					pos = 0;
					// Rounds the low byte to hundredths: 0x80 gives (12800+128)>>>8 = 50, and 0xFF
					// gives 100, which carries into whole. For example, 0x1780 gives "23.50°C".
					// For −1.5 (0xFE80), whole is −2 and fraction is 50; negating gives 2,
					// borrowing gives 1 and 50, so the text is "-1.50".
					int fraction = (temperature & 0xFF) * 100 + 128 >>> 8;
					int whole = (byte)(temperature >> 8);
					if(whole < 0) {
						whole = -whole;
						if(fraction != 0) {
							whole--;
							fraction = 100 - fraction;
						}
						if(fraction == 100) {
							fraction = 0;
							whole++;
						}
						if(whole != 0 || fraction != 0) {
							pos = 1;
							sBuf[0] = '-';
						}
					} else if(fraction == 100) {
						whole++;
						fraction = 0;
					}
					// After negation whole is at most 128, so a single leading '1' covers the
					// hundreds digit.
					if(whole >= 100) {
						sBuf[pos++] = '1';
					}
					final int tens = whole % 100 / 10;
					// The tens digit is skipped only below 100, so 5 is written as "5" and 105 as
					// "105".
					if(tens != 0 || whole >= 100) {
						sBuf[pos++] = (char)(tens + 48);
					}
					sBuf[pos++] = (char)(whole % 10 + 48);
					if(fraction > 0) {
						sBuf[pos++] = '.';
						sBuf[pos++] = (char)(fraction / 10 + 48);
						sBuf[pos++] = (char)(fraction % 10 + 48);
					}
				}
				sBuf[pos++] = '\u00b0';
				sBuf[pos++] = 'C';
				right -= (int)text.measureText(sBuf, 0, pos) + (textSize >> 1);
				c.drawText(sBuf, 0, pos, right, height << 2, text);
				if(tempIcon != null) {
					right -= 20;
					tempIcon.setBounds(right, (height << 2) - 30, right + 18, (height << 2) + 2);
					// The reading icons are inverted unless p is 1, so they contrast with the dark
					// background.
					tempIcon.setColorFilter(p == 1 ? null : invertFilter);
					tempIcon.draw(c);
				}
			}
			if(dev.humidity != Short.MIN_VALUE) {
				// 8.8 fixed point, capped at 100
				final short humidity = dev.humidity;
				if(humidity == Short.MIN_VALUE) {
					pos = 0;
				} else {
					pos = 0;
					int whole = (byte)(humidity >> 8);
					// For example, 0x3240 gives whole 50 and fraction (6400+128)>>>8 = 25, so the
					// text is "50.25%". Values of 100 or more are clamped to exactly 100.
					int fraction = (humidity & 0xFF) * 100 + 128 >>> 8;
					if(fraction == 100) {
						whole++;
						fraction = 0;
					}
					if(whole >= 100) {
						whole = 100;
						fraction = 0;
					}
					if(whole == 100) {
						pos = 1;
						sBuf[0] = '1';
					}
					final int tens = whole % 100 / 10;
					if(tens != 0 || whole == 100) {
						sBuf[pos++] = (char)(tens + 48);
					}
					sBuf[pos++] = (char)(whole % 10 + 48);
					if(fraction > 0) {
						sBuf[pos++] = '.';
						sBuf[pos++] = (char)(fraction / 10 + 48);
						sBuf[pos++] = (char)(fraction % 10 + 48);
					}
				}
				sBuf[pos++] = '%';
				right -= (int)text.measureText(sBuf, 0, pos) + (textSize >> 1);
				c.drawText(sBuf, 0, pos, right, height << 2, text);
				if(percentIcon != null) {
					right -= 33;
					percentIcon.setBounds(right, (height << 2) - 30, right + 31, (height << 2) + 2);
					percentIcon.setColorFilter(p == 1 ? null : invertFilter);
					percentIcon.draw(c);
				}
			}
			final byte battery = dev.battery;
			// Only values from 1 to 100 are shown. This reading does not move right, so it is the
			// leftmost one.
			if(battery > 0 && battery <= 100) {
				pos = 0;
				if(battery == 100) {
					sBuf[pos++] = '1';
				}
				if(battery > 9) {
					sBuf[pos++] = (char)(battery % 100 / 10 + 48);
				}
				sBuf[pos++] = (char)(battery % 10 + 48);
				sBuf[pos++] = '%';
				final int batteryX = right - ((int)text.measureText(sBuf, 0, pos) + (textSize >> 1));
				c.drawText(sBuf, 0, pos, batteryX, height << 2, text);
				if(batteryIcon != null) {
					batteryIcon.setBounds(batteryX - 24, (height << 2) - 30, batteryX - 2, (height << 2) + 2);
					batteryIcon.setColorFilter(p == 1 ? null : invertFilter);
					batteryIcon.draw(c);
				}
			}
			// Writes "MAC " at indexes 6–9, and toChars adds 17 chars from index 10. The line is
			// drawn from index 6 with a count of 21, which is why the earlier readings had to be
			// drawn first.
			sBuf[6] = 'M';
			sBuf[7] = 'A';
			sBuf[8] = 'C';
			sBuf[9] = ' ';
			dev.toChars(sBuf, 10);
			label = sBuf;
			start = 6;
			count = 21;
			y = height << 1;
		} else {
			label = MUI.selectDeviceChars;
			start = 0;
			count = label.length;
			text.getTextBounds(label, 0, count, textBounds);
			// Because >> binds after − and +, this centres the prompt: x = (viewWidth −
			// textWidth)/2, and the baseline is (viewHeight + textHeight)/2.
			x = viewWidth - textBounds.width() >> 1;
			y = viewHeight + textBounds.height() >> 1;
		}
		c.drawText(label, start, count, x, y, text);
		if(icon != null) {
			// The kind icon is inverted only when p is 1, which is the reverse of the reading
			// icons. Without a device, this draws defaultIcon.
			icon.setColorFilter(p == 1 ? invertFilter : null);
			icon.draw(c);
		}
		if(this == UI.beaconView) {
			c.drawLine(0, 0, viewWidth, 0, dividerPaint);
		}
		// The bottom divider spans the full width on UI.beaconView and stops at the right strip
		// elsewhere.
		c.drawLine(0, viewHeight - 1, 
				this == UI.beaconView ? viewWidth : viewWidth - (textSize << 1), viewHeight - 1, dividerPaint);
	}
}
