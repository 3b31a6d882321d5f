/*
 * Decides authentication from a SystemAuthenticationModel holding principals with password hashes
 * and roles, an anonymous action and property validation. The model is either fixed at
 * construction or replaced each time the store notifies the listener. authenticate reads the model
 * once, so a single request sees one consistent model. Anonymous sessions, which have an empty
 * principal name, follow the model's anonymous action, while named principals are looked up and
 * their credentials checked. Every allow goes through allow(), which filters the proposed
 * properties and adds the roles.
 */
package com.dortaria.diffusion.server.security.authentication.systemhandler;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.server.security.authentication.LoggingAuthenticatorCallback;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * System Authenticator makes decisions based on the {@link Principal}
 * information stored in the configuration file.
 * <P>
 * Announces a {@link SystemAuthenticationStore.ModelListener} to ensure that
 * the model is kept up-to-date with the configuration.
 *
 */
@ThreadSafe
public final class SystemAuthenticator implements Authenticator {

    /**
     * volatile so that a model set by the store's listener is seen by authenticating threads; with
     * the store constructor it stays null until the first notification.
     */
    private volatile SystemAuthenticationModel theModel = null;

    /**
     * Constructor.
     *
     * @param store        SystemAuthenticator store
     */
    public SystemAuthenticator(SystemAuthenticationStore store) {
        // Only the latest model is kept, because each notification overwrites the field.
        store.addModelListener(m -> theModel = m);
    }

    /**
     * Constructor.
     *
     * @param model {@link SystemAuthenticationModel} to be used by this
     *              authenticator
     */
    public SystemAuthenticator(SystemAuthenticationModel model) {
        theModel = model;
    }

    @Override
    public void authenticate(
            final String principalName,
            final Credentials credentials,
            final Map<String, String> sessionProperties, // not used
            final Map<String, String> proposedProperties,
            final Callback callback) {
        // Read once, so a concurrent model swap cannot mix two models within one request.
        final SystemAuthenticationModel model = theModel;
        // Every outcome below goes through this logging wrapper rather than the raw callback.
        final Callback wrappedCallback = LoggingAuthenticatorCallback.createCallback(callback, this, principalName);
        if ("".equals(principalName)) {
            switch (model.getAnonymousAction()) {
            case ABSTAIN:
                wrappedCallback.abstain();
                break;
            case ALLOW:
                final Set<String> roles = model.getRolesForAnonymousSessions();
                allow(proposedProperties, roles, wrappedCallback, model);
                break;
            // Any anonymous action other than ABSTAIN or ALLOW lands here and denies.
            default:
                wrappedCallback.deny();
                break;
            }
        } else {
            // An unknown name abstains, while a known name with bad credentials is denied.
            Principal principal = model.getPrincipal(principalName);
            if (principal != null) {
                checkCredentials(principal, credentials, proposedProperties, wrappedCallback, model);
            } else {
                // not found so abstain
                wrappedCallback.abstain();
            }
        }
    }

    private static void checkCredentials(
            final Principal principal,
            final Credentials credentials,
            final Map<String, String> allowedProperties,
            final Callback callback,
            final SystemAuthenticationModel model) {

        // Only PLAIN_PASSWORD credentials can succeed; any other type, or a password failing the
        // hash check, falls through to deny.
        if (credentials.getType() == Credentials.Type.PLAIN_PASSWORD) {
            // The credential bytes are decoded as UTF-8 before being checked against the stored
            // hash.
            final String password = CharsetUtils.bytesUTF8ToString(credentials.toBytes());
            if (principal.getPasswordHash().checkPassword(password)) {
                final Set<String> roles = principal.getRoles();
                allow(allowedProperties, roles, callback, model);
                return;
            }
        }
        callback.deny();
    }

    private static void allow(
            final Map<String, String> proposedProperties,
            final Set<String> roles,
            final Callback callback,
            final SystemAuthenticationModel model) {

        final PropertyValidation propertyValidation = model.getPropertyValidation();

        // Proposed properties that fail validation are dropped rather than causing a deny; for
        // example {a=1, b=2} with only a valid keeps {a=1}.
        final Map<String, String> allowedProperties = proposedProperties.entrySet().stream()
                .filter(x -> propertyValidation.isValid(x.getKey(), x.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        Map<String, String> map = new HashMap<>();
        if (!allowedProperties.isEmpty()) {
            map.putAll(allowedProperties);
        }

        if (!roles.isEmpty()) {
            // Roles are written after the proposed properties, so a validated proposed $Roles
            // entry is overwritten by the principal's roles as rendered by
            // PropertyUtils.setToString.
            map.put("$Roles", PropertyUtils.setToString(roles));
        }

        // With no valid properties and no roles, the no-argument allow is used instead of an allow
        // with an empty map.
        if (!map.isEmpty()) {
            callback.allow(map);
        } else {
            callback.allow();
        }
    }

    @Override
    public String toString() {
        return "System Authenticator";
    }

}
