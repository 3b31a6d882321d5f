package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

/**
 * Helper object to ensure in order HTTP messages using a {@code sequence}
 * value.
 * <P>
 * This class is intended to keep the temporary coordination state between
 * a sequence of HTTP requests.
 */
@NotThreadSafe
final class HTTPMessageChannelRequestQueue {
    /**
     * If we detect an out of order sequence, wait for this much time.
     */
    private final long timeoutMilliseconds;

    /**
     * The next request expected.
     */
    @InboundThreadOnly
    private int expectedSequence;

    /**
     * Requests not yet processed. Sorted for next to retrieve.
     */
    @InboundThreadOnly
    private final NavigableMap<Integer, InternalHTTPRequest> requests;

    /**
     * Timeout, if set.
     */
    @InboundThreadOnly
    private Cancellable timeout;

    /**
     * Constructor.
     */
    HTTPMessageChannelRequestQueue(long timeoutMilliseconds) {
        this.expectedSequence = 0;
        this.requests = new TreeMap<>();
        this.timeout = null;
        this.timeoutMilliseconds = timeoutMilliseconds;
    }

    /**
     * Store the new request, and keep processing any parked requests that now
     * are in sequence, or use a timeout to eventually close the connection.
     */
    @InboundThreadOnly
    public void queueAndProcess(
            int newSequence,
            InternalHTTPRequest newRequest,
            MessageChannel channel,
            MessageChannelListener consumer,
            InternalConnectionType connectionType,
            HTTPMessageParser messageParser,
            TimeoutSupervisor timeoutSupervisor) {
        // Track the first request
        InternalHTTPRequest request = newRequest;
        int sequence = newSequence;

        while (true) {
            int sequenceDelta = sequence - expectedSequence;

            // If this was the request we were waiting for, process it
            if (0 == sequenceDelta) {
                if (timeout != null) {
                    this.timeout.cancel();
                    this.timeout = null;
                }

                ++expectedSequence;

                long messageCounts;
                try {
                    // parseMessages raises ParseHTTPException on failure
                    messageCounts = messageParser.parseMessages(
                            request, connectionType, consumer
                            );
                }
                catch(ParseHTTPException e) {
                    // recipient gets all the messages so far, but the rest
                    // of the request is dropped
                    channel.close(
                            MessageChannelClosedReason.READ_ERROR,
                            e
                            );
                    return;
                }

                consumer.updateInboundStatistics(
                        HTTPMessageParser.messageCount(messageCounts),
                        HTTPMessageParser.billedMessageCount(messageCounts),
                        request.size()
                        );
            }

            // If the new request was out of order, then store it for later use
            else if (0 < sequenceDelta) {
                requests.put(sequence, request);

                if (timeout == null) {
                    timeout = timeoutSupervisor.scheduleTimeout(
                            t -> channel.close(
                                    MessageChannelClosedReason.SEQUENCE_ERROR_TIMEOUT,
                                    null
                                    ),
                            timeoutMilliseconds,
                            TimeUnit.MILLISECONDS
                            );
                }
                return;
            }

            // Take the lowest parked request, if any, and try it next
            Map.Entry<Integer, InternalHTTPRequest> entry =
                    requests.pollFirstEntry();
            if (entry == null) {
                return;
            }
            sequence = entry.getKey();
            request = entry.getValue();
        }
    }
}
