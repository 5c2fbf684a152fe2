/*
 * Builds a device description string from Build fields and finds the first non-loopback network
 * address of a requested IP family.
 */
package ru.brivavia.device

import android.os.Build

import java.net.NetworkInterface
import java.util.Collections

object DeviceUtils {

    /**
     * Prefixes the OS release with "Android_" unless it already starts with "Android" or
     * "android", so release 10 becomes Android_10.
     */
    private val osVersion: String
        get() {
            val release = Build.VERSION.RELEASE
            return if (release.startsWith("Android") || release.startsWith("android")) {
                release
            } else {
                "Android" + "_" + release
            }
        }

    fun getPhoneModelAndVersion(versionName: String): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // If the model already starts with the manufacturer name, only the model is returned,
        // dropping OS version and versionName; otherwise the result looks like
        // Maker_X1_Android_10_2.1.
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            manufacturer + "_" + model + "_" + osVersion + "_" + versionName
        }
    }

    fun getIPAddress(useIPv4: Boolean): String {
        try {
            // Returns the first matching address in interface enumeration order; any exception
            // ends the scan and yields the empty string.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        // A colon marks an IPv6 host address.
                        val isIPv4 = sAddr.indexOf(':') < 0

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                return if (delim < 0) sAddr.toUpperCase() else sAddr.substring(0, delim).toUpperCase()
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // fall back to an empty address
        }

        return ""
    }
}
