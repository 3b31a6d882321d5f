package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.DeltaMessage;

import net.jcip.annotations.Immutable;

/**
 * A factory for {@link TopicMessage} instances.
 */
@Immutable
public final class V4MessageFactory {
    private final int defaultDeltaMessageCapacity;

    /**
     * Constructor.
     *
     * @param rootConfig the {@link RootConfig}
     */
    public V4MessageFactory(RootConfig rootConfig) {
        // Read once, so a later change to the configuration does not affect this factory.
        defaultDeltaMessageCapacity = rootConfig.getDefaultDeltaMessageCapacity();
    }

    /**
     * Create a {@link TopicMessage} instance.
     *
     * @return a new {@link TopicMessage}
     */
    public TopicMessage create() {
        try {
            return new DeltaMessage("@", defaultDeltaMessageCapacity);
        } catch (MessageException e) {
            // A MessageException is not expected with these fixed arguments, so it surfaces as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
