/*
 * Connects a web page shown in a PLWebView to the native player. The page posts JSON such as
 * {"command":"requestSync","callback":7,"params":["sync"]} to _postMessage, which finds a public
 * method of this class by name (ignoring case) with one more argument than params, then invokes it
 * with a PLPlayerResponseCallback as its last argument. Replies and lifecycle events go back
 * through sendData, which Base64-encodes a JSON map and runs window.postMessage in the page on the
 * UI thread. Lifecycle calls move eventState from load to show, activate, deactivate, then hide or
 * unload. Each step is taken only from the state before it, and events reach the page only after
 * sendReadyEvent sets isReady. Date/time-change broadcasts go to every player in the static
 * activePlayers set.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;

import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.enums.PLRemoteConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.CpuGovernorService;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.LedUnit;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NTPOffsetJob;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.EventState;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLWebView;
import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DateTimeChangeListener;
import com.pelnoro.shared.objects.DateTimeChangeListeners;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IadeaSystemCommand;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLPlayer {
	private static final String TAG = "PLPlayer";

	/**
	 * Put under "context" in every message that sendData posts to the page.
	 */
	private static final String POSTMESSAGE_CONTEXT = "playippplayer";
	/**
	 * Lower bound in milliseconds that changePlaylistItemDuration applies; a requested 2000
	 * becomes 5000.
	 */
	private static final int PLAYLIST_ITEM_MINIMUM_DURATION = 5000; // ms

	/**
	 * Events are built here, and many replies are delivered here, one at a time in submission
	 * order and off the UI thread, so work queued earlier reaches the page first.
	 */
	private static final Executor executor = ExecutorsEx.newSingleThreadExecutor();
	/**
	 * Players between onLoad and onHide. It is null until the first prepareCommon, then a set
	 * backed by a WeakHashMap, so a player that is garbage-collected drops out without an explicit
	 * remove.
	 */
	public static Set<PLPlayer> activePlayers;
	/**
	 * One minute, in milliseconds.
	 */
	public static final long WAKELOCK_TIMEOUT = 60 * 1000;

	/**
	 * Iterates over a copy, so players can be added or removed while the loop runs. If
	 * activePlayers is still null, the copy throws and the catch below absorbs it.
	 */
	private final OnChangedListener<PLSyncJob> onSyncChangeListener = source -> {
		try {
			for (PLPlayer object : new ArrayList<>(PLPlayer.activePlayers)) {
				if (object == null) {
					continue;
				}
				object.sendEventAsync("syncChanged");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
	/**
	 * Playlists the page registered, keyed by playlist id; getPlaylist and unregisterPlaylist look
	 * them up, and terminate stops them all.
	 */
	private final SparseArray<PLPlayerPlaylist> playlists = new SparseArray<>();
	/**
	 * Triggers added by registerTrigger, held so that onUnload, onDestroy and terminate can remove
	 * them from the shared trigger service.
	 */
	private List<PLTriggerService.PLUserTrigger> _userTriggers = null;
	/**
	 * At most one per player; registerKeyListener reuses it and only swaps its callback.
	 */
	private PLPlayerKeyListener keyListener;

	public static OnChangedListeners<PLPlayer> OnPlaylistChangedListeners = new OnChangedListeners<>();
	public PLItemViewBase<?> source;
	public PLItemBase item;
	public EventState eventState;
	/**
	 * Set by sendReadyEvent; until then sendEvent drops every event, so the page hears nothing
	 * before it has announced itself.
	 */
	private boolean isReady = false;

	/**
	 * Null is tolerated by evaluateJavascript but not by setMediaPlaybackRequiresUserGesture.
	 */
	private final PLWebView webView;

	public static Executor getExecutor() {
		return executor;
	}

	public PLPlayer(final PLItemViewWeb _source, final PLWebView webView) {
		this.source = _source;
		this.webView = webView;
		this.item = _source.getObject();
	}

	/**
	 * Reads the layer on the caller's thread, then builds and posts the event on the executor.
	 * Nothing is sent if the item view has no parent view or layer.
	 */
	private void sendEventAsync(final String name) {
		try {
			if (source.parentView != null) {
				PLLayer layer = source.parentView.getObject();
				if (layer != null) {
					getExecutor().execute(() -> sendEvent(name, layer));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name is mapped through EventStateConstants and replaced by the lowercased constant name;
	 * a name with no constant becomes null and the event is dropped, as is any event before
	 * isReady.
	 */
	private void sendEvent(String eventName, PLLayer layer) {
		try {
			Log.d(TAG, "Sending event " + eventName);
			eventName = EventStateConstants.get(eventName) != null ? EventStateConstants.get(eventName).name().toLowerCase() : null;
			if (eventName != null && this.isReady) {
				Map<String, Object> params = new HashMap<>();
				// The item's state JSON becomes the event params. Each extra key is put in its own
				// try, so one failing lookup leaves the other keys in place.
				JSONObject stateJson = this.source.state != null ? this.source.state.toJSON() : new JSONObject();

				try {
					stateJson.put("parent", this.getParentBaseInfo());
				} catch (Exception e2) {

				}
				try {
					stateJson.put("system", this.getSystemBaseInfo());
				} catch (Exception e2) {

				}
				try {
					stateJson.put("client", this.getClientBaseInfo());
				} catch (Exception e2) {

				}
				try {
					stateJson.put("name", eventName);
				} catch (JSONException e) {

				}

				params.put("command", "EVENT");
				params.put("name", eventName);
				params.put("params", stateJson);
				this.sendData(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void sendResponse(final String command, final int callback, final Object result, final Map<String, Object> tag) {
		final Map<String, Object> object = new HashMap<>();
		object.put("command", command);
		object.put("callback", callback);

		Object param = result;
		// Unwraps to the inner JSONObject, so that JSON serialisation of the map sees a JSONObject
		// rather than the wrapper.
		if (param instanceof JSONObjectEx) {
			param = ((JSONObjectEx) param).parent;
		}

		if (tag != null) {
			object.put("target", tag.get("uuid"));
			Set<String> keys = tag.keySet();
			for (String key : keys) {
				object.put(key, tag.get(key));
			}
		}

		// A null result goes out as false. "success" is always true here; failures are reported
		// through the callback's onError, not through this method.
		object.put("returnValue", param == null ? false : param);
		object.put("success", true);
		this.sendData(object);
	}

	/**
	 * Adds target and context to the caller's map. Base64 with NO_WRAP leaves only letters,
	 * digits, '+', '/' and '=', so the payload can sit inside the single-quoted JavaScript literal
	 * below; the page turns it back into text with atob.
	 */
	private void sendData(final Map<String, Object> data) {
		data.put("target", this.getUUID());
		data.put("context", POSTMESSAGE_CONTEXT);

		final String json = new JSONObject(data).toString();
		final String dataString = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
		Log.d(TAG, "Sending response w size " + StringUtils.length(json));

		this.evaluateJavascript("window.postMessage(atob('" + dataString + "'), '*')");
	}

	/**
	 * WebView calls must run on the UI thread, so the script is posted there with no delay. The
	 * script's return value is discarded.
	 */
	public void evaluateJavascript(final String javascript) {
		ThreadEx.runOnUIThread(() -> {
			if (webView != null) {
				webView.evaluateJavascript(javascript, null);
			}
		}, 0L);

	}

	@SuppressWarnings("unused")
	public void onShow() {
		this.onLoad();
		if (!(this.eventState == EventState.LOAD)) {
			return;
		}
		this.eventState = EventState.SHOW;
		this.sendEventAsync("show");
	}

	@SuppressWarnings("unused")
	public void onHide() {
		if (!(this.eventState == EventState.DEACTIVATE)) {
			return;
		}
		this.eventState = EventState.HIDE;
		this.sendEventAsync("hide");

		if (keyListener != null) {
			keyListener.stop();
			keyListener = null;
		}
		if (activePlayers != null) {
			activePlayers.remove(this);
		}
	}

	/**
	 * Static, so the shared set-up in prepareCommon runs once per process no matter how many
	 * players load.
	 */
	private static boolean prepareCommonDone = false;

	@SuppressWarnings("Convert2Lambda")
	public static void prepareCommon() {
		if (prepareCommonDone) { // already prepared
			return;
		}
		prepareCommonDone = true;

		// Weak keys let the set hold players without keeping them alive.
		activePlayers = Collections.newSetFromMap(new WeakHashMap<>());
		DateTimeChangeListeners.getInstance().add(onDateTimeChangeListener);
	}

	/**
	 * Fans a date or time change out to every active player, again over a copy of the set.
	 */
	private static final DateTimeChangeListener onDateTimeChangeListener = () -> {
		try {
			for (PLPlayer object : new ArrayList<>(PLPlayer.activePlayers)) {
				if (object == null) {
					continue;
				}
				object.sendEventAsync("dateTimeChanged");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	@SuppressWarnings("unused")
	public void onLoad() {
		if (this.eventState == EventState.UNLOAD) {
			this.eventState = null;
		}
		if (this.eventState != null) {
			return;
		}
		this.eventState = EventState.LOAD;
		prepareCommon();
		this.sendEventAsync("load");
		if (activePlayers != null) {
			activePlayers.add(this);
		}
	}

	@SuppressWarnings("unused")
	public void onUnload() {
		if (!(this.eventState == EventState.DEACTIVATE)) {
			return;
		}
		this.eventState = EventState.UNLOAD;
		this.sendEventAsync("unload");
		if (keyListener != null) {
			keyListener.stop();
			keyListener = null;
		}

		if (_userTriggers != null) {
			PLTriggerService.getInstance().removeUserTriggers(_userTriggers);
			_userTriggers = null;
		}
	}

	@SuppressWarnings("unused")
	public void onActivate() {
		if (!(this.eventState == EventState.SHOW)) {
			return;
		}
		this.eventState = EventState.ACTIVATE;
		this.sendEventAsync("activate");
	}

	@SuppressWarnings("unused")
	public void onDeactivate() {
		if (!(this.eventState == EventState.ACTIVATE)) {
			return;
		}
		this.eventState = EventState.DEACTIVATE;
		this.sendEventAsync("deactivate");
	}

	@SuppressWarnings("unused")
	public void onDestroy() {
		this.sendEventAsync("destroy");
		if (keyListener != null) {
			keyListener.stop();
			keyListener = null;
		}

		if (_userTriggers != null) {
			PLTriggerService.getInstance().removeUserTriggers(_userTriggers);
			_userTriggers = null;
		}
	}

	@SuppressWarnings("Convert2Lambda")
	public void getInfo(final ResponseCallback<PLPlayer> callback) {
		Map<String, Object> object = this.source.state.toMap();

		try {
			object.put("parent", this.getParentBaseInfo());
		} catch (Exception ignored) {
		}
		try {
			object.put("system", this.getSystemBaseInfo());
		} catch (Exception ignored) {
		}
		try {
			object.put("client", this.getClientBaseInfo());
		} catch (Exception ignored) {
		}

		try {
			object.put("lastSyncRequest", DateUtils.toISOString(PLSyncJob.lastRequestDate.toDate()));
		} catch (Exception ignored) {
		}
		try {
			object.put("lastSyncResponse", DateUtils.toISOString(PLSyncJob.lastResponseDate.toDate()));
		} catch (Exception ignored) {
		}
		try {
			object.put("lastCommandRequest", DateUtils.toISOString(PLCommandJob.lastRequestDate.toDate()));
		} catch (Exception ignored) {
		}
		try {
			object.put("lastCommandResponse", DateUtils.toISOString(PLCommandJob.lastResponseDate.toDate()));
		} catch (Exception ignored) {
		}
		callback.onSuccess(object);
	}

	@SuppressWarnings("unused")
	public void getNetworkInfo(ResponseCallback<PLPlayer> callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("ip", NetworkListener.getIpAddress());
			object.put("online", !StringUtils.isEmpty(NetworkListener.getIpAddress()));
		} catch (Exception e) {

		}
		callback.onSuccess(object);
	}

	@SuppressWarnings({"Convert2Lambda", "unused"})
	public void getPerformanceInfo(ResponseCallback<PLPlayer> callback) {
		JSONObject object = new JSONObject();
		final String block = StringUtils.repeat("a", 10485760);
		final double blockSize = 10485760;

		try {
			File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "block.dat");
			FileEx.writeString(file, "null");
			FileEx.deleteFile(file);

			long writeTime = ThreadEx.measure(new Runnable() {
				@Override
				public void run() {
					FileEx.writeString(file, block);
				}
			});
			double writeSpeed = blockSize / (writeTime / 1000.0);

			object.put("sdcardWriteSpeed", FileEx.formatSpeed(writeSpeed));
			long readTime = ThreadEx.measure(new Runnable() {
				@Override
				public void run() {
					FileEx.readString(file);
				}
			});
			double readSpeed = blockSize / (readTime / 1000.0);

			object.put("sdcardReadSpeed", FileEx.formatSpeed(readSpeed));
			FileEx.deleteFile(file);

			File internalFile = PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, "block.dat");
			FileEx.writeString(internalFile, "null");
			FileEx.deleteFile(internalFile);

			long internalWriteTime = ThreadEx.measure(new Runnable() {
				@Override
				public void run() {
					FileEx.writeString(internalFile, block);
				}
			});
			double internalWriteSpeed = blockSize / (internalWriteTime / 1000.0);

			object.put("internalWriteSpeed", FileEx.formatSpeed(internalWriteSpeed));
			long internalReadTime = ThreadEx.measure(new Runnable() {
				@Override
				public void run() {
					FileEx.readString(internalFile);
				}
			});
			double internalReadSpeed = blockSize / (internalReadTime / 1000.0);

			object.put("internalReadSpeed", FileEx.formatSpeed(internalReadSpeed));
			FileEx.deleteFile(internalFile);
		} catch (Exception e) {

		}
		callback.onSuccess(object);
	}

	/**
	 * Opens the event gate for sendEvent; a second call is only logged. The reply carries the NTP
	 * offset, the current NTP timestamp in milliseconds and the state counter, which is 0 when
	 * there is no state.
	 */
	public void sendReadyEvent(ResponseCallback<PLPlayer> callback) {
		Log.w(TAG, "sendReadyEvent");
		if (this.isReady) {
			Log.w(TAG, "sendReadyEvent called multiple times");
		}
		this.isReady = true;
		final Map<String, Object> data = new HashMap<>();
		data.put("ntp", NTPOffsetJob.offset);
		data.put("timestamp", NTPDate.now().toDate().getTime());
		data.put("counter", this.source != null && this.source.state != null ? this.source.state.counter : 0);
		data.put("client", this.getClientBaseInfo());
		data.put("system", this.getSystemBaseInfo());
		data.put("parent", this.getParentBaseInfo());

		callback.onSuccess(data);
	}

	/**
	 * Used as the "target" of every outgoing message.
	 */
	public String getUUID() {
		return ((PLItemViewWeb) source).getUUID();
	}

	@SuppressWarnings("unused")
	public void sendPing(ResponseCallback<PLPlayer> callback) {
		callback.onSuccess();
	}

	@SuppressWarnings("unused")
	public void ping(ResponseCallback<PLPlayer> callback) {
		sendPing(callback);
	}

	@SuppressWarnings("Convert2Lambda")
	public void sendPendingQueue(final ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (eventState != null) {
					sendEventAsync(eventState.name());
				}
				getExecutor().execute(callback::onSuccess);
			}
		});
	}

	/**
	 * Logs the stack when present and otherwise the message; the callback is never answered.
	 */
	public void sendError(final Map<String, String> object, PLPlayerResponseCallback callback) {
		PLLog.e("JS Error : " + object.get(!object.containsKey("stack") ? "message" : "stack"));
	}

	public void sendError(final JSONObject object, PLPlayerResponseCallback callback) {
		this.sendError(JSONEx.getMap(object), callback);
	}

	@SuppressWarnings("unused")
	public void getPlaylists(final JSONObject json, PLPlayerResponseCallback callback) {
		getPlaylists(new PLPlayerPlaylist.Options(new JSONObjectEx(json)), callback);
	}

	/**
	 * Returns null for a null state; otherwise start date, end date and the exported item.
	 */
	private Map<String, Object> exportState(PLListState state) {
		if (state == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<>();
		result.put("startDate", state.getStartNTPDate());
		result.put("endDate", state.getEndNTPDate());
		result.put("item", exportItem(state.item));
		return result;
	}

	@SuppressWarnings("unused")
	private Map<String, Object> exportLayer(PLLayer layer) {
		if (layer == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<>();
		result.put("name", layer.name);
		result.put("type", layer.type);
		return result;
	}

	/**
	 * A widgetTemplateID of 0 is left out. publishDate is added only when the parent view resolves
	 * it to a non-empty UTC string.
	 */
	private Map<String, Object> exportItem(PLItemBase item) {
		if (item == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<>();
		result.put("name", item.name);
		if (item.widgetTemplateID != 0) {
			result.put("widgetTemplateID", item.widgetTemplateID);
		}
		if (item.publishDate != null) {
			String value = DateEx.convertToUTCString(getPublishDate(item));
			if (!StringEx.isEmpty(value)) {
				result.put("publishDate", value);
			}
		}
		result.put("priority", item.priority);
		result.put("type", item.type);
		return result;
	}

	/**
	 * Returns null when there is no parent view or the lookup throws.
	 */
	private Date getPublishDate(PLItemBase item) {
		try {
			return source.parentView.getPublishDate(item);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The three annotations expose this method to the platform WebView and to the Chromium and
	 * Crosswalk WebView variants.
	 */
	@SuppressWarnings("Convert2Lambda")
	@JavascriptInterface
	@org.chromium.content.browser.JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void _postMessage(String message) {
		List<Object> params = new ArrayList<>();
		String command;
		int callback;
		try {
			// A malformed message, or one missing command or callback, is dropped here with no
			// reply, because no callback id is known to answer.
			JSONObjectEx object = new JSONObjectEx(new JSONObject(message));
			command = object.getString("command");
			callback = object.getInt("callback");
			Log.d(TAG, "Received command " + command);
			JSONArray array = object.getJSONArray("params");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					params.add(array.get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		PLPlayerResponseCallback responseCallback = new PLPlayerResponseCallback(this, command, callback, this.getUUID());
		// One more argument than params, for the callback. For example, ["sync"] looks for a
		// two-argument method named requestSync in any case and finds requestSync(String,
		// callback).
		final Method method = ClassEx.getMethodIgnoreCase(this.getClass(), command, ListsEx.size(params) + 1);
		final boolean isMainThread = isMainThread(method);

		if (method != null) {
			if (isMainThread) {
				ThreadEx.runOnUIThread(() -> {
					invoke(method, params, responseCallback);
				});
			} else {
				invoke(method, params, responseCallback);
			}
		} else {
			responseCallback.onError(new NoSuchMethodException());
		}
	}

	/**
	 * Only getPlaylists is moved to the UI thread; every other command runs on the thread that
	 * called _postMessage.
	 */
	private boolean isMainThread(final Method method) {
		if (method == null) {
			return false;
		}
		switch (method.getName()) {
			case "getPlaylists":
				return true;
		}
		return false;
	}

	/**
	 * Spreads up to three params before the callback. Any other count falls to the last branch,
	 * where the argument count does not match and the IllegalArgumentException goes to onError. A
	 * param of the wrong type fails the same way. An exception thrown inside the method arrives
	 * wrapped in InvocationTargetException.
	 */
	private void invoke(final Method method, final List<Object> params, ResponseCallback<PLPlayer> callback) {
		Log.d("PLPlayer", String.format("Invoking method %s with %d parameters", method.getName(), ListsEx.size(params)));
		try {
			if (params != null && params.size() == 3) {
				method.invoke(this, params.get(0), params.get(1), params.get(2), callback);
			} else if (params != null && params.size() == 2) {
				method.invoke(this, params.get(0), params.get(1), callback);
			} else if (params != null && params.size() == 1) {
				method.invoke(this, params.get(0), callback);
			} else {
				method.invoke(this, callback);
			}
		} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
			e.printStackTrace();
			callback.onError(e);
		}
	}

	public void getPlaylists(PLPlayerPlaylist.Options options, ResponseCallback<PLPlayer> callback) {
		// Runs on the UI thread via isMainThread. It replies with an empty object when no running
		// state matches.
		PLScreenView.State state = PLScreenView.getInstance().getRunningState(options);
		JSONObject data = state != null ? state.toJSON() : JSONObjectEx.EMPTY;

		if (callback != null) {
			callback.onSuccess(data);
		}
	}

	public void changePlaylistItemDurationRelativeNow(Integer value, ResponseCallback<PLPlayer> callback) {
		// Turns "value ms from now" into a duration measured from the item's start. If the item
		// started 12000 ms ago and value is 3000, then now − start = 12000 and the duration
		// becomes 15000, before the minimum is applied.
		value = IntegerEx.valueOf(Long.valueOf(NTPDate.now().getElapsedTime() + value - source.state.startDate.getElapsedTime()));
		changePlaylistItemDuration(value, callback);
	}

	public void changePlaylistItemDuration(Integer value, ResponseCallback<PLPlayer> callback) {
		// Clamp first, so any later path sees at least 5000 ms.
		value = Math.max(value, PLAYLIST_ITEM_MINIMUM_DURATION);

		try {
			Log.d(TAG, "changePlaylistItemDuration called with duration of " + value + " ms for object " + this.item.name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean ok = false;

		// ok stays false when there is no parent view or changeState throws. The reply is always
		// onSuccess with ok, never onError.
		try {
			source.parentView.changeState(source.state, PLListStatics.Value.ofDuration(value));
			ok = true;
		} catch (Exception e) {
		}

		if (callback != null) {
			callback.onSuccess(ok);
		}
	}

	/**
	 * The date string is passed on unparsed; failures are reported as false.
	 */
	public void changePlaylistItemPublishDate(String value, ResponseCallback<PLPlayer> callback) {
		boolean ok = false;

		try {
			source.parentView.changeState(source.state, PLListStatics.Value.ofPublishDate(value));
			ok = true;
		} catch (Exception ignored) {
		}

		if (callback != null) {
			callback.onSuccess(ok);
		}
	}

	public void skipPlaylistItem(JSONObject params, ResponseCallback<PLPlayer> callback) {
		try {
			Log.d(TAG, "skipPlaylistItem called for object " + this.item.name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean ok = false;
		try {
			// minimumDuration defaults to 0 when the page leaves it out.
			int minimumDuration = JSONObjectEx.getInt(params, "minimumDuration", 0);
			source.parentView.changeState(source.state, PLListStatics.Value.ofSkipped(true, minimumDuration));
			ok = true;
		} catch (Exception ignored) {
		}
		if (callback != null) {
			callback.onSuccess(ok);
		}
	}

	@SuppressWarnings("unused")
	public void skipPlaylistItem(ResponseCallback<PLPlayer> callback) {
		boolean ok = false;
		try {
			source.parentView.changeState(source.state, PLListStatics.Value.ofSkipped(true));
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (callback != null) {
			callback.onSuccess(ok);
		}
	}

	@SuppressWarnings("unused")
	public void getPlaylist(int playlistID, ResponseCallback<PLPlayer> callback) {
		PLPlayerPlaylist playlist = playlists.get(playlistID);
		if (playlist != null) {
			callback.onSuccess((JSONObject) playlist.getJSON());
		} else {
			callback.onError(new Exception("No such playlist"));
		}
	}

	@SuppressWarnings({"Convert2Lambda", "unused"})
	public void unregisterPlaylist(int playlistID, ResponseCallback<PLPlayer> callback) {
		PLPlayerPlaylist playlist = playlists.get(playlistID);
		if (playlist != null) {
			playlist.stopListener();
		}
		playlists.remove(playlistID);
		callback.onSuccess(true);
	}

	@SuppressWarnings({"Convert2Lambda", "unused"})
	public void getHistory(final ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(() -> {
			JSONArray json;
			try {
				json = source.parentView.getHistory().getSnapshot().toJSON();
			} catch (Exception e) {
				json = null;
				e.printStackTrace();
			}
			final JSONArray history = json;
			getExecutor().execute(() -> callback.onSuccess(MapEx.of(new HashMap<>(), "history", history)));
		});
	}

	@SuppressWarnings({"Convert2Lambda", "unused"})
	public void hasSkippedAllItemsSinceLastUse(final ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(() -> {
			boolean skipped;
			try {
				skipped = source.parentView.getHistory().getSnapshot().hasSkippedAllItemsSinceLastUse(item);
			} catch (Exception e) {
				e.printStackTrace();
				skipped = false;
			}
			final boolean skippedAll = skipped;
			getExecutor().execute(() -> callback.onSuccess(skippedAll));
		});
	}

	/**
	 * Replies whether the item's offline content actually changed.
	 */
	public void setOfflineContent(JSONObject json, ResponseCallback<PLPlayer> callback) {
		boolean changed = item.setOfflineContent(PLItemOfflineContent.createFromJson(json));
		callback.onSuccess(changed);
	}

	/**
	 * Sets the content without replying.
	 */
	public void setOfflineContent(JSONObject json) {
		item.setOfflineContent(PLItemOfflineContent.createFromJson(json));
	}

	@SuppressWarnings("unused")
	public void getOfflineContent(ResponseCallback<PLPlayer> callback) {
		String checksum = item.getOfflineContentChecksum();
		callback.onSuccess(MapEx.of(new HashMap<>(), "checksum", checksum));
	}

	@SuppressWarnings("unused")
	public void registerPlaylist(JSONObject json, ResponseCallback<PLPlayer> callback) {
		registerPlaylist(new PLPlayerPlaylist.Options(new JSONObjectEx(json)), callback);
	}

	@SuppressWarnings("Convert2Lambda")
	private void registerPlaylist(PLPlayerPlaylist.Options options, final ResponseCallback<PLPlayer> callback) {
		// The playlist is stored under its own id before its listener starts.
		PLPlayerPlaylist playlist = new PLPlayerPlaylist(this, options, callback);
		playlists.put(playlist.id, playlist);
		playlist.startListener();
	}

	public void terminate() {
		// Stops every listener over a copy, then clears the array; user triggers are removed as
		// well.
		if (!ListsEx.isEmpty(this.playlists)) {
			for (PLPlayerPlaylist object : ListsEx.clone(this.playlists)) {
				object.stopListener();
			}
			playlists.clear();
		}
		if (_userTriggers != null) {
			PLTriggerService.getInstance().removeUserTriggers(_userTriggers);
			_userTriggers = null;
		}
	}

	@SuppressWarnings("unused")
	public void reset() {
		this.eventState = null;
	}

	/**
	 * Returns null when there is no parent view, and an empty object when the layer is null.
	 */
	private JSONObject getParentBaseInfo() {
		try {
			JSONObject object = new JSONObject();
			PLLayer layer = source.parentView.getObject();
			if (layer != null) {
				try {
					object.put("id", layer.id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					object.put("width", layer.xres);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					object.put("height", layer.yres);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return object;
		} catch (Exception ignored) {
		}
		return null;
	}

	private JSONObject getSystemBaseInfo() {
		JSONObject object = new JSONObject();
		try {
			object.put("os", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("version", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Uses the size of any one view known to PLResponse, or 0 by 0 when there is none or the
	 * lookup fails.
	 */
	private JSONObject getResolution() {
		int width = 0;
		int height = 0;

		try {
			PLView view = SetEx.getAny(PLResponse.getInstance().getAllViews());
			if (view != null) {
				width = view.xres;
				height = view.yres;
			}
		} catch (Exception ignored) {
		}

		JSONObject viewportJson = new JSONObject();
		try {
			viewportJson.put("width", width);
		} catch (JSONException e) {

		}
		try {
			viewportJson.put("height", height);
		} catch (JSONException e) {

		}
		return viewportJson;
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	private JSONObject getClientBaseInfo() {
		JSONObject object = new JSONObject();
		try {
			object.put("uuid", PLConfig.getUUID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("type", UnitTypeConstants.getUnitTypeFromSystem().code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("version", PackageManagerEx.getVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("screenid", PLCredentials.getFormattedPelnoRoID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("resolution", getResolution());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@SuppressWarnings("unused")
	public void getSystemInfo(ResponseCallback<PLPlayer> callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("system", getSystemBaseInfo());
			json.put("client", getClientBaseInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.onSuccess(json);
	}

	@SuppressWarnings("Convert2Lambda")
	public void registerKeyListener(final ResponseCallback<PLPlayer> callback) {
		if (keyListener != null) {
			keyListener.responseCallback = callback;
			return;
		}
		keyListener = new PLPlayerKeyListener();
		keyListener.responseCallback = callback;
		keyListener.object = this;
		ThreadEx.runOnUIThread(() -> keyListener.start());
	}

	@SuppressWarnings({"Convert2Lambda", "unused"})
	public void setOfflineStorage(String value, ResponseCallback<PLPlayer> callback) {
		String decoded = new String(Base64.decode(value, Base64.NO_WRAP));
		try {
			value = URLDecoder.decode(decoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean changed = item.setOfflineStorage(value);
		callback.onSuccess(changed);
	}

	@SuppressWarnings({"Convert2Lambda"})
	public void getOfflineStorage(ResponseCallback<PLPlayer> callback) {
		String data = item.getOfflineStorage();
		Log.d(TAG, "Fetched offline storage : " + data);
		callback.onSuccess(MapEx.of(new HashMap<>(), "data", data));
	}

	@SuppressWarnings("Convert2Lambda")
	public void setLedColor(String color, ResponseCallback<PLPlayer> callback) {
		if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitType())) {
			ThreadEx.runOnUIThread(() -> LedUnit.getInstance().setIdleAnimation(LedUnit.LedUnitAnimation.createIdleFromColor(color)));
			callback.onSuccess(true);
		} else if (UnitTypeConstants.isIadea()) {
			ThreadEx.runOnUIThread(() -> IadeaSystemCommand.setLedColor(color));
			callback.onSuccess(true);
		} else if (PhilipsSystemCommand.isColorSupported()) {
			PhilipsSystemCommand.setColor(color);
			callback.onSuccess(true);
		} else {
			callback.onSuccess(false);
		}
	}

	@SuppressWarnings("unused")
	public void setMediaPlaybackRequiresUserGesture(Boolean enabled, ResponseCallback<PLPlayer> callback) {
		// -1, -1 means no synthetic tap.
		setMediaPlaybackRequiresUserGesture(enabled, -1, -1, callback);
	}

	public void setMediaPlaybackRequiresUserGesture(Boolean enabled, Integer x, Integer y, ResponseCallback<PLPlayer> callback) {
		setMediaPlaybackRequiresUserGesture(enabled, NumberUtils.parseInt(x), NumberUtils.parseInt(y), callback);
	}

	@SuppressWarnings("Convert2Lambda")
	private void setMediaPlaybackRequiresUserGesture(final Boolean enabled, final int x, final int y, final ResponseCallback<PLPlayer> callback) {
		Log.d(TAG, "setMediaPlaybackRequiresUserGesture = " + enabled + "," + x + "," + y);
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				webView.setMediaPlaybackRequiresUserGesture(enabled);

				if (x != -1 && y != -1) {
					MotionEvent clickEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_DOWN, x, y, 0);
					webView.dispatchTouchEvent(clickEvent);

					MotionEvent clickReleaseEvent = MotionEvent.obtain(SystemClock.uptimeMillis() + 100, SystemClock.uptimeMillis() + 150, MotionEvent.ACTION_UP, x, y, 0);
					webView.dispatchTouchEvent(clickReleaseEvent);
				}
				ThreadEx.runOnExecutor(getExecutor(), new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(true);
					}
				}, 2000);
			}
		});
	}

	@SuppressWarnings("Convert2Lambda")
	public void bringToSplash(ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(() -> {
			final int width = source.parentView.getObject().parent.get().xres;
			source.bringToSplash();

			if (source instanceof PLItemViewWeb) {
				((PLItemViewWeb) source).setViewport(width);
			}
		});
		callback.onSuccess(false);
	}

	@SuppressWarnings({"Convert2Lambda", "unused"})
	public void sendRemoteControllerEvent(String name, ResponseCallback<PLPlayer> callback) {
		PLRemoteConstants key = PLRemoteConstants.get(name);
		if (key != null) {
			ThreadEx.runOnUIThread(() -> PLRemoteControl.getInstance().onKeyEvent(key));
		}

		Log.d(TAG, "Remote control event : " + name);
		callback.onSuccess(true);
	}

	@SuppressWarnings("Convert2Lambda")
	public void requestSync(String type, ResponseCallback<PLPlayer> callback) {
		switch (type) {
			case "sync":
				PLSyncJob syncJob = new PLSyncJob();
				syncJob.OnBusyListeners.add(new OnReadyListener<PLSyncJob>() {
					@Override
					public void onReady(PLSyncJob data) {
						getExecutor().execute(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(true);
							}
						});

					}
				});
				syncJob.go();
				break;
			case "commands":
			case "remotecommands":
				PLCommandJob commandsJob = new PLCommandJob();
				commandsJob.OnBusyListeners.add(new OnReadyListener<PLCommandJob>() {
					@Override
					public void onReady(PLCommandJob data) {
						getExecutor().execute(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(true);
							}
						});
					}
				});
				commandsJob.go();
				break;
			default:
				callback.onError(new Exception(String.format(Locale.ENGLISH, "Unknown data (%s) parameter", type)));
				break;
		}
	}

	@SuppressWarnings("unused")
	public void requestTrigger(String name, JSONObject params, ResponseCallback<PLPlayer> callback) {
		final PLTriggerService triggerService = PLTriggerService.getInstance();
		if (triggerService != null) {
			triggerService.onTrigger(name, params);
		}
		callback.onSuccess(true);
	}

	public void requestTrigger(String name, ResponseCallback<PLPlayer> callback) {
		requestTrigger(name, null, callback);
	}

	@SuppressWarnings("Convert2Lambda")
	private void requestSpeedUp(final int delay, final int duration, final ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				CpuGovernorService.getInstance().speedUp(delay, duration);
			}
		});
		callback.onSuccess(true);
	}

	/**
	 * Parses the string arguments for the int overload.
	 */
	public void requestSpeedUp(String delay, String duration, ResponseCallback<PLPlayer> callback) {
		requestSpeedUp(NumberUtils.parseInt(delay), NumberUtils.parseInt(duration), callback);
	}

	public void preload() {
		// Inlines the offline storage text as a JavaScript expression, so it must be a valid
		// literal; a null storage concatenates as the literal null. The page-side guard means only
		// the first injection defines window.pelnoroPlayerPreload.
		try {
			Log.w(TAG, "Injecting preload");
			String mediaObj = item.getOfflineStorage();
			String readyFunction = "if (typeof(window.pelnoroPlayerPreload) === 'undefined') { window.pelnoroPlayerPreload = { offlineStorage : null }; " +
					"window.pelnoroPlayerPreload.offlineStorage = " + mediaObj + "; window.pelnoroPlayerPreloadTime = Date.now(); };";
			((PLItemViewWeb) source).evalJsCode(readyFunction);
			Log.w(TAG, "Injected preload " + readyFunction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({"unused", "Convert2Lambda"})
	public void registerTrigger(final String name, ResponseCallback<PLPlayer> callback) {
		Log.d(TAG, "registerTrigger " + name);
		this.unregisterTrigger(name, null);

		if (_userTriggers == null) {
			_userTriggers = new ArrayList<>();
		}
		_userTriggers.add(PLTriggerService.getInstance().addUserTrigger(name, new Runnable() {
			@Override
			public void run() {
				onUserTrigger(name);
			}
		}));

		if (callback != null) {
			callback.onSuccess(true);
		}
	}

	@SuppressWarnings({"unused", "Convert2Lambda"})
	public void unregisterTrigger(final String name, ResponseCallback<PLPlayer> callback) {
		Log.d(TAG, "unregisterTrigger " + name);

		if (_userTriggers != null) {
			List<PLTriggerService.PLUserTrigger> triggers = ListsEx.removeIf(_userTriggers, new Predicate<PLTriggerService.PLUserTrigger>() {
				@Override
				public boolean apply(PLTriggerService.PLUserTrigger trigger) {
					return StringUtils.equals(trigger.name, name);
				}
			});
			Log.d(TAG, "unregisterTrigger " + name + " w count " + ListsEx.size(triggers) + " and new count of items is " + ListsEx.size(_userTriggers));
			PLTriggerService.getInstance().removeUserTriggers(triggers);
		}
		if (callback != null) {
			callback.onSuccess(true);
		}
	}

	@SuppressWarnings("Convert2Lambda")
	private void onUserTrigger(final String name) {
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				sendEventAsync("trigger");
			}
		});
	}

	@SuppressWarnings("unused")
	public void requestCommand(String name, Object params, ResponseCallback<PLPlayer> callback) {
		if (params instanceof JSONArray) {
			requestCommandWithArray(name, (JSONArray) params, callback);
		} else {
			requestCommandWithObject(name, (JSONObject) params, callback);
		}
	}

	/**
	 * Only the values are passed, in key-iteration order, and the keys are dropped; getString
	 * renders numbers and booleans as text.
	 */
	private void requestCommandWithObject(String name, JSONObject params, ResponseCallback<PLPlayer> callback) {
		List<String> adapter = new ArrayList<>();
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value;
				try {
					value = params.getString(key);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				adapter.add(value);
			}
		}
		new PLWebSocket().exec(name, adapter, callback);
	}

	/**
	 * Keeps element order; each element is converted with getString.
	 */
	private void requestCommandWithArray(String name, JSONArray params, ResponseCallback<PLPlayer> callback) {
		List<String> adapter = new ArrayList<>();
		if (params != null) {
			for (int i = 0; i < params.length(); i++) {
				String value;
				try {
					value = params.getString(i);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				adapter.add(value);
			}
		}
		new PLWebSocket().exec(name, adapter, callback);
	}

	@SuppressWarnings("Convert2Lambda")
	public void sendPlaybackLayerPrev(ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				PLLayerView layer = source.parentView;
				if (layer.canPlayPrev()) {
					layer.playPrev();
				}
				PLItemViewBase<?> itemView = layer.getCurrentView();
				if (itemView != null) {
					itemView.onReload();
				}
			}
		});
		callback.onSuccess();
	}

	@SuppressWarnings("Convert2Lambda")
	public void sendPlaybackLayerNext(ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				PLLayerView layerView = source.parentView;
				if (layerView.canPlayNext()) {
					layerView.playNext();
				} else {
					PLItemViewBase<?> itemView = layerView.getCurrentView();
					if (itemView != null) {
						itemView.onReload();
					}
				}
			}
		});
		callback.onSuccess();
	}

	@SuppressWarnings("Convert2Lambda")
	public void sendPlaybackLayerReload(ResponseCallback<PLPlayer> callback) {
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				PLItemViewBase<?> itemView = source.parentView.getCurrentView();
				if (itemView != null) {
					itemView.onReload();
				}
			}
		});
		callback.onSuccess();
	}
}
