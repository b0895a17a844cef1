/*
 * Works out the unit's identifier, keeps it in the static value field for synchronous readers and
 * saves valid results through PLCredentials.setPelnoRoID. go1 checks sources one at a time. The
 * stored, Sony and Iadea paths finish the job themselves by calling onReadyPending. The other
 * sources answer through listeners or callbacks and continue with go2 on the job's executor. go2
 * can fill value from network info, and go3 saves a valid value and calls onReadyPending. The
 * source field is shared state: on OmniPlay units resolveFromMacAddress and its listeners rewrite
 * it and run go1 again.
 */
package com.pelnoro.media_unit.healthstatus;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.EthMacJob;
import com.pelnoro.media_unit.objects.SonySystemApi;
import com.pelnoro.media_unit.objects.VirtualMacJob;
import com.pelnoro.media_unit.objects.WifiMacJob;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.PLCredentialSourceConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.network_manager.util.NetworkUtilsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IadeaSystemCommand;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the unit's PelnoRo ID, trying sources in order: the stored ID, the Sony MAC, the Iadea
 * ethernet MAC, a server-issued virtual MAC, the system app, then the local MAC. go2 may still
 * take the network info address when nothing valid was found.
 */
public class PelnoroIdJob extends Job<PelnoroIdJob> {
    private static final String TAG = "PelnoroIdJob";

    /*----------------------------------------------------------------------------------------------
     * Store the PelnoRo ID in memory so consumers can access it synchronously.
     *---------------------------------------------------------------------------------------------*/
    public static String value;

    /**
     * Chosen once per job from PLCredentials. It decides whether the virtual MAC branch runs,
     * which system app call is made and which network type is read. It is rewritten to VIRTUAL_MAC
     * or ETHERNET before go1 is rerun.
     */
    private PLCredentialSourceConstants source = PLCredentials.getSourceForPelnoroID();

    protected void go2() {
        // The network info lookup only runs while no valid ID is held; otherwise the job goes
        // straight to go3.
        if (!PLCredentials.isValidPelnoRoID(value)) {
            // A null type means the source maps to no network type, so the lookup is skipped.
            final NetworkTypeConstants typ = PLCredentialSourceConstants.getNetworkSource(source);
            if (typ != null) {
                final NetworkInfoJob j = new NetworkInfoJob();
                j.OnBusyListeners.add(new OnReadyListener<NetworkInfoJob>() {
                    @Override
                    public void onReady(NetworkInfoJob sender) {
                        // The address is taken only when connected and when the reported type
                        // number equals the ordinal of the source's network type.
                        if (sender.isConnected() && sender.networkInfo != null && sender.networkInfo.type == typ.ordinal()) {
                            if (PLCredentials.isValidPelnoRoID(sender.networkInfo.ip)) {
                                value = sender.networkInfo.ip;
                            }
                        }
                        // go3 runs after any reported result, valid or not, so the job can still
                        // finish without a network address.
                        getExecutor().execute(() -> go3());
                    }
                });

                /*---------------------------------------------------------------------------------
                 * Wait up to 3 seconds for the network info if the network is ignored.
                 * Otherwise wait up to 15 seconds.
                 *--------------------------------------------------------------------------------*/
                j.timeout = Health.isNetIgnored ? 3000 : 15000;
                j.go();
                // Return so that go3 is scheduled only by the listener and not a second time
                // below.
                return;
            }
        }
        getExecutor().execute(this::go3);
    }

    protected void go3() {
        // value can still be invalid here, for example null when every source failed; nothing is
        // saved then, but the job is still completed.
        if (PLCredentials.isValidPelnoRoID(value)) {
            PLCredentials.setPelnoRoID(value);
        }
        onReadyPending();
    }

