/*
 * Logs a client's close at a level chosen by connection type and cause. Publisher-category
 * connections log at info and all others at debug. A MessageChannelException that needs logging
 * logs itself. An EOFException found in the cause gets " - EOF" appended to the message. Any other
 * cause is logged as a warning with its stack trace, and with no cause the plain closing message
 * is logged.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.Exceptions;

import java.io.EOFException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Generates logs for closing clients.
 */
@Immutable
class CloseLoggerImpl implements CloseLogger {

    private final static Logger LOG = LoggerFactory.getLogger(CloseLoggerImpl.class);

    private final Logger logger;

    CloseLoggerImpl() {
        this(LOG);
    }

    /**
     * All output goes through this logger; the no-argument constructor uses the class logger.
     */
    CloseLoggerImpl(Logger logger) {
        this.logger = logger;
    }

    /**
     * @param sessionId Id of client
     * @param connectionType Connection type of the client
     * @param reason Reason for closing
     * @param cause Cause of the close, may be null
     */
    @Override
    public void logClosing(final SessionId sessionId, final ConnectionType connectionType,
        final ClientCloseReason reason, final Throwable cause) {

        // The two Log strategies let each branch below check and write at the chosen level without
        // repeating the level test.
        Log log = connectionType.isCategory(ConnectionCategory.PUBLISHER) ? logInfo : logDebug;

        if (cause != null) {
            if (cause instanceof MessageChannelException) {
                MessageChannelException mce = (MessageChannelException) cause;
                // When the exception reports that it needs logging, it writes the closing message
                // itself, and the level picked above and its enabled state are not consulted.
                if (mce.needsLogging()) {
                    mce.log(closingLogMessage(sessionId, reason));
                } else if (log.isEnabled()) {
                    log.logMessage(closingLogMessage(sessionId, reason));
                }
            } else if (Exceptions.containsInstanceOf(cause, EOFException.class)) {
                if (log.isEnabled()) {
                    log.logMessage(closingLogMessage(sessionId, reason) + " - EOF");
                }
            } else {
                // Any other cause is logged at warn whatever the connection category, and because
                // the cause is the last argument SLF4J prints its stack trace.
                if (logger.isWarnEnabled()) {
                    logger.warn(
                        I18nUtils.getText("CLIENTS_CLIENT_CLOSING_WITH_CAUSE"),
                        sessionId,
                        reason,
                        cause.getLocalizedMessage(),
                        cause);
                }
            }
        } else {
            if (log.isEnabled()) {
                log.logMessage(closingLogMessage(sessionId, reason));
            }
        }
    }

    /**
     * The anonymous Log instances read the logger field only when called, so it does not matter
     * that these initialisers run before the constructor assigns it.
     */
    private final Log logDebug = new Log() {
        @Override
        public boolean isEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public void logMessage(String message) {
            logger.debug(message);
        }
    };

    private final Log logInfo = new Log() {
        @Override
        public boolean isEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public void logMessage(String message) {
            logger.info(message);
        }
    };

    private interface Log {
        boolean isEnabled();
        void logMessage(String message);
    }

    private static String closingLogMessage(SessionId sessionId, ClientCloseReason reason) {
        // The localised pattern's placeholders are filled with the session id and reason by
        // SLF4J's MessageFormatter before the chosen level is applied.
        return MessageFormatter.format(I18nUtils.getText("CLIENTS_CLIENT_CLOSING"), sessionId, reason).getMessage();
    }
}
