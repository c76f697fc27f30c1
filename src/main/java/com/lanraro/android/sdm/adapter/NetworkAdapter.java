/*
 * Exposes Ethernet, soft access point, Wi-Fi station and peer-to-peer display sink controls as
 * handlers tagged with @HttpMethod paths, each taking the request body as a string and returning
 * the string built by buildResponse. Set handlers parse the JSON body with Gson into one of the
 * private holder classes, act through the WifiManager, EthernetManager, WifiAutoConnect or
 * WfdSinkManager wrappers, and reply with a numeric code and message. Get handlers fill a holder
 * and serialize it, so every payload sits under a "value" key. Ethernet and P2P status live in
 * fields kept across calls, while soft AP and Wi-Fi state are read fresh from the manager on each
 * request. P2P search commands only act after an "open" request has created the sink manager.
 */
package com.lanraro.android.sdm.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanraro.android.sdm.net.EthernetManager;
import com.lanraro.android.sdm.net.WifiAutoConnect;
import com.lanraro.android.sdm.net.WifiManager;
import com.lanraro.android.sdm.network.WfdSinkManager;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance owns a WifiManager and an EthernetManager for its whole life; the sink manager is
 * created and dropped on demand by setP2pStatus.
 */
public class NetworkAdapter extends MethodAdapter {
    private static final String TAG = "NetworkAdapter";

    /**
     * Starts as "open" and is only stored and echoed back by the two Ethernet status handlers.
     */
    private EthernetStatus mEthStatue;
    private SoftapStatus mSoftapStatus;
    private WifiStatus mWifiStatus;
    /**
     * Starts as "close"; setP2pStatus moves it between "open", "close" and "searching" only after
     * the matching sink call returns 0, so it reflects the last successful change rather than a
     * live query.
     */
    private P2pStatus mP2pStatus;
    /**
     * Null until an "open" request and set back to null on "close"; the search cases test it for
     * null before use.
     */
    private WfdSinkManager mWfdSinkManager = null;
    private WifiManager mWifiManager = null;
    private EthernetManager mEthernetManager = null;

    /**
     * The sink manager is not built here; it waits for the first P2P "open" request.
     */
    NetworkAdapter(Context context) {
        super(context);

        mEthStatue = new EthernetStatus();
        mSoftapStatus = new SoftapStatus();
        mP2pStatus = new P2pStatus();

        mWifiManager = new WifiManager(context);
        mEthernetManager = new EthernetManager(context);
    }

    /**
     * The body is ignored; the reply is the shared status holder serialized as {"value": ...}.
     */
    @HttpMethod("/get/network/ethernet/status")
    public String getEhernetStatus(final String body) {
        return buildResponse(new Gson().toJson(mEthStatue));
    }

    /**
     * Any exception, including malformed JSON or an empty body that makes fromJson return null so
     * getStatus throws, is answered with code -1. The value is stored as given, with no check that
     * it is "open" or "close".
     */
    @HttpMethod("/set/network/ethernet/status")
    public String setEhernetStatus(final String body) {
        try {
            EthernetStatus ethernetStatus = new Gson().fromJson(body, EthernetStatus.class);

            mEthStatue.setStatus(ethernetStatus.getStatus());
        } catch (Exception e) {
            return buildResponse(-1, "Data format error", null);
        }

        return buildResponse(0, "success", null);
    }

    /**
     * A new EthernetInfo is built on each call, and its constructor queries eth0 right then, so
     * the reply is never cached.
     */
    @HttpMethod("/get/network/ethernet/info")
    public String getEhernetInfo(final String body) {
        return buildResponse(new Gson().toJson(new EthernetInfo()));
    }

    @HttpMethod("/set/network/ethernet/info")
    public String setEhernetInfo(final String body) {
        EthernetInfo.Info info;

        // An empty body makes fromJson return null, which skips the block below and ends in the -1
        // "Failed" reply.
        info = new Gson().fromJson(body, EthernetInfo.Info.class);

        if (info != null) {
            // Only the exact mode "dhcp" passes true, asking for DHCP; any other mode passes false
            // and applies the given ip, mask, dns1, dns2 and gateway as a static setup. A false
            // result from setIpAddress also falls through to "Failed".
            if (mEthernetManager.setIpAddress("eth0",
                    info.getMode().equals("dhcp"),
                    info.getIp(),
                    info.getMask(),
                    info.getDns1(),
                    info.getDns2(),
                    info.getGateway())) {
                return buildResponse(0, "Success", null);
            }
        }

        return buildResponse(-1, "Failed", null);
    }

