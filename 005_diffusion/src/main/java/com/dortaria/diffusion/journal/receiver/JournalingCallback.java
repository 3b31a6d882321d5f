package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A service callback implementation that handles delegation/feeding of the result
 * whilst also arranging journal of the event.
 *
 * @param <R> the type of the response to send.
 */
@ThreadSafe
class JournalingCallback<R> implements CommandService.ServiceCallback<R> {
    
    private final int serviceId;
    private final ActionJournaler actionJournaler;
    /**
     * These maps were extracted when the request arrived, so they reflect the state at that point,
     * not at completion.
     */
    private final Map<String, Object> commandContext;
    private final Map<String, Object> sessionContext;
    private final CommandService.ServiceCallback<R> callback;
    
    /**
     * Constructor.
     *
     * @param serviceId The service id
     * @param actionJournaler The action journaler
     * @param commandContext the context of the command
     * @param sessionContext the context of the session
     * @param callback The delegated callback
     */
    JournalingCallback(
            final int serviceId,
            final ActionJournaler actionJournaler,
            final Map<String, Object> commandContext,
            final Map<String, Object> sessionContext,
            final CommandService.ServiceCallback<R> callback) {
        this.serviceId = serviceId;
        this.actionJournaler = actionJournaler;
        this.commandContext = commandContext;
        this.sessionContext = sessionContext;
        this.callback = callback;
    }

    @Override
    public void respond(R response) {
        // The caller is answered before the journal entry is written, so journaling cannot delay
        // the response. If the delegate callback throws, nothing is journaled.
        callback.respond(response);
        // A null error map marks a successful outcome in the journal.
        actionJournaler.journal(serviceId, commandContext, sessionContext, null);
    }

    @Override
    public void fail(ErrorReason errorReason, String description) {
        callback.fail(errorReason, description);
        
        // A new map is built for each failure, keyed "reason" and "description". HashMap accepts a
        // null description.
        Map<String, Object> error = new HashMap<>();
        error.put("reason", errorReason);
        error.put("description", description);
        actionJournaler.journal(serviceId, commandContext, sessionContext, error);
    }
}
