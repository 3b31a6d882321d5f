/*
 * Decorates a service so that each request, and later its result or failure, is written to the
 * debug log, while the wrapped service still does all of the handling.
 */
package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A service that decorates a given service with debug logs
 *
 */
@ThreadSafe
public final class LoggingService<C, R, S> implements Service<C, R, S> {

    private static final Logger LOG = I18nLogger.getLogger(LoggingService.class);

    private final Service<C, R, S> service;

    /**
     * The debug level is checked only once, here. If debug logging is enabled later, requests sent
     * to the plain service that was returned are never logged.
     */
    public static <C, R, S> Service<C, R, S> create(Service<C, R, S> service) {
        if (LOG.isDebugEnabled()) {
            return new LoggingService<>(service);
        }
        return service;
    }

    private LoggingService(Service<C, R, S> service) {
        this.service = Objects.requireNonNull(service, "Delegate service cannot be null");
    }

    @Override
    public CompletionStage<R> onRequest(S session, C request) {
        // This check runs again on every request, so a wrapper stops logging if the debug level is
        // lowered.
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}: Has received a request {} from {}", service, request, session);
            // whenComplete logs the outcome without changing it, so the caller gets the wrapped
            // service's result or failure.
            return service.onRequest(session, request).whenComplete(log(session));
        }
        return service.onRequest(session, request);
    }

    private BiConsumer<? super R, ? super Throwable> log(S session) {
        return (r, e) -> {
            if (e != null) {
                // The throwable comes after both placeholders are filled, so SLF4J logs it with
                // its stack trace.
                LOG.debug("{}: responding to {} with failure", service, session, e);
            } else {
                LOG.debug("{}: responding to {} with {}", service, session, r);
            }
        };
    }

    @Override
    public String toString() {
        return service.toString();
    }

}
