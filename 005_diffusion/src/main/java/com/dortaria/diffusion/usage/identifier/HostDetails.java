package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Host details.
 */
@Immutable
public final class HostDetails {

    /**
     * Hostname, host address and MAC addresses for one host. Instances are never changed after
     * construction.
     */
    private final String hostname;
    private final String hostAddress;
    private final List<String> macAddresses;

    /**
     * Construct host details from the specified hostname and host address (Pair) and specified MAC addresses.
     *
     * @param hostnameAndHostAddress  The hostname and host address Pair.
     * @param macAddresses            The MAC addresses list.
     */
    public HostDetails(Pair<String, String> hostnameAndHostAddress, List<String> macAddresses) {
        // A null pair throws here. Null values inside the pair are stored as they are and print as
        // "null".
        this.hostname = hostnameAndHostAddress.getFirst();
        this.hostAddress = hostnameAndHostAddress.getSecond();
        // The list is wrapped, not copied. Callers get a read-only view, but later changes to the
        // passed list still show through.
        this.macAddresses = Collections.unmodifiableList(macAddresses);
    }

    /**
     * Return the hostname.
     *
     * @return the hostname;
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Return the host address.
     *
     * @return the host address.
     */
    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Return the MAC addresses.
     *
     * @return the MAC addresses.
     */
    public List<String> getMacAddresses() {
        return macAddresses;
    }

    /**
     * Return a human readable description of this <strong><em>HostDetails</em></strong>.
     *
     * @return A human readable description of this <strong><em>HostDetails</em></strong>.
     */
    @Override
    public String toString() {
        return
            "HostDetails{" +
                "hostname='" + hostname + '\'' +
                ", hostAddress='" + hostAddress + '\'' +
                ", macAddresses=" + macAddresses +
                '}';
    }

}
