package com.pelnoro.network_manager.wifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.pelnoro.network_manager.objects.AccessPoint;
import com.pelnoro.network_manager.util.WifiManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps a WifiManager so that connect, save and forget go through its hidden ActionListener
 * overloads by reflection. Public-API fallbacks are used when that inner class is absent.
 */
public class WifiManagerWrapper {
	private static final String TAG = WifiManagerWrapper.class.getName();
	/**
	 * Passed as the second argument of enableNetwork, so every fallback connect or save disables
	 * all other configured networks.
	 */
	private static final boolean DISABLE_OTHERS = true;
	private static final int STATIC = 1;
	private static final int DHCP = 0;
	
	private WifiManager wifiManager;
	
	/**
	 * Builds a new wrapper on each call around the manager from WifiManagerEx.
	 */
	public static WifiManagerWrapper getInstance() {
		return new WifiManagerWrapper(WifiManagerEx.getInstance());
	}
	
	public WifiManagerWrapper(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}
	
	/**
	 * Connect to a configured network.
	 * Uses the hidden WifiManager connect method through reflection and falls back
	 * to {@link #failOverConnect(WifiConfiguration)} when ActionListener is not found.
	 * 
	 * @param config the set of variables that describe the configuration,
	 *            contained in a {@link WifiConfiguration} object.
	 */
	public void connect(WifiConfiguration config) {
        try {
        	// Looked up on every call. A null result selects the fallback path instead of
        	// reflection.
        	Class<?> actionListener = getActionListenerClass();
        	if(actionListener == null) {
        		Log.w(TAG, "ActionListener not found");
        		failOverConnect(config);
        	}
        	else {
        		// The hidden overload declares the listener type as its second parameter, so the
        		// lookup needs the resolved class. If the overload is absent or inaccessible, the
        		// catch falls back to failOverConnect.
        		Method method = wifiManager.getClass().getMethod("connect", WifiConfiguration.class, actionListener);
        		// A null listener means no completion callback, so the outcome is never reported
        		// back to the caller.
        		method.invoke(wifiManager, config, null);
        	}
        } catch (NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
            failOverConnect(config);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Connect to a network with the given networkId.
	 * Uses the hidden WifiManager connect method through reflection and falls back
	 * to {@link #failOverConnect(int)} when ActionListener is not found.
	 * 
	 * @param networkId the network id identifiying the network in the
	 *        supplicant.
	 */
	@SuppressWarnings("unused")
	public void connect(int networkId) {
		try {
        	Class<?> actionListener = getActionListenerClass();
        	if(actionListener == null) {
        		Log.w(TAG, "ActionListener not found");
        		failOverConnect(networkId);
        	}
        	else {
        		Method method = wifiManager.getClass().getMethod("connect", int.class, actionListener);
        		method.invoke(wifiManager, networkId, null);
        	}
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Save the given network to list of configured networks.
	 * Uses the hidden WifiManager save method through reflection and falls back
	 * to {@link #failOverSave(WifiConfiguration)} when ActionListener is not found.
	 * 
	 * @param config the set of variables that describe the configuration,
	 *            contained in a {@link WifiConfiguration} object.
	 */
	@SuppressWarnings("unused")
	public void save(WifiConfiguration config) {
		try {
        	Class<?> actionListener = getActionListenerClass();
        	if(actionListener == null) {
        		Log.w(TAG, "ActionListener not found");
        		failOverSave(config);
        	}
        	else {
        		Method method = wifiManager.getClass().getMethod("save", WifiConfiguration.class, actionListener);
        		method.invoke(wifiManager, config, null);
        	}
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Remove the network description associated with the {@code networkId}.
	 * This has to be a network ID that was retrieved through an earlier call to
	 * {@link WifiManager#getConfiguredNetworks()}.
	 * 
	 * @param networkId the network id identifiying the network in the
	 *            supplicant.
	 */
	@SuppressWarnings("unused")
	public void forget(int networkId) {
        try {
        	Class<?> actionListener = getActionListenerClass();
        	if(actionListener == null) {
        		Log.w(TAG, "ActionListener not found");
        		failOverForget(networkId);
        	}
        	else {
        		Method method = wifiManager.getClass().getMethod("forget", int.class, actionListener);
        		method.invoke(wifiManager, networkId, null);
        	}
		} catch (NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
            failOverForget(networkId);
		} catch (InvocationTargetException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Connect to a new network: add it, enable it while disabling all others,
	 * persist the configuration and reconnect.
	 * @param config the set of variables that describe the configuration.
	 * 
	 * @see #connect(WifiConfiguration)
	 */
	@SuppressWarnings({ "unused" })
	protected void failOverConnect(WifiConfiguration config) {
		// addNetwork returns -1 when the configuration is rejected. In that case nothing is
		// enabled, saved or reconnected.
		int netId = wifiManager.addNetwork(config);
		if (netId != -1) {
			wifiManager.enableNetwork(netId, DISABLE_OTHERS);
			// Saving comes after enabling so the enabled state is persisted. Per
			// saveConfiguration's note, network IDs may change afterwards, so netId is not reused.
			wifiManager.saveConfiguration();
			wifiManager.reconnect();
		}
	}
	
	/**
	 * Connect to an existing network: enable it while disabling all others,
	 * persist the configuration and reconnect.
	 * 
	 * @param networkId the network id identifiying the network in the
	 *        supplicant.
	 */
	@SuppressWarnings({ "unused" })
	protected void failOverConnect(int networkId) {
		// networkId must already be in the configured list. No check is made here.
		wifiManager.enableNetwork(networkId, DISABLE_OTHERS);
		wifiManager.saveConfiguration();
		wifiManager.reconnect();
	}
	
	/**
	 * Add the given network, enable it while disabling all others and
	 * persist the configuration.
	 */
	@SuppressWarnings({ "unused" })
	protected void failOverSave(WifiConfiguration config) {
		// Same steps as failOverConnect(WifiConfiguration) but without the final reconnect.
		int netId = wifiManager.addNetwork(config);
		if (netId != -1) {
			wifiManager.enableNetwork(netId, DISABLE_OTHERS);
			wifiManager.saveConfiguration();
		}
	}
	
	/**
	 * Remove the network description associated with the {@code networkId}.
	 * This has to be a network ID that was retrieved through an earlier call to
	 * {@link WifiManager#getConfiguredNetworks()}.
	 * 
	 * @param netId the network id identifiying the network in the
	 * supplicant.
	 */
	@SuppressWarnings({ "unused" })
	protected void failOverForget(int netId) {
		wifiManager.removeNetwork(netId);
		wifiManager.saveConfiguration();
	}
	
	/**
	 * Reflexion attempt to get android.net.wifi.WifiManager hidden
	 * inner class ActionListener. ActionListener is used for the
	 * functions connect, save and forget in WifiManager.
	 * @return the ActionListener class, or null when not found.
	 */
	private static Class<?> getActionListenerClass() {
		// Matched by simple name because the hidden class cannot be referenced directly. The first
		// declared class named ActionListener wins.
		for(Class<?> clazz : WifiManager.class.getDeclaredClasses()) {
			if( "ActionListener".equals(clazz.getSimpleName() )) {
				return clazz;
			}
		}
		
		return null;
	}
	
	/**
	 * Return whether Wi-Fi is enabled or disabled.
	 * @return {@link WifiManager#WIFI_STATE_ENABLING}, {@link WifiManager#WIFI_STATE_ENABLED},
	 * {@link WifiManager#WIFI_STATE_DISABLING}, {@link WifiManager#WIFI_STATE_DISABLED},
	 * or {@link WifiManager#WIFI_STATE_UNKNOWN}
	 */
	public int getWifiState() {
		return wifiManager.getWifiState();
	}
	
	/**
	 * Gets the Wi-Fi enabled network connection information.
	 * @return the Wi-Fi information, contained in {@link WifiInfo}.
	 */
	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}
	
	/**
	 * Returns a list of the configured networks.
	 * @return a list of {@link WifiConfiguration} for available networks,
	 * or null when the fine location permission is not granted.
	 */
	public List<WifiConfiguration> getConfiguredNetworks() {
		// The permission is checked against the shared ContextEx context. Callers must handle null
		// as well as an empty list.
		if (ActivityCompat.checkSelfPermission(ContextEx.getInstance(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		return wifiManager.getConfiguredNetworks();
	}
	
	/**
	 * Return the results of the latest access point scan.
	 * @return the list of access points found in the most recent scan,
	 * or null when the fine location permission is not granted.
	 */
	public List<ScanResult> getScanResults() {
		if (ActivityCompat.checkSelfPermission(ContextEx.getInstance(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		return wifiManager.getScanResults();
	}
	
	/**
	 * Request a scan for access points. Returns immediately. The availability
	 * of the results is made known later by means of an asynchronous event
	 * sent on completion of the scan.
	 *
	 * @return {@code true} if the operation succeeded, i.e., the scan was initiated
	 */
	public boolean startScan() {
		return wifiManager.startScan();
	}
	
	/**
	 * Find the scan result matching the BSSID of the current connection.
	 * @return the current access point, or null when it cannot be found.
	 */
	public static AccessPoint getCurrentAccesspoint() {
		// Static and independent of any wrapper instance; it fetches its own WifiManager from the
		// application context.
		WifiManager wifiManager = (WifiManager) ContextEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				// A SecurityException from reading connection or scan data is swallowed, and the
				// method returns null.
				try {
					List<ScanResult> scanResults = wifiManager.getScanResults();
					if(!ListsEx.isEmpty(scanResults)) {
						// Quotes are stripped from both BSSIDs before comparing, so a quoted and
						// an unquoted form still match. Entries with a null or empty BSSID never
						// match.
						final String bssid = wifiInfo.getBSSID();
						ScanResult scanResult = ListsEx.search(scanResults, new Predicate<ScanResult>() {
							@Override
							public boolean apply(ScanResult s) {
								return s != null && !StringEx.isEmpty(s.BSSID) && StringUtils.equals(StringEx.deQuote(s.BSSID), StringEx.deQuote(bssid));		
							}
						});
						// Only an access point present in the latest scan is returned. A
						// connection whose BSSID is missing from the scan results yields null.
						if(scanResult != null) {
							AccessPoint accessPoint = AccessPoint.fromScanResult(scanResult);
							accessPoint.isCurrent = true;
							return accessPoint;
						}
					}
				}
				catch(SecurityException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Tell the supplicant to persist the current list of configured networks.
	 * <p>
	 * Note: It is possible for this method to change the network IDs of
	 * existing networks. You should assume the network IDs can be different
	 * after calling this method.
	 *
	 * @return {@code true} if the operation succeeded
	 */
	public boolean saveConfiguration() {
		return wifiManager.saveConfiguration();
	}
}
