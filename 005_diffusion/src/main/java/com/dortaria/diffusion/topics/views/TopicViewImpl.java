/*
 * Holds a topic view's name, specification and roles as an immutable value, with equality, hashing
 * and text built from all three fields.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicView}.
 *
 */
@Immutable
public final class TopicViewImpl implements TopicView {

    private final String name;
    private final String specification;
    private final Set<String> roles;

    /**
     * Constructor.
     *
     * @param name the name of the view
     * @param specification the specification of the view
     * @param roles the roles used when evaluating the view
     */
    public TopicViewImpl(String name, String specification, Set<String> roles) {
        this.name = name;
        this.specification = specification;
        // The roles are copied into a new HashSet and wrapped unmodifiable, so later changes to
        // the caller's set cannot change this view or its hash code; a null roles set fails here
        // in the HashSet constructor.
        this.roles = Collections.unmodifiableSet(new HashSet<>(roles));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TopicViewImpl that = (TopicViewImpl) o;
        // Roles compare as sets, so their order does not matter. Because getClass is compared,
        // only another TopicViewImpl can be equal.
        return name.equals(that.name)
            && specification.equals(that.specification)
            && roles.equals(that.roles);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with the usual multiplier 31 over the same fields that equals
        // uses, so equal views hash alike.
        return (name.hashCode() * 31 + specification.hashCode()) * 31 + roles.hashCode();
    }

    @Override
    public String toString() {
        return "TopicView[" + name + ", " + specification + ", " + roles + ']';
    }
}
