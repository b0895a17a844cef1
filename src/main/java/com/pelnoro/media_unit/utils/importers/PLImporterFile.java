/*
 * Registers the file importer classes and decides, for each item, whether any of their output
 * files still has to be produced. getAll builds a cached set of importer classes. getFor keeps the
 * classes whose static isItemSupported(PLItemBase), looked up by reflection, returns true.
 * getTargets asks each kept class for its targets through a static getTargets or getTarget method,
 * and isPending is true while any of those target files does not exist. getExisting and getPending
 * split a set of items by that test. Subclasses expose only static methods found by name at run
 * time, so a renamed or re-typed method makes the class drop out without an error.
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

public class PLImporterFile {

    /**
     * Stays null until the first getAll call fills it, and is then returned unchanged to every
     * caller.
     */
    private static Set<Class<? extends PLImporterFile>> _all = null;

    public static Set<PLItemBase> getExisting(Set<PLItemBase> items) {
        return SetEx.filter(items, PLImporterFile::isExisting);
    }

    public static Set<PLItemBase> getPending(Set<PLItemBase> items) {
        return SetEx.filter(items, PLImporterFile::isPending);
    }

    /**
     * A new importer takes part only if it is added here. The HashSet gives no fixed order, so
     * getFor's list and isPending's checking order can vary.
     */
    public static Set<Class<? extends PLImporterFile>> getAll() {
        if (_all == null) {
            Set<Class<? extends PLImporterFile>> classes = new HashSet<>();
            classes.add(PLImporterImage.class);
            classes.add(PLImporterPdf.class);
            classes.add(PLImporterWebOffline.class);
            classes.add(PLImporterWebPager.class);
            classes.add(PLImporterQuicknoteDynamic.class);
            classes.add(PLImporterQuicknotePreview.class);
            classes.add(PLImporterSound.class);
            classes.add(PLImporterHtml.class);
            classes.add(PLImporterVideo.class);
            classes.add(PLImporterVideoPosterFirst.class);
            classes.add(PLImporterVideoPosterLast.class);
            classes.add(PLImporterWebRemote.class);
            classes.add(PLImporterVideoCaptions.class);
            _all = classes;

        }

        return _all;
    }

    /**
     * Each class is probed through the reflective isItemSupported below, so a class whose lookup
     * or call fails is left out rather than raising an error.
     */
    public static List<Class<? extends PLImporterFile>> getFor(PLItemBase item) {
        return ListsEx.filter(getAll(), new Predicate<Class<? extends PLImporterFile>>() {
            @Override
            public boolean apply(Class<? extends PLImporterFile> importer) {
                return PLImporterFile.isItemSupported(importer, item);
            }
        });
    }

    /**
     * An item with no supporting importer is never pending. Example: the item is supported by two
     * importers, the first with all targets on disk and the second with one missing target; the
     * first yields an empty filtered set, the second a non-empty one, so the result is true.
     */
    public static boolean isPending(PLItemBase item) {
        List<Class<? extends PLImporterFile>> importers = getFor(item);

        if (!ListsEx.isEmpty(importers)) {
            for (Class<? extends PLImporterFile> importer : importers) {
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
     * getMethod also sees inherited public methods, but the only inherited overload takes a Class
     * first, so the subclass must declare isItemSupported(PLItemBase) itself. Any exception,
     * including a missing method or one thrown inside it, gives false.
     */
    public static boolean isItemSupported(Class<? extends PLImporterFile> importerCls, PLItemBase item) {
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
     * getDeclaredMethod searches only the class itself, not its superclasses. getTargets is tried
     * first, then getTarget, and null is returned when the class has neither. Other exceptions are
     * printed and move on to the next attempt.
     */
    public static Set<TargetFile> getTargets(Class<? extends PLImporterFile> importerCls, PLItemBase item) {
        try {
            Method mtd = importerCls.getDeclaredMethod("getTargets", PLItemBase.class);
            return (Set<TargetFile>) mtd.invoke(null, item);
        } catch (NoSuchMethodException ex) {
            // pass through
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Wraps a single-target importer's result in a set so isPending can handle both kinds of
        // importer the same way.
        try {
            Method mtd = importerCls.getDeclaredMethod("getTarget", PLItemBase.class);

            Set<TargetFile> targets = new HashSet<>();

            TargetFile one = (TargetFile) mtd.invoke(null, item);
            // A null target gives an empty set, which isPending treats as nothing left to produce.
            if (one != null) {
                targets.add(one);
            }

            return targets;
        } catch (NoSuchMethodException ex) {
            // pass through
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
