package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A task to read content from a channel.
 * <p>
 * A client of the task must:
 * <ul>
 * <li>Provide a channel in order to read data.
 * <li>Provide a buffer registered with the above channel in order to receive
 * data (See {@link NetworkChannel#bufferForReading(int)}.
 * </ul>
 * </p>
 * <p>
 * Most of the message processing takes place on the thread pool calling
 * run().
 * </p>
 */
// The use of AtomicReferenceFieldUpdater means that this is essentially
// thread-safe even though we don't declare any synchronization
@NotThreadSafe
public final class InboundTask implements Runnable {

  private static final Logger LOG = I18nLogger.getLogger(InboundTask.class);

  /**
   * PROCESSING and CLOSING are compared only by identity. Two empty buffers are equal under
   * ByteBuffer.equals, so equals must never be used here.
   */
  private static final ByteBuffer PROCESSING  = ByteBuffer.allocate(0);
  private static final ByteBuffer CLOSING  = ByteBuffer.allocate(0);

  /**
   * Null: buffer is not owned.
   * <p>
   * PROCESSING: buffer is being processed.
   * <p>
   * CLOSING: this task will be closing.
   * <p>
   * Otherwise contains a partially processed buffer.
   */
  private volatile ByteBuffer remainder;
  /**
   * The updater needs the field to be volatile and named exactly "remainder"; renaming it fails at
   * class initialisation.
   */
  private static final AtomicReferenceFieldUpdater<InboundTask, ByteBuffer>
  REMAINDER
      = AtomicReferenceFieldUpdater.newUpdater(
      InboundTask.class, ByteBuffer.class, "remainder");
  /** The handler of the current segment. */
  private volatile ReadChannelHandler handler;
  /**
   * Set to true if a further read is required to obtain new data. Set to false
   * if stored data must be processed before reading again.
   */
  private volatile boolean readRequired;
  // Thread pool to schedule the read and processing of inbound bytes
  private final ExecutionPool inboundThreadPool;
  private final int bufferCapacity;

  private SelectorOpCallback writeCallback;

  /**
   * Constructor.
   *
   * @param inboundThreadPool
   *          the pool on which the task runs
   * @param bufferCapacity
   *          the capacity of buffers allocated for reading
   * @param handler
   *          the initial handler
   */
  public InboundTask(
      ExecutionPool inboundThreadPool,
      int bufferCapacity,
      ReadChannelHandler handler) {
    this(inboundThreadPool, bufferCapacity, handler, null);
  }

  /**
   * Constructor.
   *
   * @param inboundThreadPool
   *          the pool on which the task runs
   * @param bufferCapacity
   *          the capacity of buffers allocated for reading
   * @param handler
   *          the initial handler
   * @param initialBuffer
   *          The read buffer; if null, the first run reads from the channel
   */
  InboundTask(
      ExecutionPool inboundThreadPool,
      int bufferCapacity,
      ReadChannelHandler handler,
      ByteBuffer initialBuffer) {
    this.inboundThreadPool = inboundThreadPool;
    this.bufferCapacity = bufferCapacity;
    this.handler = handler;
    // An initial buffer is handed straight to the handler with no read, so it must already be
    // flipped.
    this.remainder = initialBuffer;
    this.readRequired = initialBuffer == null;
  }

  /**
   * Called by the inbound dispatcher when there is a new request to process.
   * <p>
   * See class JavaDoc for details.
   */
  @Override
  public void run() {
    // suck in params
    ReadChannelHandler firstHandler = this.handler;
    NetworkChannel channel = firstHandler.getChannel();
    // From here the buffer is owned by this run, and every path must either store it or release
    // it.
    ByteBuffer buffer = reserveBuffer(channel);
    boolean read = this.readRequired;

    // Reset before processing. Paths that store unprocessed data set it back to false so the next
    // run handles that data before reading.
    this.readRequired = true;

    if (LOG.isTraceEnabled()) {
      LOG.trace(
          "'{}' entered, buffer={}, readRequired={}, channel={}",
          this,
          buffer,
          read,
          channel);
    }

    if (read) {
      if (!doRead(firstHandler, channel, buffer)) {
        // Closed or rescheduled
        return;
      }
    }

    // Keep handling input while a handler hands over on the same thread
    do {
      // A non-null channel comes only from a same-affinity handler switch. The same buffer then
      // passes to the next handler on this thread.
      channel = handleInput(buffer, channel);
    } while (channel != null);
  }

  /**
   * Reads extra available input from the channel into the provided buffer.
   * 
   * @return <code>true</code> if read data became available
   */
  private boolean doRead(
      ReadChannelHandler firstHandler,
      NetworkChannel channel,
      ByteBuffer buffer) {
    // A stored or new buffer must have its limit at capacity so the read can fill the free space
    // after position.
    assert buffer.limit() == buffer.capacity() : buffer;

    int result;

    // Now, simply read into buffer, unflipped for now
    try {
      result = channel.read(buffer);
    }
    catch (IOException e) {
      closeIfOpen(channel, firstHandler, e);
      release(buffer, channel);
      return false;
    }
    catch (Throwable thr) {
      LOG.error("IO_NIO_UNABLE_TO_PROCESS_READ", this, thr);
      channel.close();
      release(buffer, channel);
      return false;
    }

    switch (result) {
      // -2 is a NetworkChannel result beyond the -1 end of stream. The buffer is kept, and
      // readRequired is still true, so the next run reads again.
      case -2:
        storeOrRelease(buffer, channel);
        // Need to reschedule this so the writer will become available
        // but realize that this can complete in a different thread
        schedule();
        return false;
      case -1:
        // The handler sees EOF before the task is closed.
        firstHandler.handleEOF();
        closeIfOpen(channel, firstHandler);
        release(buffer, channel);
        return false;
      // A buffer with no data goes back to the pool rather than being held while idle. Either way,
      // read interest is resubscribed.
      case 0:
        LOG.trace("'{}' read no bytes {}", this, buffer);
        if (buffer.position() == 0) {
          release(buffer, channel);
        }
        else {
          // keep the partially filled buffer for the next read
          storeOrRelease(buffer, channel);
        }
        // We need to resubscribe interest for reading.
        channel.registerForRead();
        return false;
      default:
        LOG.trace("'{}' after read {}", this, buffer);
        // For example, 20 stored bytes plus 100 read give position 120. After flip the handler
        // sees position 0 and limit 120.
        buffer.flip();
        return true;
    }
  }

  /**
   * Handles current input
   * 
   * @param buffer
   *          Assumed to be flipped
   * @param channel
   * @return If non-null, more input to process
   */
  private NetworkChannel handleInput(ByteBuffer buffer, NetworkChannel channel) {
    // Input is already shut down, so the data is dropped and nothing more is scheduled.
    if (channel.isInputShutdown()) {
      release(buffer, channel);
      return null;
    }

    ReadControlSource.ReadControl control;

    try {
      control = handler.handleInput(buffer);
    }
    catch (IOException e) {
      closeIfOpen(channel, handler, e);
      release(buffer, channel);
      return null;
    }
    catch (Throwable thr) {
      LOG.error("IO_NIO_UNABLE_TO_PROCESS_READ", this, thr);
      channel.close();
      release(buffer, channel);
      return null;
    }

    LOG.trace(
        "'{}' returned {}, buffer={}",
        this,
        control,
        buffer);

    switch (control.getAction()) {
      case SWITCH_HANDLER:
        return handleSwitchHandler(buffer, control, channel);
      case SUSPENDED_SWITCH_HANDLER:
        return handleSuspendedSwitchHandler(buffer, control, channel);
      case RESCHEDULE:
        return handleReschedule(buffer, channel, this.handler.inboundThreadAffinityKey());
      case PARTIAL:
        return handlePartial(buffer, channel);
      case COMPLETE:
        return handleComplete(buffer, channel);
      case SUSPENDED_COMPLETE:
        return handleSuspendComplete(buffer, control, channel);
      case COMPLETE_REVERSE:
        return handleCompleteReverse(channel, buffer);
      case CLOSE:
        return handleClose(channel, buffer);
      default:
        // Unless we close, we cannot cope with this
        return handleClose(channel, buffer);
    }
  }

  /**
   * Handle action SWITCH_HANDLER
   * 
   * @param buffer
   * @param control
   * @param channel
   * @return the next handler's channel, or <code>null</code> if rescheduled
   */
  private NetworkChannel handleSwitchHandler(
      ByteBuffer buffer,
      ReadControlSource.ReadControl control,
      NetworkChannel channel) {
    ReadChannelHandler nextHandler = control.getNextHandler();
    LOG.trace("nextHandler={}", nextHandler);

    // Pre-step: determine if thread changes
    Object previousKey = this.handler.inboundThreadAffinityKey();
    // Handover to the next handler
    this.handler = nextHandler;
    Object affinityKey = nextHandler.inboundThreadAffinityKey();

    // Keys are compared by identity, so equal but distinct keys still cause a reschedule.
    if (affinityKey != previousKey) {
      return handleReschedule(buffer, channel, affinityKey);
    }
    else {
      // The next handler continues on this thread with the same buffer, and nothing is released.
      return nextHandler.getChannel();
    }
  }

  /**
   * Handle action SUSPENDED_SWITCH_HANDLER
   * 
   * @param buffer
   * @param control
   * @param channel
   * @return <code>null</code> to stop
   */
  private NetworkChannel handleSuspendedSwitchHandler(
      ByteBuffer buffer,
      ReadControlSource.ReadControl control,
      NetworkChannel channel) {
    // Store all our resources until the future is resolved
    if (buffer.hasRemaining()) {
      storeOrRelease(buffer, channel);
      // Unprocessed bytes must be handled before reading again once resumed. With nothing left,
      // the buffer is released and the resumed run reads.
      this.readRequired = false;
    }
    else {
      release(buffer, channel);
    }

    // The future may complete on any thread. The handler is replaced before scheduling, so the
    // resumed run uses it. A failure or a non-ReadChannelHandler result closes the task.
    control.resumeAction().whenComplete((nextHandler, failed) -> {
      if (nextHandler instanceof ReadChannelHandler) {
        ReadChannelHandler rch = (ReadChannelHandler)nextHandler;

        LOG.trace(
            "'{}' handleSuspendedSwitchHandler resumed, next handler={}, remainder={}",
            this,
            nextHandler,
            this.remainder);

        this.handler = rch;
        schedule(rch.inboundThreadAffinityKey());
        return;
      }

      LOG.trace("'{}' handleSuspendedSwitchHandler cancelled", this);

      // Mimic close
      close();
    });

    // Processing resumes only through the future.
    return null;
  }

  /**
   * Handle action RESCHEDULE, or any further action
   * 
   * @param buffer
   *          The buffer to release or store, reschedule needs it
   * @param channel
   * @param affinityKey
   */
  private NetworkChannel handleReschedule(
      ByteBuffer buffer,
      NetworkChannel channel,
      Object affinityKey) {
    // The stored buffer is still flipped, so the next run must skip the read and go straight to
    // the handler.
    this.readRequired = false;
    storeOrRelease(buffer, channel);
    schedule(affinityKey);

    // Stop here, to be resumed by the scheduling
    return null;
  }

  /**
   * Handle action PARTIAL
   * 
   * @param buffer
   * @param channel
   * @return <code>null</code>
   */
  private NetworkChannel handlePartial(
      ByteBuffer buffer,
      NetworkChannel channel) {

    // If too little space is left for a further read
    if (buffer.capacity() - buffer.position() <= channel.minimumReadBufferSize()) {
      // We will double
      int newBufferSize = buffer.capacity() * 2;
      if (LOG.isWarnEnabled()) {
        LOG.warn("IO_NIO_MESSAGE_EXCEED_INPUT_BUFFER",
            newBufferSize,
            channel.getLocalAddress(),
            channel.getRemoteAddress());
      }
      
      // For example, with capacity 8192, position 8000 and a minimum read size of 256, only 192
      // bytes are free, so the 8000 bytes move to a 16384-byte buffer.
      ByteBuffer largeBuffer = channel.bufferForReading(newBufferSize);

      // Data sits in [0, position). Flipping limits the copy to exactly those bytes.
      buffer.flip();
      largeBuffer.put(buffer);

      // Release the smaller buffer
      channel.bufferPool().release(buffer);
      buffer = largeBuffer;

      storeOrRelease(buffer, channel);

    }
    else {
      // Set the limit to the capacity
      buffer.limit(buffer.capacity());
      // The limit is restored to capacity so the next doRead can append after position.
      storeOrRelease(buffer, channel);
    }

    // resubscribe for incoming reads
    channel.registerForRead();

    return null;
  }

  /**
   * Handle action COMPLETE
   * 
   * @param buffer
   * @param channel
   * @return <code>null</code>
   */
  private NetworkChannel handleComplete(ByteBuffer buffer, NetworkChannel channel) {
    // Any bytes the handler left are discarded.
    warnIfRemaining(buffer);
    release(buffer, channel);
    channel.registerForRead();
    return null;
  }

  /**
   * Handle action COMPLETE_REVERSE
   * 
   * @param channel
   * @param buffer
   * @return <code>null</code>
   */
  private NetworkChannel handleCompleteReverse(NetworkChannel channel, ByteBuffer buffer) {
    // Release logical ownership of the selection key
    warnIfRemaining(buffer);
    release(buffer, channel);
    // The key's registration is given up instead of renewing read interest.
    channel.cancelRegistration();
    return null;

  }

  /**
   * Handle action SUSPENDED_COMPLETE
   * 
   * @param buffer
   * @param control
   * @param channel
   * @return <code>null</code>
   */
  private NetworkChannel handleSuspendComplete(
      ByteBuffer buffer,
      ReadControlSource.ReadControl control,
      NetworkChannel channel) {
    // Release until the future is resolved
    warnIfRemaining(buffer);
    // No buffer is held while waiting. On success, read interest is renewed through the handler
    // current at that time.
    release(buffer, channel);

    control.resumeAction().whenComplete((complete, failed) -> {
      if (failed == null) {
        this.handler.getChannel().registerForRead();
      }
      else {
        LOG.trace("'{}' handleSuspendComplete cancelled", this);

        // Mimic close
        close();
      }
    });

    return null;
  }

  /**
   * Handle action CLOSE, and any unexpected action
   * 
   * @param channel
   * @param buffer
   * @return <code>null</code>
   */
  private NetworkChannel handleClose(NetworkChannel channel, ByteBuffer buffer) {
    closeIfOpen(channel, this.handler);
    release(buffer, channel);
    return null;
  }

  // Take the buffer from the remainder (or allocate) and mark the remainder
  // as PROCESSING
  // If null, allocate a new buffer
  // If <bytebuffer>, this is processing it
  // PROCESSING or CLOSING are not expected here
  private ByteBuffer reserveBuffer(NetworkChannel channel) {
    // getAndSet marks the task busy in the same step that takes the stored buffer.
    ByteBuffer r = REMAINDER.getAndSet(this, PROCESSING);
    if (r == null) {
      return channel.bufferForReading(this.bufferCapacity);
    }
    assert r != PROCESSING && r != CLOSING : "PROCESSING";
    return r;
  }

  /**
   * Closes the task with an error, only if the channel is open.
   *
   * @param channel the channel
   * @param h the handler
   * @param reason the reason for closing
   */
  private void closeIfOpen(
      NetworkChannel channel,
      ReadChannelHandler h,
      IOException reason) {
    if (channel.isOpen()) {
      h.closeTaskOnError(reason);
      LOG.trace("'{}' closed", this, reason);
    }
  }

  /**
   * Closes the task, only if the channel is open.
   *
   * @param channel the channel
   * @param h the handler
   */
  private void closeIfOpen(
      NetworkChannel channel,
      ReadChannelHandler h) {
    if (channel.isOpen()) {
      h.closeTask();
      LOG.trace("'{}' closed", this);
    }
  }

  /**
   * Returns the buffer to the pool and marks the remainder as not owned.
   *
   * @param buffer
   *          The buffer
   */
  private void release(
      ByteBuffer buffer,
      NetworkChannel channel) {
    // Clearing to null also clears a CLOSING mark set while this run was processing.
    channel.bufferPool().release(buffer);

    ByteBuffer r = this.remainder;
    assert r == null || r == buffer || r == PROCESSING || r == CLOSING : r;

    // Signal we don't own anything
    REMAINDER.set(this, null);
  }

  /**
   * Atomically store unprocessed buffer
   * 
   * @param buffer
   *          The buffer to store or release to the pool if ownership in doubt
   */
  private void storeOrRelease(
      ByteBuffer buffer,
      NetworkChannel channel) {
    // Fails only when releaseRemainder has swapped PROCESSING for CLOSING. The buffer then goes
    // back to the pool here, and CLOSING stays.
    if (!REMAINDER.compareAndSet(this, PROCESSING, buffer)) {
      // REMAINDER no longer PROCESSING, so there was a close
      channel.bufferPool().release(buffer);
    }
  }

  private void warnIfRemaining(ByteBuffer buffer) {
    if (buffer.hasRemaining()) {
      LOG.debug(
          "{}: {} left unprocessed bytes in buffer {}",
          this,
          this.handler,
          buffer);
    }
  }

  /**
   * Notification of connection timeout from channel.
   */
  public void onConnectionTimeout() {
    ReadChannelHandler h = this.handler;
    // Only a connection handler on an open channel is timed out.
    if (h.isConnectionHandler() && h.getChannel().isOpen()) {
      close(new InterruptedByTimeoutException());
    }
  }

  /**
   * Close the task and release buffers.
   */
  void close() {
    // The handler is read once so the channel and the handler that closes it match.
    ReadChannelHandler h = this.handler;
    closeIfOpen(h.getChannel(), h);
    releaseRemainder(h);
  }

  /**
   * Close the task for the given channel and release buffers. A handler that has since moved to
   * another channel is not closed: the close of an old connection must not close its successor.
   *
   * @param channel the channel being closed
   */
  void close(NetworkChannel channel) {
    ReadChannelHandler h = this.handler;
    if (h.getChannel() == channel) {
      closeIfOpen(channel, h);
    }
    releaseRemainder(h);
  }

  /**
   * Close the task and release buffers.
   */
  void close(IOException reason) {
    ReadChannelHandler h = this.handler;
    closeIfOpen(h.getChannel(), h, reason);
    releaseRemainder(h);
  }

  /**
   * Tell the channel that we are closing so it can release its remaining buffer
   */
  void releaseChannelRemainingBuffer() {
    this.handler.getChannel().releaseRemainingBufferOnClose();
  }

  /**
   * Atomically release the remainder buffer on close.
   * 
   * @param h
   */
  private void releaseRemainder(ReadChannelHandler h) {
    // May happen repeatedly or even concurrently if multiple shutdowns
    // as such we need to be a CAS loop
    for (;;) {
      // Repeats until a compare-and-set succeeds or there is nothing left to release.
      ByteBuffer r = this.remainder;
      if (r == null || r == CLOSING) {
        // No buffer to release, or closed before
        break;
      }

      // If the buffer is being processed, mark as CLOSING so the
      // processing releases it
      if (r == PROCESSING) {
        // The processing thread sees CLOSING and releases the buffer itself.
        if (REMAINDER.compareAndSet(this, r, CLOSING)) {
          break;
        }
        // go to start of loop
        continue;
      }

      // A stored buffer that nobody is processing; release it
      if (REMAINDER.compareAndSet(this, r, null)) {
        // The remainder was cleared by compare-and-set first, so only one concurrent closer
        // returns this buffer to the pool.
        release(r, h.getChannel());
        break;
      }
    }
  }

  /**
   * Ensure that this Task is scheduled for execution. This call will queue the
   * task on the executor and return immediately.
   * <p>
   * The method executed on the other thread will be the <code>run()</code>
   * method.
   */
  void schedule() {
    assert this.handler.getChannel() != null : "InboundTask handler channel was null but" +
        " selector was registered for read";

    schedule(this.handler.inboundThreadAffinityKey());
  }

  private void schedule(Object key) {
    this.inboundThreadPool.execute(key, this);
  }

  /**
   * Sets the specified write callback, which is to be invoked when the write is
   * ready.
   *
   * @param writeCallback the OpCallback.
   */
  public void setWriteCallback(SelectorOpCallback writeCallback) {
    this.writeCallback = writeCallback;
  }

  /**
   * Gets the current write callback and clears it, so a subsequent call
   * returns <code>null</code> until {@link #setWriteCallback(SelectorOpCallback)}
   * is called again.
   *
   * @see #setWriteCallback(SelectorOpCallback)
   *
   * @return the current write callback
   */
  public SelectorOpCallback getWriteCallback() {
    // Clearing means each callback set is returned at most once.
    SelectorOpCallback result = this.writeCallback;
    this.writeCallback = null;
    return result;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format("%s@%x %s",
        this.getClass().getSimpleName(),
        Integer.valueOf(hashCode()),
        this.handler);
  }

}
