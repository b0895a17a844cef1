/*
 * Identifies content item kinds by int code, gives each a display title and groups kinds as image
 * or web. Codes resolve through a SparseArray filled at class load, while titles come from a map
 * that getTitles builds on first use and then reuses, and getTitle reads from it.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PLItemTypeConstants {
	MOVIE(1),
	IMAGE(2),
	WEBSITE(3),
	OFFICE(6),
	PDF(7),
	QUICKNOTE(8),
	BOOKING_ROOM(9),
	BOOKING_VISITS(10),
	HTML(11),
	QUICKSTAT(12),
	DELIVERYFLOW(13),
	IPPAPP(14),
	FTP(15),
	UDF(16),
	NOTICES(23),
	WIDGET(24),
	HLS(25),
	YOUTUBE(26),
	SOUND(27),
	/**
	 * Codes are not contiguous, so numbers such as 4, 5 or 17 to 22 return null from get.
	 */
	RTSP(28);
	
	private final int code;
	/**
	 * Stays null until the first getTitles call fills it.
	 */
	private static Map<PLItemTypeConstants,String> titles;
	
	private static final SparseArray<PLItemTypeConstants> lookup = new SparseArray<PLItemTypeConstants>();
	static {
		for (PLItemTypeConstants s : EnumSet.allOf(PLItemTypeConstants.class))
			lookup.put(s.getCode(), s);
	}

	private PLItemTypeConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static PLItemTypeConstants get(int code) { 
		return lookup.get(code); 
	}	
	
	/**
	 * Returns null for FTP and UDF, which have no title entry.
	 */
	public String getTitle() {
		return getTitles().get(this);
	}
	
	/**
	 * A null item makes the switch throw NullPointerException; QUICKNOTE counts as both image and
	 * web.
	 */
	public static boolean isImage(PLItemTypeConstants item) {
		switch (item) {
		case IMAGE:
		case QUICKNOTE:
			return true;
		}
		
		return false;
	}
	
	public static boolean isWeb(PLItemTypeConstants item) {
		switch (item) {
		case YOUTUBE:
		case WEBSITE:
		case NOTICES:
		case BOOKING_ROOM:
		case BOOKING_VISITS:
		case QUICKSTAT:
		case DELIVERYFLOW:
		case QUICKNOTE:
			return true;
		}

		return false;
	}
	
	/**
	 * Callers receive the shared map itself, so an entry they change also changes what getTitle
	 * returns.
	 */
	public static Map<PLItemTypeConstants,String> getTitles() {
		if (titles == null) {
			titles = new HashMap<PLItemTypeConstants, String>();

			titles.put(PLItemTypeConstants.SOUND, "sound");
			titles.put(PLItemTypeConstants.RTSP, "RTSP stream");
			titles.put(PLItemTypeConstants.MOVIE, "video");
			titles.put(PLItemTypeConstants.IMAGE, "image");
			titles.put(PLItemTypeConstants.OFFICE, "Office");
			titles.put(PLItemTypeConstants.PDF, "PDF");
			titles.put(PLItemTypeConstants.QUICKNOTE, "Quicknote3");
			titles.put(PLItemTypeConstants.WEBSITE, "Web");
			titles.put(PLItemTypeConstants.BOOKING_ROOM, "Room booking");
			titles.put(PLItemTypeConstants.BOOKING_VISITS, "Visits booking");
			titles.put(PLItemTypeConstants.HTML, "HTML");
			titles.put(PLItemTypeConstants.QUICKSTAT, "Quickstat");
			titles.put(PLItemTypeConstants.DELIVERYFLOW, "Deliverflow");
			titles.put(PLItemTypeConstants.IPPAPP, "Quicknote");
			titles.put(PLItemTypeConstants.NOTICES, "Notices");
			titles.put(PLItemTypeConstants.WIDGET, "Widget");
			titles.put(PLItemTypeConstants.HLS, "HLS");
			titles.put(PLItemTypeConstants.YOUTUBE, "YouTube");
		}
		
		return titles;
	}
}
