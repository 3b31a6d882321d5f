package com.dortaria.diffusion.io.message;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.Exceptions;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An exception occurred which means the connection to the client has closed.
 *
 */
@ThreadSafe
public final class MessageChannelException extends DiffusionException {

    private static final long serialVersionUID = -7034693655584500638L;

    private static final Logger LOG = LoggerFactory.getLogger(MessageChannelException.class);

    private final MessageChannelClosedReason channelClosedReason;
    private final boolean suppressStacktrace;
    private final String postfix;
    private final Throwable logCause;
    /**
     * Volatile so that a report made on one thread is seen by others; log() sets it so each
     * exception reports at most once.
     */
    private volatile boolean hasBeenReported = false; // just once

    /**
     * Construct.
     *
     * @param reason -
     * @param message -
     */
    public MessageChannelException(String message, MessageChannelClosedReason reason) {
        this(message, null, reason);
    }

    /**
     * Construct.
     *
     * @param cause wrapped cause
     * @param reason -
     * @param message -
     */
    public MessageChannelException(String message, Throwable cause, MessageChannelClosedReason reason) {
        super(message, cause);
        this.channelClosedReason = reason;

        boolean tempSuppressStacktrace = false;
        String tempPostfix = null;

        if (cause != null) {
            // This matches on the simple class name only, so a class with this name in any package
            // counts. It gets a fixed postfix and no stack trace.
            if ("UnknownAliasException".equals(cause.getClass().getSimpleName())) {
                tempPostfix = "The topic alias is unknown";
                tempSuppressStacktrace = true;
            }
            else {
                tempPostfix = Exceptions.acceptableCloseDescription(cause);
            }
        }

        // logCause is kept only when there is a cause with no postfix and no suppressed stack
        // trace.
        this.postfix = tempPostfix;
        this.suppressStacktrace = tempSuppressStacktrace;

        // Cause is used to help specify level of logging
        // It's only useful when there is no postfix or suppressed stacktrace
        this.logCause = tempPostfix == null && !tempSuppressStacktrace ? cause : null;
    }

    /**
     * Should we log this exception
     *
     * @return boolean
     */
    public boolean needsLogging() {
        // When warn is enabled this always allows logging. With only debug enabled, it allows
        // logging only when there is no logCause, because a logCause is logged at warn.
        return !hasBeenReported && (LOG.isWarnEnabled() || logCause == null && LOG.isDebugEnabled());
    }

    /**
     * Will actually report this exception, prefixed with the given prefix
     * @param prefix -
     */
    public boolean log(String prefix) {
        // Returns false without logging if the exception was already reported or the level is off.
        if (!needsLogging()) return false;

        // Only report this problem once
        hasBeenReported = true;

        StringBuilder message = new StringBuilder(256);

        if (prefix != null) {
            message.append(prefix).append(" : ");
        }

        if (channelClosedReason != null) {
            message.append("Closed(").append(channelClosedReason).append(") ");
        }

        String exceptionMessage = this.getMessage();
        if (exceptionMessage != null) {
            message.append(exceptionMessage).append(' ');
        }
        else {
            // Keeps the separating space even when there is no message, so the postfix is not
            // joined to the reason.
            message.append(' ');
        }

        if (postfix != null) {
            message.append(postfix);
        }

        // With no logCause (no cause at all, or a cause described by the postfix), log at debug
        // only. Otherwise log a warning with the cause's message.
        if (logCause == null) {
            LOG.debug("{}", message);
        }
        else {
            if (suppressStacktrace) {

                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("IO_MESSAGECHANNEL_EXCEPTION"), message.toString(), logCause.getMessage());
                }
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("IO_MESSAGECHANNEL_EXCEPTION"), message.toString(), logCause.getMessage(), this);
                }
            }
        }

        return true;
    }
}
