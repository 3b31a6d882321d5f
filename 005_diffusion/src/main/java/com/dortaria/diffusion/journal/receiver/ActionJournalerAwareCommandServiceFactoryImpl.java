package com.dortaria.diffusion.journal.receiver;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

/**
 * The implementation for creating journaling aware command services.
 *
 * @param <C> the type of the commands to receive.
 * @param <R> the type of the responses to send.
 * @param <S> the type of the context associated with each session.
 *
 * @see ActionJournalerAwareCommandServiceFactory#create(CommandService, int, String, ActionJournaler, CommandContextExtractor, SessionContextExtractor)
 */
public class ActionJournalerAwareCommandServiceFactoryImpl<C, R, S> implements ActionJournalerAwareCommandServiceFactory<C, R, S> {

    @SuppressWarnings("javadoc")
    @Override
    public CommandService<C, R, S> create(
            final CommandService<C, R, S> delegate,
            final int serviceId,
            final String serviceName,
            final ActionJournaler actionJournaler,
            final CommandContextExtractor<C> commandContextExtractor,
            final SessionContextExtractor<S> sessionContextExtractor) {

        // Always wraps, even when journaling is disabled. Whether to journal is decided per
        // request inside the returned service, so each request still pays for one enabled check.
        return ActionJournalerAwareCommandService.create(
                delegate, serviceId, serviceName, actionJournaler, commandContextExtractor, sessionContextExtractor);
    }
}
