/*
 * Six named states: load, show, hide, activate, deactivate, unload.
 */
package com.pelnoro.media_unit.views;

public enum EventState
{
	LOAD,
	SHOW,
	HIDE,
	ACTIVATE,
	DEACTIVATE,
	UNLOAD
}
