/*
 * Collects metadata download targets by asking each PLImporterMetadata class that applies to an
 * item for that item's targets. For a response it unions the targets of all usable items. Unlike
 * MediaDownloaderFile, it does not filter the items through getExisting and has no fallback to
 * runtime items.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.importers.PLImporterMetadata;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.SetEx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaDownloaderMeta extends MediaDownloader {

	public MediaDownloaderMeta(PLResponse data) {
		super(data);
	}
	
	/**
	 * Never returns null; the set is empty when no importer applies or none yields targets.
	 */
	public static Set<TargetFile> getAllTargets(PLItemBase item) {
		Set<TargetFile> targets = new HashSet<TargetFile>();
		List<Class<? extends PLImporterMetadata>> importers = PLImporterMetadata.getFor(item);
		
		if (!ListsEx.isEmpty(importers)) {
			for (Class<? extends PLImporterMetadata> importer : importers) {
				Set<TargetFile> importTargets = PLImporterMetadata.getTargets(importer, item);
			
				if (!SetEx.isEmpty(importTargets)) {
					SetEx.addAll(targets, SetEx.filter(importTargets));
				}	
			}
		}
		
		return targets;
	}
	
	protected static Set<TargetFile> getAllTargets(PLResponse data) {
		// Returns null for null data or when the response has no usable items.
		if (data != null) {
			Set<PLItemBase> usable = data.getAllUsableItems();
		
			if (!SetEx.isEmpty(usable)) {
				Set<TargetFile> targetFiles = new HashSet<TargetFile>();
		
				for (PLItemBase item : usable) {
					SetEx.addAll(targetFiles, SetEx.filter(MediaDownloaderMeta.getAllTargets(item)));
				}
		
				return targetFiles;
			}
		}
		
		return null;
	}
	
}
