/*
 * Reports conversation faults to an SLF4J logger using localised message templates. Handler
 * exceptions go out at error level, responses for IDs outside a set's range at info level, and
 * responses for conversations that set no longer holds at debug level. Each method checks its
 * level first, so the template lookup and list wrapping are skipped when that level is off.
 */
package com.dortaria.diffusion.conversation;

import static com.dortaria.diffusion.logs.i18n.I18nUtils.getText;

import com.dortaria.diffusion.conversation.ConversationSetFactory.ErrorHandler;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingErrorHandler implements ErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingErrorHandler.class);

    private final Logger log;

    public LoggingErrorHandler() {
        this(LOG);
    }

    /* package */ LoggingErrorHandler(final Logger log) {
        this.log = log;
    }

    @Override
    public void responseHandlerException(final ConversationId id, final Throwable t) {
        if (log.isErrorEnabled()) {
            log.error(getText("CONVERSATION_APPLICATION_HANDLER_EXCEPTION"), t.getMessage(), id, t);
        }
    }

    @Override
    public void responseHandlerException(final ConversationId id, final Throwable t, final Object... response) {
        if (log.isErrorEnabled()) {
            // The response varargs are wrapped as a list so their contents are printed, and the
            // throwable goes last so SLF4J logs its stack trace.
            log.error(getText("CONVERSATION_APPLICATION_HANDLER_EXCEPTION2"), t.getMessage(), id, Arrays
                    .asList(response), t);
        }
    }

    @Override
    public void responseForForeignConversation(final ConversationId conversationId, final Object...responseMessage) {
        if (log.isInfoEnabled()) {
            log.info(getText("CONVERSATION_FOREIGN_CID"), conversationId, Arrays.asList(responseMessage));
        }
    }

    @Override
    public void responseForUnknownConversation(final ConversationId conversationId, final Object...responseMessage) {
        if (log.isDebugEnabled()) {
            log.debug(getText("CONVERSATION_UNKNOWN_CID"), conversationId, Arrays.asList(responseMessage));
        }
    }

}
