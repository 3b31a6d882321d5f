package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link AuthenticationHandler} class accepts multiple handlers, and
 * delegates authentication to them in a chain. If {@link Callback#abstain()}
 * is called, the next handler is called. If the last is reached and it also
 * abstains, then the result is to abstain. If a handler throws an exception,
 * authentication is denied.
 */
public class CompositeAuthenticationHandler implements AuthenticationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CompositeAuthenticationHandler.class);

    /**
     * The sub-handlers
     */
    private final List<? extends AuthenticationHandler> handlers;

    /**
     * Create handler with a list of sub-handlers.
     * 
     * @param handlers sub-handlers
     */
    public CompositeAuthenticationHandler(List<? extends AuthenticationHandler> handlers) {
        // The list is kept by reference, so later changes to it affect which handlers are
        // consulted.
        this.handlers = handlers;
    }


    /**
     * Create handler with a list of sub-handlers.
     * 
     * @param handlers sub-handlers
     */
    public CompositeAuthenticationHandler(AuthenticationHandler... handlers) {
        // Arrays.asList gives a fixed-size view backed by the array passed in.
        this(Arrays.asList(handlers));
    }


    @Override
    public final void authenticate(final String principal, final Credentials credentials, final SessionDetails sessionDetails, final Callback callback) {
        
        // A callback chain is constructed to call each of the "handlers" in 
        // turn.
        final Iterator<? extends AuthenticationHandler> iterator = handlers.iterator();

        // The chain starts by calling this callback's own abstain(), which hands off to the first
        // handler.
        new Callback() {

            // This instance handles abstain() by moving on to the next
            // handler, and delegates all other results to callback.

            @Override
            public void allow() {
                callback.allow();
            }

            @Override
            public void allow(AuthenticationResult authenticationResult) {
                callback.allow(authenticationResult);
            }

            @Override
            public void deny() {
                callback.deny();
            }

            @Override
            public void abstain() {
                // One iterator is shared by the whole chain, so each abstain moves on by one
                // handler. With no handlers, the result is abstain.
                if (iterator.hasNext()) {
                    final AuthenticationHandler handler = iterator.next();
                    // An unchecked exception from a handler denies authentication.
                    try {
                        // Passing this as the callback means a handler's abstain() continues the
                        // chain. Handlers that abstain synchronously nest calls one level deeper
                        // each.
                        handler.authenticate(principal, credentials, sessionDetails, this);
                    } catch (RuntimeException e) {
                       LOG.warn("Authentication handler {} threw an exception, denying authentication to {}.", handler, principal, e);
                        // Handlers after the one that threw are not consulted.
                        callback.deny();
                    }
                } else {
                    callback.abstain();
                }
            }
            
        }.abstain();
    }


    protected final List<? extends AuthenticationHandler> getHandlers() {
        return handlers;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" ").append(handlers.toString());
        return sb.toString();
    }

}
