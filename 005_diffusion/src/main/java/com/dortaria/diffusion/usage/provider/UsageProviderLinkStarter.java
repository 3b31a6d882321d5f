/*
 * Ties the link to the PicoContainer lifecycle: container start calls the link's start, while stop
 * does nothing, so closing the link and sending its final snapshot are left to whoever calls
 * close.
 */
package com.dortaria.diffusion.usage.provider;

import org.picocontainer.Startable;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Starts the {@link UsageProviderLink}.
 *
 */
@Immutable
public final class UsageProviderLinkStarter implements Startable {

    private final UsageProviderLink usageProviderLink;

    /**
     * Constructor.
     *
     * @param usageProviderLink {@link UsageProviderLink}
     */
    public UsageProviderLinkStarter(UsageProviderLink usageProviderLink) {
        this.usageProviderLink = Objects.requireNonNull(usageProviderLink);
    }

    @Override
    public void start() {
        usageProviderLink.start();
    }

    @Override
    public void stop() {
        // not needed
    }
}
