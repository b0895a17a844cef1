/*
 * Turns a unit's sync response JSON into a tree of views, layers, lists and items, plus unit-wide
 * settings, and then builds runtime structures from that tree. onDataJSON reads the top-level
 * fields and the "data" object, then builds each PLView with its PLLayers and items. It wires
 * parent WeakReferences and copies file-server, sound and size settings down the tree. It then
 * applies experimental-option overrides, adds splash items as extra overlay views and builds
 * worker views for background workers. At the end it fills the cache fields, which the getAll*
 * accessors return instead of walking the inherited views collection again, so the caches are
 * snapshots taken when parsing ends. The other methods answer questions about the parsed data,
 * such as orientation, scheduling, health issues, keyboard modes and intervals in milliseconds.
 */
package com.pelnoro.media_unit.objects;

import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.WindowManager;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PLProductTypeConstants;
import com.pelnoro.media_unit.enums.PLScaleModeConstants;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLSoundConstants;
import com.pelnoro.media_unit.enums.PlaybackOrderConstants;
import com.pelnoro.media_unit.utils.LedUnit;
import com.pelnoro.media_unit.utils.MediaTypeUtils;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.TimeZoneUtils;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLItemViewQuickNote;
import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateComponentsRange;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LocaleUtils;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.TimeComponents;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds one parsed response; the views collection it fills and reads is not declared here and
 * comes through PLFrame.
 */
public class PLResponse extends PLFrame {
	
	// field
	private static final String TAG = "Response";
	
	// objects
	private TimeZone _timeZone;
	
	// cache
	private List<PLList> _lists;
	private Set<PLView>  _views;
	private Set<PLLayer> _layers;
	private Set<PLItemBase> _items;
	private Set<Integer> _itemIDs;
	private Set<BackgroundWorker> _backgroundWorkers;
	private Set<String> _objectIDs;
	/**
	 * Lazily set by getLayerID from whichever layer the layer set yields first, or 0 when there
	 * are no layers.
	 */
	private Integer _layerId;
	/**
	 * Lazily set from the first view; stays null when there are no views, so each call tries
	 * again.
	 */
	private SizeEx _displaySize;
	/**
	 * Computed once by isTextureViewSuggestedForWebViews() and reused afterwards.
	 */
	private Boolean _isTextureViewSuggestedForWebViews;
	
	// fields
	public PLServerStatusConstants status;
	/**
	 * Both consents and adblockers default to 0x1|0x2, which is 3, when the JSON omits them.
	 */
	public int    consents;
	public int    adblockers;
	public boolean auth;
	public PLResponseConfig configs;
	public int clientID;
	public int companyID;
	public boolean externalStorage;
	public String statusDetailedMessage;
	/**
	 * Copied from the "sync" experimental option, only when that option is present.
	 */
	public String synced;
	public String unitType;
	public String unitName;
	/**
	 * Parsed from the "lf" experimental option; stays 0 without it.
	 */
	public int logformat;
	public boolean debugging;
	/**
	 * Read first from the top level, then replaced by data.realm when that is present; getRealm()
	 * prefers updateParams.origRealm over this.
	 */
	private String realm;
	/**
	 * The JSON object last passed to onDataJSON, kept as given.
	 */
	public JSONObjectEx raw;
	public FileServers fileServers;
	
	// lists
	public Map<PLSoundConstants, PLSound> sounds;
	/**
	 * Replaced by onDataJSON with one synthetic view per background worker; stays an empty list
	 * when there are none. These views are not added to views.
	 */
	public Collection<PLView> workers           = new ArrayList<>();
	/**
	 * Filled by importSplash; each view here is also added to views.
	 */
	public Collection<PLView> splashViews       = new ArrayList<>();
	/**
	 * Null when "data" has no "additionalFiles" key; otherwise holds only the entries that pass
	 * PLAdditionalFile.isValid.
	 */
	public Collection<PLAdditionalFile> additionalFiles;
	/**
	 * Built like additionalFiles; getQuicknoteLibraryInfo searches it.
	 */
	public Collection<PLAdditionalFile> libraryFiles;
	public Collection<PLAdditionalFile> assetFiles;
	public PLRebootSchedule reboot;
	public PLSchedules      dpms;
	public ExperimentalOptions   experimentalOptions;

	public UpdateParams updateParams;
	/**
	 * Raw time zone string from data.timezone; getTimeZone resolves it.
	 */
	public String       timeZone;


	private PLProductTypeConstants productType;
	/**
	 * Sync interval in milliseconds; onDataJSON sets it and getInterval returns it.
	 */
	private int interval;

	// led
	public LedUnit.LedUnitRecipeBook ledRecipes;
	/**
	 * Stays 0 unless data.ledData is present.
	 */
	public int idleRecipeID;
	public LedUnit.LedUnitRecipe ledSetupCommands;
	public boolean newLedRecipesFound;
	
