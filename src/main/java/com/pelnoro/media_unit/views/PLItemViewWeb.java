/*
 * Drives one playlist item that shows a web page: it builds a web view of the kind the item and
 * device call for, loads the page, and injects scripts once it finishes loading. reloadWeb stops
 * the current page, loads the item's address and attaches a PLPlayer script bridge when the
 * address calls for it; onLoadFinished and onSurfaceTextureUpdated then decide together when the
 * item counts as rendered. The load time kept in _loadedDateTime and the isWebSuccess flag let
 * reload reuse a still-valid page instead of loading it again. Static helpers classify links by
 * host and path, and keep a user agent that is built once and shared by every instance.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AbsoluteLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.AdBlocker;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLItemHtml;
import com.pelnoro.media_unit.objects.PLItemWeb;
import com.pelnoro.media_unit.objects.PLOverlay;
import com.pelnoro.media_unit.objects.PLPlayer;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.SiteBlocker;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.web.WebPreloader;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.DoubleEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.WebViewEx;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PLItemViewWeb extends PLItemViewBase<PLItemWeb> implements PLWebView.OnWebViewListener {
	private static final String TAG=PLItemViewWeb.class.getSimpleName();
    private static final int MINIMUM_CACHE_DURATION    = 0;
    /**
     * Milliseconds (20 s) a widget item with adaptive length gets to report a new state before
     * onWidgetTimeout skips it.
     */
    private static final int WIDGET_ADAPTIVE_LENGTH_TIMEOUT   = 20_000;

	/**
	 * Created lazily by getControl and set back to null by unloadControl, so the next getControl
	 * call builds a fresh view.
	 */
	protected PLWebView control;
	protected View vwNoTouch;
	/**
	 * Set false at the start of reloadWeb and true at the end of onLoadFinished;
	 * onSurfaceTextureUpdated renders only once this is true.
	 */
	protected boolean isWebLoaded = false;
	/**
	 * Reflects the web view's error flag at the end of the last load; isCacheValid refuses to
	 * reuse a page that failed.
	 */
	protected boolean isWebSuccess = false;
	/**
	 * Forces a web view type for later getWebViewClass calls; onReceivedSslError sets it to
	 * PLWebViewDefault.
	 */
	protected Class<?> webViewClass = null;
	protected PLPlayer player;
	/**
	 * Latches true on the first texture update, so onLoadFinished can render straight away if
	 * frames arrived before the load finished.
	 */
	protected boolean isSurfaceTextureUpdated = false;
	/**
	 * Debounce flag for reloadWeb: it blocks further reloads until a timer clears it about one
	 * second later.
	 */
	private boolean isWebReloading = false;

    /// <summary>
    /// The date and time the webpage was loaded.
    /// </summary>
    protected NTPDate _loadedDateTime;

    /// <summary>
    /// Unique id of the web page.
    /// </summary>
    protected String uuid;

	// Skips the widget item when it hasn't reported a new state within the timeout.
	private final Runnable onWidgetTimeout = new Runnable()
	{
		// Runs on the UI thread WIDGET_ADAPTIVE_LENGTH_TIMEOUT after reloadWeb; reloadWeb and
		// onDestroy remove it so a stale timer cannot skip the item.
		@Override
		public void run()
		{
			try
			{
				Log.d(TAG, "Have we received a new state from widget?...");

				// While the parent view is not RUNNING the timeout cannot be judged, so the check
				// is postponed by another full timeout instead of skipping.
				if(parentView != null && parentView.getPlaybackState() != PLPlaybackState.RUNNING)
				{
					Log.d(TAG, "Don't know, not currently running, waiting additional time");
					ThreadEx.runOnUIThread(this, WIDGET_ADAPTIVE_LENGTH_TIMEOUT);
					return;
				}

				// The item is skipped only when a state exists and state.statics does not contain
				// it; in every other case the method just logs.
				if(state != null && !state.statics.contains(state))
				{
					// Clearing the load time makes getCacheAge return Long.MAX_VALUE, so a later
					// reload cannot reuse this page.
					_loadedDateTime = null;

					Log.d("PLPlayer", "Have we received a new state from widget at state + " + state.getKey() + "? No, skip item");
					Log.d("PLPlayer", "exists ? " + state.statics.contains(state));
					PLLog.w("Widget timeout for " + state.toJSON());
					Log.w(TAG, "Widget timeout for " + state.toJSON());

					if(player != null)
						player.skipPlaylistItem(null);

					return;
				}

				Log.d(TAG, "Have we received a new state from widget? Yes we have!");
			}
			catch (Exception e) {e.printStackTrace();}
		}
	};
	
	public PLItemViewWeb(Context context) {
		super(context);
	}

	public PLItemViewWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLItemViewWeb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Asks the page's own deleteCachedFiles function to drop the given groups; the page must
	 * define that function.
	 */
	public void clearServiceWorkerCache(String groups)
	{
		try
		{
			// URL-encoding keeps quotes in the argument from breaking out of the JavaScript string
			// literal, for example "a'b c" becomes "a%27b+c".
			getControl().evaluateJavascript("deleteCachedFiles('" + URLEncoder.encode(groups, "UTF-8") + "')", null);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Asks the loaded page to refresh its cache by calling its updateCache function.
	 */
	public void clearServiceWorkerCache()
	{
		try
		{
			getControl().evaluateJavascript("updateCache()", null);
		}
		catch (Exception e) {e.printStackTrace();}
	}

    @Override
    public Bitmap getBitmap() {
        // Before a control exists the base class supplies the bitmap.
        return control != null ? control.getBitmap() : super.getBitmap();
    }

    /**
	 * Returns the desktop user agent with the app version and the user agent id appended.
	 */
	public static String getUserAgent()
	{
		// The result is built once and cached; setUserAgentId clears the cache so the next call
		// rebuilds it with the new id.
		if(userAgent == null)
		{
			try
			{
				if(getDefaultWebViewClass() == PLWebViewXWalk.class)
					userAgent =CrossWalkEx.getDesktopUserAgent();
				else
					userAgent = WebViewEx.getDesktopUserAgent();
			}
			catch(Exception e)
			{
			}
			
			// The suffix holds the package version and, when one is set, the user agent id, giving
			// " PelnoRo/<version>/<id>" or " PelnoRo/<version>".
			if(!StringUtils.isEmpty(getUserAgentId()))
				userAgent = userAgent + String.format(" PelnoRo/%s/%s", PackageManagerEx.getVersion(), getUserAgentId());
			else
				userAgent = userAgent + String.format(" PelnoRo/%s", PackageManagerEx.getVersion());
		}
		
		return userAgent;
	}

	/**
	 * Shared by all instances; null means it has not been built yet.
	 */
	private static String userAgent = null;

	public static String getUserAgentId()
	{
		// Read from the data folder on first use and trimmed, so a missing or blank file gives an
		// empty id rather than null.
		if(userAgentId == null)
			userAgentId = StringUtils.trimToEmpty(FileEx.readString(PLStorage.getFile(PLStorageFolderConstants.DATA, "userAgentId")));
	
		return userAgentId;
	}
	
	/**
	 * Stores the trimmed id in memory and, if the value given is not empty, writes it to the data
	 * file; otherwise the file is deleted, both asynchronously.
	 */
	public static void setUserAgentId(String value)
	{
		// Clearing the cached user agent makes getUserAgent append the new id the next time it is
		// called.
		userAgent = null;
		userAgentId = StringUtils.trimToEmpty(value);
		File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "userAgentId");
		
		if(!StringUtils.isEmpty(value))
			FileEx.writeStringAsync(file, value);
		else
			FileEx.deleteFileAsync(file);
	}
	
	/**
	 * Hosts that raised an SSL error in a PLWebViewXWalk view; getWebViewClass sends them to
	 * PLWebViewDefault. It is added to only when it is already non-null.
	 */
	protected static Set<String> unsafeHosts;
	private static String userAgentId;

	/**
	 * Picks PLWebViewDefault on API 21 and later, except on the two unit types listed below, which
	 * fall through to PLWebViewXWalk, as do all devices below API 21.
	 */
	public static Class<?> getDefaultWebViewClass()
	{
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            switch(UnitTypeConstants.getUnitTypeFromSystemProvider())
            {
                case PHILIPS_4050D:
                case PHILIPS_5055P:
                    break;
                default:
                    return PLWebViewDefault.class;
            }
        }

        return PLWebViewXWalk.class;
	}

	/**
	 * True only for non-empty links that contain the fixed path segment checked below.
	 */
	public static boolean isWebsiteCrosswalkIncompatible(String link)
	{
		return !StringUtils.isEmpty(link) && link.contains("/customer_a/exchange_name_remove/");
	}
	
	public static boolean isWebsiteCrosswalkIncompatible(PLItemBase item)
	{
		return item != null && item.type == PLItemTypeConstants.WEBSITE && isWebsiteCrosswalkIncompatible(item.getLink());
	}
	
	/**
	 * Rules are checked in order and the first match wins: the item's webViewClass option, then a
	 * type forced on this view, then the link pattern, then the unsafe host list, then the device
	 * default.
	 */
	private Class<?> getWebViewClass(PLItemWeb item)
	{
		if(StringUtils.equalsIgnoreCase("crosswalk", item.getExperimentalOptions().get("webViewClass")))
			return PLWebViewXWalk.class;
		
		if(StringUtils.equalsIgnoreCase("default", item.getExperimentalOptions().get("webViewClass")))
			return PLWebViewDefault.class;
	
		// Once set by onReceivedSslError this outranks the link and host checks, though not an
		// explicit experimental option.
		if(webViewClass != null)
			return webViewClass;

		if(isWebsiteCrosswalkIncompatible(item))
			return PLWebViewDefault.class;

		// The host comes from getAddress, so it reflects the final navigation address, including
		// downloads and query parameters.
		if(unsafeHosts != null && unsafeHosts.contains(URI.getHost(getAddress())))
			return PLWebViewDefault.class;

		return getDefaultWebViewClass();
	}
	
	/**
	 * Builds and configures the web view on the first call and returns the same instance until
	 * unloadControl clears it.
	 */
	public PLWebView getControl()
	{
		if(control == null)
		{
			if (isSplashView())
				Log.d(TAG, "SplashView : getControl");

            // A view that is its own child parent gets no control, so callers of getControl must
            // handle null here.
            if(isChildParent())
                return null;

            // getWebViewClass is given object, so object must be set before the first call.
            if(getWebViewClass(object) == PLWebViewDefault.class)
                control = new PLWebViewDefault(getContext());
            else
                control = new PLWebViewXWalk(getContext());

			// Everything from here to prepare is set before the view is attached and prepared, so
			// the first load already sees these settings.
			control.offlineContent = this.object.getOfflineContent();

			// The ad and site blockers are turned off together; a disabling adblock option on the
			// unit comes first, then one on the item, then the AdBlocker URL and object
			// exceptions, and only when none match are both shared instances attached.
			if(PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("adblock") && !PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("adblock"))
			{
				// Adblocker disabled by the experimental option of the unit.
				Log.d(TAG,"Adblocker suppressed by experimental option on unit");
				control.adBlocker = null;
				control.siteBlocker = null;
			}
			else if (object.getExperimentalOptions().has("adblock") && !object.getExperimentalOptions().getBool("adblock"))
			{
				// Adblocker disabled by the experimental option of the object.
				Log.d(TAG, "Adblocker suppressed by experimental option on object");
				control.adBlocker = null;
				control.siteBlocker = null;
			}
			else if(AdBlocker.isUrl(AdBlocker.getInstance(), getAddress()))
			{
				Log.d(TAG, "Adblocker suppressed by url");
				control.adBlocker = null;
				control.siteBlocker = null;
			}
            else if(AdBlocker.isObject(AdBlocker.getInstance(), getObject()))
            {
                Log.d(TAG, "Adblocker suppressed by object");
                control.adBlocker = null;
                control.siteBlocker = null;
			}
			else
			{
				Log.d(TAG, "Default adblocker used");
				control.adBlocker = AdBlocker.getInstance();
				control.siteBlocker = SiteBlocker.getInstance();
			}
			
			control.webcropData = object.webcrop;
			control.setMediaPlaybackRequiresUserGesture(!isMediaPlaybackAllowed());
			control.setIsErrorSuppressed(isErrorSuppressed());
			control.setIsBypassingCache(isBypassingCache());
			control.desktopMode = isDesktopMode();
			control.size = new SizeEx(object.outWidth, object.outHeight);
			control.viewport = new SizeEx(object.outWidth, object.outHeight);

			if (object.getExperimentalOptions().containsKey("viewport"))
			{
				// Scale the viewport to the requested width.
				double s = DoubleEx.valueOf(object.getExperimentalOptions().get("viewport")) / object.outWidth;
				// For example, outWidth 1920, outHeight 1080 and viewport 1280 give s = 0.667 and
				// a viewport of 1280 x 720, keeping the aspect ratio.
				control.viewport = new SizeEx((int)(object.outWidth * s), (int)(object.outHeight * s));
			}

            Log.d(TAG, String.format(Locale.ENGLISH, "Control size = %d x %d", object.outWidth, object.outHeight));

            if(object instanceof PLOverlay)
                control.isInjectViewportAtLoadTime = true;

			// mobileEnabled on the item or on the unit switches to a viewport of -1 x -1 injected
			// at load time, but only when no explicit viewport option is given.
			if(!object.getExperimentalOptions().containsKey("viewport"))
			{
				if(object.getExperimentalOptions().getBool("mobileEnabled"))
				{
					control.isInjectViewportAtLoadTime = true;
                    control.viewport = SizeEx.valueOf(-1, -1);
                }
			}

			if(!object.getExperimentalOptions().containsKey("viewport"))
			{
				if(PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("mobileEnabled"))
				{
					control.isInjectViewportAtLoadTime = true;
					control.viewport = SizeEx.valueOf(-1, -1);
				}
			}

			if(object.getExperimentalOptions().containsKey("resetBackground"))
				control.resetBackgroundAtLoadTime = object.getExperimentalOptions().getBool("resetBackground");
			
			if (this.object.cacheStrategy != null) {
			    Log.d(TAG, "cache strategy is " + this.object.cacheStrategy);
				control.cacheStrategy = this.object.cacheStrategy;
            }
			
			if (!StringUtils.isEmpty(this.object.cacheControl))
				control.cacheControl = this.object.cacheControl;
			
			// If the experimental option softwarerenderer is set, use the software renderer.
			if (getObject().getExperimentalOptions().getBool("softwarerenderer"))
				control.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// The listener set here routes load, surface and SSL callbacks back into this view.
			control.setOnWebViewListener(this);
			control.setVisibility(View.VISIBLE);

			control.setFocusableInTouchMode(false);
			control.setFocusable(false);

			// The control is added to vwContents, so onInflate must have run before the first
			// getControl call.
			vwContents.addView(control);

			control.forceLayout();
			// onControl is a hook that subclasses override; here it only switches off the
			// automatic render script.
			control.prepare();
			onControl(control);
		}
		
		return control;
	}

	protected boolean isBypassingCache()
	{
		return isBypassingCache(object);
	}
	
	/**
	 * True when PLWebView flags the link as cache bypassing or the item has offline caching
	 * disabled.
	 */
	protected boolean isBypassingCache(PLItemWeb item)
	{
		if(PLWebView.isBypassingCache(item.getLink()) == true)
		{
			Log.d(TAG, "isBypassingCache for " + item.getLink() + " = true");
			return true;
		}
		
		if(item.cacheOfflineDisabled)
		{
			Log.d(TAG, "isBypassingCache for " + item.getLink() + " = true!");
			return true;
		}
			
		return false;
	}
	
	protected boolean isWidget()
	{
		return PLWebView.isWidgetUrl(object);
	}
	
	/**
	 * Runs once for each newly created control, after prepare.
	 */
	protected void onControl(PLWebView control)
	{
		control.isAutoRenderScriptInjected = false;
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		
		if(control != null)
			control.setVisibility(visibility);
	}
	
	/**
	 * Touch settings are applied before loading so the no-touch overlay is correct once the page
	 * appears.
	 */
	protected void reloadData()
	{
		Log.d(TAG, "reloadData");

		if(object == null)
			return;

		reloadTouch();
		reloadWeb();
	}
	
	/**
	 * Reads notouch on the item and then on its parent; any failure, such as a missing parent,
	 * counts as touch allowed.
	 */
	private boolean isNoTouch()
	{
		try
		{
			if(object.getExperimentalOptions().getBool("notouch"))
				return true;
			
			if(object.parent.get().getExperimentalOptions().getBool("notouch"))
				return true;
			
		}
		catch(Exception ex) {}//ignore
			
		return false;
	}

	/**
	 * Enables or disables this view, the contents and the control together, and shows vwNoTouch
	 * only in no-touch mode.
	 */
	protected void reloadTouch()
	{
		Log.d(TAG, "reloadTouch = " + isNoTouch());
		
		if (isNoTouch())
		{
			setEnabled(false);
			setClickable(false);
			
			vwContents.setEnabled(false);
			vwContents.setClickable(false);

			if (control != null)
			{
				control.setEnabled(false);
				control.setClickable(false);
			}

			vwNoTouch.setVisibility(View.VISIBLE);
		}
		else
		{
			setEnabled(true);
			setClickable(true);

			vwContents.setEnabled(true);
			vwContents.setClickable(true);

			if (control != null)
			{
				control.setEnabled(true);
				control.setClickable(true);
			}

			vwNoTouch.setVisibility(View.GONE);
		}
	}

	/**
	 * The page is reused only after a successful load and while its age is strictly below the
	 * duration. A duration of 0 is never valid, because the age is never negative, and a page with
	 * no recorded load time is never valid.
	 */
	public boolean isCacheValid() {
		if(!isWebSuccess)
			return false;

		long ageMs = getCacheAge();
		long ttlMs = getCacheDuration();

		return ageMs < ttlMs;
	}

	/**
	 * Returns milliseconds. The base value is the item's cacheTime in seconds, replaced by the
	 * cacheTime experimental option when that is present.
	 */
	private long getCacheDuration()
	{
		if(object == null)
			return 0;
		
		int cacheTime = object.cacheTime;

		if(object.getExperimentalOptions().containsKey("cacheTime"))
			cacheTime = object.getExperimentalOptions().getInt("cacheTime");

		// When the value is 0, two kinds of link get a default of their own; any other value, or 0
		// for other links, is simply converted.
		if(cacheTime == 0)
		{
			// 1000 * 60 * 60 is 3,600,000 ms, one hour.
			if(isFirebase(object))
				return Math.max(0, 1000 * 60 * 60);

			// 1000 * 60 * 16 is 960,000 ms, 16 minutes.
			if(PLWebView.isFirebaseWidget(object))
				return Math.max(0, 1000 * 60 * 16);
		}

		// For example, a cacheTime of 30 gives 30,000 ms; a negative value is clamped to 0, which
		// makes the page never valid.
		long cacheDurationMs = Math.max(0, cacheTime * 1000);
		return cacheDurationMs;
	}

	/**
	 * Age in milliseconds since reloadWeb recorded the load time; Long.MAX_VALUE when none is
	 * recorded, so it never counts as fresh.
	 */
	private long getCacheAge()
	{
		if(_loadedDateTime == null)
			return Long.MAX_VALUE;

		// Current date and time.
		Date now = new Date();
		long nowMs = now.getTime();

		// Get the age of the cached web page.
		long ageMs=nowMs-_loadedDateTime.toDate().getTime();
		
		return ageMs;
	}

	@Override
	public void reload() {
		reload(false);
	}

	/**
	 * With force false, a valid page is kept and only marked as rendered; for example, an age of
	 * 12,000 ms under a 30,000 ms duration skips the reload.
	 */
	public void reload(boolean force) {
		// Check if the item is loaded and the cached web page is valid.
		if (isCacheValid() && !force)
		{
			// The page is valid. Mark as rendered.
			postDelayed(this::onRender, 0);
			
			PLLog.d(String.format("Reused cached web view with %s", object.getLink()));
			return;
		}
		
		Log.d(TAG, "Reload");
		Log.d(TAG, "Reload web page");
		reloadWeb();
	}

	protected File getFile()
	{
		return object.getBaseFile();
	}

	/**
	 * Each call builds the address again, so the cachebust time reflects the moment of that call.
	 */
	protected String getAddress()
	{
		String address = "";

		// Downloaded items are loaded from the local base file as a file URI, not from the remote
		// address.
		if(object.download)
			address = getFile().toURI().toString();
		else
			address = object.getAddress();

		// If the cachebust option is set for this web page,
		if(object.getExperimentalOptions().getBool("cachebust"))
		{
			int time = (int)(new Date().getTime() / 1000);
			
			// The seconds value is used as is unless cachebust is an integer above 1, in which
			// case it is passed through NumberUtils.getValueModulus with that value.
			if(object.getExperimentalOptions().getInt("cachebust") > 1)
			{
				time = NumberUtils.getValueModulus(time, object.getExperimentalOptions().getInt("cachebust"));
			}
			
			// Append a time value to the query of the navigation address.
			address = URI.createURL(address, MapEx.of(new HashMap<String,String>(), "PelnoRoTime", String.valueOf(time)));
		}
		
		// If the object is configured with the queryplaytime experimental option:
		if (object.getExperimentalOptions().getBool("queryplaytime"))
		{
			// Append the application play time as the "playtime" query parameter to the navigation address.
			address = URI.createURL(address, MapEx.of(new HashMap<String,String>(), "playtime", String.valueOf(ApplicationEx.getPlaytime() / 1000)));
		}
		
		// If the Player js library should be injected into the web page,
		if(isPlayerJsInjected())
		{
			// Append client details to the query of the navigation address.
			Map<String,String> params = new HashMap<String,String>();
			// getUUID is stable for the life of this view, so repeated calls give the page the
			// same uuid.
			params.put("uuid", getUUID());
			params.put("clientMilieu", "android");
			params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
			
			address = URI.createURL(address, params);
		}
		return address;
	}

	/**
	 * Generated on first use and then kept for this view.
	 */
	public String getUUID()
	{
		if(uuid == null)
			uuid = UUID.randomUUID().toString();

		return uuid;
	}

	private boolean isAdaptiveLength()
	{
		return object != null && object.isAdaptiveLength();
	}

    /**
     * Items marked noredirects or notpreloadable never check redirects.
     */
    protected boolean willCheckRedirects() {
        if (object.getExperimentalOptions().getBool("noredirects"))
            return false;

        if (object.getExperimentalOptions().getBool("notpreloadable"))
            return false;

        return true;
    }

    /**
     * Addresses that contain the fixed server prefix below skip the redirect check.
     */
    private boolean willCheckRedirects(String address) {
        // Redirects are not checked for the hawkeye server.
        if (address.contains("https://hawkeye.hq.vendor.example"))
            return false;

        return true;
    }

	protected void loadWebsite()
	{
		if (isSplashView())
			Log.d(TAG, "SplashView loadWebsite");

		// With an iframe, the page is a generated HTML wrapper whose viewport matches the iframe
		// width; for example, w 800 and h 600 give a viewport width of 800 and an 800px x 600px
		// frame.
		if (object.iframe != null)
		{
			// Build iframe html view.
			String data = String.format(Locale.ENGLISH, "<html>" +
			"<head>" +
			"<meta name=\"viewport\" content=\"width=%d\">" +
			"</head>" +
			"<body style=\"margin: 0;\">" +
			"<iframe src=\"%s\" width=\"%dpx\" height=\"%dpx\" frameborder=\"0\"></iframe>" +
			"</body></html>",
			object.iframe.w,
			getAddress(),
			object.iframe.w,
			object.iframe.h);
			
			getControl().loadData(data);
		}
		else
		{
            // Both the item options and the address must allow redirect checks; the flag is set on
            // the control before loadUrl so the load uses it.
            boolean checkRedirects = willCheckRedirects() && willCheckRedirects(getAddress());
            Log.d(TAG, "loadWebsite : " + getAddress() + ", checkRedirects = " + checkRedirects);

            getControl().checkRedirects = checkRedirects;
            getControl().loadUrl(getAddress());
        }
	}

	/**
	 * Rewrites the width of the page's viewport meta tag; a page without that tag makes the script
	 * fail inside the page.
	 */
	public void setViewport(final int viewport)
	{
		Log.d(TAG, "Setting viewport to " + viewport);
		getControl().evaluateJavascript("document.querySelector('meta[name=\"viewport\"]').content = 'width=" + viewport + "'", null);
	}

	/**
	 * A full reload: it clears the load state, stops the page and the player, loads the address
	 * again, reattaches the player and arms the widget timeout.
	 */
	protected void reloadWeb()
	{
		if (isSplashView())
			Log.d(TAG, "SplashView : reloadWeb");

		// A call made while the flag is set is dropped, so reloads requested within about a second
		// of each other collapse into one.
		if(isWebReloading)
            return;

        ThreadEx.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                isWebReloading = false;
            }
        }, 1000);

        isWebReloading = true;

		Log.d(TAG, "reloadWeb : " + (state != null ? state.counter : 0));

		// A pending timeout from the previous load is removed before a new one may be armed below.
		ThreadEx.removeCallbacks(onWidgetTimeout);

		isWebLoaded = false;
		isRendered = false;
		// The load time is recorded when the load starts, so cache age counts from the request,
		// not from when loading finishes.
		_loadedDateTime = new NTPDate();

		// Stop the current navigation before loading again.
		unloadWebsite();
		// unloadPlayer removes the pelnoroPlayer interface before the new load so a new PLPlayer
		// can be attached afterwards.
		unloadPlayer();

		loadWebsite();
		// loadWebsite has created the control by now, so loadPlayer can attach the bridge;
		// onLoadInit calls it again, and the player == null check prevents a second instance.
		loadPlayer();
		
		// Only adaptive-length widgets are timed out; other items keep their normal playlist
		// length.
		if(isWidget() && isAdaptiveLength())
		{
			// Make sure we have a widget time out set.
			ThreadEx.runOnUIThread(onWidgetTimeout, WIDGET_ADAPTIVE_LENGTH_TIMEOUT);
		}
	}

	@Override
	public void onActivate()
	{
		if(player != null)
			this.player.onActivate();

		super.onActivate();
	}

	@Override
	public void onDeactivate()
	{
		if(player != null)
			this.player.onDeactivate();

		super.onDeactivate();
	}

	@Override
	public void onShow()
	{
		if(player!=null)
			this.player.onShow();

		super.onShow();
	}

	@Override
	public void onHide()
	{
		if(player!=null)
			this.player.onHide();

		super.onHide();
	}

	@Override
	public void onLoad()
	{
		if(player != null)
			this.player.onLoad();

		// Remote items that are not marked notpreloadable are handed to WebPreloader at the layer
		// size.
		if(object != null && !object.download && !object.getExperimentalOptions().getBool("notpreloadable"))
		    WebPreloader.create(object.getLink(), object.layerWidth, object.layerHeight);

		super.onLoad();
	}

	@Override
	public void onUnload()
	{
		if(player != null)
			this.player.onUnload();

		super.onUnload();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The timeout is removed before the control goes, so it cannot skip an item whose view is
		// already destroyed.
		ThreadEx.removeCallbacks(onWidgetTimeout);
		unloadControl();
	}

	/**
	 * Destroys the player and then the control and clears both fields, so getControl and
	 * loadPlayer start from scratch.
	 */
	private void unloadControl()
	{
		if (player != null)
		{
			player.onDestroy();
			player.terminate();
			player = null;
		}

		if (control != null)
		{
			control.onDestroy();
			control = null;
		}
	}
	
	/**
	 * Detaches the player from the page but keeps the control, unlike unloadControl.
	 */
	private void unloadPlayer()
	{
		if(player != null)
		{
			Log.d(TAG, "unloadPlayer : " + state.getKey());

			getControl().removeJavascriptInterface("pelnoroPlayer");
			player.terminate();
			player = null;
		}
	}
	
	private void unloadWebsite()
	{
		// Stop the current navigation.
		getControl().stop();
	}
	
	private void reloadPlayer()
	{
		unloadPlayer();
		loadPlayer();
	}
	
	/**
	 * True for links whose domain is vendor.example that either contain /gadgets/ or set the
	 * playerjs option, and for every PLOverlay.
	 */
	private boolean isPlayerJsInjected()
	{
		if (StringUtils.equalsIgnoreCase(HttpUtils.getDomain(object.getLink()), "vendor.example") && StringUtils.containsIgnoreCase(object.getLink(), "/gadgets/"))
			return true;

		if (StringUtils.equalsIgnoreCase(HttpUtils.getDomain(object.getLink()), "vendor.example") && object.getExperimentalOptions().getBool("playerjs"))
			return true;

		if (object instanceof PLOverlay)
            return true;

        return false;
	}

	/**
	 * Does nothing unless the address calls for the player script and a control exists; it never
	 * creates the control itself.
	 */
	protected void loadPlayer()
	{
		if(!isPlayerJsInjected())
			return;

		if(control == null)
			return;
		
		if (player == null)
		{
			Log.d(TAG, "Loading vendor player library");
			
			player = new PLPlayer(this, control);
			// The interface is registered before preload so the page can reach the pelnoroPlayer
			// object; onLoadFinished preloads again after each load.
			control.addJavascriptInterface(player, "pelnoroPlayer");

			player.preload();
		}
	}
	
	@Override
	public void reset()
	{
		if (player != null)
			player.reset();
	}

	@Override
	protected void onInflate(Context context)
	{
		// The views are looked up before reloadData because reloadTouch uses vwNoTouch and
		// getControl adds the control to vwContents.
		setContentView(R.layout.itemview_web);

		vwNoTouch = findViewById(R.id.vwNoTouch);
		vwContents = (ViewGroup)findViewById(R.id.vwContents);
		vwContentsContainer = (ViewGroup)findViewById(R.id.vwContentsContainer);

		reloadData();
	}

	/**
	 * Returns true only when the error was handled by moving a PLWebViewXWalk page to
	 * PLWebViewDefault; for other views it returns false.
	 */
	public boolean onReceivedSslError()
	{
		Log.d(TAG, "onReceivedSslError");
		
		// Is the web view a crosswalk web view?
		if (control instanceof PLWebViewXWalk)
		{
			Log.d(TAG, String.format("onReceivedSslError for %s", state.getKey()));

			// Only remember the host when the clock is past the build time.
			if(new Date().getTime() > BuildConfigEx.getBuildTime())
			{
				Log.d(TAG, "Saving to unsafe hosts db");
				
				// The host is saved as a comma-joined list in unsafeHosts.dat, so later
				// getWebViewClass calls route it to PLWebViewDefault.
				if(unsafeHosts != null)
				{
					unsafeHosts.add(URI.getHost(getAddress()));
					FileEx.writeStringAsync(PLStorage.getFile(PLStorageFolderConstants.DATA, "unsafeHosts.dat"), StringUtils.join(unsafeHosts , ","));
				}
			}

			// Replace the webview type.
			webViewClass = PLWebViewDefault.class;
			
			// Reload the page.
			unloadControl();
			// Clearing the debounce flag makes sure the reload below is not dropped as a repeat.
			isWebReloading = false;
            reloadWeb();

			return true;
		}

		return false;
	}

	@Override
	public void onLoadInit(PLWebView view, String address)
	{
		// Attaches the player as soon as navigation starts, so the page can find the interface
		// while it loads.
		loadPlayer();
	}

	public static boolean isIntegration(PLItemBase item)
	{
		try
		{
			if (item != null && item.type == PLItemTypeConstants.WEBSITE && isIntegration(item.getLink()))
				return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Compares the host exactly against the fixed list below; an empty host, or a failure to parse
	 * one, gives false.
	 */
	public static boolean isIntegration(String address)
	{
		String host = null;
		
		try
		{
			host = URI.getHost(address);

			if (!StringUtils.isEmpty(host))
			{
				switch (host)
				{
					case "content.vendor.example":
						return true;
					case "widgets.vendor.example":
						return true;
					case "kunder.vendor.example":
						return true;
					case "kunder1.vendor.example":
						return true;
					case "kunder3.vendor.example":
						return true;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	/**
	 * Accepts two address shapes; parse failures give false.
	 */
	public static boolean isGadget(String address)
	{
	    try
        {
            String host = URI.getHost(address);

            if(!StringEx.isEmpty(host))
            {
                // For example, host fileserver12.vendor.example with path /syncbeta/gadgets/x
                // matches this branch.
                if(host.matches("fileserver\\d+.vendor.example"))
                {
                    String path = URI.getPath(address);

                    if(!StringEx.isEmpty(path) && path.matches("/sync(alpha|beta|omega)/gadgets/.*"))
                        return true;
                }

                // The empty alternative also admits sync.vendor.example; for example,
                // /gadgets/clock on that host matches.
                if(host.matches("sync(|alpha|beta|omega).vendor.example"))
                {
                    String path = URI.getPath(address);

                    if(!StringEx.isEmpty(path) && path.matches("/gadgets/.*"))
                        return true;
                }
            }
        }
        catch(Exception e) {}

	    return false;
    }
	
	/**
	 * True when the host ends with .vendor.example and the full URL contains /webtests/.
	 */
	public static boolean isCiTest(String url)
	{
		try
		{
			String host = URI.getHost(url);

			if (StringUtils.endsWith(host, ".vendor.example"))
				if (StringUtils.contains(url, "/webtests/"))
					return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	public static boolean isFirebase(PLItemBase item)
	{
		try
		{
			if (item != null && item.type == PLItemTypeConstants.WEBSITE && isFirebase(item.getLink()))
				return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	/**
	 * Checks only the host suffix; getCacheDuration uses the result to give a one-hour default.
	 */
	public static boolean isFirebase(String address)
	{
		try
		{
			String host = URI.getHost(address);

			if (StringUtils.endsWith(host, "cloud.vendor.example"))
				return true;
			else if (StringUtils.endsWith(host, "connect.vendor.example"))
				return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Runs the steps after loading in a fixed order: player preload, mute script, desktop mode,
	 * viewport, autoscroll, then the delayed plscript and user script, and finally the load and
	 * success flags.
	 */
	@Override
	public void onLoadFinished(PLWebView view, String address)
	{
		Log.d(TAG, "onLoadFinished " + address);
		
		try
		{
			// The player is preloaded again on every finished load, since the new page needs the
			// bridge set up again.
			if (this.player != null)
				this.player.preload();

			if(shouldInjectMuteScript())
			{
				String script = AssetsEx.getString("webmuteinjection/webinject.txt");

				// Save log for debugging.
				Log.d(TAG, "onLoadFinished: injecting code to mute multimedia");
				
				getControl().evaluateJavascript(script, null);
			}

			// In this class shouldInjectDesktopModeScript always returns true, so desktop mode is
			// always switched on; subclasses can override the three checks.
			if(shouldInjectDesktopModeScript())
			{
				getControl().setDesktopMode(true);
			}
			else if(shouldInjectMobileDesktopModeScript())
			{
				getControl().setDesktopMode(false);
			}
				
			// If the viewport should be injected:
			if(shouldInjectMobileViewportAtRunTime(this.object))
			{
				Log.d(TAG, "Out width = mobile");
				getControl().evaluateJavascriptFromAsset("mobileMode.js");
			}
			else if(shouldInjectViewportAtRunTime(this.object))
			{
			    // Default to the width and height of the object.
                int viewportWidth = this.object.outWidth;
                int viewportHeight = this.object.outHeight;

			    // If the viewport option has been set:
			    if (this.object.getExperimentalOptions().containsKey("viewport"))
                    viewportWidth = this.object.getExperimentalOptions().getInt("viewport");

                // If the viewport height option has been set:
                if (this.object.getExperimentalOptions().containsKey("viewportHeight"))
                    viewportHeight = this.object.getExperimentalOptions().getInt("viewportHeight");

				// The viewport option overrides only the width and viewportHeight only the height,
				// with the item's out size as the default for each.
				Map<String,String> variables = new HashMap<String,String>();
                variables.put("pageWidth", String.valueOf(viewportWidth));
                variables.put("pageHeight", String.valueOf(viewportHeight));
				Log.d(TAG, "Out width = " + viewportWidth);
				
				getControl().evaluateJavascriptFromAsset("desktopMode.js", variables);
			}

			if(shouldInjectAutoscrollScript())
			{
				JSONObject options = this.getObject().getAutoscroller();
				Log.d(TAG, "Injecting auto scroller script : " + options.toString());
				evaluateAutoscrollScript(options);
			}

			// Both the plscript and the user script run 1000 ms after the load finishes.
			if(shouldInjectPlScript()) {
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        evaluatePlScript();
                    }
                }, 1000);
            }

			if(shouldInjectUserScript())
			{
				final String code = getUserScript();
				Log.d(TAG, "Injecting user script : " + code);

                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        getControl().evaluateJavascript(code, (String result) -> {
                        });
                    }
                }, 1000);
			}

			// The flags are set only after every injection has been started; a failure before this
			// line leaves isWebLoaded false.
			isWebLoaded = true;
			// A load counts as successful only if the control exists and reports no web error.
			isWebSuccess = control != null ? !control.isWebError: false;
			
			// Texture updates that came before the load finished could not render, so the render
			// is triggered here.
			if(isSurfaceTextureUpdated)
				onSurfaceTextureUpdated(null);
		}
		catch (Exception ex) {ex.printStackTrace();}
	}

    public boolean shouldInjectUserScript() {
        if (StringUtils.isEmpty(getUserScript()))
            return false;
        return true;
    }

    public boolean shouldInjectAutoscrollScript()
    {
        JSONObject options = getObject().getAutoscroller();

        if (options == null)
            return false;

        return true;
    }

    public boolean shouldInjectPlScript() {
        if (StringUtils.isEmpty(getPlScript()))
            return false;
        return true;
    }

    public String getUserScript()
    {
        return getObject().getExperimentalOptions().get("postscript");
    }

    public String getPlScript()
    {
        return getObject().getExperimentalOptions().get("plscript");
    }

    /**
     * Returns false only when the item is not a PLOverlay, is not mobileDisabled and has
     * mobileEnabled set; every other path, including an exception, returns true.
     */
    public boolean shouldInjectViewportAtRunTime(PLItemWeb item)
	{
		try
		{
            if(item instanceof PLOverlay)
                return true;

            // If the mobile option for the object has been disabled:
            if(item.mobileDisabled)
                return true;

			// Check experimental options.
			if(item.getExperimentalOptions().getBool("mobileEnabled"))
				return false;

			// The checks from here down all end in true.
			if (item.getExperimentalOptions().get("viewport") != null)
				return true;
			
			if(shouldInjectViewportAtRunTime(item.getLink()))
				return true;
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

    /**
     * True only when mobileEnabled is set and no viewport option exists; in onLoadFinished this
     * check comes before shouldInjectViewportAtRunTime.
     */
    public boolean shouldInjectMobileViewportAtRunTime(PLItemWeb item)
    {
        try
        {
            if (item.getExperimentalOptions().get("viewport") != null)
                return false;

            if(item.getExperimentalOptions().getBool("mobileEnabled"))
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True for links whose host ends with the fixed suffix below.
     */
    public boolean shouldInjectViewportAtRunTime(String link)
	{
		try
		{	
			if (StringUtils.endsWith(URI.getHost(link), "klipfolio.com"))
				return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
    
    /**
     * Like the two checks below, a hook that subclasses override; this class never injects the
     * mute script.
     */
    protected boolean shouldInjectMuteScript()
    {
    	return false;
    }

	protected boolean shouldInjectDesktopModeScript()
	{
		return true;
	}

	protected boolean shouldInjectMobileDesktopModeScript()
	{
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
		isSurfaceTextureUpdated = true;

		// Rendering waits for both a finished load and a frame, and happens at most once per load
		// because reloadWeb resets isRendered.
		if(isWebLoaded && !isRendered)
			onRender();
	}

	@Override
	protected void onFirstRender(boolean isTimeout)
	{
		// Only a first render reported by the timeout happens immediately. Others are deferred by
		// 50 ms on the UI thread.
		if(isTimeout)
			super.onFirstRender(isTimeout);
		else
			ThreadEx.runOnUIThread(() -> {PLItemViewWeb.super.onFirstRender(isTimeout);}, 50);
	}

	@Override
	public boolean isPendingReloadOnOnlineEvent()
	{
		if(control != null)
			return control.isPendingReloadOnOnlineEvent();

		return false;
	}

	@Override
	public void onOnline(boolean online)
	{
		Log.d(TAG, "onOnline(" + online + ")");

		// Reloads when the device comes back online, or on any online event while the control
		// still has a reload pending.
		if(control != null && (online || control.isPendingReloadOnOnlineEvent()))
			reloadWeb();
	}

	@Override
	public boolean isOpaque()
	{
		return true;
	}

	@Override
	public void onLoadStarted(PLWebView control, String url){}

    @Override
    public void onRequestFinished(WebRequest request, HttpResponse response) {
	}

	/**
	 * Assumes the control exists: it is stretched to fill the layout, given the default display
	 * size and reacquired before the layout is redone.
	 */
	@Override
	public void bringToSplash()
	{
		super.bringToSplash();

		control.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));

        control.setSize(DisplayEx.getDefaultDisplaySize());
        control.reacquire();

		control.getParent().requestLayout();
		control.forceLayout();

		forceLayout();
	}

	/**
	 * Bridge for plscript: the page calls onStep after each step, which removes the first pending
	 * line.
	 */
	private class JsObject {
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void onStep() {
			// Removing from the front lets a later evaluatePlScript call resume with only the
			// lines not yet done.
			pendingPlscript.remove(0);
		}
	}

	/**
	 * Null until the first evaluatePlScript call; an empty list afterwards means every step has
	 * run.
	 */
	private List<String> pendingPlscript = null;
	/**
	 * Turns each plscript line into a call on a PLScript instance and runs the lines wrapped in
	 * one function, together with the plscript.js asset.
	 */
	private void evaluatePlScript() {

		getControl().addJavascriptInterface(new JsObject() , "PLInterface");

		List<String> codes = ListsEx.of("var plcode = new PLScript();");

		// The first call splits the plscript option on newlines; later calls reuse the remaining
		// lines and return at once when none are left.
		if(pendingPlscript == null)
			pendingPlscript = ListsEx.of(StringUtils.split(getPlScript(), "\n"));
		else if(pendingPlscript.isEmpty())
			return;

		Log.d(TAG, "Injecting user plscript : " + pendingPlscript.toString());

		for(int i = 0; i < pendingPlscript.size(); i++){
			String userCode = pendingPlscript.get(i);
			userCode = userCode.trim();
			int x = userCode.indexOf('(');
			// Lines without an opening parenthesis are dropped.
			if(x != -1)
			{
				String function = userCode.substring(0, x);
				// Only the name before the parenthesis is lowercased and prefixed; for example,
				// "Click(10, 20)" becomes "plcode.click(10, 20)".
				String code = String.format(Locale.ENGLISH, "plcode.%s", function.toLowerCase()) + userCode.substring(function.length());
				codes.add(code);
			}

		}

		codes.add("plcode.run();");
		// plscript.js comes first so PLScript is defined before "var plcode = new PLScript();" and
		// the generated calls, with plcode.run() last.
		final String code = String.join("\n", "(function() {\n", AssetsEx.getString("plscript.js"), StringUtils.join(codes, "\n"), "})();");
		getControl().evaluateJavascript(code, (String result) -> {});

	}

    /**
     * The options are spliced in by replacing the exact text "var opts = {}" in the asset; if that
     * text is missing, the script runs without the options.
     */
    public void evaluateAutoscrollScript(JSONObject autoscrollerOptions)
    {
    	// Load the autoscroller script.
        String autoscriptScript = AssetsEx.getString("autoscroller.js");

        // Replace the empty options JavaScript object with the real options.
        autoscriptScript = autoscriptScript.replace("var opts = {}", "var opts = " + autoscrollerOptions.toString());

        // Wrap the script in an anonymous function.
        autoscriptScript = String.format(Locale.ENGLISH, "(function() {\n\n%s\n})();", autoscriptScript);

        // Evaluate the autoscroller script.
        getControl().evaluateJavascript(autoscriptScript, (String result) -> { });
    }

    /**
     * Errors are suppressed only for views running in the background.
     */
    protected boolean isErrorSuppressed()
	{
		if (isBackground)
			return true;
		
		return false;
	}

	/**
	 * Media may autoplay only when the item sets autoplay; with no item it is never allowed.
	 */
	protected boolean isMediaPlaybackAllowed()
	{
		if(object == null)
			return false;

		return object.getExperimentalOptions().getBool("autoplay");
	}

	protected boolean isDesktopMode(){return false;}

	/**
	 * Wraps the code in a function that runs at once, so its variables stay out of the page's
	 * global scope.
	 */
	public void evalJsCode(String code)
	{
		code = String.format(Locale.ENGLISH, "(function() {\n\n%s\n})();", code);
		getControl().evaluateJavascript(code, null);
	}

	@Override
	public void onReload()
	{
		reload(true);
	}

	/**
	 * Cached after the first hasTransition call; null means it has not been worked out yet.
	 */
	private Boolean hasTransition = null;
	/**
	 * If the item check throws, the result is stored as false and not tried again.
	 */
	public boolean hasTransition()
	{
		if(hasTransition == null)
		{
			try
			{
				hasTransition = object.isTransitionAvailable();
			}
			catch(Exception e)
			{
				hasTransition = false;
			}
		}

		return hasTransition;
	}

	@Override
	public boolean hasOverlappingRendering()
	{
		return hasTransition();
	}

	private double getDefaultLineHeight()
	{
        return 1.14;
	}

	protected boolean canReload() 
	{
		return true;
	}

	protected boolean isBypassingCache(PLItemHtml object)
	{
		return false;
	}

	@Override
	public void onResolved(PLWebView view, String address, String resolvedUrl){}
}
