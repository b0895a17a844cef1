/*
 * Exposes device-level operations (settings, networking, display power, ADB, reboot and reload,
 * app installs, CA certificates, timezone and diagnostics) as static calls that build intents with
 * getIntent and dispatch them with sendIntent, or with sendIntentWithResponse when a reply is
 * needed. Most calls first check isAvailable(), which detects system API support from the system
 * provider's unit type, and skip or reroute vendor-specific unit types that have their own command
 * objects run on background threads or executors. Shared static state holds the cached
 * availability, the last ADB and PC direction sent, whether a timezone intent has gone out, and a
 * fallback screen wake lock. Reboots, reloads and app updates check PLWakeLocks and
 * PLUpdateStatusFile and defer or drop the request while wake locks are held or an update is
 * running.
 */
package com.pelnoro.media_unit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.ActivityOrientationConstants;
import com.pelnoro.media_unit.enums.InstallMethodConstants;
import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemExtraConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.healthstatus.HealthStatusView;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLPlayerResponseCallback;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLWakeLocks;
import com.pelnoro.media_unit.objects.PendingInstall;
import com.pelnoro.media_unit.objects.SonySystemApi;
import com.pelnoro.media_unit.utils.logs.DebugLog;
import com.pelnoro.media_unit.views.PLDpmsView;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.AudioManagerEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.DateTimeChangeListeners;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.EnvironmentEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.IadeaSystemCommand;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.PowerManagerEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.VestelSystemCommand;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member of this class is static; the only instance fields belong to the nested NetUsage and
 * OriginalConfigFile helpers.
 */
@SuppressWarnings({
    "unused",
    "RedundantSuppression",
})
public class PLSystemAPI extends PLSystemBaseAPI
{
  private static final String TAG = PLSystemAPI.class.getName();
  // Delay passed to ThreadEx.runOnBackgroundThread in reboot(String). It schedules a fallback
  // reboot while active wake locks are also being waited on.
  private static final int REBOOT_TIMEOUT = 30_000;
  // These three keys are written with 0 by savePreferredSettings, and the heads-up key is the only
  // one that carries its own comment there.
  private static final String HEADS_UP_NOTIFICATIONS_ENABLED = "heads_up_notifications_enabled";
  private static final String WIFI_WATCHDOG_POOR_NETWORK_TEST_ENABLED = "wifi_watchdog_poor_network_test_enabled";
  private static final String WIFI_SUSPEND_OPTIMIZATIONS_ENABLED = "wifi_suspend_optimizations_enabled";
  // Stays null until detection succeeds and is then set to true. It is never set to false, so a
  // failed detection is repeated on every call.
  private static Boolean     _isAvailable                        = null;
  // Null means no ADB command has been issued yet; otherwise holds the last direction. It is
  // updated before the availability check, so a suppressed call still blocks a repeat in the same
  // direction.
  private static Boolean enableADBsent;

  // Same scheme as enableADBsent, for the ENABLE_PC and DISABLE_PC intents.
  private static Boolean enablePCsent;

  // False until the first timezone intent is sent. After that, setSystemTimezone sends again only
  // when forced or when the zone differs from the previous JVM default.
  private static boolean              isSystemTimezoneSet = false;
  // Used only when there is no system API. disableDPMS acquires it to keep the screen bright, and
  // enableDPMS releases it and sets it back to null.
  private static PowerManager.WakeLock screenWakeLock;

  public static void prepareForOta()
  {
    sendIntent(PLSystemIntentConstants.OTA_PREPARE);
  }

