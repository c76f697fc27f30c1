/*
 * Stand-in for the device's Wi-Fi P2P service, where Robolectric's ShadowWifiP2pManager leaves the
 * calls of the Wi-Fi Display sink to the real manager, which has no service behind it here. Each
 * call answers its listener with success and keeps what it was given, or that the group was removed.
 */
package com.lanraro.android.sdm.stubs;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWfdP2pManager extends ShadowWifiP2pManager {
    private boolean mDiscovering;
    private WifiP2pWfdInfo mWfdInfo;
    private String mDeviceName;
    private volatile boolean mGroupRemoved;

    public boolean isDiscovering() {
        return mDiscovering;
    }

    public WifiP2pWfdInfo getWfdInfo() {
        return mWfdInfo;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public boolean isGroupRemoved() {
        return mGroupRemoved;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        mDiscovering = true;
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        mDiscovering = false;
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        mGroupRemoved = true;
        succeed(listener);
    }

    @Implementation
    protected void setWFDInfo(WifiP2pManager.Channel c, WifiP2pWfdInfo wfdInfo, WifiP2pManager.ActionListener listener) {
        mWfdInfo = new WifiP2pWfdInfo(wfdInfo);
        succeed(listener);
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel c, String devName, WifiP2pManager.ActionListener listener) {
        mDeviceName = devName;
        succeed(listener);
    }

    /**
     * Calls onSuccess at once on the caller's thread, where the real manager answers later through
     * the channel's looper.
     */
    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
