/*
 * Carries a server-side TLS session over a non-blocking SocketChannel by putting an SSLEngine
 * between callers and the superclass's plain socket I/O. Outgoing bytes are wrapped into
 * theOutboundBuffer and passed to the superclass writers, and any plaintext that one non-blocking
 * wrap could not take is parked in a pooled buffer until flush drains it. Incoming bytes are
 * gathered into theInboundBuffer, by a non-blocking read or a short wait on a pooled selector,
 * then unwrapped into the superclass input buffer. handShake runs the engine's handshake state
 * machine directly on the socket, and most entry points are synchronized because they share the
 * engine and both packet buffers.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.exceptions.WriteTimeoutException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.nio.InternalOutputWriter;
import com.dortaria.diffusion.nio.SelectorFactory;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLSession;

public class SSLConnectionChannel extends NIOConnectionChannel {
  /**
   * Source for wrap calls that should only emit handshake or close records and carry no
   * application data.
   */
  private static final ByteBuffer  EMPTY_BYTE_BUFFER              = ByteBuffer.allocate(0);
  /**
   * Milliseconds passed to Selector.select when a read finds nothing; doHandshake also uses it to
   * decide whether a zero-byte read ends the connection.
   */
  private int                      theReadTimeout                 = 30000;

  private SSLEngine                theSSLEngine;
  /**
   * Kept in write mode between calls: its position is the count of encrypted bytes received but
   * not yet unwrapped, and unwrap flips and then compacts it.
   */
  private ByteBuffer               theInboundBuffer;
  /**
   * Holds the result of the latest wrap, flipped so that position to limit is the record still to
   * be sent.
   */
  private ByteBuffer               theOutboundBuffer;

  /**
   * Plaintext that nonBlockingWrite could not wrap, kept in read mode; while it is non-null,
   * hasFinishedWriting reports false.
   */
  private PoolBuffer               theRemainingBuffer;


  private LogWriter                theLogger                      = Logs.getLogger();

  public SSLConnectionChannel(SocketChannel channel, ByteBufferPool inputBufferPool, SSLContext sslContext)
    throws ConnectionException {

    super(channel, inputBufferPool);

    try {
      // A failure to switch to non-blocking mode is only printed, so construction still goes on.
      channel.configureBlocking(false);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    theSSLEngine = sslContext.createSSLEngine();
    // False selects server mode, so the engine waits for the peer's ClientHello instead of sending
    // one.
    theSSLEngine.setUseClientMode(false);


    SSLSession session = theSSLEngine.getSession();
    // Both packet buffers use the session's packet buffer size, so each can hold one complete TLS
    // record.
    int packSize = session.getPacketBufferSize();
    theInboundBuffer = ByteBuffer.allocate(packSize);
    theOutboundBuffer = ByteBuffer.allocate(packSize);

  }

  public synchronized void handShake() throws ConnectionException {
    HandshakeStatus handshakeStatus;
    try {
      theSSLEngine.beginHandshake();
      handshakeStatus = theSSLEngine.getHandshakeStatus();
    } catch (Exception ex) {
      throw new ConnectionException("Error beginning SSL Handshake", ex);
    }

    // The superclass input buffer receives any application bytes the engine produces while
    // handshaking.
    ByteBuffer byteBuffer = getInputBuffer();
    doHandshake(byteBuffer, handshakeStatus);

    // Moving the limit down to the position leaves no old handshake bytes counted as remaining in
    // the outbound buffer.
    theOutboundBuffer.limit(theOutboundBuffer.position());


  }

  @Override
  public synchronized void write(ByteBuffer buffer) throws WriteException, WriteTimeoutException {
    // Plaintext left by an earlier nonBlockingWrite is sent first, which keeps the encrypted
    // stream in the order the caller wrote it.
    if (!hasFinishedWriting()) {
      flush();
    }
    int remaining = buffer.remaining();

    // Each pass wraps at most one record and blocks in super.write until it is sent, then
    // subtracts the plaintext the engine consumed, until the whole buffer is used up.
    while (remaining > 0) {
      SSLEngineResult result = wrap(buffer);

      super.write(theOutboundBuffer);

      int consumed = result.bytesConsumed();
      remaining -= consumed;
    }
  }

  @Override
  public synchronized int nonBlockingWrite(ByteBuffer buffer) throws WriteException, WriteTimeoutException {
    if (!hasFinishedWriting()) {
      flush();
    }
    int remaining = buffer.remaining();

    // Only one wrap is made here; the value returned is the encrypted count the socket took, not
    // the plaintext consumed.
    SSLEngineResult result = wrap(buffer);

    int written = super.nonBlockingWrite(theOutboundBuffer);

    int consumed = result.bytesConsumed();

    // For example, if the caller passes 20000 bytes and the wrap consumes 16384, the other 3616
    // are copied into a buffer from a pool picked for that size, and flush sends them later.
    if (consumed < remaining) {
      remaining = buffer.remaining();

      ByteBufferPool pool = ByteBuffers.getPool(remaining);

      if (pool == null) {
        throw new WriteException("Unable to locate a suitable buffer pool to assign a  temporary buffer of "
          + remaining + " bytes to complete SSL wrapping and writing");
      }

      try {
        theRemainingBuffer = pool.getBuffer();

        ByteBuffer byteBuffer = theRemainingBuffer.getByteBuffer();

        byteBuffer.put(buffer);
        byteBuffer.flip();
      } catch (Throwable ex) {
        throw new WriteException("Unable to assign buffer to wrap SSL remaining bytes", ex);
      }
    }

    return written;
  }

  @Override
  public synchronized void flush() throws WriteException, WriteTimeoutException {
    // Encrypted bytes still queued in the superclass go out before any more plaintext is wrapped,
    // so record order is kept.
    super.flush();
    if (theRemainingBuffer == null) {
      return;
    }

    ByteBuffer buffer = theRemainingBuffer.getByteBuffer();
    int remaining = buffer.remaining();
    SSLEngineResult result = wrap(buffer);

    // The pooled buffer is released only once a wrap has taken all of it; otherwise the next
    // recursive flush wraps the rest.
    if (result.bytesConsumed() == remaining) {
      theRemainingBuffer = null;
    }
    super.write(theOutboundBuffer);

    // The method recurses until both the superclass queue and the leftover plaintext are empty.
    if (!hasFinishedWriting()) {
      flush();
    }
  }

  @Override
  public boolean hasFinishedWriting() {
    return super.hasFinishedWriting() && (theRemainingBuffer == null);
  }

  /**
   * See <code>ConnectionChannel</code>.
   * 
   */
  @Override
  public int read() throws ReadException {
    int bytesRead;

    // Returns the count of plaintext bytes added to the input buffer, or -1 once the connection is
    // closed or unwrapping fails.
    Result result = doSecureRead();

    bytesRead = result.bytesRead;

    return bytesRead;
  }

  @Override
  public void close() {
    SSLEngine engine = theSSLEngine;
    if (engine != null) {
      try {
        // closeOutbound followed by a wrap of an empty source makes the engine produce its
        // close_notify record, which is then written out before the socket closes.
        engine.closeOutbound();
        wrap(EMPTY_BYTE_BUFFER);

        super.write(theOutboundBuffer);
      } catch (Exception ex) {
        // Do Nothing
      }

      // Exceptions are ignored because the channel is being torn down either way.
      try {
        engine.closeInbound();
      } catch (Exception e) {
      }
    }

    super.close();
  }

  private synchronized Result doSecureRead() throws ReadException {
    ByteBuffer byteBuffer = getInputBuffer();

    // On the first pass, bytes already held in theInboundBuffer are unwrapped before the socket is
    // read, because they may hold a full record from an earlier read.
    boolean isFirstTime = true;

    int initialPosition = byteBuffer.position();

    Result r = new Result(-1, true);
    // The loop keeps going until unwrapping adds plaintext; a read that returns no bytes and no
    // close ends it early with a result of 0.
    while (byteBuffer.position() == initialPosition) {

      if (isFirstTime && theInboundBuffer.position() > 0) {
        // Force unwrap of the received bytes
        r.bytesRead = theInboundBuffer.position();
        isFirstTime = false;
      } else {
        r = doRead();
      }

      if (r.bytesRead > 0) {
        try {
          byteBuffer = unwrapAll(byteBuffer);
        } catch (IOException ex) {
          theLogger.warning("SSL unwrapAll error", ex);
          r.isClosed = true;
          r.bytesRead = -1; // signal error
          return r;
        }
      } else if (r.isClosed) {
        r.bytesRead = -1;
        return r;
      } else {
        break;
      }
    }
    // We're done with the current buffer
    r.bytesRead = byteBuffer.position() - initialPosition;
    r.isClosed = false;

    return r;
  }

  private synchronized Result doRead() throws ReadException {
    Result r = new Result(-1, true);

    // With no socket, the default result of -1 and closed is returned.
    SocketChannel channel = getSocketChannel();
    if (channel == null) {
      return r;
    }

    r = readWithTemporarySelector(channel, theInboundBuffer, theReadTimeout);

    // On end of stream the engine's inbound side is closed too, so it stops expecting more
    // records.
    if (r.isClosed) {
      try {
        theSSLEngine.closeInbound();
      } catch (IOException t) {
        // Since we are closing, just eat any exceptions.
      }
    }

    return r;
  }

  /**
   * Unwraps record after record while encrypted bytes remain and the engine reports OK, and
   * returns the same buffer it was given.
   */
  private ByteBuffer unwrapAll(ByteBuffer byteBuffer) throws IOException {
    SSLEngineResult result = null;

    do {

      try {
        result = unwrap(byteBuffer);
      } catch (Throwable t) {
        theLogger.warning("SSL unwrapAll error", t);
        // The engine threw before unwrap could compact, so compacting here puts theInboundBuffer
        // back into write mode for later reads.
        theInboundBuffer.compact();
        throw new IOException("SSL unwrap error", t);
      }

      if (result != null) {
        switch (result.getStatus()) {
        case BUFFER_UNDERFLOW:
          // An incomplete record stays in theInboundBuffer until more bytes arrive.
          break;
        case OK:
          if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
            executeDelegatedTask();
          }
          break;
        case BUFFER_OVERFLOW:
          theLogger.warning("SSL Buffer Overflow @ " + byteBuffer.capacity());

          // With an empty output buffer the overflow cannot be cleared by the caller consuming
          // data, so it is an error; otherwise the caller reads the plaintext and a later unwrap
          // goes on.
          if (byteBuffer.position() == 0) {
            throw new IOException("Buffer overflow");
          }

          break;
        case CLOSED:
          break;
        default:
          throw new IOException("Unwrap error: " + result.getStatus());
        }
      }

    } while (theInboundBuffer.position() > 0 &&
      result != null && result.getStatus() != Status.BUFFER_OVERFLOW && result.getStatus() != Status.BUFFER_UNDERFLOW
      && result.getStatus() != Status.CLOSED);

    return byteBuffer;
  }

  private synchronized SSLEngineResult unwrap(ByteBuffer byteBuffer) throws ReadException {
    
    if (theLogger.isFinestLogging()) {
      theLogger.finest("start unwrap. engine: " + theSSLEngine + " buffer: " + byteBuffer + " secured: "
        + theInboundBuffer);
    }
    // Flipping exposes the stored encrypted bytes to the engine, and the compact after it moves
    // any bytes not consumed to the front, returning to write mode.
    theInboundBuffer.flip();

    SSLEngineResult result;
    try {
      result = theSSLEngine.unwrap(theInboundBuffer, byteBuffer);
      theInboundBuffer.compact();
    } catch (Throwable ex) {
      throw new ReadException("SSL Unwrap error", ex);
    }

    if (theLogger.isFinestLogging()) {
      int bytesProduced = result.bytesProduced();
      theLogger.finest("after unwrap. engine: " + theSSLEngine + " buffer: " + byteBuffer + " secured: "
        + theInboundBuffer + " consumed: " + result.bytesConsumed() + " produced: " + bytesProduced + " status: "
        + result.getStatus() + " handshakeStatus: " + result.getHandshakeStatus());
      
    
      // The position is moved back over the bytes just produced and then read forward again, so it
      // ends where unwrap left it and only the log sees the plaintext.
      byteBuffer.position(byteBuffer.position() - bytesProduced);
      byte[] blah = new byte[bytesProduced];
      byteBuffer.get(blah);
      theLogger.finest(new String(blah));
    }

    return result;
  }

  private synchronized SSLEngineResult wrap(ByteBuffer byteBuffer) throws WriteException {
    SSLEngineResult result;

    // Clearing first means each wrap replaces what was in the outbound buffer, so the caller must
    // send the previous record before wrapping again.
    theOutboundBuffer.clear();
    try {
      result = theSSLEngine.wrap(byteBuffer, theOutboundBuffer);
      theOutboundBuffer.flip();

      return result;
    } catch (Exception e) {
      throw new WriteException("SSL Wrap Error", e);
    }
  }

  private SSLEngineResult.HandshakeStatus executeDelegatedTask() {
    Runnable runnable;
    // Delegated tasks run on the calling thread one after another until the engine has none left,
    // then the new handshake status is returned.
    while ((runnable = theSSLEngine.getDelegatedTask()) != null) {
      runnable.run();
    }

    return theSSLEngine.getHandshakeStatus();
  }

  private ByteBuffer doHandshake(ByteBuffer byteBuffer, HandshakeStatus handshakeStatus) throws ConnectionException {

    SSLEngineResult result;

    // If bytes are already waiting in theInboundBuffer, the first NEED_UNWRAP step unwraps them
    // without reading the socket.
    boolean useReadyBuffer = theInboundBuffer.position() > 0;

    SocketChannel channel = getSocketChannel();

    // With a positive timeout, a read that waited and returned 0 bytes counts as the end of the
    // connection; with a timeout of 0 or less, only a real end of stream (-1) does.
    int eof = theReadTimeout > 0 ? 0 : -1;

    while (handshakeStatus != HandshakeStatus.FINISHED) {
      switch (handshakeStatus) {
      case NEED_UNWRAP:

        if (!useReadyBuffer) {
          // First try to read data
          try {
            Result readResult = doRead();
            if (readResult.bytesRead <= eof) {
              // No data after waiting the timeout period or connection EOF
              try {
                theSSLEngine.closeInbound();
              } catch (IOException t) {
                // Since we are closing, just log any exceptions.
                theLogger.fine("Close Inbound Error", t);
              }
              throw new ConnectionException("Connection closed");
            }
          } catch (Throwable ex) {
            throw new ConnectionException("Error is SSL Read", ex);
          }
        } else {
          useReadyBuffer = false;
        }

        // Unwrapping repeats while the engine still needs input; an underflow breaks out to read
        // more bytes from the socket.
        while (handshakeStatus == HandshakeStatus.NEED_UNWRAP) {
          try {
            result = unwrap(byteBuffer);
          } catch (Exception ex) {
            throw new ConnectionException("SSL Unwrap error", ex);
          }

          handshakeStatus = result.getHandshakeStatus();
          if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
            break;
          }

          switch (result.getStatus()) {
          case OK:
            switch (handshakeStatus) {
            case NOT_HANDSHAKING:
              throw new ConnectionException("No SSL Handshake");
            case NEED_WRAP:
              break;
            case NEED_TASK:
              handshakeStatus = executeDelegatedTask();
              break;
            case FINISHED:
              return byteBuffer;
            default:
            }
            break;
          case BUFFER_OVERFLOW:
            // Too big for the buffer
            throw new ConnectionException("SSL Buffer Overflow");
          default:
            throw new ConnectionException("SSL Handshake exception: " + result.getStatus());
          }
        }

        // Falling through to NEED_WRAP lets the engine's reply be sent right after the input that
        // called for it, without another pass of the outer loop.
        if (handshakeStatus != HandshakeStatus.NEED_WRAP) {
          // Need more data - cannot wrap yet!
          break;
        }

        // Fall through to writing the data
      case NEED_WRAP:
        try {
          // An empty source makes the engine produce only handshake records.
          result = wrap(EMPTY_BYTE_BUFFER);
        } catch (Throwable ex) {
          throw new ConnectionException("SSL wrap error", ex);
        }
        handshakeStatus = result.getHandshakeStatus();
        switch (result.getStatus()) {
        case OK:
          // We had data so write it out.
          if (handshakeStatus == HandshakeStatus.NEED_TASK) {
            handshakeStatus = executeDelegatedTask();
          }
          if (channel != null) {
            try {
              // The record is written straight to the socket instead of through the superclass
              // queue, and the buffer is then cleared for the next wrap.
              InternalOutputWriter.writeBuffer(theOutboundBuffer, channel);
            } catch (Exception ex) {
              throw new ConnectionException("Write Timeout " + ex);
            }
            theOutboundBuffer.clear();
          }
          break;
        default:
          throw new ConnectionException("Handshaking error: " + result.getStatus());
        }
        break;
      default:
        // Shouldn't happen
        throw new RuntimeException("Invalid Handshaking State" + handshakeStatus);
      }
    }

    return byteBuffer;
  }

  public int getReadTimeout() {
    return theReadTimeout;
  }

  /**
   * A value of 0 makes Selector.select wait without a time limit, and it also changes the
   * end-of-stream rule used during the handshake.
   */
  public void setReadTimeout(int aReadTimeout) {
    theReadTimeout = aReadTimeout;
  }

  /**
   * bytesRead is -1 when the channel has reached end of stream or an error has been signalled, and
   * isClosed marks that state.
   */
  private class Result {
    public int     bytesRead = 0;
    public boolean isClosed  = false;

    public Result(int bytesRead, boolean isClosed) {
      this.bytesRead = bytesRead;
      this.isClosed = isClosed;
    }
  }

  /**
   * A method that reads data into a given output buffer from a given channel. The method first attempts a non-blocking read. If no data is available, it will use a temporary selector
   * to wait for data and read it into the buffer.
   * 
   * @param channel
   *          The channel to read from.
   * 
   * @param byteBuffer
   *          The buffer to read the data into.
   * 
   * @param readTimeout
   *          The timeout in milliseconds to wait for new data in the read call
   * 
   * @return the read result; bytes read is -1 and the result is marked closed if the channel reached its EOF.
   * 
   */
  private Result readWithTemporarySelector(SelectableChannel channel, ByteBuffer byteBuffer, long readTimeout)
    throws ReadException {

    // The non-blocking read is repeated until it returns 0 or -1, so everything the socket already
    // has is drained into the buffer.
    int count = 1; // dummy, to initiate loop
    int byteRead = 0; // cumulative bytes read in all reads

    int preReadInputBBPos = byteBuffer.position();

    Selector readSelector = null;
    SelectionKey tmpKey = null;

    Result r = new Result(0, false);

    try {
      ReadableByteChannel readableChannel = (ReadableByteChannel) channel;

      // first try a normal non-blocking read
      while (count > 0) {
        count = readableChannel.read(byteBuffer);
        if (count > -1) {
          byteRead += count;
        } else if (count == -1 && byteRead == 0) {
          // -1 is kept only when end of stream comes before any bytes; for example, reading 100
          // bytes and then -1 gives 100 with no close, and the end is seen on the next call.
          byteRead = -1; // signal channel EOF
        }
      }

      if (byteRead >= 0 && byteBuffer.position() == preReadInputBBPos) {

        // no data was read - use a temporary selector to wait for new data

        readSelector = SelectorFactory.getSelector();

        // Without a selector the call returns 0 bytes and not closed, so callers treat it as no
        // data yet.
        if (readSelector == null) {
          return r;
        }

        count = 1;

        // register a temporary selector for OP_READ
        tmpKey = channel.register(readSelector, SelectionKey.OP_READ);
        tmpKey.interestOps(tmpKey.interestOps() | SelectionKey.OP_READ);

        // check data availability on the temporary selector
        int code = readSelector.select(readTimeout);

        // clear the read interest on the temp selector
        tmpKey.interestOps(tmpKey.interestOps() & ~SelectionKey.OP_READ);

        // if code==0 none of the channels are ready, e.g. look at API-doc of
        // java.nio.channels.Selector#select(long timeout)
        if (code == 0) {
          // no data is available
          return r;
        }

        while (count > 0) // read the data
        {
          count = readableChannel.read(byteBuffer);
          if (count > -1) {
            byteRead += count;
          } else {
            if (count == -1 && byteRead == 0) // signal channel EOF
            {
              byteRead = -1;
            }
          }
        }

      }
      // Check if we got some bytes from SSL
      else if (byteRead == 0 && byteBuffer.position() != preReadInputBBPos) {
        byteRead += (byteBuffer.position() - preReadInputBBPos);
      }
    } catch (Throwable t) {
      throw new ReadException("SSL Read Exception", t);
    } finally {
      // following sequence of statements cleans up after a temporary
      // selector, care should be taken to keep the statements order !!!
      // Summary: "cancel key, selectNow and then return selector"

      if (tmpKey != null) {
        // Cancelling only marks the key; the selectNow after it is the selection that actually
        // deregisters the channel, so the selector goes back to the pool without holding this
        // channel.
        tmpKey.cancel();
      }

      if (readSelector != null) {
        try {
          readSelector.selectNow();
        } catch (Exception ex) {
        }

        SelectorFactory.returnSelector(readSelector);
      }
    }

    // Only the -1 case marks the result closed; a timeout or a wait with nothing ready returns 0
    // bytes and not closed.
    if (byteRead == -1) // EOF of the channel has been reached -
    // no more data!
    {
      r.isClosed = true;
    }

    r.bytesRead = byteRead;
    return r;
  }

}
