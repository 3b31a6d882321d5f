/*
 * Event passing a client and the credentials it supplied to ClientListener.clientCredentials,
 * under mask bit 128.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;

import java.util.EventListener;

public final class ClientCredentialsEvent extends ClientEvent
{

    private static final long serialVersionUID = 1L;


    /**
     * Stored as given and passed to the listener unchanged; it is not final but has no setter.
     */
    private Credentials theCredentials;

    public ClientCredentialsEvent(Client client, Credentials credentials)
    {
        super(client);
        theCredentials = credentials;
    }

    @Override
    public String getEventMethodName()
    {
        return "clientCredentials";
    }

    @Override
    protected int maskValue()
    {
        return 128;
    }

    /**
     * Marked synchronous, as ClientConnectedEvent is.
     */
    @Override
    public boolean isSynchronous()
    {
        return true;
    }

    @Override
    public void execute(EventListener listener)
    {
        ((ClientListener) listener).clientCredentials(getClient(), theCredentials);
    }
}
