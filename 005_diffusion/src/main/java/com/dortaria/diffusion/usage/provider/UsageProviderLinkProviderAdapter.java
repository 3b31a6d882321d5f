/*
 * Lets PicoContainer build the UsageProviderLink: the container supplies the session factory and
 * server thread pools to provide, and the adapter adds its stored configuration, builds a new link
 * factory and returns the one link it creates. Because a new factory is built on each call, each
 * call also builds its own cache, grace checker and backoff policy.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;
import org.picocontainer.injectors.ProviderAdapter;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Provides a {@link UsageProviderLink} to PicoContainer.
 *
 */
@Immutable
public final class UsageProviderLinkProviderAdapter extends ProviderAdapter {

    private final UsageProviderLinkConfiguration usageProviderLinkConfiguration;

    /**
     * Constructor.
     *
     * @param usageProviderLinkConfiguration {@link UsageProviderLinkConfiguration}
     */
    public UsageProviderLinkProviderAdapter(
        UsageProviderLinkConfiguration usageProviderLinkConfiguration) {

        // A missing configuration fails here with NullPointerException rather than later inside
        // provide.
        this.usageProviderLinkConfiguration =
            Objects.requireNonNull(usageProviderLinkConfiguration);
    }

    /**
     * Create the {@link UsageProviderLink}.
     *
     * @param sessionFactory {@link ExtendedSessionFactory}.
     * @param serverThreadPools {@link ServerThreadPools}.
     * @return A {@link UsageProviderLink}.
     */
    public UsageProviderLink provide(
            ExtendedSessionFactory sessionFactory,
            ServerThreadPools serverThreadPools) {

        final UsageProviderLinkFactory factory =
                new UsageProviderLinkFactoryImpl(
                        sessionFactory,
                        serverThreadPools,
                        usageProviderLinkConfiguration);

        return factory.create();
    }

}
