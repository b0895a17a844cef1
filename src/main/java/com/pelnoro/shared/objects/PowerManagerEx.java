/*
 * Gives access to power functions that Android does not expose publicly. Sleep and wake go through
 * reflection on PowerManager. Wake locks are delegated to WakeLockUtils. Battery-optimization
 * whitelisting uses a small hand-written Binder client for the "deviceidle" system service.
 * Failures are printed or logged rather than thrown.
 */
package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.utils.WakeLockUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PowerManagerEx {

    private static final String TAG = PowerManagerEx.class.getName();

    /**
     * Covers one call of the system's device-idle controller. The remote service dispatches by
     * transaction code, so code 1 reaches addPowerSaveWhitelistApp only if it matches the
     * service's own numbering.
     */
    interface IDeviceIdleController extends IInterface {

        void addPowerSaveWhitelistApp(String packageName) throws RemoteException;

        abstract class Stub extends Binder implements IDeviceIdleController {
            private static final String DESCRIPTOR = "android.os.IDeviceIdleController";

            static final int TRANSACTION_addPowerSaveWhitelistApp = 1;

            public Stub() {
                this.attachInterface(this, DESCRIPTOR);
            }

            /**
             * Returns the local object when the binder lives in this process; otherwise it wraps
             * the remote binder in Proxy.
             */
            static IDeviceIdleController asInterface(IBinder obj) {
                if (obj == null) {
                    return null;
                }
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof IDeviceIdleController) {
                    return ((IDeviceIdleController) iin);
                }
                return new Proxy(obj);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                switch (code) {
                    case TRANSACTION_addPowerSaveWhitelistApp: {
                        data.enforceInterface(DESCRIPTOR);
                        String _arg0;
                        _arg0 = data.readString();
                        this.addPowerSaveWhitelistApp(_arg0);
                        reply.writeNoException();
                        return true;
                    }
                    // Answers the standard interface query with the descriptor.
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                }
                return true;
            }

            /**
             * Client side: it marshals each call into a Parcel and sends it over the remote
             * binder.
             */
            private static class Proxy implements IDeviceIdleController {
                private IBinder mRemote;

                Proxy(IBinder remote) {
                    mRemote = remote;
                }

                @Override
                public void addPowerSaveWhitelistApp(String name) throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        // The token lets the service's enforceInterface accept the call.
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(name);
                        mRemote.transact(TRANSACTION_addPowerSaveWhitelistApp, _data, _reply, 0);
                        // Rethrows any exception the service wrote into the reply, such as a
                        // SecurityException.
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                @Override
                public IBinder asBinder() {
                    return mRemote;
                }
            }
        }
    }

    /**
     * Calls the hidden goToSleep(long) with the current uptime as the event time. If the method is
     * missing or the call is refused, the failure is printed and nothing else happens.
     */
    public static void goToSleep() {
        PowerManager powerManagerInstance = getInstance();
        if (powerManagerInstance != null) {
            try {
                Log.d(TAG, "Going to sleep.1");
                Class<?> powerManagerClass = powerManagerInstance.getClass();
                Method goToSleep = powerManagerClass.getMethod("goToSleep", new Class[]{long.class});
                goToSleep.invoke(powerManagerInstance, SystemClock.uptimeMillis());
                Log.d(TAG, "Going to sleep.2");
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reflective pattern as goToSleep, using wakeUp(long).
     */
    public static void wakeUp() {
        PowerManager powerManagerInstance = getInstance();
        if (powerManagerInstance != null) {
            try {
                Log.d(TAG, "Waking up.1");
                Class<?> powerManagerClass = powerManagerInstance.getClass();
                Method wakeUp = powerManagerClass.getMethod("wakeUp", new Class[]{long.class});
                wakeUp.invoke(powerManagerInstance, SystemClock.uptimeMillis());
                Log.d(TAG, "Waking up.2");
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception, for example from obtaining the context, yields null, and the callers then do
     * nothing.
     */
    public static PowerManager getInstance() {
        try {
            return ((PowerManager) ContextEx.getInstance().getSystemService(Context.POWER_SERVICE));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses a default timeout of 10 seconds.
     */
    public static void acquireNewTemporaryFullLock(String lockTag) {
        acquireNewTemporaryFullLock(lockTag, 10);
    }

    /**
     * Full wake lock that turns the screen on when acquired and keeps it lit a little longer after
     * release.
     */
    public static void acquireNewTemporaryFullLock(String lockTag, int timeoutInSeconds) {
        acquireNewTemporaryLock(
                (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
                lockTag,
                timeoutInSeconds
        );
    }

    public static void acquireNewTemporaryLock(int type, String lockTag, int timeoutInSeconds) {
        WakeLockUtils.acquire(type, lockTag, timeoutInSeconds);
    }

    /**
     * Returns true even when the service binder cannot be obtained. If one package fails, it
     * returns false, and packages earlier in the list stay whitelisted: for [a, b] failing on b, a
     * remains added.
     */
    public static boolean forceBatteryWhitelisting(List<String> packagesToWhiteList) {
        try {
            // ServiceManager is a hidden class; getService is static, hence the null receiver
            // below.
            @SuppressLint("PrivateApi") Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", new Class[]{String.class});

            IBinder binder = (IBinder) getServiceMethod.invoke(null, "deviceidle");
            if (binder != null) {
                IDeviceIdleController iDeviceIdleManager = IDeviceIdleController.Stub.asInterface(binder);

                for (String packageToWhiteListing : packagesToWhiteList) {
                    Log.d(TAG, "Forcing battery optimization whitelisting for: " + packageToWhiteListing);
                    iDeviceIdleManager.addPowerSaveWhitelistApp(packageToWhiteListing);
                    Log.d(TAG, "Forced battery optimization whitelisting for: " + packageToWhiteListing);
                }
            } else {
                Log.d(TAG, "Could not gain binder when trying to force whitelisting");
            }
            return true;
        } catch (Exception ex) {
            Log.d(TAG, "Got exception trying to force whitelisting: " + ex);
            return false;
        }
    }
}
