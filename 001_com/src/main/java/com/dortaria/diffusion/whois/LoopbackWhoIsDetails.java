package com.dortaria.diffusion.whois;

/**
 * A {@link WhoIsDetails} for a client that is running on the loopback adapter.
 * <P>
 *
 */
public final class LoopbackWhoIsDetails extends SimpleWhoIsDetails {
	/**
	 * Constructor.
	 * 
	 * @param anAddress The address (in dotted notation)
	 */
	public LoopbackWhoIsDetails(final String anAddress) {
		super(anAddress);
		// This fixed label becomes the host name and the resolved name fallback, in place of the
		// address.
		setHostName("Loopback");
	}

	// Inherited javadoc
	@Override
	public boolean isLoopback() {
		return true;
	}
}