    /**
     * Reads the platform AP state anew into a fresh holder instead of using the mSoftapStatus
     * field, so the reply tracks the hardware.
     */
    @HttpMethod("/get/network/softap/status")
    public String getSoftapStatus(final String body) {
        SoftapStatus softapStatus = new SoftapStatus();
        softapStatus.setStatus(mWifiManager.getWifiApState());
        return buildResponse(new Gson().toJson(softapStatus));
    }

    /**
     * Acts only on a real transition: "close" stops the AP only when it is open or opening, and
     * "open" starts it only when it is close or closing. Any other request, or one already in the
     * target state, does nothing and still answers success; for example, current "opening" with
     * request "open" changes nothing.
     */
    @HttpMethod("/set/network/softap/status")
    public String setSoftapStatus(final String body) {
        try {
            SoftapStatus softapStatus = new Gson().fromJson(body, SoftapStatus.class);
            SoftapStatus currentSoftapStatus = new SoftapStatus();
            currentSoftapStatus.setStatus(mWifiManager.getWifiApState());

            // The literal is tested first, so a body with no value leaves getStatus null and takes
            // no branch instead of throwing.
            if ("close".equals(softapStatus.getStatus())) {
                if (currentSoftapStatus.getStatus().equals("open")
                    || currentSoftapStatus.getStatus().equals("opening")) {
                    mWifiManager.stopSoftAp();
                }
            } else if ("open".equals(softapStatus.getStatus())) {
                if (currentSoftapStatus.getStatus().equals("close")
                        || currentSoftapStatus.getStatus().equals("closing")) {
                    // The AP starts with whatever configuration is already saved, so a new SSID or
                    // key has to be written through set/softap/info first.
                    WifiConfiguration wifiCofnig = mWifiManager.getWifiApConfiguration();

                    mWifiManager.startSoftAp(wifiCofnig);
                }
            }
        } catch (Exception e) {
            return buildResponse(-1, "Data format error", null);
        }

        return buildResponse(0, "success", null);
    }

    @HttpMethod("/get/network/softap/info")
    public String getSoftapInfo(final String body) {
        // Only ssid, psk, security and hide_ssid are taken from the manager; ip, channel and
        // key_mgmt keep the holder's defaults.
        SoftapInfo info = new SoftapInfo();

        info.mInfo.setSsid(mWifiManager.getWifiApConfiguration().SSID);
        info.mInfo.setPasswd(mWifiManager.getWifiApConfiguration().preSharedKey);
        info.mInfo.setSecurity(mWifiManager.getWifiApSecurity());
        info.mInfo.setHideSsid(mWifiManager.getWifiApConfiguration().hiddenSSID);
        return buildResponse(new Gson().toJson(info));
    }

    @HttpMethod("/set/network/softap/info")
    public String setSoftapInfo(final String body) {
        try {
            SoftapInfo.Info info = new Gson().fromJson(body, SoftapInfo.Info.class);

            // When the wrapper reports the AP already enabled with this SSID and password, nothing
            // is rewritten and success is returned.
            if (mWifiManager.isWifiApEnabled(info.getSsid(), info.getPasswd())) {
                return buildResponse(0, "success", null);
            } else {
                WifiConfiguration wifiConfig = mWifiManager.getWifiApConfiguration();

                wifiConfig.SSID = info.getSsid();
                wifiConfig.preSharedKey = info.getPasswd();

                // Open authentication with both RSN and WPA protocols is allowed, leaving the key
                // management bits below to decide whether a key is needed.
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                // Cleared first so exactly one key management bit is set afterwards, whatever the
                // saved configuration held before.
                wifiConfig.allowedKeyManagement.clear();
                // Security 0 selects no key, and any other number selects WPA2_PSK; for example, 1
                // or 2 both give WPA2_PSK.
                if (info.getSecurity() == 0) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
                }

                // CCMP and TKIP are both allowed, for pairwise and for group ciphers.
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                mWifiManager.setWifiApConfiguration(wifiConfig);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return buildResponse(-1, "Data format error", null);
        }
        return buildResponse(0, "success", null);
    }

    @HttpMethod("/get/network/wifi/status")
    public String getWifiStatus(final String body) {
        // Stays at the holder default "close" if the manager is null.
        WifiStatus wifiStatus = new WifiStatus();

        if (mWifiManager != null) {
            wifiStatus.setStatus(mWifiManager.getWifiState());
        }

        return buildResponse(new Gson().toJson(wifiStatus));
    }

