/*
 * Holds shared constants: a set of key code values, and the delay between wifi rescans, which at
 * 10 * 1000 ms works out to ten seconds.
 */
package com.pelnoro.network_manager;

public class Consts
{
	public static final int KEYCODE_S = 47;
	public static final int KEYCODE_SETTINGS = 142;
	public static final int KEYCODE_FORGET_WIFI = 133;
	public static final int KEYCODE_SAVE = 135;
	public static final int KEYCODE_BACK = 131;
	public static final int KEYCODE_SCREEN_SCALE = 134;
	public static final int KEYCODE_AUTO_SCREEN_SCALE = 139;

	/** The time in ms to wait between wifi rescans */
	public static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;

}
