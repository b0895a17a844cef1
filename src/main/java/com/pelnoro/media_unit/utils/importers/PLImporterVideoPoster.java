/*
 * Locates poster images for movie items by position and reuses the movie metadata support check;
 * subclasses fix the position, so first gives the suffix _first.png and the tag poster-first.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.PLItemBase;

import java.util.Locale;

public abstract class PLImporterVideoPoster extends PLImporterFile {

	public static boolean isItemSupported(PLItemBase item) {
		return PLImporterVideoMetadata.isItemSupported(item);
	}

	public static TargetFile getTarget(PLItemBase item, String position) {
		return item != null && item.getMedia() != null ? item.getMedia().getTarget(String.format("_%s.png", position), String.format(Locale.ENGLISH, "poster-%s", position)) : null;
	}

	public static boolean isSupported() {
		return true;
	}
}
