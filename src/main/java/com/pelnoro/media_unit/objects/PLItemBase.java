/*
 * Models one playable playlist item, such as a sound, image, movie, web page or note, built from a
 * server JSON object. createFromJSON picks a subclass from the item's type code and invokes its
 * JSONObjectEx constructor, which calls onDataJSON. onDataJSON reads the plain fields first, then
 * lets experimental options override them, and finally derives schedules via reloadSchedules.
 * Playback code then reads the result through getDuration, the schedule and usability checks,
 * getTransition, getKey for identity, and getSourceUrl for downloads. Validity depends on the
 * files returned by getRequiredFiles. Per-item offline content and offline storage are kept in
 * memory and mirrored to JSON files.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PLScaleModeConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.LedUnit;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.TimeZoneUtils;
import com.pelnoro.media_unit.utils.importers.PLImporterQuicknotePreview;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoMetadata;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateComponentsRange;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DateRange;
import com.pelnoro.shared.objects.EqualComparator;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.TimeRangeComponents;
import com.pelnoro.shared.objects.URI;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base playlist item that holds all fields parsed from JSON; subclasses chosen by getClassForType
 * add type-specific behaviour, and the parent weak reference links the item to its PLLayer.
 */
public class PLItemBase
{
	private static final String TAG = "PLItemBase";

	/**
	 * Shared placeholder instance; the null JSON makes onDataJSON return at once, so every field
	 * keeps its Java default.
	 */
	public final static PLItemBase			    EMPTY = new PLItemBase((JSONObjectEx) null);
	/**
	 * Orders items by ascending priority, so Collections.max with it yields the highest-priority
	 * item.
	 */
	private static final Comparator<PLItemBase>	comparatorByPriority = (a, b) -> Integer.compare(a.priority, b.priority);
	/**
	 * Equality by numeric id plus scale mode only; unlike equals(Object), it ignores objectID and
	 * fileID.
	 */
	public final static EqualComparator<PLItemBase> equals = (a, b) -> LongEx.equals(a.id, b.id) && PLScaleModeConstants.equals(a.scaleMode, b.scaleMode);

	/**
	 * Selects items by the server's active flag alone, even if validate() has marked them invalid.
	 */
	public static Predicate<PLItemBase> filterOnlyActive = pl -> pl.active;
	/**
	 * Requires valid as well, which holds whatever the last validate() call stored; onDataJSON
	 * resets it to true.
	 */
	public static Predicate<PLItemBase> filterActive = pl -> pl.active && pl.valid;
	/**
	 * The "3" variants also drop items whose experimental options flag them as background.
	 */
	public static Predicate<PLItemBase> filterActive3 = pl -> pl.active && pl.valid && !pl.getExperimentalOptions().getBool("background");
	/**
	 * Evaluates the schedule against the current clock on every test, so the same item can pass or
	 * fail between calls.
	 */
	public static Predicate<PLItemBase> filterActiveSchedule = pl -> pl.active && pl.valid && pl.isScheduledNow();
	public static Predicate<PLItemBase> filterActiveSchedule3 = pl -> pl.active && pl.valid && pl.isScheduledNow() && !pl.getExperimentalOptions().getBool("background");
	/**
	 * Method-reference forms of the schedule checks, with no active or valid test.
	 */
	public static Predicate<PLItemBase> filterSchedule = PLItemBase::isScheduledNow;
	public static Predicate<PLItemBase> filterSchedule3 = PLItemBase::isScheduledNow3;

	/**
	 * Cached resource value; 0 means not loaded yet, see getWidgetAdaptiveLengthTimeout.
	 */
	private static int	 _widgetAdaptiveLengthTimeout                      = 0;
	/**
	 * Lazily built parsers shared by all instances; importDateFormat parses in UTC and
	 * importDateFormatFromDB in a separate zone.
	 */
	private static		 DateFormat importDateFormat                       = null;
	private static		 DateFormat importDateFormatFromDB                 = null;


	public Collection<PLAdditionalFile>     assetFiles;
	public boolean                          cacheOfflineDisabled;
	public int                              cacheTime;
	public List<PLChild>                    children;
	public int                              cornerRadius;
	public CropInfo						    crop;
	public boolean                          download;
	public long					            duration;
	/**
	 * May be null before parsing; read it through getExperimentalOptions(), which substitutes an
	 * empty set.
	 */
	public ExperimentalOptions				experimentalOptions;
	/**
	 * Type code used by getTypeForJSON when the primary type code is not known.
	 */
	private PLItemTypeConstants			    fallbackType;
	public String                           fileID;
	public FileServers						fileServers;
	public int                              fileType;
	/**
	 * Maps file-server parameter roles to query-parameter names; getSourceUrl reads it whenever
	 * useFileServer is true.
	 */
	public Map<FileServer.FileServerParamConstants, String> fileserverParameters;
	public ImageView.ScaleType			    scaleType;
	public int                              height;
	public int                              id;
	public int                              inputItemTypeID;
	/**
	 * The raw JSON this item was built from; clone() reparses it to make a fresh copy.
	 */
	public JSONObjectEx					    json;
	public int                              layerHeight;
	public int                              layerWidth;
	public boolean                          legacy;
	/**
	 * A value of -1 marks adaptive length, see isAdaptiveLength and getDuration.
	 */
	protected long                          length; //in seconds
	/**
	 * Parsed from the "sharedvoice" experimental option after a trailing percent sign is stripped.
	 */
	protected long 							sharedVoiceLength;
	protected String                        link;
	public String                           name;
	public LedUnit.LedUnitAnimation		    ledNewPlaylistUpdate;

	/**
	 * Initialized here, unlike assetFiles, so it is never null after construction.
	 */
	public Collection<PLAdditionalFile>		additionalFiles = new ArrayList<>();

