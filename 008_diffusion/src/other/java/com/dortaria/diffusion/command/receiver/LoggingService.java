package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * This service is just a wrapper around other services, and it injects diagnostic logging, when enabled.
 *
 */
@ThreadSafe
public final class LoggingService<C, R, S> implements Service<C, R, S> {
    private static final Logger LOG = I18nLogger.getLogger(LoggingService.class);
    private final Service<C, R, S> service;

    /**
     * Create a new logging service only if debug logging is enabled.
     * @param service to wrap and log
     * @param <C> specifies the request type
     * @param <R> specifies the response type
     * @param <S> specifies the session type
     * @return a logging service or a delegate if logging is disabled
     */
    public static <C, R, S> Service<C, R, S> create(Service<C, R, S> service) {
        // The debug level is checked once, at creation. If debug is off then, the raw service is
        // returned, and turning debug on later adds no logging for that service.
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
        // The level is checked again for each request because a wrapper made while debug was on
        // can outlive it. When debug is off, the call goes straight through with no callback
        // attached.
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}: Has received a request {} from {}", service, request, session);
            return service.onRequest(session, request).whenComplete(log(session));
        }
        else {
            return service.onRequest(session, request);
        }
    }

    private BiConsumer<? super R, ? super Throwable> log(S session) {
        return (r, e) -> {
            if (e != null) {
                // The throwable is the last argument and has no placeholder, so SLF4J logs it with
                // its stack trace.
                LOG.debug("{}: responding to {} with failure", service, session, e);
            }
            else {
                LOG.debug("{}: responding to {} with {}", service, session, r);
            }
        };
    }

    @Override
    public String toString() {
        return service.toString();
    }
}
