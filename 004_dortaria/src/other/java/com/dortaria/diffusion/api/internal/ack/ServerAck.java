package com.dortaria.diffusion.api.internal.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A server acknowledgement object used to dispatch a message not acknowledged
 * notification if the corresponding acknowledgement is not provided by a
 * server within a specified timeout.
 */
public class ServerAck implements RunnableTask {

    private static final Logger LOG = I18nLogger.getLogger(ServerAck.class);

    private final TopicMessage theMessage;
    private final ServerConnection theServerConnection;
    private final ServerAckListener theListener;

    /**
     * The scheduled future of the unacknowledged notification.
     */
    private final ScheduledFuture<?> theFuture;

    ServerAck(
        final TopicMessage message,
        final ServerConnection serverConnection,
        final ServerAckListener listener,
        final long timeout) throws
            APIException {

        theMessage = message;
        theServerConnection = serverConnection;
        theListener = listener;
        // The other fields are assigned before scheduling because the task may start as soon as it
        // is scheduled. The timeout starts at construction, and the notification fires unless
        // cancel is called first.
        theFuture = scheduleAck(this, timeout);
    }

    @Override
    public synchronized void run() {
        try {
            // The entry is removed before the listener is called, so it is gone even if the
            // listener throws.
            ServerAckManager.INSTANCE.removeAck(theMessage.getAckId());
            theListener.messageNotAcknowledged(
                theServerConnection,
                theMessage);
        } catch (Exception ex) {
            // this is a user exception, just log it and carry on...
            LOG.error("API_ACK_LISTENER_EXCEPTION", theListener, ex);
        }
    }

    /**
     * Cancels this {@code ServerAck}.
     */
    synchronized void cancel() {
        // Both this method and run hold the same monitor, so a cancel that arrives during a
        // notification waits for it to finish rather than interrupting it.
        theFuture.cancel(true);
    }

    /**
     * Schedules the {@code ServerAck} to run after the specified timeout.
     * <p>The {@code Runnable} will be started in the API's
     * {@code ThreadPool}.
     *
     * @param ack The {@code ServerAck}
     * @param timeout The timeout
     * @return The {@code Future} of the {@code Runnable}
     * @throws APIException
     */
    private static ScheduledFuture<?> scheduleAck(
            final ServerAck ack,
            final long timeout) throws APIException {

        // The timeout is taken in milliseconds.
        return ThreadService.schedule(ack, timeout, TimeUnit.MILLISECONDS);
    }
}
