package com.lanvidor.radarlite;

import android.animation.ValueAnimator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * The device list's rows, one Beacon for each of the first UI.displayedCount UI.devices, and the
 * radar's sweep, one turn for each run of the scan animator.
 */
final class Inn implements ListAdapter, ValueAnimator.AnimatorUpdateListener {
	private final char[] buffer = new char[17];

	@Override
	public final void onAnimationUpdate(ValueAnimator animator) {
		// the animator counts 0 to 50, a turn is 360 degrees
		UI.radarView.sweepAngle = (Integer) animator.getAnimatedValue() * 36 / 5;
		if (!UI.showingList)
			UI.radarView.invalidate();
	}

	@Override
	public final int getCount() {
		return UI.displayedCount;
	}

	/** A device that a scan result dropped since the last notification leaves an empty row. */
	@Override
	public final Object getItem(int position) {
		return position < UI.devices.size() ? UI.devices.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final DEV device = (DEV) getItem(position);
		if (!(convertView instanceof Beacon))
			return new Beacon(parent.getContext(), null, device, buffer);
		final Beacon row = (Beacon) convertView;
		row.device = device;
		row.name = device == null ? null : new String(device.toChars(buffer, 0), 0, 17);
		row.invalidate();
		return row;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		UI.deviceObserver.registerObserver(observer);
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		UI.deviceObserver.unregisterObserver(observer);
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public final boolean isEnabled(int position) {
		return true;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final int getItemViewType(int position) {
		return 0;
	}

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final boolean isEmpty() {
		return getCount() == 0;
	}
}
