/*
 * Reads and sets the configuration of one network interface. The IPv4 getters go through
 * getIpv4Address, which takes the first IPv4 address that NetworkInterface lists, and they share
 * formatIpv4 to print a 32-bit value as a dotted quad. The MAC comes from the same interface, the
 * gateway from the kernel routing table, and DNS from ConnectivityManager's link properties.
 * setIpAddress turns its strings into a StaticIpConfiguration, or into none for DHCP, and passes
 * the result by interface name to the platform ethernet service. The getters answer an empty
 * string rather than null when a value is absent or cannot be read.
 */
package com.lanraro.android.sdm.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.StaticIpConfiguration;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an interface's addresses live from the device, and hands its IP configuration to the
 * platform's ethernet service. A getter answers "" where the interface has no such value.
 */
public class EthernetManager {
    private static final String TAG = "EthernetManager";

    /**
     * Used by getDns and setIpAddress to reach system services.
     */
    private Context mContext;

    public EthernetManager(Context context) {
        mContext = context;
    }

    public String getIpAddress(String ifname) {
        InterfaceAddress address = getIpv4Address(ifname);
        return address == null ? "" : address.getAddress().getHostAddress();
    }

    public String getNetmask(String ifname) {
        InterfaceAddress address = getIpv4Address(ifname);
        if (address == null) {
            return "";
        }
        int prefixLength = address.getNetworkPrefixLength();
        // Builds the mask from the prefix length: for /24, -1 << 8 is 0xFFFFFF00, which prints as
        // 255.255.255.0. Prefix 0 is handled on its own because Java masks an int shift count to
        // five bits, so -1 << 32 would stay -1 and print as 255.255.255.255.
        return formatIpv4(prefixLength == 0 ? 0 : -1 << (32 - prefixLength));
    }

    public String getMacAddress(String ifname) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(ifname);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Formatting a Byte with %02x prints its unsigned value, so -85 becomes "ab" and
                // every octet takes two digits.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (SocketException e) {
            Log.w(TAG, "getMacAddress: " + ifname, e);
            return "";
        }
    }

    /**
     * The gateway of the interface's default route in /proc/net/route, whose addresses are hex
     * in little-endian order.
     */
    public String getGateway(String ifname) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The columns are interface, destination and gateway. The header line never
                // matches because its destination column is not "00000000", the all-zero default
                // route.
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && fields[0].equals(ifname) && fields[1].equals("00000000")) {
                    // Long.parseLong accepts gateways above 7FFFFFFF, and the int cast keeps all
                    // 32 bits. Reversing the bytes turns the little-endian value into network
                    // order, so "0101A8C0" becomes 0xC0A80101 and prints as 192.168.1.1.
                    return formatIpv4(Integer.reverseBytes((int) Long.parseLong(fields[2], 16)));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A malformed hex field is handled like an unreadable file: it is logged, no further
            // lines are scanned, and "" is returned.
            Log.w(TAG, "getGateway: " + ifname, e);
        }
        return "";
    }

    /**
     * The first DNS server in the link properties of the network on that interface.
     */
    public String getDns(String ifname) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The first matching network that has any DNS servers wins. A matching network with no
            // DNS servers is skipped, and the search goes on.
            for (Network network : cm.getAllNetworks()) {
                LinkProperties properties = cm.getLinkProperties(network);
                if (properties != null && ifname.equals(properties.getInterfaceName())
                        && !properties.getDnsServers().isEmpty()) {
                    return properties.getDnsServers().get(0).getHostAddress();
                }
            }
        }
        return "";
    }

    /**
     * Hands the ethernet service a DHCP configuration, or a static one whose prefix length is the
     * netmask's; empty gateway and DNS values are left out. False when there is no such service,
     * or the static address or netmask is missing, or an address does not parse.
     */
    public boolean setIpAddress(String ifname, boolean dhcp, String ip, String netmask,
                                String dns1, String dns2, String gateway) {
        // The service is looked up by the name "ethernet". When the device has no such service, or
        // it has another type, nothing is configured.
        Object service = mContext.getSystemService("ethernet");
        if (!(service instanceof android.net.EthernetManager)) {
            return false;
        }

        StaticIpConfiguration staticConfig = null;
        if (!dhcp) {
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(netmask)) {
                return false;
            }
            try {
                int prefixLength = Integer.bitCount(
                        ByteBuffer.wrap(InetAddresses.parseNumericAddress(netmask).getAddress()).getInt());
                StaticIpConfiguration.Builder builder = new StaticIpConfiguration.Builder()
                        .setIpAddress(new LinkAddress(InetAddresses.parseNumericAddress(ip), prefixLength));
                if (!TextUtils.isEmpty(gateway)) {
                    builder.setGateway(InetAddresses.parseNumericAddress(gateway));
                }
                List<InetAddress> dnsServers = new ArrayList<>();
                for (String dns : new String[]{dns1, dns2}) {
                    if (!TextUtils.isEmpty(dns)) {
                        dnsServers.add(InetAddresses.parseNumericAddress(dns));
                    }
                }
                staticConfig = builder.setDnsServers(dnsServers).build();
            } catch (IllegalArgumentException e) {
                // parseNumericAddress throws IllegalArgumentException for any string that is not a
                // numeric address. A bad ip, netmask, gateway or DNS value therefore fails the
                // whole call before the service is touched.
                Log.w(TAG, "setIpAddress: " + e);
                return false;
            }
        }

        // For DHCP, staticConfig is still null, so the configuration has no static part;
        // EthernetJobsTest reads it back with DHCP assignment.
        IpConfiguration config = new IpConfiguration.Builder().setStaticIpConfiguration(staticConfig).build();
        ((android.net.EthernetManager) service).setConfiguration(ifname, config);
        return true;
    }

    /**
     * Returns the first IPv4 address on the interface, or null when the interface does not exist,
     * has no IPv4 address, or cannot be read.
     */
    private InterfaceAddress getIpv4Address(String ifname) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(ifname);
            if (networkInterface != null) {
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "getIpv4Address: " + ifname, e);
        }
        return null;
    }

    private static String formatIpv4(int address) {
        // The top octet uses >>> so that a value with the high bit set, such as a netmask, does
        // not print as a negative number. The lower octets are masked with 0xff after a signed
        // shift.
        return (address >>> 24) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }
}
