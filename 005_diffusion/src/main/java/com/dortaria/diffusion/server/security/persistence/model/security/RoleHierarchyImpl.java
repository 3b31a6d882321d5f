package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Contains the relation of roles.
 *
 * This structure holds the hierarchy relationship between roles,
 * a role can include n other roles.
 * Contains also a cache with all the relationships between roles transitive
 * closure.
 *
 */
@Immutable
public final class RoleHierarchyImpl implements RoleHierarchy {

    private final Map<String, Set<String>> relations;
    private final Map<String, Set<String>> included;
    private final Map<String, Set<String>> including;

    /**
     * Create an instance initialised with a map of direct relations.
     *
     * @throws CycleException if the relations contain a cycle
     */
    public RoleHierarchyImpl(Map<String, Set<String>> relations) throws CycleException {

        // Cycle detection runs first, so a cyclic map fails before any field is set.
        Digraph<String> digraph = Digraph.from(relations);

        // Only roles that include something appear in included. Only roles that are included by
        // another appear in including.
        this.included = Collections.unmodifiableMap(digraph.successors());
        this.including = Collections.unmodifiableMap(digraph.predecessors());

        // Keeps the insertion order of the given relations, with each value exposed as an
        // ImmutableSet inside an unmodifiable map.
        Map<String, Set<String>> immutableRelations = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : relations.entrySet()) {
            immutableRelations.put(entry.getKey(), ImmutableSet.from(entry.getValue()));
        }

        this.relations = Collections.unmodifiableMap(immutableRelations);
    }

    /**
     * Create an <code>Empty</code> hierarchy specifically for the
     * new empty security store, avoiding the cost of building a
     * {@link Digraph}.
     */
    RoleHierarchyImpl() {
        // All three maps are empty, which matches what a Digraph built from no relations would
        // produce.
        this.relations = Collections.emptyMap();
        this.included = Collections.emptyMap();
        this.including = Collections.emptyMap();
    }

    @Override
    public Map<String, Set<String>> getRoleRelations() {
        return relations;
    }

    @Override
    public Map<String, Set<String>> getAllIncludedRoles() {
        return included;
    }

    @Override
    public Map<String, Set<String>> getAllIncludingRoles() {
        return including;
    }

    @Override
    public int hashCode() {
        // Equality and hashing use only the direct relations, because both closures are derived
        // from them.
        return relations.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RoleHierarchyImpl other = (RoleHierarchyImpl)obj;
        return relations.equals(other.relations);
    }

    @Override
    public String toString() {
        return "Role Hierarchy [Relations=" + relations + "]";
    }
}
