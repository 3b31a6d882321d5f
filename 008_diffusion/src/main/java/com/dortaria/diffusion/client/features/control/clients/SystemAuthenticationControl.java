package com.dortaria.diffusion.client.features.control.clients;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A feature supporting the update of the system authentication store.
 *
 */
public interface SystemAuthenticationControl extends SecurityStoreFeature {
    /**
     * Gets the current system authentication configuration of the server.
     *
     * @return a {@link CompletableFuture} containing the system authentication configuration
     */
    CompletableFuture<SystemAuthenticationConfiguration> getSystemAuthentication();

    /**
     * @return builder for a script to update the security store
     */
    ScriptBuilder scriptBuilder();

    /**
     * An enumeration of actions to be taken for anonymous connections.
     *
     */
    enum AnonymousConnectionAction {
        /**
         * Allows the anonymous connection.
         */
        ALLOW,
        /**
         * Denies the anonymous connection.
         */
        DENY,
        /**
         * Abstains from deciding on the anonymous connection.
         */
        ABSTAIN
    }

    /**
     * A structure to represent a system user.
     */
    interface SystemPrincipal {
        /**
         * @return id of the principal
         */
        String getName();

        /**
         * Gets the roles assigned to this principal.
         *
         * @return this principal's assigned roles
         */
        Set<String> getAssignedRoles();

        /**
         * @return the locking principal (or empty if none)
         */
        Optional<String> getLockingPrincipal();
    }

    /**
     * Structure to represent validation of proposed values from connecting clients.
     */
    interface SessionPropertyValidation {
        /**
         * Structure to represent validation by values.
         */
        public interface ValuesSessionPropertyValidation extends SessionPropertyValidation {
            /**
             * @return the acceptable values
             */
            Set<String> getValues();
        }

        /**
         * Structure to represent validation by regular expression.
         */
        public interface MatchesSessionPropertyValidation extends SessionPropertyValidation {
            /**
             * @return the regular expression
             */
            String getRegex();
        }
    }

    /**
     * A data interface representing system user configuration.
     */
    interface SystemAuthenticationConfiguration {
        /**
         * Gets the principals in the system authentication store.
         *
         * @return the principals
         */
        Collection<SystemPrincipal> getPrincipals();

        /**
         * Gets the action to be taken for anonymous connections.
         *
         * @return action taken for anonymous connections
         */
        AnonymousConnectionAction getAnonymousAction();

        /**
         * Gets the set of roles assigned to anonymous connections.
         *
         * @return roles assigned to anonymous connections
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * Gets the trusted client proposed properties and their validation.
         *
         * @return trusted client proposed properties, keyed by name
         */
        Map<String, SessionPropertyValidation> getTrustedClientProposedProperties();
    }

    /**
     * Builder of a script to manipulate the system authentication store.
     */
    interface ScriptBuilder {
        /**
         * Adds an entry for a given principal.
         *
         * @param principal the id of the principal
         * @param password the password for the principal
         * @param assignedRoles the set of roles to be assigned to the principal
         * @return updated builder
         */
        ScriptBuilder addPrincipal(String principal, String password, Set<String> assignedRoles);

        /**
         * Adds an entry for a given principal, locked by another principal.
         *
         * @param principal the id of the principal
         * @param password the password for the principal
         * @param assignedRoles the set of roles to be assigned to the principal
         * @param callerPrincipalId the id of the locking principal
         * @return updated builder
         */
        ScriptBuilder addPrincipal(String principal, String password, Set<String> assignedRoles,
            String callerPrincipalId);

        /**
         * Sets the password for a principal.
         *
         * @param principal the id of the principal
         * @param password the password to be set
         * @return updated builder
         */
        ScriptBuilder setPassword(String principal, String password);

        /**
         * Verifies the password for a principal.
         *
         * @param principal the id of the principal
         * @param password the password to be verified
         * @return updated builder
         */
        ScriptBuilder verifyPassword(String principal, String password);

        /**
         * Assigns roles to a principal.
         *
         * @param principal the id of the principal
         * @param assignedRoles the set of roles to be assigned to the principal
         * @return updated builder
         */
        ScriptBuilder assignRoles(String principal, Set<String> assignedRoles);

        /**
         * Removes an entry for a given principal.
         *
         * @param principal the id of the principal
         * @return updated builder
         */
        ScriptBuilder removePrincipal(String principal);

        /**
         * Allows anonymous connections with the given assigned roles.
         *
         * @param assignedRoles the set of roles to be assigned to anonymous sessions
         * @return updated builder
         */
        ScriptBuilder allowAnonymousConnections(Set<String> assignedRoles);

        /**
         * Denies anonymous connections.
         *
         * @return updated builder
         */
        ScriptBuilder denyAnonymousConnections();

        /**
         * Abstains from deciding on anonymous connections.
         *
         * @return updated builder
         */
        ScriptBuilder abstainAnonymousConnections();

        /**
         * Trusts a client proposed property if its value is one of the given values.
         *
         * @param property the id of the property
         * @param values the set of values to validate
         * @return updated builder
         */
        ScriptBuilder trustClientProposedPropertyIn(String property, Set<String> values);

        /**
         * Trusts a client proposed property if its value matches the given regular expression.
         *
         * @param property the id of the property
         * @param regex the regex to validate
         * @return updated builder
         */
        ScriptBuilder trustClientProposedPropertyMatches(String property, String regex);

        /**
         * Removes the trust for a client proposed property.
         *
         * @param property the id of the property
         * @return updated builder
         */
        ScriptBuilder ignoreClientProposedProperty(String property);

        /**
         * Appends to this script, the parameter script.
         *
         * @param further script
         * @return updated builder
         */
        ScriptBuilder append(ScriptBuilder further);

        /**
         * @return textual representation of script
         */
        String script();
    }
}
