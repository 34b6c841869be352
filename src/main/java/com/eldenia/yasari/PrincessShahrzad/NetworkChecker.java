package com.eldenia.yasari.PrincessShahrzad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether the machine has a network. */
public class NetworkChecker {

    /** True when a network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            // Only the interface state is checked; an interface that is up counts even if it
            // reaches nothing.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: not connected
        }
        return false;
    }
}
