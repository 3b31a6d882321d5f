package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.TopicPermission;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.util.Objects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A role for DiffusionServer's security model, mapped to a named set of
 * permissions.
 *
 *
 */
@Immutable
public final class RoleImpl implements SecurityControl.Role {

    /*
     * The role name
     */
    private final String theName;

    /*
     * The global permissions
     */
    private final Set<GlobalPermission> theGlobalPermissions;

    /*
     * The default topic permissions
     */
    private final Set<TopicPermission> theDefaultTopicPermissions;

    /*
     * The custom topic permissions
     */
    private final Map<String, Set<TopicPermission>> theTopicPermissions;

    /*
     * The included roles
     */
    private final Set<String> theIncludedRoles;

    /**
     * Constructor.
     * @param name the role name
     * @param globalPermissions the global permissions
     * @param defaultTopicPermissions the default topic permissions
     * @param topicPermissions the custom topic permissions
     * @param includedRoles the included roles
     */
    @SuppressWarnings("unchecked")
    public RoleImpl(
        String name,
        Set<GlobalPermission> globalPermissions,
        Set<TopicPermission> defaultTopicPermissions,
        Map<String, Set<TopicPermission>> topicPermissions,
        Collection<String> includedRoles) {
        // The name is required. topicPermissions must also be non-null, because its size is read
        // below.
        theName = Objects.requireNonNull(name);
        theGlobalPermissions = ImmutableSet.from(globalPermissions);
        theDefaultTopicPermissions = ImmutableSet.from(defaultTopicPermissions);

        // A new map is built so that later changes to the caller's map do not reach this role.
        // Each value set is passed through ImmutableSet.from.
        final Map<String, Set<TopicPermission>> tempMap =
            new HashMap<>(topicPermissions.size());
        for (final Map.Entry<String, Set<TopicPermission>> entry
            : topicPermissions.entrySet()) {
            // The unchecked suppression on the constructor covers this cast.
            tempMap.put(
                entry.getKey(),
                (Set<TopicPermission>) ImmutableSet.from(entry.getValue()));
        }
        // Wrapping the private map lets getTopicPermissions return the field directly without
        // callers being able to change it through the result.
        theTopicPermissions = Collections.unmodifiableMap(tempMap);
        theIncludedRoles = ImmutableSet.from(includedRoles);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public Set<GlobalPermission> getGlobalPermissions() {
        return theGlobalPermissions;
    }

    @Override
    public Set<TopicPermission> getDefaultTopicPermissions() {
        return theDefaultTopicPermissions;
    }

    @Override
    public Map<String, Set<TopicPermission>> getTopicPermissions() {
        return theTopicPermissions;
    }

    @Override
    public Set<String> getIncludedRoles() {
        return theIncludedRoles;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            theName,
            theGlobalPermissions,
            theDefaultTopicPermissions,
            theTopicPermissions,
            theIncludedRoles);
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
        RoleImpl other = (RoleImpl) obj;
        // Two roles are equal only when the name and all four collections match. A role with the
        // same name but one changed permission is a different role.
        return
            theName.equals(other.theName) &&
            theGlobalPermissions.equals(other.theGlobalPermissions) &&
            theDefaultTopicPermissions.equals(other.theDefaultTopicPermissions) &&
            theTopicPermissions.equals(other.theTopicPermissions) &&
            theIncludedRoles.equals(other.theIncludedRoles);
    }

    @Override
    public String toString() {
        return
            new StringBuilder("Name=")
            .append(theName)
            .append(", Global Permissions=")
            .append(theGlobalPermissions)
            .append(", Default Topic Permissions=")
            .append(theDefaultTopicPermissions)
            .append(", Topic Permissions=")
            .append(theTopicPermissions)
            .append(", Included Roles=")
            .append(theIncludedRoles)
            .toString();
    }
}
