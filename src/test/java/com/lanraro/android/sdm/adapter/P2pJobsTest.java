/*
 * Drives the P2P status job through AdapterFactory.match and watches its effect on WifiP2pManager
 * through ShadowWfdP2pManager, which records the Wi-Fi Display info, discovery, device name and
 * group removal. Platform events are simulated as broadcasts, and each one is followed by idling
 * the main looper so that the receivers run. The tests cover the open, search and close cycle,
 * commands that arrive before open, restarting discovery after the platform stops it, naming the
 * device through WfdSinkManager, and a formed group in which this device is owner.
 */
package com.lanraro.android.sdm.adapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import com.lanraro.android.sdm.network.WfdSinkManager;
import com.lanraro.android.sdm.stubs.ShadowWfdP2pManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class P2pJobsTest {
    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\"}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Extracted from the application's WifiP2pManager, so it sees the calls the adapters make on
     * that same service.
     */
    private final ShadowWfdP2pManager mP2p = Shadow.extract(mContext.getSystemService(WifiP2pManager.class));
    private final AdapterFactory mFactory = new AdapterFactory(mContext);

    @Test
    public void openSearchAndCloseDriveTheSink() {
        assertEquals(SUCCESS, set("open"));
        WifiP2pWfdInfo info = mP2p.getWfdInfo();
        assertTrue(info.isEnabled());
        // Opening advertises the device as a primary Wi-Fi Display sink on control port 7236.
        assertEquals(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, info.getDeviceType());
        assertEquals(7236, info.getControlPort());
        assertTrue(mP2p.isDiscovering());
        assertEquals(status("open"), mFactory.match("/get/network/p2p/status", null));

        assertEquals(SUCCESS, set("stop_search"));
        assertFalse(mP2p.isDiscovering());
        // Stopping the search leaves the status at open. Only an explicit start_search reports
        // searching, even though open also started discovery.
        assertEquals(status("open"), mFactory.match("/get/network/p2p/status", null));
        assertEquals(SUCCESS, set("start_search"));
        assertTrue(mP2p.isDiscovering());
        assertEquals(status("searching"), mFactory.match("/get/network/p2p/status", null));

        assertEquals(SUCCESS, set("close"));
        assertFalse(mP2p.isDiscovering());
        assertFalse(mP2p.getWfdInfo().isEnabled());
        assertEquals(status("close"), mFactory.match("/get/network/p2p/status", null));
    }

    @Test
    public void searchBeforeOpenChangesNothingAndNonJsonIsRefused() {
        // start_search before open still answers success, but discovery does not start and the
        // status stays close.
        assertEquals(SUCCESS, set("start_search"));
        assertFalse(mP2p.isDiscovering());
        assertEquals(status("close"), mFactory.match("/get/network/p2p/status", null));
        assertEquals("{\"code\":-1,\"msg\":\"Data format error\"}", mFactory.match("/set/network/p2p/status", "open"));
    }

    @Test
    public void stoppedDiscoveryIsRestartedWhileOpenOnly() {
        set("open");
        set("stop_search");
        // After stop_search while open, a platform DISCOVERY_STOPPED event still starts discovery
        // again; after close, the same event leaves it stopped.
        discoveryStopped();
        assertTrue(mP2p.isDiscovering());

        set("close");
        discoveryStopped();
        assertFalse(mP2p.isDiscovering());
    }

    @Test
    public void setDeviceNameReachesThePlatformOnceInitialised() {
        WfdSinkManager manager = new WfdSinkManager();
        // -1 before init; after init with the context, the name is passed on to the platform.
        assertEquals(-1, manager.setDeviceName("Living room"));
        assertEquals(0, manager.init(mContext, null));
        assertEquals(0, manager.setDeviceName("Living room"));
        assertEquals("Living room", mP2p.getDeviceName());
    }

    @Test
    public void asGroupOwnerThePeerIsLookedUpOffTheMainThreadAndTheGroupRemovedWithoutIt() throws Exception {
        set("open");
        WifiP2pDevice thisDevice = new WifiP2pDevice();
        thisDevice.deviceAddress = "02:00:00:00:00:01";
        mContext.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice));
        // The device's own address is announced first, before the group forms.
        shadowOf(getMainLooper()).idle();

        // No ARP entry has this peer, so the lookup takes its whole 3 s.
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:02";
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        group.addClient(peer);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        mContext.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, true))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        long start = System.currentTimeMillis();
        shadowOf(getMainLooper()).idle();
        // Idling the main looper must take under 2 s, which is less than the 3 s lookup, so the
        // lookup cannot be running on the main thread. Discovery has already stopped by this
        // point.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertFalse(mP2p.isDiscovering());

        // Polls for up to 200 × 50 ms, which is 10 s, leaving room for the 3 s lookup before the
        // group is removed.
        for (int i = 0; i < 200 && !mP2p.isGroupRemoved(); i++) {
            Thread.sleep(50);
        }
        assertTrue(mP2p.isGroupRemoved());
    }

    /**
     * Simulates the platform reporting that discovery stopped, then lets the receivers run.
     */
    private void discoveryStopped() {
        mContext.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends one status command as the JSON body an HTTP client would post.
     */
    private String set(String value) {
        return mFactory.match("/set/network/p2p/status", "{\"value\":\"" + value + "\"}");
    }

    private static String status(String value) {
        return "{\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"" + value + "\"}}";
    }
}
