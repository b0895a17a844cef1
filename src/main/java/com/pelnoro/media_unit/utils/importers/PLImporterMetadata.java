/*
 * Registers the metadata importer classes and decides whether any of their output files for an
 * item is still missing. It follows the same flow as PLImporterFile: getAll caches the class set,
 * getFor filters it by each class's static isItemSupported(PLItemBase), getTargets collects that
 * class's targets, and isPending stays true while any target file is absent. Unlike
 * PLImporterFile, getTargets here swallows every exception without printing it. An error inside a
 * getTargets method therefore falls through to trying getTarget, and a failure there returns null.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.SetEx;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PLImporterMetadata {
	
	/**
	 * Filled on the first getAll call and then returned as is to all callers.
	 */
	private static Set<Class<? extends PLImporterMetadata>> _all = null;
	
	public static Set<PLItemBase> getExisting(Set<PLItemBase> items) {
		return SetEx.filter(items, PLImporterMetadata::isExisting);
	}

	public static Set<PLItemBase> getPending(Set<PLItemBase> items) {
		return SetEx.filter(items, PLImporterMetadata::isPending);
	}

	/**
	 * A metadata importer takes part only if its class is added here. The set has no defined
	 * iteration order.
	 */
	public static Set<Class<? extends PLImporterMetadata>> getAll() {
		if (_all == null) {
			Set<Class<? extends PLImporterMetadata>> classes = new HashSet<>();
			classes.add(PLImporterWebPagerMetadata.class);
			classes.add(PLImporterWebOfflineMetadata.class);
			classes.add(PLImporterImageMetaData.class);
			classes.add(PLImporterQuicknoteMetadata.class);
			classes.add(PLImporterSoundMetadata.class);
			classes.add(PLImporterVideoMetadata.class);
			classes.add(PLImporterWebMetadata.class);
			_all = classes;
		}

		return _all;
	}

	public static List<Class<? extends PLImporterMetadata>> getFor(PLItemBase item) {
		return ListsEx.filter(getAll(), new Predicate<Class<? extends PLImporterMetadata>>() {
			@Override
			public boolean apply(Class<? extends PLImporterMetadata> importer) {
				return PLImporterMetadata.isItemSupported(importer, item);
			}
		});
	}
	
	/**
	 * An item that no metadata importer supports counts as existing. The first importer with a
	 * missing target ends the loop with true.
	 */
	public static boolean isPending(PLItemBase item) {
		List<Class<? extends PLImporterMetadata>> importers = getFor(item);
		
		if (!ListsEx.isEmpty(importers)) {
			for (Class<? extends PLImporterMetadata> importer : importers) {
				Set<TargetFile> targets = SetEx.filter(getTargets(importer, item), new Predicate<TargetFile>() {
					@Override
					public boolean apply(TargetFile target) {
						return !target.exists();
					}
				});
				
				if (!SetEx.isEmpty(targets)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isExisting(PLItemBase item) {
		return !isPending(item);
	}

	/**
	 * The class must declare a public static isItemSupported(PLItemBase). A missing method, a
	 * thrown exception or a null result all count as unsupported.
	 */
	public static boolean isItemSupported(Class<? extends PLImporterMetadata> importerCls, PLItemBase item) {
		try {
			Method mtd = importerCls.getMethod("isItemSupported", PLItemBase.class);
			Boolean supported = (Boolean) mtd.invoke(null, item);
			if (supported != null)
				return supported;
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Only methods declared on the class itself are found. PLImporterImageMetaData,
	 * PLImporterQuicknoteMetadata and PLImporterSoundMetadata reach the getTarget branch because
	 * they declare getTarget rather than getTargets.
	 */
	public static Set<TargetFile> getTargets(Class<? extends PLImporterMetadata> importerCls, PLItemBase item) {

		try {
			Method mtd = importerCls.getDeclaredMethod("getTargets", PLItemBase.class);
			return (Set<TargetFile>) mtd.invoke(null, item);
		} catch (Exception ex) {
			
		}
		// A single-target result is wrapped in a set, which is empty when getTarget returns null.
		try {
			Method mtd = importerCls.getDeclaredMethod("getTarget", PLItemBase.class);

			Set<TargetFile> targets = new HashSet<>();
			TargetFile one = (TargetFile) mtd.invoke(null, item);
			if (one != null) {
				targets.add(one);
			}

			return targets;
		} catch (Exception ex) {
			// pass through
		}

		return null;
	}
}
