package com.dortaria.diffusion.client.security.authentication;

import java.util.Map;

/**
 * A source for {@link AuthenticationResult} instances.
 */
@Deprecated
public interface AuthenticationResultSource extends AuthenticationResult {

    /**
     * Add roles to this instance.
     *
     * @param roles additional roles to grant
     *
     * @return the modified (or specialised) instance
     */
    AuthenticationResultSource withRoles(String... roles);

    /**
     * Add a single property to this instance.
     *
     * @param key property key
     * @param value property value
     *
     * @return the modified (or specialised) instance
     */
    AuthenticationResultSource withProperty(String key, String value);

    /**
     * Add property instances to this instance.
     *
     * @param values property values
     *
     * @return the modified (or specialised) instance
     */
    AuthenticationResultSource withProperties(Map<String, String> values);
}
