/*
 * Holds the action strings for intents that load, show and hide background players and for the
 * watchdog; HIDE_BACKGROUND_PLAYERS and HIDE_BACKGROUND_PLAYER differ only by the plural.
 */
package com.pelnoro.media_unit.enums;

public class PLIntentActionConstants {
	
	public static String WATCHDOG_SONY = "pelnoro.intent.action.WATCHDOG_SONY";
	
	public static String LOAD_BACKGROUND_PLAYER = "pelnoro.intent.action.LOAD_BACKGROUND_PLAYER";
	
	public static String SHOW_BACKGROUND_PLAYER = "pelnoro.intent.action.SHOW_BACKGROUND_PLAYER";

	public static String HIDE_BACKGROUND_PLAYERS = "pelnoro.intent.action.HIDE_BACKGROUND_PLAYERS";

	public static String HIDE_BACKGROUND_PLAYER = "pelnoro.intent.action.HIDE_BACKGROUND_PLAYER";

}
