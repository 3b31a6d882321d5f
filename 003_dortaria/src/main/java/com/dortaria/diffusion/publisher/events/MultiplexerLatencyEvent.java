/*
 * Server notification event passing a client multiplexer and a time value to
 * ServerNotificationListener.multiplexerLatencyWarning, under mask 2048, which is 2 to the 11th.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.ClientMultiplexer;
import com.dortaria.diffusion.api.publisher.ServerNotificationListener;

import java.util.EventListener;

/**
 * Unlike the other concrete events here, not declared final, so it can be subclassed.
 */
public class MultiplexerLatencyEvent extends ServerNotificationEvent
{

    private static final long serialVersionUID = 1L;
    private final long        theTime;

    public MultiplexerLatencyEvent(ClientMultiplexer multiplexer, long time)
    {
        super(multiplexer);
        theTime = time;
    }

    private ClientMultiplexer getMultiplexer()
    {
        return (ClientMultiplexer) getSource();
    }

    @Override
    public String getEventMethodName()
    {
        return "multiplexerLatencyWarning";
    }

    @Override
    protected int maskValue()
    {
        return 2048;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ServerNotificationListener) listener).multiplexerLatencyWarning(getMultiplexer(), theTime);
    }
}
