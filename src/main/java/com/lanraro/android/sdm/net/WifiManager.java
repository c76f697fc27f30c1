package com.lanraro.android.sdm.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;
import java.util.Objects;

/**
 * Wraps the platform's Wi-Fi manager, its hidden soft AP calls included, for NetworkAdapter.
 */
public class WifiManager {
    /**
     * The values getSecurity answers. WifiAutoConnect maps them onto its cipher types.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private android.net.wifi.WifiManager mWifiManager;

    public WifiManager(Context context) {
        mWifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reads the security of a scan result from its capabilities, e.g. "[WPA2-PSK-CCMP][ESS]".
     */
    public static int getSecurity(ScanResult result) {
        // A result without capabilities counts as open.
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        // Order matters: WEP is tested first, and PSK ahead of EAP, so capabilities naming both
        // PSK and EAP give SECURITY_PSK.
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return mWifiManager.getConfiguredNetworks();
    }

    public int addNetwork(WifiConfiguration config) {
        return mWifiManager.addNetwork(config);
    }

    public int updateNetwork(WifiConfiguration config) {
        return mWifiManager.updateNetwork(config);
    }

    public boolean enableNetwork(int networkId, boolean attemptConnect) {
        return mWifiManager.enableNetwork(networkId, attemptConnect);
    }

    /**
     * The info of the joined network, or null when the device has joined none (the platform then
     * answers an info whose network id is -1).
     */
    public WifiInfo getConnectionInfo() {
        // Turning the -1 network id into null lets callers test one condition.
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        return info;
    }

    public int calculateSignalLevel(int rssi, int levels) {
        return android.net.wifi.WifiManager.calculateSignalLevel(rssi, levels);
    }

    public int getWifiApState() {
        return mWifiManager.getWifiApState();
    }

    public boolean startSoftAp(WifiConfiguration config) {
        return mWifiManager.startSoftAp(config);
    }

    public boolean stopSoftAp() {
        return mWifiManager.stopSoftAp();
    }

    public WifiConfiguration getWifiApConfiguration() {
        return mWifiManager.getWifiApConfiguration();
    }

    public boolean setWifiApConfiguration(WifiConfiguration config) {
        return mWifiManager.setWifiApConfiguration(config);
    }

    /**
     * 0 when the AP configuration is open, 1 when it uses WPA2-PSK: the values that
     * /set/network/softap/info takes.
     */
    public int getWifiApSecurity() {
        WifiConfiguration config = getWifiApConfiguration();
        // Only WPA2_PSK counts as secured; any other key management reports 0.
        if (config != null && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK)) {
            return 1;
        }
        return 0;
    }

    /**
     * True when the soft AP is on with that SSID and that password already.
     */
    public boolean isWifiApEnabled(String ssid, String passwd) {
        WifiConfiguration config = getWifiApConfiguration();
        // SSID and key are compared exactly as stored, quoting included. Objects.equals lets a
        // null password match a configuration without a key.
        return getWifiApState() == android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLED
                && config != null
                && Objects.equals(config.SSID, ssid)
                && Objects.equals(config.preSharedKey, passwd);
    }
}