	public PLItemOfflineContent				offlineContent;
	public String							offlineStorage;
	public String                           objectID;
	public PLTransition					    transition; //to the next view
	public PLItemTypeConstants              originalType;
	public int                              outHeight;
	public int                              outWidth;
	public int                              outX;
	public int                              outY;
	public int                              pages;
	public boolean                          hidden;
	public boolean                          overlay;
	/**
	 * Weak link to the owning layer; methods such as isChildUsed, isBackground and getCompanyID
	 * dereference it, so it must be set and alive.
	 */
	public WeakReference<PLLayer>		    parent;
	public int							    priority;
	public Media 							media;
	public Date                             publishDate;
	/**
	 * Parsed with a default of 0 when the key is missing.
	 */
	public int                              newPlaylistMaxLength;
	public ResizeInfo					    resize;
	public PLSchedules					    schedules;
	public PLScaleModeConstants			    scaleMode;
	public int                              servers;
	/**
	 * Comma-joined summary of volume, length, adaptive flag and scale mode; e.g. 1.0, 30, false,
	 * null gives "1.0,30,false,null".
	 */
	public String                           settings;
	/**
	 * The server sends kilobytes; onDataJSON multiplies by 1024.
	 */
	public long                             size; //in bytes
	public boolean                          sound;
	public boolean                          splash;
	public Media	 						splashMedia;
	public String							splashBackgroundColor;
	public int								splashDelay;
	public int								splashInterval;
	public boolean                          splashOnly;
	public TimeRangeComponents				splashTimeRange;
	public PLScaleModeConstants				splashScaleMode;
	public PLItemTypeConstants		        type;
	public boolean                          active;
	public boolean                          adaptiveLength;
	public boolean                          useFileServer;
	public boolean                          valid;
	public int                              viewHeight;
	public int                              viewWidth;
	public float				            volumeLevel;
	public int                              widgetTemplateID;
	public int                              width;
	/**
	 * 10 * 1024 * 1024 = 10485760; storage is compared in characters and content by
	 * PLItemOfflineContent.getSize.
	 */
	private final int						MAX_OFFLINE_STORAGE_SIZE = 10 * 1024 * 1024;
	private final int						MAX_OFFLINE_CONTENT_SIZE = 10 * 1024 * 1024;

	public PLItemBase()
	{}

	/**
	 * Used reflectively by createFromJSON and clone, so subclasses need a public constructor with
	 * this exact signature.
	 */
	public PLItemBase(JSONObjectEx data)
	{
		onDataJSON(data);
	}

	/**
	 * Recomputes every issue on each call, including file-existence checks on disk.
	 */
	public boolean isValid()
	{
		return ListsEx.isEmpty(getIssues());
	}

