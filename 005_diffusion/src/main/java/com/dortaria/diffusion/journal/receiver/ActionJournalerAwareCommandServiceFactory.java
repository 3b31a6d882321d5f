package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

/**
 * A factory for creating journaling aware command services.
 *
 * @param <C> the type of the commands to receive.
 * @param <R> the type of the responses to send.
 * @param <S> the type of the context associated with each session.
 *
 */
public interface ActionJournalerAwareCommandServiceFactory<C, R, S> {

    /**
     * Creates a new journaling aware command service given the parameters.
     *
     * @param delegate the delegate command service to use.
     * @param serviceId the service id.
     * @param serviceName the service name.
     * @param actionJournaler the action journaler.
     * @param commandContextExtractor an extractor for the command context.
     * @param sessionContextExtractor an extractor for the session context.
     * @return the new instance.
     */
    CommandService<C, R, S> create(
            CommandService<C, R, S> delegate,
            int serviceId,
            String serviceName,
            ActionJournaler actionJournaler,
            CommandContextExtractor<C> commandContextExtractor,
            SessionContextExtractor<S> sessionContextExtractor);
}
