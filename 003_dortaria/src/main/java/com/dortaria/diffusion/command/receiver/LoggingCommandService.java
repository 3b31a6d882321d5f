/*
 * Wraps another command service so that each request and its outcome is logged through SLF4J while
 * the delegate still does the work. A request is logged at debug and handed to the delegate along
 * with a callback wrapper; that wrapper logs a response at debug or a failure at info, then
 * forwards it to the caller's callback. Every field is final and set once at construction.
 */
package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command service wrapper that logs requests and responses through SLF4J.
 *
 */
@ThreadSafe
public class LoggingCommandService<C, R, S> implements CommandService<C, R, S> {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingCommandService.class);

    private final CommandService<C, R, S> service;

    /**
     * Static factory doing the same as the package-private constructor, so code outside this
     * package can create the wrapper.
     */
    public static <C, R, S> LoggingCommandService<C, R, S> create(CommandService<C, R, S> service) {
        return new LoggingCommandService<C, R, S>(service);
    }

    /**
     * Constructor.
     *
     * @param service the delegate command handler
     */
    LoggingCommandService(CommandService<C, R, S> service) {
        this.service = service;
    }

    @Override
    public void onRequest(S session, C command, ServiceCallback<R> callback) {
        LOG.debug("{}: Has received a request {} from {}", service, command, session);
        // The delegate receives the wrapping callback, not the caller's, so its replies pass
        // through the logging first.
        service.onRequest(session, command, new LoggingCallback(callback, session));
    }

    /**
     * Get the command service that is being delegated to.
     *
     * @return the wrapped command service
     */
    CommandService<C, R, S> getWrappedService() {
        return service;
    }

    @Override
    public String toString() {
        // Delegates to the wrapped service so this wrapper is described by the service it wraps.
        return service.toString();
    }

    @ThreadSafe
    private final class LoggingCallback implements ServiceCallback<R> {
        private final ServiceCallback<R> callback;
        private final S session;

        public LoggingCallback(ServiceCallback<R> callback, S session) {
            this.callback = callback;
            this.session = session;
        }

        @Override
        public void respond(R response) {
            LOG.debug("{}: Responding to {} with {}", LoggingCommandService.this.service, session, response);

            callback.respond(response);
        }

        @Override
        public void fail(CommandError error) {
            // The guard skips fetching the localised message text when info logging is off.
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("CMD_SERVICE_LOGGER_COMMAND_ERROR"), LoggingCommandService.this.service, error, session); //$NON-NLS-1$
            }

            callback.fail(error);
        }

        @Override
        public void fail(ErrorReason errorReason, String description) {
            if (LOG.isInfoEnabled()) {
                // Reason and description are joined with a space into one argument, so both fail
                // forms pass the same arguments for the same message key.
                LOG.info(I18nUtils.getText("CMD_SERVICE_LOGGER_COMMAND_ERROR"), LoggingCommandService.this.service, errorReason + " " + description, session); //$NON-NLS-1$
            }

            callback.fail(errorReason, description);
        }
    }
}
