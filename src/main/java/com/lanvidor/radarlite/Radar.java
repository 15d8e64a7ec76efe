/*
 * Draws the radar dial: a circle with crosshairs, grid chords clipped to the circle, an optional
 * sweep wedge, a ring and label at the beacon distance, and a play arrow while idle.
 * updateDistance keeps the smallest distance reported, and refresh rescales the range and redraws.
 * Layout from onSizeChanged feeds onDraw. A tap inside the circle either toggles scanning through
 * UI or selects the beacon, depending on toggleable.
 */
package com.lanvidor.radarlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class Radar extends View implements View.OnTouchListener, View.OnClickListener, View.OnFocusChangeListener {
	private final Paint sweepPaint, gridPaint, focusGridPaint, crossPaint, arrowPaint, centerDotPaint, labelPaint;
	boolean idle, toggleable, showSweep, showLabel;
	/**
	 * range is the distance in metres drawn at radius pixels. It is never below 50, so range/20 in
	 * onDraw is at least 2.
	 */
	private int centerX, centerY, radius, centerDotRadius, range;
	/**
	 * shownDistance -1 means no ring. A distance of Integer.MAX_VALUE hides the ring in refresh.
	 */
	int sweepAngle, shownDistance, distance;
	private boolean focused;
	/**
	 * These are static, so all Radar views share them, and the last onSizeChanged sets them.
	 */
	private static final Path arrowPath = new Path();
	private static final RectF arcBound = new RectF();
	
	public Radar(final Context c, final Radar old) {
		super(c);
		if (old != null) {
			range = old.range;
			distance = old.distance;
			shownDistance = old.shownDistance;
			showLabel = old.showLabel;
			showSweep = old.showSweep;
			focused = old.focused;
			toggleable = old.toggleable;
			idle = old.idle;
		} else {
			range = 50;
			shownDistance = -1;
			idle = true;
		}
		focusGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusGridPaint.setColor(Color.WHITE);
		focusGridPaint.setStyle(Paint.Style.STROKE);
		focusGridPaint.setStrokeWidth(1.0f);
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setColor(Color.RED);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1.0f);
		crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		crossPaint.setColor(Color.GREEN);
		crossPaint.setStyle(Paint.Style.STROKE);
		crossPaint.setStrokeWidth(2.0f);
		sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sweepPaint.setColor(0x4000FF00);
		sweepPaint.setStyle(Paint.Style.FILL);
		centerDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerDotPaint.setColor(0x50FFFFFF);
		centerDotPaint.setStyle(Paint.Style.FILL);
		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setColor(Color.BLACK);
		arrowPaint.setStyle(Paint.Style.FILL);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.YELLOW);
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setStrokeWidth(2.0f);
		labelPaint.setTextSize(Beacon.textSize);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnClickListener(this);
		setOnFocusChangeListener(this);
	}
	
	final void refresh() {
		if (distance == Integer.MAX_VALUE)
			shownDistance = -1;
		else if (distance != shownDistance) {
			shownDistance = distance;
			// The range is rescaled when the distance leaves the circle or drops below half of it.
			// The new range is the distance plus a fifth, rounded up to tens, but at least 50: 73
			// gives (73+14+9)/10*10 = 90, and 10 gives 20, raised to 50.
			if (distance > range || distance >= 0 && distance < range >> 1)
				range = Math.max(50, (distance + distance / 5 + 9) / 10 * 10);
		}
		showLabel = true;
		if (!UI.paused)
			invalidate();
	}
	
	final void updateDistance(final int newDistance) {
		// Only a smaller distance is taken. The ring moves only when that minimum falls below the
		// shown one or nothing is shown, and the view is not redrawn until refresh.
		if (newDistance < distance) {
			distance = newDistance;
			if (newDistance >= shownDistance && shownDistance != -1)
				return;
			shownDistance = newDistance;
			if (newDistance > range || newDistance >= 0 && newDistance < range >> 1)
				range = Math.max(50, (newDistance + newDistance / 5 + 9) / 10 * 10);
		}
	}
	
	@Override
	public final void onClick(View v) {
		if (toggleable)
			if (idle) {
				idle = false;
				invalidate();
				UI.scheduleScan();
				setKeepScreenOn(true);
			} else {
				idle = true;
				invalidate();
				UI.stopScanning();
				setKeepScreenOn(false);
			}
		else
			UI.selectBeacon(UI.beaconView);
	}
	
	@Override
	protected final void onDraw(Canvas c) {
		super.onDraw(c);
		final int left = centerX - radius;
		final int right = centerX + radius;
		final int top = centerY - radius;
		final int bottom = centerY + radius;
		final int relDistance = range / 20;
		int diameter = bottom - top;
		if (diameter <= 0)
			diameter = 1;
		final float diameterSq = diameter * diameter;
		c.drawCircle(centerX, centerY, radius, crossPaint);
		// Grid spacing in pixels is about 20 metres: radius 400 and range 50 give 400/2 = 200 px,
		// i.e. 25 m. A spacing of 2 px or less draws no grid.
		int i = radius / relDistance;
		if (i > 2) {
			final Paint grid = focused ? focusGridPaint : gridPaint;
			int x = left + i;
			while (x < centerX) {
				final int dist = centerX - x;
				// ratio is radius/diameter, about 0.5, so r becomes sqrt(radius² − dist²) −
				// radius, zero or negative. With radius 100 and dist 60 it is −20, so the line
				// spans 80 px either side of centre.
				final float ratio = radius * diameter / diameterSq;
				// how far the grid line stays inside the circle
				final float r = diameter * ((float) Math.sqrt(ratio * ratio - dist * dist / diameterSq) - ratio);
				c.drawLine(x, top - r, x, bottom + r, grid);
				// The mirrored vertical line and two horizontal lines use the same offset, since
				// the box is square.
				c.drawLine(left + right - x, top - r, left + right - x, bottom + r, grid);
				c.drawLine(left - r, top - left + x, right + r, top - left + x, grid);
				c.drawLine(left - r, bottom - x + left, right + r, bottom - x + left, grid);
				x += i;
			}
		}
		c.drawLine(left, centerY, right, centerY, crossPaint);
		c.drawLine(centerX, top, centerX, bottom, crossPaint);
		if (toggleable) {
			if (showSweep)
				c.drawArc(arcBound, sweepAngle, 20f, true, sweepPaint);
			if (shownDistance >= 0) {
				// The product is divided as integers first: radius 400, distance 73 and range 90
				// give 324 px. Readings of 180 or more show the weak-signal text.
				final float r = radius * shownDistance / range;
				c.drawCircle(centerX, centerY, r, labelPaint);
				if (showLabel)
					c.drawText(shownDistance >= 180 ? MUI.weakSignal : new StringBuilder(4).append(shownDistance).append('m').toString(), centerX, centerY - r - 4, labelPaint);
			}
			if (idle) {
				c.drawCircle(centerX, centerY, centerDotRadius, centerDotPaint);
				c.drawPath(arrowPath, arrowPaint);
			}
		}
	}
	
	@Override
	public final void onFocusChange(View v, boolean h) {
		focused = h;
		invalidate();
	}
	
	@Override
	protected final void onSizeChanged(int w, int h, int d, int o) {
		try {
			final int p = Beacon.textSize + 5;
			// The shift applies after the subtraction. Text size plus 5 stays free around the
			// circle for the label.
			centerX = w - getPaddingLeft() - getPaddingRight() >> 1;
			centerY = h - getPaddingTop() - getPaddingBottom() >> 1;
			radius = Math.min(centerX - p, centerY - p);
			int t = radius >> 2;
			t = t < 40 ? 40 : t;
			centerDotRadius = t;
			arcBound.left = centerX - radius;
			arcBound.top = centerY - radius;
			arcBound.right = centerX + radius;
			arcBound.bottom = centerY + radius;
			// The arrow points right. It runs from dot/3 left of centre to dot/2 right, and spans
			// dot/2 above and below. A dot of 60 gives −20 to +30 and a height of 60.
			t /= 3;
			final int t2 = centerDotRadius >> 1;
			Path a = arrowPath;
			a.setFillType(Path.FillType.EVEN_ODD);
			a.reset();
			a.moveTo(centerX - t, centerY + t2);
			a.lineTo(centerX + t2, centerY);
			a.lineTo(centerX - t, centerY - t2);
			a.close();
		} catch (Exception e) {
			Log.e("Radar", "exception", e);
		}
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		// Returning true consumes every touch, so taps reach onClick only from here, on UP inside
		// the circle.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				final int xv = (int) e.getX() - centerX;
				final int yv = (int) e.getY() - centerY;
				if (Math.sqrt(xv * xv + yv * yv) <= radius)
					onClick(v);
				break;
		}
		return true;
	}
}
