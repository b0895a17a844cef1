/*
 * Builds a JSON description of what the screen is playing, shaped by Options, and pushes it to a
 * response callback whenever it changes. startListener registers for screen events and player
 * playlist changes, and each event calls the debouncer, which runs reloadPlaylist on the shared
 * executor. reloadPlaylist takes a ticket, reads a screen snapshot on the UI thread, then on the
 * executor reduces it with getRunningState and shapes it with getData. It sends the result only if
 * its text differs from the last one sent. isRunning and the ticket let stopListener and newer
 * reloads cancel stages that are already queued.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLLayerTypeConstants;
import com.pelnoro.media_unit.interfaces.OnScreenListener;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;
import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.Debouncer;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLPlayerPlaylist
{
	/**
	 * One executor serves all instances, so reload work for every playlist runs on it in turn.
	 */
	private static final Executor executor = ExecutorsEx.newSingleThreadExecutor();
	
	public static Executor getExecutor()
	{
		return executor;
	}

    /**
     * Only the three-argument constructor takes a new id; the no-argument one leaves id at 0.
     */
    private static int idcounter = 0;

	private String _data;
	private Object _json;

	private Options opts;
	public int id;
	private ResponseCallback<PLPlayer> responseCallback;
	/**
	 * Checked at each stage of a reload, so stopListener also halts reloads already in flight.
	 */
	private boolean isRunning = false;

	public OnChangedListeners<PLPlayerPlaylist> OnChangedListeners = new OnChangedListeners<>();
	public OnChangedListeners<PLPlayerPlaylist> OnChangedListenersOnUI = new OnChangedListeners<>(true);

	public PLPlayerPlaylist()
	{
	}

	public PLPlayerPlaylist(PLPlayer player, Options opts, ResponseCallback<PLPlayer> responseCallback)
	{
		this.opts = opts;
		this.id = ++idcounter;
		this.responseCallback = responseCallback;
	}

	public void startListener()
{
	// Set before the UI-thread work is posted, so the reload queued there is not discarded.
	isRunning = true;

	ThreadEx.runOnUIThread(() -> {
		PLScreenView.getInstance().OnScreenListeners.add(onScreenListener);
		reloadPlaylistPending.execute();
	});
	PLPlayer.OnPlaylistChangedListeners.add(onPlaylistsChangedListener);
}

	public void stopListener()
{
	isRunning = false;

	ThreadEx.runOnUIThread(() -> PLScreenView.getInstance().OnScreenListeners.remove(onScreenListener));
	PLPlayer.OnPlaylistChangedListeners.remove(onPlaylistsChangedListener);
}

	private PLScreenView.State.Snapshot getRunningSnapshot()
	{
		try
		{
			return PLScreenView.getInstance().getRunningSnapshot();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the playback state and, for each kept layer, its state, id and name. Playlists are
	 * requested only when opts.count is set. With null opts every layer is kept and no playlists
	 * are built. When the snapshot has no layers, result.state stays null.
	 */
	private PLScreenView.State getReducedRunningState(PLScreenView.State.Snapshot snapshot)
	{
		try
		{
			if (snapshot == null)
				return null;
			
			PLScreenView.State result = new PLScreenView.State();

			result.playbackState = snapshot.playbackState;
		
			if (opts != null && opts.count != null)
				result.playlist = snapshot.getPlaylist(opts);

			List<PLLayerView.State.Snapshot> allLayers;
			allLayers = snapshot.view != null ? snapshot.view.layers : null;

			if (!ListsEx.isEmpty(allLayers))
			{
				List<PLLayerView.State.Snapshot> selectedLayers;

				// keep only the layers matching the requested id and type filters
				if (opts != null && !CollectionsEx.isEmpty(opts.layers))
				{
					// A layer is kept when any filter matches it, and a filter id of 0 or a null
					// type matches anything. Example: the filters {id 0, type T} and {id 4, type
					// null} keep every layer of type T plus layer 4.
					selectedLayers = ListsEx.filter(allLayers, layer -> CollectionsEx.contains(opts.layers, layerFilter -> {
                        if (layerFilter.id != 0 && layerFilter.id != layer.object.id)
                            return false;

                        if (layerFilter.type != null && layerFilter.type != layer.object.type)
                            return false;

                        return true;
                    }
                    ));
				}
				else
				{
					selectedLayers = allLayers;
				}
			
				result.state = new PLViewView.State();
				result.state.layers = ListsEx.transform(selectedLayers, layer -> {
                    PLLayerView.State layerState = new PLLayerView.State();
				
                    layerState.state = layer.state;
                    layerState.id = layer.object.id;
                    layerState.name = layer.object.name;
                    if (opts != null && opts.count != null)
                        layerState.playlist = layer.getPlaylist(opts);
				
                    return layerState;
                }
                );
			}
		
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private PLScreenView.State getRunningState(PLScreenView.State.Snapshot snapshot)
	{
		try
		{
			if (snapshot == null)
				return null;

			// In SESSION mode, opts.model reads LINEAR while the first linear item is found and is
			// then set back. opts is also what getPlaylist receives during that pass.
			if (opts != null && opts.model == Model.SESSION)
            {
                // evaluate the linear playlist to detect whether playback restarted within the session history
                opts.model = Model.LINEAR;

				PLListState first = CollectionsEx.getFirst(getLinear(getReducedRunningState(snapshot)));

                // The session is dropped when the first item differs from the last history entry
                // but appears earlier in the history. Example: with history ids 3, 5, 7, a first
                // id of 5 resets the session; a first id of 7 or 9 does not.
                if (first != null && opts.session != null && !ListsEx.isEmpty(opts.session.history))
                    if (ListsEx.getLast(opts.session.history) != null)
                        if (ListsEx.getLast(opts.session.history).id != first.id)
                            if (ListsEx.contains(opts.session.history, item -> item.id == first.id))
                            {
                                Log.d("Player", "Player reset");

                                opts.session = null;
                            }

                opts.model = Model.SESSION;
            }

            // Reduced again after the check, with the model restored and the session possibly
            // cleared.
            return getReducedRunningState(snapshot);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gathers every layer's playlist into one list ordered by start date. A state without layers
	 * gives an empty list, and any exception gives null.
	 */
	private List<PLListState> getLinear(PLScreenView.State state)
	{
		try
		{
			List<PLListState> result = new ArrayList<>();

			if (state.state != null && !CollectionsEx.isEmpty(state.state.layers))
				for (PLLayerView.State layer : state.state.layers)
					result.addAll(ListsEx.filter(layer.playlist));

			return ListsEx.sorted(result, PLListState.comparatorByStartDate);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private Object getData(PLScreenView.State state)
	{
		try
		{
			// SESSION always removes entries with duplicate keys, while LINEAR does so only when
			// opts.unique is set. In both, a maxcount of 0 means no cap; a maxcount of 3 with five
			// entries keeps the first three.
			if (opts != null && opts.model == Model.SESSION)
			{
				List<PLListState> list;
				list = ListsEx.filter(ListsEx.trimToArray(getLinear(state), new ArrayList<PLListState>()));

				PLListState playing = CollectionsEx.getFirst(list);

				list = ListsEx.uniques(list, PLListState::getKey);

				if (opts != null && opts.maxcount != 0 && ListsEx.size(list) > opts.maxcount)
					list = list.subList(0, opts.maxcount);

				JSONArray result;
				result = new JSONArray();

                try
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        PLListState listState;
                        listState = list.get(i);

                        {
                            Log.d("Playlist", String.format("Play counter : %d", listState.counter));
                        }

                        result.put(i, listState.toJSON());
                    }
                }
                catch (Exception e)
                {
                    // A failing element stops the loop, and the entries serialized before it are
                    // still returned.
                    e.printStackTrace();
                }

                return result;
			}

			if (opts != null && opts.model == Model.LINEAR)
			{
				List<PLListState> list;
				list = ListsEx.filter(ListsEx.trimToArray(getLinear(state), new ArrayList<PLListState>()));

				if (opts != null && opts.unique)
				{
					list = ListsEx.uniques(list, PLListState::getKey);
				}
            
				if (opts != null && opts.maxcount != 0 && ListsEx.size(list) > opts.maxcount)
					list = list.subList(0, opts.maxcount);

				try
				{
					JSONArray result;
					result = new JSONArray();

					for (int i = 0; i < list.size(); i++)
					{
						PLListState listState;
						listState = list.get(i);

						result.put(i, listState.toJSON());
					}

					return result;
				}
				catch (Exception e)
				{
					// If serialization fails here, control falls through to the full state JSON
					// below.
					e.printStackTrace();
				}
			}

			// Without opts, or with no list model, the whole reduced state is sent as an object.
			return state.toJSON();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private int reloadPlaylistCounter = 0;
	/**
	 * Screen and playlist events call execute() on this instead of calling reloadPlaylist
	 * directly. It is built with the shared executor and 500.
	 */
	private final Debouncer reloadPlaylistPending = new Debouncer(500, this::reloadPlaylist, executor);

	private void reloadPlaylist()
{
	// Each call takes a new ticket, and both later stages give up once a newer call has taken one.
	// Example: calls 1 and 2 are both queued; when call 1's UI stage runs the counter reads 2, so
	// it returns and only call 2 proceeds.
	int ticket = ++reloadPlaylistCounter;

	Log.d(getClass().getName(), "onPlaylistsChanged.1 " + id);

	ThreadEx.runOnUIThread(() ->
	{
		Log.d(getClass().getName(), "onPlaylistsChanged.2 " + id);

		// a newer reload request supersedes this one
		if (reloadPlaylistCounter != ticket || !isRunning) return;

		// The snapshot is taken on the UI thread; the reduction and JSON work then go back to the
		// executor.
		final PLScreenView.State.Snapshot runningSnapshot = getRunningSnapshot();

		if (runningSnapshot == null) return;

		getExecutor().execute(() ->
		{
			if (reloadPlaylistCounter != ticket || !isRunning) return;

			PLScreenView.State runningState = getRunningState(runningSnapshot);

			if (runningState == null) return;

			Object data = getData(runningState);

			if (data == null) return;

			String dataString = data.toString();

			// nothing changed since the last notification
			if (StringEx.equals(dataString, _raw)) return;

			// _raw blocks resending the same text, and _json and _data keep the latest result for
			// getJSON and getData.
			_raw = dataString;
			_json = data;
			_data = dataString;

			try
			{
				JSONObject json = new JSONObject();

                json.put("playbackState", runningState.playbackState != null ? runningState.playbackState.name() : "unknown");
                json.put("id", id);

                // getData yields an array for the list models and an object otherwise, so the text
                // is parsed as an array first and as an object if that fails.
                try
                {
                    json.put("data", new JSONArray(dataString));
                }
                catch (JSONException ex)
                {
                    json.put("data", new JSONObject(dataString));
                }

                if (responseCallback != null)
					responseCallback.onSuccess(json);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Listeners are notified even when building or sending the callback JSON failed,
			// because that failure is caught above.
			OnChangedListeners.onChanged(this);
		});
	}, 100);
}
	
	private String _raw;

	public Object getJSON()
	{
		return _json;
	}
	
	public String getData()
	{
		return _data;
	}

	private final OnChangedListener<PLPlayer> onPlaylistsChangedListener = new OnChangedListener<PLPlayer>()
{
	@Override
	public void onChanged(PLPlayer sender)
	{
		if (!isRunning) return;

		reloadPlaylistPending.execute();
	}
};

	private final OnScreenListener onScreenListener = new OnScreenListenerSimple()
{
	// View rendering and playback-state changes schedule no reload.
	@Override
	public void onViewRendered(PLScreenView sender, PLViewView view)
	{

	}

	@Override
	public void onLayerRendered(PLScreenView sender, PLViewView view, PLLayerView layer, PLItemViewBase<?> item)
	{
		if (!isRunning) return;

		// Both branches schedule a reload, so every layer event while running triggers one,
		// whether or not the layer matches the filter.
		if (!CollectionsEx.isEmpty(opts.layers))
			if (opts.layers.contains(layer != null ? layer.getObject() : null))
			{
				reloadPlaylistPending.execute();
				return;
			}

		reloadPlaylistPending.execute();
	}

	@Override
	public void onLayerStateChanged(PLScreenView sender, PLViewView view, PLLayerView layer, PLListState state)
	{
		if (!isRunning) return;

		if (!CollectionsEx.isEmpty(opts.layers))
			if (opts.layers.contains(layer != null ? layer.getObject() : null))
			{
				reloadPlaylistPending.execute();
				return;
			}

		reloadPlaylistPending.execute();
	}

	@Override
	public void onPlaybackStateChanged(PLScreenView sender)
	{

	}
};
	
	public static class Options
	{
		/**
		 * Preset for the single current item: linear, not unique, one playlist entry requested and
		 * at most one sent.
		 */
		public static Options SINGLE = new Options()
	{{
		model = Model.LINEAR;
		unique = false;
		maxcount = 1;
		count = 1;
	}};

    	public PLPlayerPlaylist.Model model;
    public boolean unique;
    public int maxcount;
    /**
     * Null or empty keeps every layer.
     */
    public Collection<PLPlayerPlaylist.Options.Layer> layers;
    public PLPlayerPlaylist.Session session;

    public Options()
	{

	}

		/**
		 * Null means no playlist is requested from the snapshot or its layers.
		 */
		public Integer count;
    public boolean snapshot;

	public static Options ofCount(Integer count)
	{
		Options result = new Options();

        result.count = count;

		return result;
	}

	public static Options ofSnapshot(boolean snapshot)
	{
		Options result = new Options();

        result.snapshot = snapshot;

		return result;
	}

    public static class Layer
	{
		public int id;
		public PLLayerTypeConstants type;

        /**
         * A missing id leaves id 0 and type null, which is a filter that matches every layer. A
         * missing type leaves only the type open.
         */
        public Layer(JSONObjectEx json)
		{
			try
			{
				id = json.getInt("id");
				type = PLLayerTypeConstants.get(json.getInt("type"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

		/**
		 * model, maxcount and unique are required and read in that order. A missing one ends
		 * parsing, keeping the fields already set and leaving the rest, including count and
		 * layers, at their defaults.
		 */
		public Options(JSONObjectEx json)
		{
			this();

			try
			{
				model = Model.get(json.getString("model"));
				maxcount = json.getInt("maxcount");
				unique = json.getBoolean("unique");
				
				if (json.has("count")) this.count = json.getInt("count");

				if (json.has("layers"))
				{
					layers = new ArrayList<>();

					for (JSONObjectEx item : json.getJSONObjects("layers"))
					{
						layers.add(new Layer(item));
					}
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public enum Model
	{
		LINEAR("linear"),
		SESSION("session");

		private static final Map<String, Model> lookup = new CaseInsenstiveHashMap<>();

		static
		{
			for (Model item : EnumSet.allOf(Model.class))
				lookup.put(item.getCode(), item);
		}

		private final String code;

		Model(String code)
		{
			this.code = code;
		}

		public String getCode()
		{
			return this.code;
		}

		/**
		 * Returns null for a code not in the table. Options then carry an unset model, which
		 * getData treats as neither list model.
		 */
		public static Model get(String code)
		{
			return lookup.get(code);
		}
	}

		public static class Session
	{
		/**
		 * Compared by item id with the first linear entry in getRunningState.
		 */
		public List<PLListState> history;
	}
}
