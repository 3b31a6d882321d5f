/*
 * Checks a JMX client's username and password against the AuthenticationManager and turns a
 * successful result into a read-only Subject. The manager answers through a callback, so
 * authenticate blocks the connecting thread until allow or deny fires. The Subject carries a
 * JMXPrincipal named from the "$Principal" result and, as public credentials, the role set parsed
 * from "$Roles", which AccessControlledMBeanServerFactory later reads back as roles.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A simple authentication class that evaluates a user and password against the
 * {@link AuthenticationManager}.
 */
@Immutable
final class DiffusionJMXAuthenticator implements JMXAuthenticator {

    private static final Logger LOG = I18nLogger.getLogger(DiffusionJMXAuthenticator.class);

    private final AuthenticationManager authentication;

    DiffusionJMXAuthenticator(AuthenticationManager authentication) {
        this.authentication = authentication;
    }

    @Override
    public Subject authenticate(Object credentials) {

        // Credentials must be exactly a {username, password} String array; any other shape is
        // rejected before authentication is attempted.
        if (!(credentials instanceof String[])) {
            throw new SecurityException();
        }

        final String[] stringCredentials = (String[]) credentials;
        if (stringCredentials.length != 2) {
            throw new SecurityException();
        }

        final String username = stringCredentials[0];
        final String password = stringCredentials[1];

        final CallbackFuture callback = new CallbackFuture();
        authentication.authenticate(
            username,
            CredentialsImpl.createPasswordCredentials(password),
            Collections.<String, String> emptyMap(),
            Collections.<String, String> emptyMap(),
            callback);

        // Blocks until the manager answers; a denial surfaces here as SecurityException.
        final Map<String, String> result = callback.get();
        // The first argument makes the Subject read-only, so its principals and credentials cannot
        // be changed later.
        return new Subject(
            true,
            Collections.<Principal> singleton(new JMXPrincipal(result.get("$Principal"))),
            PropertyUtils.stringToSet(result.get("$Roles")),
            Collections.emptySet());
    }

    private static final class CallbackFuture implements AuthenticationManager.Callback {

        /**
         * A count of one means the first answer, allow or deny, releases the waiting thread.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private Map<String, String> result;

        @Override
        public void allow(Map<String, String> r) {
            // Written before countDown, so the thread leaving await sees the value.
            result = r;
            latch.countDown();
        }

        @Override
        public void deny() {
            latch.countDown();
        }

        Map<String, String> get() {
            try {
                latch.await();
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
            // Null means deny was called, because only allow sets the result.
            if (result == null) {
                LOG.info("MANAGEMENT_JMX_AUTHENTICATOR_BAD_CREDENTIALS");
                throw new SecurityException("JMX Credentials invalid");
            }
            return result;
        }
    }
}
