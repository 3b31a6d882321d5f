/*
 * Event announcing an accepted event connection, dispatched through
 * EventConnectionListener.eventConnectionAccepted with the connection taken from the event source.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;

import java.util.EventListener;

public final class EventConnectionAcceptedEvent extends EventConnectionEvent
{

    private static final long serialVersionUID = 1L;

    public EventConnectionAcceptedEvent(EventConnection eventConnection)
    {
        super(eventConnection);
    }

    @Override
    public String getEventMethodName()
    {
        return "eventConnectionAccepted";
    }

    @Override
    protected int maskValue()
    {
        // 65536 is 2 to the 16th, well above the client event bits, so the two categories never
        // share a bit.
        return 65536;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((EventConnectionListener) listener).eventConnectionAccepted(getEventConnection());
    }
}
