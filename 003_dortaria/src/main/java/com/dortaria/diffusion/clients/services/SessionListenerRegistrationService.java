/*
 * Registers or removes a session details listener for the control client that sent the request.
 * The request carries an optional set of detail types, visited through Option. A present set
 * registers a listener under the request's conversation ID for those types. An absent set
 * unregisters the client's listener. A registration rejected by the registry is logged and
 * returned as a command error; the other outcomes answer with null.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.listeners.session.SessionDetailsListenerRegistry;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.io.serialisation.Option;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommandService for registering and unregistering session details listeners.
 */
public class SessionListenerRegistrationService
        implements
            CommandService<SessionListenerRegistrationRequest, Void, ClientSession> {

    private static final Logger LOG =
            LoggerFactory.getLogger(SessionListenerRegistrationRequest.class);

    /** Session details listener registry. */
    private final SessionDetailsListenerRegistry registry;


    /**
     * Constructor.
     *
     * @param registry to register and unregister listeners
     */
    public SessionListenerRegistrationService(
            final SessionDetailsListenerRegistry registry) {
        // The registry owns all listener state; this service only turns requests into register and
        // unregister calls on it.
        this.registry = registry;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Methods on a ClientSession should not block in any manner as these
     * will be executed on a client thread - blocking a client thread has a
     * significant performance impact, and is strongly discouraged.
     */
    @Override
    public void onRequest(
            final ClientSession controlClient,
            final SessionListenerRegistrationRequest command,
            final ServiceCallback<Void> callback) {

        // The visitor is how the optional value is told apart: some() runs when detail types were
        // supplied and none() when they were not, so the request itself selects registering or
        // removing.
        command.getSessionDetails().accept(
                new Option.Visitor<Set<SessionDetails.DetailType>>() {
                    @Override
                    public void some(final Set<SessionDetails.DetailType> details) {
                        try {
                            // The conversation ID is stored with the registration, so the listener
                            // is tied to the conversation that asked for it.
                            registry.registerSessionDetailsListener(
                                    controlClient,
                                    command.getConversationID(),
                                    details);
                            // The success response is sent only after registration returns, so the
                            // caller is not answered if it throws.
                            callback.respond(null);
                        } catch (ControlBindingException e) {
                            // The same context text goes into the warning and into the error sent
                            // back, so both describe the failure the same way.
                            final String context =
                                    "session details listener";

                            if (LOG.isWarnEnabled()) {
                                LOG.warn(I18nUtils.getText(
                                        "CONTROL_SERVICE_REJECTED_BINDING"),
                                        controlClient,
                                        context,
                                        e);
                            }

                            // Rejection reaches the caller as a failure that carries the exception
                            // message, instead of the null response used on success.
                            callback.fail(CommandError.create(
                                    I18nUtils.getText(
                                            "COMMAND_ERROR_HANDLER_REGISTRATION_FAILURE"),
                                    context,
                                    e.getMessage()));
                        }
                    }

                    @Override
                    public void none() {
                        // Removal is keyed by the control client alone, and no detail types are
                        // needed. The response is null whatever the registry held before.
                        registry.unregisterSessionDetailsListener(
                                controlClient);
                        callback.respond(null);
                    }
                });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
