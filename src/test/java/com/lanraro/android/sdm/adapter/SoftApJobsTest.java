/*
 * Tests the soft AP (hotspot) jobs that AdapterFactory.match serves under Robolectric. The status
 * path turns the AP on and off and reports its state. The info path stores the SSID, PSK and
 * security and gives them back. Each test reads back through a get path what a set path wrote, so
 * both directions are checked together.
 */
package com.lanraro.android.sdm.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftApJobsTest {
    /**
     * This is the reply to a set path that succeeded; get replies carry the same code and msg plus
     * a data object.
     */
    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\"}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Built on the Robolectric application, and JUnit makes a new instance for each test method,
     * so every test gets its own factory.
     */
    private final AdapterFactory mFactory = new AdapterFactory(mContext);

    @Test
    public void openStartsTheApAndCloseStopsIt() {
        WifiManager wifiManager = mContext.getSystemService(WifiManager.class);
        // Before any set the AP reports closed, which is the state the rest of this test starts
        // from.
        assertEquals(status("close"), mFactory.match("/get/network/softap/status", null));

        assertEquals(SUCCESS, mFactory.match("/set/network/softap/status", "{\"value\":\"open\"}"));
        // This checks the WifiManager itself and not only the adapter's reply, so a status reply
        // that did not follow the real AP state would fail here.
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, wifiManager.getWifiApState());
        assertEquals(status("open"), mFactory.match("/get/network/softap/status", null));

        assertEquals(SUCCESS, mFactory.match("/set/network/softap/status", "{\"value\":\"close\"}"));
        assertEquals(status("close"), mFactory.match("/get/network/softap/status", null));

        // A body that is not a JSON object gets a code -1 reply instead of an exception.
        assertEquals("{\"code\":-1,\"msg\":\"Data format error\"}",
                mFactory.match("/set/network/softap/status", "open"));
    }

    @Test
    public void infoGivesBackTheSsidPskAndSecurityThatWereSet() {
        assertEquals(SUCCESS, mFactory.match("/set/network/softap/info",
                "{\"ssid\":\"Box\",\"psk\":\"secret123\",\"security\":1}"));
        JsonObject info = info();
        assertEquals("Box", info.get("ssid").getAsString());
        assertEquals("secret123", info.get("psk").getAsString());
        assertEquals(1, info.get("security").getAsInt());

        // An empty psk with security 0 is accepted, and only the security value is read back.
        assertEquals(SUCCESS, mFactory.match("/set/network/softap/info",
                "{\"ssid\":\"Box\",\"psk\":\"\",\"security\":0}"));
        assertEquals(0, info().get("security").getAsInt());

        // Braces, a space and escaped quotes in the SSID must come back unchanged, so the get
        // reply has to escape them for JsonParser to read them.
        assertEquals(SUCCESS, mFactory.match("/set/network/softap/info",
                "{\"ssid\":\"{Box} \\\"2\\\"\",\"psk\":\"\",\"security\":0}"));
        assertEquals("{Box} \"2\"", info().get("ssid").getAsString());
    }

    /**
     * Takes the info object from data.value in the get reply.
     */
    private JsonObject info() {
        return JsonParser.parseString(mFactory.match("/get/network/softap/info", null))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonObject("value");
    }

    /**
     * Builds the exact get reply for a state; for example, status("open") ends in
     * "data":{"value":"open"}}.
     */
    private static String status(String value) {
        return "{\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"" + value + "\"}}";
    }
}
