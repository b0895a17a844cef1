/*
 * Maps activity orientations to rotation angles and limits them to what the current unit type can
 * display. When rotation, or the 180° case, is unsupported, it falls back to plain landscape or
 * zero rotation. The unit type comes from UnitTypeConstants.getUnitTypeFromSystemProvider(), and
 * store builds never rotate. The chosen rotation is stored as an int in orientation.dat under the
 * DATA storage folder.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.ActivityOrientationConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.SurfaceOrientationConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class PLOrientation {

    private static File file;

    /**
     * The raw int is converted with ActivityOrientationConstants.get before the switch.
     */
    public static int getAngle(int orientation) {
        return getAngle(ActivityOrientationConstants.get(orientation));
    }

    /**
     * Angles in degrees: portrait 90, reverse portrait 270, reverse landscape 180, and anything
     * else, landscape included, 0.
     */
    public static int getAngle(ActivityOrientationConstants orientation) {
        switch (orientation) {

            case SCREEN_ORIENTATION_PORTRAIT:
                return 90;
            case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return 360 - 90;
            case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return 360 - 180;
            default:
                return 0;
        }
    }

    /**
     * The unit types listed here cannot show landscape turned 180°; every other type is treated as
     * able to.
     */
    public static boolean isLandscapeUpsideDownSupported(UnitTypeConstants unitType) {
        switch (unitType){
            case PHILIPS_4050D:
            case PHILIPS_3051T:
            case PHILIPS_3550Q:
            case VIEWSONIC_CDM:
            case PHILIPS_5055P:
            case NEC:
                return false;
            default:
                return true;
        }
    }

    public static boolean isLandscapeUpsideDownSupported() {
        return isLandscapeUpsideDownSupported(UnitTypeConstants.getUnitTypeFromSystemProvider());
    }

    /**
     * Rotation is refused for the listed unit types and for any store build, in that order.
     */
    private static boolean isRotationSupported(UnitTypeConstants unitType){
        switch (unitType) {
            case PHILIPS_3550Q:
            case PHILIPS_3650Q:
            case PHILIPS_3651T:
            case PHILIPS_4550D:
            case VOXICON:
            case SONY_FW:
            case YAN_101:
                return false;
        }

        if (PackageManagerEx.isStoreVersion()){
            return false;
        }

        return true;
    }

    public static boolean isRotationSupported(){
        return isRotationSupported(UnitTypeConstants.getUnitTypeFromSystemProvider());
    }

    /**
     * Example: 180 needs both rotation and upside-down landscape support, while 90 or 270 need
     * only rotation.
     */
    public static boolean isRotationAngleSupported(int angle) {
        if (!isRotationSupported()){
            return false;
        }

        return angle != 180 || isLandscapeUpsideDownSupported();
    }

    public static ActivityOrientationConstants getRequestOrientation(int userRotation) {
        return getRequestOrientation(ActivityOrientationConstants.get(userRotation));
    }

    /**
     * Example: REVERSE_LANDSCAPE (180°) on a unit without upside-down support becomes
     * SCREEN_ORIENTATION_LANDSCAPE; other orientations pass through unchanged when rotation is
     * supported.
     */
    public static ActivityOrientationConstants getRequestOrientation(ActivityOrientationConstants orientation){

        if (!isRotationSupported()){
            return ActivityOrientationConstants.SCREEN_ORIENTATION_LANDSCAPE;
        }

        //don't make upside down if unsupported
        if (PLOrientation.getAngle(orientation) == 180 && !PLOrientation.isLandscapeUpsideDownSupported()){
            return ActivityOrientationConstants.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return orientation;
    }

    /**
     * Same rules as getRequestOrientation(), but the answer is a surface rotation, with
     * SURFACE_ROTATION_0 as the fallback.
     */
    public static SurfaceOrientationConstants getUserRotation(ActivityOrientationConstants activityOrientation) {
        if (!isRotationSupported()){
            return SurfaceOrientationConstants.SURFACE_ROTATION_0;
        }

        //don't make upside down if unsupported
        if (getAngle(activityOrientation) == 180 && !isLandscapeUpsideDownSupported()){
            return SurfaceOrientationConstants.SURFACE_ROTATION_0;
        }

        return SurfaceOrientationConstants.get(activityOrientation);
    }


    /**
     * Uses orientation.dat in the DATA folder whenever the field is null.
     */
    public static File getFile() {
        return file != null ? file : PLStorage.getFile(PLStorageFolderConstants.DATA, "orientation.dat");
    }
    public static void refresh() {
    }

    public static void set(int rotation) {
        FileEx.writeInt(getFile(), rotation);
    }

    /**
     * -1 is passed as FileEx.readInt's default value.
     */
    public static int get() {
        return FileEx.readInt(getFile(), -1);
    }
}
