/*
 * Builds the client summary and client location records for a session from its connection info and
 * from optional whois and geo-IP lookup results. The summary maps the connection's internal client
 * and transport types onto the public ClientSummary enums by constant name. The location assembles
 * address type, locale-derived country and coordinates, and uses the UNKNOWN constants where a
 * lookup is absent. The class has no fields, so each call works only from its arguments.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.GeoLocation;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.command.commands.control.client.ClientLocationImpl;
import com.dortaria.diffusion.command.commands.control.client.ClientSummaryImpl;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.util.Locale;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link SessionDetailsFactory}.
 *
 */
@ThreadSafe
public final class SessionDetailsFactoryImpl implements SessionDetailsFactory {

    @Override
    public ClientSummary createClientSummary(ConnectionInfo connectionInfo, String principal) {
        InternalConnectionType connectionType = connectionInfo.getConnectionType();
        // valueOf matches by constant name, so every internal client and transport type needs a
        // same-named public constant; otherwise valueOf throws IllegalArgumentException.
        return new ClientSummaryImpl(
            principal,
            ClientSummary.ClientType.valueOf(connectionType.getClientType().name()),
            ClientSummary.TransportType.valueOf(connectionType.getTransportType().name()));
    }

    @Override
    public ClientLocation createClientLocation(
        ConnectionInfo connectionInfo,
        WhoIsDetails whoIsDetails,
        GeoIPData geoIpData) {

        final String hostname;
        final String resolvedName;
        final ClientLocation.AddressType addressType;
        if (whoIsDetails != null) {
            hostname = whoIsDetails.getHostName();
            resolvedName = whoIsDetails.getResolvedName();
            // isLocal is tested before isLoopback, so details that report both are classed as
            // LOCAL.
            if (whoIsDetails.isLocal()) {
                addressType = ClientLocation.AddressType.LOCAL;
            }
            else if (whoIsDetails.isLoopback()) {
                addressType = ClientLocation.AddressType.LOOPBACK;
            }
            else {
                addressType = ClientLocation.AddressType.GLOBAL;
            }
        }
        else {
            // Without whois details, hostname and resolved name stay null and the address type is
            // UNKNOWN.
            hostname = null;
            resolvedName = null;
            addressType = ClientLocation.AddressType.UNKNOWN;
        }

        final Locale locale;
        // The geo-IP locale takes priority over the whois locale; with whois details but no geo-IP
        // data, the whois locale is used.
        if (geoIpData != null) {
            locale = geoIpData.getLocale();
        }
        else if (whoIsDetails != null) {
            locale = whoIsDetails.getLocale();
        }
        else {
            locale = null;
        }

        final ClientLocation.CountryDetails country;
        // Country and language both come from the one chosen locale; with no locale at all, the
        // shared UNKNOWN_COUNTRY value is used.
        if (locale != null) {
            country = new ClientLocationImpl.CountryDetailsImpl(
                locale.getCountry(),
                locale.getLanguage());
        }
        else {
            country = ClientLocation.UNKNOWN_COUNTRY;
        }

        final ClientLocation.Coordinates coordinates;
        // Coordinates come only from geo-IP data, so whois details alone still give
        // UNKNOWN_COORDINATES.
        if (geoIpData != null) {
            final GeoLocation coords = geoIpData.getGeoLocation();
            coordinates = new ClientLocationImpl.CoordinatesImpl(
                coords.getLatitude(),
                coords.getLongitude());
        }
        else {
            coordinates = ClientLocation.UNKNOWN_COORDINATES;
        }

        // The remote address is taken from the connection in every case, whatever the lookups
        // returned.
        return new ClientLocationImpl(
            connectionInfo.getRemoteAddress(),
            hostname,
            resolvedName,
            addressType,
            country,
            coordinates);
    }
}
