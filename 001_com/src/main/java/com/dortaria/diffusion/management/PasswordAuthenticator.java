package com.dortaria.diffusion.management;

import com.dortaria.diffusion.properties.ManagementProperties;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Authenticates JMX connections against the users and passwords of the
 * management properties ({@code user.<id>.password}). An authenticated
 * connection acts as a subject with a {@link JMXPrincipal} of the user id,
 * whose access level {@link DiffusionMBeanServerAccessController} checks.
 */
final class PasswordAuthenticator implements JMXAuthenticator {

    @Override
    public Subject authenticate(Object credentials) {
        if (!(credentials instanceof String[])) {
            throw new SecurityException("Credentials must be a user id and a password");
        }
        final String[] userAndPassword = (String[]) credentials;
        if (userAndPassword.length != 2 || userAndPassword[0] == null || userAndPassword[1] == null) {
            throw new SecurityException("Credentials must be a user id and a password");
        }

        final String expected = ManagementProperties.getPassword(userAndPassword[0]);
        if (expected == null || !expected.equals(userAndPassword[1])) {
            throw new SecurityException("Invalid user id or password");
        }

        return new Subject(
            true,
            Collections.singleton(new JMXPrincipal(userAndPassword[0])),
            Collections.emptySet(),
            Collections.emptySet());
    }
}
