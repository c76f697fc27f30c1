/*
 * Sets this device up as a Wi-Fi Display sink over Wi-Fi P2P and reports the source's IP and
 * control port to a caller-supplied CallBack. init obtains the P2P service and a channel on the
 * main looper, registers the broadcast receiver, publishes WFD info through WfdSinkHelper and
 * starts listening; destroy undoes these steps. The receiver drives everything after that. On a
 * connection it stops listening and resolves the peer address, either from the group owner address
 * or, when this device owns the group, by an ARP lookup on a background thread. On a disconnection
 * it reports the loss and listens again. mIsConnected is shared between these threads and decides
 * whether a loss is reported and whether discovery restarts.
 */
package com.lanraro.android.sdm.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.util.Collection;

/**
 * Wfd sink manager
 */

public class WfdSinkManager {
    private static final String TAG = "WfdSinkManager";

    /**
     * Passed both into the published WFD info and to onWfdSinkConnected, so the two always carry
     * the same port.
     */
    private static final int DEFAULT_CONTROL_PORT = 7236;
    /**
     * Device type given to setDeviceType during init.
     */
    private static final int PRIMARY_SINK = 1;
    /**
     * init passes this as the first constructor argument of the WFD info, while destroy passes 0
     * instead.
     */
    private static final int DEVICE_INFO = 17;
    private static final int MAX_THROUGH_PUT = 50;

    /**
     * Chooses how startListening works: true uses the reflective listen call, false uses
     * discoverPeers and stopPeerDiscovery.
     */
    private static boolean sUseListen = false;
    private static final String[] sSpecialHardwareList = new String[]{
            "sun50iw6",
    };

    static {
        // Compares the lower-cased Build.HARDWARE against each entry as a substring, assigns the
        // flag on the first hit and stops scanning; the result holds for the whole process.
        int size = sSpecialHardwareList.length;
        for (int i = 0; i < size; i++) {
            String special = sSpecialHardwareList[i];
            if (Build.HARDWARE.toLowerCase().contains(special)) {
                sUseListen = false;
                break;
            }
        }
    }

    private Context mContext;
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private BroadcastReceiver mBroadcastReceiver;
    private CallBack mWfdSinkCallBack;
    private WifiP2pDevice mThisDevice;
    /**
     * Written by the receiver on the main thread and by the lookup thread after an ARP hit;
     * volatile so each thread sees the other's write.
     */
    private volatile boolean mIsConnected = false;

    /**
     * onWfdSinkConnected runs on the main thread when the peer owns the group, and on a background
     * thread when this device owns it, so implementations cannot assume one thread.
     */
    public interface CallBack {
        void onWfdSinkConnected(String ip, int controlPort);

        void onWfdSinkDisconnected();
    }

