/*
 * Stand-in for the device's soft AP (hotspot), which Robolectric's ShadowWifiManager lacks: its
 * state and its configuration. The rest of the Wi-Fi manager stays Robolectric's.
 */
package com.lanraro.android.sdm.stubs;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.UUID;

@Implements(WifiManager.class)
public class ShadowSoftApWifiManager extends ShadowWifiManager {
    private int mApState = WifiManager.WIFI_AP_STATE_DISABLED;
    private WifiConfiguration mApConfig;

    @Implementation
    protected int getWifiApState() {
        return mApState;
    }

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        if (config != null) {
            mApConfig = config;
        }
        mApState = WifiManager.WIFI_AP_STATE_ENABLED;
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        mApState = WifiManager.WIFI_AP_STATE_DISABLED;
        return true;
    }

    /**
     * Until one is set, the device's own WPA2 configuration.
     */
    @Implementation
    @Override
    protected WifiConfiguration getWifiApConfiguration() {
        if (mApConfig == null) {
            mApConfig = new WifiConfiguration();
            mApConfig.SSID = "AndroidAP";
            mApConfig.preSharedKey = UUID.randomUUID().toString().substring(0, 8);
            mApConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
        }
        return mApConfig;
    }

    @Implementation
    @Override
    protected boolean setWifiApConfiguration(WifiConfiguration config) {
        mApConfig = config;
        return true;
    }
}
