package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.usage.UsageType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Mechanism for generating the usage instance id.
 */
@ThreadSafe
public final class UsageInstanceIdentifierResolverImpl implements UsageInstanceIdentifierResolver {

    /**
     * The prefixes keep the hash of a hostname distinct from the hash of an identical host address
     * or server name string.
     */
    private static final String HOSTNAME_ARBITRARY_PREFIX = "HN";
    private static final String HOST_ADDRESS_ARBITRARY_PREFIX = "HA";
    private static final String SERVER_NAME_ARBITRARY_PREFIX = "SN";

    private final UsageType usageType;
    private final String hostnameShortHash;
    private final String hostAddressShortHash;
    private final String macAddressesShortHash;

    /**
     * Mechanism for generating the usage instance id.
     *
     * @param usageType  the usage type of the usage instance.
     * @param hostDetailsSupplier  the host details (hostname, host address and MAC addresses).
     */
    public UsageInstanceIdentifierResolverImpl(final UsageType usageType,
        final HostDetailsSupplier hostDetailsSupplier) {

        // The supplier is asked for details only once, here. A null supplier throws on this call
        // rather than in requireNonNull.
        this(
            Objects.requireNonNull(usageType),
            Objects.requireNonNull(hostDetailsSupplier.get())
        );
    }

    /**
     * Mechanism for generating the usage instance id.
     *
     * @param usageType  the usage type of the usage instance.
     * @param hostDetails  the host details (hostname, host address and MAC addresses).
     */
    UsageInstanceIdentifierResolverImpl(final UsageType usageType, final HostDetails hostDetails) {
        this.usageType = Objects.requireNonNull(usageType);
        Objects.requireNonNull(hostDetails);

        // Each digest() call resets the digest, so one instance can hash the three values in turn.
        // It is kept local because MessageDigest is not thread-safe.
        MessageDigest messageDigest = messageDigest();

        this.hostnameShortHash = shortHash(messageDigest,
            HOSTNAME_ARBITRARY_PREFIX + hostDetails.getHostname());
        this.hostAddressShortHash = shortHash(messageDigest,
            HOST_ADDRESS_ARBITRARY_PREFIX + hostDetails.getHostAddress());

        // Copied first because the stored list is read-only. Sorting makes the hash independent of
        // interface enumeration order.
        List<String> sortedMacAddresses = new ArrayList<>(hostDetails.getMacAddresses());
        Collections.sort(sortedMacAddresses);

        // Hashes the list's toString form, for example "[AA:.., BB:..]". An empty list hashes
        // "[]".
        this.macAddressesShortHash = shortHash(messageDigest, sortedMacAddresses.toString());
    }

    /**
     * Mechanism for generating the usage instance id.
     *
     * @param serverName  the name of the server.
     * @param lowestConnectorPort  the port number of the lowest connector port.
     *
     * @return the usage instance id (hyphen separated short hashes of the hostname, host address,
     *         usage type and port number, server name and sorted MAC addresses). No salts are used,
     *         so the id is reproducible for the same inputs.
     */
    @Override
    public String apply(String serverName, Integer lowestConnectorPort) {
        Objects.requireNonNull(serverName);
        // Unboxed after the null check, so a null port throws with requireNonNull rather than on
        // unboxing.
        int portNumber = Objects.requireNonNull(lowestConnectorPort);

        // A fresh digest per call lets concurrent apply calls avoid sharing one.
        MessageDigest messageDigest = messageDigest();

        // Type name and port are concatenated without a separator, for example name + 8080, before
        // hashing.
        String usageTypeCodeAndPortNumberShortHash = shortHash(messageDigest, usageType.name() + portNumber);
        String serverNameShortHash = shortHash(messageDigest, SERVER_NAME_ARBITRARY_PREFIX + serverName);

        // The result is five 8-character hex groups joined by hyphens: 5 × 8 + 4 = 44 characters.
        return hostnameShortHash            + '-' +
            hostAddressShortHash            + '-' +
            usageTypeCodeAndPortNumberShortHash + '-' +
            serverNameShortHash             + '-' +
            macAddressesShortHash;
    }

    /**
     * Given the message digest and string return the first 8 characters
     * of that hashed string.
     *
     * @param messageDigest  the message digest to hash the string with.
     * @param string  the string to hash.
     * @return the short hash of the string.
     */
    static String shortHash(MessageDigest messageDigest, String string) {
        // Eight hex characters are the first 4 bytes of the 32-byte SHA-256 digest.
        return stringToHashedHexString(messageDigest, string).substring(0, 8);
    }

    /**
     * Given the message digest and string hash the string and
     * return that hash in a hexadecimal representation having
     * digits from 0-9 and a-f.
     *
     * @param messageDigest  the message digest to hash the string with.
     * @param stringToHash  the string to hash.
     *
     * @return the String converted to a hex String of the message digest.
     */
    static String stringToHashedHexString(MessageDigest messageDigest, String stringToHash) {
        byte[] bytes = messageDigest.digest(stringToHash.getBytes(StandardCharsets.UTF_8));
        return bytesToHexString(bytes);
    }

    /**
     * Convert the specified byte array from a hashed digest into a String in a hexadecimal representation having
     * digits from 0-9 and a-f.
     *
     * @param hash  the byte array to convert to a hex representation.
     *
     * @return the specified byte array converted to a hex String representation using the digits 0-9 and a-f.
     */
    static String bytesToHexString(byte[] hash) {
        StringBuilder sb = new StringBuilder(2 * hash.length);

        for(byte b : hash) {
            // The mask stops sign extension: -1 becomes 0xff and gives "ff", not "ffffffff".
            String hex = Integer.toHexString(0xff & b);

            // Pads single digits so every byte takes two characters, for example 0x0a gives "0a".
            if(hex.length() == 1) {
                sb.append('0');
            }

            sb.append(hex);
        }

        return sb.toString();
    }

    private static MessageDigest messageDigest() {
        try {
            // Every Java SE platform must support SHA-256, so the catch is for an environment that
            // breaks that requirement.
            return MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }
}
