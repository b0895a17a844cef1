/*
 * Resolves the poster target for the last position, _last.png tagged poster-last, through the
 * shared poster helper.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.PLItemBase;

public class PLImporterVideoPosterLast extends PLImporterVideoPoster {
	protected static String getSuffix() {
		return "last";
	}

	public static TargetFile getTarget(PLItemBase item) {
		return PLImporterVideoPoster.getTarget(item, getSuffix());
	}
}
