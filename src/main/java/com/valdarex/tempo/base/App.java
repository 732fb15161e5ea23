/*
 * Standalone entry point that lists the machine's IPv4 addresses with their interface hardware
 * addresses, using the same filters as AuthorityIdentifier.getIpMac. It skips interfaces with no
 * display name or with "VMware" in the name, the loopback address, and any address containing a
 * colon (IPv6). It prints each "ip  -  mac" pair, and a SocketException becomes a
 * RuntimeException.
 */
package com.valdarex.tempo.base;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class App {
    public static void main( String[] args )
    {

		List<String> iplist = new ArrayList<>();
		Formatter formatter = new Formatter();
		try {
			Enumeration<NetworkInterface> allnet = NetworkInterface.getNetworkInterfaces();
			while (allnet.hasMoreElements()) {
				NetworkInterface netele = allnet.nextElement();
				if (netele.getDisplayName() == null || netele.getDisplayName().indexOf("VMware")!=-1) {
					continue;
				}
				Enumeration<InetAddress> addr = netele.getInetAddresses();
				while (addr.hasMoreElements()) {
					InetAddress addrele = addr.nextElement();
					String sIP = addrele.getHostAddress();
					if("127.0.0.1".equals(sIP) || sIP.indexOf(":")!=-1){
						//本机IP和IPv6地址直接忽略
						continue;
					}
					byte[] maca = netele.getHardwareAddress();
					String sMAC = "";
					for (int i = 0; i < maca.length; i++) {
						// One Formatter is shared by every address, so each byte is added to its
						// running text as two hex digits plus a dash (none after the last byte),
						// and sMAC takes the formatter's whole text so far.
						sMAC = formatter.format(Locale.getDefault(), "%02X%s", maca[i], (i < maca.length - 1) ? "-" : "").toString();
					}
					System.out.println(sIP + "  -  " + sMAC);
					iplist.add(sIP+sMAC);
				}
			}
		} catch (SocketException e) {
			throw new RuntimeException("IPMAC获取失败");
		}finally{
			// Closing in finally frees the formatter on success and when the SocketException is
			// rethrown.
			formatter.close();
		}

    }
}
