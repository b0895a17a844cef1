/*
 * Resolves the poster target for the any position, _any.png tagged poster-any, through the shared
 * poster helper.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.PLItemBase;

public class PLImporterVideoPosterAny extends PLImporterVideoPoster {
	protected static String getSuffix() {
		return "any";
	}

	public static TargetFile getTarget(PLItemBase item) {
		return PLImporterVideoPoster.getTarget(item, getSuffix());
	}
}
