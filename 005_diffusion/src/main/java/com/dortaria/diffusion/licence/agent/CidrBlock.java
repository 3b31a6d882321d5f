package com.dortaria.diffusion.licence.agent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CIDR block representing a block of IP addresses.
 *
 */
public final class CidrBlock {

    /**
     * Pattern for an IP address.
     */
    private static final Pattern IPV4_PATTERN =
         Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$");

    /**
     * The address.
     */
    private final long address;

    /**
     * The mask.
     */
    private final long mask;

    /**
     * The text.
     */
    private final String text;

    /**
     * Parse a CIDR block.
     *
     * @param block the CIDR block as a string
     * @return the CidrBlock
     */
    public static CidrBlock parse(final String block) {
        final String trimmed = block.trim();
        final int slash = trimmed.indexOf('/');

        if (slash == -1) {
            return new CidrBlock(trimmed, 32, trimmed);
        }

        final int mask = Integer.parseInt(trimmed.substring(slash + 1));
        if (mask > 32) {
            throw new IllegalArgumentException("Invalid mask length in " + trimmed);
        }

        final String ip = trimmed.substring(0, slash);
        return new CidrBlock(ip, mask, trimmed);
    }

    /**
     * Constructor.
     *
     * @param ip the IP address, as text.
     * @param mask the mask length
     * @param text the text representation of the block
     */
    private CidrBlock(
            final String ip,
            final int mask,
            final String text) {

        this.address = ipToLong(ip);
        this.mask = ((1L << mask) - 1L) << (32 - mask);
        this.text = text;
    }

    /**
     * Converts an IPv4 address into a long.
     *
     * @param ip the IPv4 address, as text.
     * @return the long value of the IP address.
     */
    private static long ipToLong(final String ip) {
        final Matcher matcher = IPV4_PATTERN.matcher(ip);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid IP Address: " + ip);
        }

        return (parseOctet(matcher.group(1)) << 24) +
               (parseOctet(matcher.group(2)) << 16) +
               (parseOctet(matcher.group(3)) <<  8) +
                parseOctet(matcher.group(4));
    }

    /**
     * Return the long value of an octet.
     *
     * @param octet the octet as a string
     * @return the long value of the octet
     */
    private static long parseOctet(final String octet) {
        final long value = Long.parseLong(octet);
        if (value > 255) {
            throw new IllegalArgumentException("Invalid octet: " + octet);
        }
        return value;
    }

    /**
     * Test to see if a given IP address matches this CIDR block.
     *
     * @param ip the IPv4 address
     * @return true if the IP address matches
     */
    public boolean matches(final String ip) {
        final long ipAddress = ipToLong(ip);
        return (address & mask) == (ipAddress & mask);
    }

    @Override
    public String toString() {
        return text;
    }
}
