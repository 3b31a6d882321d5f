package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.authentication.types.AuthenticationResultImpl;
import com.dortaria.diffusion.util.Objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * See {@link AuthenticationResultSource}.
 * <B>THREAD SAFETY</B> Immutable. See the {@link Immutable} annotation for more details.
 *
 */
@Immutable
public final class AuthenticationResultSourceImpl extends AuthenticationResultImpl implements AuthenticationResultSource {

    /**
     * Create empty result. No roles, properties set to empty.
     */
    public AuthenticationResultSourceImpl() {
        // Starts with no roles and no properties. Each with* call then builds on this.
        this(ImmutableSet.<String>empty(), Collections.<String, String>emptyMap());
    }

    /**
     * Create an AuthenticationResult.
     *
     * @param roles      additional roles to be assigned to the authenticated
     *                   session
     * @param properties set of properties
     */
    private AuthenticationResultSourceImpl(Set<String> roles, Map<String, String> properties) {
        super(roles, properties);
    }

    @Override
    public AuthenticationResultSource withRoles(String... more) {
        // Create a set and populate with unique values
        Set<String> existingRoles = getAdditionalRoles();
        // Returns a new instance and leaves this one unchanged. Duplicates collapse: existing {a}
        // plus (a, b) gives {a, b}.
        Set<String> combinedRoles = new HashSet<String>(existingRoles.size() + more.length);
        combinedRoles.addAll(existingRoles);
        for (String r: more) {
            combinedRoles.add(r);  // add() returns false if already added, discard that information.
        }
        // Create a new instance with roles.
        return new AuthenticationResultSourceImpl(combinedRoles, getAdditionalProperties());
    }

    @Override
    public AuthenticationResultSource withProperty(String key, String value) {
        // Copy current properties, replacing any existing value for the key
        Map<String, String> combinedProperties = new HashMap<String, String>(getAdditionalProperties());
        // A null key or value throws before anything is stored. The copy means this instance is
        // never altered.
        combinedProperties.put(Objects.requireNonNull(key, "property key"), Objects.requireNonNull(value, "property value"));
        // Create a new instance with the property added
        return new AuthenticationResultSourceImpl(getAdditionalRoles(), combinedProperties );
    }

    @Override
    public AuthenticationResultSource withProperties(Map<String, String> properties) {
        // Copy current properties, replacing any existing values for the keys
        Map<String, String> combinedProperties = new HashMap<String, String>(getAdditionalProperties());
        for (Map.Entry<String, String> entry: properties.entrySet()) {
            // If an entry has a null key or value, the throw discards the partly built copy, and
            // this instance keeps its properties.
            combinedProperties.put(Objects.requireNonNull(entry.getKey(), "property key"), Objects.requireNonNull(entry.getValue(), "property value"));
        }
        // Create a new instance with the properties added
        return new AuthenticationResultSourceImpl(getAdditionalRoles(), combinedProperties );
    }


}
