/*
 * Builds the marker's picture once, in the constructor. Tint copies the given bitmap onto a new
 * ARGB canvas, multiplies it by the colour and writes the text over it. The result becomes the
 * Marker bitmap, with zero offsets. The overridden onTap and onLongPress check each hit against
 * that bitmap and hand it to the stored ShortPressGeo or LongPressGeo callback.
 */
package com.sm.trackit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A house on the map: the white marker tinted with its geo type colour (a hex string such as
 * "00ff00"; an empty or unreadable one leaves it white) and the house number written on it. A tap
 * on it is a tap on the house's own position; a long press on it is passed on.
 */
public class TappableMarker extends Marker {

	LongPressGeo longPress;
	ShortPressGeo shortPress;

	public TappableMarker(String color, Bitmap bitmap, LatLong latLong, LongPressGeo longPress,
			ShortPressGeo shortPress, MainActivity ma, String text) {
		super(latLong, Tint(color, bitmap, ma, text), 0, 0);
		this.longPress = longPress;
		this.shortPress = shortPress;
	}

	static Bitmap Tint(String color, Bitmap bitmap, MainActivity ma, String text) {
		android.graphics.Bitmap source = AndroidGraphicFactory.getBitmap(bitmap);
		android.graphics.Bitmap tinted = android.graphics.Bitmap.createBitmap(source.getWidth(), source.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tinted);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		try {
			// MULTIPLY scales each channel by the colour, so white pixels take the colour exactly
			// and black stays black. A leading # is added when it is missing, because parseColor
			// expects it.
			paint.setColorFilter(new PorterDuffColorFilter(
					Color.parseColor(color.startsWith("#") ? color : "#" + color), PorterDuff.Mode.MULTIPLY));
		} catch (IllegalArgumentException e) {
			// no tint
		}
		canvas.drawBitmap(source, 0, 0, paint);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Text size and baseline scale with the bitmap. For a marker 50 pixels high, the size is
		// 20 and the baseline sits at y 32.5, centred horizontally.
		textPaint.setTextSize(tinted.getHeight() * 0.4f);
		canvas.drawText(text, tinted.getWidth() / 2f, tinted.getHeight() * 0.65f, textPaint);
		return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(ma.getResources(), tinted));
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		// contains tests the tap against the bitmap's area on screen. Returning true marks the tap
		// as handled, while false leaves it to other layers.
		if (contains(layerXY, tapXY)) {
			shortPress.SPG_callbackCall(getLatLong());
			return true;
		}
		return false;
	}

	@Override
	public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (contains(layerXY, tapXY)) {
			// Unlike onTap, the long press passes the tapped point rather than the marker's
			// position.
			longPress.callbackCall(tapLatLong);
			return true;
		}
		return false;
	}
}
