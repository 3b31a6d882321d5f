package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Mechanism for determining host details.
 */
@ThreadSafe
public final class HostDetailsSupplierImpl implements HostDetailsSupplier {

    static final String HOSTNAME_EXCEPTION = "exception-getting-hostname";
    static final String HOST_ADDRESS_EXCEPTION = "exception-getting-host-address";
    static final String MAC_ADDRESS_EXCEPTION = "XX:XX:XX:XX:XX:XX";

    /**
     * Host details are resolved once, when this supplier is constructed. get() always returns that
     * same instance, so later network changes are not picked up.
     */
    private final HostDetails hostDetails = new HostDetails(getHostnameAndHostAddress(), getMacAddresses());

    @Override
    public HostDetails get() {
        return hostDetails;
    }

    /**
     * Return hostname details. If the hostname / host address cannot be determined exception strings
     * are returned to ensure that a result is always returned.
     *
     * @return hostname details.
     */
    static Pair<String, String> getHostnameAndHostAddress() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            return Pair.of(localHost.getHostName(), localHost.getHostAddress());
        }
        catch(UnknownHostException e) {
            // Resolution failure gives fixed placeholder strings, so the identifier can still be
            // built.
            return Pair.of(HOSTNAME_EXCEPTION, HOST_ADDRESS_EXCEPTION);
        }
    }

    /**
     * Return MAC address details. Interfaces without a hardware address are skipped; if the network
     * interfaces cannot be read, a single exception value string is returned to ensure that a result
     * is always returned.
     *
     * @return MAC address details.
     */
    static List<String> getMacAddresses() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<String> macAddresses = new ArrayList<>();

            while(interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                byte[] macAddressBytes = networkInterface.getHardwareAddress();

                // Interfaces with no hardware address are skipped. The list can therefore be
                // empty, which is different from the single placeholder used on failure.
                if(macAddressBytes != null) {
                    macAddresses.add(macAddressBytesToHexString(macAddressBytes));
                }
            }

            return macAddresses;
        }
        catch(SocketException e) {
            // Used only when the interfaces cannot be read at all.
            return Collections.singletonList(MAC_ADDRESS_EXCEPTION);
        }
    }

    /**
     * Convert the specified MAC address byte array into a String of the format
     * "XX:XX:XX:XX:XX:XX", using the hexadecimal digits 0-9 and A-F.
     *
     * @param macAddressBytes  The MAC address byte array to be converted to a String.
     *
     * @return the specified byte array converted to a String.
     */
    static String macAddressBytesToHexString(byte[] macAddressBytes) {
        // Capacity 17 fits a six-byte address: 6 × 2 hex digits + 5 colons. Longer addresses just
        // grow the builder.
        StringBuilder sb = new StringBuilder(17);

        for(int i = 0; i < macAddressBytes.length; i++) {
            // For a byte, %X formats negative values as unsigned. For example, (byte) -1 becomes
            // "FF", never "FFFFFFFF".
            sb.append(String.format("%02X", macAddressBytes[i]));

            if(i < macAddressBytes.length - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }

}
