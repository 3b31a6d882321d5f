/*
 * Represents one outstanding acknowledgement. The constructor schedules this object on
 * ThreadService to run after the timeout in milliseconds. If it runs, it removes itself from
 * ServerAckManager and tells the listener the message was not acknowledged. cancel is called by
 * the manager when the acknowledgement arrives in time, so the run never happens.
 */
package com.dortaria.diffusion.api.internal.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAck implements RunnableTask {

    private static final Logger LOG =
        LoggerFactory.getLogger(ServerAck.class);

    private TopicMessage theMessage;
    private ServerConnection theServerConnection;
    private ServerAckListener theListener;
    private ScheduledFuture<?> theFuture;

    ServerAck(final TopicMessage message,
              final ServerConnection serverConnection,
              final ServerAckListener listener,
              final long timeout)
    throws APIException {
        theMessage = message;
        theServerConnection = serverConnection;
        theListener = listener;
        // If scheduling throws APIException, construction fails, and ServerAckManager.createAck
        // never stores the entry.
        theFuture = scheduleAck(this, timeout);
    }

    @Override
    public synchronized void run() {
        try {
            // Removing the entry before notifying the listener means an acknowledgement arriving
            // late for the same id finds nothing to cancel.
            ServerAckManager.INSTANCE.removeAck(theMessage.getAckId());
            theListener.messageNotAcknowledged(theServerConnection, theMessage);
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("API_ACK_LISTENER_EXCEPTION"), theListener, ex);
            }
        }
    }

    synchronized void cancel() {
        // Passing true lets the future interrupt the task if it is already executing.
        theFuture.cancel(true);
    }

    private static ScheduledFuture<?> scheduleAck(ServerAck ack, final long timeout)
    throws APIException {
        return ThreadService.schedule(ack, timeout, TimeUnit.MILLISECONDS);
    }

}
