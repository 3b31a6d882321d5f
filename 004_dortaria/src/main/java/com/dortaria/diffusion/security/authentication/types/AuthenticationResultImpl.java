package com.dortaria.diffusion.security.authentication.types;

import com.dortaria.diffusion.client.security.authentication.AuthenticationResult;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.util.Objects;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of an authentication result.
 *
 */
@Immutable
public class AuthenticationResultImpl implements AuthenticationResult {
    /**
     * An empty {@linkplain AuthenticationResult authentication result} with an
     * empty set of roles and an empty map of properties.
     */
    public static final AuthenticationResult EMPTY =
            new AuthenticationResultImpl(
                ImmutableSet.<String>empty(),
                    Collections.<String, String>emptyMap());

    /** Roles allocated as a result of an authentication challenge */
    private final Set<String> roles;

    /** Properties allocated as a result of an authentication challenge */
    private final Map<String, String> properties;

    /**
     * Constructor.
     */
    public AuthenticationResultImpl(
            Set<String> roles,
            Map<String, String> properties) {
        // The given set and map are stored as they are. This object stays unchanged only while
        // callers leave them unchanged. Null arguments are accepted here but make equals throw
        // NullPointerException.
        this.roles = roles;
        this.properties = properties;
    }

    /**
     * @see com.dortaria.diffusion.client.security.authentication.AuthenticationResult#getAdditionalRoles()
     */
    @Override
    public final Set<String> getAdditionalRoles() {
        return roles;
    }

    /**
     * @see com.dortaria.diffusion.client.security.authentication.AuthenticationResult#getAdditionalProperties()
     */
    @Override
    public Map<String, String> getAdditionalProperties() {
        return properties;
    }

    @Override
    public int hashCode() {
        return Objects.hash(roles, properties);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class, which keeps equals symmetric.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final AuthenticationResultImpl other =
                    (AuthenticationResultImpl) o;
            return roles.equals(other.roles) &&
                    properties.equals(other.properties);
        }
    }

    @Override
    public String toString() {
        // The simple class name is followed directly by the roles, with no separator, then a space
        // and the properties.
        return getClass().getSimpleName() + roles + ' ' + properties;
    }
}
