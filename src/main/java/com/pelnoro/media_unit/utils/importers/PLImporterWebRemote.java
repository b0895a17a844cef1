/*
 * Flags website items whose renderer option is exactly server for remote rendering, and names
 * their preview image target with the suffix _image and the tag preview, or null when the item has
 * no media.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;

import org.apache.commons.lang3.StringUtils;

public class PLImporterWebRemote extends PLImporterFile {

	public static boolean isItemSupported(PLItemBase item) {
		if (item == null)
			return false;

		if (!isSupported())
			return false;

		if (item.type != PLItemTypeConstants.WEBSITE)
			return false;

		// StringUtils.equals accepts a null option value, so an unset renderer simply means the
		// item is not remote.
		return StringUtils.equals(item.getExperimentalOptions().get("renderer"), "server");
	}

	public static TargetFile getTarget(PLItemBase item) {
		return item != null && item.getMedia() != null ? item.getMedia().getTarget("_image", "preview") : null;
	}

	public static boolean isSupported() {
		return true;
	}
}
