/*
 * Reports whether an activity screen orientation constant is portrait or reverse portrait.
 */
package com.pelnoro.shared.objects;

import android.content.pm.ActivityInfo;

public class ActivityInfoEx {
	public static boolean isPortrait(int screenOrientation) {
		return (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
				screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	}
}
