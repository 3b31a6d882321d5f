/*
 * Base for events whose source is a BasePublisher; getPublisher casts that source to the Publisher
 * interface and, unlike the other bases' getters, is not final.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.publisher.BasePublisher;

public abstract class PublisherEvent extends ServerEvent
{

    private static final long serialVersionUID = 1L;

    public PublisherEvent(BasePublisher source)
    {
        super(source);
    }

    public Publisher getPublisher()
    {
        return (Publisher)getSource();
    }
}
