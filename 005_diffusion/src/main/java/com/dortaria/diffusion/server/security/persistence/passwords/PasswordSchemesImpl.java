/*
 * Creates new password hashes with one configured scheme and turns stored hash strings back into
 * objects that can check a password. The constructor builds each known scheme and keeps those
 * whose algorithm the platform provides. It then maps the configured hash scheme name to an
 * internal identifier and finds the scheme for it. hashPassword always uses that default scheme
 * with a fresh salt. parsePassword splits a stored "identifier:salt:hash" string and picks the
 * first kept scheme that recognises the identifier, so hashes made by other schemes still verify.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A password factory.
 *
 */
@Immutable
public final class PasswordSchemesImpl implements PasswordSchemes {

    private static final Logger LOG =
        I18nLogger.getLogger(PasswordSchemesImpl.class);
    private final List<PasswordScheme> theSchemes;
    private final String theDefaultIdentifier;
    private final PasswordScheme theDefaultScheme;

    /**
     * Create a password factory.
     * 
     * @param configuration
     *            the system authentication configuration which configures how
     *            passwords should be hashed.
     * 
     * @throws ConfigException
     *             if the configuration is invalid.
     */
    public PasswordSchemesImpl(SystemAuthenticationHandlerConfig configuration)
        throws ConfigException {

        // Ordering here defines order of preference when parsing password
        // hashes, the default scheme is always used for creating hashes.
        final SchemeFactory[] factories =
            {Pbkdf2Sha256Scheme::new,
             Pbkdf2Sha1Scheme::new,
             V2PasswordScheme::new,
             V0PasswordScheme::new
        };

        // A factory that throws GeneralSecurityException leaves its scheme out of the list. A hash
        // whose identifier only that scheme knows then cannot be parsed, and configuring that
        // scheme as the default fails below.
        this.theSchemes = new ArrayList<>(factories.length);
        for (SchemeFactory factory : factories) {
            try {
                this.theSchemes.add(factory.create());
            }
            catch (GeneralSecurityException e) {
                // Schemes whose algorithm is unavailable are skipped.
                LOG.trace("Scheme unavailable", e);
            }
        }

        // A name with no mapping and an identifier no kept scheme recognises both end as
        // IllegalArgumentException, reported as ConfigException. For example, "PBKDF-SHA256-10000"
        // maps to "V4-10000", which Pbkdf2Sha256Scheme accepts. "PBKDF-SHA256-0" maps to "V4-0"
        // and is rejected because the iteration count must be positive.
        final String hashScheme = configuration.getHashScheme();
        try {
            this.theDefaultIdentifier =
                externalToInternalIdentifier(hashScheme);
            this.theDefaultScheme = schemeFor(theDefaultIdentifier);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigException("Unrecognised hash scheme: " + hashScheme);
        }
    }

    /**
     * Maps a configured hash scheme name to an internal scheme identifier.
     */
    private static String externalToInternalIdentifier(String hashScheme)
        throws ConfigException {

        final String v3Prefix = "PBKDF-SHA1-";
        final String v4Prefix = "PBKDF-SHA256-";

        if ("NONE".equals(hashScheme)) {
            return "V0";
        }
        else if ("DESEDE".equals(hashScheme)) {
            return "V2";
        }
        else if (hashScheme.startsWith(v3Prefix)) {
            return "V3-" +
                hashScheme.substring(v3Prefix.length());
        }
        else if (hashScheme.startsWith(v4Prefix)) {
            return "V4-" +
                hashScheme.substring(v4Prefix.length());
        }

        throw new IllegalArgumentException("Invalid hash scheme " + hashScheme);
    }

    @Override
    public PasswordHash hashPassword(
        String password) {
        // The same salt is used to compute the hash and is stored with it, so checkPassword can
        // repeat the computation.
        final byte[] salt = theDefaultScheme.generateSalt();
        return new PasswordHashImpl(
            theDefaultScheme,
            theDefaultIdentifier,
            salt,
            theDefaultScheme.hashPassword(
                theDefaultIdentifier,
                salt,
                password));
    }

    @Override
    public PasswordHash parsePassword(
        String passwordString) throws IllegalArgumentException {
        // Expects exactly three colon-separated fields, the layout PasswordHashImpl.asString
        // writes. parseHexBinary throws IllegalArgumentException for text that is not even-length
        // hex, which matches the declared exception.
        final String[] elements = passwordString.split(":");
        if (elements.length != 3) {
            throw new IllegalArgumentException("Invalid password format");
        }

        final String identifier = elements[0];
        final byte[] salt = DatatypeConverter.parseHexBinary(elements[1]);
        final byte[] hashed = DatatypeConverter.parseHexBinary(elements[2]);

        return new PasswordHashImpl(schemeFor(identifier), identifier, salt, hashed);
    }

    /**
     * Scans in the preference order set in the constructor and returns the first scheme that
     * matches.
     */
    private PasswordScheme schemeFor(String identifier) {
        for (PasswordScheme scheme : theSchemes) {
            if (scheme.recognisesIdentifier(identifier)) {
                return scheme;
            }
        }
        throw new IllegalArgumentException(
            "Unrecognised password scheme identifier " + identifier);
    }

    /**
     * Interface to encapsulate exception handling when listing available
     * schemes.
     */
    private interface SchemeFactory {
        /**
         * Lets constructor references whose constructors throw checked exceptions share one array.
         */
        PasswordScheme create() throws GeneralSecurityException;
    }
}
