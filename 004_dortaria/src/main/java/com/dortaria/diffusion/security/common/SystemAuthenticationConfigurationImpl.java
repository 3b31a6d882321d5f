package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A simple implementation of {@link SystemAuthenticationConfiguration}.
 *
 *
 */
@Immutable
public final class SystemAuthenticationConfigurationImpl
    implements SystemAuthenticationConfiguration {

    private final Collection<SystemPrincipal> principals;

    private final AnonymousConnectionAction anoynmousAction;

    private final Set<String> rolesForAnonymousSessions;

    private final Map<String, SessionPropertyValidation> trustedClientProposedProperties;


    /**
     * Constructor.
     * @param principals the system principals
     * @param anoynmousAction the action for anonymous connections
     * @param roles the roles for anonymous sessions
     */
    public SystemAuthenticationConfigurationImpl(
        Collection<SystemPrincipal> principals,
        AnonymousConnectionAction anoynmousAction,
        Set<String> roles) {
        this(principals, anoynmousAction, roles, Collections.<String, SessionPropertyValidation>emptyMap());
    }

    /**
     * Constructor.
     * @param principals the system principals
     * @param anoynmousAction the action for anonymous connections
     * @param roles the roles for anonymous sessions
     * @param trustedClientProposedProperties the validations of the session properties that
     *        clients may propose, by property name
     */
    public SystemAuthenticationConfigurationImpl(
        Collection<SystemPrincipal> principals,
        AnonymousConnectionAction anoynmousAction,
        Set<String> roles,
        Map<String, SessionPropertyValidation> trustedClientProposedProperties) {
        // All four arguments are stored as given. None may be null, because hashCode and equals
        // dereference every field. The deserialiser passes a List of principals, so principal
        // order counts in equals.
        this.principals = principals;
        this.anoynmousAction = anoynmousAction;
        rolesForAnonymousSessions = roles;
        this.trustedClientProposedProperties = trustedClientProposedProperties;
    }

    @Override
    public Collection<SystemPrincipal> getPrincipals() {
        return principals;
    }

    @Override
    public AnonymousConnectionAction getAnonymousAction() {
        return anoynmousAction;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    @Override
    public Map<String, SessionPropertyValidation> getTrustedClientProposedProperties() {
        return trustedClientProposedProperties;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        // Starting from zero, each step adds 32 times the running result plus the next field's
        // hash, and int overflow wraps silently.
        result += prime * result + principals.hashCode();
        result += prime * result + anoynmousAction.hashCode();
        result += prime * result + rolesForAnonymousSessions.hashCode();
        result += prime * result + trustedClientProposedProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final SystemAuthenticationConfigurationImpl other =
                    (SystemAuthenticationConfigurationImpl) o;

            // Because the action is compared first, configurations with different actions are
            // rejected without walking either collection.
            return anoynmousAction.equals(other.anoynmousAction) &&
                    principals.equals(other.principals) &&
                    rolesForAnonymousSessions.equals(
                        other.rolesForAnonymousSessions) &&
                    trustedClientProposedProperties.equals(other.trustedClientProposedProperties);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, anonymous connection action=%s, %s]",
            getClass().getSimpleName(),
            principals,
            anoynmousAction,
            rolesForAnonymousSessions);
    }

}
