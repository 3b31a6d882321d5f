package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * Root authentication manager for this server.
 *
 */
@Immutable
final class AuthenticationManagerImpl implements AuthenticationManager {
    private final static I18nLogger LOG = I18nLogger.getLogger(AuthenticationManagerImpl.class);

    /**
     * The system property is a comma-separated list of names, each trimmed and given a "$" prefix.
     * For example, "a, b" gives "$a" and "$b". The value is read once, when this manager is
     * constructed.
     */
    private final Set<String> additionalFixedProperties =
            ImmutableSortedSet.of(
                    Stream.of(
                            ConfigurationUtils.getSystemProperty(DIFFUSION_EXTRA_FIXED_PROPERTIES, "").split(","))
                            .map(String::trim)
                            .map(s -> "$" + s)
                            .toArray(String[]::new)
            );

    /**
     * Sequence of authenticator handlers to try.
     */
    private final List<Authenticator> authenticators;

    /**
     * Named client authenticators controllable by control sessions.
     */
    private final Map<String, ClientAuthenticator> controlAuthenticators;

    /**
     * Constructor.
     * 
     * @param authenticators
     */
    AuthenticationManagerImpl(List<Authenticator> authenticators) {
        this.authenticators = authenticators;

        // Collectors.toMap throws IllegalStateException on a duplicate key. Two control handlers
        // with the same handler name therefore make construction fail.
        this.controlAuthenticators = authenticators
                .stream()
                .filter(ClientAuthenticator.class::isInstance)
                .map(ClientAuthenticator.class::cast)
                .collect(Collectors.toMap(ClientAuthenticator::getHandlerName, Function.identity()));
    }

    @Override
    public void clientAuthenticate(
            String handlerName,
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> clientProposedProperties,
            ClientAuthenticator.ClientCallback callback) {

        // An unknown handler name is reported as fail, not deny, so the caller can treat it like
        // an unreachable control session.
        ClientAuthenticator authenticator = controlAuthenticators.get(handlerName);

        if (authenticator == null) {
            callback.fail();
        }
        else {
            authenticator.authenticateLocal(
                    principal,
                    credentials,
                    sessionProperties,
                    clientProposedProperties,
                    LoggingAuthenticatorCallback.createClientCallback(callback, authenticator, principal));
        }
    }

    @Override
    public void authenticate(
            final String principal,
            final Credentials credentials,
            final Map<String, String> originalProperties,
            final Map<String, String> clientProposedProperties,
            final Callback callback) {

        // The iterator is shared with the callback below. Each abstain advances it by one, so
        // authenticators are tried in list order. The chain is started by calling abstain on a
        // fresh callback, so an empty list denies at once.
        Iterator<? extends Authenticator> iterator = authenticators.iterator();

        /* A callback object that passes requests onto the next authenticator */
        new Authenticator.Callback() {
            /* Keep track of whether we're allowing a server or control authenticator */
            private boolean isServerAuthenticator;

            // An allow from any authenticator still becomes a deny when $ExpiryTime is in the past
            // or does not parse.
            @Override
            public void allow(Map<String, String> propertiesFromAuthenticator) {
                /* Delegate to our supplied callback but also possibly exercise
                 * some additional supplied values */

                if (validateExpiryTime(principal, propertiesFromAuthenticator)) {
                    callback.allow(postProcessProperties(
                            principal,
                            originalProperties,
                            propertiesFromAuthenticator,
                            isServerAuthenticator));
                }
                else {
                    callback.deny();
                }
            }

            @Override
            public void allow() {
                allow(Collections.emptyMap());
            }

            @Override
            public void deny() {
                /* Any denial in the chain is final */
                callback.deny();
            }

            @Override
            public void abstain() {
                if (iterator.hasNext()) {
                    Authenticator next = iterator.next();
                    // Records the kind of the authenticator about to run. allow needs it to decide
                    // whether the extra fixed properties may be taken from its result.
                    isServerAuthenticator = next instanceof ServerAuthenticator;
                    next.authenticate(principal, credentials, originalProperties, clientProposedProperties, this);
                }
                else {
                    /* At the end of the chain, we then deny the authentication */
                    callback.deny();
                }
            }
        }
        .abstain();
    }

