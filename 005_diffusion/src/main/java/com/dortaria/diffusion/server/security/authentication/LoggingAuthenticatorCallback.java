package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An authenticator callback that logs the results of successful and failed authentication.
 * <p>
 * This only passes through the results from the supplied callbacks.
 * <p>
 * Note that it will avoid this pass-through functionality (i.e. the overhead) if debug logging for the
 * {@link #LOG logger} isn't enabled.
 * 
 *
 */
@Immutable
public class LoggingAuthenticatorCallback
        implements Authenticator.Callback {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingAuthenticatorCallback.class);
    private final Authenticator.Callback theDelegateCallback;
    private final String theDescription;
    private final String thePrincipal;

    /**
     * Construct a callback that logs the outcome from the supplied callback.
     * 
     * @param callback The callback to pass authenticated results onto.
     * @param description A short tag for the object being authenticated.
     * @param principal The principal for the authentication.
     * @return The new callback object.
     */
    public static Authenticator.Callback createCallback(Authenticator.Callback callback, Object description,
            String principal) {
        // Debug level is checked only when the callback is created. When it is off, the given
        // callback is returned unwrapped, so there is no extra call per decision. Enabling debug
        // later does not affect callbacks already created.
        if (LOG.isDebugEnabled()) {
            return new LoggingAuthenticatorCallback(callback, description.toString(), principal);
        }
        else {
            return callback;
        }
    }

    /**
     * Construct a callback that logs the outcome from the supplied callback.
     * 
     * @param callback The callback to pass authenticated results onto.
     * @param description A short tag for the object being authenticated.
     * @param principal The principal for the authentication.
     * @return The new callback object.
     */
    public static ClientAuthenticator.ClientCallback createClientCallback(
            ClientAuthenticator.ClientCallback callback,
            Object description,
            String principal) {

        // The client variant needs its own wrapper type so that fail stays reachable. Wrapping
        // with the base class would lose the ClientCallback type.
        if (LOG.isDebugEnabled()) {
            return new LoggingClientAuthenticatorCallback(callback, description.toString(), principal);
        }
        else {
            return callback;
        }
    }

    /**
     * Constructs the callback.
     * 
     * @param delegateCallback The callback to pass the actual decision onto.
     * @param description The description of the controller used.
     * @param principal The principal being authenticated.
     */
    LoggingAuthenticatorCallback(Authenticator.Callback delegateCallback, String description, String principal) {
        // The description is converted to a string by the factory methods, so the object passed in
        // is not retained.
        theDelegateCallback = delegateCallback;
        theDescription = description;
        thePrincipal = principal;
    }

    @Override
    public void allow(Map<String, String> sessionProperties) {
        LOG.debug("{} authenticated '{}' with {}", theDescription, thePrincipal, sessionProperties);
        theDelegateCallback.allow(sessionProperties);
    }

    @Override
    public void allow() {
        LOG.debug("{} authenticated '{}'", theDescription, thePrincipal);
        theDelegateCallback.allow();
    }

    @Override
    public void deny() {
        LOG.debug("{} rejected '{}'", theDescription, thePrincipal);
        theDelegateCallback.deny();
    }

    @Override
    public void abstain() {
        LOG.debug("{} abstained from decision for '{}'", theDescription, thePrincipal);
        theDelegateCallback.abstain();
    }

    /**
     * Authenticator callback that logs the results of success and failures.
     * 
     *
     */
    private static final class LoggingClientAuthenticatorCallback
            extends LoggingAuthenticatorCallback
            implements ClientAuthenticator.ClientCallback {

        private LoggingClientAuthenticatorCallback(ClientAuthenticator.ClientCallback callback,
                String description,
                String principal) {
            super(callback, description, principal);
        }

        @Override
        public void fail() {
            // The cast holds because the only constructor of this class takes a ClientCallback.
            LOG.debug("{} failed for '{}'", super.theDescription, super.thePrincipal);
            ((ClientAuthenticator.ClientCallback) super.theDelegateCallback).fail();
        }
    }
}
