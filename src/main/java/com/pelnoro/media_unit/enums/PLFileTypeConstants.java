/*
 * Maps media file formats to int codes and resolves a code back through a SparseArray built at
 * class load.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum PLFileTypeConstants {
	AVI(1),
	WMV(2),
	MOV(3),
	MP4(4),
	MPG(5),
	MPEG(6),
	M2V(7),
	DIVX(8),
	M4V(9),
	XVID(10),
	_3GP(11),
	DV(12),
	FLV(13),
	OGG(14),
	MKV(15),
	ASF(16),
	RM(17),
	SWF(18),
	JPG(19),
	JPEG(20),
	PNG(21),
	GIF(22),
	/**
	 * Codes 23 to 27 are not used, so get returns null for them as for any other unknown code.
	 */
	MP3(28);
	
	private final int code;
	
	private static final SparseArray<PLFileTypeConstants> lookup = new SparseArray<PLFileTypeConstants>();
	static {
		for (PLFileTypeConstants s : EnumSet.allOf(PLFileTypeConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLFileTypeConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static PLFileTypeConstants get(int code) { 
		return lookup.get(code); 
	}	
}
