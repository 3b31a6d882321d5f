/*
 * Runs the client side of the TCP connection handshake. It builds and writes a connect request,
 * then waits for a zero-terminated reply in the channel's input buffer and parses it into a
 * ConnectionResponse. connect chains sendConnectRequest, a clear of the input buffer, then
 * readConnectResponse, which gets the raw reply bytes from readResponse and checks them field by
 * field. readResponse bounds its wait with a ThreadInterruptor scheduled on ThreadService to
 * interrupt the reading thread after IOConfig.CONNECTION_TIMEOUT milliseconds. Parsing also passes
 * the server's message length size to DiffusionVM.INSTANCE, and a rejected size fails the
 * handshake.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionProtocol;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.io.BufferedChannel;
import com.dortaria.diffusion.io.IOConfig;
import com.dortaria.diffusion.io.ReadResult;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TCPHandshakeUtils {

    /**
     * Static helpers only; no instances.
     */
    private TCPHandshakeUtils() {}
    
    public static ConnectionResponse connect(
        byte messageType,
        BufferedChannel bufferedChannel,
        Credentials credentials,
        String ... data) throws ConnectionException {
        
        sendConnectRequest(messageType, bufferedChannel, credentials, data);
        // readResponse scans the input buffer from index 0 for the first zero byte, so the buffer
        // is cleared between sending and reading.
        bufferedChannel.clearInputBuffer();
        
        return readConnectResponse(bufferedChannel);
    }
    
    private static void sendConnectRequest(
        byte messageType,
        BufferedChannel bufferedChannel,
        Credentials credentials,
        String ... data) throws ConnectionException {
        
        try {
            // Header, type, version, credentials and data must all fit in 2048 bytes. Otherwise
            // put throws BufferOverflowException, which the catch below wraps in
            // ConnectionException.
            ByteBuffer buffer = ByteBuffer.allocate(2048);

            // Write the protocol header out first           
            ConnectionProtocol.putProtocolHeader(buffer);
            
            // Now write the message content

            // The first byte is the connect message type
            buffer.put(messageType);
            
            // The second byte is the protocol version
            buffer.put((byte) 7);

            // Now if passed credentials not null populate them
            if (credentials != null) {
                populateCredentials(credentials, buffer);
            }
            
            // Add on any remaining data
            boolean delimiter = false;
            // Null items are skipped and get no separator, because byte 2 goes only before the
            // second and later non-null items. For example, ("a", null, "b") writes a, 2, b.
            for (String dataItem : data) {
                if (dataItem != null) {
                    if (delimiter) {
                        buffer.put((byte) 2);
                    }
                    else {
                        delimiter = true;
                    }
                    
                    buffer.put(dataItem.getBytes("UTF-8"));
                }
            }

            // Done
            buffer.put((byte) 0); // Terminator
            // flip sets the limit to the bytes written, so write sends only the request and its
            // terminator.
            buffer.flip();
            bufferedChannel.write(buffer);
        }
        catch (Throwable ex) {
            // Catching Throwable means overflow, encoding and write failures all leave as
            // ConnectionException.
            throw new ConnectionException("Unable to send connection request", ex);
        }
    }
    
    /**
     * Writes username bytes, byte 2, password bytes, byte 1. A null field leaves its slot empty,
     * but both marker bytes are still written. getBytes here uses the platform default charset,
     * not the UTF-8 used for data items.
     */
    private static void populateCredentials(Credentials credentials, ByteBuffer buffer) {
        if (credentials.getUsername() != null) {
            buffer.put(credentials.getUsername().getBytes());
        }
        buffer.put((byte) 2);
        if (credentials.getPassword() != null) {
            buffer.put(credentials.getPassword().getBytes());
        }
        buffer.put((byte) 1);
    }

    public static ConnectionResponse readConnectResponse(BufferedChannel bufferedChannel) throws ConnectionException {
        return readConnectResponse(readResponse(bufferedChannel));
    }
    
    private static ConnectionResponse readConnectResponse(ByteBuffer buffer) throws ConnectionException {
        // A limit of 0 means the reply was just the terminator.
        if (buffer.limit() == 0) {
            throw new ConnectionException("Empty Connection Response");
        }

        // Check the response is long enough
        if (buffer.limit() < 3) {
            // Three bytes are needed for the protocol byte, version and response code; the hex
            // dump shows what arrived.
            throw new ConnectionException("Short Connection Response '" + Utils.byteBufferToHex(buffer) + "'");
        }
        
        // Read protocol byte
        byte protocolByte = buffer.get();
        if (protocolByte != 35) {
            throw new ConnectionException("Invalid Returned Protocol Byte " + protocolByte);
        }
        
        // Read the protocol version
        int version = (int) buffer.get();
        // get returns a signed byte, so version bytes 128 to 255 read as negative and are rejected
        // along with 0.
        if (version < 1) {
            throw new ConnectionException("Invalid Protocol Version " + version);
        }
        
        // Now parse response (100 for new, 105 for re-established)
        byte responseCode = buffer.get();
        // Only 100 (new) and 105 (re-established) are accepted. Any other code is carried in the
        // exception so the caller can see it.
        if (responseCode != (byte) 100 && responseCode != (byte) 105) {
            throw new ConnectionException(responseCode, "Connection failed at server");
        }

        // Now set the message length size
        if (buffer.limit() < 4) {
            throw new ConnectionException("Short Connection Response '" + Utils.byteBufferToHex(buffer) + "'");
        }
        // The fourth byte is the server's message length size. It is checked here only after the
        // response code, so a failure code needs just three bytes.
        int serverMessageLengthSize = (int) buffer.get();
        
        try {
            // Any exception from the setter is reported as a mismatch, quoting both sizes.
            DiffusionVM.INSTANCE.setMessageLengthSize(serverMessageLengthSize);
        }
        catch (Exception ex) {
            throw new ConnectionException("Message Length Size Mismatch - Remote size is "
                + serverMessageLengthSize
                + ", Local size is "
                + DiffusionVM.INSTANCE.getMessageLengthSize());
        }
        
        // Now read any data
        byte[] responseData = new byte[buffer.limit() - 4];
        // After four header bytes, the rest is data. A 10-byte reply gives 6 data bytes, read from
        // positions 4 to 9.
        buffer.get(responseData);

        // All set up, now populate then return
        ConnectionResponse response = new ConnectionResponse();
        response.setResponseCode(responseCode);
        response.setResponseVersion(version);
        try {
            response.setData(new String(responseData, "UTF-8"));
        }
        catch (Exception ex) {
            // Falls back to the default charset only if the UTF-8 decode throws.
            response.setData(new String(responseData));
        }
        return response;
    }
    
    /**
     * Takes the channel's input buffer in write mode, where position marks the end of filled data.
     * It keeps reading until a zero byte appears past index 0, then returns a new buffer holding
     * the bytes before it.
     */
    private static ByteBuffer readResponse(BufferedChannel bufferedChannel) throws ConnectionException {
        ByteBuffer buffer = bufferedChannel.getInputBuffer();
        int pos = buffer.position();
        
        buffer.flip();
        int terminatorPos = getResponseTerminatorPosition(buffer);
        
        // A terminator at index 0 counts as not found, the same as -1, so more data is read.
        if (terminatorPos < 1) { 
            int readTimeout = (int) IOConfig.CONNECTION_TIMEOUT;
        
            ScheduledFuture<?> future;
            // The interruptor is scheduled to interrupt this thread once readTimeout elapses.
            // Whatever the read then throws is wrapped below.
            final ThreadInterruptor interruptor = new ThreadInterruptor(Thread.currentThread());
            try {
                future = ThreadService.schedule(interruptor,
                    readTimeout,
                    TimeUnit.MILLISECONDS);
            }
            catch (APIException ex) {
                throw new ConnectionException("Unable to schedule timeout", ex);
            }
            
            try {
                int responseSize = 0;
                while (terminatorPos < 1) {
                    // Restores write mode so the read appends after the bytes already buffered.
                    buffer.position(pos);
                    buffer.limit(buffer.capacity());
                    ReadResult result = bufferedChannel.read();
                    if (result.bytesRead()) {
                        responseSize = responseSize + result.getBytesRead();
                        // responseSize counts only bytes read in this loop. With a capacity of
                        // 1024, reads of 1000 then 24 reach the limit and fail.
                        if (responseSize == buffer.limit()) {
                            throw new ConnectionException("Response Buffer Full at " + responseSize);
                        }
                        
                        // Records the new end of data before flipping to search again.
                        pos = buffer.position();
                        buffer.flip();
                        terminatorPos = getResponseTerminatorPosition(buffer);
                    }
                    else if (result.isEOF()) {
                        throw new EOFException("EOF before response read");
                    }
                }
            }
            catch (Throwable ex) {
                throw new ConnectionException("Unable to read from channel", ex);
            }
            finally {
                // Cancels the timeout whether the read succeeded or failed. Because run and finish
                // share a lock, either the interrupt happened before finish reports it, or it
                // never happens.
                future.cancel(true);
                // A timeout interrupt raised meanwhile is cleared so it does not reach the caller.
                if (interruptor.finish()) {
                    Thread.interrupted();
                }
            }
        }
      
        // Buffer complete at '0'
        buffer.position(0);
        
        // Copies indexes 0 to terminatorPos-1 into an exactly sized buffer, so a terminator at 5
        // gives a 5-byte reply.
        ByteBuffer responseBuffer = ByteBuffer.allocate(terminatorPos);
        for (int i = 0; i < terminatorPos; ++i) {
            responseBuffer.put(buffer.get());
        }
        responseBuffer.flip();
        
        // Consume terminator
        buffer.get();
        // Clears the buffer once the terminator was its last byte. Otherwise any bytes after the
        // terminator stay, and the buffer remains in read mode.
        if (!buffer.hasRemaining()) {
            buffer.clear();
        }
        return responseBuffer;
    }
    
    /**
     * Scans from index 0 to the limit with absolute gets, so the position is unchanged. Returns -1
     * when there is no zero byte.
     */
    private static int getResponseTerminatorPosition(ByteBuffer buffer) {
        int pos = -1;
        for (int i = 0; i < buffer.limit(); ++i) {
            if (buffer.get(i) == 0) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * A one-shot timeout task. Synchronized run and finish make the race between the timeout and
     * read completion end in exactly one outcome.
     */
    private static class ThreadInterruptor implements RunnableTask {

        /**
         * The thread to interrupt at scheduled time.
         */
        private final Thread theThreadToInterrupt;

        private boolean isFinished;
        private boolean hasInterrupted;

        /**
         * Constructor.
         */
        private ThreadInterruptor(Thread threadToInterrupt) {
            theThreadToInterrupt = threadToInterrupt;
        }

        /**
         * Interrupts the scheduled thread.
         */
        @Override
        public synchronized void run() {
            if (isFinished) {
                return;
            }
            try {
                // The flag is set before interrupting, so finish reports true even if interrupt
                // throws.
                hasInterrupted = true;
                theThreadToInterrupt.interrupt();
            }
            catch (Throwable ex) {
                // Errors are printed to standard error and not rethrown to the scheduler.
                ex.printStackTrace();
            }
        }

        // Stops a later run from interrupting; true if this task has interrupted.
        private synchronized boolean finish() {
            isFinished = true;
            return hasInterrupted;
        }
    }

}
