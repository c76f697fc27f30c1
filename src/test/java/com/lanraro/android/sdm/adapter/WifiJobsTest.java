/*
 * Tests the Wi-Fi jobs of AdapterFactory under Robolectric: switching Wi-Fi on and off, listing
 * scanned networks, and saving and enabling a network by SSID and key. Scan results and connection
 * info are set on the shadow of WifiManager. The JSON that match returns is then parsed and
 * compared, and saved networks are read back from getConfiguredNetworks. The key management of a
 * saved network follows the cipher of its scan result, so connect and add_network depend on a scan
 * that shows the SSID.
 */
package com.lanraro.android.sdm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\"}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The tests rely on the factory reaching this same manager through the context, so shadow
     * settings made here are what the adapter sees.
     */
    private final WifiManager mWifiManager = mContext.getSystemService(WifiManager.class);
    private final AdapterFactory mFactory = new AdapterFactory(mContext);

    @Test
    public void statusSetTurnsWifiOffAndOn() {
        // Wi-Fi starts enabled here, so the test closes it first; opening an already open Wi-Fi
        // would prove nothing.
        assertEquals(SUCCESS, mFactory.match("/set/network/wifi/status", "{\"value\":\"close\"}"));
        assertEquals("{\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"close\"}}",
                mFactory.match("/get/network/wifi/status", null));
        assertEquals(SUCCESS, mFactory.match("/set/network/wifi/status", "{\"value\":\"open\"}"));
        assertEquals("{\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"open\"}}",
                mFactory.match("/get/network/wifi/status", null));
    }

    @Test
    public void listKeepsTheStrongestPerSsidAndSecurityWithTheJoinedNetworkFirst() {
        // Of these six results, the two WPA2 Home entries merge into the one at -40. Open Home at
        // -90 stays separate because its security differs, and the empty SSID is dropped. That
        // leaves four entries: Joined, Cafe and two Home.
        shadowOf(mWifiManager).setScanResults(Arrays.asList(
                result("Home", "[WPA2-PSK-CCMP][ESS]", -80),
                result("Cafe", "[ESS]", -60),
                result("Home", "[WPA2-PSK-CCMP][ESS]", -40),
                result("Home", "[ESS]", -90),
                result("", "[ESS]", -30),
                result("Joined", "[WEP][ESS]", -70)));
        // Saving Cafe is what makes it available=true, while the unsaved Home entries show
        // available=false.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Cafe\"";
        mWifiManager.addNetwork(saved);
        // Joined is the connected network; its network id 7 differs from -1, which the next test
        // uses for no connection.
        shadowOf(mWifiManager).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Joined".getBytes(StandardCharsets.UTF_8)).setNetworkId(7).build());

        JsonArray list = list();
        assertEquals(4, list.size());
        JsonObject joined = list.get(0).getAsJsonObject();
        assertEquals("Joined", joined.get("ssid").getAsString());
        assertTrue(joined.get("connected").getAsBoolean());
        // A [WEP] capability maps to security 1; in the expected list below, [ESS] alone maps to 0
        // and WPA2-PSK to 2.
        assertEquals(1, joined.get("security").getAsInt());

        List<String> others = new ArrayList<>();
        for (int i = 1; i < list.size(); i++) {
            JsonObject network = list.get(i).getAsJsonObject();
            others.add(network.get("ssid").getAsString() + " security=" + network.get("security")
                    + " signal=" + network.get("signal") + " available=" + network.get("available")
                    + " connected=" + network.get("connected"));
        }
        // Only the first place is fixed, so the rest are sorted as strings and compared without
        // depending on the adapter's order.
        others.sort(null);
        // Signal is the 4-level bucket of the RSSI that was kept, computed by the same platform
        // call, so the -40 bucket shows which Home duplicate won.
        assertEquals(Arrays.asList(
                "Cafe security=0 signal=" + WifiManager.calculateSignalLevel(-60, 4) + " available=true connected=false",
                "Home security=0 signal=" + WifiManager.calculateSignalLevel(-90, 4) + " available=false connected=false",
                "Home security=2 signal=" + WifiManager.calculateSignalLevel(-40, 4) + " available=false connected=false"),
                others);
    }

    @Test
    public void listShowsNoJoinedNetworkWhenTheDeviceHasJoinedNone() {
        shadowOf(mWifiManager).setScanResults(Arrays.asList(result("Cafe", "[ESS]", -60)));
        // Network id -1 means no joined network, so the only entry is not marked connected.
        shadowOf(mWifiManager).setConnectionInfo(new WifiInfo.Builder().setNetworkId(-1).build());

        JsonArray list = list();
        assertEquals(1, list.size());
        assertEquals(false, list.get(0).getAsJsonObject().get("connected").getAsBoolean());
    }

    @Test
    public void listAnswersErrorsWithoutResultsOrWithWifiOff() {
        // With Wi-Fi on but no scan results, the list path answers with an error instead of an
        // empty array. With Wi-Fi off, the reply is Wifi is closed even though there are still no
        // results.
        assertEquals("{\"code\":-1,\"msg\":\"No available wifi.\"}",
                mFactory.match("/get/network/wifi/list_networks", null));
        mWifiManager.setWifiEnabled(false);
        assertEquals("{\"code\":-1,\"msg\":\"Wifi is closed\"}",
                mFactory.match("/get/network/wifi/list_networks", null));
    }

    @Test
    public void connectSavesTheNetworkWithTheKeyManagementOfItsCipherAndEnablesIt() {
        shadowOf(mWifiManager).setScanResults(Arrays.asList(
                result("Home", "[WPA2-PSK-CCMP][ESS]", -40),
                result("Old", "[WEP][ESS]", -50),
                result("Cafe", "[ESS]", -60)));

        // Home scans as WPA2-PSK, so its config gets WPA_PSK and the psk wrapped in quotes, the
        // form WifiConfiguration uses for a passphrase. The network is then enabled with the
        // boolean argument true.
        assertEquals(SUCCESS, mFactory.match("/set/network/wifi/connect", "{\"ssid\":\"Home\",\"psk\":\"first\"}"));
        WifiConfiguration home = saved("\"Home\"");
        assertEquals("\"first\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(Integer.valueOf(home.networkId), shadowOf(mWifiManager).getLastEnabledNetwork().first);
        assertTrue(shadowOf(mWifiManager).getLastEnabledNetwork().second);

        // The saved network with that SSID is updated, not added again.
        assertEquals(SUCCESS, mFactory.match("/set/network/wifi/add_network", "{\"ssid\":\"Home\",\"psk\":\"second\"}"));
        assertEquals(1, mWifiManager.getConfiguredNetworks().size());
        assertEquals("\"second\"", saved("\"Home\"").preSharedKey);

        mFactory.match("/set/network/wifi/add_network", "{\"ssid\":\"Old\",\"psk\":\"wepkey\"}");
        WifiConfiguration old = saved("\"Old\"");
        // A WEP scan puts the quoted key into wepKeys[0], with key management NONE instead of a
        // WPA setting.
        assertEquals("\"wepkey\"", old.wepKeys[0]);
        assertTrue(old.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // An open network needs no psk; it is saved with NONE and enabled like the others.
        mFactory.match("/set/network/wifi/connect", "{\"ssid\":\"Cafe\"}");
        WifiConfiguration cafe = saved("\"Cafe\"");
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(Integer.valueOf(cafe.networkId), shadowOf(mWifiManager).getLastEnabledNetwork().first);

        // No scan result shows this SSID, so its cipher is invalid and nothing is saved.
        mFactory.match("/set/network/wifi/connect", "{\"ssid\":\"Gone\",\"psk\":\"x\"}");
        // The three are Home, Old and Cafe, saved above.
        assertEquals(3, mWifiManager.getConfiguredNetworks().size());
    }

    @Test
    public void connectAndAddAnswerErrorsForAnEmptySsidOrWifiOff() {
        for (String path : new String[]{"/set/network/wifi/connect", "/set/network/wifi/add_network"}) {
            // An empty SSID gets this format error on both paths.
            assertEquals("{\"code\":-1,\"msg\":\"Data format errror.\"}",
                    mFactory.match(path, "{\"ssid\":\"\",\"psk\":\"x\"}"));
        }
        mWifiManager.setWifiEnabled(false);
        for (String path : new String[]{"/set/network/wifi/connect", "/set/network/wifi/add_network"}) {
            // With Wi-Fi off, a valid body gets the closed reply; this message ends with a period,
            // unlike the one from the list path.
            assertEquals("{\"code\":-1,\"msg\":\"Wifi is closed.\"}",
                    mFactory.match(path, "{\"ssid\":\"Home\",\"psk\":\"x\"}"));
        }
    }

    private JsonArray list() {
        return JsonParser.parseString(mFactory.match("/get/network/wifi/list_networks", null))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("value");
    }

    /**
     * Finds a saved config by its SSID in quoted form, as WifiConfiguration stores it, and fails
     * the test if none matches.
     */
    private WifiConfiguration saved(String quotedSsid) {
        for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
            if (quotedSsid.equals(config.SSID)) {
                return config;
            }
        }
        throw new AssertionError("not saved: " + quotedSsid);
    }

    /**
     * Sets only SSID, capabilities and level, which is all the list and connect paths use in these
     * tests.
     */
    private static ScanResult result(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }
}
