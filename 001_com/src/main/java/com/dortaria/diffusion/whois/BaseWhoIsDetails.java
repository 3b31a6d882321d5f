package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * A basic implementation of {@link WhoIsDetails}.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 *
 */
public abstract class BaseWhoIsDetails implements WhoIsDetails {
	/**
	 * The <i>address</i> of the remote host in dot notation.
	 */
	private String theAddress = null;
	
	/**
	 * The host name of the remote, if known. If not known this will be <code>null</code>
	 * and the {@link BaseWhoIsDetails#getHostName() getHostName} function will
	 * return the {@link BaseWhoIsDetails#getAddress() address} instead.
	 */
	private String theHostName = null;
	
	/**
	 * The resolved name. If not set the host name is used instead.
	 */
	private String theResolvedName = null;

	/**
	 * Base constructor.
	 * 
	 * @param anAddress The address of the client
	 */
	public BaseWhoIsDetails(final String anAddress) {
		theAddress = anAddress;
	}
	
	// Inherited javadoc
	@Override
	public final String getAddress() {
		// A null address is reported as "unknown", so the host name and base resolved name
		// fallbacks never end in null.
		if(theAddress != null) {
			return theAddress;
			
		}
		return "unknown";
	}

	// Inherited javadoc
	@Override
	public String getResolvedName() {
		if(theResolvedName != null) {
			return theResolvedName;
		}
		// The fallback chain is resolved name, then host name, then address, then "unknown".
		return getHostName();
	}
	
	// Inherited javadoc
	@Override
	public final void setResolvedName(final String aResolvedName) {
		theResolvedName = aResolvedName;
	}
	
	/**
	 * @param anHostName	The host name to set.
	 */
	
	public final void setHostName(final String anHostName) {
		theHostName = anHostName;
	}
	
	// Inherited javadoc
	@Override
	public final String getHostName() {
		if(theHostName != null) {
			return theHostName;
		}
		return getAddress();
	}

	// Inherited javadoc
	@Override
	public boolean isLocal() {
		return false;
	}
	
	// Inherited javadoc
	@Override
	public boolean isLoopback() {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 * <P>
	 * The behaviour of this function is to simply return getResolvedName().
	 */
	@Override
	public final String toString() {
		// This follows the same fallback chain, so it shows the most specific name known.
		return getResolvedName();
	}
}
