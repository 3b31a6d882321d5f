/*
 * Base for events whose source is an EventConnection; getEventConnection casts the source back,
 * and because it is final, subclasses cannot override it.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.EventConnection;

public abstract class EventConnectionEvent extends ServerEvent
{

    private static final long serialVersionUID = 1L;

    public EventConnectionEvent(EventConnection eventConnection)
    {
        super(eventConnection);
    }

    public final EventConnection getEventConnection()
    {
        return (EventConnection)getSource();
    }
}
