package com.dortaria.diffusion.io.client;

import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.comms.connection.OutboundSelectors;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

/**
 * The {@link OutboundSelectors} of a client: a pool of started {@link UnifiedSelector}s, as many
 * as the configured number of read selectors, handed out in turn.
 */
@Immutable
public final class OutboundSelectorsImpl implements OutboundSelectors {

    private final UnifiedSelector[] selectors;
    private final AtomicInteger selectorIndex = new AtomicInteger();

    /**
     * Constructor.
     *
     * @param configuration the configuration giving the number of read selectors
     * @param selectorFactory the factory of the selectors
     */
    public OutboundSelectorsImpl(RootConfig configuration, UnifiedSelectorFactory selectorFactory) {

        final int selectorsCount = configuration.getNumberOfReadSelectors();

        selectors = new UnifiedSelector[selectorsCount];

        for (int i = 0; i < selectorsCount; ++i) {

            final String name = "ClientReadSelector " + i;
            final UnifiedSelector unifiedSelector = selectorFactory.createUnifiedSelector(name);
            unifiedSelector.start();

            selectors[i] = unifiedSelector;
        }
    }

    @Override
    public UnifiedSelector nextSelector() {
        // Mask the sign bit so the index stays valid after the counter wraps
        return selectors[(selectorIndex.incrementAndGet() & Integer.MAX_VALUE) % selectors.length];
    }
}
