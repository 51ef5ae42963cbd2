/*
 * Reports whether any non-loopback interface is up by walking the JVM's interface list; it checks
 * link state only, not whether a server can be reached.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
    private NetworkChecker() {
    }

    /** Whether the device has a network interface that is up and is not the loopback. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces, which counts as
            // unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
