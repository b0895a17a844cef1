/*
 * Resolves the poster target for the first position, _first.png tagged poster-first, through the
 * shared poster helper.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.PLItemBase;

public class PLImporterVideoPosterFirst extends PLImporterVideoPoster {
	protected static String getSuffix() {
		return "first";
	}

	public static TargetFile getTarget(PLItemBase item) {
		return PLImporterVideoPoster.getTarget(item, getSuffix());
	}
}