    @HttpMethod("/set/network/wifi/status")
    public String setWifiStatus(final String body) {
        try {
            WifiStatus wifiStatus = new Gson().fromJson(body, WifiStatus.class);

            // Only the exact word "open" enables Wi-Fi; every other string, "close" included,
            // disables it. A missing value throws here and is answered with -1.
            if (wifiStatus.getStatus().equals("open")) {
                mWifiManager.setWifiEnabled(true);
            } else {
                mWifiManager.setWifiEnabled(false);
            }

        } catch (Exception e) {
            return buildResponse(-1, "Data format error", null);
        }

        return buildResponse(0,"success", null);
    }

    @HttpMethod("/get/network/wifi/list_networks")
    public String getWifiScanResults(final String body) {
        List<WifiConfiguration> configurations = null;
        List<ScanResult> scanResults = null;
        WifiInfo wifiInfo = null;
        // Scan results are keyed by the pair (SSID, security), so one name seen with two security
        // types gives two entries, while repeats of the same pair keep only the strongest.
        HashMap<Pair<String, Integer>, ScanResult> scanResultsMap = new HashMap<>();

        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            // startScan only requests a scan; getScanResults returns the results the platform
            // already holds.
            mWifiManager.startScan();
            wifiInfo = mWifiManager.getConnectionInfo();
            configurations = mWifiManager.getConfiguredNetworks();
            scanResults = mWifiManager.getScanResults();
            if (scanResults != null && !scanResults.isEmpty()) {
                for (ScanResult sn : scanResults) {
                    // Entries with an empty SSID are skipped and never reach the list.
                    if (TextUtils.isEmpty(sn.SSID)) {
                        continue;
                    }
                    Pair<String, Integer> key = new Pair<>(sn.SSID, WifiManager.getSecurity(sn));
                    ScanResult value = scanResultsMap.get(key);
                    if (value != null) {
                        // Levels are signal strengths in dBm, where less negative is stronger. For
                        // example, a stored -70 is replaced by a new -55, while a stored -55 keeps
                        // its place over a new -70; an equal level keeps the first one seen.
                        if (value.level >= sn.level) {
                            continue;
                        }
                    }
                    scanResultsMap.put(key, sn);
                }

                NetworkList networkList = new NetworkList();
                NetworkInfo connectedInfo = null;

                // The connected entry is built before the loop so the matching scan result can
                // fill in its signal and security.
                if (wifiInfo != null) {
                    connectedInfo = new NetworkInfo();
                    connectedInfo.setSsid(wifiInfo.getSSID());
                    connectedInfo.setAvailable(true);   //The connected wifi must be available.
                    connectedInfo.setConnected(true);
                }

                for (ScanResult result : scanResultsMap.values()) {
                    if (TextUtils.isEmpty(result.SSID)) {
                        continue;
                    }

                    // The connected SSID has had its quotes removed by setSsid, so it compares
                    // directly with the raw scan SSID. A match fills the connected entry and adds
                    // no separate row, which keeps the network from being listed twice.
                    if (connectedInfo != null && connectedInfo.getSsid().equals(result.SSID)) {
                        // Uses the same 4-level scale as the other entries.
                        connectedInfo.setSignal(mWifiManager.calculateSignalLevel(result.level,4));
                        connectedInfo.setSecurity(WifiManager.getSecurity(result));
                        continue;
                    }

                    NetworkInfo networkInfo = new NetworkInfo();

                    networkInfo.setSsid(result.SSID);
                    networkInfo.setSignal(mWifiManager.calculateSignalLevel(result.level, 4));
                    networkInfo.setSecurity(WifiManager.getSecurity(result));

                    if (configurations != null) {
                        for (WifiConfiguration config : configurations) {
                            // Saved configurations store the SSID inside double quotes, so a scan
                            // name Home is matched against "Home" with quotes. A match marks the
                            // network available, meaning it is saved.
                            if (config.SSID.equals("\"" + result.SSID + "\"")) { //Saved wifi
                                networkInfo.setAvailable(true);
                                break;
                            }
                        }
                    }

                    networkList.getNetworkList().add(networkInfo);
                }

                if (connectedInfo != null) {
                    // The connected network is always placed first, ahead of the scanned entries
                    // in map order.
                    networkList.getNetworkList().add(0, connectedInfo);
                }

                return buildResponse(new Gson().toJson(networkList));
            } else {
                // An empty or null scan list gives this error even when a network is connected.
                return buildResponse(-1, "No available wifi.", null);
            }
        } else {
            return buildResponse(-1, "Wifi is closed", null);
        }
    }

    @HttpMethod("/set/network/wifi/connect")
    public String setWifiConnect(final String body) {
        WifiConnectInfo connectInfo;

        connectInfo = new Gson().fromJson(body, WifiConnectInfo.class);
        if (connectInfo != null && !TextUtils.isEmpty(connectInfo.getSsid())) {
            if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
                WifiAutoConnect wifiAutoConnect = new WifiAutoConnect(mWifiManager);

                wifiAutoConnect.connect(
                        connectInfo.getSsid(),
                        connectInfo.getPassword(),
                        WifiAutoConnect.getCipherType(mWifiManager, connectInfo.getSsid())
                );

                // The reply is built right after connect returns and carries no result from it.
                return buildResponse(null);
            } else {
                return buildResponse(-1, "Wifi is closed.", null);
            }
        } else {
            return buildResponse(-1, "Data format errror.", null);
        }
    }

    @HttpMethod("/set/network/wifi/add_network")
    public String addNetwork(final String body) {
        WifiConnectInfo connectInfo = new Gson().fromJson(body, WifiConnectInfo.class);

        if (connectInfo != null && !TextUtils.isEmpty(connectInfo.getSsid())) {
            if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
                WifiAutoConnect wifiAutoConnect = new WifiAutoConnect(mWifiManager);

                wifiAutoConnect.connect(
                        connectInfo.getSsid(),
                        connectInfo.getPassword(),
                        WifiAutoConnect.getCipherType(mWifiManager, connectInfo.getSsid())
                );

                return buildResponse(null);
            } else {
                return buildResponse(-1, "Wifi is closed.", null);
            }
        } else {
            return buildResponse(-1, "Data format errror.", null);
        }
    }

    @HttpMethod("/get/network/p2p/status")
    public String getP2pStatus(final String body) {
        // Returns the cached status, the state after the last successful change, without asking
        // the sink manager.
        return buildResponse(new Gson().toJson(mP2pStatus));
    }

    @HttpMethod("/set/network/p2p/status")
    public String setP2pStatus(final String body) {
        try {
            P2pStatus p2pStatus = new Gson().fromJson(body, P2pStatus.class);
            int ret = 0;
            // A body with no status makes the String switch throw, which is caught and answered
            // with -1. A status matching no case leaves ret at 0 and answers success.
            switch (p2pStatus.getStatus()) {
                case "open":
                    // A repeated "open" reuses the existing sink manager and calls init on it
                    // again.
                    if (mWfdSinkManager == null) {
                        mWfdSinkManager = new WfdSinkManager();
                    }
                    // A nonzero result from init leaves the stored status as it was, and the code
                    // is passed back in the reply.
                    ret = mWfdSinkManager.init(getContext(), null);
                    if (ret == 0) {
                        mP2pStatus.setStatus(p2pStatus.getStatus());
                    }
                    break;
                case "close":
                    // Close always reports success, even when nothing was open, and drops the
                    // manager so a later "open" builds a new one.
                    if (mWfdSinkManager != null) {
                        mWfdSinkManager.destroy();
                        mWfdSinkManager = null;
                    }
                    mP2pStatus.setStatus(p2pStatus.getStatus());
                    break;
                case "start_search":
                    // When no sink manager exists, nothing happens and ret stays 0, so the reply
                    // is still success and the status is unchanged.
                    if (mWfdSinkManager != null) {
                        ret = mWfdSinkManager.startListening(true);
                        if (ret == 0) {
                            mP2pStatus.setStatus("searching");
                        }
                    }
                    break;
                case "stop_search":
                    if (mWfdSinkManager != null) {
                        // Passing false stops listening, and on success the status goes back to
                        // "open" rather than "close".
                        ret = mWfdSinkManager.startListening(false);
                        if (ret == 0) {
                            mP2pStatus.setStatus("open");
                        }
                    }
                    break;
            }
            // A nonzero code from the sink manager becomes the reply code; for example, init
            // returning -2 gives code -2 with "failed".
            if(ret == 0) {
                return buildResponse(0, "success", null);
            }else{
                return buildResponse(ret, "failed", null);
            }
        } catch (Exception e) {
            return buildResponse(-1, "Data format error", null);
        }
    }

    /**
     * Serialized as {"value": "..."}; the default "open" is what a get returns before any set.
     */
    private class EthernetStatus {
        @SerializedName(value = "value")
        private String mStatus = "open";

        public void setStatus(String status) {
            mStatus = status;
        }

        public String getStatus() {
            return mStatus;
        }
    }

    /**
     * Holds one of "close", "open" or "searching", as set by setP2pStatus.
     */
    private class P2pStatus {
        @SerializedName(value = "value")
        private String mStatus = "close";

        public void setStatus(String status) {
            mStatus = status;
        }

        public String getStatus() {
            return mStatus;
        }
    }

    /**
     * The int setter maps platform AP states to words, and any other state becomes "unknown". When
     * Gson builds this from a request it writes mStatus straight from the "value" string, which is
     * why setSoftapStatus can compare it with words.
     */
    private class SoftapStatus {
        @SerializedName(value = "value")
        private String mStatus = "unknown";

        public void setStatus(int status) {
            switch (status) {
                case android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLING:
                    mStatus = "opening";
                    break;
                case android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLED:
                    mStatus = "open";
                    break;
                case android.net.wifi.WifiManager.WIFI_AP_STATE_DISABLING:
                    mStatus = "closing";
                    break;
                case android.net.wifi.WifiManager.WIFI_AP_STATE_DISABLED:
                    mStatus = "close";
                    break;
                default:
                    mStatus = "unknown";
                    break;
            }
        }

        public String getStatus() {
            return mStatus;
        }
    }

    /**
     * Nests Info under "value", so the JSON keys are ssid, psk, ip, channel, key_mgmt, security
     * and hide_ssid.
     */
    private class SoftapInfo {
        @SerializedName(value = "value")
        private Info mInfo;

        SoftapInfo() {
            mInfo = new Info();
        }

        public class Info {
            @SerializedName(value = "ssid")
            private String mSsid = "Unknown";

            @SerializedName(value = "psk")
            private String mPasswd = "";

            @SerializedName(value = "ip")
            private String mIp = "192.168.43.1";

            @SerializedName(value = "channel")
            private int mChannel = 153;

            @SerializedName(value = "key_mgmt")
            private String mKeyMgmt = "WPA-PSK";

            /**
             * setSoftapInfo reads 0 as no key and any other value as WPA2_PSK.
             */
            @SerializedName(value = "security")
            private int mSecurity = 0;

            @SerializedName(value = "hide_ssid")
            private boolean mHideSsid = false;

            public String getSsid() {
                return mSsid;
            }

            public void setSsid(String ssid) {
                mSsid = ssid;
            }

            public String getPasswd() {
                return mPasswd;
            }

            public void setPasswd(String passwd) {
                mPasswd = passwd;
            }

            public String getIp() {
                return mIp;
            }

            public void setIp(String ip) {
                mIp = ip;
            }

            public int getChannel() {
                return mChannel;
            }

            public void setChannel(int channel) {
                mChannel = channel;
            }

            public int getSecurity() {
                return mSecurity;
            }

            public void setSecurity(int security) {
                mSecurity = security;
            }

            public boolean getHideSsid() {
                return mHideSsid;
            }

            public void setHideSsid(boolean hidden) {
                mHideSsid = hidden;
            }
        }
    }

    /**
     * Non-static, so its constructor can reach the outer mEthernetManager.
     */
    private class EthernetInfo {
        public static final String ifname = "eth0";

        private class Info {
            @SerializedName(value = "mode")
            private String mMode = "dhcp";

            @SerializedName(value = "mac")
            private String mMac = "00:11:22:33:44:55";

            @SerializedName(value = "ip")
            private String mIp = "0.0.0.0";

            @SerializedName(value = "mask")
            private String mMask = "0.0.0.0";

            @SerializedName(value = "gateway")
            private String mGateway = "0.0.0.0";

            @SerializedName(value = "dns1")
            private String mDns1 = "0.0.0.0";

            @SerializedName(value = "dns2")
            private String mDns2 = "0.0.0.0";

            public String getMode() {
                return mMode;
            }

            public void setMode(String mode) {
                this.mMode = mode;
            }

            public String getMac() {
                return mMac;
            }

            public void setMac(String mac) {
                this.mMac = mac;
            }

            public String getIp() {
                return mIp;
            }

            public void setIp(String ip) {
                this.mIp = ip;
            }

            public String getMask() {
                return mMask;
            }

            public void setMask(String mask) {
                this.mMask = mask;
            }

            public String getGateway() {
                return mGateway;
            }

            public void setGateway(String gateway) {
                this.mGateway = gateway;
            }

            public String getDns1() {
                return mDns1;
            }

            public void setDns1(String dns1) {
                this.mDns1 = dns1;
            }

            public String getDns2() {
                return mDns2;
            }

            public void setDns2(String dns2) {
                this.mDns2 = dns2;
            }
        }

        /**
         * Info is serialized under the "value" key.
         */
        @SerializedName(value = "value")
        private Info mInfo;

        /**
         * Only ip, mac, dns1, mask and gateway are queried; mode and dns2 keep their defaults, and
         * all fields stay default when the manager is null.
         */
        EthernetInfo() {
            mInfo = new Info();
            if (mEthernetManager != null) {
                mInfo.setIp(mEthernetManager.getIpAddress(ifname));
                mInfo.setMac(mEthernetManager.getMacAddress(ifname));
                mInfo.setDns1(mEthernetManager.getDns(ifname));
                mInfo.setMask(mEthernetManager.getNetmask(ifname));
                mInfo.setGateway(mEthernetManager.getGateway(ifname));
            }
        }
    }

    /**
     * Maps platform station states to words, and any other state becomes "unknown". The default
     * "close" remains when getWifiStatus has no manager.
     */
    private class WifiStatus {
        @SerializedName(value = "value")
        private String mStatus = "close";

        public void setStatus(int status) {
            switch (status) {
                case android.net.wifi.WifiManager.WIFI_STATE_ENABLING:
                    mStatus = "opening";
                    break;
                case android.net.wifi.WifiManager.WIFI_STATE_ENABLED:
                    mStatus = "open";
                    break;
                case android.net.wifi.WifiManager.WIFI_STATE_DISABLING:
                    mStatus = "closing";
                    break;
                case android.net.wifi.WifiManager.WIFI_STATE_DISABLED:
                    mStatus = "close";
                    break;
                default:
                    mStatus = "unknown";
                    break;
            }
        }

        public String getStatus() {
            return mStatus;
        }
    }

    /**
     * Serialized as {"value": [ ... ]}, with the connected network first when present.
     */
    private class NetworkList {
        @SerializedName(value = "value")
        private List<NetworkInfo> mNetworkList = new ArrayList<NetworkInfo>();

        NetworkList() {

        }

        public List<NetworkInfo> getNetworkList() {
            return mNetworkList;
        }

        public void setNetworkList(List<NetworkInfo> networkList) {
            this.mNetworkList = networkList;
        }
    }

    /**
     * One row of the scan reply; available marks a saved or connected network, and signal uses the
     * 4-level scale.
     */
    private class NetworkInfo {
        @SerializedName(value = "ssid")
        private String mSsid;

        @SerializedName(value = "signal")
        private int mSignal;

        @SerializedName(value = "security")
        private int mSecurity = 0;

        @SerializedName(value = "connected")
        private boolean mConnected = false;

        @SerializedName(value = "available")
        private boolean mAvailable = false;

        public String getSsid() {
            return mSsid;
        }

        /**
         * Removes every double quote, so "Home" with quotes becomes Home, which lets a connection
         * SSID be compared with raw scan SSIDs.
         */
        public void setSsid(String ssid) {
            this.mSsid = ssid.replace("\"", "");
        }

        public int getSignal() {
            return mSignal;
        }

        public void setSignal(int signal) {
            this.mSignal = signal;
        }

        public int getSecurity() {
            return mSecurity;
        }

        public void setSecurity(int security) {
            this.mSecurity = security;
        }

        public boolean isConnected() {
            return mConnected;
        }

        public void setConnected(boolean connected) {
            this.mConnected = connected;
        }

        public boolean isAvailable() {
            return mAvailable;
        }

        public void setAvailable(boolean available) {
            this.mAvailable = available;
        }
    }

    /**
     * Request body for both connect handlers, with keys ssid, psk and security; those handlers
     * read only ssid and psk.
     */
    private class WifiConnectInfo {
        @SerializedName(value = "ssid")
        private String mSsid;

        @SerializedName(value = "psk")
        private String mPassword;

        @SerializedName(value = "security")
        private int mSecurity;

        public String getSsid() {
            return mSsid;
        }

        public void setSsid(String ssid) {
            this.mSsid = ssid;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String password) {
            this.mPassword = password;
        }

        public int getSecurity() {
            return mSecurity;
        }

        public void setSecurity(int security) {
            this.mSecurity = security;
        }
    }
}
