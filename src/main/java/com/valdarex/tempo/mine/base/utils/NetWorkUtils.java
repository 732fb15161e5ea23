package com.valdarex.tempo.mine.base.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 本机网络地址：配置的本机IP优先，否则取非回环的IPv4地址
 */
public class NetWorkUtils {

    private static volatile String localIp;

    public static void setLocalIp(String ip) {
        localIp = ip;
    }

    /**
     * The IP set by setLocalIp, or null.
     */
    public static String localIp() {
        return localIp;
    }

    /**
     * The configured IP if one is set. Otherwise the host's address, or, when that is a loopback
     * address, the first site IPv4 address of the network interfaces.
     */
    public static InetAddress findLocalInetAddress() {
        try {
            if (localIp != null && !localIp.trim().isEmpty()) {
                return InetAddress.getByName(localIp.trim());
            }
            InetAddress address = InetAddress.getLocalHost();
            if (address.isLoopbackAddress()) {
                for (InetAddress candidate : interfaceAddresses()) {
                    if (!candidate.isLoopbackAddress() && !candidate.isLinkLocalAddress()) {
                        return candidate;
                    }
                }
            }
            return address;
        } catch (UnknownHostException | SocketException e) {
            throw new IllegalStateException("Cannot find the local address", e);
        }
    }

    /**
     * The IPv4 addresses of all network interfaces, loopback included.
     */
    public static ArrayList<String> findAllLocalInetAddress() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            for (InetAddress address : interfaceAddresses()) {
                list.add(address.getHostAddress());
            }
        } catch (SocketException e) {
            throw new IllegalStateException("Cannot list the network interfaces", e);
        }
        return list;
    }

    private static List<InetAddress> interfaceAddresses() throws SocketException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }
}
