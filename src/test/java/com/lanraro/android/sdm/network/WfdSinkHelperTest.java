/*
 * Tests two static helpers of WfdSinkHelper: reading an IP address from an ARP table line, and the
 * value listen returns when its platform method is absent.
 */
package com.lanraro.android.sdm.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WfdSinkHelperTest {

    @Test
    public void findIpAddrTakesTheFirstAddressInAnArpLine() {
        assertEquals("192.168.49.36",
                WfdSinkHelper.findIpAddr("192.168.49.36    0x1   0x2   8a:3b:2c:1d:0e:ff   *   p2p-wlan0-0"));
        // The header line starts with no address, so an empty string comes back.
        assertEquals("", WfdSinkHelper.findIpAddr("IP address  HW type  Flags  HW address  Mask  Device"));
    }

    @Test
    public void aMethodThePlatformLacksAnswersMinusTwo() {
        // The platform has no WifiP2pManager.listen, so the helper cannot find it.
        assertEquals(-2, WfdSinkHelper.listen(null, null, true, null));
    }
}
