package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.authentication.SystemAuthenticatorFactory;
import com.dortaria.diffusion.server.security.authentication.systemhandler.SystemAuthenticator;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PrincipalImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidationImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.server.security.persistence.store.AbstractUsageStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In memory store for the usage reporting principal. It allows the usage report collector to authenticate.
 *
 */
public class UsageSystemAuthenticationStore extends AbstractUsageStore<SystemAuthenticationModel> implements
    UpdatableSystemAuthenticationStore,
    SystemAuthenticatorFactory {

    /**
     * Key of the property providing the principal used to report usage data to the collector. This is set to "usage" if
     * not otherwise defined.
     */
    public final static String USAGE_PRINCIPAL_KEY = "USAGE_COLLECTOR_PRINCIPAL";
    /**
     * Key of the property providing the credentials used to report usage data to the collector. This is set to
     * "password" if not otherwise defined.
     */
    public final static String USAGE_PASSWORD_KEY = "USAGE_COLLECTOR_PASSWORD";

    /**
     * These defaults apply when the usage configuration lacks the principal or password key.
     */
    public final static String TEMP_USAGE_PRINCIPAL = "usage";
    public final static String TEMP_USAGE_PASSWORD = "password";

    /**
     * Constructor.
     *
     * @param passwordSchemes {@link PasswordSchemes} for hashing and checking password
     * @param usageConfiguration the usage collector configuration
     */
    public UsageSystemAuthenticationStore(PasswordSchemes passwordSchemes,
                                          Map<String, String> usageConfiguration) {

        // The principal name is looked up twice with the same default, so the map key and the
        // principal's own name always match. Change both lookups together. The password is hashed
        // once here and the plain value is not kept. The only role is USAGE_CLIENT, anonymous
        // connections are denied, and no client-proposed properties are trusted.
        super("Usage System Authentication",
            new SystemAuthenticationModelImpl(
                Collections.singletonMap(
                    usageConfiguration.getOrDefault(USAGE_PRINCIPAL_KEY, TEMP_USAGE_PRINCIPAL),
                    new PrincipalImpl(
                        usageConfiguration.getOrDefault(USAGE_PRINCIPAL_KEY, TEMP_USAGE_PRINCIPAL),
                        passwordSchemes.hashPassword(
                            usageConfiguration.getOrDefault(USAGE_PASSWORD_KEY, TEMP_USAGE_PASSWORD)),
                            ImmutableSet.of("USAGE_CLIENT"))),
                SystemAuthenticationControl.AnonymousConnectionAction.DENY,
                Collections.emptySet(),
                new PropertyValidationImpl(new HashMap<>())));
    }

    @Override
    public Authenticator newAuthenticator() {
        // Each call builds a new authenticator over this in-memory store, the same way the
        // file-backed store does.
        return new SystemAuthenticator(this);
    }
}
