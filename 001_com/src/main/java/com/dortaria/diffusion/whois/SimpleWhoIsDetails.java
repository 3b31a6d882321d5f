package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsData;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Implementation of {@link WhoIsDetails} and derives from {@link BaseWhoIsDetails}.
 * <P>
 * This class is intended to act as a <i>base class</i> from which other
 * implementations of {@link WhoIsDetails} are derived. It carries no
 * <i>whois</i> data and always uses the default locale.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>.
 * <P>
 *
 */
public abstract class SimpleWhoIsDetails extends BaseWhoIsDetails {

	/**
	 * Constructor.
	 * 
	 * @param anAddress The address of the remote client
	 */
	public SimpleWhoIsDetails(final String anAddress) {
		super(anAddress);
	}

	// inherited javadoc
	@Override
	public WhoIsData createWhoIsData() {
		// These details never carry whois data. Creating or getting data yields null, and setting
		// it does nothing.
		return null;
	}

	// inherited javadoc
	@Override
	public final WhoIsData createWhoIsData(LinkedHashMap<String, String> args) {
		return null;
	}

	// inherited javadoc
	@Override
	public WhoIsData getWhoIsData() {
		return null;
	}
	
	// inherited javadoc
	@Override
	public void setWhoIsData(WhoIsData aWhoIsData) {
		
	}

	// inherited javadoc
	@Override
	public final Locale getLocale() {
		// Final, so subclasses cannot supply their own locale. This always returns the JVM
		// default.
		return Locale.getDefault();
	}

}
