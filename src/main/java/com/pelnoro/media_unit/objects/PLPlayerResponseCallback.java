package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.ThreadEx;

import java.util.Map;

public class PLPlayerResponseCallback extends ResponseCallback<PLPlayer>
{
	PLPlayerResponseCallback(PLPlayer parent, String sid, int id, String method)
	{
		super(parent, sid, id, method);
	}
	
	/**
	 * Hands the response to the parent player on the UI thread. parent must be a PLPlayer.
	 */
	@Override
	protected void sendResponse(String sid, int id, Object value, Map<String, Object> metadatas)
	{
		ThreadEx.runOnUIThread(() -> ((PLPlayer)parent).sendResponse(sid, id, value, metadatas));
	}
}
