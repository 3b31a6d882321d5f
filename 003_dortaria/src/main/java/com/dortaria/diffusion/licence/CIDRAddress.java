package com.dortaria.diffusion.licence;

import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple utility class for CIDR address-matching.
 */
public final class CIDRAddress {

	private static Pattern addrPattern; 
	static {
		addrPattern = Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$");
	}
	
	private final long addr;
	private final int mask;
	private final long bitmask;

	private CIDRAddress(final long addr, final int mask) {
		this.addr = addr;
		this.mask = mask;
		// Sets the top mask bits of the low 32 bits. For mask 24, (2^24 - 1) << 8 gives
		// 0xFFFFFF00; mask 32 gives 0xFFFFFFFF and mask 0 gives 0.
		this.bitmask = (long) (Math.pow(2, mask) - 1) << (32 - mask);
	}

	private static long addrToLong(String s) throws UnknownHostException {
		
		long solution = 0;
		
		final Matcher addrMatcher = addrPattern.matcher(s);
		if (addrMatcher.matches()) {			
			solution += getOctet(addrMatcher.group(1)) << 24;
			solution += getOctet(addrMatcher.group(2)) << 16;
			solution += getOctet(addrMatcher.group(3)) << 8;
			solution += getOctet(addrMatcher.group(4));
		} else {
			throw new UnknownHostException("Invalid IP Address: " + s);
		}
		
		return solution;
	}

	private static long getOctet(final String s) throws UnknownHostException {
		
		final long octet = Long.parseLong(s);
		if (octet >= 0 && octet <= 255) {
			return octet;
		}
		
		throw new UnknownHostException("Invalid octet in host string: " + s);
	}

	public final long getAddr() {
		return addr;
	}

	public final int getMask() {
		return mask;
	}

	public final long getBitmask() {
		return bitmask;
	}

	/**
	 * Check if an address matches the current IP address range.
	 * 
	 * @param addrstring The address that's being checked. This needs to look like
	 *                   an IP address.
	 * @return whether or not it matches the current range.
	 */
	public final boolean matches(final String addrstring) throws UnknownHostException {
		final long x = addrToLong(addrstring);
		if ((this.addr & this.bitmask) == (x & this.bitmask)) {
			return true;
		}
		return false;
	}

	public static CIDRAddress parse(String address) throws UnknownHostException {
		
		int mask = 32;
		
		final String stripped = address.trim();
		final int maskindex = stripped.indexOf('/');
		
		// There's no mask defined - all addresses are a 1:1
		if (maskindex == -1) {
			address = stripped;
		} else {
			address = stripped.substring(0, maskindex);
			// A non-numeric mask throws NumberFormatException, not UnknownHostException.
			mask = Integer.parseInt(stripped.substring(maskindex + 1));
		}
		
		return new CIDRAddress(addrToLong(address), mask);
	}

}
