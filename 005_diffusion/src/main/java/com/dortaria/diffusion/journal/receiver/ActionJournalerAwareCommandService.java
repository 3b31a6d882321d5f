package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a command service with an action journaler.
 *
 *
 * @param <C> the type of the commands to receive.
 * @param <R> the type of the responses to send.
 * @param <S> the type of the context associated with each session.
 */
@ThreadSafe
public final class ActionJournalerAwareCommandService<C, R, S> implements CommandService<C, R, S> {

    private static final Logger LOG =
            LoggerFactory.getLogger(ActionJournalerAwareCommandService.class);

    /**
     * All fields are final and set once in the constructor, so this class holds no mutable state
     * of its own.
     */
    private final CommandService<C, R, S> delegate;
    private final int serviceId;
    private final ActionJournaler actionJournaler;
    private final CommandContextExtractor<C> commandContextExtractor;
    private final SessionContextExtractor<S> sessionContextExtractor;

    /**
     * Factory method.
     *
     * @param delegate the delegate command service to use.
     * @param serviceId the service id.
     * @param serviceName the service name.
     * @param actionJournaler the action journaler.
     * @param commandContextExtractor an extractor for the command context.
     * @param sessionContextExtractor an extractor for the session context.
     * @param <C> the type of the commands to receive.
     * @param <R> the type of the responses to send.
     * @param <S> the type of the context associated with each session.
     * @return the new instance.
     */
    public static <C, R, S> ActionJournalerAwareCommandService<C, R, S> create(
            final CommandService<C, R, S> delegate,
            final int serviceId,
            final String serviceName,
            final ActionJournaler actionJournaler,
            final CommandContextExtractor<C> commandContextExtractor,
            final SessionContextExtractor<S> sessionContextExtractor) {

        return new ActionJournalerAwareCommandService<>(delegate, serviceId, serviceName, actionJournaler,
                commandContextExtractor, sessionContextExtractor);
    }

    private ActionJournalerAwareCommandService(
            final CommandService<C, R, S> delegate,
            final int serviceId,
            final String serviceName,
            final ActionJournaler actionJournaler,
            final CommandContextExtractor<C> commandContextExtractor,
            final SessionContextExtractor<S> sessionContextExtractor) {

        this.delegate = delegate;
        this.serviceId = serviceId;
        this.actionJournaler = actionJournaler;
        this.commandContextExtractor = commandContextExtractor;
        this.sessionContextExtractor = sessionContextExtractor;

        // serviceName is used only in this log line and is not kept.
        LOG.debug("Service: /{}/{} is journaling aware", serviceId, serviceName);
    }

    @Override
    public void onRequest(
            final S context,
            final C command,
            final ServiceCallback<R> callback) {
        // The callback is wrapped before the delegate runs, so the journaling check and context
        // extraction happen once per request, before any response can be sent.
        delegate.onRequest(context, command, wrapCallbackIfRequired(context, command, callback));
    }
    
    /**
     * Returns a journaling callback if journaling is activated for the decorated callback
     *
     * @param sessionContext the service context associated with the caller's session
     * @param commandContext the service command context
     * @param callback the decorated callback
     * @return a new journaling callback for the decorated callback if journaling is enabled
     *         otherwise returns the decorated callback itself
     */
    ServiceCallback<R> wrapCallbackIfRequired(
            final S sessionContext, 
            final C commandContext, 
            final ServiceCallback<R> callback) {

        // Only wrap/journal if enabled for this service and the action
        if (actionJournaler.isJournalerAndActionJournalingEnabled(serviceId)) {

            // Extract the command context (with extractor) for this service
            final Map<String, Object> extractedCommandContext = commandContextExtractor.apply(serviceId, commandContext);

            // Extract the session context (with extractor) for this service
            final Map<String, Object> extractedSessionContext = sessionContextExtractor.apply(serviceId, sessionContext);

            // Return the journaling callback
            return new JournalingCallback<R>(
                    serviceId, actionJournaler, extractedCommandContext, extractedSessionContext, callback);
        } else {
            // When journaling is off, nothing is extracted and the delegate gets the caller's own
            // callback, so no journal entry is written for this request.
            return callback;
        }
    }

    @Override
    public String toString() {
        // Reports the delegate's simple class name, so logs name the wrapped service rather than
        // this decorator.
        return delegate.getClass().getSimpleName();
    }
}
