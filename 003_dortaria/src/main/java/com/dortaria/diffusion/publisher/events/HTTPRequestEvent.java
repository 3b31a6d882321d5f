/*
 * Event handing an HTTP request to HTTPRequestListener.handleHTTPRequest together with the virtual
 * host given at construction. The host is stored as the event source and the request in its own
 * field, under mask 16777216.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPRequestListener;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.util.EventListener;

public final class HTTPRequestEvent extends ServerEvent
{
    private static final long serialVersionUID = 1L;

    private final HTTPRequest theRequest;

    public HTTPRequestEvent(VirtualHost virtualHost, HTTPRequest details)
    {
        super(virtualHost);
        theRequest = details;
    }

    private VirtualHost getVirtualHost()
    {
        return (VirtualHost)getSource();
    }

    @Override
    public String getEventMethodName()
    {
        return "handleHTTPRequest";
    }

    @Override
    protected int maskValue()
    {
        // 16777216 is 2 to the 24th, the highest mask value among these events.
        return 16777216;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((HTTPRequestListener) listener).handleHTTPRequest(getVirtualHost(), theRequest);
    }
}
