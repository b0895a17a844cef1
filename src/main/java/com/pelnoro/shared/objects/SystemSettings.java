/*
 * Writes string and int values into Android's system settings table through the shared context's
 * content resolver, which needs the WRITE_SETTINGS permission.
 */
package com.pelnoro.shared.objects;

import android.provider.Settings;

public class SystemSettings {

	public static void putString(String key, String value) {
		Settings.System.putString(ContextEx.getInstance().getContentResolver(), key, value);
	}

	public static void putInt(String key, int value) {
		Settings.System.putInt(ContextEx.getInstance().getContentResolver(), key, value);
	}
}
