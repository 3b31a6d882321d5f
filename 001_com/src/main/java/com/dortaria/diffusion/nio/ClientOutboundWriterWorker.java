/*
 * Flushes a client's pending output on a pool thread, then marks the client idle. A write timeout
 * closes the client as unresponsive and any other write failure closes it as a lost connection, in
 * both cases only if it is still connected.
 */
package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.clients.NIOClient;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.exceptions.WriteTimeoutException;
import com.dortaria.diffusion.message.MessageLogger;

import java.nio.ByteBuffer;

/**
 * A RunnableTask which is put on to the threadpool when data needs to be
 * flushed to the connection.
 */
public class ClientOutboundWriterWorker implements RunnableTask {

    private final NIOClient theClient;

    /**
     * Constructor.
     *
     * @param client
     *            the NIOClient who needs data flushed to their socket.
     */
    public ClientOutboundWriterWorker(final NIOClient client) {
        theClient = client;
    }

    @Override
    public void run() {
        try {
            if (theClient.getLogger().isFinestLogging()) {
                ByteBuffer buffer = theClient.getChannel().getOutputBuffer();
                // The output buffer is logged only at finest level, and only when one exists.
                if (buffer != null) {
                    MessageLogger.logMessageBuffer(this + ":Worker Outbound ",
                        theClient, theClient.getChannel().getOutputBuffer());
                }
            }
            theClient.getChannel().flush();
            // This is reached only if flush returned without throwing, so a failed write never
            // marks the client idle.
            theClient.changeStateToIdle();
        } catch (final WriteTimeoutException ex) {
            if (theClient.isConnected()) {
                theClient.close(ClientCloseReason.CLIENT_UNRESPONSIVE);
            }
        } catch (final WriteException ex) {
            if (theClient.isConnected()) {
                theClient.close(ClientCloseReason.CONNECTION_LOST);
            }
        } catch (final Throwable ex) {
            // Any other failure, including errors, is handed to the client instead of escaping the
            // pool thread.
            theClient.handleException(ex);
        }
    }
}