	/**
	 * Collects human-readable reasons the item cannot play; an empty list means valid, and any
	 * exception is turned into an issue so the item counts as invalid.
	 */
	public List<String> getIssues()
	{
		List<String> result = new ArrayList<>();

		try
		{
			// Items listed in the PLDisabler singleton by id are reported regardless of their
			// files.
			if (PLDisabler.getInstance().contains(id))
			{
				result.add("Item has been manually disabled");
			}

			// exists() stops at the first missing file; the loop below is reached only in that
			// case and lists each missing file separately.
			if (exists() == false)
			{
				Set<File> files = getRequiredFiles();

				if (SetEx.isEmpty(files) == false)
				{
					for (File file : files)
					{
						if (file.exists() == false)
						{
							result.add(String.format(Locale.ENGLISH, "Required file does not exist (%s)", PLStorage.exportedPath(file.getAbsolutePath())));
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Failures become an issue instead of propagating, so isValid returns false rather
			// than throwing.
			result.add(String.format(Locale.ENGLISH, "Unknown error (%s)", ex.getMessage()));
		}

		return result;
	}

	/**
	 * Path is the files folder joined with objectID; a null objectID gives a file literally named
	 * "null".
	 */
	public File getBaseFile()
	{
		File folder = PLStorage.getFolderForFiles();
		String path = String.format(Locale.ENGLISH, "%s/%s", folder.getAbsolutePath(), objectID);

		return new File(path);
	}

	public File getRequiredBaseFile()
	{
		return getBaseFile();
	}

	/**
	 * Reads the adaptive widget timeout resource once and caches it; because 0 is the not-loaded
	 * marker, a resource value of 0 would be reread on every call.
	 */
	private static int getWidgetAdaptiveLengthTimeout()
	{
		if (_widgetAdaptiveLengthTimeout == 0)
		{
			Context app = ApplicationEx.getInstance().getApplicationContext();
			_widgetAdaptiveLengthTimeout = app.getResources().getInteger(R.integer.WidgetAdaptiveLengthTimeout);
		}

		return _widgetAdaptiveLengthTimeout;
	}

	/**
	 * Prefers an explicit duration, then the adaptive timeout for length -1, then length or the
	 * summed child lengths times 1000; e.g. length 0 with children of 5 and 10 gives 15000.
	 */
	public long getDuration()
	{
		// Probes video metadata only while duration is still 0, and stores a positive result in
		// the field so later calls skip the probe.
		if ((duration == 0) && PLImporterVideoMetadata.isItemSupported(this))
		{
			int duration_ = PLImporterVideoMetadata.getDuration(this);

			if (duration_ > 0)
			{
				duration = duration_;
			}
		}

		// An explicit duration is returned as is, without the seconds-to-milliseconds scaling
		// applied below.
		if (duration > 0)
		{
			return (int) duration;
		}
		else if (length == -1)
		{
			return getWidgetAdaptiveLengthTimeout();
		}
		else
		{
			// Uses length when positive; otherwise sums the children, and with neither the result
			// stays 0.
			long result = 0;

			if (length > 0)
			{
				result = length;
			}
			else if (ListsEx.isEmpty(children) == false)
			{
				for (PLChild child : children)
				{
					result += child.length;
				}
			}

			// length and child lengths are in seconds, so length 30 becomes 30000.
			result *= 1000;

			return result;
		}
	}


	/**
	 * Resolves the item type, falling back to the "fallbackType" code when the primary code has no
	 * constant; returns null when the JSON lacks the keys.
	 */
	private static PLItemTypeConstants getTypeForJSON(JSONObjectEx data)
	{
		try
		{
			PLItemTypeConstants type = PLItemTypeConstants.get(data.getInt("type"));

			if (type == null)
			{
				// Only consulted when the primary code is unknown to PLItemTypeConstants.
				type = PLItemTypeConstants.get(data.getInt("fallbackType"));
			}

			return type;
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}


	/**
	 * Factory entry point: resolves the type, maps it to a subclass and invokes that subclass's
	 * JSONObjectEx constructor; any failure is printed and yields null.
	 */
	public static PLItemBase createFromJSON(JSONObjectEx data)
	{
		//use factory to create instance
		try
		{
			PLItemTypeConstants type = getTypeForJSON(data);

			if (type != null)
			{
				Class<? extends PLItemBase> cls = getClassForType(type, data);

				if (cls != null)
				{
					// getConstructor finds only public constructors, so a subclass without a
					// public (JSONObjectEx) constructor makes this throw and the factory return
					// null.
					Constructor<? extends PLItemBase> constructor = cls.getConstructor(new Class[] {JSONObjectEx.class});
					PLItemBase result = constructor.newInstance(data);

					return result;
				}
			}
		}
		catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}


	/**
	 * Maps each supported type to its item class; several types share one class, for example PDF
	 * and OFFICE both render as PLItemImages, and any unlisted type returns null.
	 */
	public static Class<? extends PLItemBase> getClassForType(PLItemTypeConstants type, JSONObjectEx data)
	{
		switch (type)
		{
			case SOUND:
				return PLItemSound.class;
			case IMAGE:
				return PLItemImage.class;
			case PDF:
			case OFFICE: //MS Word, Impress, Excel
				return PLItemImages.class;
			case MOVIE:
				return PLItemMovie.class;
			case RTSP:
			case HLS:
				return PLItemMovieStream.class;
			case HTML:
				return PLItemHtml.class;
			case YOUTUBE:
			case WEBSITE:
			case QUICKNOTE:
			case NOTICES:
			case BOOKING_ROOM:
			case BOOKING_VISITS:
			case QUICKSTAT:
			case DELIVERYFLOW:
				return PLItemWeb.class;
			case IPPAPP:
				return PLItemQuickNote.class;
		}

		return null;
	}


	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" as UTC; empty or unparsable input yields null.
	 */
	private Date importDate(String value)
	{
		if (StringUtils.isEmpty(value))
		{
			return null;
		}
		else
		{
			if (importDateFormat == null)
			{
				importDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				importDateFormat.setTimeZone(TimeZoneUtils.UTC);
			}

			try
			{
				return importDateFormat.parse(value);
			}
			catch (ParseException ex)
			{
				//invalid date return null
			}

			return null;
		}
	}


	/**
	 * Same pattern as importDate but interpreted in TimeZoneUtils.STOCKHOLM; used for publishDate.
	 */
	private Date importDateFromDB(String value)
	{
		if (StringUtils.isEmpty(value))
		{
			return null;
		}
		else
		{
			if (importDateFormatFromDB == null)
			{
				importDateFormatFromDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				// Zone is fixed on first use, and because the formatter is static every later
				// parse shares it.
				importDateFormatFromDB.setTimeZone(TimeZoneUtils.STOCKHOLM);
			}

			try
			{
				return importDateFormatFromDB.parse(value);
			}
			catch (ParseException ex)
			{
				//invalid date return null
			}

			return null;
		}
	}


	/**
	 * Fills the fields from server JSON in a fixed order: plain keys first, then the transition,
	 * then experimental-option overrides, then type-specific adjustments, and finally schedules.
	 * Later steps deliberately overwrite earlier ones, so moving a block changes which source
	 * wins. A null argument leaves the object untouched.
	 */
	public void onDataJSON(JSONObjectEx data)
	{
		if (data == null)
		{
			return;
		}

		// Kept so clone() can rebuild the item from the same JSON.
		json = data;

		try
		{
			// Reset before parsing; validate() later replaces it with the real result.
			valid = true;

			splash = data.getBoolean("splash", false);
			resize = ResizeInfo.createFromJSON(data.getJSONObject("resize"));
			crop = CropInfo.createFromJSON(data.getJSONObject("crop"));
			experimentalOptions = ExperimentalOptions.parse(data);
			// Falls back to the current type code when no original type is given.
			originalType = PLItemTypeConstants.get(data.getInt("originalType", data.getInt("type")));

			// Only changes the flag when the key is present, so an absent key keeps the previous
			// value.
			if (data.has("cacheOffline"))
			{
				cacheOfflineDisabled = !data.getBoolean("cacheOffline");
			}

			inputItemTypeID = data.getInt("inputItemTypeID");
			// For example 512 kB becomes 524288 bytes.
			size = data.getLong("size") * 1024; //size is given in kB, stored in B
			active = data.getBoolean("active");
			download = data.getBoolean("download");
			fallbackType = PLItemTypeConstants.get(data.getInt("fallbackType"));
			fileType = data.getInt("filetype", 0);
			height = data.getInt("height", 0);
			hidden = data.getBoolean("hidden");
			id = data.getInt("id");
			length = data.getLong("length", 0);
			duration = data.getLong("duration", 0);
			adaptiveLength = data.getBoolean("adaptiveLength");
			link = data.getString("link");
			name = data.getString("name");
			priority = data.getInt("priority");
			servers = data.getInt("servers");
			type = PLItemTypeConstants.get(data.getInt("type"));
			useFileServer = data.getBoolean("useFileserver");
			width = data.getInt("width", 0);
			objectID = data.getString("objectID");
			fileID = data.getString("fileID");
			pages = data.getInt("pages", 0);
			legacy = data.getBoolean("legacy");
			cacheTime = data.getInt("cacheTime", 0);

			// stretch=false leaves scaleType unchanged rather than resetting it.
			if (data.has("stretch"))
			{
				boolean stretch = data.getBoolean("stretch");

				if (stretch)
				{
					scaleType = ImageView.ScaleType.CENTER_CROP;
				}
			}

			cornerRadius = data.getInt("cornerRadius", 0);
			volumeLevel = data.getFloat("volumeLevel", 1.0f);
			widgetTemplateID = data.getInt("widgetTemplateID");
			publishDate = importDateFromDB(data.getString("publishDate"));
			// Defaults to the current value, so reparsing JSON without these keys keeps earlier
			// output geometry.
			outWidth = data.getInt("outWidth", outWidth);
			outHeight = data.getInt("outHeight", outHeight);
			outX = data.getInt("outX", outX);
			outY = data.getInt("outY", outY);
			newPlaylistMaxLength = data.getInt("newPlaylistMaxLength", 0);

			if (data.has("media"))
			{
				media = new Media(data.getJSONObject("media"));
			}

			if (data.has("splashMedia"))
			{
				splashMedia = new Media(data.getJSONObject("splashMedia"));
			}

			// Transition parsing failures are swallowed so a malformed transition cannot abort the
			// rest of the item's parsing.
			try
			{
				if (data.has("transition"))
				{
					// A string value is treated as a request for the default transition kind and
					// duration from resources; an object is parsed in full.
					if (data.isString("transition"))
					{
						String kindAsString    = ResourcesEx.getString(R.string.TransitionDefaultKind);
						int    durationDefault = ResourcesEx.getInteger(R.integer.TransitionDefaultDuration);

						transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(kindAsString), durationDefault);
					}
					else
					{
						transition = new PLTransition(data.getJSONObject("transition"));
					}
				}

			}
			catch (Exception ex)
			{
			}

			// Any "transitionKind" key replaces a transition parsed just above with the resource
			// defaults.
			if (data.has("transitionKind"))
			{
				String kindAsString    = ResourcesEx.getString(R.string.TransitionDefaultKind);
				int    durationDefault = ResourcesEx.getInteger(R.integer.TransitionDefaultDuration);

				transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(kindAsString), durationDefault);
			}

			// Overwrites type with the fallback-aware result, which can differ from the direct
			// lookup a few lines above.
			type = getTypeForJSON(data);

			// Experimental options take precedence over the plain JSON values read above.
			if (MapEx.isEmpty(experimentalOptions) == false)
			{
				if (experimentalOptions.containsKey("splash"))
				{
					splash = experimentalOptions.getBool("splash");
				}

				if (experimentalOptions.containsKey("splashOnly"))
				{
					splashOnly = experimentalOptions.getBool("splashOnly");
				}

				if (experimentalOptions.containsKey("splashInterval"))
				{
					splashInterval = experimentalOptions.getInt("splashInterval");
				}

				if (experimentalOptions.containsKey("splashDelay"))
				{
					splashDelay = experimentalOptions.getInt("splashDelay");
				}

				if (experimentalOptions.containsKey("splashScaleMode"))
				{
					splashScaleMode = PLScaleModeConstants.get(experimentalOptions.get("splashScaleMode"));
				}

				if (experimentalOptions.containsKey("splashBackgroundColor"))
				{
					splashBackgroundColor = experimentalOptions.get("splashBackgroundColor");
				}

				if (experimentalOptions.containsKey("splashTimeRange"))
				{
					splashTimeRange = TimeRangeComponents.createFromString(experimentalOptions.get("splashTimeRange"));
				}

				// For example "50%" is trimmed to "50" and stored as 50.
				if (experimentalOptions.containsKey("sharedvoice"))
				{
					String s = experimentalOptions.get("sharedvoice");
					s = StringEx.trimSuffix(s, "%");

					sharedVoiceLength = IntegerEx.valueOf(s);
				}

				if (experimentalOptions.containsKey("cornerRadius"))
				{
					cornerRadius = experimentalOptions.getInt("cornerRadius");
				}

				// Needs both keys; with only one present, the earlier transition stays.
				if (experimentalOptions.containsKey("transitionKind") && experimentalOptions.containsKey("transitionDuration"))
				{
					transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(experimentalOptions.get("transitionKind")), experimentalOptions.getInt("transitionDuration"));
				}

				// Presence alone enables overlay; the option's value is not read.
				if (experimentalOptions.containsKey("overlay"))
				{
					overlay = true;
				}

				if (experimentalOptions.containsKey("scaleMode"))
				{
					try
					{
						scaleMode = PLScaleModeConstants.get(experimentalOptions.get("scaleMode"));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				// Comes before the "offline" check, so when both keys are present offline caching
				// ends up enabled.
				if (experimentalOptions.containsKey("offlineCache"))
				{
					cacheOfflineDisabled = !experimentalOptions.getBool("offlineCache");
				}

				if (experimentalOptions.containsKey("offline"))
				{
					cacheOfflineDisabled = false;
				}
			}

			// Streaming and YouTube items are never downloaded, and the file name stands in for a
			// missing link.
			switch (type)
			{
				case HLS:
				case YOUTUBE:
					download = false;

					//fall back to the file name when no link is given for hls/youtube types
					if (StringUtils.isEmpty(link))
					{
						link = data.getString("fileName");
					}

					break;
			}

			// Built last so it reflects values after experimental overrides such as scaleMode.
			settings = volumeLevel + "," + length + "," + adaptiveLength + "," + scaleMode;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Runs outside the try block, so schedules are derived even when parsing threw part way
		// through.
		reloadSchedules();
	}

	/**
	 * True when the view class that renders this item declares a "reload" method, looked up by
	 * reflection.
	 */
	public boolean isReloadSupported()
	{
		Class<? extends PLItemViewBase> clazz  = PLItemViewBase.getClassForObject(this);
		Method                          method = ClassEx.getMethod(clazz, "reload");

		return method != null;
	}

	/**
	 * Looks up "isReloadNoop" on the view class and invokes it reflectively; returns false when
	 * the method is absent or invocation fails.
	 */
	public boolean isReloadNoop()
	{
		Class<? extends PLItemViewBase> clazz = PLItemViewBase.getClassForObject(this);
		Method method = ClassEx.getMethod(clazz, "isReloadNoop");

		if (method != null)
		{
			try
			{
				return (boolean) method.invoke(this);
			}
			catch (IllegalAccessException | InvocationTargetException ex)
			{
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * An item without schedules counts as always scheduled.
	 */
	public boolean isScheduledNow()
	{
		return isScheduledAt(DateComponents.now());
	}

	/**
	 * Background items are never reported as scheduled by this variant.
	 */
	public boolean isScheduledNow3()
	{
		if (getExperimentalOptions().getBool("background"))
		{
			return false;
		}

		return isScheduledAt(DateComponents.now());
	}


	/**
	 * Null schedules means no restriction, so the date always matches.
	 */
	public boolean isScheduledAt(Date date)
	{
		if (schedules == null)
		{
			return true;
		}

		return schedules.contains(date);
	}


	public boolean isScheduledAt(DateComponents dc)
	{
		if (schedules == null)
		{
			return true;
		}

		return schedules.contains(dc);
	}


	/**
	 * Equality is by getKey(), so two items with the same id, objectID, fileID and scale mode are
	 * equal even if other fields differ.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof PLItemBase == false)
		{
			return false;
		}

		return PLItemBase.equals(this, (PLItemBase) other);
	}


	/**
	 * Null-safe: two nulls are equal, and exactly one null is not.
	 */
	public static boolean equals(PLItemBase a, PLItemBase b)
	{
		if ((a == null) != (b == null))
		{
			return false;
		}

		if (a ==b)
		{
			return true;
		}

		String key_a = a.getKey();
		String key_b = b.getKey();

		return StringUtils.equals(key_a, key_b);
	}


	/**
	 * Stores the result in valid, which the filterActive predicates read, so call this after files
	 * change.
	 */
	public boolean validate()
	{
		valid = isValid();

		return valid;
	}


	/**
	 * True when every file in getRequiredFiles exists; an empty set counts as existing.
	 */
	public boolean exists()
	{
		Set<File> files = getRequiredFiles();

		if (SetEx.isEmpty(files) == false)
		{
			for (File file : files)
			{
				if (file.exists())
				{
					//ok
				}
				else
				{
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * Union of the metadata and media download targets, converted to File objects; the set removes
	 * duplicates.
	 */
	public Set<File> getRequiredFiles()
	{
		Set<File> result = new HashSet<>();

		Set<TargetFile> meta = MediaDownloaderMeta.getAllTargets(this);
		Set<File> meta_files = SetEx.transform(meta, TargetFile::getFile);

		SetEx.addAll(result, meta_files);

		Set<TargetFile> files = MediaDownloaderFile.getAllTargets(this);
		Set<File> files_files = SetEx.transform(files, TargetFile::getFile);

		SetEx.addAll(result, files_files);

		return result;
	}


	/**
	 * A null item falls back to the empty-render interval resource.
	 */
	public static long getDuration(PLItemBase item)
	{
		return item != null ?
			   item.getDuration() :
			   ApplicationEx.getInstance().getResources().getInteger(R.integer.RenderEmptyInterval);
	}


	/**
	 * True only for website items whose link starts with the fixed widget URL prefix.
	 */
	public boolean isWidget()
	{
		if (type == PLItemTypeConstants.WEBSITE && link != null && link.startsWith("https://content.vendor.example//widgets/?widgetID"))
		{
			return true;
		}

		return false;
	}


	/**
	 * Serializes only a subset of fields; type must be non-null because its code is always
	 * written, and optional fields are omitted when empty or zero.
	 */
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();

		try
		{
			result.put("length", length);
			result.put("type", type.getCode());

			if (inputItemTypeID != 0)
			{
				result.put("inputItemTypeID", inputItemTypeID);
			}

			if (StringUtils.isEmpty(name) == false)
			{
				result.put("name", name);
			}

			if (StringUtils.isEmpty(link) == false)
			{
				result.put("link", link);
			}

			if (publishDate != null)
			{
				String s = DateEx.convertToUTCString(publishDate);
				result.put("publishDate", s);
			}

			result.put("adaptiveLength", adaptiveLength);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Either the explicit flag or the -1 length marker makes an item adaptive.
	 */
	public boolean isAdaptiveLength()
	{
		return (adaptiveLength || (length == -1));
	}


	/**
	 * Checks the open range from now onward, so any schedule reaching into the future qualifies.
	 */
	public boolean isUsable()
	{
		Date       start = new Date();
		DateRange  range = new DateRange(start, null);

		return isUsable(range);
	}


	/**
	 * Requires active plus schedules containing the range; missing schedules means always usable.
	 */
	public boolean isUsable(DateRange range)
	{
		if (active && ((schedules == null) || schedules.contains(range)))
		{
			return true;
		}

		return false;
	}


	public boolean isUsable(DateComponentsRange range)
	{
		if (active && ((schedules == null) || schedules.contains(range)))
		{
			return true;
		}

		return false;
	}


	/**
	 * Decides whether a movie plays in a separate child process: not in debug builds, only with
	 * the feature flag and child-process support, never for background items, and only when the
	 * frame holds at most one view. Any exception, such as a broken parent chain, yields false.
	 */
	public static boolean isChildUsed(PLItemBase item)
	{
		if (BuildConfigEx.isDebug())
		{
			return false;
		}

		try
		{
			boolean isVideoOutOfProcessEnabled = BuildConfigEx.isDebug() || ResourcesEx.getBoolean(R.bool.FeatureVideoOutOfProcess);

			if (isVideoOutOfProcessEnabled == false)
			{
				return false;
			}

			if (PLItemViewBase.ChildProcess.isSupported() == false)
			{
				return false;
			}

			if (item.type != PLItemTypeConstants.MOVIE)
			{
				return false;
			}

			if (isBackground(item))
			{
				return false;
			}

			// Walks item to layer to view to frame through weak references; a cleared reference
			// throws and is caught below.
			PLLayer layer     = item.parent.get();
			PLView  view      = layer.parent.get();
			PLFrame frame     = view.parent.get();
			int     numViews  = ListsEx.size(frame.views);

			// For example a frame with two views returns false even for a foreground movie.
			if (numViews > 1)
			{
				return false;
			}

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}


	/**
	 * Returns 0 when no transition applies.
	 */
	public static int getTransitionDuration(PLItemBase item)
	{
		PLTransition transition = PLItemBase.getTransition(item);

		if (transition != null)
		{
			return transition.duration;
		}

		return 0;
	}


	public boolean isTransitionAvailable()
	{
		PLTransition transition = PLItemBase.getTransition(this);

		return transition != null;
	}


	/**
	 * Suppresses the transition when two consecutive items share a key and both are quicknote
	 * previews; otherwise uses the previous item's transition.
	 */
	public static PLTransition getTransition(PLItemBase previousItem, PLItemBase currentItem)
	{
		//no transition between two quicknote previews of the same item
		if (previousItem != null && currentItem != null && StringUtils.equals(previousItem.getKey(), currentItem.getKey()))
		{
			boolean template1 = PLImporterQuicknotePreview.isItemSupported(previousItem);
			boolean template2 = PLImporterQuicknotePreview.isItemSupported(currentItem);

			if (template1 && template2)
			{
				return null;
			}
		}

		return PLItemBase.getTransition(previousItem);
	}


	/**
	 * Returns the item's own transition, otherwise its parent layer's, and null when the feature
	 * is off, the item is null, or the resolved kind is NONE.
	 */
	public static PLTransition getTransition(PLItemBase item)
	{
		boolean featureTransitions = ApplicationEx.getInstance().getResources().getBoolean(R.bool.FeatureTransitions);

		if (featureTransitions == false)
		{
			return null;
		}

		if (item == null)
		{
			return null;
		}

		PLTransition transition = item.transition;

		if (transition == null)
		{
			// A missing or cleared parent simply means no inherited transition.
			if ((item.parent == null) || (item.parent.get() == null))
			{
				transition = null;
			}
			else
			{
				transition = item.parent.get().transition;
			}
		}

		// NONE is normalized to null so callers only need a null check.
		if ((transition != null) && (transition.kind == PLTransition.PLTransitionKindConstants.NONE))
		{
			transition = null;
		}

		return transition;
	}


	/**
	 * Delegates to the parent layer; a null item is never background, but item.parent must be
	 * non-null.
	 */
	public static boolean isBackground(PLItemBase item)
	{
		if (item == null)
		{
			return false;
		}

		return PLLayer.isBackground(item.parent.get());
	}


	public static List<PLItemBase> getPriorityItems(List<PLItemBase> items, int priority)
	{
		return ListsEx.filter(items, item -> item.priority == priority);
	}


	/**
	 * Keeps every item that shares the highest priority; items must be non-empty because
	 * Collections.max throws on an empty collection.
	 */
	public static List<PLItemBase> getTopPriorityItems(List<PLItemBase> items)
	{
		PLItemBase top = Collections.max(items, comparatorByPriority);

		return getPriorityItems(items, top.priority);
	}


	/**
	 * Null or 0 uses the default-minimum resource, then the result is raised to at least the hard
	 * minimum resource.
	 */
	public static int getMinimumDuration(Integer duration)
	{
		int value = ((duration == null) || (duration == 0)) ?
					ResourcesEx.getInteger(R.integer.WidgetSkipDefaultMinimumDuration) :
					duration;

		return Math.max(value, ResourcesEx.getInteger(R.integer.WidgetSkipMinimumDuration));
	}

	private enum PLItemBaseLengthUnits {SECONDS, PERCENTAGE}

	private static boolean isHtmlCrop(File file)
	{
		if (!PLItemHtmlCrop.isSupported())
		{
			return false;
		}
		else
		{
			HtmlCropData crop = PLItemHtmlCrop.getHtmlCropDataWithCache(file);

			if (crop == null)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}


	/**
	 * Builds the identity key as id followed by optional "_objectID", "_fileID" and "_scaleCode"
	 * parts; e.g. id 42, objectID "abc", fileID "f1", no scale mode gives "42_abc_f1".
	 */
	public String getKey()
	{
		String scaleModeSuffix = StringUtils.trimToEmpty((scaleMode != null) ? "_" + scaleMode.getCode() : null);
		String fileIDSuffix    = StringUtils.trimToEmpty((StringEx.isEmpty(fileID)) ? null : "_" + fileID);
		String objectIDSuffix  = StringUtils.trimToEmpty((StringEx.isEmpty(objectID)) ? null : "_" + objectID);

		String format = "%d%s%s%s";

		String key = String.format(Locale.ENGLISH, format, id, objectIDSuffix, fileIDSuffix, scaleModeSuffix);

		return key;
	}

	public String getLink()
	{
		return link;
	}

	/**
	 * With the "offlinecontent" option, items naming the same bucket share
	 * "offline_content_bucket_<bucket>.json"; otherwise id 7 uses "offline_content_7.json".
	 */
	public File getFileForOfflineContent()
	{
		if (getExperimentalOptions().has("offlinecontent"))
		{
			//items with the same bucket ID share one file
			String format = "offline_content_bucket_%s.json";
			String id = getExperimentalOptions().get("offlinecontent");
			String fileName = String.format(Locale.ENGLISH, format, id);
			File file = PLStorage.getFile(PLStorageFolderConstants.FILES, fileName);

			return file;
		}
		else
		{
			//by default every item has its own file
			String format = "offline_content_%d.json";
			String fileName = String.format(Locale.ENGLISH, format, id);
			File file = PLStorage.getFile(PLStorageFolderConstants.FILES, fileName);

			return file;
		}
	}

	/**
	 * Rejects content over the size limit and returns false; otherwise updates memory immediately
	 * and writes the file asynchronously.
	 */
	public boolean setOfflineContent(PLItemOfflineContent content)
	{
		long size = PLItemOfflineContent.getSize(content);

		// The size comes from PLItemOfflineContent.getSize, compared against 10485760.
		if (size > MAX_OFFLINE_CONTENT_SIZE)
		{
			return false;
		}
		else
		{
			offlineContent = content;

			File   file = getFileForOfflineContent();
			String data = content.toString();

			// The write completes later, so a read from the file right after this may not see the
			// new data, while getOfflineContent returns the in-memory copy.
			FileEx.writeStringAsync(file, data);
		}

		return true;
	}

	/**
	 * Loads from the file once on first use and then keeps the in-memory copy.
	 */
	public PLItemOfflineContent getOfflineContent()
	{
		if (offlineContent == null)
		{
			File file = getFileForOfflineContent();

			offlineContent = PLItemOfflineContent.createFromFile(file);
		}

		return offlineContent;
	}

	public String getOfflineContentChecksum()
	{
		PLItemOfflineContent content = getOfflineContent();

		if (content != null)
		{
			return content.checksum;
		}
		return null;
	}

	/**
	 * Lazily reads the storage file; only valid JSON is cached, so an invalid or missing file
	 * leaves null and is read again on the next call.
	 */
	public String getOfflineStorage()
	{
		if (offlineStorage == null)
		{
			File   file = getFileForOfflineStorage();
			String data = FileEx.readString(file);

			Log.d(TAG, "Offline storage raw for " + id + " = " + data);

			// Invalid file content is ignored rather than returned.
			if (JSONObjectEx.isValid(data))
			{
				Log.d(TAG, "Offline storage raw valid");
				offlineStorage = data;
			}

			Log.d(TAG, "Offline storage = " + offlineStorage);
		}

		return offlineStorage;
	}

	/**
	 * Accepts only valid JSON of at most 10485760 characters; accepted data is cached and written
	 * asynchronously.
	 */
	public boolean setOfflineStorage(String data)
	{
		boolean valid = JSONObjectEx.isValid(data);

		if (valid == false)
		{
			return false;
		}
		else
		{
			// StringUtils.length counts characters, returning 0 for null.
			int length = StringUtils.length(data);

			if (length > MAX_OFFLINE_STORAGE_SIZE)
			{
				return false;
			}
			else
			{
				offlineStorage = data;

				File file = getFileForOfflineStorage();

				FileEx.writeStringAsync(file, data);
			}

			return true;
		}
	}


	/**
	 * Same bucket scheme as getFileForOfflineContent, using the "offlinestorage" option and the
	 * "offline_storage" name.
	 */
	public File getFileForOfflineStorage()
	{
		if (getExperimentalOptions().has("offlinestorage"))
		{
			//items with the same bucket ID share one file
			String format = "offline_storage_bucket_%s.json";
			String id = getExperimentalOptions().get("offlinestorage");
			String fileName = String.format(Locale.ENGLISH, format, id);
			File file = PLStorage.getFile(PLStorageFolderConstants.FILES, fileName);

			return file;
		}
		else
		{
			//by default every item has its own file
			String format = "offline_storage_%d.json";
			String fileName = String.format(Locale.ENGLISH, format, id);
			File file = PLStorage.getFile(PLStorageFolderConstants.FILES, fileName);

			return file;
		}
	}

	/**
	 * Rebuilds the item by calling its own class's JSONObjectEx constructor with the stored JSON;
	 * only the file-server fields are copied over, so other runtime state such as parent or
	 * offline caches starts fresh.
	 */
	public static PLItemBase clone(PLItemBase item)
	{
		try
		{
			Class<? extends PLItemBase> cls = item.getClass();
			Log.d(TAG, "Clone of object type " + cls.getSimpleName());
			Constructor<?> constructor = cls.getConstructor(JSONObjectEx.class);
			PLItemBase result = (PLItemBase) constructor.newInstance(item.json);
			// These three fields are copied explicitly because they are used by getSourceUrl
			// alongside the reparsed JSON.
			result.useFileServer = item.useFileServer;
			result.fileServers = item.fileServers;
			result.servers = item.servers;

			return result;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}


	public PLItemTypeConstants getType()
	{
		return type;
	}

	public String getTitle()
	{
		return name;
	}

	/**
	 * Builds the download URL with an exporter flag parameter; with a file server, the host is
	 * prefixed and credential parameters are added under names configured in fileserverParameters.
	 */
	public String getSourceUrl()
	{
		Map<String, String> parameters = new HashMap<>();

		String link = this.link;
		String exporterFlag = String.valueOf(true);

		parameters.put("PelnoRoExporter", exporterFlag);

		// Requires fileServers and fileserverParameters to be set whenever useFileServer is true;
		// returns null when no server matches the servers value.
		if (useFileServer)
		{
			FileServer  fileserver  = this.fileServers.getAny(this.servers);

			if (fileserver == null)
			{
				PLLog.w("Could not find fileserver for file " + name);
				return null;
			}

			//MAC
			if (fileserverParameters.containsKey(FileServer.FileServerParamConstants.MAC))
			{
				// The map supplies the query-parameter name; the value comes from the device
				// credentials, and an empty name skips the parameter.
				String key = fileserverParameters.get(FileServer.FileServerParamConstants.MAC);

				if (StringEx.isEmpty(key) == false)
				{
					String pelnoRoID = PLCredentials.getPelnoRoID();
					parameters.put(key, pelnoRoID);
				}
			}

			//CLIENT HASH
			if (fileserverParameters.containsKey(FileServer.FileServerParamConstants.HASH))
			{
				String key = fileserverParameters.get(FileServer.FileServerParamConstants.HASH);

				if (StringEx.isEmpty(key) == false)
				{
					String clientHash = PLCredentials.getClientHash();
					parameters.put(key, clientHash);
				}
			}

			//LocalStoragePrefix
			if (fileserverParameters.containsKey(FileServer.FileServerParamConstants.LOCALSTORAGEPREFIX))
			{
				String localStorage = fileserverParameters.get(FileServer.FileServerParamConstants.LOCALSTORAGEPREFIX);

				if (StringEx.isEmpty(localStorage) == false)
				{
					String localStoragePrefix = PLSyncJob.getLocalStoragePrefix();
					parameters.put(localStorage, localStoragePrefix);
				}
			}

			// The link is appended directly to the host, so it is expected to be a path.
			String url = fileserver.getFullHostname() + link;

			return URI.createURL(url, parameters);
		}
		else
		{
			return URI.createURL(link, parameters);
		}
	}

	/**
	 * Never returns null, so callers can chain getBool or has without checks.
	 */
	public ExperimentalOptions getExperimentalOptions()
	{
		if (experimentalOptions != null)
		{
			return experimentalOptions;
		}
		else
		{
			return ExperimentalOptions.EMPTY();
		}
	}

	public boolean isSuspendedScreenshot()
	{
		return getExperimentalOptions().getBool("screenshot");
	}

	/**
	 * Cache time in seconds, resolved in order: the item's "cacheTime" option, then the
	 * response-wide "serverRendererCacheTime" in milliseconds, then the parsed field.
	 */
	public int getCacheTime()
	{
		//experimental option of the item
		if (getExperimentalOptions().containsKey("cacheTime"))
		{
			return getExperimentalOptions().getInt("cacheTime");
		}

		try
		{
			//experimental option of the response
			if (PLResponse.getInstance().getExperimentalOptions().has("serverRendererCacheTime"))
			{
				// Converts milliseconds to seconds; e.g. 90000 becomes 90.0 before
				// NumberUtils.parseInt.
				int       cacheTimeMS = PLResponse.getInstance().getExperimentalOptions().getDuration("serverRendererCacheTime");
				double    cacheTimeS  = cacheTimeMS / 1000.0;

				return NumberUtils.parseInt(cacheTimeS);
			}
		}
		catch (Exception ex)
		{ /*ignore*/}

		//default time
		return cacheTime;
	}

	public int getRefreshTime()
	{
		return getCacheTime();
	}


	/**
	 * Web item types get a 2000 ms load allowance; every other type gets 0.
	 */
	public int getLoadTime()
	{
		PLItemTypeConstants type = getType();

		if (PLItemTypeConstants.isWeb(type))
		{
			//2s loading timeout for web content by default
			return 2_000;
		}

		//by default no loading time applies
		return 0;
	}

	public Media getMedia()
	{
		return media;
	}

	public Media getSplashMedia()
	{
		return splashMedia;
	}

	public void setMedia(Media media)
	{
		this.media = media;
	}

	/**
	 * Produces {"schedules":[{...}]} with one entry holding elapsedTimeFrom and/or elapsedTimeTo
	 * taken from the boot options as durations.
	 */
	private JSONObject getSchedulesFromExperimentalOptions()
	{
		try
		{
			JSONObject result = new JSONObject();

			if (getExperimentalOptions().has("scheduleFromBoot"))
			{
				long duration = getExperimentalOptions().getDuration("scheduleFromBoot");

				result.put("elapsedTimeFrom", duration);
			}

			if (getExperimentalOptions().has("scheduleToBoot"))
			{
				long duration = getExperimentalOptions().getDuration("scheduleToBoot");

				result.put("elapsedTimeTo", duration);
			}

			JSONArray array = new JSONArray();
			array.put(result);

			JSONObject schedules = new JSONObject();
			schedules.put("schedules", array);

			return schedules;
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}


	/**
	 * Derives boot-relative schedules only when none are set yet and at least one boot option
	 * exists, so schedules assigned elsewhere take precedence.
	 */
	public void reloadSchedules()
	{
		//from/to boot experimental options (when no schedules are set)
		if (schedules == null)
		{
			if ((getExperimentalOptions().has("scheduleFromBoot")) || (getExperimentalOptions().has("scheduleToBoot")))
			{
				JSONObject schedules_ = getSchedulesFromExperimentalOptions();

				JSONObjectEx result = new JSONObjectEx(schedules_);

				schedules = new PLSchedules(result);
			}
		}
	}

	/**
	 * Walks item to layer to view to frame and asks the frame; every weak reference on the way
	 * must still be alive.
	 */
	public int getCompanyID()
	{
		return parent.get().parent.get().parent.get().getCompanyID();
	}

	public static int getLoadDuration(PLItemBase item)
	{
		return 0;
	}
}
