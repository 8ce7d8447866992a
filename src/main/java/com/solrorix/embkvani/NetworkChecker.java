/*
 * Decides whether the device is online from the state of local network interfaces alone, without
 * contacting any host.
 */
package com.solrorix.embkvani;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether the device has a network to download from */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /** True when a network interface other than loopback is up; no address is contacted. */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() can return null when there are no interfaces, which counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // The first interface that is up and not loopback is enough. A SocketException
                // from isUp() ends the scan as offline, even if a later interface is up.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interfaces can be listed: offline
        }
        return false;
    }
}
