/*
 * Passes responses for a player command back to the parent player, always posting the send to the
 * UI thread whatever thread produced the value.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.ThreadEx;

import java.util.Map;

public class PLPlayerResponseCallback extends ResponseCallback<PLPlayer>
{
	PLPlayerResponseCallback(PLPlayer parent, String command, int callback, String uuid)
	{
		super(parent, command, callback, uuid);
	}
	
	@Override
	protected void sendResponse(String command, int callback, Object value, Map<String, Object> metadatas)
	{
		ThreadEx.runOnUIThread(() -> parent.sendResponse(command, callback, value, metadatas));
	}
}
