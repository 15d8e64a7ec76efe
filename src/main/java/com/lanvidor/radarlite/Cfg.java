/*
 * Builds the settings screen in code as a scroll view of headings and two-button radio groups,
 * each group tagged with one bit of DEV.settings[1]. It also shows a clickable type-filter line
 * for DEV.settings[72] and the MAC filter as plain text. Every change goes through set, which
 * flips the bit, rebuilds the scan settings for bits 0x01 and 0x04 on Lollipop and later, and
 * saves. Choosing low latency first asks in a dialog, and the answer returns through
 * onClick(DialogInterface, int), which also receives the type-filter picks.
 */
package com.lanvidor.radarlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The settings screen: each option of DEV.settings as a pair of radio buttons, the type filter as
 * a single choice, and the MAC filter in force. Each change is saved at once.
 */
public final class Cfg extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * True from onCreateView until onDestroyView.
	 */
	static boolean shown;
	/** Set once the controls show DEV.settings; the listeners save only while it is set. */
	static boolean trackingEnabled;
	/**
	 * Rewritten when a type-filter entry is picked.
	 */
	private TextView typeFilter;
	/**
	 * Kept to recognise the low-latency group in onCheckedChanged and to put it back when the
	 * warning is refused.
	 */
	private RadioGroup accuracy;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		shown = true;
		// Needed so onCreateOptionsMenu is called and adds the back item.
		setHasOptionsMenu(true);
		final Activity local = getActivity();
		local.setTitle(MUI.radarSettingsPath);
		final LinearLayout layout = new LinearLayout(local);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ScrollView scroll = new ScrollView(local);
		// Opaque black behind the white text.
		scroll.setBackgroundColor(0xff000000);
		scroll.addView(layout);
		text(layout, MUI.radarAccuracy).setTypeface(Typeface.DEFAULT_BOLD);
		// The first button of each group sets its bit, so with every bit clear each group starts
		// on its second button.
		option(layout, MUI.batterySaving, MUI.lowPowerMode, MUI.normalPowerMode, 0x01);
		accuracy = option(layout, MUI.improveAccuracy, MUI.lowLatencyMode, MUI.normalLatencyMode, 0x04);
		option(layout, MUI.inBackgroundMode, MUI.continueScanning, MUI.stopScanning, 0x20);
		text(layout, MUI.backgroundNotifications).setTypeface(Typeface.DEFAULT_BOLD);
		// these two bits are set to ignore
		option(layout, MUI.deviceInRange, MUI.ignoreAction, MUI.notifyAction, 0x40);
		// 0x80 is the byte's sign bit; UIHandler sends its unreachable notice only while
		// DEV.settings[1] >= 0, that is with this bit clear.
		option(layout, MUI.deviceUnreachable, MUI.ignoreAction, MUI.notifyAction, 0x80);
		text(layout, MUI.deviceDetection).setTypeface(Typeface.DEFAULT_BOLD);
		typeFilter = text(layout, MUI.filterByTypeLabel + MUI.beaconTypeNames[typeIndex()]);
		typeFilter.setOnClickListener(this);
		// With no name in UI.beaconView, entry 0 of the type names is shown.
		text(layout, MUI.filterByMacLabel + (UI.beaconView.name != null ? UI.beaconView.name : MUI.beaconTypeNames[0]));
		// Set only after every control shows the stored values.
		trackingEnabled = true;
		return scroll;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		shown = false;
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menu.add(0, 100, 0, "").setIcon(R.mipmap.back).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private static TextView text(LinearLayout layout, String s) {
		final TextView t = new TextView(layout.getContext());
		t.setTextColor(0xffffffff);
		t.setText(s);
		layout.addView(t, UI.fullWidthParams);
		return t;
	}

	/** A heading and a radio button for each state of an option bit, the set state first. */
	private RadioGroup option(LinearLayout layout, String heading, String set, String clear, int bit) {
		text(layout, heading);
		final RadioGroup group = new RadioGroup(layout.getContext());
		// The tag carries the bit, so one listener serves every group.
		group.setTag(bit);
		for (String s : new String[] {set, clear}) {
			final RadioButton button = new RadioButton(layout.getContext());
			// Distinct ids let check() and getChildAt(i).getId() name each button.
			button.setId(View.generateViewId());
			button.setTextColor(0xffffffff);
			button.setText(s);
			group.addView(button, UI.fullWidthParams);
		}
		// With settings[1] = 0x21, bit 0x01 checks child 0 and bit 0x04 checks child 1.
		group.check(group.getChildAt((DEV.settings[1] & bit) != 0 ? 0 : 1).getId());
		// Attached after check(), so showing the stored state neither saves it back nor raises the
		// warning.
		group.setOnCheckedChangeListener(this);
		layout.addView(group);
		return group;
	}

	private static int typeIndex() {
		// -1 gives entry 0; otherwise the stored single bit's position plus one, so mask 1 gives 1
		// and mask 4 gives 3.
		return DEV.settings[72] == -1 ? 0 : Integer.numberOfTrailingZeros(DEV.settings[72]) + 1;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int id) {
		if (!trackingEnabled)
			return;
		// True when the first button, the set state, was chosen.
		final boolean set = id == group.getChildAt(0).getId();
		// Turning low latency on waits for the dialog; turning it off saves at once.
		if (group == accuracy && set)
			new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(MUI.warning).setMessage(MUI.accuracyBatteryWarning)
				.setPositiveButton(MUI.yes, this).setNegativeButton(MUI.no, this).setCancelable(false).show();
		else
			set((Integer) group.getTag(), set);
	}

	/** The type filter's list. */
	@Override
	public final void onClick(View v) {
		// The current entry is checked; a pick comes back as which >= 0.
		new AlertDialog.Builder(getActivity()).setSingleChoiceItems(MUI.beaconTypeNames, typeIndex(), this).show();
	}

	/** A type filter entry, or the answer to the accuracy warning. */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (!trackingEnabled)
			return;
		// List entries give which >= 0, while dialog buttons give negative constants; refusing
		// puts the group back on its second button, which re-enters onCheckedChanged and saves bit
		// 0x04 clear.
		if (which >= 0) {
			// Entry 0 gives -1, every kind; entry n gives 1 << (n - 1), so entry 3 stores 4.
			DEV.settings[72] = (byte) (which == 0 ? -1 : 1 << which - 1);
			typeFilter.setText(MUI.filterByTypeLabel + MUI.beaconTypeNames[which]);
			dialog.dismiss();
			DEV.save();
		} else if (which == DialogInterface.BUTTON_POSITIVE)
			set(0x04, true);
		else
			accuracy.check(accuracy.getChildAt(1).getId());
	}

	private static void set(int bit, boolean on) {
		// The byte cast keeps 0x80 as a negative value.
		DEV.settings[1] = (byte) (on ? DEV.settings[1] | bit : DEV.settings[1] & ~bit);
		// bit & 5 matches only 0x01 and 0x04, the bits the scan settings use; ScanSettings exists
		// from Lollipop.
		if ((bit & 5) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			UI.buildScanSettings();
		// Also writes the paired device into settings before the file is written on a Saver
		// thread.
		DEV.save();
	}
}
