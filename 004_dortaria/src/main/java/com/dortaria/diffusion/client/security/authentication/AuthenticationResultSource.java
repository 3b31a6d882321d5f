package com.dortaria.diffusion.client.security.authentication;

import java.util.Map;

/**
 * Used to specify the result of a successful authentication.
 * <P>See {@link #withRoles(String...)}, {@link #withProperty(String, String)}
 * and {@link #withProperties(java.util.Map)} for methods for building instances of
 * this interface.
 */
public interface AuthenticationResultSource extends AuthenticationResult {

    /**
     * Add roles to this result. The default is no roles.
     * @param roles the roles to add.
     * @return the new result source
     */
    AuthenticationResultSource withRoles(String... roles);

    /**
     * Add a session property to this result.
     *
     * @param key the name of the property to set
     * @param value  the intended value of the property
     * @return the new result source
     */
    AuthenticationResultSource withProperty(String key, String value);

    /**
     * Add multiple session properties to this result.
     * @param properties properties to set, replacing any values already set
     * for the same keys
     * @return the new result source
     */
    AuthenticationResultSource withProperties(Map<String, String> properties);

}
