package com.talranex.mobile.hosts.android.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter to only allow a min max number for any EditText
 * 
 */
public final class NumberRangeInputFilter implements InputFilter {
	/**
	 * The lower bound is always 1. Only the upper bound comes from the constructor.
	 */
	private int minValue = 1;
	private int maxValue;

	public NumberRangeInputFilter(int maxvalue) {
		maxValue = maxvalue;
	}

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Determine if the new number, once put into place,
		// falls within range.
		try {
			String dString = dest.toString();
			String buildString = dString.substring(0, dstart) + dString.substring(dend, dString.length());
			// For example, dest "12" with the caret at 1 and source "5" gives "152". Deleting the
			// last digit gives "", which fails parsing and is rejected.
			String newVal = buildString.substring(0, dstart) + source.toString() + buildString.substring(dstart, buildString.length());
			int input = Integer.parseInt(newVal);
			// The bounds may be given in either order.
			boolean inrange = (maxValue > minValue) ? ((input >= minValue && input <= maxValue)) : ((input >= maxValue && input <= minValue));

			if (inrange) {
				// Returning null accepts the edit. Returning "" drops the typed text.
				return null;
			}
		} catch (NumberFormatException nfe) {
		}

		return "";
	}
}
