/*
 * Event announcing a closed event connection, dispatched through
 * EventConnectionListener.eventConnectionClosed with the connection taken from the event source.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;

import java.util.EventListener;

public final class EventConnectionClosedEvent extends EventConnectionEvent
{

    private static final long serialVersionUID = 1L;

    public EventConnectionClosedEvent(EventConnection eventConnection)
    {
        super(eventConnection);
    }

    @Override
    public String getEventMethodName()
    {
        return "eventConnectionClosed";
    }

    @Override
    protected int maskValue()
    {
        // 131072 is 2 to the 17th, the bit next to the accepted event's 65536.
        return 131072;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((EventConnectionListener) listener).eventConnectionClosed(getEventConnection());
    }
}
