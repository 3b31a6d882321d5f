package com.dortaria.adapters.common.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dortaria.adapters.common.config.DiffusionConfig;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.SessionFactory;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The adapter's session to the server: a server that refuses the configured principal and password leaves the
 * adapter unconnected, as an unreachable server does, and fails none of its callers.
 */
class DiffusionSessionProviderTest {

    @Test
    void aRefusedPrincipalLeavesTheProviderUnconnected() {
        final DiffusionConfig config = new DiffusionConfig();
        config.setUrl("ws://localhost:8080");
        config.setPrincipal("admin");
        config.setPassword("wrong");
        final DiffusionSessionProvider provider = new DiffusionSessionProvider(config, refusingFactory(), null);

        provider.start((session, oldState, newState) -> { });

        assertFalse(provider.checkIfConnected());
    }

    /**
     * A session factory whose settings give itself and whose open is refused as the server refuses a principal.
     */
    private static SessionFactory refusingFactory() {
        return (SessionFactory) Proxy.newProxyInstance(SessionFactory.class.getClassLoader(),
            new Class<?>[] {SessionFactory.class}, (proxy, method, args) -> {
                if (method.getName().equals("open")) {
                    throw new AuthenticationException("Authentication failed");
                }
                return method.getReturnType().isInstance(proxy) ? proxy : null;
            });
    }
}
