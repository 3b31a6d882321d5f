package com.dortaria.diffusion.whois;

/**
 * A {@link WhoIsDetails} for a client that cannot be resolved to a <i>host name</i>.
 * <P>
 *
 */
public final class UnresolvedWhoIsDetails extends SimpleWhoIsDetails {
	/**
	 * Constructor.
	 * 
	 * @param anAddress The client address (in dotted notation)
	 */
	public UnresolvedWhoIsDetails(final String anAddress) {
		// Only the address is known, so the host name and resolved name fall back to it.
		super(anAddress);
	}

}
