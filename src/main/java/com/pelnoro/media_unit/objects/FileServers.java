/*
 * Keeps a set of FileServer entries rebuilt from the "fileServers" array, and selects servers by
 * bitmask over their ids. getBitmask ORs every id, and isAvailable tests whether a mask overlaps
 * that union. getAny(mask) picks at random among servers whose id bits all lie inside the mask.
 * getAny() instead takes the first server not excluded by an experimental option.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

public class FileServers extends HashSet<FileServer> {
	public FileServer getAny(long mask)
	{
		List<FileServer> fileServers = this.getAll(mask);
		// Returns null when no server fits the mask. Otherwise the random index is drawn with
		// bounds 0 and size-1.
		return ListsEx.size(fileServers) > 0 ? fileServers.get(IntegerEx.getRandom(0, fileServers.size() -1)) : null;
	}

	public boolean isAvailable(long mask) {
		// Example: ids 1 and 4 give a bitmask of 5. A mask of 2 gives 0, so the result is false; a
		// mask of 6 gives 4, so the result is true.
		return (mask & this.getBitmask()) != 0;
	}
	public static boolean isAvailable(FileServers fileServers, long mask) {
		return fileServers != null && fileServers.isAvailable(mask);
	}
	public long getBitmask() {
		long mask = 0;
		for(FileServer fs: this)
			mask |= fs.getId();
		return mask;
	}

	public FileServer getAny()
	{
		for (FileServer fs : this) {
			// Without a "fileservers" option, the first server in HashSet iteration order is
			// returned. With the option, a server is skipped when its id shares no bits with the
			// option's value.
			if (!(PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("fileservers") &&
					(fs.getId() & PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("fileservers")) == 0))
				return fs;
		}
		return null;
	}

	// servers whose id bits are all contained in the mask
	private List<FileServer> getAll(long mask) {
		List<FileServer> response = new ArrayList<FileServer>();
		for(FileServer fs: this)
			if ((fs.getId() & mask) == fs.getId())
				response.add(fs);
		return response;
	}

	public void onDataJSON(JSONObjectEx json)
	{
		// Clearing first means a JSON error leaves the set empty or only partly filled, never
		// holding the old contents.
		this.clear();
		try {
			List<JSONObjectEx> fileServers = json.getJSONObjects2("fileServers");
			for (JSONObjectEx fileServer : fileServers)
				this.add(new FileServer(fileServer));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public FileServers(JSONObjectEx json)
	{
		onDataJSON(json);
	}
}
