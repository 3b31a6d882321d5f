package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.publisher.BasePublisher;

/**
 * A topic that knows the publisher that owns it.
 */
public interface BasePublisherAware {

    /**
     * @return the publisher that owns the topic
     */
    BasePublisher getBasePublisher();

    /**
     * @return the publisher that owns the topic, as the publisher API type
     */
    Publisher getPublisher();
}
