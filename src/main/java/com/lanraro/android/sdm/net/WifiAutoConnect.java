/*
 * Joins a Wi-Fi network by SSID through the app's WifiManager wrapper. getCipherType takes the
 * cipher from the scan results, and createWifiInfo builds a WifiConfiguration for that cipher.
 * connect then updates the saved network with the same SSID, or adds a new one, and enables it
 * with a connection attempt. WPA covers every scanned security that is neither open nor WEP, EAP
 * included.
 */
package com.lanraro.android.sdm.net;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.List;

/**
 * Saves a network with the key management of its cipher and enables it, so that the device joins
 * it.
 */
public class WifiAutoConnect {

    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }

    /**
     * Used only by connect; getCipherType is static and takes its manager as an argument.
     */
    private WifiManager mWifiManager;

    public WifiAutoConnect(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    /**
     * The cipher of that SSID in the latest scan results, or WIFICIPHER_INVALID when no result
     * shows it.
     */
    public static WifiCipherType getCipherType(WifiManager wifiManager, String ssid) {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    // Only the first scan result with an equal SSID decides the cipher.
                    switch (WifiManager.getSecurity(result)) {
                        case WifiManager.SECURITY_NONE:
                            return WifiCipherType.WIFICIPHER_NOPASS;
                        case WifiManager.SECURITY_WEP:
                            return WifiCipherType.WIFICIPHER_WEP;
                        default:
                            return WifiCipherType.WIFICIPHER_WPA;
                    }
                }
            }
        }
        return WifiCipherType.WIFICIPHER_INVALID;
    }

    /**
     * Saves the network, updating the saved one with that SSID, else adding it, and enables it.
     * An invalid type saves nothing.
     */
    public void connect(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = createWifiInfo(ssid, password, type);
        if (config == null) {
            return;
        }

        // -1 marks that there is no usable id yet. It stays -1 when no saved network matches or
        // when updateNetwork fails, and in that case the network is added as new.
        int networkId = -1;
        List<WifiConfiguration> saved = mWifiManager.getConfiguredNetworks();
        if (saved != null) {
            for (WifiConfiguration existing : saved) {
                // Both SSIDs are compared in their quoted form, as createWifiInfo stores them.
                if (config.SSID.equals(existing.SSID)) {
                    config.networkId = existing.networkId;
                    networkId = mWifiManager.updateNetwork(config);
                    break;
                }
            }
        }
        if (networkId == -1) {
            networkId = mWifiManager.addNetwork(config);
        }
        // Enabling with attemptConnect set to true asks the platform to connect to this network.
        if (networkId != -1) {
            mWifiManager.enableNetwork(networkId, true);
        }
    }

    private WifiConfiguration createWifiInfo(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID wrapped in double quotes, and the WEP key and
        // pre-shared key below are quoted the same way.
        config.SSID = "\"" + ssid + "\"";

        switch (type) {
            case WIFICIPHER_NOPASS:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFICIPHER_WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // Both open and shared-key authentication are allowed, so the network can be
                // joined whichever one the access point uses.
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFICIPHER_WPA:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // Reached only by WIFICIPHER_INVALID, the one remaining value; connect then saves
            // nothing.
            default:
                return null;
        }
        return config;
    }
}
