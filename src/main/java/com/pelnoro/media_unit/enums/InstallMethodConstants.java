/*
 * Names the two install methods, MANUAL and BOOT, with no extra data.
 */
package com.pelnoro.media_unit.enums;

public enum InstallMethodConstants {
	MANUAL,
	BOOT
}
