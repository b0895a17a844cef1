/*
 * Forwards every key event that reaches the main activity to the response callback as JSON,
 * between start(), which adds it to the activity's listener list, and stop(), which removes it.
 * onKeyEvent returns false for every event.
 */
package com.pelnoro.media_unit.objects;

import android.view.KeyEvent;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.interfaces.OnKeyEventListener;
import com.pelnoro.media_unit.utils.KeyEventUtils;

public class PLPlayerKeyListener implements OnKeyEventListener
{
	public PLPlayer object;
	
	public ResponseCallback<PLPlayer> responseCallback;
	
	public void start()
	{
		ActivityMain.getInstance().OnKeyEventListeners.add(this);
	}
	
	public void stop()
	{
		ActivityMain.getInstance().OnKeyEventListeners.remove(this);
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event)
	{
		if (responseCallback != null)
			responseCallback.onSuccess(KeyEventUtils.toJSON(event));
		
		return false;
	}
}
