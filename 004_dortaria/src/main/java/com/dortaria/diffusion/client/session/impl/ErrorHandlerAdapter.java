package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Adapts a {@link Session.ErrorHandler} into a {@link
 * InternalSession.InternalErrorHandler}.
 *
 */
final class ErrorHandlerAdapter
        implements
        InternalSession.InternalErrorHandler {

    private static final Logger LOG = I18nLogger.getLogger(ErrorHandlerAdapter.class);

    private final Session session;
    private final Session.ErrorHandler errorHandler;

    /**
     * Constructor.
     *
     * @param session the session to pass to the adapted error handler.
     * @param errorHandler the error handler to adapt.
     */
    ErrorHandlerAdapter(
            Session session,
            Session.ErrorHandler errorHandler) {

        this.session = session;
        this.errorHandler = errorHandler;
    }

    @Override
    public void notifyError(Session.SessionError error) {
        // A failing user handler must not break the caller. Any Exception it throws is logged and
        // swallowed. Errors and other non-Exception throwables are logged and then rethrown
        // unchanged.
        try {
            errorHandler.onError(session, error);
        }
        catch (Throwable t) {
            LOG.error("SESSION_ERROR_HANDLER_EXCEPTION", errorHandler, t);

            if (!(t instanceof Exception)) {
                throw t;
            }
        }
    }
}
