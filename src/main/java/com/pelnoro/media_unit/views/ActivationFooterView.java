/*
 * Footer view that shows the unit's type, version, sync server and ID, the current status list,
 * and network details such as MAC, SSID, IP mode and address, DNS, proxies and connection type.
 * Visibility drives its lifecycle: becoming visible starts three listeners (signal strength,
 * network, status), whose change events go through one-second debouncers to reloadStatus or
 * reloadNetwork. Becoming hidden stops and drops those listeners. onInflate binds the labels and
 * does a first full reload, and reloadData refreshes the identity fields and then both sections.
 * Each reload prints and swallows exceptions, then marks vwStatus for a new layout.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.healthstatus.HealthStatusView;
import com.pelnoro.media_unit.healthstatus.NetworkInfoJob;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.objects.NetworkStrengthListener;
import com.pelnoro.media_unit.objects.PLActivationCode;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.StatusListener;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.Debouncer;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.StringEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ActivationFooterView extends ObjectView<PLActivationCode> {
    public ActivationFooterView(Context context) {
        super(context);
    }

    public ActivationFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivationFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TextView lblScreenID, lblNetworkMac, lblScreenType, lblVersion, lblSyncUrl, lblConnection, lblNetworkName, lblIpAddressType, lblIpAddress, lblStatus, lblDns, lblDns1, lblDns2, lblProxy, lblProxyHttp, lblProxyHttps;
    private FlexboxLayout vwStatus;

    @Override
    public void setVisibility(int visibility) {
        // A repeated call with the current value returns early, so it neither restarts nor stops
        // the listeners.
        if (getVisibility() == visibility)
            return;

        // onResume runs before the view becomes visible, so the labels are refreshed before it
        // shows; onStop runs only after it has been hidden.
        if (visibility == View.VISIBLE)
            onResume();

        super.setVisibility(visibility);

        if (visibility != View.VISIBLE)
            onStop();
    }

    /**
     * Stops each running listener and clears its field, so the next onResume creates fresh ones;
     * fields that are already null are skipped.
     */
    public void onStop() {
        if (networkListener != null) {
            networkListener.stop();
            networkListener = null;
        }
        if (networkStrengthListener != null) {
            networkStrengthListener.stop();
            networkStrengthListener = null;
        }
        if (statusListener != null) {
            statusListener.stop();
            statusListener = null;
        }
    }

    /**
     * Listener events call execute on these rather than reloading directly, and each debouncer
     * wraps its reload with a 1000 ms delay.
     */
    protected Debouncer reloadStatus = new Debouncer(1000, this::reloadStatus), reloadNetwork = new Debouncer(1000, this::reloadNetwork);

    private NetworkStrengthListener networkStrengthListener;
    private NetworkListener networkListener;
    private StatusListener statusListener;
    @Override
    public void onResume() {
        // Each listener is created only while its field is null, so repeated onResume calls do not
        // start duplicates.
        if (networkStrengthListener == null) {
            networkStrengthListener = new NetworkStrengthListener();
            networkStrengthListener.threshold = 5;
            // Strength changes and network changes feed the same debouncer because both affect
            // only the network labels.
            networkStrengthListener.OnChangedListeners.add(l -> reloadNetwork.execute());
            networkStrengthListener.start();
        }

        if (networkListener == null) {
            networkListener = new NetworkListener();
            networkListener.OnChangedListeners.add(l -> reloadNetwork.execute());
            networkListener.start();
        }

        if (statusListener == null) {
            statusListener = new StatusListener();
            statusListener.OnChangedListeners.add(l -> reloadStatus.execute());
            statusListener.start();
        }
        // Labels are filled at once rather than waiting for the first listener event.
        reloadData();
    }

    protected void reloadStatus() {
        try {
            // The static StatusListener value is read only while this view's listener exists;
            // after onStop the list is empty and the label shows the idle text.
            List<String> list = statusListener != null ? StatusListener.getValue() : new ArrayList<>();
            if (CollectionsEx.isEmpty(list))
                lblStatus.setText(getString(R.string.LogStatusesIdle));
            else
                lblStatus.setText(StringUtils.join(list, ", "));
        } catch (Exception ex) {
            // On failure the label keeps its old text, and the layout below still runs.
            ex.printStackTrace();
        }
        // Marks vwStatus so changed label lengths are taken into account on the next layout pass.
        vwStatus.forceLayout();
    }

    @Override
    protected void reloadData() {
        try {
            // Identity fields are refreshed only here, which means on inflate and on each
            // onResume, not on listener events.
            lblScreenType.setText(UnitTypeConstants.getTitle(UnitTypeConstants.getUnitType()));
            lblVersion.setText(PackageManagerEx.getVersion());
            lblSyncUrl.setText(HealthStatusView.getSyncServer());
            lblScreenID.setText(PLCredentials.getFormattedPelnoRoID());

            reloadStatus();
            reloadNetwork();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        vwStatus.forceLayout();
    }

    private void reloadNetwork() {
        try {
            NetworkManagerEx.NetworkInfoEx network = NetworkInfoJob.getLastKnownInfo();
            // With no recorded network info, all of these detail labels keep their previous text;
            // only the IP address and connection lines below are updated.
            if (network != null) {
                // Each value is trimmed, with "-" passed as the fallback text.
                lblNetworkMac.setText(StringEx.trimIpToString(network.hwAddr, "-"));
                lblNetworkName.setText(StringEx.trimIpToString(network.wifiSSID, "-"));
                // The IP mode is queried from the live manager rather than taken from the cached
                // network info.
                if (NetworkManagerEx.getInstance().isDhcpConfigured())
                    lblIpAddressType.setText(R.string.net_dhcp);
                else
                    lblIpAddressType.setText(R.string.net_static_ip);
                lblIpAddress.setText(StringEx.trimIpToString(network.ip, "-"));
                lblDns1.setText(StringEx.trimIpToString(network.dns1, "-"));
                lblDns2.setText(StringEx.trimIpToString(network.dns2, "-"));
                lblProxyHttp.setText(StringEx.trimIpToString(network.httpProxy, "-"));
                lblProxyHttps.setText(StringEx.trimIpToString(network.httpsProxy, "-"));

                ((View) lblDns1.getParent()).setVisibility(!StringEx.isEmpty(StringEx.trimIpToNull(network.dns1)) ? View.VISIBLE : View.GONE);
                ((View) lblDns2.getParent()).setVisibility(!StringEx.isEmpty(StringEx.trimIpToNull(network.dns2)) ? View.VISIBLE : View.GONE);
                ((View) lblProxyHttp.getParent()).setVisibility(!StringEx.isEmpty(StringEx.trimIpToNull(network.httpProxy)) ? View.VISIBLE : View.GONE);
                ((View) lblProxyHttps.getParent()).setVisibility(!StringEx.isEmpty(StringEx.trimIpToNull(network.httpsProxy)) ? View.VISIBLE : View.GONE);

                ((View) lblDns.getParent()).setVisibility(StringEx.isEmpty(StringEx.trimIpToNull(network.dns1)) && StringEx.isEmpty(StringEx.trimIpToNull(network.dns2)) ? View.VISIBLE : View.GONE);
                ((View) lblProxy.getParent()).setVisibility(StringEx.isEmpty(StringEx.trimIpToNull(network.httpProxy)) && StringEx.isEmpty(StringEx.trimIpToNull(network.httpsProxy)) ? View.VISIBLE : View.GONE);
            }

            // Overwrites the cached IP set above with the live address from NetworkUtils, and runs
            // even when network is null.
            lblIpAddress.setText(StringEx.trimIpToString(StringEx.formatIp(NetworkUtils.getIpAddress()), "-"));

            // Wi-Fi with a positive strength, for example 72, shows "WIFI (72%)", where %% prints
            // a literal percent sign; otherwise the type name is shown, or "-".
            if (NetworkListener.getType() == NetworkTypeConstants.WIFI && NetworkStrengthListener.getSignalStrength() > 0)
                lblConnection.setText(String.format(Locale.ENGLISH, "WIFI (%d%%)", NetworkStrengthListener.getSignalStrength()));
            else
                lblConnection.setText(StringEx.trimToString(NetworkListener.getTypeName(), "-"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        vwStatus.forceLayout();
    }

    @Override
    public void onInflate(Context context) {
        // The reload methods use these fields, and they call vwStatus.forceLayout outside their
        // try blocks, so they depend on this binding having run first.
        super.setContentView(R.layout.view_activation_footer);
        vwStatus = findViewById(R.id.vwStatus);

        lblScreenType = findViewById(R.id.lblScreenType);
        lblStatus = findViewById(R.id.lblStatus);
        lblVersion = findViewById(R.id.lblVersion);
        lblSyncUrl = findViewById(R.id.lblSyncUrl);
        lblConnection = findViewById(R.id.lblConnection);
        lblNetworkName = findViewById(R.id.lblNetworkName);
        lblIpAddressType = findViewById(R.id.lblIpAddressType);
        lblIpAddress = findViewById(R.id.lblIpAddress);
        lblDns = findViewById(R.id.lblDns);
        lblDns1 = findViewById(R.id.lblDns1);
        lblDns2 = findViewById(R.id.lblDns2);
        lblProxy = findViewById(R.id.lblProxy);
        lblProxyHttp = findViewById(R.id.lblProxyHttp);
        lblProxyHttps = findViewById(R.id.lblProxyHttps);
        lblScreenID = findViewById(R.id.lblScreenID);
        lblNetworkMac = findViewById(R.id.lblNetworkMac);

        // If no listener has been started yet, statusListener is null here and the status label
        // shows the idle text.
        reloadData();
    }
}
