package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsData;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Implements {@link WhoIsDetails} and derives from {@link BaseWhoIsDetails}.
 * <P>
 * This class is used when a host name lookup has been run and optionally a
 * geographical {@link Locale} determined for the remote subscriber.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>.
 * <P>
 *
 */
public final class ResolvedWhoIsDetails extends BaseWhoIsDetails {
	/**
	 * The locale, if any
	 */
	private Locale theLocale = null;
	/**
	 * The detailed <i>whois</i> data.
	 */
	private WhoIsData theWhoIsData = null;

	/**
	 * Constructor.
	 * 
	 * @param anAddress
	 *            The client address (in dotted notation)
	 */
	public ResolvedWhoIsDetails(final String anAddress) {
		super(anAddress);
	}

	/**
	 * Set the geographical {@link Locale}
	 * 
	 * @param aLocale
	 *            The locale
	 */
	public void setLocale(Locale aLocale) {
		theLocale = aLocale;
	}

	// Inherited javadoc
	@Override
	public Locale getLocale() {
		if (theLocale != null) {
			return theLocale;
		}
		// When no locale was set, for example because the geographic lookup failed, the JVM
		// default locale is returned.
		return Locale.getDefault();
	}

	// Inherited javadoc
	@Override
	public WhoIsData createWhoIsData() {
		// Neither factory stores what it creates, so getWhoIsData returns it only after
		// setWhoIsData.
		return new WhoIsDataImpl(null);
	}

	// Inherited javadoc
	@Override
	public WhoIsData createWhoIsData(LinkedHashMap<String, String> aData) {
		return new WhoIsDataImpl(aData);
	}

	// Inherited javadoc
	@Override
	public WhoIsData getWhoIsData() {
		// This is null until setWhoIsData is called.
		return theWhoIsData;
	}

	// Inherited javadoc
	@Override
	public void setWhoIsData(WhoIsData aWhoIsData) {
		theWhoIsData = aWhoIsData;
	}
}
