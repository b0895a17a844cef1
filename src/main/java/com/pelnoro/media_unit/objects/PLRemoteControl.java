/*
 * Turns key presses received by the main activity into remote-control keys and passes them to the
 * registered OnRemoteListeners. When the singleton is first created, it posts start to the UI
 * thread, which registers it with ActivityMain; stop removes it again.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;
import android.view.KeyEvent;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLRemoteConstants;
import com.pelnoro.media_unit.interfaces.OnKeyEventListener;
import com.pelnoro.media_unit.interfaces.OnRemoteListeners;
import com.pelnoro.shared.objects.ThreadEx;

public class PLRemoteControl implements OnKeyEventListener
{
    private static final String TAG = PLRemoteControl.class.getSimpleName();
    private static PLRemoteControl instance = null;

    public OnRemoteListeners OnRemoteListeners = new OnRemoteListeners();

    public static PLRemoteControl getInstance()
    {
        if (instance == null)
        {
            instance = new PLRemoteControl();
            // start goes through ThreadEx.runOnUIThread, so the key listener is added on the UI
            // thread; instance is already assigned by then.
            ThreadEx.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    instance.start();
                }
            });
        }
        return instance;
    }

    public void start()
    {
        Log.d(TAG, "Start");
        ActivityMain.getInstance().OnKeyEventListeners.add(this);
    }

    public void stop()
    {
        Log.d(TAG, "Stop");
        ActivityMain.getInstance().OnKeyEventListeners.remove(this);
    }

    /**
     * Unmapped keys arrive as null and return false without reaching the listeners.
     */
    public boolean onKeyEvent(PLRemoteConstants key)
    {
        if (key != null)
        {
            return OnRemoteListeners.onKey(key);
        }
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event)
    {
        PLRemoteConstants key = PLRemoteConstants.get(event.getKeyCode());

        // Only ACTION_DOWN is forwarded, so each press reaches listeners once; other actions
        // return false. The log shows 0 for unmapped codes.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            Log.d(TAG, "Key : " + (key != null ? key.name() : 0) );
            return onKeyEvent(key);
        }
        else
        {
            return false;
        }
    }
}