  // Adjusts permissions on the DATA and FILES folders locally first, then sends
  // FIX_FILE_PERMISSIONS. The local part runs even when no system API is present.
  public static void fixFilePermissions()
  {
    FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.DATA));
    FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.FILES));

    sendIntent(PLSystemIntentConstants.FIX_FILE_PERMISSIONS);
  }

  public static void crash()
  {
    sendIntent(PLSystemIntentConstants.CRASH);
  }

  // Does nothing without the system API. The certificate text goes in the "data" extra and its
  // hash in the "hash" extra.
  public static void installCaCert(String cert, String hash)
  {
    if (!isAvailable())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.INSTALL_CA_CERT);
    intent.putExtra("data", cert);
    intent.putExtra("hash", hash);
    sendIntent(intent);
  }

  // The callback gets null when the reply is null, lacks a "success" extra, or reading it throws.
  // Otherwise it gets the boolean value. The callback must be non-null, because it is invoked for
  // every reply.
  public static void installCaCertBundle(String bundle, final ValueCallback<Boolean> callback)
  {
    Intent intent = getIntent(PLSystemIntentConstants.INSTALL_CA_CERT_BUNDLE);
    intent.putExtra("bundle", bundle);
    sendIntentWithResponse(intent, new ValueCallback<Intent>()
    {

      @Override
      public void onReceiveValue(Intent intent)
      {
        Boolean success = null;

        if (intent != null && intent.hasExtra("success"))
        {
          success = null;
          try
          {
            success = intent.getBooleanExtra("success", false);
          }
          catch (Exception ignored) {}
        }

        callback.onReceiveValue(success);
      }
    }, 60_000, 0);
  }

  public static void uninstallCaCert(String hash)
  {
    Intent intent = getIntent(PLSystemIntentConstants.UNINSTALL_CA_CERT);
    intent.putExtra("hash", hash);
    sendIntent(intent);
  }

  // Deletes the locally stored cert revision and hash files from InstallWebCertsJob before sending
  // CLEAR_CA_CERTS.
  public static void clearCaCerts()
  {
    FileEx.deleteFile(InstallWebCertsJob.getAssetsCertRevisionFile());
    FileEx.deleteFile(InstallWebCertsJob.getAssetsCertHashFile());
    sendIntent(PLSystemIntentConstants.CLEAR_CA_CERTS);
  }

  // Map keys are hashes and values are certificate data. A null or empty map sends nothing;
  // otherwise each entry becomes its own INSTALL_CA_CERT intent via installCaCert, which repeats
  // the availability check.
  public static void installCaCerts(Map<String, String> installed)
  {
    if (!isAvailable())
    {
      return;
    }

    if (!MapEx.isEmpty(installed))
    {
      for (String hash : installed.keySet())
      {
        installCaCert(installed.get(hash), hash);
      }
    }
  }

  public static void sendStartup()
  {
    if (UnitTypeConstants.isSony())
    {
      return;
    }
    sendIntent(PLSystemIntentConstants.APP_START);
  }

  // Uses a default density of 240 when only a size is given.
  public static void setDisplaySize(SizeEx size)
  {
    setDisplaySize(size, 240);
  }

  public static void setDisplaySize(SizeEx size, int density)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_DISPLAY_SIZE);
    intent.putExtra("width", size.w);
    intent.putExtra("height", size.h);
    intent.putExtra("density", density);
    sendIntent(intent);
  }

  public static void setDisplayDensity(int density)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_DISPLAY_DENSITY);
    intent.putExtra("density", density);
    sendIntent(intent);
  }

  // Only the absolute path and the string contents are sent. The file is written by the receiver
  // of WRITE_SYSTEM_FILE, not by this process.
  public static void writeSystemFile(File file, String data)
  {
    Intent intent = getIntent(PLSystemIntentConstants.WRITE_SYSTEM_FILE);
    intent.putExtra("path", file.getAbsolutePath());
    intent.putExtra("data", data);
    sendIntent(intent);
  }

  // Returns true only for the UNKNOWN unit type; every recognised unit type returns false.
  public static boolean isInteractive()
  {
    switch (UnitTypeConstants.getUnitType())
    {
      case UNKNOWN:
        return true;
      default:
        return false;
    }
  }

  // Returns false only for generic Android units, store builds, and the listed unit types when the
  // system API is present. Emulators, units the system provider reports as Pusco, the PP* types
  // and all other paths return true. That includes any exception, which is printed and treated as
  // available.
  public static boolean isNetworkManagerAvailable()
  {
    try
    {
      if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType()))
      {
        return false;
      }

      if (PackageManagerEx.isStoreVersion())
      {
        return false;
      }

      if (SysUtils.isEmulator())
      {
        return true;
      }

      if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitTypeFromSystemProvider()))
      {
        return true;
      }

      if (isAvailable())
      {
        // Unit types not named in either group fall out of the switch and continue to the final
        // return.
        switch (UnitTypeConstants.getUnitType())
        {
          case VESTEL:
          case PHILIPS_3650Q:
          case PHILIPS_3651T:
          case PHILIPS_3051T:
          case PHILIPS_3351T:
          case PHILIPS_4151T:
          case PHILIPS_4551T:
          case PHILIPS_5051T:
          case PHILIPS_4650D:
          case PHILIPS_4550D:
          case VOXICON_GEN2:
          case RK3288_BOX_ANDROID7_RTL8821CS:
          case RK3288_BOX_ANDROID7:
          case IIYAMA_LH54:
          case IADEA:
            return false;
          case PPMAX:
          case PPMINI:
          case PPHD:
          case PPHD_511:
            return true;
        }
      }

      PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("nwm");
      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return true;
    }
  }

  // The isIadea() check runs before the cache, so those units get false even after a cached true.
  // Detection needs a non-null provider unit type other than UNKNOWN, ANDROID_GENERIC,
  // ANDROID_EMULATOR or IADEA. For example, a provider reporting ANDROID_GENERIC yields false, and
  // the lookup runs again on the next call.
  public static boolean isAvailable()
  {
    if (UnitTypeConstants.isIadea())
    {
      return false;
    }

    if (_isAvailable == null)
    {
      try
      {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitTypeFromSystemProvider();
        if (unitType != null && !UnitTypeConstants.UNKNOWN.equals(unitType) && !UnitTypeConstants.ANDROID_GENERIC.equals(unitType) && !UnitTypeConstants.ANDROID_EMULATOR.equals(unitType)
          && !UnitTypeConstants.IADEA.equals(unitType))
        {
          // only a positive result is cached
          _isAvailable = true;
          return true;
        }
      }
      catch (Exception ignored)
      {}
      return false;
    }
    return _isAvailable;
  }

  public static void grantRuntimePermissions()
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    sendIntent(PLSystemIntentConstants.GRANT_RUNTIME_PERMISSIONS);
  }

  public static void grantUsbDevices()
  {
    sendIntent(PLSystemIntentConstants.GRANT_USB_DEVICES);
  }

  // The key code is delivered in the "keyCode" extra.
  public static void sendKeys(int keyCode)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SEND_KEYS);
    intent.putExtra("keyCode", keyCode);
    sendIntent(intent);
  }

  public static void enableEthernet()
  {
    sendIntent(PLSystemIntentConstants.ENABLE_ETHERNET);
  }

  public static void disableEthernet()
  {
    sendIntent(PLSystemIntentConstants.DISABLE_ETHERNET);
  }

  public static void forceEnableWifi()
  {
    sendIntent(PLSystemIntentConstants.FORCE_ENABLE_WIFI);
  }

  public static void enableWifi()
  {
    sendIntent(PLSystemIntentConstants.ENABLE_WIFI);
  }

  public static void disableWifi()
  {
    sendIntent(PLSystemIntentConstants.DISABLE_WIFI);
  }

  public static void disconnectReconnectWifi()
  {
    sendIntent(PLSystemIntentConstants.DISCONNECT_RECONNECT_WIFI);
  }

  public static void renewDhcp()
  {
    sendIntent(PLSystemIntentConstants.RENEW_DHCP);
  }

  // Only toggles the static-IP mode flag; the address values are sent separately by
  // setStaticIpEthernet.
  public static void setUsingStaticIpEthernet(boolean enabled)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_USE_STATIC_IP_ETHERNET);
    intent.putExtra(PLSystemExtraConstants.USE_STATIC_IP.getCode(), enabled);
    sendIntent(intent);
  }

  // Each of the five StaticIp fields goes under its own PLSystemExtraConstants key. ip must be
  // non-null because its fields are read directly.
  public static void setStaticIpEthernet(StaticIp ip)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_STATIC_IP_ETHERNET);
    intent.putExtra(PLSystemExtraConstants.STATIC_IP.getCode(), ip.ipAddress);
    intent.putExtra(PLSystemExtraConstants.STATIC_NETMASK.getCode(), ip.netmask);
    intent.putExtra(PLSystemExtraConstants.STATIC_GATEWAY.getCode(), ip.gateway);
    intent.putExtra(PLSystemExtraConstants.STATIC_DNS1.getCode(), ip.dns1);
    intent.putExtra(PLSystemExtraConstants.STATIC_DNS2.getCode(), ip.dns2);
    sendIntent(intent);
  }

  // Sends the orientation's code, not the enum itself, together with the forced flag.
  public static void setScreenOrientation(ActivityOrientationConstants orientation, boolean forced)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_SCREEN_ORIENTATION);
    intent.putExtra(PLSystemExtraConstants.SCREEN_ORIENTATION.getCode(), orientation.getCode());
    intent.putExtra(PLSystemExtraConstants.FORCED.getCode(), forced);
    sendIntent(intent);
  }

  // Non-forced and broadcasting: it sends only when no zone has been set yet or the zone changed.
  public static void setSystemTimezone(TimeZone timeZone)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    setSystemTimezone(timeZone, false);
  }

  // Both calls are forced, so two intents go out even when the target zone equals the current one:
  // first UTC without updating DateTimeChangeListeners, then the target zone with the listener
  // field updated. The JVM default zone is briefly UTC between the two calls.
  public static void setSystemTimezoneWithWorkaround(TimeZone timeZone)
  {
    setSystemTimezone(TimeZoneUtils.UTC, true, false);
    setSystemTimezone(timeZone, true);
  }

  public static void setSystemTimezone(TimeZone timeZone, boolean force)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    setSystemTimezone(timeZone, force, true);
  }

  // The JVM default zone is changed before the decision to send. For example, the first call with
  // any zone sends, and a second non-forced call with the same zone only resets the default and
  // returns. A later call with a different zone sends again.
  public static void setSystemTimezone(TimeZone timeZone, boolean force, boolean broadcast)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    if (timeZone == null)
    {
      return;
    }

    try
    {
      TimeZone previousTimeZone = TimeZone.getDefault();
      // The previous default is captured first because the send decision compares against it.
      TimeZone.setDefault(timeZone);

      if (broadcast)
      {
        // With broadcast false, only the JVM default changes and DateTimeChangeListeners.timeZone
        // keeps its old value.
        DateTimeChangeListeners.timeZone = timeZone;
      }

      if (!isAvailable())
      {
        Log.d(TAG, "System time zone command suppressed since there is no PelnoRo System API support");
        return;
      }

      if (!(force || !isSystemTimezoneSet || !ObjectEx.equals(previousTimeZone, timeZone)))
      {
        // we dont need to send intent repeatedly
        return;
      }
      // Set before the intent is sent, so an exception thrown by sendIntent still counts as a set
      // zone for later comparisons.
      isSystemTimezoneSet = true;

      // first make sure the time zone will no longer be updated automatically
      String autoTimezoneKey = "auto_time_zone";
      PLSystemAPI.writeGlobalIntSetting(autoTimezoneKey, 0);

      Intent intent = getIntent(PLSystemIntentConstants.SET_SYSTEM_TIMEZONE);
      intent.putExtra("pelnoro.intent.extra.TIMEZONE", timeZone.getID());
      sendIntent(intent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Like the other settings writers, it is a no-op without the system API and on units matched by
  // isSony(), so callers such as savePreferredSettings silently write nothing there.
  public static void writeGlobalIntSetting(String key, int value)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_GLOBAL_INT_SETTING);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  public static void writeGlobalFloatSetting(String key, float value)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_GLOBAL_FLOAT_SETTING);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  public static void writeGlobalStringSetting(String key, String value)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_GLOBAL_INT_SETTING);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  public static void writeSecureStringSetting(String key, String value)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_SECURE_STRING_SETTING);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  public static void writeSecureIntSetting(String key, int value)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_SECURE_INT_SETTING);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  // Reads Settings.Global.ADB_ENABLED directly through the content resolver, defaulting to 0. True
  // only when the stored value is exactly 1, and it does not depend on the system API.
  public static boolean isAdbEnabled()
  {
    return Settings.Global.getInt(ContextEx.getInstance().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
  }

  // Uses SET_SYSTEM_PROPERTY with the availability and unit checks; setSystemProp further down
  // sends SET_SYSTEM_PROP with no checks.
  public static void writeSystemProperty(String key, String value)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.SET_SYSTEM_PROPERTY);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  // True means the screen is treated as off. Without the system API, the answer is whether the
  // main window lacks FLAG_KEEP_SCREEN_ON, and a failure yields false. With soft DPMS it is
  // whether the overlay view is visible; a missing view yields false.
  public static boolean isDPMS()
  {
    if (!isAvailable())
    {
      try
      {
        WindowManager.LayoutParams attrs = ActivityMain.getInstance().getWindow().getAttributes();
        return (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
      }
      catch (Exception ignored)
      {}
      return false;
    }
    if (!isDpmsAvailable())
    {
      try
      {
        PLDpmsView dpmsView = PLDpmsView.getInstance();
        if (dpmsView != null)
        {
          return dpmsView.getVisibility() == View.VISIBLE;
        }
        return false;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // From API 20 the display state is used. Any state other than STATE_ON or STATE_UNKNOWN, for
    // example STATE_DOZE or STATE_OFF, counts as off. Older releases use PowerManager.isScreenOn()
    // negated.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
    {
      int display = DisplayEx.getDefaultDisplay().getState();
      return display != Display.STATE_ON && display != Display.STATE_UNKNOWN;
    }
    return !((PowerManager)ContextEx.getInstance().getSystemService(Context.POWER_SERVICE)).isScreenOn();
  }

  // Decides between hardware DPMS by intent (true) and the overlay view (false). Store builds are
  // always false. The experimental "dpms" option is checked first: a value starting with "soft" or
  // equal to "1" gives false, and one starting with "hard" gives true even for the unit types
  // listed below.
  public static boolean isDpmsAvailable()
  {
    if (PackageManagerEx.isStoreVersion())
    {
      return false;
    }

    if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("dpms"))
    {
      if (StringEx.hasPrefix(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("dpms"), "soft"))
      {
        return false;
      }
      if (StringUtils.equals(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("dpms"), "1"))
      {
        return false;
      }
      if (StringEx.hasPrefix(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("dpms"), "hard"))
      {
        return true;
      }
    }
    // Both case groups return false; only unit types outside them reach the default branch.
    switch (UnitTypeConstants.getUnitType())
    {
      case PHILIPS_4650D:
      case PHILIPS_3650Q:
      case VESTEL:
      case IIYAMA_LH54:
      case VOXICON_GEN2:
        return false;
      case VOXICON:
      case ANDROID_EMULATOR:
      case ANDROID_GENERIC:
      case PHILIPS_3050Q:
      case KEEWIN_51:
      case OMNIPLAY_RK3288_25:
        return false;
      default:
        // In the default branch, an exact "soft" value or one that getBool reads as true turns
        // hardware DPMS off; without the option the result is true.
        if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("dpms"))
        {
          if (StringUtils.equals("soft", PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("dpms")))
          {
            return false;
          }
          if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("dpms"))
          {
            return false;
          }
        }
        return true;
    }
  }

  // Bypasses the vendor, overlay and availability logic and calls the private enableDPMS(Context),
  // which sends ENABLE_DPMS unconditionally. It always returns true.
  public static boolean forceEnableDPMS()
  {
    enableDPMS(ContextEx.getInstance());
    return true;
  }

  // Also bypasses the public checks, but the private disableDPMS(Context) still skips sending
  // without the system API or on isSony() units. It always returns true.
  public static boolean forceDisableDPMS()
  {
    disableDPMS(ContextEx.getInstance());
    return true;
  }

  // Turns the screen off, since the vendor branches call turnScreenOff. Vendor paths run
  // asynchronously and return true at once. Without the system API the fallback wake lock is
  // released. Soft DPMS then shows the overlay and returns true. Hardware DPMS without the system
  // API returns false after only releasing the lock.
  public static boolean enableDPMS()
  {
    if (UnitTypeConstants.isSony())
    {
      ThreadEx.runOnBackgroundThread(new Runnable()
      {
        @Override
        public void run()
        {
          SonySystemApi.turnScreenOff();
        }
      });
      return true;
    }

    if (UnitTypeConstants.isIadea())
    {
      ThreadEx.runOnExecutor(IadeaSystemCommand.getExecutor(), IadeaSystemCommand::turnScreenOff);
      return true;
    }

    if (!isAvailable())
    {
      if (screenWakeLock != null)
      {
        WakeLockUtils.release(screenWakeLock);
        screenWakeLock = null;
      }
    }
    if (!isDpmsAvailable())
    {
      try
      {
        PLDpmsView dpmsView = PLDpmsView.getInstance();
        if (dpmsView != null)
        {
          dpmsView.setVisibility(View.VISIBLE);
          // bringToFront keeps the overlay above views added after it.
          dpmsView.bringToFront();
        }
      }
      catch (Exception ignored)
      {}
      return true;
    }
    if (!PLSystemAPI.isAvailable())
    {
      return false;
    }
    PLSystemAPI.enableDPMS(ApplicationEx.getInstance());
    return true;
  }

  // Turns the screen on, mirroring enableDPMS. Without the system API it acquires a bright,
  // wake-causing screen lock once, guarded by the null check, plus a temporary full lock, and
  // keeps it until enableDPMS releases it. Soft DPMS hides the overlay with GONE; hardware DPMS
  // sends the intent, or returns false without the system API.
  public static boolean disableDPMS()
  {
    if (UnitTypeConstants.isSony())
    {
      ThreadEx.runOnBackgroundThread(new Runnable()
      {
        @Override
        public void run()
        {
          SonySystemApi.turnScreenOn();
        }
      });
      return true;
    }

    if (UnitTypeConstants.isIadea())
    {
      ThreadEx.runOnExecutor(IadeaSystemCommand.getExecutor(), IadeaSystemCommand::turnScreenOn);
      return true;
    }

    if (!isAvailable())
    {
      if (screenWakeLock == null)
      {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquisition, and ON_AFTER_RELEASE keeps it
        // lit briefly after release.
        screenWakeLock = WakeLockUtils.acquire(
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP,
          "pelnoro:disabledpms");
        PowerManagerEx.acquireNewTemporaryFullLock("pelnoro:dpms");
      }
    }

    if (!isDpmsAvailable())
    {
      try
      {
        PLDpmsView dpmsView = PLDpmsView.getInstance();
        if (dpmsView != null)
        {
          dpmsView.setVisibility(View.GONE);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return true;
    }
    if (!PLSystemAPI.isAvailable())
    {
      return false;
    }
    PLSystemAPI.disableDPMS(ApplicationEx.getInstance());
    return true;
  }

  /*
   * Enable/ Disable ADB section
   */
  public static void disableADB()
  {
    if (BuildConfigEx.isDebug())
    {
      return;
    }
    if (enableADBsent != null && !enableADBsent)
    {
      return;
    }
    enableADBsent = false;

    if (VestelSystemCommand.isSupported())
    {
      VestelSystemCommand.disableADB();
    }

    if (!PLSystemAPI.isAvailable())
    {
      Log.d(TAG, "ADB command suppressed since there is no PelnoRo System API support");
      return;
    }
    FileEx.deleteFileAsync(PLStorage.getFile(PLStorageFolderConstants.DATA, "adb.dat"));
    PLSystemAPI.disableADB(ApplicationEx.getInstance());
  }

  // Returns true immediately if the last command was already an enable. Otherwise it writes "1" to
  // adb.dat, enables PC first, then sends ENABLE_ADB. For example, two calls in a row send one
  // intent, and the second returns true without doing anything.
  public static boolean enableADB()
  {
    if (enableADBsent != null && enableADBsent)
    {
      return true;
    }
    enableADBsent = true;

    if (VestelSystemCommand.isSupported())
    {
      VestelSystemCommand.enableADB();
    }

    if (!PLSystemAPI.isAvailable())
    {
      Log.d(TAG, "ADB command suppressed since there is no PelnoRo System API support");
      return false;
    }

    FileEx.writeStringAsync(PLStorage.getFile(PLStorageFolderConstants.DATA, "adb.dat"), "1");

    enablePC();

    PLSystemAPI.enableADB(ApplicationEx.getInstance());
    return true;
  }

  // The flag becomes true before the availability and unit checks, so a call that returns false
  // here still makes later calls return true without sending.
  public static boolean enablePC()
  {
    if (enablePCsent != null && enablePCsent)
    {
      return true;
    }
    enablePCsent = true;
    if (!PLSystemAPI.isAvailable())
    {
      Log.d(TAG, "PC command suppressed since there is no PelnoRo System API support");
      return false;
    }
    if (UnitTypeConstants.isSony())
    {
      return false;
    }
    sendIntent(PLSystemIntentConstants.ENABLE_PC);
    return true;
  }

  // In debug builds it returns false without touching the flag. A call after a disable returns
  // true without sending.
  public static boolean disablePC()
  {
    if (BuildConfigEx.isDebug())
    {
      return false;
    }
    if (enablePCsent != null && !enablePCsent)
    {
      return true;
    }
    enablePCsent = false;
    if (!PLSystemAPI.isAvailable())
    {
      Log.d(TAG, "PC command suppressed since there is no PelnoRo System API support");
      return false;
    }
    sendIntent(PLSystemIntentConstants.DISABLE_PC);

    return true;
  }

  /*
   * REBOOT REBOOT REBOOT
   */
  public static boolean reboot(String reason)
  {
    if (UnitTypeConstants.isSony())
    {
      ThreadEx.runOnBackgroundThread(new Runnable()
      {
        @Override
        public void run()
        {
          SonySystemApi.reboot();
        }
      });
      return true;
    }
    if (UnitTypeConstants.isIadea())
    {
      ThreadEx.runOnExecutor(IadeaSystemCommand.getExecutor(), IadeaSystemCommand::reboot);
      return true;
    }
    if (!PLSystemAPI.isAvailable())
    {
      reload(reason);
      return false;
    }

    // Wake locks do not block the reboot when every queued lock belongs to
    // PLPlayerResponseCallback (or the queue is empty), or when the reason contains "Web socket"
    // ignoring case. For example, "web socket lost" reboots at once.
    boolean forceReloadDespiteWakeLock = isAllPLPlayerWakeLocks();

    forceReloadDespiteWakeLock = forceReloadDespiteWakeLock || StringUtils.containsIgnoreCase(reason, "Web socket");
    if (!forceReloadDespiteWakeLock)
    {
      if (PLWakeLocks.isActive())
      {
        // A hard-deadline reboot is scheduled after REBOOT_TIMEOUT regardless of waitFor. The
        // UI-thread waitFor then retries reboot(reason) once the wake locks change.
        ThreadEx.runOnBackgroundThread(() -> reboot(ApplicationEx.getInstance(), reason), REBOOT_TIMEOUT);
        Log.d(TAG, "Reboot scheduled for future since there are active wake locks");
        ThreadEx.runOnUIThread(() -> PLWakeLocks.waitFor(() -> reboot(reason)));
        return false;
      }
    }
    reboot(ApplicationEx.getInstance(), reason);
    return true;
  }

  // Performs the install. Vendor units install on a background thread with the update flag set
  // around the call. Otherwise it refuses while an update is running or the list is empty. It
  // purges pending installs and stages copies in the pending-apps folder. With BOOT it only marks
  // health status for the next boot; otherwise it sends INSTALL_APPS after a one-second UI-thread
  // delay.
  private static boolean updateApps(final Context context, final List<File> files, final EnumSet<InstallMethodConstants> installMethods)
  {
    if (UnitTypeConstants.isSony())
    {
      // install apps
      ThreadEx.runOnBackgroundThread(new Runnable()
      {
        @Override
        public void run()
        {
          PLUpdateStatusFile.setUpdating(true);
          SonySystemApi.updateApps(files);
          PLUpdateStatusFile.setUpdating(false);
        }
      });
      return true;
    }
    Log.d(TAG, "updateApps.2");
    if (PLUpdateStatusFile.isUpdating())
    {
      return false;
    }
    Log.d(TAG, "updateApps.3");
    if (CollectionsEx.isEmpty(files))
    {
      return false;
    }
    Log.d(TAG, "updateApps.4");

    PendingInstall.purge();

    Log.d(TAG, "updateApps.5");

    PLStorage.getFolder(PLStorageFolderConstants.APPS);
    File pendingApps;
    if (PLStorage.withOldSystemProvider())
    {
      // With the old system provider, the pending folder lives under the legacy storage directory,
      // in pelnoro/ plus the folder name in lower case.
      pendingApps = new File(new File(EnvironmentEx.getLegacyStorageDirectory(), "pelnoro"), PLStorageFolderConstants.PENDING_APPS.toString().toLowerCase());
    }
    else
    {
      pendingApps = PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS);
    }

    if (!pendingApps.exists())
    {
      FileEx.mkdirs(pendingApps);
    }

    final File finalPendingApps = pendingApps;

    // Copies keep the source file names, so two inputs with the same name map to one target path
    // in the pending folder.
    List<File> copyFiles = ListsEx.transform(files, file -> {
      File copyFile = new File(finalPendingApps, file.getName());
      FileEx.copyFile(file, copyFile);
      FileEx.setGlobalPermission(copyFile);
      return copyFile;
    });

    // File URIs are granted to both the system provider and the launcher. From Lollipop the grant
    // also requests persistable permission, and a failed grant is only printed, so the loop
    // continues with the next file.
    for (File file : copyFiles)
    {
      try
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
          ContextEx.getInstance().grantUriPermission(PLAppConstants.SYSTEM_PROVIDER.getCode(), Uri.fromFile(file),
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          ContextEx.getInstance().grantUriPermission(PLAppConstants.LAUNCHER.getCode(), Uri.fromFile(file),
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
          ContextEx.getInstance().grantUriPermission(PLAppConstants.SYSTEM_PROVIDER.getCode(), Uri.fromFile(file), Intent.FLAG_GRANT_READ_URI_PERMISSION);
          ContextEx.getInstance().grantUriPermission(PLAppConstants.LAUNCHER.getCode(), Uri.fromFile(file), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      Log.d(TAG, String.format("Granting permission of %s", file.getAbsolutePath()));
    }

    Log.d(TAG, "updateApps.6");
    FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pending_apps_counter"));
    Log.d(TAG, "updateApps.7");

    // BOOT installs stop after staging; no INSTALL_APPS intent is sent and the update flag is not
    // set.
    if (installMethods != null && installMethods.contains(InstallMethodConstants.BOOT))
    {
      HealthStatusView.enableOnNextBoot();
      return true;
    }

    ThreadEx.runOnUIThread(() -> {
      Log.d(TAG, "updateApps.8");
      PLUpdateStatusFile.setUpdating(true);
      HealthStatusView.enableOnNextBoot();
      // The intent carries the same copies twice: as absolute paths and as FileProvider content
      // URIs under the media unit package's ".provider" authority.
      ArrayList<String> paths = new ArrayList<>(ListsEx.transform(copyFiles, File::getAbsolutePath));
      Log.d(TAG, String.format("Requesting new installing of %s", StringUtils.join(paths, ",")));
      Intent intent = getIntent(PLSystemIntentConstants.INSTALL_APPS);
      final ArrayList<Uri> uris = new ArrayList<>(ListsEx.transform(copyFiles, new Function<File, Uri>()
      {
        @Override
        public Uri apply(File file)
        {
          return FileProvider.getUriForFile(ContextEx.getInstance(), PLAppConstants.MEDIA_UNIT.getCode() + ".provider", file);
        }
      }));
      intent.putStringArrayListExtra("paths", paths);
      intent.putParcelableArrayListExtra("uris", uris);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The persistable grant can throw IllegalArgumentException, in which case a plain read grant
      // is retried for that URI.
      for (Uri uri : uris)
      {
        try
        {
          ContextEx.getInstance().grantUriPermission(PLAppConstants.SYSTEM_PROVIDER.getCode(), uri,
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (IllegalArgumentException e)
        {
          ContextEx.getInstance().grantUriPermission(PLAppConstants.SYSTEM_PROVIDER.getCode(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
      sendIntent(intent);

      // The update flag is cleared after a fixed 300_000 delay, whatever the install outcome, so
      // later updates and reloads are not blocked indefinitely.
      ThreadEx.runOnBackgroundThread(() -> PLUpdateStatusFile.setUpdating(false), 300_000);
    }, 1_000L);

    return true;
  }

  /**
   * @param files:          the apk files to install.
   * @param installMethods: used to determine how to install the given apps.
   *
   * @return true if the update was started or queued, false if it was ignored or suppressed
   */
  public static boolean updateApps(List<File> files, final EnumSet<InstallMethodConstants> installMethods)
  {
    if (PLUpdateStatusFile.isUpdating())
    {
      Log.d(TAG, "updateApps ignored, is already updating!");
      // Besides refusing, it schedules the update flag to be cleared after a 30_000 delay, so a
      // later call can proceed.
      ThreadEx.runOnBackgroundThread(() -> PLUpdateStatusFile.setUpdating(false), 30_000);
      return false;
    }

    if (!isAvailable())
    {
      // Without the system API only MANUAL installs proceed. Each file whose name contains
      // "media_unit" opens the platform package installer through ACTION_VIEW with the APK MIME
      // type, and other files are skipped. It returns true even if no file matched, and files must
      // be non-null.
      if (installMethods != null && installMethods.contains(InstallMethodConstants.MANUAL))
      {
        for (File file : files)
        {
          if (!StringUtils.contains(file.getName(), "media_unit"))
          {
            continue;
          }
          final Context context = ApplicationEx.getInstance().getApplicationContext();
          Uri uri = FileProvider.getUriForFile(ContextEx.getInstance(), PLAppConstants.MEDIA_UNIT.getCode() + ".provider", file);
          Intent promptInstall = new Intent(Intent.ACTION_VIEW);
          promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
          promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          context.startActivity(promptInstall);
        }
        return true;
      }
      Log.d(TAG, "Update suppressed since there is no pelnoro system API support");
      return false;
    }
    // Deferred calls re-enter this method, so the update-running and availability checks run again
    // when the wake locks clear.
    if (PLWakeLocks.isActive())
    {
      Log.d(TAG, "Update scheduled for future since there are active wake locks");
      PLWakeLocks.waitFor(() -> updateApps(files, installMethods));
      return true;
    }

    return updateApps(ContextEx.getInstance(), files, installMethods);
  }

  // Defaults to MANUAL, which allows the installer-prompt path when the system API is absent.
  public static boolean updateApps(List<File> files)
  {
    Log.d(TAG, "Update apps");
    return updateApps(files, EnumSet.of(InstallMethodConstants.MANUAL));
  }

  public static void reload(String reason)
  {
    reload(reason, false);
  }

  // Nothing happens while an update runs. If wake locks are active and the flag is set, the
  // all-player-locks check runs on the UI thread and reload2 runs in the background with its
  // result. Otherwise the flag itself is passed as allPLPlayerWakeLocks. That value only matters
  // when wake locks are active, and there it is false.
  public static void reload(String reason, boolean reloadOnPlayerWakeLockUnderwater)
  {
    if (PLUpdateStatusFile.isUpdating())
    {
      Log.d(TAG, "Reloading suspended due to active update");
      return;
    }
    if (PLWakeLocks.isActive() && reloadOnPlayerWakeLockUnderwater)
    {
      ThreadEx.runOnUIThread(() -> {
        boolean allPLWakeLocks = isAllPLPlayerWakeLocks();
        ThreadEx.runOnBackgroundThread(() -> reload2(reason, allPLWakeLocks));
      });
      return;
    }
    reload2(reason, reloadOnPlayerWakeLockUnderwater);
  }

  // Reloads now unless wake locks are active and not all from PLPlayer. In that case it adds a
  // UI-thread change listener that retries through reload(reason), which uses the one-argument
  // form with the flag false.
  private static void reload2(String reason, boolean allPLPlayerWakeLocks)
  {
    if (PLWakeLocks.isActive() && !allPLPlayerWakeLocks)
    {
      Log.d(TAG, "Reloading suspended due to active wakelocks");
      PLWakeLocks.onChangedListenersOnUI.add(strings -> reload(reason));
      return;
    }
    reload(ContextEx.getInstance(), reason);
  }

  // For the unit types named in the condition, a full device reboot replaces the app restart; all
  // others restart the application.
  public static void reload(Context context, String reason)
  {
    if (UnitTypeConstants.isVestel(UnitTypeConstants.getUnitType()) || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.PHILIPS_3650Q
      || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.VOXICON_GEN2 || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.VESTEL)
    {
      reboot(context, reason);
      return;
    }
    Log.d(TAG, "Reloading app NOW due to " + reason);
    SysUtils.restartApplication();
  }

  public static void setSystemTime(long timestamp)
  {
    setSystemTime(timestamp, false);
  }

  // The FORCED extra is added only when force is true, so a non-forced request carries no FORCED
  // extra at all.
  public static void setSystemTime(long timestamp, boolean force)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_SYSTEM_TIME);
    intent.putExtra(PLSystemExtraConstants.TIMESTAMP.getCode(), timestamp);
    if (force)
    {
      intent.putExtra(PLSystemExtraConstants.FORCED.getCode(), true);
    }
    sendIntent(intent);
  }

  // Properties are reloaded only when loadOriginalConfig actually found a changed config package.
  public static void reloadOriginalConfig()
  {
    if (loadOriginalConfig())
    {
      reloadProperties();
    }
  }

  // Compares the config package APK's last-modified time with the value stored in config_read. If
  // they are equal it returns false. Otherwise it stores the new time, copies the
  // "pelnoro_properties" and "proxy_settings" raw resources into data files, and returns true. A
  // missing package returns false; a missing resource (id 0) is skipped and does not change the
  // result.
  private static boolean loadOriginalConfig()
  {
    try
    {
      String sourceDir = ContextEx.getInstance().getPackageManager().getApplicationInfo("com.pelnoro.config", 0).sourceDir;
      long lastModified = new File(sourceDir).lastModified();
      File lastReadFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "config_read");
      if (FileEx.readLong(lastReadFile) != lastModified)
      {
        FileEx.writeLong(lastReadFile, lastModified);
      }
      else
      {
        return false;
      }
      Resources resources = ContextEx.getInstance().getPackageManager().getResourcesForApplication("com.pelnoro.config");
      List<OriginalConfigFile> configFiles = new ArrayList<OriginalConfigFile>();
      configFiles.add(new OriginalConfigFile("pelnoro_properties", PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini")));
      configFiles.add(new OriginalConfigFile("proxy_settings", PLStorage.getFile(PLStorageFolderConstants.DATA, "proxySettings")));

      for (OriginalConfigFile file : configFiles)
      {
        int configFileId = resources.getIdentifier(file.name, "raw", "com.pelnoro.config");
        if (configFileId != 0)
        {
          InputStream inputStream = resources.openRawResource(configFileId);
          FileEx.copyFile(inputStream, file.target);
          FileEx.close(inputStream);
          // The config is invalidated after each copied file, so PLConfig rereads the new
          // contents.
          PLConfig.invalidate();
        }
      }
      return true;
    }
    catch (PackageManager.NameNotFoundException ignored) {}
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  // Only the absolute paths are sent; the copy is done by the receiver of COPY_FILE.
  public static void copyFile(File source, File target)
  {
    Intent intent = getIntent(PLSystemIntentConstants.COPY_FILE);
    intent.putExtra("source", source.getAbsolutePath());
    intent.putExtra("target", target.getAbsolutePath());
    sendIntent(intent);
  }

  public static void reloadProperties()
  {
    if (PLUpdateStatusFile.isUpdating())
    {
      return;
    }

    if (!PLSystemAPI.isAvailable())
    {
      Log.d(TAG, "Reload properties command suppressed since there is no PelnoRo System API support");
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    sendIntent(PLSystemIntentConstants.RELOAD_PROPERTIES);
  }

  // Nothing is written during an update or without the system API. It disables sound effects, wifi
  // watchdog and suspend optimisations, sets all three animation scales to 0, mutes system audio,
  // and writes notification, auto-time and screen-on settings. On isSony() units the settings
  // writers return early, but muting and the sound-level steps still run.
  public static void savePreferredSettings()
  {
    if (PLUpdateStatusFile.isUpdating())
    {
      Log.d(TAG, "Saving preferred settings command suppressed since there is currently an update in-progress");
      return;
    }

    if (!PLSystemAPI.isAvailable())
    {
      Log.d(TAG, "Saving preferred settings command suppressed since there is no PelnoRo System API support");
      return;
    }

    Log.d(TAG, "Saving preferred settings");
    PLSystemAPI.writeGlobalIntSetting("sound_effects_enabled", 0);
    PLSystemAPI.writeGlobalIntSetting(WIFI_WATCHDOG_POOR_NETWORK_TEST_ENABLED, 0);
    PLSystemAPI.writeGlobalIntSetting(WIFI_SUSPEND_OPTIMIZATIONS_ENABLED, 0);
    PLSystemAPI.writeGlobalFloatSetting("window_animation_scale", 0.0f);
    PLSystemAPI.writeGlobalFloatSetting("animator_duration_scale", 0.0f);
    PLSystemAPI.writeGlobalFloatSetting("transition_animation_scale", 0.0f);
    AudioManagerEx.muteAllSystem();
    File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "bootup-soundlevel");

    // The bootup-soundlevel marker makes the default sound level apply only on the first call that
    // finds no marker; later calls keep whatever level is set.
    if (!file.exists())
    {
      FileEx.writeString(file, "1");
      AudioManagerEx.setDefaultSoundLevel();
    }

    // Disable heads up notifications (notifications that flash on screen, e.g battery full, usb disconnected etc.)
    PLSystemAPI.writeGlobalIntSetting(PLSystemAPI.HEADS_UP_NOTIFICATIONS_ENABLED, 0);
    PLSystemAPI.writeGlobalIntSetting("wifi_networks_available_notification_on", 0);
    PLSystemAPI.writeGlobalIntSetting("auto_time", 0);
    PLSystemAPI.writeGlobalIntSetting("auto_time_zone", 0);
    // The value ORs the AC (1), USB (2) and wireless (4) plug flags, giving 7, so the screen stays
    // on for any power source.
    PLSystemAPI.writeGlobalIntSetting(android.provider.Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
      android.os.BatteryManager.BATTERY_PLUGGED_AC | android.os.BatteryManager.BATTERY_PLUGGED_USB | android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS);
    // Integer.MAX_VALUE ms is about 24.8 days, which effectively disables the screen-off timeout.
    PLSystemAPI.writeGlobalIntSetting(android.provider.Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
  }

  // Sends the command string as-is in the "command" extra, with no availability or unit checks.
  public static void runShell(String cmd)
  {
    Intent intent = getIntent(PLSystemIntentConstants.RUN_SHELL_COMMAND);
    intent.putExtra("command", cmd);
    sendIntent(intent);
  }

  // Sends unconditionally; the public disableADB has already checked availability before calling
  // it.
  private static void disableADB(Context context)
  {
    sendIntent(PLSystemIntentConstants.DISABLE_ADB);
  }

  private static void enableADB(Context context)
  {
    if (!PLSystemAPI.isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    sendIntent(PLSystemIntentConstants.ENABLE_ADB);
  }

  private static void disableDPMS(Context context)
  {
    if (!PLSystemAPI.isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      return;
    }

    sendIntent(PLSystemIntentConstants.DISABLE_DPMS);
  }

  // Sends ENABLE_DPMS with no checks; both forceEnableDPMS and the public enableDPMS reach it.
  private static void enableDPMS(Context context)
  {
    sendIntent(PLSystemIntentConstants.ENABLE_DPMS);
  }

  public static void resetDisplayScale()
  {
    sendIntent(PLSystemIntentConstants.RESET_DISPLAY_SCALE);
  }

  public static void wakeUp()
  {
    sendIntent(PLSystemIntentConstants.WAKE_UP);
  }

  // Each call, whatever the requested state, first overwrites the FILES "backlight" file with
  // "hello " followed by the current date.
  public static void setBacklight(boolean enabled)
  {
    FileEx.writeString(PLStorage.getFile(PLStorageFolderConstants.FILES, "backlight"), "hello " + new Date());
    if (enabled)
    {
      sendIntent(PLSystemIntentConstants.ENABLE_BACKLIGHT);
    }
    else
    {
      sendIntent(PLSystemIntentConstants.DISABLE_BACKLIGHT);
    }
  }

  public static void setCpuGovernor(String cpuGovernor)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_CPU_GOVERNOR);
    intent.putExtra("governor", cpuGovernor);
    sendIntent(intent);
  }

  // The core index goes in "core" and the requested online state in "state".
  public static void setCoreOnline(int core, boolean online)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_CORE_ONLINE);
    intent.putExtra("core", core);
    intent.putExtra("state", online);
    sendIntent(intent);
  }

  public static void setSystemProp(String key, String value)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_SYSTEM_PROP);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_KEY.getCode(), key);
    intent.putExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode(), value);
    sendIntent(intent);
  }

  public static void setHardwareMac(String macAddress)
  {
    Intent intent = getIntent(PLSystemIntentConstants.SET_HARDWARE_MAC);
    intent.putExtra("macAddress", macAddress);
    sendIntent(intent);
  }

  public static void getHardwareMac()
  {
    getHardwareMac(null);
  }
  // A valid ID already stored in id.dat is returned without an intent. Otherwise the reply's "mac"
  // extra has its separators stripped and is checked. A valid value is written to id.dat and
  // returned, an invalid one gives null, and if validation throws, the unvalidated value is
  // returned without being stored. A null callback is allowed, and the call still fills id.dat.
  public static void getHardwareMac(final ValueCallback<String> callback)
  {
    final File idFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat");
    String id = FileEx.readString(idFile);
    if (!StringUtils.isEmpty(id) && PLCredentials.isValidPelnoRoID(id))
    {
      if (callback != null)
      {
        callback.onReceiveValue(id);
      }
      return;
    }
    Intent intent = getIntent(PLSystemIntentConstants.GET_HARDWARE_MAC);
    sendIntentWithResponse(intent, new ValueCallback<Intent>()
    {
      @Override
      public void onReceiveValue(Intent value)
      {
        String hardwareMac = null;
        String maybeMac = null;
        if (value != null && value.hasExtra("mac") && !StringEx.isEmpty(value.getStringExtra("mac")))
        {
          try
          {
            // Separators are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". Only a value
            // passing isValidPelnoRoID is stored and returned.
            maybeMac = value.getStringExtra("mac").replaceAll(":", "").replaceAll("-", "");
          }
          catch (Exception e)
          {
            if (callback != null)
            {
              callback.onReceiveValue(hardwareMac);
            }
            return;
          }

          try {
            if (PLSystemBaseAPI.isValidPelnoRoID(maybeMac))
            {
              FileEx.writeString(idFile, maybeMac);
              hardwareMac = maybeMac;
            }
          }
          catch (Exception e)
          {
            hardwareMac = maybeMac;
          }
        }
        if (callback != null)
        {
          callback.onReceiveValue(hardwareMac);
        }
      }
    });
  }

  // Shares id.dat with getHardwareMac, so a valid stored ID is returned here too without asking
  // for the ethernet address. Unlike getHardwareMac, the callback is invoked without a null check
  // and must be non-null.
  public static void getEthernetMac(final ValueCallback<String> callback)
  {
    final File idFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat");
    String id = FileEx.readString(idFile);
    if (!StringUtils.isEmpty(id) && PLCredentials.isValidPelnoRoID(id))
    {
      if (callback != null)
      {
        callback.onReceiveValue(id);
      }
      return;
    }
    Intent intent = getIntent(PLSystemIntentConstants.GET_ETHERNET_MAC);
    sendIntentWithResponse(intent, new ValueCallback<Intent>()
    {
      @Override
      public void onReceiveValue(Intent value)
      {
        String hardwareMac = null;
        String maybeMac = null;
        if (value != null && value.hasExtra("mac") && !StringEx.isEmpty(value.getStringExtra("mac")))
        {
          try
          {
            maybeMac = value.getStringExtra("mac").replaceAll(":", "").replaceAll("-", "");
          }
          catch (Exception e)
          {
            callback.onReceiveValue(hardwareMac);
            return;
          }

          try {
            if (PLSystemBaseAPI.isValidPelnoRoID(maybeMac))
            {
              FileEx.writeString(idFile, maybeMac);
              hardwareMac = maybeMac;
            }
          }
          catch (Exception e)
          {
            hardwareMac = maybeMac;
          }
        }
        callback.onReceiveValue(hardwareMac);
      }
    });
  }

  // Reassembles a payload sent in parts. Each reply carries data, a 0-based index, totalPartCount,
  // multipart and fileSize. Parts are stored by index, and when the reply count reaches the total
  // they are joined in index order. The result is delivered only if the byte count matches
  // fileSize and the text is valid JSON. Any failure delivers null once.
  public static void getUserCerts(final ValueCallback<String> callback)
  {
    if (UnitTypeConstants.isSony())
    {
      if (callback != null)
        callback.onReceiveValue(null);

      return;
    }

    Intent intent = getIntent(PLSystemIntentConstants.GET_USER_CERTS);
    sendIntentWithResponse(intent, new ValueCallback<Intent>()
    {
      // Replies received so far, including duplicates. Completion is judged by this count, not by
      // distinct indexes.
      private int counter = 0;
      private ArrayList<byte[]> parts = null;
      private boolean processed = false;

      // The processed flag guarantees the caller's callback runs at most once; replies arriving
      // after a result or failure are dropped.
      private void onValue(String json)
      {
        if (processed)
        {
          return;
        }

        processed = true;
        callback.onReceiveValue(json);
      }


      @Override
      public synchronized void onReceiveValue(Intent value)
      {
        if (processed) return;

        if (value == null)
        {
          onValue(null);
          return;
        }

        if (!value.hasExtra("data") || !value.hasExtra("index") || !value.hasExtra("totalPartCount") || !value.hasExtra("multipart") || !value.hasExtra("fileSize"))
        {
          Log.e(TAG, "Missing data in broadcast response!");
          onValue(null);
          return;
        }

        try
        {
          counter++;
          int partIndex = value.getIntExtra("index", 0);
          int partTotalCount = value.getIntExtra("totalPartCount", 0);
          int fileSize = value.getIntExtra("fileSize", 0);
          DebugLog.d(TAG, String.format("got byte array parcel nr %s with part %s/%s", counter, partIndex + 1, partTotalCount));
          byte[] data = value.getByteArrayExtra("data");
          if (parts == null)
          {
            // The slot list is sized from the first reply's totalPartCount and filled with nulls,
            // so later parts can be set at any index.
            parts = new ArrayList<byte[]>(partTotalCount);
            for (int i = 0; i < partTotalCount; i++)
            {
              parts.add(null);
            }
          }
          // An index outside 0..total-1 throws and is caught below as a failure. A total of 0
          // gives an empty list, so this set throws too and the result is null.
          parts.set(partIndex, data);
          DebugLog.d(TAG, String.format("got part count %s/%s", counter, partTotalCount));
          // For example, with a total of 3 and parts arriving with indexes 2, 0 and 1, the third
          // reply triggers assembly of parts 0, 1 and 2. If index 0 arrived twice instead, slot 1
          // would still be null and the result would be null.
          if (partTotalCount > 0 && counter == partTotalCount)
          {
            StringBuilder stringBuilder = new StringBuilder();
            DebugLog.d(TAG, "got final byte array");
            int count = 0;
            for (int i = 0; i < partTotalCount; i++)
            {
              byte[] bytes = parts.get(i);
              if (bytes == null)
              {
                Log.e(TAG, (String.format("Invalid data received, part %d was missing", i + 1)));
                onValue(null);
                return;
              }

              count += bytes.length;
              stringBuilder.append(new String(bytes, StandardCharsets.UTF_8));
            }

            // gc friendly clear
            parts.clear();

            String dataString = String.valueOf(stringBuilder);
            // count sums raw part bytes, so fileSize is compared against bytes, not decoded
            // characters.
            if (count != fileSize)
            {
              Log.e(TAG, String.format("Invalid size received, expected %s, got %s", fileSize, count));
              onValue(null);
            }
            else
            {
              if (!StringEx.isValidJson(dataString))
              {
                Log.d(TAG, "Invalid json data received");
                onValue(null);
              }
              else
              {
                Log.d(TAG, "Successfully received user cert data of " + dataString.length() + " bytes");
                onValue(dataString);
              }
            }
          }
        }
        catch (Exception e)
        {
          Log.d(TAG, "Failed receiving file:  " + Arrays.toString(e.getStackTrace()));
          onValue(null);
        }
      }
    }, 60_000, 0);
  }

  // Holds the reply's "rx" and "tx" long extras, each 0 when absent.
  public static class NetUsage
  {
    public long rx;
    public long tx;
  }

  // Fire-and-forget request; no reply is handled here.
  public static void getNetworkUsage()
  {
    if (!isAvailable())
    {
      return;
    }
    if (UnitTypeConstants.isSony())
    {
      return;
    }
    sendIntent(PLSystemIntentConstants.GET_NETWORK_USAGE);
  }

  // Without the system API the callback is never invoked. On isSony() units it receives null, and
  // a null reply also yields null instead of a zero-filled NetUsage.
  public static void getNetworkUsage(final ValueCallback<NetUsage> callback)
  {
    if (!isAvailable())
    {
      return;
    }

    if (UnitTypeConstants.isSony())
    {
      if (callback != null)
      {
        callback.onReceiveValue(null);
      }
      return;
    }

    sendIntentWithResponseAndCacheTime(PLSystemIntentConstants.GET_NETWORK_USAGE, new ValueCallback<Intent>()
    {
      @Override
      public void onReceiveValue(Intent value)
      {
        NetUsage netUsage = null;
        if (value != null)
        {
          netUsage = new NetUsage();
          netUsage.rx = value.getLongExtra("rx", 0);
          netUsage.tx = value.getLongExtra("tx", 0);
          Log.d(TAG, "Received network usage : " + netUsage.rx + "/" + netUsage.tx);
        }
        callback.onReceiveValue(netUsage);
      }
    }, 5);
  }

  public static void sendPong()
  {
    sendPong(0);
  }

  // Built directly rather than through getIntent and addressed to the launcher package.
  // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach it even while stopped. "elapsedTime" is
  // SystemClock.elapsedRealtime() plus delay, in milliseconds since boot.
  public static void sendPong(long delay)
  {
    Intent launcher = new Intent(PLSystemIntentConstants.PONG.getCode());
    launcher.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    launcher.setPackage(PLAppConstants.LAUNCHER.getCode());
    launcher.putExtra("cmd", "pong");
    launcher.putExtra("elapsedTime", SystemClock.elapsedRealtime() + delay);
    try
    {
      ContextEx.getInstance().sendBroadcast(launcher);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void clearLegacyApps()
  {
    if (UnitTypeConstants.isSony())
    {
      return;
    }

    PLSystemAPI.sendIntentOnce(PLSystemIntentConstants.CLEAR_LEGACY_APPS);
  }

  // After sending REENABLE_LEGACY_APPS, it clears the stored counter for CLEAR_LEGACY_APPS, the
  // same action clearLegacyApps sends through sendIntentOnce.
  public static void reenableLegacyApps()
  {
    if (UnitTypeConstants.isSony())
    {
      return;
    }

    sendIntent(PLSystemIntentConstants.REENABLE_LEGACY_APPS);
    clearIntentCounter(PLSystemIntentConstants.CLEAR_LEGACY_APPS);
  }

  // Without the system API the callback is never invoked; a null reply or a missing "load" extra
  // gives 0.
  public static void getCpuLoad(final ValueCallback<Float> callback)
  {
    if (!isAvailable())
    {
      return;
    }
    sendIntentWithResponseAndCacheTime(PLSystemIntentConstants.GET_CPU_LOAD, new ValueCallback<Intent>()
    {
      @Override
      public void onReceiveValue(Intent value)
      {
        callback.onReceiveValue(value != null ? value.getFloatExtra("load", 0) : 0f);
      }
    }, 5);
  }

  // Same pattern as getCpuLoad, reading the "temp" extra; a null reply gives 0.
  public static void getCpuTemp(final ValueCallback<Float> callback)
  {
    if (!isAvailable())
    {
      return;
    }
    sendIntentWithResponseAndCacheTime(PLSystemIntentConstants.GET_CPU_TEMP, new ValueCallback<Intent>()
    {
      @Override
      public void onReceiveValue(Intent value)
      {
        callback.onReceiveValue(value != null ? value.getFloatExtra("temp", 0) : 0f);
      }
    }, 5);
  }

  public static void getTopActivity(final ValueCallback<String> callback)
  {
    Intent intent = getIntent(PLSystemIntentConstants.GET_TOP_ACTIVITY);
    sendIntentWithResponse(intent, new ValueCallback<Intent>()
    {
      @Override
      public void onReceiveValue(Intent value)
      {
        // String concatenation turns null parts into "null", so a null reply yields "null:null"
        // rather than null.
        String activity = (value != null ? value.getStringExtra("packageName") : null) + ":" + (value != null ? value.getStringExtra("activityName") : null);
        callback.onReceiveValue(activity);
      }
    });
  }

  // True when every queued wake lock's parent is a PLPlayerResponseCallback, including when the
  // queue is empty. reboot and reload use it to decide whether those locks can be overridden.
  private static boolean isAllPLPlayerWakeLocks()
  {
    // prevent forceful reload for PLPlayer only events
    boolean forceReloadDespiteWakeLock = true;
    for (PLWakeLocks.PLWakeLock wakeLock : PLWakeLocks.getQueue())
    {
      if (!(wakeLock.parent instanceof PLPlayerResponseCallback))
      {
        forceReloadDespiteWakeLock = false;
        break;
      }
    }
    return forceReloadDespiteWakeLock;
  }

  // omniplay
  public static void omniplayGrantPermissions()
  {
    if (!isAvailable())
    {
      return;
    }

    sendIntent(PLSystemIntentConstants.OMNIPLAY_GRANT_PERMISSIONS);
  }

  // Pairs a raw resource name in the config package with the local file that loadOriginalConfig
  // overwrites with its contents.
  private static class OriginalConfigFile
  {
    File target;
    String name;

    public OriginalConfigFile(String name, File target)
    {
      this.name = name;
      this.target = target;
    }
  }

}