	// cons
	public PLResponse(JSONObjectEx obj) {
		// Parses right away; every field is set through onDataJSON.
		onDataJSON(obj);
	}
	/**
	 * Reads the whole file as a string and parses it. A read or JSON error is only printed, which
	 * leaves every field at its default and every cache null.
	 */
	public PLResponse(File file) {
		try {
			onDataJSON(new JSONObjectEx(new JSONObject(FileEx.readString(file))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// stat
	public static PLServerStatusConstants getStatus(PLResponse resp) {
		// Null-safe accessor; returns null for a null response.
		return resp!=null ? resp.status : null;
	}

	// get interface
	public int     getOrientation()                       { return getOrientation(PLConfig.getDefaultOrientation().getSetting()); }
	/**
	 * Decides from the first view only. It is portrait when yres > xres and landscape otherwise,
	 * so a square view counts as landscape. isInverted() then picks the reverse variant. For
	 * example, 1080x1920 with rotation "right" gives SCREEN_ORIENTATION_REVERSE_PORTRAIT. With no
	 * views it returns dflt unchanged.
	 */
	public int     getOrientation(int dflt)               {
		int ret = dflt;
		PLView view = CollectionsEx.getFirst(views); 
		if (view!=null) {
			if (view.yres>view.xres) {
				ret = isInverted() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else
				ret =  isInverted() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return ret;
		
	}
	/**
	 * Calls the no-argument getOrientation, so with no views the answer comes from the PLConfig
	 * default.
	 */
	public boolean isPortrait() {
		int orientation = getOrientation();
		return orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; 
	}
	/**
	 * True only when the first view's rotation is "inverted" or "right", ignoring case; false when
	 * there are no views.
	 */
	public boolean isInverted() {
		PLView view = CollectionsEx.getFirst(views);
		if (view==null)
			return false;
		else
			return "inverted".equalsIgnoreCase(view.rotation) || 
				   "right"   .equalsIgnoreCase(view.rotation);
	}	
	/**
	 * Computed once and cached, including the fallback 0 when no layer exists.
	 */
	public int     getLayerID()                           { 
		if (_layerId==null) {
			PLLayer layer = CollectionsEx.getFirst(getAllLayers());
			_layerId      = layer!=null ? layer.id : 0;
		}
		return _layerId;
	}
	
	/**
	 * True for null and for a response with no item accepted by PLItemBase.filterActive3.
	 */
	public static boolean isEmpty(PLResponse resp)  { return resp==null || resp.isEmpty(); }
	public int     getCompanyID()                         { return companyID; }
	/**
	 * The channel and region come from updateParams; both methods return 0 when updateParams is
	 * null.
	 */
	public int     getChannelID()                         { 
		return updateParams!=null ? updateParams.origChannel : 0;
	}
	public int     getRegionID()                          { 
		return updateParams!=null ? updateParams.origRegion  : 0;
	}
	/**
	 * A null response gives 0, unlike the instance method, which gives -1 when there are no views.
	 */
	public static int       getActualRotation(PLResponse resp) {
		return resp!=null ? resp.getActualRotation() : 0;
	}
		
	/**
	 * Maps orientation to degrees: landscape 0, inverted landscape 180, portrait 90, inverted
	 * portrait 270. For example, 1920x1080 with rotation "inverted" gives 180. It returns -1 when
	 * there are no views.
	 */
	public int     getActualRotation()                    {
		if (CollectionsEx.isEmpty(views))
			return -1;
		
		if (isPortrait())
			return isInverted() ? 270 : 90;
		else
			return isInverted() ? 180 : 0;
	}
	
	// util
	public void onDataJSON(JSONObjectEx data) {
		// raw is stored before parsing, so it holds the input even if parsing throws.
		raw = data;
		// A single try covers all parsing, so the first exception stops the rest of it. The steps
		// after the catch still run on whatever part of the tree was built.
		try {
			
			// fields
			status = PLServerStatusConstants.get(raw.getInt("status"));
			// auth keeps its previous value when the key is absent.
			if (raw.has("auth"))
				auth = raw.getBoolean("auth");
			consents   = raw.getInt("consents"  , 0x1|0x2);
			adblockers = raw.getInt("adblockers", 0x1|0x2);
			if (raw.has("realm")) realm = raw.getString("realm");
			// Without "data", only status, auth, consents, adblockers and the top-level realm are
			// set; the views, files and settings stay at their defaults.
			if (raw.has("data")) {
				JSONObjectEx dataObj = raw.getJSONObject("data");
				if (dataObj.has("realm"))
					realm = dataObj.getString("realm"); // overrides field from outside data
			
				externalStorage 	      = dataObj.getBoolean("externalStorage");
				// A missing productType falls back to SCREEN's code.
				productType            = PLProductTypeConstants.get(dataObj.getInt("productType", PLProductTypeConstants.SCREEN.getCode()));           
				this.configs				  = PLResponseConfig.create(dataObj.getJSONObject("configs"));
				statusDetailedMessage = dataObj.getString("statusDetailedMessage");
				unitName = dataObj.getString("name");
				this.clientID  = dataObj.getInt("clientID");
				this.companyID = dataObj.getInt("companyID");
				
				unitType = dataObj.getString("unitType");
				
				// sounds
				if (dataObj.has("sounds")) { 
					sounds = new HashMap<>();
					JSONObjectEx soundsJson  = dataObj.getJSONObject("sounds");
					for (String event : soundsJson.getAllKeys()) {
						PLSoundConstants eventConstant = PLSoundConstants.get(event);
						if (eventConstant!=null) {
							String        filename = soundsJson.getString(event);
							PLSound sound = new PLSound(eventConstant, filename);
							sounds.put(eventConstant, sound);
						}
					}
				}
				
				// experimental options
				experimentalOptions 	         = ExperimentalOptions.parse(dataObj);
				Log.d(TAG, "Experimental options count = " + MapEx.size(experimentalOptions));
				if (!MapEx.isEmpty(experimentalOptions)) {
					if (experimentalOptions.containsKey("sync"))
						synced = experimentalOptions.get("sync");
					if (experimentalOptions.containsKey("debug"))
						debugging = true;
					// This writes a static flag on PLConfig, so it affects the whole process and
					// not just this response.
					if (experimentalOptions.containsKey("verbose"))
						PLConfig.verboseLoging = experimentalOptions.getBool("verbose");
					if (experimentalOptions.containsKey("lf"))
						logformat = IntegerEx.valueOf(experimentalOptions.get("lf"));
				}
				// updateInt is given in seconds, so the default of 60 becomes 60000 ms. The
				// overrides below run in order, and the last one present wins: syncInterval beats
				// syncInt, which beats updateInt. For example, data.updateInt=30 with the option
				// syncInt=10 gives 10000.
				this.interval = dataObj.getInt("updateInt", 1*60)*1000;
				if (!MapEx.isEmpty(experimentalOptions)) {
					if (experimentalOptions.has("updateInt"))
						this.interval = experimentalOptions.getInt("updateInt")*1000;
					if (experimentalOptions.has("syncInt"))
						this.interval = experimentalOptions.getInt("syncInt")*1000;
					// syncInterval goes through getDuration and is not multiplied by 1000, unlike
					// the two options above.
					if (experimentalOptions.has("syncInterval"))
						this.interval = experimentalOptions.getDuration("syncInterval");
				}
				
				// update params
				updateParams = UpdateParams.createFromJSON(
						dataObj.getJSONObject("updateParams"),
						PLConfig.getSyncServer());
				
				// timezone
				timeZone = dataObj.getString("timezone");
				
				// led
				int       idleID    = 0;
				LedUnit.LedUnitRecipe     ledSetupCommands = null;
				LedUnit.LedUnitRecipeBook ledRecipes       = null;
				if (dataObj.has("ledData")) {
					JSONObjectEx ledData = dataObj.getJSONObject("ledData");
					if (ledData.has("setupCommands")) {
						ledSetupCommands = new LedUnit.LedUnitRecipe(ledData.getJSONArray("setupCommands"));
						ledSetupCommands.name = "setupCommands";
					}
					idleID = ledData.getInt("idleRecipeID");
					// An empty recipe book is created when "recipes" is missing, so ledRecipes is
					// non-null whenever ledData exists.
					if (ledData.has("recipes"))
						ledRecipes = new LedUnit.LedUnitRecipeBook(ledData.getJSONObject("recipes"));
					else
						ledRecipes = new LedUnit.LedUnitRecipeBook();
					
				} 
				this.ledRecipes       = ledRecipes;
				this.idleRecipeID     = idleID;
				this.ledSetupCommands = ledSetupCommands;
				
				// file servers
				if (dataObj.has("fileServers"))
					fileServers = new FileServers(dataObj);
				
				// parse additionalFiles
				additionalFiles = null;
				if (dataObj.has("additionalFiles")) {
					additionalFiles = ListsEx.transform(dataObj.getJSONObjects2("additionalFiles"), new Function<JSONObjectEx, PLAdditionalFile>() {
						@Override
						public PLAdditionalFile apply(JSONObjectEx param) {
							return new PLAdditionalFile(param);
						} 
					});
					if (!CollectionsEx.isEmpty(additionalFiles)) {
						for (PLAdditionalFile addData: additionalFiles) {
							// Each file gets a weak back-reference to this response and the shared
							// fileServers before invalid entries are filtered out.
							addData.parent      = new WeakReference<>(this);
							addData.fileServers = this.fileServers;
						}
						additionalFiles = ListsEx.filter(additionalFiles, PLAdditionalFile::isValid);
					}
				}
				
				// parse libraryFiles
				libraryFiles = null;
				if (dataObj.has("libraryFiles")) {
					libraryFiles = ListsEx.transform(dataObj.getJSONObjects2("libraryFiles"), new Function<JSONObjectEx, PLAdditionalFile>() {
						@Override
						public PLAdditionalFile apply(JSONObjectEx param) {
							return new PLAdditionalFile(param);
						} 
					});
					if (!CollectionsEx.isEmpty(libraryFiles)) {
						for (PLAdditionalFile addData: libraryFiles) {
							addData.parent      = new WeakReference<>(this);
							addData.fileServers = this.fileServers;
						}
						libraryFiles = ListsEx.filter(libraryFiles, PLAdditionalFile::isValid);
					}
				}
				
				// reboot
				reboot = PLRebootSchedule.create(dataObj);
				
				// dpms
				if (dataObj.has("DPMSSchedules"))
					dpms = new PLSchedules(dataObj.getJSONObjects("DPMSSchedules"));
			
				// Loop through views
				if (dataObj.has("views")) {
					Collection<JSONObjectEx> viewObjs = dataObj.getJSONObjects2("views");
					if (!CollectionsEx.isEmpty(viewObjs))
						for (JSONObjectEx viewObj : viewObjs) {
							PLView view = new PLView(viewObj);
							views.add(view);
							// The key has the form "region_channel_viewId"; for example, region 5,
							// channel 7 and view 12 give "5_7_12".
							view.key = String.format(Locale.ENGLISH, "%d_%d_%d", 
									updateParams.origRegion,
									updateParams.origChannel,
									view.id																
							);
							view.parent = new WeakReference<>(this);
							if (viewObj.has("schedules"))
								view.schedules = new PLSchedules(viewObj.getJSONObjects("schedules"));
							// Non-main views get schedules.defaultValue set to false; main views
							// keep the value they already have.
							if (!view.ismain)
								view.schedules.defaultValue = false;
							
							Collection<JSONObjectEx> layerObjs = viewObj.getJSONObjects2("layers");
							if (!CollectionsEx.isEmpty(layerObjs))
								for (JSONObjectEx layerObj : layerObjs) {
									final PLLayer layer = new PLLayer(layerObj);
									// A fresh list for each layer; it collects the time-left
									// overlay and any items flagged as overlay.
									layer.overlays      = new ArrayList<>();
									view.layers.add(layer);
									// The layer key adds the layer id to the view key; for
									// example, layer 3 gives "5_7_12_3".
									layer.key    = String.format(Locale.ENGLISH, "%d_%d_%d_%d", 
											updateParams.origRegion,
											updateParams.origChannel,
											view.id,
											layer.id
									);
									layer.parent      = new WeakReference<>(view);
									// The layer's list gets a back-reference to the layer.
									layer.list.parent = new WeakReference<>(layer);
									layer.viewWidth   = view.xres;
									layer.viewHeight  = view.yres;
									
									// overlayStatus adds a synthetic overlay covering the full
									// layer rectangle. Its id is the negated layer id, so layer 3
									// gives -3, which keeps it apart from positive item ids.
									if (layer.overlayStatus) { // if layer display time
										Log.d(TAG, String.format(Locale.ENGLISH, "Found overlay at (%dx%d)-(%dx%d)", layer.xpos, layer.ypos, layer.xres, layer.yres));
										PLOverlay overlay = new PLOverlay();
										overlay.active	  = true;
										overlay.id        = -layer.id;
										overlay.name      = "Time left overlay";
										overlay.outX      = layer.xpos;
										overlay.outY      = layer.ypos;
										overlay.width     = layer.xres;
										overlay.height    = layer.yres;
										overlay.outWidth  = layer.xres;
										overlay.outHeight = layer.yres;
										overlay.layerWidth  = layer.xres;
										overlay.layerHeight = layer.yres;
										overlay.parent    = new WeakReference<>(layer);
										layer.overlays.add(overlay);
									}
									
									// add gadgets as overlays
									if (layerObj.has("gadgets")) {
										layer.gadgets = new ArrayList<>();
										Collection<JSONObjectEx> gadgets = layerObj.getJSONObjects("gadgets");
										for (JSONObjectEx gadgetData : gadgets) {
											PLOverlay gadget = new PLOverlay();
											gadget.active	 = true;
											// The id is the negated CRC16 of the gadget name, so
											// gadgets with the same name get the same id.
											gadget.id        = -StringEx.getCrc16(gadgetData.getString("name")); // crc16 text to int value
											gadget.name      = gadgetData.getString("name");
											gadget.outX      = layer.xpos;
											gadget.outY      = layer.ypos;
											gadget.width     = layer.xres;
											gadget.height    = layer.yres;
											gadget.outWidth  = layer.xres;
											gadget.outHeight = layer.yres;
											gadget.layerWidth  = layer.xres;
											gadget.layerHeight = layer.yres;
											gadget.parent    = new WeakReference<>(layer);
											gadget.link      = gadgetData.getString("endpoint");
											layer.gadgets.add(gadget);
										}
									}
									
									// ledData for layer
									if (ledRecipes!=null) {
										if (layerObj.has("ledData")) {
											JSONObjectEx ledData = layerObj.getJSONObject("ledData");
											if (ledData.has("newPlaylistUpdateRecipeID")) {
												int recipeID     = ledData.getInt("newPlaylistUpdateRecipeID");
												layer.ledNewPlaylistUpdate = new LedUnit.LedUnitAnimation(ledSetupCommands, ledRecipes.get(recipeID));
												layer.ledNewPlaylistUpdate.length = ledData.getInt("newPlaylistUpdateLength");
												layer.ledNewPlaylistUpdate.id     = recipeID;
											}
										}
										// The layer option "ledNew" has the form
										// "recipeId:length"; for example, "4:10" gives recipe 4
										// and length 10. It runs after the ledData block, so it
										// overrides that block's animation.
										if (layer.experimentalOptions!=null && layer.experimentalOptions.containsKey("ledNew")) {
											String leds = layer.experimentalOptions.get("ledNew");
											if (!StringEx.isEmpty(leds)) {
												String newLeds[] = leds.split(":");
												int    ledRecipeId = IntegerEx.valueOf(newLeds[0]);
												layer.ledNewPlaylistUpdate 		  = new LedUnit.LedUnitAnimation(ledSetupCommands, ledRecipes.get(ledRecipeId));
												layer.ledNewPlaylistUpdate.length = IntegerEx.valueOf(newLeds[1]);
												layer.ledNewPlaylistUpdate.id     = ledRecipeId;
											}
										}
									}
										
									// Loop through all items
									Collection<JSONObjectEx> itemsObjs = layerObj.getJSONObjects2("items");
									if (!CollectionsEx.isEmpty(itemsObjs)) {
										for (JSONObjectEx itemObj : itemsObjs) {
											// Items that PLItemBase.createFromJSON cannot build
											// are logged by id and skipped.
											final PLItemBase item = PLItemBase.createFromJSON(itemObj);
											if (item==null)
												Log.d(TAG, "Could not parse data for object with id "+itemObj.getInt("id"));
											
											if (item!=null) {
												
												// found crop object? parse it for web items
												try {
													// Crop data is parsed only for web items. "json" is
													// preferred over "webcrop", and the value may be a
													// JSON string or an object. A failure here only
													// drops the crop data; the item is still added.
													if(item instanceof PLItemWeb){
														String cropType = null;
														if      (itemObj.has("json"))    cropType = "json";
														else if (itemObj.has("webcrop")) cropType = "webcrop";
														if (!StringUtils.isEmpty(cropType)) {
															Log.d("PLResponse", "Found crop data.1!");
															JSONObjectEx cropObj = itemObj.isString(cropType) ? new JSONObjectEx(new JSONObject(itemObj.getString(cropType))) : itemObj.getJSONObject(cropType);
															((PLItemWeb) item).webcrop = new HtmlCropData(cropObj, item.link);
															// found special encoding?
															if (item.getExperimentalOptions().containsKey("webcropencoding")) {
																MediaType encoding = MediaTypeUtils.get(item.getExperimentalOptions().get("webcropencoding"));
																if ( encoding!=null && ((PLItemWeb)item).webcrop!=null) {
																	if (((PLItemWeb)item).webcrop.login !=null) ((PLItemWeb)item).webcrop.login .encoding = encoding;
																	if (((PLItemWeb)item).webcrop.logout!=null) ((PLItemWeb)item).webcrop.logout.encoding = encoding;
																	if (((PLItemWeb)item).webcrop.main  !=null) ((PLItemWeb)item).webcrop.main  .encoding = encoding;
																}
																
															}
															Log.d("PLResponse", "Found crop data.2!");
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												
												
												// parse item additional files
												item.additionalFiles = ListsEx.transform(itemObj.getJSONObjects2("additionalFiles"), new Function<JSONObjectEx, PLAdditionalFile>() {
													@Override
													public PLAdditionalFile apply(JSONObjectEx param) {
														return new PLAdditionalFile(param);
													} 
												});
												if (!CollectionsEx.isEmpty(item.additionalFiles)) {
													for (PLAdditionalFile addData: item.additionalFiles) {
														addData.parent   = new WeakReference<>(item);
														addData.filetype = item.fileType;
														addData.servers  = item.servers;
														if (addData.media!=null) {
															addData.media.fileServers = fileServers;
															addData.media.servers     = addData.servers;
															addData.media.useFileServer = addData.useFileServer;
															addData.media.fileserverParameters = addData.fileserverParameters;
														}
													}
													item.additionalFiles = ListsEx.filter(item.additionalFiles, PLAdditionalFile::isValid);
												}
												
												
												// Overlay items go to layer.overlays and not to
												// list.items, so getAllItems, which reads only list
												// items, does not include them.
												item.parent = new WeakReference<>(layer);
												if (item.overlay)
													layer.overlays.add(item);
												else 
													layer.list.items.add(item);
												item.fileServers = this.fileServers;
												item.layerWidth  = layer.xres;
												item.layerHeight = layer.yres;
												// An explicit boolean "sound" on the item wins;
												// otherwise the item inherits the layer's sound
												// setting.
												if (itemObj.isBoolean("sound"))
													item.sound = itemObj.getBoolean("sound");
												else
													item.sound = layer.sound;
												
												// ledData for item
												if (ledRecipes!=null && layerObj.has("ledData")) {
													JSONObjectEx ledData = layerObj.getJSONObject("ledData");
													if (ledData.has("newPlaylistUpdateLEDRecipeID")) {
														int recipeID      = ledData.getInt("newPlaylistUpdateLEDRecipeID");
														item.ledNewPlaylistUpdate = new LedUnit.LedUnitAnimation(ledSetupCommands, ledRecipes.get(recipeID));
														item.ledNewPlaylistUpdate.length = ledData.getInt("newPlaylistUpdateLength");
														item.ledNewPlaylistUpdate.id = recipeID;
													}
												}
												
												// Called after the parent and fileServers are set,
												// because the children built in parseItemData copy
												// the item's file-server settings.
												parseItemData(this, itemObj, view, layer, item);
												// On randomly ordered layers, each item is put in
												// the "_default" bucket through its experimental
												// options, which are created if missing.
												if (layer.playbackOrder == PlaybackOrderConstants.RANDOM) {
													Log.d(TAG, "layer playback order random for "+layer.id);
													if (item.experimentalOptions==null)
														item.experimentalOptions = new ExperimentalOptions();
													item.experimentalOptions.put("bucket", "_default");
												}
												// The item's output rectangle is the layer's full
												// rectangle.
												item.outWidth  = layer.xres;
												item.outHeight = layer.yres;
												item.outX      = layer.xpos;
												item.outY      = layer.ypos;
												if (!ListsEx.isEmpty(item.children))
													for (PLChild child : item.children) {
														// Copies the item's file-server settings onto the
														// children again, after parseItemData has built
														// them.
														child.fileserverParameters = item.fileserverParameters;
														child.useFileServer        = item.useFileServer;
														child.fileServers          = item.fileServers;
														child.servers              = item.servers;
													}
											}
										}
									}
								}
						}
				}
			
				// experimental options inactivate, activate, noofflinecache and offlinecache
				String hits;
				hits = getExperimentalOption("inactivate");
				List<Integer> inactivateHits = ListsEx.transform(StringUtils.split(hits, ","), IntegerEx::valueOf);
				if (!ListsEx.isEmpty(inactivateHits)) {
					for (PLItemBase item : getAllItems())
						if ("*".equals(hits) || ListsEx.contains(inactivateHits, item.id)) {
							Log.d(TAG, String.format("Inactivating item %d", item.id));
							item.active = false;
						}
				}
				
				// "activate" matches listed ids only; the "*" check is not applied here.
				hits = getExperimentalOption("activate");
				List<Integer> activateHits   = ListsEx.transform(StringUtils.split(hits, ","), IntegerEx::valueOf);
				if (!ListsEx.isEmpty(activateHits))
					for (PLItemBase item : getAllItems())
						if (ListsEx.contains(activateHits, item.id))
							item.active = true;
				
				// "noofflinecache" runs before "offlinecache", so an item matched by both keeps
				// offline caching enabled.
				hits = getExperimentalOption("noofflinecache");
				List<Integer> cacheofflineDisabledHits   = ListsEx.transform(StringUtils.split(hits, ","), IntegerEx::valueOf);
				if (!ListsEx.isEmpty(cacheofflineDisabledHits))
					for (PLItemBase item : getAllItems())
						if ("*".equals(hits) || ListsEx.contains(cacheofflineDisabledHits, item.id))
							item.cacheOfflineDisabled = true;
				
				hits = getExperimentalOption("offlinecache");
				List<Integer> cacheofflineHits   = ListsEx.transform(StringUtils.split(hits, ","), IntegerEx::valueOf);
				if (!ListsEx.isEmpty(cacheofflineHits))
					for (PLItemBase item : getAllItems())
						if ("*".equals(hits) || ListsEx.contains(cacheofflineHits, item.id))
							item.cacheOfflineDisabled = false;
				
				// opt-out of offline caching via link parameter
				for (PLItemBase item : getAllItems()) {
					String link = URI.getParam(item.link, "PelnoRoOfflineCache");
					if (!StringUtils.isEmpty(link) && !BooleanEx.valueOf(link))
						item.cacheOfflineDisabled = true;
				}
			}
			
			// add splash views
			postProcess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// unactivate empty layers
		for (PLLayer layer : getAllLayers())
			if (layer.isEmpty()) {
				Log.d(TAG, String.format("Inactivating layer %d", layer.id));
				layer.active = false;
			}
		
		// inactivate worker items
		for (PLItemBase item : getAllItems()) {
			if (StringUtils.equals(item.getExperimentalOptions().get("worker"), "1")) {
				Log.d(TAG, String.format("Inactivating worker %d", item.id));
				item.active = false;
			}
		}
		
		// check requireVersion option
		for (PLItemBase item : getAllItems()) {
			String requireVersion = item.getExperimentalOptions().get("requireVersion");
			if  (!StringUtils.isEmpty(requireVersion)) {
				String currentVersion = PackageManagerEx.getVersion();
				if  (!VersionEx.isVersionAeq(currentVersion, requireVersion)) {
					Log.d(TAG, String.format("Inactivating item %d", item.id));
					item.active = false;
				}
			}
		}
		
		// expand media fileserver parameters
		for (PLItemBase item : getAllItems()) {
			if  (item.media!=null) {
				item.media.fileserverParameters  = item.fileserverParameters;
				item.media.useFileServer         = item.useFileServer;
				item.media.fileServers           = item.fileServers;
				item.media.servers               = item.servers;
				if  (!StringUtils.isEmpty(item.media.endpoint) && fileServers!=null) {
					item.media.useFileServer        = true;
					item.media.servers              = fileServers.getBitmask();
					item.media.fileServers          = fileServers;
					item.media.fileserverParameters = FileServer.FileServerParamConstants.getAll();
				}
			}
			// expand splash fileserver parameters if any
			if  (item.splashMedia!=null) {
				item.splashMedia.fileserverParameters  = item.fileserverParameters;
				item.splashMedia.useFileServer         = item.useFileServer;
				item.splashMedia.fileServers           = item.fileServers;
				item.splashMedia.servers               = item.servers;
				if  (!StringUtils.isEmpty(item.splashMedia.endpoint) && fileServers!=null) {
					item.splashMedia.useFileServer        = true;
					item.splashMedia.servers              = fileServers.getBitmask();
					item.splashMedia.fileServers          = fileServers;
					item.splashMedia.fileserverParameters = FileServer.FileServerParamConstants.getAll();
				}
			}
		}
		
		// create runtime views for background workers
		Set<BackgroundWorker> backgroundWorkers = getBackgroundWorkers();
		if (!ListsEx.isEmpty(backgroundWorkers)) {
			AtomicInteger counter = new AtomicInteger(-2);
			this.workers = ListsEx.transform(backgroundWorkers, new Function<BackgroundWorker, PLView>() {
				@Override
				public PLView apply(final BackgroundWorker worker) {
					PLView view = new PLView();
					view.tag    = worker.name;
					view.id     = counter.getAndDecrement();
					view.layers = ListsEx.transform(ListsEx.of(worker), input -> {
						PLItemBase item = new PLItemWeb();
						final PLLayer layer = new PLLayer();
						item.type            = PLItemTypeConstants.WEBSITE;
						// The worker page is a website item lasting 86400 seconds, a full day, on
						// a 1x1 layer.
						item.length          = 60 * 60 * 24;
						item.link            = worker.link;
						// Marks the item with playerjs=1 and worker=1.
						item.experimentalOptions = ExperimentalOptions.parse(MapEx.merged(MapEx.of(new HashMap<String, String>(), "playerjs", "1"), MapEx.of(new HashMap<String, String>(), "worker", "1")));
						item.layerWidth      = 1;
						item.layerHeight     = 1;
						item.active          = true;
						item.valid           = true;
						item.parent          = new WeakReference<>(layer);
						item.id              = counter.getAndDecrement();
						layer.list           = new PLList();
						layer.viewHeight     = 1;
						layer.viewWidth      = 1;
						layer.xres           = 1;
						layer.yres           = 1;
						layer.workerContainer= true;
						layer.id             = counter.getAndDecrement();
						layer.list.items     = new ArrayList<>();
						layer.list.items.add(item);
						layer.active         = true;
						layer.parent         = new WeakReference<>(view);
						return layer;
					});
					return view;
				}
			});
		}
		
		// The caches are filled last, so they reflect the tree after all the steps above. Changes
		// made to the tree after this point are not seen by the cached getters.
		_objectIDs = _getAllObjectIDs();
		_itemIDs   = _getAllItemIDs();
		_layers    = _getAllLayers();
		_views     = _getAllViews();
		_items     = _getAllItems();
		_lists     = _getAllLists();
	}
	
	

	/**
	 * Splash import runs first, so the replace rule below also sees the splash copies added to
	 * views.
	 */
	private void postProcess() {
		importSplash();
		
		// check experimentalOption replace
		if  (experimentalOptions!=null && experimentalOptions.containsKey("replace")) {
			final Set<PLItemBase> all = getAllItems();
			for (final PLItemBase item : all) {
				final String code = item.getExperimentalOptions().get("replace");
				if  (!StringUtils.isEmpty(code)) {
					PLItemBase found = ListsEx.getFirst(ListsEx.filter(item.parent.get().list.items, new Predicate<PLItemBase>() {
						@Override
						public boolean apply(PLItemBase itemBase) {
							return item!=itemBase && StringUtils.equals(item.name, itemBase.name);
						}
					}));
					if (found!=null) {
						found.active = false;
						item.active = true;
					}
				}
			}
		}
		
		
	}
	/**
	 * Returns the cache when it is set; otherwise computes the set fresh on each call.
	 */
	public Set<String> getAllObjectIDs() { 
		if (_objectIDs!=null)
			return _objectIDs;
		else
			return _getAllObjectIDs();
	}
	/**
	 * Walks only list items; empty objectIDs are skipped and duplicates collapse into one entry.
	 */
	public HashSet<String> _getAllObjectIDs() { 
		HashSet<String> objectIDs = new HashSet<>(); 
		for (PLView view : views)
			for (PLLayer layer : view.layers)
				for (PLItemBase item : layer.list.items)
					if (!StringUtils.isEmpty(item.objectID))
						objectIDs.add(item.objectID);
		return objectIDs;
	}
	public Set<Integer> getAllItemIDs() { 
		if (_itemIDs!=null)
			return _itemIDs;
		else
			return _getAllItemIDs();
	}
	/**
	 * Collects item ids, so two items sharing an id count once.
	 */
	public Set<Integer>    _getAllItemIDs() { 
		return new HashSet<>(ListsEx.transform(getAllItems(), new Function<PLItemBase, Integer>() {
			@Override
			public Integer apply(PLItemBase item) {
				return item.id;
			}
		})); 
	}
	public Set<PLLayer>    getAllLayers()    { 
		if (_layers!=null)
			return _layers;
		else
			return _getAllLayers();
	}
	/**
	 * Layers of every view, including splash views once they have been added to views.
	 */
	public Set<PLLayer>    _getAllLayers()    { 
		Set<PLLayer> set = new HashSet<>(); 
		for (PLView view : views)
			set.addAll(view.layers); 
		return set; 
	}
	/**
	 * Each of these filters builds a new HashSet from getAllItems with a PLItemBase predicate;
	 * getAllActiveItems4 and getAllActiveScheduledItems3 use the same predicate.
	 */
	public Set<PLItemBase> getAllOnlyActiveItems() { return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterOnlyActive)); }
	public Set<PLView>     getAllViews()     { 
		if (_views!=null)
			return _views;
		else
			return _getAllViews(); 
	}
	public Set<PLView>     _getAllViews()     { return new HashSet<>(views); }
	public Set<PLItemBase> getAllActiveItems(){ return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterActive)); }
	public Set<PLItemBase> getAllActiveItems3(){ return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterActive3)); }
	public Set<PLItemBase> getAllActiveItems4(){ return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterActiveSchedule3)); }
	public Set<PLItemBase> getAllActiveScheduledItems(){ return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterActiveSchedule)); }
	public Set<PLItemBase> getAllActiveScheduledItems3(){ return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterActiveSchedule3)); }
	/**
	 * One future range is computed up front, so every item is tested against the same point in
	 * time.
	 */
	public Set<PLItemBase> getAllUsableItems() { 
		final DateComponentsRange now = DateComponentsRange.future();
		return new HashSet<>(ListsEx.filter(getAllItems(), new Predicate<PLItemBase>() {
			@Override
			public boolean apply(PLItemBase input) {
				return input.isUsable(now); 
			}
		})); 
	}
	public Set<PLItemBase> getAllScheduledItems() { return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterSchedule)); }
	public Set<PLItemBase> getAllScheduledItems3() { return new HashSet<>(ListsEx.filter(getAllItems(), PLItemBase.filterSchedule3)); }
	public Set<PLItemBase> getAllItems()     { 
		if (_items!=null)
			return _items;
		else
			return _getAllItems(); 
	}
	/**
	 * Reads list items only; overlay items are not included.
	 */
	private Set<PLItemBase> _getAllItems()     { 
		Set<PLItemBase> allItems = new HashSet<>(); 
		for (final PLView view : views)
			for (final PLLayer layer : view.layers)
				allItems.addAll(layer.list.items);
		return allItems;
	}

	/**
	 * Collects items from the worker and splash views. Worker items are not in views, so
	 * getAllItems never returns them.
	 */
	protected Set<PLItemBase> getAllRuntimeItems() {
		Set<PLItemBase> allItems = new HashSet<>();
		for (final PLView view : workers)
			for (final PLLayer layer : view.layers)
				allItems.addAll(layer.list.items);
		for (final PLView view : splashViews)
			for (final PLLayer layer : view.layers)
				allItems.addAll(layer.list.items);
		return allItems;
	}

	private List<PLList> getAllLists() {
		if (_lists!=null)
			return _lists;
		else
			return _getAllLists(); 
	}
	/**
	 * Keeps the view and layer order and one list per layer.
	 */
	private List<PLList> _getAllLists() {
		List<PLList> lists = new ArrayList<>(); 
		for (final PLView view : views)
			for (final PLLayer layer : view.layers)
				lists.add(layer.list);
		return lists;
	}
	public List<String> getAllIssues() {
		List<String> allIssues = new ArrayList<>();
		for (Map.Entry<PLItemBase, List<String>> item : getIssues().entrySet())
			allIssues.addAll(item.getValue());
		return allIssues;
	}
	/**
	 * When no active items exist, adds one entry under PLItemBase.EMPTY. It reports "no available
	 * data" if there are no items at all, and "no active data" otherwise. It then adds each usable
	 * item that reports issues.
	 */
	public Map<PLItemBase, List<String>> getIssues() {
		Map<PLItemBase, List<String>> issues = new HashMap<>();
		
		if (isEmpty())
			if (CollectionsEx.isEmpty(getAllItems()))
				issues.put(PLItemBase.EMPTY, ListsEx.of(ResourcesEx.getString(R.string.HealthErrorNoAvailableData)));
			else
				issues.put(PLItemBase.EMPTY, ListsEx.of(ResourcesEx.getString(R.string.HealthErrorNoActiveData)));
			
		
		for (PLItemBase item : getAllUsableItems()) {
			List<String> itemIssues = item.getIssues();
			if (!ListsEx.isEmpty(itemIssues))
				issues.put(item, itemIssues);
		}
		return issues;
	}
	/**
	 * Calls validate on every usable item without stopping early, so each item's validate runs. It
	 * returns false if any item fails, and true when there are no usable items.
	 */
	public boolean validate() {
		Set<PLItemBase> items = getAllUsableItems();
		boolean ret = true;
		if  (!SetEx.isEmpty(items)) {
			for (PLItemBase item : items)
				if  (!item.validate())
					ret = false;
		}
		return ret;
	}
	public String getExperimentalOption(String name) {
		return getExperimentalOptions().get(name);
	}
	/**
	 * Falls back to ExperimentalOptions.EMPTY() so that callers can chain lookups without a null
	 * check.
	 */
	public ExperimentalOptions getExperimentalOptions() {
		return experimentalOptions!=null ? experimentalOptions : ExperimentalOptions.EMPTY();
	}
	
	public static ExperimentalOptions getExperimentalOptions(PLResponse response) {
		return response!=null ? response.getExperimentalOptions() : ExperimentalOptions.EMPTY();
	}
	public static String getUnitName(PLResponse response) {
		return response!=null && response.unitName!=null ? response.unitName : null;
	}
	public static String getRealm(PLResponse response) {
		// The static realm, channel and region getters hide the placement: they return null or 0
		// while the unit is placed temporarily, and also for a null response or missing
		// updateParams.
		return response!=null && response.updateParams!=null ? isPlacedTemporarily(response) ? null : response.updateParams.origRealm   : null;
	}
	public static int getChannelID(PLResponse response) {
		return response!=null && response.updateParams!=null ? isPlacedTemporarily(response) ? 0 : response.updateParams.origChannel : 0;
	}
	public static int getRegionID(PLResponse response) {
		return response!=null && response.updateParams!=null ? isPlacedTemporarily(response) ? 0 : response.updateParams.origRegion: 0;
	}
	
	public static boolean isPlacedTemporarily(PLResponse response) {
		return response!=null ? response.isPlacedTemporarily() : false;
	}
	/**
	 * True only for one fixed combination of company, region and channel ids.
	 */
	public boolean isPlacedTemporarily() {
		return getCompanyID()==1 && getRegionID()==24378 && getChannelID()==38;
	}
	
	public static int getCompanyID(PLResponse response) {
		return response!=null ? isPlacedTemporarily(response) ? 0 : response.getCompanyID() : 0;
	}
	
	/**
	 * Uses the instance getters, so it is not masked by the temporary placement the static getters
	 * check.
	 */
	public PLPlace getPlace() {
		PLPlace place = new PLPlace();
		place.companyID  = getCompanyID();
		place.channelID  = getChannelID();
		place.regionID   = getRegionID();
		return place;
	}
	public boolean isTextureViewSuggestedForWebViews() {
		if (_isTextureViewSuggestedForWebViews==null)
			_isTextureViewSuggestedForWebViews = _isTextureViewSuggestedForWebViews(this);
		return _isTextureViewSuggestedForWebViews;
	}
	public static boolean isTextureViewSuggestedForWebViews(PLResponse response) {
		// A null response gives true.
		return response!=null ? response.isTextureViewSuggestedForWebViews() : true;
	}
	/**
	 * Returns true if any layer with a non-empty transition has an active item rendered by the web
	 * or quick-note view class. Otherwise it returns false only for company id 79 and true for
	 * every other company.
	 */
	private static boolean _isTextureViewSuggestedForWebViews(PLResponse response) {
		Set<PLLayer> layers = response.getAllLayers();
		final Class<?> webViewClass = PLItemViewWeb.class;
		final Class<?> quickNoteViewClass = PLItemViewQuickNote.class;
		if (!CollectionsEx.isEmpty(layers))
			for (PLLayer layer : layers)
				if (!PLTransition.isEmpty(layer.transition))
					if (ListsEx.contains(layer.list.getActiveItems(), new Predicate<PLItemBase>() {
						@Override
						public boolean apply(PLItemBase item) {
							Class<?> clazz = PLItemViewBase.getClassForObject(item);
							return clazz==webViewClass || clazz==quickNoteViewClass;
						}
					}))
						return true;
		if (response.getCompanyID()==79)
			return false;
		else
			return true;
	}
	public static PLResponse getInstance(boolean loadDataIfNecessary) {
		return PLSyncJob.getLastSavedData(loadDataIfNecessary);
	}
	public static PLResponse getInstance() {
		return PLSyncJob.getLastSavedData(true);
	}
	public static PLResponse peekInstance() {
		return PLSyncJob.getLastSavedData(false);
	}
	public SizeEx getDisplaySize() {
		if (_displaySize==null) {
			PLView view = CollectionsEx.getFirst(views);
			if (view!=null)
				_displaySize = SizeEx.valueOf(view.xres, view.yres);
		}
		return _displaySize;
	}
	public static TimeZone getTimeZone(PLResponse resp) {
		// Resolved on each call, unlike the cached instance getTimeZone().
		return resp!=null ? TimeZoneUtils.getTimeZone(resp.timeZone) : null;
	}
	public static Locale getLocale(PLResponse resp) {
		// Returns null when the "lang" option is empty or the response is null.
		return resp!=null && !StringEx.isEmpty(resp.getExperimentalOption("lang")) ? LocaleUtils.getLocale(resp.getExperimentalOption("lang")) : null;
	}
	public TimeZone getTimeZone() {
		if (_timeZone==null)
			_timeZone = TimeZoneUtils.getTimeZone(timeZone);
		return _timeZone;
	}
	/**
	 * Reads the "wr" option as an integer. Any exception, including one from a null response, is
	 * printed and gives 0.
	 */
	public static int getUnitWebRenderer(PLResponse response) {
		try {
			return IntegerEx.valueOf(response.getExperimentalOption("wr"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static boolean isUnitWebRenderAvailable(PLResponse response) {
		return getUnitWebRenderer(response) > 0;
	}
	/**
	 * Picks additional files that exist and whose name starts with "webcert_". The map key is the
	 * text between the first and second underscore: "webcert_example.com" gives "example.com", and
	 * "webcert_a_b" gives "a". Files with empty content are skipped, and null is returned when no
	 * file matches.
	 */
	public Map<String, String> getCerts() {
		if (!CollectionsEx.isEmpty(additionalFiles)) {
			List<PLAdditionalFile> certFiles = ListsEx.filter(additionalFiles, new Predicate<PLAdditionalFile>() {
				@Override
				public boolean apply(PLAdditionalFile input) {
					return input!=null && input.exists() && StringUtils.startsWith(input.name, "webcert_");
				}
			});
			if (!CollectionsEx.isEmpty(certFiles)) {
				Map<String, String> certs = new HashMap<>();
				for (PLAdditionalFile file : certFiles) {
					String crt = FileEx.readString(file.getFile());
					if (!StringUtils.isEmpty(crt)) 
						certs.put(file.name.split("_")[1], crt);
				}
				return certs;
			}
		}
		return null;
	}
	/**
	 * Allowed when either the "allowexternalstorage" option or the data's externalStorage flag is
	 * set.
	 */
	public boolean isExternalStorageAllowed() { 
		return getExperimentalOptions().getBool("allowexternalstorage") ? true :
			   externalStorage ? true : false;
	}
	/**
	 * Returns the views whose schedules match the given moment.
	 */
	public List<PLView> getScheduledItems(final Date date) {
		return ListsEx.filter(views, new Predicate<PLView>() {
			@Override
			public boolean apply(PLView input) {
				return input.isScheduledAt(date);
			}
		});
	}
	public List<PLView> getScheduledItems(final DateComponents date) {
		return ListsEx.filter(views, new Predicate<PLView>() {
			@Override
			public boolean apply(PLView input) {
				return input.isScheduledAt(date);
			}
		});
	}
	/**
	 * Keeps only the scheduled views with the highest priority; priorities 1, 3 and 3 leave both
	 * views with priority 3. An empty list is returned as is.
	 */
	public List<PLView> getAvailableItems(Date date) {
		List<PLView> items = getScheduledItems(date);
		if  (!ListsEx.isEmpty(items)) {
			final PLView max  = Collections.max(items, PLView.comparatorByPriority);
			final int    prio = max.priority;
			items = ListsEx.filter(items, new Predicate<PLView>() {
				@Override
				public boolean apply(PLView item) {
					return item.priority==prio;
				}	
			});
		}
		return items;
	}
	/**
	 * Unlike the Date variant, a scheduled main view, when one exists, replaces the whole list, so
	 * the priority filter then keeps just that view.
	 */
	public List<PLView> getAvailableItems(DateComponents date) {
		List<PLView> items   = getScheduledItems(date);
		PLView primary       = ListsEx.search(items, new Predicate<PLView>() {
			@Override
			public boolean apply(PLView item) {
				return item.ismain;
			}	
		});
		if  (primary!=null)
			items = ListsEx.of(primary);
		if  (!ListsEx.isEmpty(items)) {
			final PLView max  = Collections.max(items, PLView.comparatorByPriority);
			final int    prio = max.priority;
			items = ListsEx.filter(items, new Predicate<PLView>() {
				@Override
				public boolean apply(PLView item) {
					return item.priority==prio;
				}
			});
		}
		return items;
	}
	public List<PLView> getAvailableItems() {
		return getAvailableItems(new Date());
	}
	public PLView getAvailableItem(DateComponents date) {
		return ListsEx.getFirst(getAvailableItems(date));
	}
	public PLView getAvailableItem() {
		return ListsEx.getFirst(getAvailableItems(new Date()));
	}
	/**
	 * Reads "syncPlaybackStartTime" through getInstance(), which may load saved data. The value
	 * "00:00:00" is given milliseconds before parsing. An empty value, no data or any exception
	 * gives null.
	 */
	public static TimeComponents getSyncStartTime() {
		try {
			PLResponse data = PLResponse.getInstance();
			if  (data!=null) {
				String time   = data.getExperimentalOptions().get("syncPlaybackStartTime");
				if (!StringEx.isEmpty(time)) {
					if (StringUtils.equals(time, "00:00:00"))
						time = "00:00:00.000";
					return TimeComponents.createFromString(time);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public List<PLItemBase> getSplashItems() {
		return ListsEx.filter(getAllItems(), new Predicate<PLItemBase>() {
			@Override public boolean apply(PLItemBase item) {
				return item.active && item.splash;
			}
		});
	}
	/**
	 * Builds, for each active splash item, a full-screen overlay view with one centred layer
	 * holding a copy of the item. The first view sets the size and rotation. The loop sits inside
	 * the try, so one failure skips the remaining splash items.
	 */
	public void importSplash() {
		try {
			List<PLItemBase> splash = getSplashItems();
			if  (!ListsEx.isEmpty(splash)) {
				PLView primary = CollectionsEx.getFirst(views);
				for (PLItemBase splashItem : splash) {
					Log.d(TAG, "Found splash item "+splashItem.id);
					
					// create container view
					PLView view  = new PLView();
					view.id      = splashItem.id;
					view.xres    = primary.xres;
					view.yres    = primary.yres;
					view.rotation= primary.rotation;
					view.layers  = new ArrayList<>();
					view.overlay = true;
					view.splashContainer = true;
					
					// create container layer for item
					Log.d(TAG, "Found children post "+ListsEx.size(splashItem.children));
					// Relies on the item→layer→view parent references wired during parsing.
					PLView parentView = splashItem.parent.get().parent.get();
					PLLayer parentLayer = splashItem.parent.get();
					// The clone is parsed again from its own JSON against the original view and
					// layer, which rebuilds its schedules and children.
					PLItemBase item = PLItemBase.clone(splashItem);
					parseItemData(this, item.json, parentView, parentLayer, item);
					
					// override with properties of splash
					item.setMedia(splashItem.getSplashMedia());
					if  (!ListsEx.isEmpty(item.children))
						for (PLChild child : item.children)
							child.setMedia(child.getSplashMedia());
					
					// override
					item.id       = -item.id;
					item.splash   = false;
					item.splashOnly = false;
					// Uses the item's splashScaleMode, or CONTAIN when that is not set.
					item.scaleMode=PLScaleModeConstants.coalesce(item.splashScaleMode, PLScaleModeConstants.CONTAIN);
					
					// set layerWidth/layerHeight to new full-screen layer
					item.viewWidth  = primary.xres;
					item.viewHeight = primary.yres;
					item.layerWidth = primary.xres;
					item.layerHeight= primary.yres;
					
					// remove splash option from the copy
					if (item.experimentalOptions!=null)
						item.experimentalOptions.remove("splash");
					
					// default size to layer size
					if (item.width ==0) item.width  = item.layerWidth; 
					if (item.height==0) item.height = item.layerHeight;
					item.outWidth  = primary.xres;
					item.outHeight = primary.yres;
					
					// re-scale to fit
					SizeEx innerSize = new SizeEx(item.width, item.height);
					SizeEx outerSize = new SizeEx(primary.xres, primary.yres);
					SizeEx newSize   = SizeEx.integral(PLScaleModeConstants.calculateSize(innerSize, outerSize, item.scaleMode));
					if  (newSize!=null) {
						item.width  = newSize.w;
						item.height = newSize.h;
						item.outWidth = newSize.w;
						item.outHeight= newSize.h;
					}
					
					// add new layer with item
					PLLayer layer = new PLLayer();
					layer.splash = true;
					layer.id    = item.id;
					// Centres the layer; for example, a 1440x1080 item in a 1920x1080 view gives
					// xpos 240 and ypos 0.
					layer.xpos  = (primary.xres-item.width )/2;
					layer.ypos  = (primary.yres-item.height)/2;
					layer.xres  = item.width;
					layer.active= true;
					layer.yres  = item.height;
					layer.viewWidth = primary.xres;
					layer.viewHeight= primary.yres;
					layer.splashContainer = true;
					layer.list.items.add(item);
					
					// get layer parent's background color of splash medias if possible and neccessary
					if (item.splashBackgroundColor!=null) {
						view.backgroundColor = item.splashBackgroundColor;
					} else if (!ListsEx.isEmpty(item.children) && ListsEx.getFirst(item.children)!=null && (ListsEx.getFirst(item.children).getSplashMedia())!=null) {
						view.backgroundColor = ListsEx.getFirst(item.children).getSplashMedia().backgroundColor;
					} else if (item.getMedia()!=null && item.getMedia().backgroundColor!=null)
						view.backgroundColor = splashItem.getSplashMedia().backgroundColor;
					
					// The view goes into both splashViews and views, so the splash copy also
					// appears in getAllItems.
					view.layers.add(layer);
					splashViews.add(view);
					views.add(view);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Trigger availability is answered by PLTriggerService for this data.
	 */
	public boolean isNamedTriggersAvailable() { return !ListsEx.isEmpty(PLTriggerService.getInstance().getAllNamedTriggersForData(this));   }
	public boolean isRealTimeAvailable()      { return getExperimentalOptions().getBool("realTime");   }
	public boolean isUserTriggersAvailable()  { return PLTriggerService.getInstance().isUserTriggersForData(this);     }
	public boolean isSystemTriggersAvailable(){ return PLTriggerService.getInstance().isSystemTriggersForData(this);   }
	/**
	 * True when the "remotecontrol" option contains "server", ignoring case.
	 */
	public boolean isRemoteRemoteControlAvailable() { return StringUtils.containsIgnoreCase(getExperimentalOptions().get("remotecontrol"), "server");    }
	public boolean isRemoteControlAvailable() { 
		return getExperimentalOptions().getBool("remotecontrol") ? true :
							 false;
	}
	/**
	 * Returns the cached set when it is set; otherwise builds a new set on each call.
	 */
	public Set<BackgroundWorker> getBackgroundWorkers() {
		if (_backgroundWorkers!=null)
			return _backgroundWorkers;
		else
			return _getBackgroundWorkers();		
	}
	/**
	 * Adds a "Trigger service" worker when any trigger or remote feature is on and a push client
	 * URL exists; the URL gets this unit's companyID as a parameter. It then adds one worker per
	 * item marked worker=1 that has a link. Errors in the item step are ignored.
	 */
	public Set<BackgroundWorker> _getBackgroundWorkers() {
		Set<BackgroundWorker> workers = new HashSet<>();
		try  {
			// trigger service?
			if (isRealTimeAvailable() || isNamedTriggersAvailable() || isUserTriggersAvailable() || isSystemTriggersAvailable() || isRemoteRemoteControlAvailable()) {
				String url = PLResponseConfig.getPushClient(this);
				if  (!StringEx.isEmpty(url)) {
					url = URI.createURL(url, MapEx.of(new HashMap<String,String>(), "companyID", String.valueOf(getCompanyID())));
					workers.add(new BackgroundWorker("Trigger service", url));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// items
			for (PLItemBase item : getAllItems())
				if (StringUtils.equals(item.getExperimentalOptions().get("worker"), "1") && !StringUtils.isEmpty(item.link))
					workers.add(new BackgroundWorker(item.name, item.link));
		} catch (Exception e) {
		}
		
		return workers;
	}
	
	/**
	 * Exceptions are swallowed, so a failure leaves the item partly updated.
	 */
	private static void parseItemData(PLResponse resp, JSONObjectEx itemObj, PLView view, PLLayer layer, PLItemBase item) {
		try {	
			if (itemObj.has("schedules"))
				item.schedules = new PLSchedules(itemObj.getJSONObjects("schedules"));
			
			// override fileserver parameters
			HashMap<FileServer.FileServerParamConstants, String> fs = FileServer.FileServerParamConstants.createFromJSON(itemObj.getJSONObject("fileserverParameters"));
			if  (fs!=null)	
				if  (item.fileserverParameters!=null)
					item.fileserverParameters.putAll(fs);
				else
					item.fileserverParameters = fs;
			
			// lower volume level
			item.volumeLevel = item.volumeLevel * layer.volumeLevel * view.volumeLevel;
			
			if (itemObj.has("children")) {
				Collection<JSONObjectEx> children = itemObj.getJSONObjects2("children");
				// Each child takes the layer size and the item's object id, scale mode and
				// file-server settings, and inherits resize and crop only where its own values are
				// null.
				item.children = ListsEx.transform(children, jo -> {
					final PLChild child = new PLChild(jo);
					child.layerWidth  = layer.xres;
					child.layerHeight = layer.yres;
					child.objectID    = item.objectID;
					child.scaleMode   = item.scaleMode;
					child.useFileServer        = item.useFileServer;
					child.servers              = item.servers;
					child.fileServers          = item.fileServers;
					child.fileserverParameters = item.fileserverParameters;
					
					// inherit resize and crop values from parent item?
					if (child.resize==null) child.resize = item.resize;
					if (child.crop  ==null) child.crop   = item.crop;
					return child;
				});
				
				// child page counter
				if (!ListsEx.isEmpty(item.children))
					for (int i=0; i<item.children.size(); i++)
						item.children.get(i).page = i;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Falls back to SCREEN when productType was never parsed.
	 */
	public PLProductTypeConstants getProductType() {
		return productType == null ? PLProductTypeConstants.SCREEN : productType;
	}
	/**
	 * Scans library files whose fileName contains "ippappLib_". A link with kind=js sets info.js
	 * and one with kind=css sets info.css, each set to the text after the first underscore with
	 * the extension removed. A later match overwrites an earlier one. It returns null when nothing
	 * matches.
	 */
	public QuicknoteLibraryInfo getQuicknoteLibraryInfo() {
		try {
			if (!CollectionsEx.isEmpty(libraryFiles)) {
				QuicknoteLibraryInfo info = null;
				for (PLAdditionalFile file : libraryFiles) {
					String fileName = file.fileName;
					if (StringUtils.contains(fileName, "ippappLib_")) {
						if        (StringUtils.contains(file.link, "kind=js")) {
							if (info==null) info = new QuicknoteLibraryInfo();
							info.js  = fileName.split("_", 2)[1];
							info.js  = StringEx.getAbsolutePathWithoutExtension(info.js);
						} else if (StringUtils.contains(file.link, "kind=css")) {
							if (info==null) info = new QuicknoteLibraryInfo();
							info.css = fileName.split("_", 2)[1];
							info.css = StringEx.getAbsolutePathWithoutExtension(info.css);
						}
					}
				}
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True when unitName starts with a fixed prefix, ignoring case.
	 */
	public static boolean isDevelopmentUnit(PLResponse response) { 
		if  (response!=null) {
			try {
				if (StringUtils.startsWithIgnoreCase(response.unitName, "!@ Testspelare "))
					return true;
			} catch (Exception e) {}
		}
		return false;
	}
	/**
	 * Uses getInstance(), which may load the saved data.
	 */
	public static boolean isDevelopmentUnit() { return isDevelopmentUnit(getInstance()); }
	
	public static PLPlace getPlace(PLResponse response) {
		return response!=null ? response.getPlace() : null;
	}
	
	/**
	 * When updateParams exists, its origRealm is returned even if that is null; the parsed realm
	 * is used only without updateParams.
	 */
	public String getRealm() { 
		return updateParams!=null ? updateParams.origRealm : 
			   realm!=null ? realm : 
			   null; 
	}
	
	public boolean isEmpty() {
		return ListsEx.isEmpty(ListsEx.filter(getAllItems(), PLItemBase.filterActive3));
	}
	
	/**
	 * Supported when the unit's "softkeyboard" option is set, or when "inheritsoftkeyboard" is set
	 * and at least one item sets "softkeyboard".
	 */
	public boolean isSoftKeyboardSupported() {
		return getExperimentalOptions().getBool("softkeyboard") ? true :
			(getExperimentalOptions().getBool("inheritsoftkeyboard") && !ListsEx.isEmpty(ListsEx.filter(getAllItems(), new Predicate<PLItemBase>() {
				@Override public boolean apply(PLItemBase item) {
					return item.getExperimentalOptions().getBool("softkeyboard");
				}
			})));
	}
	
	/**
	 * Works like isSoftKeyboardSupported, using the "keyboard" and "inheritkeyboard" options.
	 */
	public boolean isKeyboardSupported() {
		return getExperimentalOptions().getBool("keyboard") ? true :
			(getExperimentalOptions().getBool("inheritkeyboard") && !ListsEx.isEmpty(ListsEx.filter(getAllItems(), new Predicate<PLItemBase>() {
				@Override public boolean apply(PLItemBase item) {
					return item.getExperimentalOptions().getBool("keyboard");
				}
			})));
	}
	
	/**
	 * Returns ADJUST_PAN when the unit's or any item's "softkeyboard" value is "pan", ignoring
	 * case, and ADJUST_RESIZE otherwise or on error. It returns STATE_ALWAYS_HIDDEN when the soft
	 * keyboard is not supported.
	 */
	public int getSoftKeyboardMode() {
		if (isSoftKeyboardSupported()) {
			try {
				if (StringUtils.equalsIgnoreCase(getExperimentalOptions().get("softkeyboard"), "pan"))
					return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
				else
					return !ListsEx.isEmpty(ListsEx.filter(getAllItems(), new Predicate<PLItemBase>() {
						@Override
						public boolean apply(PLItemBase item) {
							if (StringUtils.equalsIgnoreCase(item.getExperimentalOptions().get("softkeyboard"), "pan"))
								return true;
							return false;
						}
					})) ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			} catch (Exception e) {}
			return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		} else
			return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
	}
	
	public int getInterval() {
		return interval;
	}

	/**
	 * In these interval getters, an "...Int" option is in seconds and multiplied by 1000, and an
	 * "...Interval" option goes through getDuration. The report and command intervals fall back to
	 * the sync interval.
	 */
	public int getReportInterval() {
		return getExperimentalOptions().has("reportInt")      ? getExperimentalOptions().getInt("reportInt")*1000 :
			   getExperimentalOptions().has("reportInterval") ? getExperimentalOptions().getDuration("reportInterval") : getInterval();
	}
	
	public int getCommandInterval() {
		return getExperimentalOptions().has("commandInt")      ? getExperimentalOptions().getInt("commandInt")*1000 :
			   getExperimentalOptions().has("commandInterval") ? getExperimentalOptions().getDuration("commandInterval") : getInterval();
	}
	
	/**
	 * Defaults to 86,400,000 ms, which is 24 hours.
	 */
	public int getUpgradeInterval() {
		return getExperimentalOptions().has("upgradeInt")      ? getExperimentalOptions().getInt("upgradeInt")*1000 :
			   getExperimentalOptions().has("upgradeInterval") ? getExperimentalOptions().getDuration("upgradeInterval") : 24*60*60*1000;
	}
	
	/**
	 * Defaults to 900,000 ms, which is 15 minutes.
	 */
	public int getTimeInterval() {
		return getExperimentalOptions().has("timeInt")      ? getExperimentalOptions().getInt("timeInt")*1000 :
			   getExperimentalOptions().has("timeInterval") ? getExperimentalOptions().getDuration("timeInterval") : 15*60*1000;
	}
	
	public int getOfflineInterval() {
		// Takes the largest "rebootOfflineTimeout" across items. The unit's own value, when
		// present, caps it with min: items at 600000 and 1200000 with a unit value of 900000 give
		// 900000. A result of 0 falls back to the offline options, then to 14,400,000 ms, which is
		// 4 hours.
		int ret = ListsEx.maxInt(ListsEx.transform(getAllItems(), new Function<PLItemBase, Integer>() {
			@Override
			public Integer apply(PLItemBase itemBase) { return itemBase.getExperimentalOptions().getDuration("rebootOfflineTimeout"); }
		}));
		
		if  (getExperimentalOptions().has("rebootOfflineTimeout"))	 ret = Math.min(ret, getExperimentalOptions().getDuration("rebootOfflineTimeout"));
		return ret!=0 ? ret : 
			   getExperimentalOptions().has("offlineInt")      ? getExperimentalOptions().getInt("offlineInt")*1000 :
			   getExperimentalOptions().has("offlineInterval") ? getExperimentalOptions().getDuration("offlineInterval") : (4*60*60*1000);
	}
	
	public int getRebootInterval() {
		// Defaults to 604,800,000 ms, which is 7 days and still fits in an int.
		return getExperimentalOptions().has("rebootInt")      ? getExperimentalOptions().getInt("rebootInt")*1000 :
			   getExperimentalOptions().has("rebootInterval") ? getExperimentalOptions().getDuration("rebootInterval") : 7*24*60*60*1000;
	}
	
	public int getClearWebCacheInterval() {
		// 0 means clearing the web cache is off unless an option sets an interval.
		return getExperimentalOptions().has("clearWebCacheInt")      ? getExperimentalOptions().getInt("clearWebCacheInt")*1000 :
			   getExperimentalOptions().has("clearWebCacheInterval") ? getExperimentalOptions().getDuration("clearWebCacheInterval") : 0; // disabled
	}
	
	public int getMaintenanceInterval() {
		return 24*60*60*1000;
	}
	
	/***
	 * @return 1 if no active scheduled items are available, null if all ok
	 */
	public Integer getError() { 
		// Built on getAllActiveScheduledItems3, which uses the same predicate as
		// getAllActiveItems4.
		if (CollectionsEx.isEmpty(getAllActiveScheduledItems3()))
			return 1;
		else
			return null; 
	}
	
	/**
	 * No fallback; the value is whatever getDuration returns for "reloadInterval".
	 */
	public int getReloadInterval() {
		return getExperimentalOptions().getDuration("reloadInterval"); 
	}





}
