package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;

import net.jcip.annotations.ThreadSafe;

/**
 * 
 * A class used to restart a components Jms publishers and consumers when the jms provider comes back online
 * This reset is required if the jms provider goes offline
 * 
 */
@ThreadSafe
public final class AdapterServiceResetter {
    private final DiffusionPublisherRegister diffusionPublisherRegister;
    private final DiffusionSubscriberRegister diffusionSubscriberRegister;

    public AdapterServiceResetter (
            DiffusionPublisherRegister diffusionPublisherRegister,
            DiffusionSubscriberRegister diffusionSubscriberRegister) {
        this.diffusionPublisherRegister = diffusionPublisherRegister;
        this.diffusionSubscriberRegister = diffusionSubscriberRegister;
    }

    /**
     * The names cross: the publisher register restarts JMS subscribers and the subscriber register
     * restarts JMS publishers. Both are limited to the named provider, with subscribers restarted
     * first.
     */
    public void reset(String jmsProviderName) {
        diffusionPublisherRegister.restartJmsSubscribers(jmsProviderName);
        diffusionSubscriberRegister.restartJmsPublishers(jmsProviderName);
    }
}
