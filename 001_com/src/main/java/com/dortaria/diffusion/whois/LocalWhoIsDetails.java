package com.dortaria.diffusion.whois;

/**
 * A {@link WhoIsDetails} type which represents a client that has an
 * address local to that of the server. Usually a LAN (local area network).
 * <P>
 *
 */
public final class LocalWhoIsDetails extends SimpleWhoIsDetails {

	/**
	 * Constructor.
	 * 
	 * @param anAddress The local client address (in dotted notation)
	 */
	public LocalWhoIsDetails(final String anAddress) {
		super(anAddress);
		// This fixed label becomes the host name, so getHostName and toString show it instead of
		// the address.
		setHostName("Local");
	}
	
	// Inherited javadoc
	@Override
	public boolean isLocal() {
		return true;
	}
}
