package com.dortaria.diffusion.whois;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

/**
 * Finds the country of an internet address, using a GeoIP country database.
 * <P>
 * The database is the country file that the operating system's GeoIP
 * package installs.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 */
final class InetAddressLocator {

	private static final String DATABASE_FILE = "/usr/share/GeoIP/GeoIP.dat";

	private static LookupService theLookupService;

	private InetAddressLocator() {
	}

	/**
	 * Returns a locale whose country is that of the given address.
	 * 
	 * @param address the address to locate
	 * @return the locale of the address's country
	 * @throws InetAddressLocatorException if there is no database or the
	 *         address is not in it
	 */
	static Locale getLocale(InetAddress address) throws InetAddressLocatorException {
		Country country = getLookupService().getCountry(address);
		// The database answers "--" for an address it does not hold.
		if (country == null || "--".equals(country.getCode())) {
			throw new InetAddressLocatorException("No country found for " + address);
		}
		return new Locale("", country.getCode());
	}

	private static synchronized LookupService getLookupService() throws InetAddressLocatorException {
		if (theLookupService == null) {
			try {
				theLookupService = new LookupService(DATABASE_FILE, LookupService.GEOIP_MEMORY_CACHE);
			} catch (IOException ex) {
				throw new InetAddressLocatorException("Unable to open GeoIP database " + DATABASE_FILE, ex);
			}
		}
		return theLookupService;
	}
}
