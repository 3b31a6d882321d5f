package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.clients.geoip.GeoIPData;
import com.dortaria.diffusion.clients.geoip.GeoLocation;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Generates fixed session properties for sessions on this server.
 */
@ThreadSafe
public final class FixedSessionPropertiesGenerator {
    /**
     * Empty language and country, used when no GeoIP data exists so that both location properties
     * still get a value.
     */
    private static final Locale UNKNOWN_LOCALE = new Locale("", "");
    private final DefaultRoles defaultRoles;
    private final SessionIdGenerator sessionIdGenerator;
    private final ServerConfig serverConfig;

    /**
     * Constructor.
     *
     * @param defaultRoles       model providing the default roles if not set
     *                               by the transport.
     * @param sessionIdGenerator the generator of session identifiers.
     * @param config             the server configuration.
     */
    public FixedSessionPropertiesGenerator(
        DefaultRoles defaultRoles,
        SessionIdGenerator sessionIdGenerator,
        ServerConfig config) {
        this.defaultRoles = defaultRoles;
        this.sessionIdGenerator = sessionIdGenerator;
        this.serverConfig = config;
    }

    /**
     * Generates the fixed session properties for the purposes of creating a
     * {@code ServerSession}.
     *
     * @param principal       the authenticated session principal.
     * @param remoteIpAddress the ip address of the client.
     * @param clientType      the client type.
     * @param connectorName   the name of the connector on which the client has
     *                            connected.
     * @param transportType   the transport type.
     * @param geoIPData       the GeoIP data (or {@code null} if unknown).
     *
     * @return The fixed session properties for the purposes of creating a
     * ServerSession.
     */
    public Map<String, String> generate(
        String principal,
        String remoteIpAddress,
        ClientType clientType,
        String connectorName,
        TransportType transportType,
        GeoIPData geoIPData) {
        // A new map is built on every call, so the caller owns the result and no shared state is
        // modified.
        final Map<java.lang.String, java.lang.String> sessionProperties = new HashMap<>();

        sessionProperties.put("$Principal", principal);
        sessionProperties.put("$ClientIP", remoteIpAddress);
        // The client type, transport type and the session id from the generator must be non-null,
        // or toString() throws.
        sessionProperties.put("$ClientType", clientType.toString());
        sessionProperties.put("$Connector", connectorName);
        // Roles come from the default roles model for the principal, stored as a single string.
        sessionProperties.put(
            "$Roles",
            PropertyUtils.setToString(defaultRoles.forPrincipal(principal)));
        // Shared behaviour with server properties
        // --------------------------------------------------------
        sessionProperties.put("$ServerName", serverConfig.getServerName());
        // Each call takes exactly one identifier from the generator, so generating twice for one
        // session consumes two ids.
        sessionProperties.put("$SessionId", sessionIdGenerator.next().toString());
        // Start time is SystemTime.currentTimeMillis() written as a decimal string, for example
        // "1700000000000".
        sessionProperties.put(
            "$StartTime",
            Long.toString(SystemTime.currentTimeMillis()));
        sessionProperties.put("$Transport", transportType.toString());
        // --------------------------------------------------------

        // When no GeoIP data is available UNKNOWN_LOCALE is substituted,
        // which results in "" being used for country and language, and the
        // latitude and longitude will be unknown as defined below.
        addLocationProperties(sessionProperties, geoIPData);

        return sessionProperties;
    }

    /**
     * Always writes all four location keys, so readers never find $Country, $Language, $Latitude
     * or $Longitude missing.
     */
    private static void addLocationProperties(
        Map<java.lang.String, java.lang.String> sessionProperties,
        GeoIPData geoIPData) {

        // Shared behaviour with server properties
        // --------------------------------------------------------
        final Locale locale = geoIPData != null ? geoIPData.getLocale() : UNKNOWN_LOCALE;

        sessionProperties.put("$Country", locale.getCountry());
        sessionProperties.put("$Language", locale.getLanguage());

        // Coordinates use Float.toString; for example 51.5f becomes "51.5", and a NaN coordinate
        // becomes "NaN".
        if (geoIPData != null) {
            final GeoLocation geoLocation = geoIPData.getGeoLocation();

            sessionProperties.put(
                "$Latitude",
                Float.toString(geoLocation.getLatitude()));
            sessionProperties.put(
                "$Longitude",
                Float.toString(geoLocation.getLongitude()));
        }
        else {
            // The same constant is the default that GeoIPDataImpl falls back to when parsing these
            // properties back.
            sessionProperties.put(
                "$Latitude",
                ServerPropertyUtils.UNKNOWN_COORDINATE);
            sessionProperties.put(
                "$Longitude",
                ServerPropertyUtils.UNKNOWN_COORDINATE);
        }
        // --------------------------------------------------------
    }
}
