/*
 * Base for deferred listener calls: each subclass stores the arguments of one ClientListener
 * method, replays them in execute and names the call through getEventMethodName.
 */
package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.ClientListener;

/**
 * Represents an application client event to be processed
 */
public abstract class ClientEvent
{

    public abstract String getEventMethodName();

    public abstract void execute(ClientListener listener) throws APIException;

    /**
     * Both flags return false unless a subclass overrides them.
     */
    public boolean isControlEvent() {
        return false;
    }

    public boolean isRemovalEvent() {
        return false;
    }

    @Override
    public String toString() {
        return getEventMethodName();
    }

}
