package com.dortaria.diffusion.whois.geoip;

import com.maxmind.geoip.Location;
import com.maxmind.geoip.LookupService;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a GeoIPManager based on MaxMind's GeoIP database and
 * Java API.
 */
public final class GeoIPManagerImpl implements GeoIPManager {

    /**
     * The logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(GeoIPManagerImpl.class);

    /**
     * The lookup service over the GeoIP database.
     */
    private LookupService theLocator;

    /**
     * Used to indicate if the LookupService is available for lookups.
     */
    private boolean thisIsEnabled = false;


    /**
     * The constructor.
     * @param config GeoIpConfig for this manager.
     * @param bootstrapConfig the bootstrap configuration
     */
    public GeoIPManagerImpl(
        final GeoIpConfig config, final BootstrapConfig bootstrapConfig) {

        // When disabled or given no file name, the manager stays disabled and every lookup returns
        // null.
        if (!config.isEnabled() || config.getFileName() == null) {
            return;
        }

        // Always assume there is a GeoIP dat file to load. If no GeoIP file
        // exists the database will simply be disabled.
        File datFile = null;
        try {
            datFile = bootstrapConfig.resolveResource(config.getFileName());
            // GEOIP_MEMORY_CACHE loads the database into memory once, so lookups do not read the
            // file.
            theLocator = new LookupService(
                datFile,
                LookupService.GEOIP_MEMORY_CACHE);

            // Set only after the LookupService is built, so theLocator is non-null whenever
            // lookups run.
            thisIsEnabled = true;
        }
        catch (final IOException ex) {
            // Load failures are logged and leave the manager disabled. The constructor does not
            // throw for them.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WHOIS_GEOIP_DB_CANNOT_LOAD"), datFile, ex);
            }
        }
        catch (final IllegalArgumentException iae) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WHOIS_GEOIP_DB_CANNOT_LOAD"), datFile, iae);
            }
        }
    }


    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }


    @Override
    public Locale getLocale(final String address) {
        if (thisIsEnabled) {
            // First create an address, which will cause a DNS lookup mechanism
            final InetAddress addr;
            try {
                addr = InetAddress.getByName(address);
            }
            catch (final UnknownHostException e) {
                // An unresolvable name yields null, the same result as finding no location.
                return null;
            }

            return getLocale(addr);
        }
        return null;
    }

    @Override
    public Locale getLocale(final InetAddress address) {
        if (thisIsEnabled) {
            // Loopback addresses get the JVM default locale without touching the database.
            if (address.isLoopbackAddress()) {
                // Loopback addresses use the default locale
                return Locale.getDefault();
            }
            // Lookup the location
            final Location location = theLocator.getLocation(address);
            if (location != null) {
                // countryCode is passed as the Locale's first argument and countryName as its
                // second.
                return new Locale(location.countryCode, location.countryName);
            }
        }
        return null;
    }

    @Override
    public GeoIPData getGeoIPData(
        final InetAddress address) {

        if (thisIsEnabled) {
            Location location = theLocator.getLocation(address);
            if (location == null && address.isLoopbackAddress()) {
                // Loopback has no database entry and no coordinates
                location = new Location();
                location.latitude = Float.NaN;
                location.longitude = Float.NaN;
            }
            if (location != null) {

                final Locale locale;

                // Local loopback addresses are a special case
                // Set default locale when running on loop back address
                if (address.isLoopbackAddress()) {
                    locale = Locale.getDefault();
                }

                // Other addresses use the result from the GeoIP lookup
                else {
                    locale = new Locale(
                        location.countryCode, location.countryName);
                }

                final GeoIPDataImpl data = new GeoIPDataImpl(location, locale);

                // Records the queried address on the returned data.
                data.setIPAddress(address);

                return data;
            }
        }

        return null;
    }


    @Override
    public GeoIPData getGeoIPData(final String address) {

        if (thisIsEnabled) {
            // First create an address, which will cause a DNS lookup mechanism
            final InetAddress addr;
            try {
                addr = InetAddress.getByName(address);
            }
            catch (final UnknownHostException e) {
                return null;
            }

            // Lookup the location
            return getGeoIPData(addr);
        }
        return null;
    }
}
