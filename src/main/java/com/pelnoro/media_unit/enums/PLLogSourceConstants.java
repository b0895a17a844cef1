/*
 * Names the three log sources: application, system and play.
 */
package com.pelnoro.media_unit.enums;

public enum PLLogSourceConstants {
	APPLICATION,
	SYSTEM,
	PLAY
}
