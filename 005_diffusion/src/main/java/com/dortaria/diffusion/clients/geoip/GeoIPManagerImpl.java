/*
 * Resolves client addresses to locations using a MaxMind GeoIP2 city database opened once in the
 * constructor. If configuration disables lookup, gives no file name, or the file cannot be read,
 * the manager stays disabled and every lookup returns null without touching the reader. The String
 * overloads resolve the host and delegate to the InetAddress overloads, and getLocale delegates to
 * getGeoIPData except for loopback addresses, which get the JVM default locale directly.
 */
package com.dortaria.diffusion.clients.geoip;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Implementation Class for IP lookup class. Simply loads the file in the
 * constructor and logs an error message if it cannot be found/ is corrupt.
 */
public final class GeoIPManagerImpl implements GeoIPManager {
    private static final Logger LOG = I18nLogger.getLogger(GeoIPManagerImpl.class);
    /**
     * Stays null when loading fails; it is only read after checking geoIpIsEnabled, which becomes
     * true only once build has returned.
     */
    private DatabaseReader reader;
    private final boolean geoIpIsEnabled;

    /**
     * Constructor.
     *
     * @param geoIpConfig     the Geo IP configuration for the server.
     * @param bootstrapConfig the bootstrap configuration of the server.
     */
    public GeoIPManagerImpl(GeoIpConfig geoIpConfig, BootstrapConfig bootstrapConfig) {
        boolean enabled = false;
        if (geoIpConfig.isEnabled() && geoIpConfig.getFileName() != null) {
            Path mmdbPath = null;
            try {
                // The configured file name is resolved against the server home directory; the
                // CHMCache keeps decoded records in memory across lookups.
                mmdbPath = bootstrapConfig.getDiffusionHome().resolve(geoIpConfig.getFileName());
                reader = new DatabaseReader.Builder(mmdbPath.toFile()).withCache(new CHMCache()).build();
                enabled = true;
            }
            catch (FileNotFoundException fnf) {
                LOG.warn("WHOIS_GEOIP_DB_CANNOT_LOAD", mmdbPath);
            }
            catch (IOException | IllegalArgumentException iae) {
                // An exception is caught if the database header or metadata section contains invalid data
                // indicating that the file is either corrupt or not a GeoIp2(Lite) database.
                LOG.warn("WHOIS_GEOIP_DB_CANNOT_LOAD", mmdbPath, iae);
            }
        }
        geoIpIsEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return geoIpIsEnabled;
    }

    @Override
    public Locale getLocale(String hostAddress) {
        if (geoIpIsEnabled) {
            InetAddress address;
            try {
                address = InetAddress.getByName(hostAddress);
            }
            catch (@SuppressWarnings("unused") UnknownHostException ex) {
                return null;
            }
            return getLocale(address);
        }
        return null;
    }

    @Override
    public Locale getLocale(InetAddress inetAddress) {
        if (!geoIpIsEnabled) {
            return null;
        }
        // Loopback addresses have no database entry, so the database is not consulted for them.
        if (inetAddress.isLoopbackAddress()) {
            // IP is localhost
            return Locale.getDefault();
        }
        final GeoIPData ipData = getGeoIPData(inetAddress);
        return
            ipData == null ? null
                : ipData.getLocale();
    }

    @Override
    public GeoIPData getGeoIPData(InetAddress inetAddress) {
        if (geoIpIsEnabled) {
            GeoIPData ipData = null;
            try {
                // Loopback gets the default locale and NaN coordinates, marking its position as
                // unknown.
                if (inetAddress.isLoopbackAddress()) {
                    // IP is localhost, which has no database entry
                    return new GeoIPDataImpl(inetAddress, Locale.getDefault(), Float.NaN, Float.NaN);
                }
                final CityResponse location = reader.city(inetAddress);
                final Locale locale;
                // The locale carries a country code with an empty language; without an ISO code it
                // is Locale.ROOT, whose country and language are both empty.
                if (location.getCountry().getIsoCode() == null) {
                    // No country found
                    locale = Locale.ROOT;
                }
                else {
                    locale =
                        new Locale("", location.getCountry()
                            .getIsoCode());
                }
                // Now the actual coordinates
                final Double latitude =
                    location.getLocation().getLatitude();
                final Double longitude =
                    location.getLocation().getLongitude();
                // Missing coordinates become NaN, the marker GeoIPDataImpl uses for unknown
                // positions; a record with a country but no location yields that country with NaN
                // latitude and longitude.
                ipData =
                    new GeoIPDataImpl(inetAddress, locale,
                        latitude == null ? Float.NaN : latitude.floatValue(),
                        longitude == null ? Float.NaN : longitude.floatValue());

            }
            catch (GeoIp2Exception | IOException g) {
                // A failed lookup, such as an address absent from the database, is logged at debug
                // level and ipData stays null, so null is returned.
                LOG.debug("GeoIP2Lite failed to resolve IP address: {} to a country.", inetAddress);
            }
            return ipData;
        }
        return null;
    }

    @Override
    public GeoIPData getGeoIPData(String hostAddress) {
        if (geoIpIsEnabled) {
            InetAddress address;
            try {
                // An unresolvable host yields null, the same result as a disabled manager, so
                // callers cannot tell the two cases apart.
                address = InetAddress.getByName(hostAddress);
            }
            catch (@SuppressWarnings("unused") UnknownHostException ex) {
                return null;
            }
            return getGeoIPData(address);
        }
        return null;
    }
}
