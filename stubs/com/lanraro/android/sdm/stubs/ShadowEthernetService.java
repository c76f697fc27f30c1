/*
 * Stand-in for the device's ethernet service behind android.net.EthernetManager: it keeps the IP
 * configuration handed to it, per interface, and applies it to no interface.
 */
package com.lanraro.android.sdm.stubs;

import android.net.EthernetManager;
import android.net.IpConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(EthernetManager.class)
public class ShadowEthernetService {
    private static final Map<String, IpConfiguration> sConfigurations = new HashMap<>();

    @Implementation
    protected void setConfiguration(String iface, IpConfiguration config) {
        synchronized (sConfigurations) {
            sConfigurations.put(iface, new IpConfiguration(config));
        }
    }

    @Implementation
    protected IpConfiguration getConfiguration(String iface) {
        synchronized (sConfigurations) {
            IpConfiguration config = sConfigurations.get(iface);
            return config == null ? null : new IpConfiguration(config);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (sConfigurations) {
            sConfigurations.clear();
        }
    }
}
