/*
 * Wraps Wi-Fi P2P and Wi-Fi Display calls that are reached only through reflection, and looks up a
 * peer's IPv4 address in the kernel ARP table. A WFD info object is built with
 * createWifiP2pWfdInfo, adjusted with setDeviceType and setWfdEnabled, and then handed to
 * setWFDInfo. All four of these resolve android.net.wifi.p2p.WifiP2pWfdInfo by name on every call.
 * The int-returning wrappers share one code scheme: 0 on success, -1 when the class is not found,
 * -2 when the method is missing, -3 when access is denied, -5 when the invoked method threw, and
 * -6 from isSessionAvailable when no session is available. Each caught checked reflection
 * exception is printed and turned into its code rather than rethrown.
 */
package com.lanraro.android.sdm.network;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WfdSinkHelper {
    private static final String TAG = "WfdSinkHelper";

    public static final String REGEX_IP = "(\\d{1,3}\\.){3}\\d{1,3}";
    /**
     * Together with MAX_GET_IP_COUNT this bounds getIpFromMac to 30 reads spaced 100 ms apart,
     * about 3 s of sleeping before it gives up.
     */
    public static final int GET_IP_DURATION = 100;
    public static final int MAX_GET_IP_COUNT = 30;

    /**
     * Looked up by name on each call, with no caching; a missing class surfaces as
     * ClassNotFoundException, which callers map to -1 or, in createWifiP2pWfdInfo, to a null
     * result.
     */
    private static Class<?> getClass_WifiP2pWfdInfo() throws ClassNotFoundException {
        return Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
    }

    /**
     * Sets the device name of this Wifi p2p device.
     *
     * @param manager the manager
     * @param c       is the current channel created by the {@link WifiP2pManager#initialize
     *                initialize} method
     * @return 0 for no error
     */
    public static int setDeviceName(WifiP2pManager manager, WifiP2pManager.Channel c, String devName, WifiP2pManager.ActionListener listener) {
        int ret = 0;
        try {
            // getMethod finds only public methods with exactly these parameter types, so a
            // platform lacking this signature yields -2 and a method that throws yields -5; no
            // class is loaded here, so -1 never comes back.
            Method setDeviceName = WifiP2pManager.class.getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
            setDeviceName.invoke(manager, c, devName, listener);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = -2;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = -3;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = -5;
        }

        return ret;
    }

    /**
     * Builds the object with its three-int constructor and returns it, or returns null when the
     * class, the constructor or the construction fails; callers get no error code, only the null.
     */
    public static Object createWifiP2pWfdInfo(int deviceInfo, int ctrlPort, int maxThroughPut) {
        Object wifiP2pWfdInfo = null;
        try {
            Class wifiP2pWfdInfoClass = getClass_WifiP2pWfdInfo();
            Constructor constructor = wifiP2pWfdInfoClass.getConstructor(int.class, int.class, int.class);
            wifiP2pWfdInfo = constructor.newInstance(deviceInfo, ctrlPort, maxThroughPut);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return wifiP2pWfdInfo;
    }

    /**
     * Start an asynchronous operation to set the Wifi Display info for this device.
     * <p>
     * The call is asynchronous and the status of the operation is conveyed by
     * <code>listener</code>
     *
     * @param c        is the channel created at {@link WifiP2pManager#initialize}
     * @param info     is a per-channel basis information such as Primary Sink etc.
     * @param listener for callbacks on success or failure. Can be null.
     */
    public static int setWFDInfo(WifiP2pManager manager, WifiP2pManager.Channel c, Object info, WifiP2pManager.ActionListener listener) {
        int ret = 0;
        try {
            // The class lookup runs inside the parameter list, before any method search, so a
            // missing class reports -1. The returned code covers only the reflective call; the
            // outcome of the request itself reaches listener later.
            Method setWFDInfo = WifiP2pManager.class.getMethod("setWFDInfo", WifiP2pManager.Channel.class, getClass_WifiP2pWfdInfo(), WifiP2pManager.ActionListener.class);
            setWFDInfo.invoke(manager, c, info, listener);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = -2;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = -3;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = -5;
        }

        return ret;
    }

    /**
     * enable or disable WiFi display for the device
     *
     * @param enabled true to enable Wi-Fi display
     */
    public static int setWfdEnabled(Object wifiP2pWfdInfo, boolean enabled) {
        int ret = 0;
        try {
            // Changes the given object in place; the manager calls this before setWFDInfo, so the
            // object it hands over already carries the flag.
            Method setWfdEnabled = getClass_WifiP2pWfdInfo().getMethod("setEnabled", boolean.class);
            setWfdEnabled.invoke(wifiP2pWfdInfo, enabled);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = -2;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = -3;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = -5;
        }

        return ret;
    }

    /**
     * Sets the device type of this WiFi Display.
     *
     * @return 0 for no error
     */
    public static int setDeviceType(Object wifiP2pWfdInfo, int deviceType) {
        int ret = 0;
        try {
            // deviceType is passed through unchecked; the manager passes 1 for a primary sink.
            Method setDeviceType = getClass_WifiP2pWfdInfo().getMethod("setDeviceType", int.class);
            setDeviceType.invoke(wifiP2pWfdInfo, deviceType);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = -2;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = -3;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = -5;
        }

        return ret;
    }

    /**
     * Folds the boolean result into the shared code scheme: true gives 0, false gives -6, and
     * reflection failures give -1 to -5.
     */
    public static int isSessionAvailable(Object wifiP2pWfdInfo) {
        int ret = 0;
        try {
            Method isSessionAvailable = getClass_WifiP2pWfdInfo().getMethod("isSessionAvailable");
            boolean sessionAvailable = (boolean) isSessionAvailable.invoke(wifiP2pWfdInfo);
            if (sessionAvailable == false) {
                ret = -6;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = -2;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = -3;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = -5;
        }

        return ret;
    }

    /**
     * Listen on p2p channel
     */
    public static int listen(WifiP2pManager manager, WifiP2pManager.Channel c, boolean enable, WifiP2pManager.ActionListener listener) {
        int ret = 0;

        try {
            // Same lookup pattern as setDeviceName, so the possible codes are 0, -2, -3 or -5;
            // enable is passed on as given, without checking the current state.
            Method listen = WifiP2pManager.class.getMethod("listen", WifiP2pManager.Channel.class, boolean.class, WifiP2pManager.ActionListener.class);
            listen.invoke(manager, c, enable, listener);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = -2;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = -3;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = -5;
        }

        return ret;
    }

    /**
     * Get connected device IP from mac address
     */
    public static String getIpFromMac(String mac) {
        // Returns the first IPv4 address found, or an empty string after 30 empty tries or an
        // interrupt.
        String ip = "";
        BufferedReader bufferedReader = null;
        FileReader fr = null;
        long startTime = System.currentTimeMillis();
        int getIpCount = 0;
        // getIpCount++ compares before it increments, so counts 0 to 29 pass and the body runs at
        // most 30 times; a found address ends the loop at the next check.
        while (ip.isEmpty() && getIpCount++ < MAX_GET_IP_COUNT) {
            try {
                // Sleeps before the first read too, so even an immediate hit costs one interval.
                // An interrupt lands in the catch below, which restores the flag and stops.
                Thread.sleep(GET_IP_DURATION);
                fr = new FileReader("/proc/net/arp");
                bufferedReader = new BufferedReader(fr);
                String content = "";
                while ((content = bufferedReader.readLine()) != null) {
                    // Takes the first line that contains either the text p2p or the given MAC as a
                    // plain, case-sensitive substring, and either test alone is enough. If that
                    // line holds no dotted address, ip stays empty and the outer loop tries again.
                    if (content.contains("p2p") || content.contains(mac)) {
                        ip = findIpAddr(content);
                        break;
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;

            } finally {
                // Runs on every pass, including a successful one, so no file stays open between
                // tries.
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        long endTime = System.currentTimeMillis();
        // cost includes every sleep, so even a hit on the first try reports at least 100 ms.
        Log.d(TAG, "getIpFromMac: " + mac + ", ip = " + ip + ", cost = " + (endTime - startTime) + "ms");
        return ip;
    }

    /**
     * Returns the first match of REGEX_IP anywhere in the text, or an empty string. For 1234.5.6.7
     * the match starting at the first digit fails, so the result is 234.5.6.7.
     */
    public static String findIpAddr(String ipaddr) {
        String ip = "";

        Pattern pattern = Pattern.compile(REGEX_IP);
        Matcher matcher = pattern.matcher(ipaddr);

        if (matcher.find()) {
            ip = matcher.group();
        }

        return ip;
    }

}
