/*
 * Lists the device models the unit can run on, each with a string code, a display name and a
 * numeric id, and works out which model the current device is. getUnitTypeFromSystem reads only
 * android.os.Build fields. getUnitTypeFromSystemProvider reads a unit-type string from this app's
 * resources or from the system provider package's manifest meta-data. getUnitType applies shortcut
 * rules and then defers to the provider path. Two static fields cache the provider and getUnitType
 * results for the process, while the Build-field path is recomputed on every call; the boolean
 * predicates group constants into families on top of these detectors.
 */
package com.pelnoro.media_unit.enums;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.SharedPreferencesEx;
import com.pelnoro.shared.objects.SysUtils;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum UnitTypeConstants {
    PPHD("v5-max", "PLAYport HD", 20),
    PPMINI("rk802iv-mini", "PLAYport Mini", 16),
    PPMAX("rk802iv-max", "PLAYport Max", 15),
    PHILIPS_4050D("playin-philips-v1", "Philips 4050D", 24),
    PHILIPS_5055P("playin-philips-pline", "Philips 5055P", 37),
    PHILIPS_3050Q("playin-philips-qline", "Philips 3050Q", 38),
    PHILIPS_3051T("playin-philips-t10-v1", "Philips 3051T", 25),
    PUSCO_FLOOR("pusco-55-floor-black", "Pusco Floor", 35),
    PUSCO_WALL("pusco-48-wall-black", "Pusco Wall", 36),
    VIEWSONIC("playin-viewsonic-v1", "Viewsonic CDE", 39),
    VIEWSONIC_CDM("playin-viewsonic-cdm", "Viewsonic CDM", 47),
    PPHD_511("v5-max-511", "PLAYport HD 3288-5", 41),
    PPMINI_511("rk802iv-mini-511", "PLAYport Mini 3288-5", 0),
    RK3399_BOX("rk3399-box", "PLAYrock", 43),
    RK339_E390("rk3399-e390", "PLAYport E390", 39),
    NEC("nec", "NEC", 44),
    PUSCO_FLOOR_RK3399_BOX("pusco-55-floor-black-rk3399-b", "Pusco Floor (rk3399)", 45),
    PUSCO_WALL_RK3399_BOX("pusco-48-wall-black-rk3399-b", "Pusco Wall (rk3399)", 46),

    YAN_101("yan-101", "YAN101", 21),

    PHILIPS_4150D("philips-4150d", "Philips 4150D", 51),
    PHILIPS_4151T("philips-4151t", "Philips 4151T", 52),
    PHILIPS_4051D("philips-4051d", "Philips 4051D", 53),
    ANDROID_EMULATOR("android-emulator", "Android Emulator", 54),
    ANDROID_GENERIC("android-generic", "Android Generic", 55),
    VOXICON("voxicon", "Voxicon", 58),
    PHILIPS_3550Q("philips-3550q", "Philips 3550Q", 59),
    PHILIPS_4551T("philips-4551t", "Philips 4551T", 60),
    PHILIPS_4550D("philips-4550d", "Philips 4550D", 62),
    BENQ("benq", "BenQ", 69),
    AOPEN_3399C("aopen-3399c", "Aopen 3399C", 72),
    VESTEL("vestel", "Vestel", 73),
    RK3288_BOX_ANDROID7_RTL8821CS("rk3288-box-android7-rtl8821cs", "PLAYport 2", 74),
    RK3288_BOX_ANDROID7("rk3288-box-android7", "PLAYport HD 3288-7", 75),
    V5_MAX_511_RTL8821CS("v5-max-511-rtl8821cs", "PLAYport HD 3288-5 (Legacy)", 76),
    PHILIPS_3651T("philips-3651t", "Philips 3651T", 77),
    IIYAMA_LH54("iiyama-lh54", "iiyama LH54", 78),
    IADEA("iadea", "iadea", 79),
    UNKNOWN("unknown", "Generic", 0),
    KEEWIN_51("keewin-51", "Keewin", 80),
    PUPPETEER("puppeteer", "Puppeteer", 81),
    SAMSUNG_SSSP11("samsung-sssp11", "Samsung SSSP11", 82),
    VOXICON_GEN2("voxicon-gen2", "Dustin/Voxicon", 83),
    PHILIPS_4650D("philips-4650d", "Philips 4650D", 84),
    OMNIPLAY_RK3288_22("omniplay-rk3288-22", "OMNIplay3-5", 86),

    OMNIPLAY_RK3288_25("omniplay-rk3288-25", "OMNIplay3-7", 87),
    OMNIPLAY_RK3568_30("omniplay-rk3568-30", "OMNIplay3v7-11", 88),
    OMNIPLAY_RK3399_28("omniplay-rk3399-28", "OMNIplay4-9", 89),
    OMNIPLAY_DS10_29("omniplay-ds10-29", "OMNIplay-ds10-29", 90),
    PHILIPS_3650Q("philips-3650q", "Philips 3650Q", 85),

    PHILIPS_3351T("philips-3351t", "Philips 3351t", 92),
    PHILIPS_5051T("philips-5051t", "Philips 5051t", 93),
    SONY_FW("sony-fw", "Sony FW", 99);

    private static final String TAG = UnitTypeConstants.class.getName();

    /**
     * Carried alongside the code, but get never looks constants up by id; only the code string is
     * used as a key.
     */
    public final int id;
    public final String code;
    public final String name;

    /**
     * Filled by getUnitTypeFromSystemProvider once a resource, meta-data or fallback lookup yields
     * a type; while it stays null the lookup is repeated on each call.
     */
    private static UnitTypeConstants _unitTypeFromSystemProvider;
    /**
     * Cache for getUnitType, refreshed whenever it is null or UNKNOWN.
     */
    private static UnitTypeConstants _mUnitType;

    /**
     * Maps each constant's code to the constant; filled by the static block below.
     */
    private static final Map<String, UnitTypeConstants> lookup = new CaseInsenstiveHashMap<>();

    /**
     * Matched against Build.ID by prefix to recognise rk3288 box firmware builds.
     */
    private static final String RK3288_BOX_PREFIX = "LMY49FPL";
    private static final String RK3288_BOX_7_PREFIX = "NHGC7R1";
    private static final String RK3288_BOX_7_RTL8821CS_PREFIX = "NHGC7R12";

    /**
     * Answers true straight away for the provider-detected model family. Otherwise it reads a
     * preference stored as 1 or 0 with default -1. Only when parseBool yields null for that value
     * does it check whether the DATABEAT_APP package is installed, and it saves that answer so
     * later calls skip the package lookup.
     */
    public static boolean isDatabeat() {
        if (isOmniPlay())
            return true;

        Boolean b = NumberUtils.parseBool(SharedPreferencesEx.getInt("is_omniplay", -1));
        if (b != null)
            return b;

        boolean flag = PackageManagerEx.contains(PLAppConstants.DATABEAT_APP.getCode());
        SharedPreferencesEx.putInt("is_omniplay", flag ? 1 : 0, 0);

        return flag;
    }

    public static boolean isOmniPlay() {
        return isOmniPlay(true);
    }

    /**
     * true uses getUnitTypeFromSystemProvider, which is cached and may read app resources; false
     * uses getUnitTypeFromSystem, which looks only at Build fields.
     */
    public static boolean isOmniPlay(boolean byProvider) {
        switch (byProvider ? getUnitTypeFromSystemProvider() : getUnitTypeFromSystem()) {
            case OMNIPLAY_RK3399_28:
            case OMNIPLAY_RK3568_30:
            case OMNIPLAY_RK3288_25:
            case OMNIPLAY_RK3288_22:
            case OMNIPLAY_DS10_29:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports true only on API levels above KITKAT, and only when the /data/pelnoro path exists;
     * lower levels and any exception from the file check give false.
     */
    public static boolean isOtaUpdated() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                File file = new File("/data/pelnoro");
                return file.exists();
            }
        } catch (Exception e) {}

        return false;
    }

    /**
     * Starts from the display name and applies an extra replacement for the two 511 types when
     * isOtaUpdated holds. It then removes the "PLAYin " prefix and " Series" text and trims, so a
     * name such as "PLAYin X Series" would become "X".
     */
    public static String getTitle(UnitTypeConstants type) {
        String result = type.name;

        switch (type) {
            case PPHD_511:
            case PPMINI_511:
                if (isOtaUpdated())
                    result = StringUtils.replace(result, "Android 5.1.1", "Android 5.1.1 by OTA");
                break;
        }

        result = StringUtils.replace(result, "PLAYin ", "");
        result = StringUtils.trim(StringUtils.replace(result, " Series", ""));

        return result;
    }

    static {
        // EnumSet.allOf iterates in declaration order, so if two constants shared a code the later
        // one would replace the earlier in the map.
        for (UnitTypeConstants type : EnumSet.allOf(UnitTypeConstants.class))
            lookup.put(type.getCode(), type);
    }

    UnitTypeConstants(String code, String name, int id) {
        this.code = code;
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or empty codes map to UNKNOWN, but any other code goes straight to the map, so a code
     * missing from the table does not become UNKNOWN; getUnitTypeFromSystemProvider therefore
     * tests for null as well.
     */
    public static UnitTypeConstants get(String code) {
        if (StringUtils.isEmpty(code))
            return UnitTypeConstants.UNKNOWN;
        return lookup.get(code);
    }

    public static boolean isIadea(UnitTypeConstants type) {
        return type == IADEA;
    }

    public static boolean isIadea() {
        return isIadea(getUnitType());
    }

    public static boolean isPusco(UnitTypeConstants type) {
        // Matches on the code prefix, so both the plain and the rk3399 variants count; a null type
        // gives false.
        return (type != null) && StringUtils.startsWithIgnoreCase(type.code, "pusco-");
    }

    public static boolean isPuscoRk3399(UnitTypeConstants type) {
        // Narrows isPusco to codes that also contain rk3399: pusco-48-wall-black-rk3399-b matches,
        // pusco-48-wall-black does not.
        return (type != null) && StringUtils.startsWithIgnoreCase(type.code, "pusco-") && StringUtils.containsIgnoreCase(type.code, "rk3399");
    }

    /**
     * Based on getUnitType, so the answer follows the cached provider detection rather than the
     * Build-field detector.
     */
    public static boolean isPlayport() {
        switch (getUnitType()) {
            case PPHD_511:
            case PPHD:
            case PPMINI:
            case PPMAX:
            case RK3288_BOX_ANDROID7:
            case RK3288_BOX_ANDROID7_RTL8821CS:
                return true;
            default:
                return false;
        }
    }

    public static boolean isVestelAny() {
        switch (getUnitType()) {
            case VESTEL:
            case VOXICON_GEN2:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPhilips() {
        switch (getUnitType()) {
            case PHILIPS_4050D:
            case PHILIPS_5055P:
            case PHILIPS_3050Q:
            case PHILIPS_3051T:
            case PHILIPS_4150D:
            case PHILIPS_4151T:
            case PHILIPS_4051D:
            case PHILIPS_3550Q:
            case PHILIPS_4551T:
            case PHILIPS_4550D:
            case PHILIPS_3651T:
            case PHILIPS_3650Q:
            case PHILIPS_4650D:
            case PHILIPS_3351T:
            case PHILIPS_5051T:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the two HD constants count as external. A null type throws NullPointerException from
     * the switch, and isBuiltIn, being its negation, does the same.
     */
    public static boolean isExternal(UnitTypeConstants type) {
        switch (type) {
            case PPHD_511:
            case PPHD:
                return true;
            default:
                return false;
        }
    }

    public static boolean isBuiltIn(UnitTypeConstants type) {
        return !isExternal(type);
    }

    public static boolean isIIYama(UnitTypeConstants type) {
        return type == UnitTypeConstants.IIYAMA_LH54;
    }

    public static boolean isIIYama() {
        return isIIYama(getUnitType());
    }

    public static boolean isVestel() {
        return isVestel(getUnitType());
    }

    public static boolean isBenQ(UnitTypeConstants type) {
        return type == UnitTypeConstants.BENQ;
    }

    public static boolean isVestel(UnitTypeConstants type) {
        return type == UnitTypeConstants.VESTEL;
    }

    public static boolean isEmpty(UnitTypeConstants type) {
        // Treats null and UNKNOWN alike as having no usable type.
        return (type == null) || UnitTypeConstants.UNKNOWN.equals(type);
    }

    public static boolean isRk3288Box() {
        // Requires exactly API 22 and a Build.ID starting with RK3288_BOX_PREFIX;
        // getUnitTypeFromSystem maps this case to PPHD_511 inside one manufacturer branch.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) && StringUtils.startsWith(Build.ID, RK3288_BOX_PREFIX);
    }

    /**
     * Tests fixed brand and manufacturer strings on every call without caching, then returns the
     * cached type if there is one. Otherwise it takes the type from the unit_type string resource
     * when running as the bootstrap or system provider app. Failing that, it reads the system
     * provider package's meta-data under unittype, then unit_type. Last come the debug-generic and
     * emulator fallbacks.
     */
    public static UnitTypeConstants getUnitTypeFromSystemProvider() {
        if ("voxicon".equalsIgnoreCase(Build.BRAND))
            return VOXICON_GEN2;

        if ("iadea".equalsIgnoreCase(Build.MANUFACTURER))
            return IADEA;

        if ("sony".equalsIgnoreCase(Build.BRAND))
            return SONY_FW;

        if ("sony".equalsIgnoreCase(Build.MANUFACTURER))
            return SONY_FW;

        if (_unitTypeFromSystemProvider == null) {
            // The bootstrap and system provider apps carry the unit type in their own resources
            if (PLAppConstants.BOOTSTRAP.getCode().equals(ContextEx.getInstance().getPackageName())
                    || PLAppConstants.SYSTEM_PROVIDER.getCode().equals(ContextEx.getInstance().getPackageName())) {
                try {
                    Context context = ContextEx.getInstance();
                    Resources resources = context.getResources();

                    String unitType = resources.getString(
                            resources.getIdentifier("unit_type", "string", context.getPackageName()));

                    Log.w(TAG, "Unit Type = " + unitType);
                    // Cached even when get returns null, in which case the next call reads the
                    // resource again. A missing resource makes getIdentifier return 0 and
                    // getString throw; the catch then returns the still-null cache, and this
                    // branch never reaches the meta-data or fallback steps.
                    _unitTypeFromSystemProvider = get(unitType);
                    Log.w(TAG, "Unit Type id = " + _unitTypeFromSystemProvider);

                    return _unitTypeFromSystemProvider;
                } catch (Exception err) {
                    err.printStackTrace();
                }
                return _unitTypeFromSystemProvider;
            }

            try {
                // Throws NameNotFoundException when the system provider package is not installed;
                // that case is ignored and control moves on to the fallbacks.
                ApplicationInfo ai = ContextEx.getInstance().getPackageManager().getApplicationInfo(PLAppConstants.SYSTEM_PROVIDER.getCode(), PackageManager.GET_META_DATA);

                Bundle bundle = ai.metaData;
                // A manifest without meta-data leaves metaData null, so this call throws and the
                // generic handler below catches it.
                String unitType = bundle.getString("unittype");
                if (StringUtils.isEmpty(unitType)) {
                    unitType = bundle.getString("unit_type");
                }

                UnitTypeConstants unit = get(unitType);

                // Only a recognised, non-UNKNOWN type is cached; anything else leaves the cache
                // empty and drops through to the fallbacks.
                if ((unit != null) && !UnitTypeConstants.UNKNOWN.equals(unit)) {
                    _unitTypeFromSystemProvider = unit;
                    return unit;
                }
            } catch (PackageManager.NameNotFoundException err) {
            } catch (Exception err) {
                err.printStackTrace();
            }

            // The debug generic-device and emulator results are cached, the emulator one through
            // the final return. Otherwise UNKNOWN is returned uncached, so detection runs again on
            // the next call.
            if (BuildConfigEx.isDebug() && BuildConfigEx.isGenericDevice()) {
                Log.d(TAG, "Fingerprint = " + Build.FINGERPRINT);

                _unitTypeFromSystemProvider = ANDROID_GENERIC;
                return _unitTypeFromSystemProvider;
            } else if (SysUtils.isEmulator()) {
                _unitTypeFromSystemProvider = ANDROID_EMULATOR;
            } else
                return UNKNOWN;
        }
        return _unitTypeFromSystemProvider;
    }

    /**
     * Derives the type purely from android.os.Build fields and never caches. Order matters: the
     * fixed-brand checks run first, then one manufacturer branch is chosen, and within a branch
     * earlier fingerprint or model matches beat later product matches. A branch that returns
     * nothing falls through to the combined check at the end and then to UNKNOWN.
     */
    public static UnitTypeConstants getUnitTypeFromSystem() {
        if ("sony".equalsIgnoreCase(Build.BRAND))
            return SONY_FW;

        if ("sony".equalsIgnoreCase(Build.MANUFACTURER))
            return SONY_FW;

        if ("voxicon".equalsIgnoreCase(Build.BRAND))
            return VOXICON_GEN2;

        if ("iadea".equalsIgnoreCase(Build.MANUFACTURER))
            return IADEA;

        if ("iiyama".equalsIgnoreCase(Build.MANUFACTURER))
            return IIYAMA_LH54;

        if ("benq".equalsIgnoreCase(Build.MANUFACTURER))
            return BENQ;

        if ("vestel".equalsIgnoreCase(Build.MANUFACTURER))
            return VESTEL;

        else if ("TPV".equalsIgnoreCase(Build.MANUFACTURER) || "Philips".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Fingerprint and model substrings are tested before the product names below, so a
            // device that matches both is classified by these first.
            if (StringUtils.containsIgnoreCase(Build.FINGERPRINT, "BDL3351T"))
                return PHILIPS_3351T;

            if (StringUtils.containsIgnoreCase(Build.MODEL, "BDL5051T"))
                return PHILIPS_5051T;

            if (StringUtils.containsIgnoreCase(Build.FINGERPRINT, "BDL4551T"))
                return PHILIPS_4551T;

            if (StringUtils.containsIgnoreCase(Build.FINGERPRINT, "BDL4650D"))
                return PHILIPS_4650D;

            if (StringUtils.containsIgnoreCase(Build.FINGERPRINT, "BDL3650Q"))
                return PHILIPS_3650Q;

            if (StringUtils.containsIgnoreCase(Build.FINGERPRINT, "BDL3651T"))
                return PHILIPS_3651T;

            if (StringUtils.containsIgnoreCase(Build.MODEL, "BDL3651T"))
                return PHILIPS_3651T;

            if (StringUtils.containsIgnoreCase(Build.MODEL, "3550Q"))
                return PHILIPS_3550Q;

            // One product string yields two constants by API level: above KITKAT gives the first,
            // KITKAT or lower the second.
            if ("dl_philips".equalsIgnoreCase(Build.PRODUCT)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    return PHILIPS_4150D;
                else
                    return PHILIPS_4050D;
            } else if ("pl_philips".equalsIgnoreCase(Build.PRODUCT))
                return PHILIPS_5055P;
            else if ("aosp_ql".equalsIgnoreCase(Build.PRODUCT))
                return PHILIPS_3050Q;
            else if ("rpa184".equalsIgnoreCase(Build.PRODUCT))
                return PHILIPS_3051T;
            else if ("rk3368_64".equalsIgnoreCase(Build.PRODUCT))
                return PHILIPS_4151T;
            else if ("sugarcane".equalsIgnoreCase(Build.PRODUCT)) {
                // Philips 3550Q
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    // Only API 26 (O) selects this constant; any other level with this product
                    // gets the constant in the else branch.
                    return PHILIPS_4550D;
                } else {
                    return PHILIPS_3550Q;
                }
            }
        } else if ("ViewSonic".equalsIgnoreCase(Build.MANUFACTURER)) {
            if ("CDE".equalsIgnoreCase(Build.PRODUCT))
                return VIEWSONIC;
            else if ("CDM".equalsIgnoreCase(Build.PRODUCT))
                return VIEWSONIC_CDM;
        } else if ("Databeat".equalsIgnoreCase(Build.MANUFACTURER) || "Databeat".equalsIgnoreCase(Build.BRAND)) {
            // Each model substring is paired with one exact API level (R, P or N_MR1); a matching
            // model on another level is only logged and falls through to the final check.
            if (StringUtils.containsIgnoreCase(Build.MODEL, "OP3v7") && Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
                return OMNIPLAY_RK3568_30;
            else if ((StringUtils.containsIgnoreCase(Build.MODEL, "OP4") || "OMNIplay 4".equalsIgnoreCase(Build.MODEL)) && Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
                return OMNIPLAY_RK3399_28;
            else if (StringUtils.containsIgnoreCase(Build.MODEL, "OP3") && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
                return OMNIPLAY_RK3288_25;
            else
                Log.w(TAG, "Unknown databeat unit!");
        } else if ("rockchip".equalsIgnoreCase(Build.MANUFACTURER)) {
            if ("DatabeatOMNI-OP3".equalsIgnoreCase(Build.MODEL))
                return OMNIPLAY_RK3288_25;
            else if ("rk3399_firefly_aioc".equalsIgnoreCase(Build.PRODUCT))
                return AOPEN_3399C;
            else if (isRk3288Box())
                return PPHD_511;
            else if (StringUtils.startsWith(Build.ID, RK3288_BOX_7_RTL8821CS_PREFIX))
                return RK3288_BOX_ANDROID7_RTL8821CS;
            else if (StringUtils.startsWith(Build.ID, RK3288_BOX_7_PREFIX))
                return RK3288_BOX_ANDROID7;
            else if ("rk3399_box".equalsIgnoreCase(Build.PRODUCT))
                return RK3399_BOX;
            else if ("rk3399_firefly_box".equalsIgnoreCase(Build.PRODUCT))
                return RK3399_BOX;
            else if ("rk3188".equalsIgnoreCase(Build.PRODUCT))
                return PPMAX;
            else if ("rk3188_box".equalsIgnoreCase(Build.PRODUCT))
                return PPMAX;
            else if ((Build.FINGERPRINT.toLowerCase().contains("liaokai")) && (Build.FINGERPRINT.toLowerCase().contains("rk3288:5.1.1")))
                return KEEWIN_51;
        } else if ("DS10".equalsIgnoreCase(Build.MODEL)
                && "rk3288_Android10".equalsIgnoreCase(Build.PRODUCT)
                && "Doorsign".equalsIgnoreCase(Build.BRAND)
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Reached only when the manufacturer matched none of the earlier branches, and only if
            // model, product, brand and API 29 all match.
            return OMNIPLAY_DS10_29;
        } else if ("amlogic".equalsIgnoreCase(Build.MANUFACTURER)) {
            if ("p200_2G".equalsIgnoreCase(Build.PRODUCT))
                return NEC;
        } else if (String.format("%s %s(%s)", Build.BRAND, Build.MODEL, Build.PRODUCT).equalsIgnoreCase("rockchip V5(rk3288)"))
            return PPHD;
        else if ("ktc_monitor".equalsIgnoreCase(Build.MANUFACTURER))
            return VOXICON;

        // Runs for any device whose branch above returned nothing. Both substrings must appear in
        // the lowercased manufacturer-plus-model text, so case is ignored, and the API level must
        // be exactly 22.
        if (String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
                .toLowerCase()
                .contains(("Databeat").toLowerCase())
                && String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
                .toLowerCase()
                .contains(("op3").toLowerCase())
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
            return OMNIPLAY_RK3288_22;

        Log.d(TAG, String.format("Unknown type! Manufacturer: %s, Model: %s, Product: %s, Brand: %s", Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.BRAND));
        return UNKNOWN;
    }

    /**
     * The brand shortcuts and the store-version and DPB18-AI checks run on every call and bypass
     * the cache. This method never consults getUnitTypeFromSystem, so predicates built on it can
     * disagree with ones like isA7Box that use Build fields directly.
     */
    public static UnitTypeConstants getUnitType() {
        if ("sony".equalsIgnoreCase(Build.BRAND))
            return SONY_FW;

        if ("sony".equalsIgnoreCase(Build.MANUFACTURER))
            return SONY_FW;

        if ("voxicon".equalsIgnoreCase(Build.BRAND))
            return VOXICON_GEN2;

        if ("iadea".equalsIgnoreCase(Build.MANUFACTURER))
            return IADEA;

        if (PackageManagerEx.isStoreVersion())
            return ANDROID_GENERIC;

        else if (StringUtils.contains(Build.MODEL, "DPB18-AI"))
            return ANDROID_GENERIC;

        else if (StringUtils.contains(Build.FINGERPRINT, "DPB18-AI"))
            return ANDROID_GENERIC;

        if ((_mUnitType == null) || (_mUnitType == UnitTypeConstants.UNKNOWN))
            _mUnitType = UnitTypeConstants.getUnitTypeFromSystemProvider();

        return _mUnitType;
    }

    /**
     * Null counts as generic. The generic, emulator and unknown cases fall through without a break
     * into default, so they count as generic only when PLSystemAPI is unavailable; every other
     * type gives false.
     */
    public static boolean isGenericAndroid(UnitTypeConstants unit) {
        if (unit == null)
            return true;

        switch (unit) {
            case ANDROID_GENERIC:
            case ANDROID_EMULATOR:
            case UNKNOWN:
                if (!PLSystemAPI.isAvailable())
                    return true;
            default:
                return false;
        }
    }

    /**
     * Uses the uncached Build-field detector rather than getUnitType; the switch has no default,
     * so unlisted types reach the final false.
     */
    public static boolean isA7Box() {
        switch (getUnitTypeFromSystem()) {
            case RK3288_BOX_ANDROID7:
            case RK3288_BOX_ANDROID7_RTL8821CS:
            case AOPEN_3399C:
                return true;
        }
        return false;
    }

    public static boolean isAopen() {
        return UnitTypeConstants.getUnitType() == AOPEN_3399C;
    }

    public static boolean isSony() {
        return UnitTypeConstants.getUnitType() == SONY_FW;
    }

    /**
     * Defined as the negation of isSony, so every other detected type, UNKNOWN included, reports
     * support.
     */
    public static boolean isSupportingRevision1696() {
        return !isSony();
    }
}