    /**
     * Validates the expiry time of the session, if present.
     *
     * @param principal for error reporting
     * @param properties to validate
     * @return true if no property present, or if valid
     */
    private boolean validateExpiryTime(String principal, Map<String, String> properties) {
        // The expiry is compared with SystemTime.currentTimeMillis, so it is in epoch
        // milliseconds. A value equal to the current time still counts as valid.
        String expiryString = properties.get("$ExpiryTime");
        if (expiryString == null) {
            return true;
        }
        try {
            long expiryTime = Long.parseLong(expiryString);
            if (expiryTime >= SystemTime.currentTimeMillis()) {
                return true;
            }
            else {
                LOG.warn("SESSION_EXPIRY_TIME_INVALID", expiryString, principal, "time is in the past");
                return false;
            }
        }
        catch (NumberFormatException ex) {
            LOG.error("SESSION_EXPIRY_TIME_INVALID", expiryString, principal, "not a valid number");
            return false;
        }
    }

    /**
     * Exercise the properties from an authenticator.
     *
     * @param principal The principal.
     * @param originalProperties The original session properties that we may want to copy.
     * @param propertiesFromAuthenticator The properties from the authenticator that we likely want to return.
     * @param isServerAuthenticator If we're using a server authenticator.
     */
    private Map<String, String> postProcessProperties(
            String principal,
            Map<String, String> originalProperties,
            Map<String, String> propertiesFromAuthenticator,
            boolean isServerAuthenticator) {

        // A fresh map is built, so neither the original nor the authenticator's properties are
        // changed.
        Map<String, String> result = new HashMap<>();

        /* Pick up all the specific properties set on the handlers except any reserved properties (namely, those that
         * Authenticators should not use to write) */
        propertiesFromAuthenticator.forEach((k, v) -> {
            // Only server authenticators may set the extra fixed properties. Values for any other
            // key are dropped.
            if (ServerPropertyUtils.isAuthenticatorSettableSessionProperty(k) ||
                    (isServerAuthenticator && additionalFixedProperties.contains(k))) {
                result.put(k, v);
            }
        });

        /* Pick up all values from the original properties that the client is allowed to set */
        ServerPropertyUtils.CLIENT_SETTABLE_FIXED_SESSION_PROPERTIES.forEach(k -> {
            // This runs after the authenticator's values are copied. A client-settable fixed
            // property present in the original properties is used only when the authenticator
            // gave no value for the same key.
            String v = originalProperties.get(k);
            if (v != null) {
                result.putIfAbsent(k, v);
            }
        });

        /* Make sure we ultimately stamp the principal set explicitly */
        result.putIfAbsent("$Principal", principal);

        /* Recalculate roles */
        result.compute("$Roles", (k, v) -> {
            // Invalid roles fall back to the original roles. If the original has no $Roles either,
            // compute returns null and the key is removed from the result.
            if (v != null) {
                /* Something has set roles - verify it and accept it */
                try {
                    /* This is just to exercise the parser for validity rather than creating a set */
                    PropertyUtils.stringToSet(v);
                    return v;
                }
                catch (IllegalArgumentException ex) {
                    LOG.warn("SECURITY_AUTHENTICATOR_ROLES_INVALID", v);
                }
            }
            /* Pick up the original roles */
            return originalProperties.get("$Roles");
        });

        /* Normalize LANGUAGE and COUNTRY properties */
        result.computeIfPresent("$Language", (k, v) -> v.toLowerCase());
        // Language is lower-cased and country upper-cased. For example, "EN" and "gb" become "en"
        // and "GB".
        result.computeIfPresent("$Country", (k, v) -> v.toUpperCase());

        return result;
    }

    @Override
    public String toString() {
        return "Authentication Manager";
    }
}
