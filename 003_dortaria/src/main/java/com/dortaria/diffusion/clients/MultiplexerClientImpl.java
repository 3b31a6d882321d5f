package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.comms.CommsUtils;
import com.dortaria.diffusion.comms.MessageChannelImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerClientWriteSelectorHelper;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.throttling.BufferIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.Throttler;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multiplexer Client Implementation.
 * <p>
 * NOT MULTI-THREAD SAFE other than where specified. This should only be called from the appropriate thread -such as
 * the Multiplexer thread.
 */
public class MultiplexerClientImpl implements MultiplexerClient, MessageChannelListener {

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MultiplexerClientImpl.class);

  /**
   * The message Queue for this client.
   */
  private final OutboundMessageQueue messageQueue;

  /**
   * The current queue size.
   */
  private final AtomicInteger currentQueueSize = new AtomicInteger();

  /**
   * The largest queue size. This data is written on one thread and may be requested on another.
   */
  private final AtomicInteger largestQueueSize = new AtomicInteger();

  /**
   * The outbound client connection.
   */
  private final OutboundClientConnection clientConnection;

  /**
   * The message channel.
   */
  private MessageChannel messageChannel;

  /**
   * The multiplexer that the client is registered on, if any.
   */
  private Multiplexer multiplexer;

  /**
   * Construct a MultiplexerClient from a client and it's message queue.
   *
   * @param client       the client
   * @param messageQueue the client's message queue
   */
  public MultiplexerClientImpl(
    OutboundClientConnection client,
    OutboundMessageQueue messageQueue) {

    clientConnection = client;
    this.messageQueue = messageQueue;
  }

  @Override
  public Multiplexer getMultiplexer() {
    return multiplexer;
  }

  @Override
  public void setMultiplexer(Multiplexer theMultiplexer) {
    multiplexer = theMultiplexer;
  }

  /**
   * Is the multiplexer client registered on a multiplexer?
   *
   * @return true if registered
   */
  public boolean isRegistered() {
    return multiplexer != null;
  }

  OutboundClientConnection getClientConnection() {

    return clientConnection;
  }

  private MessageChannel getMessageChannel() {
    return messageChannel;
  }

  OutboundMessageQueue getMessageQueue() {
    return messageQueue;
  }

  @Override
  public boolean isReadyToSend() {

    // Ready only when a channel is attached and idle.
    return messageChannel != null && messageChannel.getState() == MessageChannelState.IDLE;
  }

  @Override
  public void sendMessages() {

    if (!(hasMessages() && isReadyToSend())) {

      return;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Sending messages...");
    }

    MessageChannel channel = getMessageChannel();
    if (channel != null) {
      channel.sendMessages(this);
    }
  }

  @Override
  public boolean hasMessages() {
    return getMessageQueue().hasAvailableMessages();
  }

  @Override
  public String getClientID() {
    return clientConnection.getClientID();
  }

  @Override
  public boolean queueMessage(Message message, MessagePriority priority) {
    // While unregistered, messages are refused and false is returned.
    if (canReceive()) {

      MessageImpl messageImpl = (MessageImpl) message;

      // if the queue is full we want to write data immediately
      if (isReadyToSend() && isQueueFull()) {
        // The channel may take queued messages before this one is offered to the full queue.
        sendMessages();
      }

      return offerToClientQueue(priority, messageImpl);
    }

    return false;
  }

  /**
   * The counter counts the message before it is queued. Every path then resets the counter from
   * the queue's real size. Hitting the queue limit closes the client with
   * MESSAGE_QUEUE_LIMIT_REACHED.
   */
  private boolean offerToClientQueue(MessagePriority priority, MessageImpl messageImpl) {
    boolean maxChanged = incrementSize();
    try {
      if (getMessageQueue()
        .queueMessage(messageImpl, priority)) {

        setSizeFromQueue(maxChanged);
        return true;
      }

      setSizeFromQueue(maxChanged);
      return false;
    }
    catch (MessageQueueLimitException ex) {

      setSizeFromQueue(maxChanged);
      initiateClose(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED, null);
      return false;
    }
  }

  /**
   * Full means the size exactly equals the maximum.
   */
  private boolean isQueueFull() {
    return getMessageQueue().size() == getMessageQueue()
      .getMaximumQueueSize();
  }

  /**
   * Initiate a close on the multiplexer. If the close is not recoverable, the client will be unregistered from the
   * multiplexer.
   *
   * @param closeReason the reason for closing the client
   * @param ex          the exception that caused the close
   */
  void initiateClose(ClientCloseReason closeReason, Throwable ex) {
    // Does nothing once unregistered, so repeated calls after an unrecoverable close are no-ops.
    // For a recoverable reason the registration, channel and queue are kept.
    if (isRegistered()) {

      // Clean up resources alloc'd to the client if we don't expect to reconnect.
      if (!closeReason.isRecoverable()) {
        if (messageChannel != null) {
          messageChannel.removeListener(this);
          messageChannel = null;
        }
        // multiplexer is used here before it is cleared on the next line.
        multiplexer.unregister(this);
        multiplexer = null;
        messageQueue.clear();
        currentQueueSize.set(0);
      }

      // The close runs on a background thread. If it cannot be scheduled, it runs synchronously on
      // the current thread.
      try {
        backgroundInvokeClientClose(closeReason, ex);
      }
      catch (Exception e) {

        if (LOG.isErrorEnabled()) {

          LOG.error(
            I18nUtils.getText("CLIENTS_FAILED_TO_QUEUE_BACKGROUND_CLOSE"),
            clientConnection,
            e);
        }

        // Asynchronous close has failed so close the connection now
        clientConnection.close(closeReason, ex);
      }
    }
  }

  /**
   * Call {@link OutboundClientConnection#close(ClientCloseReason, Throwable)} on the connection from a background
   * thread.
   *
   * @throws APIException if the close cannot be scheduled
   */
  protected void backgroundInvokeClientClose(final ClientCloseReason closeReason, final Throwable ex)
    throws APIException {

    ThreadService.getBackgroundThreadPool()
      .execute(new RunnableTask() {

        @Override
        public void run() {
          clientConnection.close(closeReason, ex);
        }
      });
  }

  /**
   * Clean up the resources allocated to the client.
   *
   * @param closeReason the reason for the close
   * @param ex          the exception which caused the close
   */
  void notifyClose(ClientCloseReason closeReason, Throwable ex) {
    // Performs the same teardown as an unrecoverable initiateClose, but without closing the
    // connection. No-op when unregistered.
    if (isRegistered()) {

      if (messageChannel != null) {
        messageChannel.removeListener(this);
        messageChannel = null;
      }
      multiplexer.unregister(this);
      multiplexer = null;
      messageQueue.clear();
      currentQueueSize.set(0);
    }
  }

  /**
   * Retrieve the current queue size from the queue, and update related state. This may be called after the current size
   * has been incremented ready for queueing a message. If this is the case <code>revertMax</code> will be true. This
   * means the largest size for queueing the next message may be one less than the last recorded max. This stops the max
   * continually growing by 1 and only giving one good max value before it stops.
   *
   * @param revertMax should the largest queue size check be one less before queueing
   *
   * @return true if the largest queue size grew
   */
  private boolean setSizeFromQueue(boolean revertMax) {

    // Example: the largest size is 5 and the current size is 5. incrementSize raises both to 6 and
    // returns true. If the queue then reports 5, revertMax gives max 5, and 5 <= 5 resets the
    // largest size to 5 instead of leaving 6, a size the queue never held.
    int newQueueSize = getMessageQueue().size();
    currentQueueSize.lazySet(newQueueSize);
    int max = largestQueueSize.get();
    if (revertMax) {
      max--;
    }
    if (max <= newQueueSize) {
      largestQueueSize.lazySet(newQueueSize);
      return true;
    }
    return false;
  }

  /**
   * Update statistics before queueing a message. Essentially this <code>incrementAndGet</code> for the current size and
   * does the same for the largest size if required.
   *
   * @return true if the largest queue size increased
   */
  private boolean incrementSize() {
    // This read-then-write is not an atomic increment. It relies on a single writing thread, while
    // lazySet lets other threads read the counters.
    int newQueueSize = currentQueueSize.get() + 1;
    currentQueueSize.lazySet(newQueueSize);
    if (largestQueueSize.get() < newQueueSize) {
      largestQueueSize.lazySet(newQueueSize);
      return true;
    }
    return false;
  }

  private void decrementSize() {
    currentQueueSize.lazySet(currentQueueSize.get() - 1);
  }

  private boolean canReceive() {

    return isRegistered();
  }

  /*
   * Message channel listener methods
   */

  @Override
  public ChannelMessage pollNextMessage() {
 
    // Decrements first and restores the count if the queue was empty, so the count is unchanged
    // when nothing is polled.
    decrementSize();
    MessageImpl message = getMessageQueue().poll();
    if (message == null) {
      incrementSize();
    }
    
    return message;
  }

  @Override
  public boolean prepareToWrite(ChannelMessage channelMessage) {
    MessageImpl message = (MessageImpl) channelMessage;
    boolean write = true;
    if (message.isAckRequired()) {
      // A message that needs an ack is written only if the ack manager's sendAck returns true.
      write =  ClientAckManager.INSTANCE.sendAck(message.getAckId(), clientConnection.getClientID());
    }
    return write;
  }
  
  @Override
  public void requeueMessage(ChannelMessage message) {

    // A requeued message is counted again, and is dropped if the client is no longer registered.
    if (canReceive()) {

      incrementSize();
      getMessageQueue().requeue((MessageImpl) message);
    }
  }

  /**
   * Get the current queue size. Approximate due to the current multiplexer update/snapshot model.
   *
   * @return current size
   */
  public int getCurrentQueueSize() {
    return currentQueueSize.get();
  }

  /**
   * Get the largest queue size for the current period. Approximate due to the current multiplexer update/snapshot
   * model.
   *
   * @return largest value
   */
  public int getLargestQueueSize() {

    return largestQueueSize.get();
  }

  /**
   * get the conflation count for the client.
   *
   * @param reset should the counters be reset
   *
   * @return the conflation count
   */
  public long getConflationCount(boolean reset) {

    return getMessageQueue().getConflationCount(reset);
  }

  @Override
  public String toString() {
    return "MultiplexerClient[" + getClientID() + "]";
  }

  /**
   * Set the message channel.
   *
   * @param newChannel channel to be associated with the client
   */
  public void setMessageChannel(MessageChannel newChannel) {

    // Setting the same channel again does nothing. Otherwise this listener moves from the old
    // channel to the new one, and null just detaches.
    if (newChannel != messageChannel) {
      if (messageChannel != null) {
        messageChannel.removeListener(this);
      }
      if (newChannel != null) {
        newChannel.addListener(this);
      }
      messageChannel = newChannel;
    }
  }

  @Override
  public void messageChannelStateChanged(MessageChannelState state) {
  }

  @Override
  public void messageReceived(MessageChannel channel, ChannelMessage message) throws MessageChannelException {
  }

  @Override
  public void messageSendComplete(MessageChannel channel, MessageChannelSendResult result) {

    // A partial send is handed to the write selector helper to complete. A failed send is ignored
    // here. A success only feeds a BUFFER_INTERVAL throttler.
    if (result.isPartial()) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Partial send rescheduled...");
      }

      MultiplexerClientWriteSelectorHelper.notifyWriteSelector(
        this,
        (MessageChannelImpl) getMessageChannel(),
        (MessageChannelSendResultPartial) result);
    }
    else {

      if (!result.hasFailed()) {

        handleSuccess(result);
      }
    }
  }

  /**
   * Handle a success reported by the channel.
   *
   * @param result the result of the send.
   */
  private void handleSuccess(MessageChannelSendResult result) {

    Throttler throttler = messageQueue.getThrottler();

    // The cast relies on the BUFFER_INTERVAL type meaning a BufferIntervalThrottler.
    if (throttler != null && throttler.getType() == ClientThrottlerType.BUFFER_INTERVAL) {

      ((BufferIntervalThrottler) throttler).writeComplete(result);
    }
  }

  @Override
  public void messageChannelClosed(
    MessageChannel channel,
    MessageChannelClosedReason reason,
    Throwable cause) {

    Multiplexer myMxer = getMultiplexer();
    // Acts only on a thread whose name contains this multiplexer's name. Closures seen on any
    // other thread are ignored.
    if (myMxer != null && Thread.currentThread()
      .getName()
      .contains(myMxer.getName())) {
      initiateClose(CommsUtils.convertChannelClosedReason(reason), cause);
      // Clears the channel after a recoverable close too, which keeps it attached in
      // initiateClose.
      messageChannel = null;
    }
  }
}
