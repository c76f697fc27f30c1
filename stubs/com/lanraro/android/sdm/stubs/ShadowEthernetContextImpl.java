/*
 * Stand-in for the device's registration of its ethernet service, which Robolectric lacks:
 * getSystemService("ethernet") gives an android.net.EthernetManager, whose calls
 * ShadowEthernetService answers. Every other service stays Robolectric's.
 */
package com.lanraro.android.sdm.stubs;

import android.content.Context;
import android.net.EthernetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowEthernetContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("ethernet".equals(name)) {
            return new EthernetManager(RuntimeEnvironment.getApplication(), null);
        }
        return super.getSystemService(name);
    }
}
