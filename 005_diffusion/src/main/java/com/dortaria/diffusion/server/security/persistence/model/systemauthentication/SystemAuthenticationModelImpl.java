/*
 * Holds a fixed snapshot of system authentication settings: the principals keyed by name, what to
 * do with anonymous connections, the roles for anonymous sessions and the rules for trusting
 * client-proposed session properties. The constructor copies each input into an unmodifiable
 * collection, so later changes to the caller's map or set do not reach the model. serialise
 * replays the settings as commands through a SystemAuthenticationDSLWriter in a fixed order: the
 * anonymous connection rule, then each principal, then the property validators. equals and
 * hashCode compare all four settings.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationDSLWriter;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A system authentication model.
 *
 */
@Immutable
public final class SystemAuthenticationModelImpl implements SystemAuthenticationModel {

    /**
     * Copied into a LinkedHashMap, so the order in which serialise writes principals follows the
     * iteration order of the map passed to the constructor.
     */
    private final Map<String, Principal> thePrincipals;
    private final SystemAuthenticationControl.AnonymousConnectionAction theAnonymousAction;
    private final Set<String> theAnonymousRoles;
    private final PropertyValidationImpl thePropertyValidation;

    /**
     * Creates a new immutable system authentication model.
     *
     * @param principals the principals, must not be null.
     * @param anonymousAction the anonymous action, must not be null.
     * @param anonymousRoles the anonymous session roles, must
     * not be null, contains only non-null elements, and must not contain
     * duplicates.
     * @param propertyValidation the property validation, must not be null.
     */
    public SystemAuthenticationModelImpl(
        Map<String, Principal> principals,
        SystemAuthenticationControl.AnonymousConnectionAction anonymousAction,
        Set<String> anonymousRoles,
        PropertyValidationImpl propertyValidation)
        throws NullPointerException {

        this.thePrincipals = Collections.unmodifiableMap(
            new LinkedHashMap<>(Objects.requireNonNull(principals)));
        this.theAnonymousAction = Objects.requireNonNull(anonymousAction);
        this.theAnonymousRoles = ImmutableSet.from(
            Objects.requireNonNull(anonymousRoles));
        // The validators are copied into a HashMap and wrapped in a new PropertyValidationImpl, so
        // the model does not share the caller's instance. A null propertyValidation fails here
        // with a NullPointerException from the getValidators call, matching the explicit null
        // checks on the other arguments.
        this.thePropertyValidation =
            new PropertyValidationImpl(
                Collections.unmodifiableMap(
                    new HashMap<>(propertyValidation.getValidators())));
    }

    @Override
    public void serialise(CommandWriter writer) {
        final SystemAuthenticationDSLWriter sysAuthWriter =
            new SystemAuthenticationDSLWriter(writer);
        // Only ALLOW carries roles, and an empty role set selects the role-less form of the
        // command. Any constant not listed falls to default and writes no anonymous connection
        // command at all.
        switch (theAnonymousAction) {
            case ABSTAIN:
                sysAuthWriter.abstainAnonymousConnections();
                break;
            case ALLOW:
                if (theAnonymousRoles.isEmpty()) {
                    sysAuthWriter.allowAnonymousConnections();
                } else {
                    sysAuthWriter.allowAnonymousConnections(
                        theAnonymousRoles);
                }
                break;
            case DENY:
                sysAuthWriter.denyAnonymousConnections();
                break;
            default:
                break;
        }
        for (Principal p : thePrincipals.values()) {
            writePrincipal(sysAuthWriter, p);
        }
        writePropertyValidation(sysAuthWriter);
    }

    /**
     * Writes a principal to the {@link SystemAuthenticationDSLWriter}.
     *
     * @param writer the {@link SystemAuthenticationDSLWriter}.
     * @param p the {@link Principal} to write.
     */
    public static void writePrincipal(
        SystemAuthenticationDSLWriter writer,
        Principal p) {
        // Picks one of four command forms from two facts: whether the principal has roles and
        // whether a locking principal is present. For example, a principal with roles {"ADMIN"}
        // and no locking principal takes the second branch and is written with its name, its hash
        // string and the roles. The password goes out only in its hashed string form.
        final Set<String> roles = p.getRoles();
        final boolean isLocked = p.getLockingPrincipal().isPresent();
        if (roles.isEmpty() && !isLocked) {
            writer.addPrincipalEncrypted(
                p.getName(),
                p.getPasswordHash().asString());
        } else if (!roles.isEmpty() && !isLocked) {
            writer.addPrincipalEncrypted(
                p.getName(),
                p.getPasswordHash().asString(),
                roles);
        } else if (roles.isEmpty() && isLocked) {
            writer.addPrincipalEncrypted(
                p.getName(),
                p.getPasswordHash().asString(),
                p.getLockingPrincipal().get());
        } else {
            writer.addPrincipalEncrypted(
                p.getName(),
                p.getPasswordHash().asString(),
                roles,
                p.getLockingPrincipal().get());
        }
    }

    private void writePropertyValidation(
        SystemAuthenticationDSLWriter sysAuthWriter) {
        // The validators sit in a HashMap, so the order they are written in is unspecified. A
        // SetValidatorImpl becomes a trust-in-set command. Every other validator is treated as a
        // RegexValidatorImpl and written as a trust-matches command.
        final Map<String, PropertyValidation.Validator> validators =
            thePropertyValidation.getValidators();
        validators.forEach((key, value) -> {
            if (value instanceof PropertyValidationImpl.SetValidatorImpl) {
                sysAuthWriter.trustClientProposedPropertyIn(
                    key,
                    ((PropertyValidationImpl.SetValidatorImpl) value).getSet());
            } else {
                sysAuthWriter.trustClientProposedPropertyMatches(
                    key,
                    ((PropertyValidationImpl.RegexValidatorImpl) value).getRegex());
            }
        });
    }

    @Override
    public Model.ModelType getType() {
        return Model.ModelType.SYSTEM_AUTHENTICATION;
    }

    @Override
    public Principal getPrincipal(String name) {
        // Returns null when no principal has the given name.
        return thePrincipals.get(name);
    }

    @Override
    public Map<String, Principal> getPrincipals() {
        // The map is unmodifiable, so callers cannot change the model through it.
        return thePrincipals;
    }

    @Override
    public SystemAuthenticationControl.AnonymousConnectionAction getAnonymousAction() {
        return theAnonymousAction;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return theAnonymousRoles;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            theAnonymousAction,
            thePrincipals,
            theAnonymousRoles,
            thePropertyValidation);
    }

    @Override
    public PropertyValidation getPropertyValidation() {
        return thePropertyValidation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so this exact class match accepts the same objects an instanceof
        // check would.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SystemAuthenticationModelImpl other =
            (SystemAuthenticationModelImpl) obj;
        return theAnonymousAction.equals(other.theAnonymousAction) &&
            thePrincipals.equals(other.thePrincipals) &&
            theAnonymousRoles.equals(other.theAnonymousRoles) &&
            thePropertyValidation.equals(other.thePropertyValidation);
    }

    @Override
    public String toString() {
        return "System Authentication Model [" +
            "Principals=" + thePrincipals +
            ", " + "Anonymous Action=" + theAnonymousAction +
            ", " + "Anonymous Roles=" + theAnonymousRoles +
            ", " + "Property Validation=" + thePropertyValidation +
            "]";
    }
}
