package com.dortaria.diffusion.api.internal.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks an expected ACK for a message sent to a server and notifies a
 * listener if it is not received in time.
 *
 */
public class ServerAck implements RunnableTask {

    /**
     * Logger instance.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerAck.class);
    /** The message being ack'd. */
    private TopicMessage theMessage;
    /** The server connection the message belongs to. */
    private ServerConnection theServerConnection;
    /** The listener to notify if the ack is not received. */
    private ServerAckListener theListener;
    /** The future that callback is scheduled on. */
    private ScheduledFuture<?> theFuture;

    /**
     * Constructor
     *
     * @param message - the specified message
     * @param connection - the server connection the message belongs to
     * @param listener - the listener to notify
     * @param timeoutMillis - maximum time to wait for ack
     * @throws APIException
     *             If there is a problem scheduling the ack
     *             expiry on a rejected execution exception
     */
    ServerAck(
        TopicMessage message,
        ServerConnection connection,
        ServerAckListener listener,
        long timeoutMillis) throws APIException {

        theMessage = message;
        theServerConnection = connection;
        theListener = listener;
        // Fields are assigned before scheduling because the task can run as soon as it is
        // scheduled, and run() reads all three.
        theFuture = scheduleAck(this, timeoutMillis);
    }

    /**
     * Called when the ack timed out. Notify the listener of the missing ack.
     */
    @Override
    synchronized public void run() {
        try {
            // The ack is removed before the listener is called, so it is no longer tracked even if
            // the listener throws.
            ServerAckManager.INSTANCE.removeAck(theMessage.getAckId());

            theListener.messageNotAcknowledged(theServerConnection, theMessage);
        } catch (Exception ex) {
            // Exceptions from removal or from the listener are logged rather than rethrown, so
            // none escapes the scheduled task.
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText(
                    "API_ACK_LISTENER_EXCEPTION"), theListener, ex); //$NON-NLS-1$
            }
        }
    }

    /**
     * Cancel the ServerAck.
     */
    synchronized void cancel() {
        // run() holds the same monitor, so a cancel issued during a notification waits for that
        // notification to finish.
        theFuture.cancel(true);
    }

    /**
     * Schedule a scheduled task.
     *
     * @param task the specified task
     * @param timeoutMillis the specified timeout (millis).
     * @throws APIException
     *             If there is a problem scheduling the ack
     *             expiry on a rejected execution exception
     * @return ScheduledFuture the (scheduled) future
     */
    private static ScheduledFuture<?> scheduleAck(
        final ServerAck task,
        final long timeoutMillis) throws APIException {

        // The timeout is always interpreted as milliseconds.
        return ThreadService.schedule(task, timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
