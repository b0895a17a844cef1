package com.pelnoro.media_unit.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.OnChangedListeners;

/**
 * Notifies when a package is installed, replaced, changed or removed on the unit.
 */
public class PackageListener implements OnStatListener
{
    private static final String TAG = PackageListener.class.getSimpleName();

    public OnChangedListeners<PackageListener> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<PackageListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    private BroadcastReceiver receiver;

    @Override
    public void start()
    {
        if (receiver != null)
            return;

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, intent.getAction() + " " + intent.getDataString());
                OnChangedListeners.onChanged(PackageListener.this);
                OnChangedListenersOnUI.onChanged(PackageListener.this);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry the package as a "package:" URI, so the filter needs the scheme.
        filter.addDataScheme("package");
        ContextEx.getInstance().registerReceiver(receiver, filter);
    }

    @Override
    public void stop()
    {
        if (receiver != null)
        {
            ContextEx.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
