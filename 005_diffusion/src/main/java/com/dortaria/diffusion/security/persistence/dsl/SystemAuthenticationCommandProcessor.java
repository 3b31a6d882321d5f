/*
 * Declares the callbacks for system-authentication commands. Each takes the values of one command
 * and returns a CommandResult whose error message, when present, says why the command failed.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import java.util.Set;

/**
 * Command processor for system-authentication level directives.
 *
 */
public interface SystemAuthenticationCommandProcessor extends CommandProcessor {

    CommandResult addPrincipal(String principal, String password, Set<String> roles, String tags);

    /**
     * Takes an already encoded credential in place of the plain password that addPrincipal takes.
     */
    CommandResult addPrincipalEncrypted(String principal, String encode, Set<String> roles, String tag);

    CommandResult setPassword(String principal, String password);

    CommandResult verifyPassword(String principal, String password);

    CommandResult assignRoles(String principal, Set<String> roles);

    CommandResult removePrincipal(String principal);

    /**
     * Allow, deny and abstain are the three choices for anonymous connections; only allow carries
     * roles.
     */
    CommandResult allowAnonymousConnections(Set<String> roles);

    CommandResult denyAnonymousConnections();

    CommandResult abstainAnonymousConnections();

    /**
     * A client-proposed property is either trusted for a set of values, trusted when it matches a
     * regular expression, or ignored.
     */
    CommandResult trustClientProposedPropertyIn(String propertyName, Set<String> values);

    CommandResult trustClientProposedPropertyMatches(String propertyName, String regex);

    CommandResult ignoreClientProposedProperty(String propertyName);

}
