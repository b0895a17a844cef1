/*
 * Wraps text, given as a string or a string resource id, in a Spannable coloured over its whole
 * length.
 */
package com.pelnoro.shared.objects;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SpannableStringEx {
	public static Spannable getColorText(int resID, int color) {
        return getColorText(ApplicationEx.getInstance().getResources().getString(resID), color);
	}

	public static Spannable getColorText(String text, int color) {
        Spannable result = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE means text inserted at either end is not coloured.
        result.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return result;
	}
}
