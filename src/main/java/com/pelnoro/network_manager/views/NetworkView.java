/*
 * Shows a network settings form for a wired or wireless connection, static or DHCP addressing and
 * an optional HTTP/HTTPS proxy, fills it from the current system state, and turns Save into a
 * NetworkConnectionJob. onInflate finds the views and wires the radio groups, spinners and Save
 * button, then reloadSettings fills the form. Making the view visible reloads it and restarts the
 * wifi scanner, and hiding it pauses the scanner. Scan results go through reloadAccessPoints,
 * which merges them with saved networks into the SSID spinner, and the shared selectedAccessPoint
 * field decides which wifi rows appear. Save runs validate first, then copies the fields into the
 * job, whose status comes back on the UI thread to show success or highlight the failing field.
 */
package com.pelnoro.network_manager.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.FrameLayoutEx;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnVisibilityChangeListeners;
import com.pelnoro.media_unit.objects.SystemMessages;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.network_manager.Consts;
import com.pelnoro.network_manager.cells.AccessPointCell;
import com.pelnoro.network_manager.cells.SecurityCell;
import com.pelnoro.network_manager.objects.AccessPoint;
import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.HiddenNetworks;
import com.pelnoro.network_manager.objects.IpMode;
import com.pelnoro.network_manager.objects.OnWifiScannerListener;
import com.pelnoro.network_manager.objects.SecurityType;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.network_manager.objects.Status;
import com.pelnoro.network_manager.objects.WifiScanner;
import com.pelnoro.network_manager.objects.WifiSecurity;
import com.pelnoro.network_manager.util.NetworkConnectionJob;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.network_manager.util.NetworkUtils;
import com.pelnoro.network_manager.util.WifiManagerEx;
import com.pelnoro.network_manager.wifi.WifiManagerWrapper;
import com.pelnoro.shared.objects.InputManagerEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ObjectViewAdapter;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ViewEx;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NetworkView extends FrameLayoutEx {
	private static final String TAG = NetworkView.class.getName();

	private final int SAVE_TIMEOUT = 500;

	private RadioGroup optProxy;
	private RadioButton optProxyOn;
	private RadioButton optProxyOff;

	private View vwProxy;
	private EditText txtProxyServer;
	private EditText txtProxyPort;
	private EditText txtProxyHttpsServer;
	private EditText txtProxyHttpsPort;

	private RadioGroup optIp;
	private RadioButton optIpDynamic;
	private RadioButton optIpStatic;

    private FrameLayout vwNetworkContainer;
	private EditText txtIpAddress;
	private EditText txtNetmask;
	private EditText txtGateway;
	private EditText txtDns1;
	private EditText txtDns2;

	private LinearLayout vwType;
	private RadioGroup optType;
	private RadioButton optTypeWired;
	private RadioButton optTypeWireless;

	private TableRow vwWifiPassword;
	private TableRow vwWifiSecurity;
	private TableRow vwWifiSSID;
	private LinearLayout vwWifiEapConfig;
	private TableRow vwEapUserCert;
	private TableRow vwEapCACert;

	private EditText txtEapIdentity;
	private TableRow vwEapIdentity;
	private Spinner cmbEapUserCert;
	private Spinner cmbEapCACert;
	private Spinner cmbEapMethod;
	private Spinner cmbEapPhase2Auth;
	private EditText txtEapAnonymousIdentity;
	private TableRow vwEapAnonymousIdentity;

	private EditText txtWifiSSID;
	private EditText txtWifiPassword;
	private Spinner cmbWifiSecurity;
	private Spinner cmbWifiSSID;
	private View vwIpStatic;
	private View vwIp;
	private View vwTypeWireless;

	private Button cmdSave;
	private ImageView imgLogo;
	private ScrollView vwScroll;

	private View.OnClickListener onProxyClickListener;
	private View.OnClickListener onTypeClickListener;
	private View.OnClickListener onIpClickListener;
	private AdapterView.OnItemSelectedListener onSecurityClickListener;
	private OnSSIDSelectedListener onSSIDSelectedListener;
	private View.OnLongClickListener onSSIDLongClickListener;

	private NetworkManagerEx networkManager;
	private WifiScanner wifiScanner;
	/**
	 * Wifi choice shared by the whole form. Null means nothing is chosen, and the sentinel NEW
	 * stands for a network typed in by hand. The SSID listener and validate overwrite it, while
	 * reloadSecurity, reloadAccessPoints and the save path read it.
	 */
	private AccessPoint selectedAccessPoint;
	/**
	 * Spinner contents as last built by reloadAccessPoints, sentinel entries included;
	 * reloadSettings checks it only for emptiness.
	 */
	private List<AccessPoint> accessPoints;
	private AccessPointAdapter accessPointAdapter;

	/**
	 * Set while the forget dialog is open so a second long click or Delete key cannot stack
	 * another dialog; each way of closing the dialog clears it.
	 */
	private boolean isRequestForgetSelectedNetworkDialogVisible = false;

	public NetworkView(Context context) {
		super(context);

        // Only this constructor starts the view hidden. It calls super so the override's lifecycle
        // steps (onStopped, keyboard hiding, visibility listeners) do not run during construction.
        super.setVisibility(View.GONE);
	}

	public NetworkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    /**
     * A key known to exist is shown as the eight-asterisk mask. The current network always counts
     * as having one; another network counts only when its saved configuration has a pre-shared
     * key. The save path treats that exact mask as "keep the stored password".
     */
    private void reloadWifiPassword() {
        if (selectedAccessPoint != null) {
            if (selectedAccessPoint.isCurrent()) {
                txtWifiPassword.setText("********");
            } else {
                WifiConfiguration config = selectedAccessPoint.getConfig();
                if (config != null && !StringEx.isEmpty(config.preSharedKey)) {
                    txtWifiPassword.setText("********");
                } else {
                    txtWifiPassword.setText("");
                }
            }
        }
    }
    
	/**
	 * Here only the NEW entry shows the SSID, security and password rows. reloadSecurity runs last
	 * and sets the password row and field again from the security type, so a saved or scanned
	 * secured network still ends up with its password row visible.
	 */
	private void reloadWifiControls() {
		if (selectedAccessPoint == null) {
			vwWifiPassword.setVisibility(View.GONE);
			vwWifiSecurity.setVisibility(View.GONE);
			vwWifiSSID.setVisibility(View.GONE);
			vwWifiPassword.setVisibility(View.GONE);
			txtWifiPassword.setVisibility(View.GONE);
		} else {
			boolean enabled = selectedAccessPoint == AccessPoint.NEW;
			vwWifiSSID.setVisibility(enabled ? View.VISIBLE : View.GONE);
            vwWifiSecurity.setVisibility(enabled ? View.VISIBLE : View.GONE);
            vwWifiPassword.setVisibility(enabled ? View.VISIBLE : View.GONE);
            txtWifiPassword.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}

        reloadWifiPassword();

		reloadSecurity();
	}

	private void reloadSelected() {
		// For NEW the SSID text is selected and focused so typing replaces it. The list is then
		// rebuilt so the spinner's selected index follows selectedAccessPoint.
		if (selectedAccessPoint == AccessPoint.NEW) {
			txtWifiSSID.selectAll();
			txtWifiSSID.requestFocus();
		}

		reloadAccessPoints(accessPoints);
		reloadWifiControls();
	}

	private Animation getErrorAnimation() {
		// Fades in and out: three reverse repeats give four 300 ms passes, about 1.2 s of
		// blinking.
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		animation.setStartOffset(20);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(3);

		return animation;
	}

	private void showError(View view, String message) {
		// Centers the field in the scroll view, blinks it and focuses it. A failure while
		// positioning is only printed, so the message below is still shown.
		try {
			RectEx rect = ViewEx.getRectOnScreenY(view);
			// Example: rect.y 800, rect.height 40 and a scroll height of 600 give 800 + (40 - 600)
			// / 2 = 520.
			int targetY = rect.y + (rect.height - vwScroll.getHeight()) / 2;
			vwScroll.smoothScrollTo(0, targetY);

			view.startAnimation(getErrorAnimation());
			view.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SystemMessages.showError(message);
	}

	@Override
	public void onInflate(Context context) {
		super.onInflate(context);

		// The layout must be set before any findViewById below, or they would all return null.
		setContentView(R.layout.view_network);

        vwNetworkContainer = findViewById(R.id.vwNetworkContainer);
		imgLogo = findViewById(R.id.title_image);
		vwScroll = findViewById(R.id.vwScroll);
		cmdSave = findViewById(R.id.cmdSave);

		vwWifiEapConfig = findViewById(R.id.vwWifiEapConfig);

		vwEapUserCert = findViewById(R.id.vwEapUserCert);
		vwEapCACert = findViewById(R.id.vwEapCACert);

		cmbEapMethod = findViewById(R.id.cmbEapMethod);
		cmbEapPhase2Auth = findViewById(R.id.cmbEapPhase2Auth);
		cmbEapUserCert = findViewById(R.id.cmbEapUserCert);
		cmbEapCACert = findViewById(R.id.cmbEapCACert);
		txtEapIdentity = findViewById(R.id.txtEapIdentity);
		txtEapAnonymousIdentity = findViewById(R.id.txtEapAnonymousIdentity);

		optProxy = findViewById(R.id.optProxy);
		optProxyOn = findViewById(R.id.optProxyOn);
		optProxyOff = findViewById(R.id.optProxyOff);
		vwProxy = findViewById(R.id.vwProxy);

		txtProxyServer = findViewById(R.id.txtProxyServer);
		txtProxyPort = findViewById(R.id.txtProxyPort);
		txtProxyHttpsServer = findViewById(R.id.txtProxyHttpsServer);
		txtProxyHttpsPort = findViewById(R.id.txtProxyHttpsPort);

		optIp = findViewById(R.id.optIp);
		optIpDynamic = findViewById(R.id.optIpDynamic);
		optIpStatic = findViewById(R.id.optIpStatic);
		txtIpAddress = findViewById(R.id.txtIpAddress);
		txtNetmask = findViewById(R.id.txtNetmask);
		txtGateway = findViewById(R.id.txtGateway);
		txtDns1 = findViewById(R.id.txtDns1);
		txtDns2 = findViewById(R.id.txtDns2);

		vwType = findViewById(R.id.vwType);
		optType = findViewById(R.id.optType);
		optTypeWired = findViewById(R.id.optTypeWired);
		optTypeWireless = findViewById(R.id.optTypeWireless);

		vwIpStatic = findViewById(R.id.vwIpStatic);
		vwTypeWireless = findViewById(R.id.vwTypeWireless);

		txtWifiSSID = findViewById(R.id.txtWifiSSID);
		txtWifiPassword = findViewById(R.id.txtWifiPassword);

		cmbWifiSecurity = findViewById(R.id.cmbWifiSecurity);
		cmbWifiSSID = findViewById(R.id.cmbWifiSSID);

		vwWifiPassword = findViewById(R.id.vwWifiPassword);
		vwWifiSecurity = findViewById(R.id.vwWifiSecurity);
		vwWifiSSID = findViewById(R.id.vwWifiSSID);

        // EAP spinners start on their first option. The certificate rows stay hidden because
        // getAvailableSecurityOptions gives their spinners no options.
        cmbEapMethod.setSelection(0);
		cmbEapMethod.setEnabled(true);
		cmbEapPhase2Auth.setEnabled(true);
        cmbEapPhase2Auth.setSelection(0);

        vwEapUserCert.setVisibility(View.GONE);
        vwEapCACert.setVisibility(View.GONE);

		// Any radio panel that opens or closes changes which fields are on screen, so the keypad
		// focus chain is rebuilt.
		OnChangedListener<RadioButtonClickListener> listener = (sender) -> reloadFocusUpDown();

		// Each listener shows its panel only while the named button is checked: the proxy fields
		// with On, the static IP fields with Static, and the wireless section with Wireless.
		onProxyClickListener = new RadioButtonClickListener(vwProxy, optProxy, optProxyOn, listener);
		onIpClickListener = new RadioButtonClickListener(vwIpStatic, optIp, optIpStatic, listener);
		onTypeClickListener = new RadioButtonClickListener(vwTypeWireless, optType, optTypeWireless, listener);

		onSecurityClickListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				reloadSecurity();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				reloadSecurity();
			}
		};

		onSSIDLongClickListener = (view) -> {
			onRequestForgetSelectedNetwork();
			return true;
		};

		onSSIDSelectedListener = new OnSSIDSelectedListener();

		// A RadioGroup keeps one checked-change listener, so this replaces the one the type
		// listener just installed. From here, checks on optType only switch the scanner, and the
		// wireless panel follows radio clicks and performClick.
		optType.setOnCheckedChangeListener((radioGroup, checkedId) -> {
			if (checkedId == optTypeWireless.getId()) {
				onNetworkTypeSwitch(ConnectionType.WIFI);
			} else if (checkedId == optTypeWired.getId()) {
				onNetworkTypeSwitch(ConnectionType.ETHERNET);
			}
		});

		// Save validates, collects the form into a job, runs it, and reports the job's status
		// through the UI-thread callback.
		cmdSave.setOnClickListener((view) -> {
			SystemMessages.showBusy("Saving", "Validating network settings", 2000);

			if (!validate()) {
				// validate has already shown the specific error, so only the busy message is
				// dismissed, after 1.5 s.
				ThreadEx.runOnUIThread(SystemMessages::hide, 1500);
				return;
			} else {
				// The form is locked while the job runs. It is unlocked at once on failure and 2 s
				// after success, by which time onStatus has started hiding the view.
				ViewEx.disableView(vwScroll);

				SystemMessages.showBusy("Saving", "Collecting network settings", 2000);

				NetworkConnectionJob connectionJob = new NetworkConnectionJob();
				connectionJob.OnBusyListenersOnUI.add(new OnReadyListener<NetworkConnectionJob>() {
					@Override
					public void onReady(NetworkConnectionJob job) {
						// The SSID is recorded as hidden whatever the job's status turns out to
						// be.
						if (connectionJob.hiddenSSID) {
							HiddenNetworks.add(connectionJob.ssid);
						}

						if (job.status != Status.OK) {
							showError(cmdSave, String.format(Locale.ENGLISH, "Could not save settings (status = %s)", job.status.name()));
							ViewEx.enableView(vwScroll);
						}

						onStatus(job.status);

						if (job.status == Status.OK) {
							ThreadEx.runOnUIThread(() -> ViewEx.enableView(vwScroll), 2000);
						}
					}
				});

				// Pusco unit types always save as ethernet, whatever radio is checked.
				if (optTypeWired.isChecked() || UnitTypeConstants.isPusco(UnitTypeConstants.getUnitType())) {
					connectionJob.type = ConnectionType.ETHERNET;
				} else if (optTypeWireless.isChecked()) {
					connectionJob.type = ConnectionType.WIFI;
					connectionJob.accessPoint = selectedAccessPoint;

					// For the current network the job gets only the type and access point, with no
					// SSID, password or EAP fields.
					if (!selectedAccessPoint.isCurrent()) {
						// Both a network already listed in HiddenNetworks and a typed-in NEW
						// network are saved as hidden.
						if (HiddenNetworks.contains(selectedAccessPoint.getSSID())) {
							connectionJob.hiddenSSID = true;
						} else if (selectedAccessPoint == AccessPoint.NEW) {
							connectionJob.hiddenSSID = true;
						}

						// The SSID text field is visible only for NEW, so scanned and saved
						// networks keep their own SSID.
						if (txtWifiSSID.getVisibility() == View.VISIBLE) {
							connectionJob.ssid = txtWifiSSID.getText().toString();
						}

						// The password field is visible only when the security type is not NONE,
						// so open networks get no security object from this block.
						if (txtWifiPassword.getVisibility() == View.VISIBLE) {
							if (connectionJob.security == null) {
								connectionJob.security = new WifiSecurity();
							}

							// The spinner's choice is used only when its row is shown, which is
							// the NEW case. Otherwise the access point's own security type is
							// used.
							if (vwWifiSecurity.getVisibility() == View.VISIBLE && cmbWifiSecurity.getVisibility() == View.VISIBLE) {
								connectionJob.security.securityType = (SecurityType) ((Pair) cmbWifiSecurity.getSelectedItem()).first;
							} else {
								connectionJob.security.securityType = selectedAccessPoint.getSecurity();
							}

							String password = txtWifiPassword.getText().toString();
							// The mask placed by reloadWifiPassword is never sent as a password,
							// so the job gets no password from an untouched field.
							if (!"********".equals(password)) {
								connectionJob.security.password = password;
							}
						}

						// This branch follows the access point's security, or the spinner's choice
						// set above, and sets the type to EAP over anything set above.
						if (selectedAccessPoint.getSecurity() == SecurityType.EAP || (connectionJob.security != null && connectionJob.security.securityType == SecurityType.EAP)) {
							if (connectionJob.security == null) {
								connectionJob.security = new WifiSecurity();
							}

							connectionJob.security.securityType = SecurityType.EAP;
							// Method and phase-2 values are the Integer first element of the
							// selected Pair, built in getAvailableSecurityOptions.
							connectionJob.security.eapMethod = (Integer) ((Pair) cmbEapMethod.getSelectedItem()).first;
							connectionJob.security.phase2auth = (Integer) ((Pair) cmbEapPhase2Auth.getSelectedItem()).first;

							if (txtEapIdentity.getVisibility() == View.VISIBLE) {
								if (connectionJob.security == null) {
									connectionJob.security = new WifiSecurity();
								}

								connectionJob.security.identity = txtEapIdentity.getText().toString();
							}

							if (txtEapAnonymousIdentity.getVisibility() == View.VISIBLE) {
								if (connectionJob.security == null) {
									connectionJob.security = new WifiSecurity();
								}

								connectionJob.security.anonidentity = txtEapAnonymousIdentity.getText().toString();
							}
						}
					}
				}

				if (optIpStatic.isChecked()) {
					// Addresses are copied as raw text; validate has already checked them.
					connectionJob.mode = IpMode.STATIC;
					connectionJob.staticIp = new StaticIp();
					connectionJob.staticIp.ipAddress = txtIpAddress.getText().toString();
					connectionJob.staticIp.netmask = txtNetmask.getText().toString();
					connectionJob.staticIp.gateway = txtGateway.getText().toString();
					connectionJob.staticIp.dns1 = txtDns1.getText().toString();
					connectionJob.staticIp.dns2 = txtDns2.getText().toString();
				} else {
					connectionJob.mode = IpMode.DHCP;
				}

				if (optProxyOn.isChecked()) {
					// trimToNull turns a blank host into null. Proxy off sends the EMPTY settings
					// rather than null.
					connectionJob.proxy = new PLProxy.Settings();

					connectionJob.proxy.http.address = StringUtils.trimToNull(String.valueOf(txtProxyServer.getText()));
					connectionJob.proxy.http.port = IntegerEx.valueOf(txtProxyPort.getText());

					connectionJob.proxy.https.address = StringUtils.trimToNull(String.valueOf(txtProxyHttpsServer.getText()));
					connectionJob.proxy.https.port = IntegerEx.valueOf(txtProxyHttpsPort.getText());
				} else {
					connectionJob.proxy = PLProxy.Settings.EMPTY;
				}

				// The longer timeout keeps the busy message up while the connection is tried;
				// onStatus replaces it.
				SystemMessages.showBusy("Saving", "Saving network settings", 60 * 1000);

				connectionJob.go();
			}
		});

		cmbWifiSSID.setOnItemSelectedListener(onSSIDSelectedListener);
		cmbWifiSSID.setOnLongClickListener(onSSIDLongClickListener);
		cmbWifiSecurity.setOnItemSelectedListener(onSecurityClickListener);

		// Applies the no-selection layout once, before any adapter or data is present.
		onSecurityClickListener.onNothingSelected(null);
		onSSIDSelectedListener.onNothingSelected(null);

		// The spinner shows a single disabled PLACEHOLDER row until reloadAccessPoints first gets
		// a non-empty list.
		accessPointAdapter = new AccessPointAdapter(Collections.singletonList(AccessPoint.PLACEHOLDER),
				AccessPointCell.class);

		cmbWifiSSID.setAdapter(accessPointAdapter);
		cmbWifiSSID.setEnabled(false);

		// Each spinner's option list is chosen by the view's id. The certificate spinners get a
		// null list.
		cmbWifiSecurity.setAdapter(new ObjectViewAdapter(getAvailableSecurityOptions(cmbWifiSecurity), SecurityCell.class));
		cmbEapMethod.setAdapter(new ObjectViewAdapter(getAvailableSecurityOptions(cmbEapMethod), SecurityCell.class));
		cmbEapUserCert.setAdapter(new ObjectViewAdapter(getAvailableSecurityOptions(cmbEapUserCert), SecurityCell.class));
		cmbEapCACert.setAdapter(new ObjectViewAdapter(getAvailableSecurityOptions(cmbEapCACert), SecurityCell.class));
		cmbEapPhase2Auth.setAdapter(new ObjectViewAdapter(getAvailableSecurityOptions(cmbEapPhase2Auth), SecurityCell.class));

		networkManager = NetworkManagerEx.getInstance();

		// On units without wifi the wireless choice is removed and validate rejects it.
		if (!isWifiAvailable()) {
			optTypeWireless.setVisibility(View.GONE);
			optTypeWireless.setEnabled(false);
		}

		// By now every radio group is registered in RadioButtonClickListener's lookup, so the
		// performClick calls inside reloadSettings take effect.
		onStarted();
		reloadLogo();
	}

	/**
	 * Returns Pairs of (value, label). The save path reads the value from first, and SecurityCell
	 * draws each row. Ids without options return null.
	 */
	private List<Object> getAvailableSecurityOptions(View view) {
		int id = view.getId();

		if (id == R.id.cmbWifiSecurity) {
			return ListsEx.of(
					Pair.create(SecurityType.NONE, getString(R.string.wifi_security_none)),
					Pair.create(SecurityType.WEP, getString(R.string.wifi_security_wep)),
					Pair.create(SecurityType.PSK, getString(R.string.wifi_security_psk_generic)),
					Pair.create(SecurityType.EAP, getString(R.string.wifi_security_eap))
			);
		}

		if (id == R.id.cmbEapMethod) {
			// PEAP is the only EAP method offered, so the method spinner always yields 0.
			return ListsEx.of(
					Pair.create(Integer.valueOf(0), getString(R.string.wifi_eap_method_peap))
			);
		}

		// user and CA certificate spinners have no options
		if (id == R.id.cmbEapUserCert || id == R.id.cmbEapCACert) {
			return null;
		}

		if (id == R.id.cmbEapPhase2Auth) {
			// The Integer in first is what the save path copies into phase2auth; the labels name
			// the choices.
			return ListsEx.of(
					Pair.create(Integer.valueOf(0), getString(R.string.wifi_peap_phase2_none)),
					Pair.create(Integer.valueOf(3), getString(R.string.wifi_peap_phase2_mschapv2)),
					Pair.create(Integer.valueOf(4), getString(R.string.wifi_peap_phase2_gtc))
			);
		}

		return null;
	}

	private void reloadLogo() {
		Drawable logo = getResources().getDrawable(R.drawable.pelnoro_logo);

		imgLogo.setImageDrawable(logo);
	}

	/**
	 * Points the user at the field that matches a failed status. Any status not listed here, OK
	 * included, shows nothing.
	 */
	private void showError(Status status) {
		switch (status) {
			case COULD_NOT_CONNECT:
				showError(cmbWifiSSID, "Could not connect to network");
				break;

			case MISSING_DNS1:
				showError(txtDns1, "Missing dns server");
				break;
			case INVALID_DNS1:
				showError(txtDns1, "Invalid dns server");
				break;
			case INVALID_DNS2:
				showError(txtDns2, "Invalid dns server");
				break;

			case INVALID_CONNECT_TYPE:
				showError(vwType, "Invalid connection type");
				break;

			case INVALID_PROXY_HTTP_ADDRESS:
				showError(txtProxyServer, "Invalid proxy setting");
				break;

			case INVALID_PROXY_HTTP_PORT:
				showError(txtProxyPort, "Invalid proxy setting");
				break;

			case INVALID_PROXY_HTTPS_ADDRESS:
				showError(txtProxyHttpsServer, "Invalid proxy setting");
				break;

			case INVALID_PROXY_HTTPS_PORT:
				showError(txtProxyHttpsPort, "Invalid proxy setting");
				break;

			case INVALID_IP:
				showError(txtIpAddress, "Invalid ip address");
				break;

			case INVALID_NETMASK:
				showError(txtNetmask, "Invalid netmask");
				break;

			case INVALID_GATEWAY:
				showError(txtGateway, "Invalid gateway address");
				break;

			case NEED_WIFI_SELECTION:
				showError(cmbWifiSSID, "Invalid network selection");
				break;

			case NEED_WIFI_PASSWORD:
				showError(txtWifiPassword, "Invalid or missing wifi password");
				break;

			case INVALID_SSID:
				// With a network chosen the spinner is highlighted; otherwise the typed SSID field
				// is.
				if (selectedAccessPoint != null) {
					showError(cmbWifiSSID, "Invalid ssid");
				} else {
					showError(txtWifiSSID, "Invalid ssid");
				}
				break;

			case INVALID_EAP_IDENTITY:
				showError(txtEapIdentity, "Invalid 802.1x identity");
				break;

			case INVALID_WIFI_CONFIG:
				showError(vwTypeWireless, "Invalid wifi configuration");
				break;

			case INVALID_WIFI_PASSWORD:
				showError(txtWifiPassword, "Invalid wifi password");
				break;

			case COULD_NOT_SAVE:
				showError(cmdSave, "Could not save");
				break;

			case UNSUPPORTED_SECURITY_TYPE:
				showError(cmbWifiSecurity, "Unsupported security type");
				break;
		}
	}

	/**
	 * On success the view hides itself after 500 ms through the setVisibility override, which
	 * pauses the scanner and hides the keyboard.
	 */
	private void onStatus(Status status) {
		if (status == Status.OK) {
			SystemMessages.showSuccess("Settings updated", "Network settings has been updated.");
			ThreadEx.runOnUIThread(() -> setVisibility(View.GONE), 500);
		} else {
			showError(status);
		}
	}

	/**
	 * Ethernet stops the scanner and discards it. Wifi creates one scanner on first use, and its
	 * results reach reloadAccessPoints on the UI thread.
	 */
	private void onNetworkTypeSwitch(ConnectionType type) {
		switch (type) {
			case ETHERNET:
				if (wifiScanner != null) {
					wifiScanner.stop();
					wifiScanner = null;
				}

				break;

			case WIFI:
				if (isWifiAvailable()) {
					if (wifiScanner == null) {
						wifiScanner = new WifiScanner();
						wifiScanner.OnWifiScannerListenersOnUI.add(new OnWifiScannerListener() {
							@Override
							public void onAccessPointsChanged(WifiScanner scanner, List<AccessPoint> accessPoints) {
								reloadAccessPoints(accessPoints);
							}
						});
					}

					// Also restarts an existing scanner, for example one paused by onStopped.
					wifiScanner.start();
				}

				break;
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Repeated calls with the same value do nothing, so the lifecycle steps below run once per
		// real change.
		if (getVisibility() == visibility) {
			return;
		}

		int from = getVisibility();

		if (visibility == View.VISIBLE) {
			// The form is reloaded before super makes it visible, so it is never shown with stale
			// values.
			onResumed();
		} else {
			onStopped();
		}

		if (visibility != View.VISIBLE) {
			InputManagerEx.hideKeyboard();
		}

		super.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			// Focus goes to the Wired radio after 100 ms, and only if the view is still visible
			// then.
			postDelayed(() -> {
				if (getVisibility() == View.VISIBLE) {
					optTypeWired.requestFocus();
				}
			}, 100);
		}

		// Removing before reposting leaves a single fixFocus loop; hiding the view stops the loop.
		ThreadEx.removeCallbacks(fixFocusRunnable);

		if (visibility == View.VISIBLE) {
			ThreadEx.runOnUIThread(fixFocusRunnable, 1000);
		}

		OnVisibilityChangeListeners.onVisibilityChanged(from, visibility);
	}

	/**
	 * Notified after each real visibility change with the old and new values.
	 */
	public OnVisibilityChangeListeners OnVisibilityChangeListeners = new OnVisibilityChangeListeners();

	private void onStarted() {
		reloadSettings();
	}

    /**
     * Rebuilds the whole form from system state: proxy, connection type, current access point and
     * IP mode. It clears the selection first so a stale choice is not kept.
     */
    private void reloadSettings() {
        selectedAccessPoint = null;

        PLProxy proxy = PLProxy.getInstance();
        
        // Any stored proxy value selects On, which also opens the proxy fields through the radio
        // listener.
        RadioButton proxyButton = !proxy.isEmpty() ? optProxyOn : optProxyOff;
        RadioButtonClickListener.performClick(proxyButton);

        txtProxyServer.setText(proxy.get(PLProxy.Setting.HTTP_HOST));
        txtProxyPort.setText(proxy.get(PLProxy.Setting.HTTP_PORT));
        txtProxyHttpsServer.setText(proxy.get(PLProxy.Setting.HTTPS_HOST));
        txtProxyHttpsPort.setText(proxy.get(PLProxy.Setting.HTTPS_PORT));

        if (isWifiAvailable() && WifiManagerEx.isEnabled()) {
            // check fires onNetworkTypeSwitch only when the checked button changes, so this starts
            // the scanner when the form switches from wired.
            optType.check(optTypeWireless.getId());

            selectedAccessPoint = WifiManagerWrapper.getCurrentAccesspoint();

            // When no scan has arrived yet, an empty reload still lists saved networks and the
            // current one, so the spinner can show it.
            if (selectedAccessPoint != null && ListsEx.isEmpty(accessPoints)) {
                reloadAccessPoints(new ArrayList<>());
            }

            reloadWifiControls();

            // Opens the wireless panel even when Wireless was already checked and no
            // checked-change event fired.
            RadioButtonClickListener.performClick(optTypeWireless);
        } else {
            optType.check(optTypeWired.getId());

            RadioButtonClickListener.performClick(optTypeWired);
        }

        reloadSettingsIpMethod();

        reloadFocusUpDown();
    }

    /**
     * Chooses the Dynamic or Static radio from networkManager and fills the static fields. DHCP
     * clears the fields, and a null parameter set leaves them as they were.
     */
    private void reloadSettingsIpMethod() {
        StaticIp staticIpParameters = networkManager.getStaticIpParameters();

        try {
            if (staticIpParameters != null) {
                Log.d(TAG, String.format("staticIpDesc, static=%s, ip=%s, gateway=%s, netmask=%s, dns1=%s, dns2=%s", !networkManager.isDhcpConfigured(), staticIpParameters.ipAddress, staticIpParameters.gateway, staticIpParameters.netmask, staticIpParameters.dns1, staticIpParameters.dns2));
            } else {
                Log.d(TAG, String.format("staticIpDesc, static=%s", !networkManager.isDhcpConfigured()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (networkManager.isDhcpConfigured()) {
            RadioButtonClickListener.performClick(optIpDynamic);

            txtIpAddress.setText(null);
            txtNetmask.setText(null);
            txtGateway.setText(null);
            txtDns1.setText(null);
            txtDns2.setText(null);
        } else {
            RadioButtonClickListener.performClick(optIpStatic);

            StaticIp staticIp = networkManager.getStaticIpParameters();

            if (staticIp != null) {
                txtIpAddress.setText(staticIp.ipAddress);
                txtNetmask.setText(staticIp.netmask);
                txtGateway.setText(staticIp.gateway);
                txtDns1.setText(staticIp.dns1);
                txtDns2.setText(staticIp.dns2);
            }
        }
    }

	/**
	 * Wifi is treated as missing on Pusco unit types; validate, reloadSettings and
	 * onNetworkTypeSwitch all rely on this.
	 */
	private boolean isWifiAvailable() {
		return !UnitTypeConstants.isPusco(UnitTypeConstants.getUnitType());
	}

	private void onResumed() {
		// Only a scanner created earlier by switching to wifi is restarted here.
		if (wifiScanner != null) {
			wifiScanner.start();
		}

        reloadSettings();
        
		reloadWifiControls();
		reloadSecurity();
	}

	private void onStopped() {
		// The scanner is paused rather than discarded, so onResumed can restart the same instance.
		if (wifiScanner != null) {
			wifiScanner.pause();
		}
	}

	/**
	 * Returns true when the back press only closed the keyboard. false tells the caller to handle
	 * back itself.
	 */
	public boolean onBackPressed() {
		if (InputManagerEx.hideKeyboardSync()) {
			InputManagerEx.hideKeyboard();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the saved networks as access points, borrowing a network id from a scanned entry
	 * with the same unquoted SSID when the saved one has none. Example: saved "Home" with id -1
	 * and scanned Home with id 7 gives saved Home with id 7. Scanned entries with empty SSIDs are
	 * skipped, and of two with the same SSID the later wins.
	 */
	private List<AccessPoint> getKnownAccessPoints(List<AccessPoint> accessPoints) {
		try {
			WifiManager manager = WifiManagerEx.getInstance();

			if (!ListsEx.isEmpty(accessPoints)) {
				Map<String, AccessPoint> lookup = new HashMap<>();

				for (AccessPoint accessPoint : accessPoints) {
					if (!StringEx.isEmpty(accessPoint.getSSID())) {
						lookup.put(StringEx.deQuote(accessPoint.getSSID()), accessPoint);
					}
				}

				List<AccessPoint> knownAccessPoints = ListsEx.transform(manager.getConfiguredNetworks(), AccessPoint::fromWifiConfiguration);

				if (!ListsEx.isEmpty(knownAccessPoints)) {
					for (AccessPoint knownAccessPoint : knownAccessPoints) {
						AccessPoint newAccessPoint = lookup.get(StringEx.deQuote(knownAccessPoint.getSSID()));

						if (newAccessPoint != null && knownAccessPoint.networkId == -1 && newAccessPoint.networkId != -1) {
							knownAccessPoint.networkId = newAccessPoint.networkId;
						}
					}
				}

				return knownAccessPoints;
			} else {
				return ListsEx.transform(manager.getConfiguredNetworks(), AccessPoint::fromWifiConfiguration);
			}
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Finds the first saved configuration whose unquoted SSID matches. Callers treat null as "not
	 * saved".
	 */
	private AccessPoint getKnownAccessPoint(AccessPoint accessPoint) {
		WifiManager manager = WifiManagerEx.getInstance();

		try {
			return AccessPoint.fromWifiConfiguration(ListsEx.getFirst(ListsEx.filter(manager.getConfiguredNetworks(), configuration ->
					StringUtils.equals(StringEx.deQuote(accessPoint.getSSID()), StringEx.deQuote(configuration.SSID)))));
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Keeps only scanned entries whose unquoted SSID has no saved configuration. With no saved
	 * networks, or on a SecurityException, the input comes back unchanged.
	 */
	private List<AccessPoint> getNewAccessPoints(List<AccessPoint> accessPoints) {
		try {
			WifiManager manager = WifiManagerEx.getInstance();

			if (!ListsEx.isEmpty(manager.getConfiguredNetworks())) {
				Set<String> set = new HashSet<>(ListsEx.transform(manager.getConfiguredNetworks(), configuration -> StringEx.deQuote(configuration.SSID)));

				return ListsEx.filter(accessPoints, it -> !set.contains(StringEx.deQuote(it.getSSID())));
			}
		} catch (SecurityException e) {

		}

		return accessPoints;
	}

	/**
	 * Saved networks come first, then unsaved scanned ones. Example: scan {A, B} with saved {B, C}
	 * gives [B, C, A].
	 */
	private List<AccessPoint> getAccessPoints(List<AccessPoint> source) {
		List<AccessPoint> result = new ArrayList<>();

		ListsEx.addAll(result, getKnownAccessPoints(source));
		ListsEx.addAll(result, getNewAccessPoints(source));

		// The selection is added when the list lacks it, so the spinner can always show it. When
		// the list has it, the selection is swapped for the instance built from its saved
		// configuration, which is what reloadWifiPassword inspects.
		if (selectedAccessPoint != null) {
			if (!result.contains(selectedAccessPoint)) {
				result.add(selectedAccessPoint);
			} else {
				AccessPoint known = getKnownAccessPoint(selectedAccessPoint);

				if (known != null) {
					selectedAccessPoint = known;
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds the spinner list. Sentinels are stripped, the rest sorted, then NEW is put first
	 * and EMPTY before it when nothing is selected. Example: sorted [A, B, C] with no selection
	 * becomes [EMPTY, NEW, A, B, C] and selects index 0, EMPTY.
	 */
	private void reloadAccessPoints(List<AccessPoint> data) {
		accessPoints = getAccessPoints(data);

		// With nothing to show, the adapter keeps its previous rows, initially the placeholder.
		if (ListsEx.isEmpty(accessPoints)) {
			return;
		}

		accessPoints.remove(AccessPoint.NEW);
		accessPoints.remove(AccessPoint.EMPTY);
		accessPoints.remove(AccessPoint.PLACEHOLDER);

		// The spinner is enabled on the first real data, and the focus chain is rebuilt to include
		// it.
		if (!cmbWifiSSID.isEnabled() && !ListsEx.isEmpty(accessPoints)) {
			cmbWifiSSID.setEnabled(true);
			reloadFocusUpDown();
		}

		Collections.sort(accessPoints);
		accessPoints.add(0, AccessPoint.NEW);

		if (selectedAccessPoint == null) {
			accessPoints.add(0, AccessPoint.EMPTY);
		}

		int selectedIndex = 0;

		if (selectedAccessPoint != null) {
			selectedIndex = accessPoints.indexOf(selectedAccessPoint);
		}

		accessPointAdapter.setItems(accessPoints);
		// false sets the selection without animation.
		cmbWifiSSID.setSelection(selectedIndex, false);
	}

	/**
	 * Returns null when no activity or focus can be obtained.
	 */
	private View getCurrentFocus() {
		try {
			return ApplicationEx.getCurrentActivity().getCurrentFocus();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Delete on the SSID spinner asks to forget the selected network, and KEYCODE_SAVE (135)
	 * presses Save. Returns true only for handled keys.
	 */
	public boolean dispatchKeyEvent2(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_FORWARD_DEL: {
					// Delete elsewhere returns false, so text fields still delete characters.
					View view = getCurrentFocus();

					if (view == cmbWifiSSID) {
						onRequestForgetSelectedNetwork();
						return true;
					}

					break;
				}

				case Consts.KEYCODE_SAVE: {
					// With no Save button the case falls out of the switch and the key is reported
					// as unhandled.
					if (cmdSave != null) {
						cmdSave.performClick();
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Removes the saved configuration and the hidden-network entry for the selection, then
	 * rebuilds the list from the last scan, or from saved networks alone when there is no scanner.
	 */
	private void forgetSelectedNetwork() {
        if (selectedAccessPoint == null) {
			return;
		}

        AccessPoint known = getKnownAccessPoint(selectedAccessPoint);

		if (known != null) {
			try {
				// A failing forget is only printed; the selection is still cleared.
				WifiManagerWrapper.getInstance().forget(known.getNetworkId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		HiddenNetworks.remove(selectedAccessPoint.getSSID());

		// Clearing first makes reloadAccessPoints put EMPTY at the top and select it.
		selectedAccessPoint = null;

		if (wifiScanner != null) {
			reloadAccessPoints(wifiScanner.results);
		} else {
			reloadAccessPoints(new ArrayList<>());
		}

		reloadWifiControls();
		reloadSelected();
		reloadFocusUpDown();
	}

    private boolean isNetworkForgettable(AccessPoint accessPoint) {
        // The sentinel entries EMPTY, PLACEHOLDER and NEW have nothing saved to forget.
        if (selectedAccessPoint == AccessPoint.EMPTY) {
            return false;
        }

        if (selectedAccessPoint == AccessPoint.PLACEHOLDER) {
            return false;
        }

        if (selectedAccessPoint == AccessPoint.NEW) {
            return false;
        }

        return true;
    }

	/**
	 * Asks before forgetting; the guards stop the dialog opening with no real selection or twice
	 * at once.
	 */
	private void onRequestForgetSelectedNetwork() {
		if (selectedAccessPoint == null) {
			return;
		}
		
		if (!isNetworkForgettable(selectedAccessPoint)) {
			Log.d(TAG, "Network not forgettable");
			return;
		}

		if (isRequestForgetSelectedNetworkDialogVisible) {
			Log.d(TAG, "Network forget dialog is visible");
			return;
		}

		isRequestForgetSelectedNetworkDialogVisible = true;

		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.SettingsDialog))
				.setTitle("Forget network")
				.setMessage(String.format("Do you want to forget the network '%s'?", selectedAccessPoint.getSSID()))
				.setPositiveButton("Forget", (dialogInterface, i) -> {
					forgetSelectedNetwork();
					isRequestForgetSelectedNetworkDialogVisible = false;
				})
				.setNegativeButton("Cancel", (dialogInterface, i) -> isRequestForgetSelectedNetworkDialogVisible = false)
				.setOnCancelListener((dialogInterface) -> isRequestForgetSelectedNetworkDialogVisible = false)
				.create();

		dialog.setOnShowListener((dialogInterface) -> {
			// Focuses Forget when the dialog appears so keypad users can confirm straight away.
			Button button = ((android.app.AlertDialog) dialogInterface).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
			button.setFocusable(true);
			button.setFocusableInTouchMode(true);
			button.requestFocus();
		});

		dialog.show();
		// Runs after show because the dialog's title views are created when it is shown.
		colorAlertDialogTitle(dialog, getResources().getColor(R.color.greenish));
	}

	/**
	 * Tints the divider, title text and icon of a shown dialog. getIdentifier returns 0 for a
	 * missing id, and each part is skipped when its id or view is absent.
	 */
	public static void colorAlertDialogTitle(AlertDialog dialog, int color) {
		// Get the Android Holo divider id
		int holoDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

		if (holoDividerId != 0) // if found
		{
			View divider = dialog.findViewById(holoDividerId);

			if (divider != null) {
				divider.setBackgroundColor(color);
			}
		}

		// Get the Android Holo title id
		int holoTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

		if (holoTitleId != 0) // if found
		{
			TextView holoTitle = dialog.findViewById(holoTitleId);

			if (holoTitle != null) {
				holoTitle.setTextColor(color);
			}
		}

		// Get the Android Holo icon id
		int holoIconId = dialog.getContext().getResources().getIdentifier("android:id/icon", null, null);

		if (holoIconId != 0) // if found
		{
			ImageView holoIcon = dialog.findViewById(holoIconId);

			if (holoIcon != null) {
				holoIcon.setColorFilter(color);
			}
		}
	}

	/**
	 * Turns spinner choices into selectedAccessPoint and refreshes the wifi rows and IP fields.
	 */
	private class OnSSIDSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, AccessPoint accessPoint, int position, long id) {
			// Choosing the current item again does nothing, so reloadSelected is not rerun for it.
			if (ObjectEx.equals(selectedAccessPoint, accessPoint)) {
				return;
			}

			// The EMPTY and PLACEHOLDER rows mean "no network", so the selection becomes null.
			if (accessPoint == AccessPoint.PLACEHOLDER || accessPoint == AccessPoint.EMPTY) {
				selectedAccessPoint = null;
			} else {
				selectedAccessPoint = accessPoint;

				reloadSettingsIpMethod();
			}

			reloadSelected();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The cast relies on the adapter creating AccessPointCell views.
			onItemSelected(parent, ((AccessPointCell)view).getObject(), position, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Nothing selected only refreshes the rows; the selection is left as it was.
			reloadWifiControls();
		}
	}

	private static class AccessPointAdapter extends ObjectViewAdapter<AccessPoint, AccessPointCell> {
		public AccessPointAdapter(List<AccessPoint> objects, Class<AccessPointCell> controlType) {
			super(objects, controlType);
		}

		@Override
		public boolean isEnabled(int position) {
			Log.d("NetworkView", "isEnabled?");
			AccessPoint object = getItem(position);

			if (object != AccessPoint.EMPTY && object != AccessPoint.PLACEHOLDER) {
				return true;
			} else {
				Log.d("NetworkView", "Disalbed item!");
			}

			return false;
		}
	}

	/**
	 * Checks the form top to bottom: type, static IP fields, proxy, then wifi selection and
	 * password. The first failure shows its error and returns false. Static fields are checked
	 * only when Static is checked, and the proxy only when On is checked.
	 */
	private boolean validate() {
		if (optTypeWireless.isChecked() && !isWifiAvailable()) {
			showError(Status.INVALID_CONNECT_TYPE);

			return false;
		}

		if (optIpStatic.isChecked()) {
			if (!NetworkUtils.isValidIpAddress(txtIpAddress.getText())) {
				showError(Status.INVALID_IP);

				return false;
			} else {
				InetAddress ip = NetworkUtils.stringToInetAddress(txtIpAddress.getText());

				if (ip == null) {
					showError(Status.INVALID_IP);

					return false;
				}
			}

			if (!NetworkUtils.isValidIpAddress(txtNetmask.getText())) {
				showError(Status.INVALID_NETMASK);

				return false;
			} else {
				InetAddress netmask = NetworkUtils.stringToInetAddress(txtNetmask.getText());

				if (netmask == null) {
					showError(Status.INVALID_NETMASK);

					return false;
				}
			}

			if (!NetworkUtils.isValidIpAddress(txtGateway.getText())) {
				showError(Status.INVALID_GATEWAY);

				return false;
			} else {
				InetAddress gateway = NetworkUtils.stringToInetAddress(txtGateway.getText());

				// A gateway that parses to null is still accepted when one can be derived from the
				// address and netmask.
				if (gateway == null) {
					InetAddress ip = NetworkUtils.stringToInetAddress(txtIpAddress.getText());
					InetAddress netmask = NetworkUtils.stringToInetAddress(txtNetmask.getText());

					if (NetworkUtils.getGateway(ip, netmask) == null) {
						showError(Status.INVALID_GATEWAY);

						return false;
					}
				}
			}

			if (StringEx.isEmpty(txtDns1.getText())) {
				showError(Status.MISSING_DNS1);

				return false;
			}

			if (!StringEx.isEmpty(txtDns1.getText())) {
				if (!NetworkUtils.isValidIpAddress(txtDns1.getText())) {
					showError(Status.INVALID_DNS1);

					return false;
				} else {
					InetAddress dns1 = NetworkUtils.stringToInetAddress(txtDns1.getText());

					if (dns1 == null) {
						showError(Status.INVALID_DNS1);

						return false;
					}
				}
			}

			// DNS 2 is optional and checked only when filled in.
			if (!StringEx.isEmpty(txtDns2.getText())) {
				if (!NetworkUtils.isValidIpAddress(txtDns2.getText())) {
					showError(Status.INVALID_DNS2);

					return false;
				} else {
					InetAddress dns2 = NetworkUtils.stringToInetAddress(txtDns2.getText());

					if (dns2 == null) {
						showError(Status.INVALID_DNS2);

						return false;
					}
				}
			}
		}

		if (optProxyOn.isChecked()) {
			if (!NetworkUtils.isValidProxyAddress(txtProxyServer.getText())) {
				showError(Status.INVALID_PROXY_HTTP_ADDRESS);

				return false;
			} else if (!NetworkUtils.isValidProxyPort(txtProxyPort.getText())) {
				showError(Status.INVALID_PROXY_HTTP_PORT);

				return false;
			}

			// The HTTPS proxy is optional. It is checked only when both its server and its port
			// are filled in.
			if (!StringEx.isEmpty(txtProxyHttpsServer.getText()) && !StringEx.isEmpty(txtProxyHttpsPort.getText())) {
				if (!NetworkUtils.isValidProxyAddress(txtProxyHttpsServer.getText())) {
					showError(Status.INVALID_PROXY_HTTPS_ADDRESS);

					return false;
				} else if (!NetworkUtils.isValidProxyPort(txtProxyHttpsPort.getText())) {
					showError(Status.INVALID_PROXY_HTTPS_PORT);

					return false;
				}
			}
		}

		if (optTypeWireless.isChecked()) {
			// Copies the spinner's current item into selectedAccessPoint, which the save path then
			// uses.
			selectedAccessPoint = (AccessPoint) cmbWifiSSID.getSelectedItem();

			if (selectedAccessPoint == null || selectedAccessPoint == AccessPoint.EMPTY || selectedAccessPoint == AccessPoint.PLACEHOLDER) {
				showError(Status.NEED_WIFI_SELECTION);

				return false;
			}

			// The password is checked only when its field is visible, meaning the security type is
			// not NONE.
			if (txtWifiPassword.getVisibility() == View.VISIBLE) {
				if (!NetworkUtils.isValidWifiPassword(txtWifiPassword.getText().toString())) {
					showError(Status.NEED_WIFI_PASSWORD);

					return false;
				}
			}
		}

		return true;
	}

	private void reloadFocusUpDown() {
		// Runs 50 ms later so visibility changes have been laid out before screen positions are
		// read.
		ThreadEx.runOnUIThread(() -> {
			try {
				List<View> focusables = ViewEx.getRecursiveFocusableChildren(vwNetworkContainer);
				focusables = ListsEx.filter(focusables, (item) ->
						(item instanceof Button) || (item instanceof Spinner) || (item instanceof EditText));

				if (ListsEx.isEmpty(focusables)) {
					return;
				}

				// Sorts by screen Y and links neighbors both ways. Example: fields at y 100, 200
				// and 300 give down 100→200→300 and up 300→200→100. The top field's up and left
				// and the bottom field's down and right point to themselves, so focus stops at the
				// ends.
				Collections.sort(focusables, (item1, item2) -> {
					return ViewEx.getRectOnScreenY(item1).y - ViewEx.getRectOnScreenY(item2).y;
				});

				for (int i = 0; i < focusables.size() - 1; i++) {
					View item1 = focusables.get(i);
					View item2 = focusables.get(i + 1);

					item1.setNextFocusDownId(item2.getId());
					item1.setNextFocusRightId(item2.getId());

					item2.setNextFocusUpId(item1.getId());
					item2.setNextFocusLeftId(item1.getId());
				}

				{
					View first = focusables.get(0);

					first.setNextFocusLeftId(first.getId());
					first.setNextFocusUpId(first.getId());

					View last = focusables.get(focusables.size() - 1);

					last.setNextFocusRightId(last.getId());
					last.setNextFocusDownId(last.getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, 50);
	}

	private void reloadSecurity() {
		// Chooses which security rows show. The type comes from the chosen network, or from the
		// security spinner's position for NEW or no selection. NONE hides the password and EAP
		// shows the EAP panel.
		SecurityType securityType;

        if (selectedAccessPoint != null && selectedAccessPoint != AccessPoint.NEW) {
            securityType = selectedAccessPoint.getSecurity();
        } else {
            securityType = SecurityType.get(cmbWifiSecurity.getSelectedItemPosition());
        }

		vwWifiPassword.setVisibility(securityType != SecurityType.NONE ? View.VISIBLE : View.GONE);
		vwWifiEapConfig.setVisibility(securityType == SecurityType.EAP ? View.VISIBLE : View.GONE);
		txtWifiPassword.setVisibility(securityType == SecurityType.NONE ? View.GONE : View.VISIBLE);

		reloadFocusUpDown();
	}

	/**
	 * Last focused view that had an id; fixFocus returns focus to it when focus is lost.
	 */
	private View lastFocusView = null;
	private static final int FIX_FOCUS_INTERVAL = 1000;
	/**
	 * One Runnable instance, so removeCallbacks in setVisibility can find and cancel it.
	 */
	private final Runnable fixFocusRunnable = this::fixFocus;

	/**
	 * Every second while visible, records the focused view, or puts focus back on the last one
	 * when nothing, or a view without an id (-1), has focus. It does not post itself again once
	 * the view is hidden.
	 */
	private void fixFocus() {
		if (getVisibility() != View.VISIBLE) {
			lastFocusView = null;
			return;
		}

		try {
			View focus = getCurrentFocus();

			if (focus == null || focus.getId() == -1) {
				View lastFocus = lastFocusView;

				if (lastFocus != null) {
					lastFocus.requestFocus();
				}
			} else {
				lastFocusView = focus;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ThreadEx.runOnUIThread(fixFocusRunnable, FIX_FOCUS_INTERVAL);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	/**
	 * Ties a radio group to a panel shown only while one given button is checked. It reacts to
	 * clicks and checked changes and notifies listeners after each update.
	 */
	private static class RadioButtonClickListener implements View.OnClickListener {
		/**
		 * Maps every radio button to its group's listener so performClick can find it. It is
		 * static and shared by all instances.
		 */
		private static Map<RadioButton, RadioButtonClickListener> lookup = new HashMap<>();

		protected boolean visible;
		protected View view;
		protected RadioGroup radioGroup;
		protected int radioButtonId;

		public OnChangedListeners<RadioButtonClickListener> OnChangedListeners = new OnChangedListeners<>(true);

		RadioButtonClickListener(View view, RadioGroup radioGroup, RadioButton radioButton, OnChangedListener<RadioButtonClickListener> changedListener) {
			this.view = view;
			this.radioGroup = radioGroup;
			this.radioButtonId = radioButton.getId();

			this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId != -1) {
						onClick(group);
					}
				}
			});

			// A new listener for a group whose id is already registered replaces the old entries
			// for it.
			Iterator<RadioButtonClickListener> iterator = lookup.values().iterator();
			while (iterator.hasNext()) {
				if (iterator.next().radioGroup.getId() == radioGroup.getId()) {
					iterator.remove();
				}
			}

			for (RadioButton radio : ViewEx.getRadioButtons(radioGroup)) {
				lookup.put(radio, this);

				radio.setOnClickListener(this);
			}

			this.OnChangedListeners.add(changedListener);
		}

		/**
		 * Checks the button and then calls onClick directly. This updates the panel even when
		 * check fires no event, because the button was already checked or the group's listener was
		 * replaced.
		 */
		public static void performClick(RadioButton view) {
			RadioButtonClickListener click = lookup.get(view);

			if (click == null) {
				return;
			}

			click.radioGroup.check(view.getId());
			click.onClick(view);
		}

		@Override
		public void onClick(View view) {
			// The parameter shadows the field: the clicked view gets focus, while the field is the
			// panel that is shown or hidden.
			visible = radioGroup.getCheckedRadioButtonId() == radioButtonId;

			if (view != null) {
				view.requestFocus();
			}

			this.view.setVisibility(!visible ? View.GONE : View.VISIBLE);

			OnChangedListeners.onChanged(this);
		}
	}
}
