/*
 * Checks whether a host is reachable by resolving its name and then opening a TCP connection to
 * port 80 with a two-second timeout. A resolution failure is logged and becomes an empty address,
 * which checkDNS reports as unreachable.
 */
package com.calderel.securedvault.business.utils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class DnsUtil {

    private static final String TAG = DnsUtil.class.getSimpleName();

    private static String getIpFromDNS(String hostname) {
        String ip = "";
        try {
            InetAddress address = InetAddress.getByName(hostname.replace("http:", "").replaceAll("/", ""));
            ip = address.getHostAddress();
        } catch (UnknownHostException e) {
            Crashlytics.log(1, TAG, "DNS resolver failed: " + e);
        }
        // Returns the empty string when the name cannot be resolved.
        return ip;
    }

    public static boolean checkDNS(String hostname) {
        boolean reachable = true;
        try {
            String ipFromDNS = getIpFromDNS(hostname);
            // An unresolved host returns false without any connection attempt.
            if (ipFromDNS.isEmpty()) {
                return false;
            }
            int portNumber = 80;
            SocketAddress sockaddr = new InetSocketAddress(ipFromDNS, portNumber);
            // try-with-resources closes the socket; only a successful connect leaves reachable
            // true.
            try (Socket sock = new Socket()) {
                int timeoutMs = 2000;   // 2 seconds
                sock.connect(sockaddr, timeoutMs);
            }
        } catch (IOException e) {
            Crashlytics.log(1, TAG, "Failed to check DNS: " + e);
            reachable = false;
        }
        return reachable;
    }
}
