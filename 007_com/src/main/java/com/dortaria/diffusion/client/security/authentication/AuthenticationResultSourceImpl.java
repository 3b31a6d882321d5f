/*
 * Builds authentication results by copy-on-write. Each with method reads the current roles and
 * properties through the superclass getters, merges in the new entries, and passes the merged
 * collections to the private constructor, so the receiver is never changed. The public constructor
 * starts from an empty role set and an empty property map.
 */
package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.authentication.types.AuthenticationResultImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link AuthenticationResultSource}.
 *
 * @see AuthenticationResultSource
 */
@Immutable
public final class AuthenticationResultSourceImpl extends AuthenticationResultImpl implements AuthenticationResultSource {

    /**
     * Constructor.
     */
    public AuthenticationResultSourceImpl() {
        this(ImmutableSet.empty(), Collections.emptyMap());
    }

    private AuthenticationResultSourceImpl(Set<String> roles, Map<String, String> properties) {
        super(roles, properties);
    }

    @Override
    public AuthenticationResultSource withRoles(String... more) {
        Set<String> existingRoles = getAdditionalRoles();
        // The set is sized for the worst case of no overlap, and duplicates collapse: existing {a}
        // plus ("a", "b") gives {a, b}.
        Set<String> combinedRoles = new HashSet<>(existingRoles.size() + more.length);
        combinedRoles.addAll(existingRoles);
        for (String r : more) {
            combinedRoles.add(r);
        }
        return new AuthenticationResultSourceImpl(combinedRoles, getAdditionalProperties());
    }

    @Override
    public AuthenticationResultSource withProperty(String key, String value) {
        Map<String, String> combinedProperties = new HashMap<>(getAdditionalProperties());
        // A null key or value throws NullPointerException, naming which one, before a new instance
        // is created; an existing key is overwritten.
        combinedProperties.put(Objects.requireNonNull(key, "property key"), Objects.requireNonNull(value, "property value"));
        return new AuthenticationResultSourceImpl(getAdditionalRoles(), combinedProperties);
    }

    @Override
    public AuthenticationResultSource withProperties(Map<String, String> properties) {
        Map<String, String> combinedProperties = new HashMap<>(getAdditionalProperties());
        // A null entry throws partway through the loop, but only the local copy has been filled,
        // so the receiver is unaffected.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            combinedProperties.put(Objects.requireNonNull(entry.getKey(), "property key"), Objects.requireNonNull(entry.getValue(), "property value"));
        }
        return new AuthenticationResultSourceImpl(getAdditionalRoles(), combinedProperties);
    }
}
