/*
 * Base for events whose source is a Client; getClient casts the source back to Client, matching
 * what the constructor accepts.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.Client;

public abstract class ClientEvent extends ServerEvent
{

    private static final long serialVersionUID = 1L;

    public ClientEvent(Client client)
    {
        super(client);
    }

    public final Client getClient()
    {
        return (Client)getSource();
    }
}
