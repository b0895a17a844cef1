/*
 * Models the lifecycle of an event as ordered states and checks moves between them. Declaration
 * order is the state order: getOrdinal gives the rank, next gives the single forward step, and
 * isValid and isValidNext accept forward moves plus three fixed steps back (DEACTIVATE to
 * ACTIVATE, HIDE to SHOW, UNLOAD to LOAD).
 */
package com.pelnoro.media_unit.enums;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public enum EventStateConstants {
	LOAD("load"), // Load event [also used to store "initial" state]
	SHOW("show"), // Show event
	ACTIVATE("activate"), // Activate event
	DEACTIVATE("deactivate"), // Deactivate event
	HIDE("hide"), // Hide event 
	UNLOAD("unload"), // Unload event
	TERMINATE("terminate"); // Terminate event
	
	private final String code;
	
	/**
	 * TreeMap with CASE_INSENSITIVE_ORDER, so get("SHOW") and get("show") both find SHOW; a null
	 * code makes the TreeMap throw NullPointerException.
	 */
	private static final Map<String,EventStateConstants> lookup = new TreeMap<String,EventStateConstants>(String.CASE_INSENSITIVE_ORDER);
	static {
		for (EventStateConstants s : EnumSet.allOf(EventStateConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private EventStateConstants(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static EventStateConstants get(String code) { 
		return lookup.get(code); 
	}
	
	/**
	 * -1 stands for a null state, so null ranks below LOAD in comparisons.
	 */
	public static int getOrdinal(EventStateConstants value) {
		if (value != null)
			return value.ordinal();
		
		return -1;
	}
	
	/**
	 * Linear scan; any ordinal outside 0 to 6 gives null.
	 */
	public static EventStateConstants get(int ordinal) {
		for (EventStateConstants value : EventStateConstants.values()) {
			if (value.ordinal() == ordinal)
				return value;
		}
		
		return null;
	}
	
	public static EventStateConstants first() {
		return EventStateConstants.LOAD;
	}
	
	/**
	 * A null state yields LOAD; the first three steps are explicit and the rest follow declaration
	 * order.
	 */
	public static EventStateConstants next(EventStateConstants value) {
		if (value != null) {			
			switch (value) {
			case LOAD:
				return EventStateConstants.SHOW;
			case SHOW:
				return EventStateConstants.ACTIVATE;
			case ACTIVATE:
				return EventStateConstants.DEACTIVATE;
			default : 
				int ordinal = getOrdinal(value);
				
				// For TERMINATE (ordinal 6) this asks for ordinal 7 and so returns null.
				if (ordinal != -1)
					return get(ordinal + 1);
			}
		}
		
		return EventStateConstants.LOAD;
	}
	
	/**
	 * Accepts any move to a higher rank, so jumps such as LOAD to HIDE pass, and from null any
	 * non-null state passes since null ranks -1; staying in the same state is rejected.
	 */
	public static boolean isValid(EventStateConstants currentValue, EventStateConstants nextValue) {		
		if (getOrdinal(nextValue) > getOrdinal(currentValue))
			return true;
		
		if (currentValue == null && nextValue == EventStateConstants.LOAD)
			return true;

		if (currentValue == EventStateConstants.DEACTIVATE && nextValue == EventStateConstants.ACTIVATE)
			return true;

		if (currentValue == EventStateConstants.HIDE && nextValue == EventStateConstants.SHOW)
			return true;

		if (currentValue == EventStateConstants.UNLOAD && nextValue == EventStateConstants.LOAD)
			return true;

		return false;
	}
	
	/**
	 * Stricter than isValid: only the one step that next gives, or one of the same three steps
	 * back, is accepted; e.g. LOAD to ACTIVATE fails here but passes isValid.
	 */
	public static boolean isValidNext(EventStateConstants currentValue, EventStateConstants nextValue) {		
		if (nextValue == next(currentValue))
			return true;
		
		if (currentValue == EventStateConstants.DEACTIVATE && nextValue == EventStateConstants.ACTIVATE)
			return true;

		if (currentValue == EventStateConstants.HIDE && nextValue == EventStateConstants.SHOW)
			return true;

		if (currentValue == EventStateConstants.UNLOAD && nextValue == EventStateConstants.LOAD)
			return true;

		return false;
	}	
}
