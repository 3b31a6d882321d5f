/*
 * Reports conversation errors to an SLF4J logger: handler exceptions at error level, and responses
 * for unknown conversations at debug level. Each method checks its level first, so the message
 * arguments, including the list view of the response values, are built only when the message will
 * be logged.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Controls the handling of any errors in handling of the conversation.
 */
public final class LoggingErrorHandler
        implements ConversationSetFactory.ErrorHandler {

    private static final Logger LOG = I18nLogger.getLogger(
        LoggingErrorHandler.class);

    private final Logger log;

    /**
     * Constructor
     */
    public LoggingErrorHandler() {
        // The public constructor uses the shared class logger; the package-private one takes any
        // logger.
        this(LOG);
    }

    /**
     * Constructor for creating an implementation
     * @param log the logger to log errors to
     */
    LoggingErrorHandler(Logger log) {
        this.log = log;
    }

    @Override
    public void responseHandlerException(ConversationId id, Throwable t) {
        if (log.isErrorEnabled()) {
            // The throwable is the last argument, so SLF4J logs it as the exception with its stack
            // trace instead of a format argument.
            log.error(
                "CONVERSATION_APPLICATION_HANDLER_EXCEPTION",
                t.getMessage(),
                id,
                t);
        }
    }

    @Override
    public void responseHandlerException(
        ConversationId cid, Throwable t, Object... response) {
        if (log.isErrorEnabled()) {
            log.error(
                "CONVERSATION_APPLICATION_HANDLER_EXCEPTION2",
                t.getMessage(),
                cid,
                Arrays.asList(response),
                t);
        }

    }

    @Override
    public void responseForUnknownConversation(
        ConversationId cid, Object... response) {
        if (log.isDebugEnabled()) {
            // Wrapping the varargs in a list makes the response values print as their contents
            // rather than as an array reference.
            log.debug("CONVERSATION_UNKNOWN_CID",
                cid, Arrays.asList(response));
        }

    }

}
