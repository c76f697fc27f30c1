/*
 * Drives the ethernet jobs through AdapterFactory.match as the HTTP server would, and also calls
 * EthernetManager directly. A status write must show up in a later read. The info must agree with
 * eth0 on the machine running the tests, as read with the ip command and sysfs. Static and DHCP
 * settings must reach the ethernet service, and failed settings must leave it unconfigured.
 */
package com.lanraro.android.sdm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.IpConfiguration;
import android.net.LinkProperties;
import android.net.StaticIpConfiguration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanraro.android.sdm.net.EthernetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EthernetJobsTest {
    /**
     * The answer that every failed set of the ethernet info is expected to give.
     */
    private static final String FAILED = "{\"code\":-1,\"msg\":\"Failed\"}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AdapterFactory mFactory = new AdapterFactory(mContext);

    @Test
    public void statusSetShowsInGetAndNonJsonIsRefused() {
        assertEquals("{\"code\":0,\"msg\":\"success\"}",
                mFactory.match("/set/network/ethernet/status", "{\"value\":\"close\"}"));
        assertEquals("{\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"close\"}}",
                mFactory.match("/get/network/ethernet/status", null));
        // A body that is not JSON is refused with its own message rather than the generic failure.
        assertEquals("{\"code\":-1,\"msg\":\"Data format error\"}",
                mFactory.match("/set/network/ethernet/status", "close"));
    }

    @Test
    public void infoShowsEth0AsTheMachineHasIt() throws Exception {
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("eth0");
        properties.addDnsServer(InetAddresses.parseNumericAddress("192.0.2.53"));
        // The link properties go on the first network the shadow lists, so getDns finds eth0 and
        // its DNS server there.
        shadowOf(cm).setLinkProperties(cm.getAllNetworks()[0], properties);

        JsonObject info = JsonParser.parseString(mFactory.match("/get/network/ethernet/info", null))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonObject("value");

        // The ip, gateway and mac values are read from the real interface, so the expected values
        // come from the same machine. find gives "" when the output has no match, which is what
        // the getters answer in that case.
        assertEquals(find("inet ([0-9.]+)/", command("ip", "-4", "-o", "addr", "show", "dev", "eth0")),
                info.get("ip").getAsString());
        assertEquals(find("via ([0-9.]+)", command("ip", "-4", "route", "show", "default", "dev", "eth0")),
                info.get("gateway").getAsString());
        assertEquals(new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address")),
                StandardCharsets.US_ASCII).trim(), info.get("mac").getAsString());
        assertEquals("192.0.2.53", info.get("dns1").getAsString());
    }

    @Test
    public void netmaskComesFromThePrefixLength() {
        EthernetManager ethernet = new EthernetManager(mContext);
        assertEquals("255.0.0.0", ethernet.getNetmask("lo"));
        assertEquals("127.0.0.1", ethernet.getIpAddress("lo"));
        // An interface that does not exist makes both getters return "" rather than fail.
        assertEquals("", ethernet.getNetmask("none0"));
        assertEquals("", ethernet.getGateway("none0"));
    }

    @Test
    public void setInfoHandsStaticOrDhcpConfigurationToTheEthernetService() {
        android.net.EthernetManager service = (android.net.EthernetManager) mContext.getSystemService("ethernet");

        assertEquals("{\"code\":0,\"msg\":\"Success\"}", mFactory.match("/set/network/ethernet/info",
                "{\"mode\":\"static\",\"ip\":\"10.1.2.3\",\"mask\":\"255.255.255.0\",\"gateway\":\"10.1.2.1\",\"dns1\":\"10.1.2.53\",\"dns2\":\"10.1.2.54\"}"));
        IpConfiguration config = service.getConfiguration("eth0");
        assertEquals(IpConfiguration.IpAssignment.STATIC, config.getIpAssignment());
        StaticIpConfiguration staticConfig = config.getStaticIpConfiguration();
        assertEquals("10.1.2.3/24", staticConfig.getIpAddress().toString());
        assertEquals("10.1.2.1", staticConfig.getGateway().getHostAddress());
        // InetAddress.toString prints an empty host name before the slash, and the list keeps dns1
        // ahead of dns2.
        assertEquals("[/10.1.2.53, /10.1.2.54]", staticConfig.getDnsServers().toString());

        assertEquals("{\"code\":0,\"msg\":\"Success\"}",
                mFactory.match("/set/network/ethernet/info", "{\"mode\":\"dhcp\"}"));
        config = service.getConfiguration("eth0");
        assertEquals(IpConfiguration.IpAssignment.DHCP, config.getIpAssignment());
        // DHCP leaves no static configuration at all, not even the earlier static one.
        assertNull(config.getStaticIpConfiguration());
    }

    @Test
    public void setInfoFailsOnAnEmptyBodyOrAnAddressThatDoesNotParse() {
        assertEquals(FAILED, mFactory.match("/set/network/ethernet/info", null));
        assertEquals(FAILED, mFactory.match("/set/network/ethernet/info",
                "{\"mode\":\"static\",\"ip\":\"10.1.2.300\",\"gateway\":\"10.1.2.1\"}"));
        assertEquals(FAILED, mFactory.match("/set/network/ethernet/info", "{\"mode\":\"static\"}"));
        // None of the three failures reached the service, since no configuration is stored for
        // eth0.
        assertNull(((android.net.EthernetManager) mContext.getSystemService("ethernet")).getConfiguration("eth0"));
    }

    private static String command(String... args) throws IOException, InterruptedException {
        // stderr is merged into stdout so that only one stream needs reading. Reading all of it
        // before waitFor keeps the process from blocking on a full pipe.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
