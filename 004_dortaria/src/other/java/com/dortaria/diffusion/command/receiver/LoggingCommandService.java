/*
 * Decorates a command service with logging: each request is logged and passed to the wrapped
 * service together with a LoggingCallback that logs the response or error before forwarding it to
 * the original callback. Sessions travel with the callback so outcome logs name the peer.
 */
package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A command service that logs requests, responses and failures and delegates
 * to another service.
 */
@ThreadSafe
public class LoggingCommandService<C, R, S>
    implements CommandService<C, R, S> {

    private static final Logger LOG =
        I18nLogger.getLogger(LoggingCommandService.class);

    /**
     * Factory for callers outside the package, as the constructor is package-private.
     */
    public static <C, R, S> LoggingCommandService<C, R, S> create(
      CommandService<C, R, S> service) {
      return new LoggingCommandService<C, R, S>(service);
    }

    private final CommandService<C, R, S> service;

    LoggingCommandService(CommandService<C, R, S> service) {
        this.service = service;
    }

    @Override
    public void onRequest(S session, C request, final ServiceCallback<R> callback) {
        LOG.debug("{}: Has received a request {} from {}", this.service, request, session);

        // The wrapper is created per request, binding this session so later outcome logs can name
        // it.
        this.service.onRequest(session, request, new LoggingCallback(callback, session));
    }

    @Override
    public String toString() {
        // Delegating toString makes log lines that print this decorator show the wrapped service
        // instead.
        return this.service.toString();
    }

    @ThreadSafe
    private final class LoggingCallback implements ServiceCallback<R> {

        private final ServiceCallback<R> callback;
        private final S session;

        LoggingCallback(ServiceCallback<R> callback, S session) {
            this.callback = callback;
            this.session = session;
        }

        @Override
        public void respond(R response) {
            LOG.debug("{}: Responding to {} with {}", service, this.session, response);

            this.callback.respond(response);
        }

        @Override
        public void fail(CommandError error) {
            LOG.info("CMD_SERVICE_LOGGER_COMMAND_ERROR", LoggingCommandService.this.service, this.session, error);

            this.callback.fail(error);
        }

    }

}
