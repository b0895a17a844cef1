/*
 * Collects file download targets by asking each PLImporterFile class that applies to an item for
 * that item's targets. For a whole response it uses the usable items that pass
 * PLImporterMetadata.getExisting. It falls back to the runtime items, filtered the same way, only
 * when no usable item passes. It returns null for null data or when both sets are empty.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.importers.PLImporterFile;
import com.pelnoro.media_unit.utils.importers.PLImporterMetadata;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.SetEx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaDownloaderFile extends MediaDownloader {
	private static final String TAG = MediaDownloaderFile.class.getSimpleName();
	
	public MediaDownloaderFile(PLResponse data) {
		super(data);
	}

	/**
	 * Returns null for a null item, and an empty set when no importer applies.
	 */
	public static Set<TargetFile> getAllTargets(PLItemBase item) {
		if (item != null) {
			Set<TargetFile> targetFiles 		= new HashSet<TargetFile>();
			List<Class<? extends PLImporterFile>> importers = PLImporterFile.getFor(item); 
			
			if (!ListsEx.isEmpty(importers)) {
				for (Class<? extends PLImporterFile> importer : importers) {
					Set<TargetFile>	fileFiles 	= PLImporterFile.getTargets(importer, item);
				
					if (!SetEx.isEmpty(fileFiles)) {
						// Each importer's set goes through SetEx.filter before it is merged into
						// the shared result.
						SetEx.addAll(targetFiles, SetEx.filter(fileFiles));
					}
				}
			}
			
			return targetFiles;
		}
		
		return null;
	}
	
	protected static Set<TargetFile>	getAllTargets(PLResponse data) {
		if (data != null) {
			Set<PLItemBase> usable = PLImporterMetadata.getExisting(data.getAllUsableItems());
		
			if (!SetEx.isEmpty(usable)) {
				Set<TargetFile> targetFiles = new HashSet<TargetFile>();
		
				for (PLItemBase item : usable) {
					SetEx.addAll(targetFiles, SetEx.filter(getAllTargets(item)));
				}
		
				return targetFiles;
			} else {
				// This branch runs only when no usable item passed getExisting; a non-empty usable
				// set never reaches the runtime items.
				Set<PLItemBase> runtime = PLImporterMetadata.getExisting(data.getAllRuntimeItems());
		
				if (!SetEx.isEmpty(runtime)) {
					Set<TargetFile> targetFiles = new HashSet<TargetFile>();
		
					for (PLItemBase item : runtime) {
						SetEx.addAll(targetFiles, SetEx.filter(getAllTargets(item)));
					}
					
					return targetFiles;
				}
			}
		}
		
		return null;
	}
	
}