    @Override
    protected void go1() {
        // The sleep blocks the thread running go1, and it repeats each time go1 is rerun while the
        // salt file is still missing.
        if (UnitTypeConstants.isSupportingRevision1696() && !FileEx.exists(PLCredentials.getClientSaltFile())) {
            /*---------------------------------------------------------------------------------
             * The client salt file is not there yet, so give the system 10 seconds before
             * continuing.
             *--------------------------------------------------------------------------------*/
            SystemClock.sleep(10000);
        }

        // A valid stored ID wins over every hardware source and ends the job at once, skipping go2
        // and go3.
        String peekPelnoRoID = PLCredentials.peekPelnoRoID();
        if (PLCredentials.isValidPelnoRoID(peekPelnoRoID)) {
            value = peekPelnoRoID;
            PLCredentials.setPelnoRoID(value);
            onReadyPending();
            return;
        }

        if (UnitTypeConstants.isSony()) {
            String sonyMarshMacAddress = null;
            // Makes up to three reads with 5-second pauses between them, so a Sony API that keeps
            // failing adds about 10 seconds of waiting.
            for (int attempt = 0; attempt < 3; ++attempt) {
                sonyMarshMacAddress = SonySystemApi.getMacAddress();
                if (!StringUtils.isEmpty(sonyMarshMacAddress)) {
                    break;
                }

                /*-----------------------------------------------------------------------------
                 * Prevent waiting on the last iteration of this loop in
                 * case this attempt fails.
                 *----------------------------------------------------------------------------*/
                if (attempt != 2) {

                    /*-------------------------------------------------------------------------
                     * Wait 5 seconds before retrying.
                     *------------------------------------------------------------------------*/
                    SystemClock.sleep(5000);
                }

            }

            if (!StringUtils.isEmpty(sonyMarshMacAddress)) {
                // Colons become dashes, the text is lowercased and every dash is removed; for
                // example AA:BB:CC:DD:EE:FF becomes aabbccddeeff.
                String id = StringUtils.lowerCase(StringUtils.replaceAll
                        (StringUtils.lowerCase(StringUtils.replaceAll(sonyMarshMacAddress, ":", "-")), "-", ""));
                if (PLCredentials.isValidPelnoRoID(id)) {
                    value = id;
                    PLCredentials.setPelnoRoID(value);
                    onReadyPending();
                    return;
                }
            }
        }

        if (UnitTypeConstants.isIadea()) {
            final String iadeaMacEth = IadeaSystemCommand.getEthMacAddress();
            // The Iadea MAC is tested exactly as returned, with no separators stripped.
            if (PLCredentials.isValidPelnoRoID(iadeaMacEth)) {
                value = iadeaMacEth;
                PLCredentials.setPelnoRoID(value);
                onReadyPending();
                return;
            }
        }

        // This branch is also reached after resolveFromMacAddress switches an OmniPlay unit to
        // VIRTUAL_MAC and reruns go1.
        if (source == PLCredentialSourceConstants.VIRTUAL_MAC) {
            Log.d(TAG, "Fetching from server");
            VirtualMacJob vm = new VirtualMacJob();
            vm.OnBusyListeners.add(new OnReadyListener<VirtualMacJob>() {
                @Override
                public void onReady(VirtualMacJob sender) {
                    if (!StringUtils.isEmpty(sender.mac)) {
                        String id = sender.mac.replaceAll(":", "").replaceAll("-", "");
                        if (PLCredentials.isValidPelnoRoID(id)) {
                            value = id;
                        }
                    }
                    // go2 runs even without a valid server MAC, so the network address fallback
                    // and go3 still finish the job.
                    getExecutor().execute(() -> go2());
                }
            });
            vm.go();
            return;
        }

        /*-------------------------------------------------------------------------
         * Ask the integrated system app for the Mac address
         *------------------------------------------------------------------------*/
        if (PLCredentials.getAppSourceForPelnoroID() == PLCredentialSourceConstants.SYSTEM_APP) {
            // The parameter shadows the static field, hence the qualified PelnoroIdJob.value. An
            // empty or invalid reply falls back to reading the MAC locally.
            ValueCallback<String> cb = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!StringUtils.isEmpty(value)) {
                        value = value.replaceAll(":", "").replaceAll("-", "");
                    }
                    if (PLCredentials.isValidPelnoRoID(value)) {
                        PelnoroIdJob.value = value;
                        getExecutor().execute(PelnoroIdJob.this::go2);
                        return;
                    }
                    resolveFromMacAddress();
                }
            };
            // A WIFI source asks for the hardware MAC; every other source asks for the ethernet
            // MAC.
            if (source == PLCredentialSourceConstants.WIFI) {
                Log.d(TAG, "Fetching wifi from system app");
                PLSystemAPI.getHardwareMac(cb);
            } else {
                Log.d(TAG, "Fetching eth from system app");
                PLSystemAPI.getEthernetMac(cb);
            }
            // Return because the callback continues the job.
            return;
        }

        resolveFromMacAddress();
    }

    private void resolveFromMacAddress() {
        String mac = NetworkUtils.getMacAddress(PLCredentialSourceConstants.getNetworkSource(source));
        String id = null;
        if (!StringUtils.isEmpty(mac)) {
            // Separators are stripped but case is kept; for example 00-1A-22-33-44-55 becomes
            // 001A22334455.
            id = mac.replaceAll(":", "").replaceAll("-", "");
            // On OmniPlay a locally administered or invalid MAC is not used. The source becomes
            // VIRTUAL_MAC and go1 runs again on this thread, checking the stored and hardware
            // sources again before asking the server.
            if (UnitTypeConstants.isOmniPlay() && (NetworkUtilsEx.isIpLocallyAdministered(id) || !PLCredentials.isValidPelnoRoID(id))) {
                Log.d(TAG, "Mac is invalid, using virtual mac");
                source = PLCredentialSourceConstants.VIRTUAL_MAC;
                go1();
                return;
            }

            if (PLCredentials.isValidPelnoRoID(id)) {
                value = id;
                getExecutor().execute(PelnoroIdJob.this::go2);
                return;
            }
        }

        // On units other than OmniPlay, a non-empty but invalid MAC skips both retry jobs and
        // reaches go2 below.
        if (StringUtils.isEmpty(mac)) {
            if (source == PLCredentialSourceConstants.ETHERNET) {
                // On OmniPlay an invalid or missing EthMacJob result switches to VIRTUAL_MAC and
                // reruns go1. Otherwise go2 continues with whatever value holds.
                EthMacJob.go(new OnReadyListener<EthMacJob>() {
                    public void onReady(EthMacJob sender) {
                        if (!StringUtils.isEmpty(sender.value)) {
                            String id = sender.value.replaceAll(":", "").replaceAll("-", "");
                            if (PLCredentials.isValidPelnoRoID(id)) {
                                value = id;
                            } else if (UnitTypeConstants.isOmniPlay()) {
                                Log.d(TAG, "Mac is locally administered, using virtual mac");
                                source = PLCredentialSourceConstants.VIRTUAL_MAC;
                                getExecutor().execute(PelnoroIdJob.this::go1);
                                return;
                            }
                        } else if (UnitTypeConstants.isOmniPlay()) {
                            Log.d(TAG, "Failed fetching mac, using virtual mac");
                            source = PLCredentialSourceConstants.VIRTUAL_MAC;
                            getExecutor().execute(PelnoroIdJob.this::go1);
                            return;
                        }
                        getExecutor().execute(PelnoroIdJob.this::go2);
                    }
                });
                return;
            } else if (source == PLCredentialSourceConstants.WIFI) {
                // On OmniPlay an empty WifiMacJob result switches to ETHERNET and reruns go1,
                // which can then lead to the ethernet path above. An invalid non-empty result goes
                // to go2 without switching.
                WifiMacJob.go(new OnReadyListener<WifiMacJob>() {
                    @Override
                    public void onReady(WifiMacJob sender) {
                        if (!StringUtils.isEmpty(sender.value)) {
                            String id = sender.value.replaceAll(":", "").replaceAll("-", "");
                            if (PLCredentials.isValidPelnoRoID(id)) {
                                value = id;
                            }
                        } else if (UnitTypeConstants.isOmniPlay() && source == PLCredentialSourceConstants.WIFI) {
                            Log.d(TAG, "Failed fetching wifi mac, retrying with ethernet");
                            source = PLCredentialSourceConstants.ETHERNET;
                            getExecutor().execute(PelnoroIdJob.this::go1);
                            return;
                        }
                        getExecutor().execute(PelnoroIdJob.this::go2);
                    }
                });
                return;
            }
        }
        // Other sources with an empty MAC, and invalid MACs, continue to go2 on the current
        // thread.
        go2();
    }
}
