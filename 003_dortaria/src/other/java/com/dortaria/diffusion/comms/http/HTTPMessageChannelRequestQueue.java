package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.webserver.services.clientservice.ClientHTTPRequestHelper;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The queue mustn't contain duplicates.
 */
public class HTTPMessageChannelRequestQueue implements RunnableTask {

    /**
     * The Constant LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPMessageChannelRequestQueue.class);

    /**
     * Sequence number.
     */
    private Integer theSequenceNumber;
    /**
     * Requests map.
     */
    private HashMap<Integer, HTTPRequestImpl> theRequests;

    /**
     * Future timeout.
     */
    private ScheduledFuture<?> theFutureTimeout = null;

    /**
     * Message timeout.
     */
    private final long theMessageTimeout;

    /**
     * message channel.
     */
    private final HTTPMessageChannel theMessageChannel;

    /**
     * Constructor.
     *
     * @param messageTimeout the message timeout
     * @param messageChannel the message channel
     */

    public HTTPMessageChannelRequestQueue(HTTPMessageChannel messageChannel, long messageTimeout) {

        // Requests are released strictly in sequence order starting from 0. A gap that stays open
        // longer than theMessageTimeout milliseconds closes the channel.
        this.theMessageTimeout = messageTimeout;
        this.theMessageChannel = messageChannel;
        this.theSequenceNumber = 0;
        this.theRequests = new HashMap<Integer, HTTPRequestImpl>();
    }

    /**
     * Offers any request to the queue.
     *
     * @param aRequest the request we offer
     * @throws MessageChannelException if the request cannot be processed
     */
    public synchronized void offer(HTTPRequestImpl aRequest) throws MessageChannelException {
        int sequenceNumber;
        try {
            // Any failure to read the sequence number becomes a SEQUENCE_ERROR.
            sequenceNumber = ClientHTTPRequestHelper.getSequenceNumber(aRequest);
        } catch (Exception ex) {
            throw new MessageChannelException("Unable to get sequence number from request", ex,
                MessageChannelClosedReason.SEQUENCE_ERROR);
        }
        // put runs before the duplicate check, so when the exception is thrown the new request has
        // already replaced the earlier one.
        HTTPRequestImpl existingRequest = theRequests.put(sequenceNumber, aRequest);

        if (existingRequest != null) {
            //We have a request with this sequence number already
            //This means something has gone wrong
            throw new MessageChannelException("HTTP Message Channel Request Queue: Sequence already exists "
                + sequenceNumber, MessageChannelClosedReason.SEQUENCE_ERROR);
        }
    }

    /**
     * Gets next request from the queue.
     * If the queue contains the next contiguous sequence it is polled and returned and the sequence number
     * incremented If the next message is missing and there is no timeout running, a new one is scheduled
     *
     * @return the request
     */
    public synchronized HTTPRequestImpl poll() {
        // The int keys stored by offer and this Integer key compare by value.
        HTTPRequestImpl request = this.theRequests.remove(this.theSequenceNumber);

        if (request != null) {
            //We have something.
            if (theFutureTimeout != null) {
                theFutureTimeout.cancel(true);
                theFutureTimeout = null;
            }
            // Example: with 1 and 2 queued and 0 expected, poll returns null and starts the timer.
            // Once 0 arrives, three polls return 0, 1 and 2.
            this.theSequenceNumber ++;
        } else if (!theRequests.isEmpty() && theFutureTimeout == null) {
            //We do not contain the next message but other messages exist and no future is sheduled
            try {
                // Only one timer runs at a time, and it is not restarted while the gap persists.
                // The timeout therefore counts from the first poll that found the gap.
                theFutureTimeout = ThreadService.schedule(this, theMessageTimeout, TimeUnit.MILLISECONDS);
            } catch (APIException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("HTTP Message Channel Request Queue: Closing client", ex);
                }
                // If the timer cannot be scheduled, the gap could never expire, so the channel is
                // closed.
                this.theMessageChannel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, ex);
            }
        }
        return request;
    }

    /**
     * Checks if has requests.
     *
     * @return true, if has requests
     */
    public synchronized boolean hasRequests() {
        return !this.theRequests.isEmpty();
    }

    /**
     * Clear.
     */
    public synchronized void clear() {
        this.theRequests.clear();
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Runs only when a gap outlives the timeout. All queued requests are dropped and the
        // channel closes with SEQUENCE_ERROR.
        this.clear();
        this.theMessageChannel.close(MessageChannelClosedReason.SEQUENCE_ERROR, null);
    }
}