    /**
     * Returns 0 on success or the first nonzero helper code. If the service or channel is missing
     * it still returns 0 without configuring anything. The broadcast receiver is registered once
     * the channel is made, and only once.
     */
    public int init(Context context, CallBack callBack) {
        mContext = context;
        mWfdSinkCallBack = callBack;

        mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mManager != null) {
            // Channel callbacks run on the main looper; losing the channel is only logged and
            // triggers no re-initialisation.
            mChannel = mManager.initialize(mContext, context.getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    Log.d(TAG, "onChannelDisconnected: ");
                }
            });

            if (mChannel != null) {
                if (mBroadcastReceiver == null) {
                    initBroadcastReceiver();
                }
                // Each step returns on its first nonzero code, so a failure leaves the later
                // steps, including listening, undone while the receiver stays registered.
                Object wifiP2pWfdInfo = WfdSinkHelper.createWifiP2pWfdInfo(DEVICE_INFO, DEFAULT_CONTROL_PORT, MAX_THROUGH_PUT);
                int ret = WfdSinkHelper.setDeviceType(wifiP2pWfdInfo, PRIMARY_SINK);
                if (ret != 0) {
                    return ret;
                }
                // Enabled before it is handed over, since the framework may keep a copy.
                ret = WfdSinkHelper.setWfdEnabled(wifiP2pWfdInfo, true);
                if (ret != 0) {
                    return ret;
                }
                // A zero code means only that the request was issued; a refusal by the framework
                // arrives later in MyActionListener and is only logged.
                ret = WfdSinkHelper.setWFDInfo(mManager, mChannel, wifiP2pWfdInfo, new MyActionListener(MyActionListener.SET_WFD_INFO));
                if (ret != 0) {
                    return ret;
                }
                ret = startListening(true);
                if (ret != 0) {
                    return ret;
                }
            }
        }

        return 0;
    }

    private void initBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every branch below compares the action string, so an intent without an action is
                // dropped up front.
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: === WIFI_P2P_CONNECTION_CHANGED_ACTION ===");
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    WifiP2pGroup wifiP2pGroup = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    }
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            // Discovery or listening is stopped as soon as the link is up, before
                            // the peer address is known.
                            startListening(false);
                            if (wifiP2pInfo != null) {
                                // As a client, the source address is the group owner's address
                                // from the intent, and it is reported at once on this thread.
                                if (!wifiP2pInfo.isGroupOwner) {
                                    InetAddress groupOwnerAddress = wifiP2pInfo.groupOwnerAddress;
                                    if (groupOwnerAddress != null && mWfdSinkCallBack != null) {
                                        mWfdSinkCallBack.onWfdSinkConnected(groupOwnerAddress.getHostAddress(), DEFAULT_CONTROL_PORT);
                                        mIsConnected = true;
                                    }

                                } else {
                                    // Below API 18 wifiP2pGroup is always null here, so a
                                    // group-owner connection only logs that there is no peer, and
                                    // no callback fires.
                                    if (wifiP2pGroup != null && !wifiP2pGroup.getClientList().isEmpty()) {
                                        // As group owner, the peer address is read from the ARP
                                        // table by the peer's MAC. This can take about 3 s, so it
                                        // runs off the receiver thread.
                                        final String peerAddress = wifiP2pGroup.getClientList().iterator().next().deviceAddress;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String ip = WfdSinkHelper.getIpFromMac(peerAddress);
                                                if (!TextUtils.isEmpty(ip)) {
                                                    if (mWfdSinkCallBack != null) {
                                                        mWfdSinkCallBack.onWfdSinkConnected(ip, DEFAULT_CONTROL_PORT);
                                                        mIsConnected = true;
                                                    }
                                                } else {
                                                    // An empty result after all tries tears the group
                                                    // down; if a disconnection broadcast follows,
                                                    // mIsConnected is still false, so no loss is
                                                    // reported.
                                                    disconnect();
                                                }
                                            }
                                        }).start();
                                    } else {
                                        Log.e(TAG, "onReceive: no peer in the group");
                                    }
                                }
                            }
                        } else {
                            // A loss is reported only after a connection was reported, so repeated
                            // disconnected broadcasts fire the callback at most once per
                            // connection; listening restarts either way.
                            if (mIsConnected) {
                                mWfdSinkCallBack.onWfdSinkDisconnected();
                                mIsConnected = false;
                            }
                            startListening(true);
                        }
                    }

                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: === WIFI_P2P_PEERS_CHANGED_ACTION ===");
                    // Peer changes are only logged, and the device list extra is read only from
                    // API 18.
                    WifiP2pDeviceList deviceList = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        deviceList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                    }
                    if (deviceList != null) {
                        Collection<WifiP2pDevice> devices = deviceList.getDeviceList();
                        for (WifiP2pDevice device : devices) {
                            String status;
                            // Maps the status constant to a name for the log; any other value logs
                            // UNKNOWN.
                            switch (device.status) {
                                case WifiP2pDevice.CONNECTED:
                                    status = "CONNECTED";
                                    break;
                                case WifiP2pDevice.INVITED:
                                    status = "INVITED";
                                    break;
                                case WifiP2pDevice.FAILED:
                                    status = "FAILED";
                                    break;
                                case WifiP2pDevice.AVAILABLE:
                                    status = "AVAILABLE";
                                    break;
                                case WifiP2pDevice.UNAVAILABLE:
                                    status = "UNAVAILABLE";
                                    break;
                                default:
                                    status = "UNKNOWN";
                                    break;
                            }
                            Log.d(TAG, "onReceive: deviceName: " + device.deviceName + ", deviceAddress: " + device.deviceAddress + ", status: (" + device.status + ") " + status);
                        }
                    }

                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: === WIFI_P2P_THIS_DEVICE_CHANGED_ACTION ===");
                    // Kept for the log below. It is null until this broadcast arrives.
                    mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    if (mThisDevice != null) {
                        Log.d(TAG, "onReceive: this deviceName: " + mThisDevice.deviceName + ", this deviceAddress: " + mThisDevice.deviceAddress);
                    }

                } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: === WIFI_P2P_STATE_CHANGED_ACTION ===");
                    // A missing extra reads as disabled; the value is only logged.
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                    boolean isP2pEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                    Log.d(TAG, "onReceive: isP2pEnabled: " + isP2pEnabled);

                } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: === WIFI_P2P_DISCOVERY_CHANGED_ACTION ===");
                    // A missing extra reads as 0, which matches neither discovery constant, so it
                    // logs UNKNOWN and starts nothing.
                    int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 0);
                    Log.d(TAG, "onReceive: discoveryState: " + (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED ? "STARTED" :
                            discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED ? "STOPPED" : "UNKNOWN"));
                    // Restarts discovery each time it stops while no connection is reported, so
                    // the sink keeps looking for peers; once connected, the flag keeps discovery
                    // off.
                    if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED && !mIsConnected) {
                        startListening(true);
                    }
                }
            }
        };

        // Registers all five actions handled above; with no handler given, onReceive runs on the
        // main thread.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * The null listener means the outcome of removeGroup goes unobserved here.
     */
    public void disconnect() {
        if (mManager != null && mChannel != null) {
            mManager.removeGroup(mChannel, null);
        }
    }

    /**
     * Unregisters the receiver first, so no broadcast during teardown can restart listening. The
     * remaining steps run only with a manager and channel: stop listening, publish a disabled WFD
     * info built with 0 as its first argument, cancel any pending connect, and remove the group.
     * Helper codes are ignored; only a CLEAR_WFD_INFO failure is logged. mManager and mChannel are
     * kept, so a second call repeats the P2P requests but not the unregister.
     */
    public void destroy() {
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mManager != null && mChannel != null) {
            startListening(false);
            Object wfdInfo = WfdSinkHelper.createWifiP2pWfdInfo(0, DEFAULT_CONTROL_PORT, MAX_THROUGH_PUT);
            WfdSinkHelper.setWfdEnabled(wfdInfo, false);
            WfdSinkHelper.setWFDInfo(mManager, mChannel, wfdInfo, new MyActionListener(MyActionListener.CLEAR_WFD_INFO));
            mManager.cancelConnect(mChannel, null);
            mManager.removeGroup(mChannel, null);
        }
    }

    /**
     * -1 here means only a missing manager, channel or name, because the helper's setDeviceName
     * loads no class and so never returns -1.
     */
    public int setDeviceName(String name) {
        if (mManager != null && mChannel != null && name != null) {
            return WfdSinkHelper.setDeviceName(mManager, mChannel, name, null);
        }

        return -1;
    }

    /**
     * Returns -1 until init has a manager and a channel. The discovery path always returns 0
     * because both calls report through their listener; only the listen path can return a helper
     * code.
     */
    public int startListening(boolean listen) {
        if (mManager != null && mChannel != null) {
            if (sUseListen) {
                return WfdSinkHelper.listen(mManager, mChannel, listen, new MyActionListener(listen ? MyActionListener.START_LISTEN : MyActionListener.STOP_LISTEN));

            } else {
                if (listen) {
                    mManager.discoverPeers(mChannel, new MyActionListener(MyActionListener.DISCOVER_PEERS));
                } else {
                    mManager.stopPeerDiscovery(mChannel, new MyActionListener(MyActionListener.STOP_PEER_DISCOVERY));
                }
                return 0;
            }
        }

        return -1;
    }

    /**
     * Records which request it was created for so onFailure can name that request in the log;
     * onSuccess does nothing.
     */
    private static class MyActionListener implements WifiP2pManager.ActionListener {

        private static final int SET_WFD_INFO = 1;
        private static final int DISCOVER_PEERS = 2;
        private static final int STOP_PEER_DISCOVERY = 3;
        private static final int CLEAR_WFD_INFO = 4;
        private static final int START_LISTEN = 5;
        private static final int STOP_LISTEN = 6;

        private int mAction;

        public MyActionListener(int action) {
            mAction = action;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int reasonCode) {
            // Maps the framework reason code to a name; an unrecognised code logs UNKNOWN but
            // keeps its number.
            String reason;
            switch (reasonCode) {
                case WifiP2pManager.BUSY:
                    reason = "BUSY";
                    break;
                case WifiP2pManager.NO_SERVICE_REQUESTS:
                    reason = "NO_SERVICE_REQUESTS";
                    break;
                case WifiP2pManager.ERROR:
                    reason = "ERROR";
                    break;
                case WifiP2pManager.P2P_UNSUPPORTED:
                    reason = "P2P_UNSUPPORTED";
                    break;
                default:
                    reason = "UNKNOWN";
                    break;
            }
            switch (mAction) {
                case SET_WFD_INFO:
                    Log.e(TAG, "SetWFDInfo Fail: (Reason: " + reasonCode + ", " + reason + ")");
                    break;
                case DISCOVER_PEERS:
                    // A BUSY discovery failure is logged at debug level, while every other reason,
                    // and every other action, is logged as an error.
                    if (reasonCode == WifiP2pManager.BUSY) {
                        Log.d(TAG, "DiscoverPeers Busy");
                    } else {
                        Log.e(TAG, "DiscoverPeers Fail: (ReasonCode: " + reasonCode + ", " + reason + ")");
                    }
                    break;
                case STOP_PEER_DISCOVERY:
                    Log.e(TAG, "StopPeerDiscovery Fail: (ReasonCode: " + reasonCode + ", " + reason + ")");
                    break;
                case CLEAR_WFD_INFO:
                    Log.e(TAG, "ClearWfdInfo Fail: (ReasonCode: " + reasonCode + ", " + reason + ")");
                    break;
                case START_LISTEN:
                    Log.e(TAG, "StartListen Fail: (ReasonCode: " + reasonCode + ", " + reason + ")");
                    break;
                case STOP_LISTEN:
                    Log.e(TAG, "StopListen Fail: (ReasonCode: " + reasonCode + ", " + reason + ")");
                    break;
                default:
                    Log.e(TAG, "Unknown Fail: (ReasonCode: " + reasonCode + ", " + reason + ")");
                    break;
            }
        }
    }
}
