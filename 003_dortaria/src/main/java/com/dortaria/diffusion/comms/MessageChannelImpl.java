package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelSendResultFailure;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.io.message.MessageChannelSendResultSuccess;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.utils.COWListForEach;
import com.dortaria.diffusion.utils.Exceptions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a bi-directional message channel.
 */
public abstract class MessageChannelImpl implements MessageChannel
{
  /** log */
  private static final Logger LOG = LoggerFactory.getLogger(MessageChannelImpl.class);
  
  /** result flags when no messages sent */
  protected final static MessageChannelSendResultSuccess NO_MESSAGES_SENT = new MessageChannelSendResultSuccess(0, 0);

  /** reused result object */
  private final MessageChannelSendResultSuccess theReusableResult = new MessageChannelSendResultSuccess();
  
  /** Connection capabilities ... */
  private final ConnectionCapabilities theCapabilities;
  
  /** Output buffers */
  private final ThreadLocalBuffers theOutputBuffers;
  /**
   * This flag is fixed at construction and decides which buffer getOutputBuffer returns.
   */
  private final boolean thisUsesThreadLocalBuffers;
  
  /** Output buffer */
  private final ByteBuffer theOutputBuffer;
  
  /** Message channel listeners */
  private CopyOnWriteArrayList<MessageChannelListener> theMessageChannelListeners = new CopyOnWriteArrayList<MessageChannelListener>();
  
  /** Flags that set the channel state */
  private boolean thisIsClosed = false;

  /** current state of this channel */
  private volatile MessageChannelState theState = MessageChannelState.IDLE;
  
  /** output message impl (non logical) */
  protected MessageImpl theMessageBeingSent;

  /**
   * Constructor. These channels make use of thread local buffers for message and
   * data output.
   */
  public MessageChannelImpl(ConnectionCapabilities capabilities, ThreadLocalBuffers outputBuffers)
  {
    // Initialize ...
    theCapabilities = capabilities;
    theOutputBuffers = outputBuffers;
    // The channel owns no buffer here. Each calling thread gets its own from theOutputBuffers.
    theOutputBuffer = null;
    thisUsesThreadLocalBuffers = true;
  }

  /**
   * Alternative constructor that permits explicitly sizing the output buffer and disabling
   * the use of thread-local buffers. 
   */
  public MessageChannelImpl(ConnectionCapabilities capabilities, int outputBufferSize)
  {
    // Initialize ...
    theCapabilities = capabilities;
    // A size of zero or less leaves the channel with no output buffer, so getOutputBuffer then
    // returns null.
    if (outputBufferSize > 0)
    {
      theOutputBuffer = ByteBuffer.allocate(outputBufferSize);
    }
    else
    {
      theOutputBuffer = null;
    }
    theOutputBuffers = null;
    thisUsesThreadLocalBuffers = false;
  }

  /**
   * Amount of additional data overheads (eg HTTP encoding) required to write messages into this channel.
   */
  public int getPacketOverhead()
  {
    // Subclasses whose framing adds bytes override this. messageSpace adds it to every message.
    return 0;
  }
  
  /**
   * Set the state of the channel and notify listeners.
   */
  protected final void changeState(MessageChannelState newState)
  {
    // Setting the current state again does nothing and notifies nobody.
    if (theState != newState)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace("{}: Channel state changed from {} to {}.", getChannel().toString(), theState, newState);
      }

      theState = newState;
      // Listeners run on the thread that changes the state, after the field has been updated.
      notifyMessageChannelStateChanged(newState);
    }
  }
  
  /**
   * Get the current state of this message channel.
   */
  public final MessageChannelState getState()
  {
    return theState;
  }

  /**
   * Add a listener.
   */
  public final void addListener(MessageChannelListener listener)
  {
    theMessageChannelListeners.add(listener); 
  }
  
  /**
   * Remove a listener.
   */
  public final void removeListener(MessageChannelListener listener)
  {
    theMessageChannelListeners.remove(listener);
  }
  
  /**
   * Capabilities of this channels.
   */
  public final ConnectionCapabilities getCapabilities()
  {
    return theCapabilities;
  }
  
  /**
   * Get the send buffer, either the thread local buffer or this channel's own buffer. 
   */
  public final ByteBuffer getOutputBuffer()
  {
    if (thisUsesThreadLocalBuffers)
    {
      return theOutputBuffers.get();
    }
    else
    {
      return theOutputBuffer;
    }
  }

  /**
   * Determine whether the channel has been closed.
   * @return true if so
   */
  public final boolean isClosed()
  {
    return thisIsClosed;      
  }
  
  /**
   * Closes the message channel.
   * 
   * @param reason Reason
   * @param cause Exception causing close, or null to close normally.
   */
  public final boolean close(MessageChannelClosedReason reason, Throwable cause)
  {
    // Only the first close runs doClose and notifies listeners. Later calls return false.
    if (thisIsClosed)
    {
      return false;  
    }
    else
    {
      thisIsClosed = true;
      
      // Close underlying chanel resources
      try
      {
        // A failure in doClose is logged and does not stop the state change or the close
        // notification.
        doClose();
      }
      catch (Throwable e)
      {
        LOG.warn("Error on close", e);
      }      
      
      // The state change must go out before the close notification, because
      // notifyMessageChannelClosed clears the listener list.
      changeState(MessageChannelState.CLOSED);
      notifyMessageChannelClosed(reason, cause);
      return true;
    }
  }
  
  /**
   * Something to write before the buffer gets filled up with messages.
   * 
   * Adds an opportunity to plan the encoding of the buffer.
   * 
   * @param messagesBuffer
   * @throws Exception
   */
  protected void writeBufferPreamble(ByteBuffer messagesBuffer) throws Exception
  {
  }
  
  /**
   * Estimate how much space in the output buffer a message requires.
   * 
   * This implementation returns the size of the buffer + overheads.
   */
  protected int messageSpace(ByteBuffer messageBuffer)
  {
    // For example, a 200-byte message with a 30-byte packet overhead needs 230 bytes.
    return messageBuffer.limit() + getPacketOverhead();
  }
  
  /**
   * Write a message to the output buffer.
   * 
   * This implementation simply copies the message, subclasses may implement. 
   * 
   * @param messageBuffer
   * @param outputBuffer
   * @param first
   * @throws MessageException
   */
  protected void writeMessageToBuffer(ByteBuffer messageBuffer, ByteBuffer outputBuffer, boolean first) throws MessageException
  {
    // This copies from the message buffer's position to its limit and advances both buffers'
    // positions.
    outputBuffer.put(messageBuffer);
  }
  
  /**
   * Perform any final fixes to the buffer before writing. 
   */
  protected void writeBufferPostamble(ByteBuffer messagesBuffer) throws Exception
  {
  }
  
  /**
   * Attempts to write buffered data to the channel.  If the write was successful, then
   * messages dequeued for the buffer are flagged.
   * 
   * @param outputBuffer containing data
   * @param feeder feeder from which messages were dequeued
   * @param messagesDequeued messages in output buffer
   * @param abort whether an abort send packet was output (eg HTTP)
   * @param hasMore whether more messages are remaining following this dequeue.
   * @throws MessageChannelException
   */
  protected final MessageChannelSendResult writeBuffer(ByteBuffer outputBuffer, MessageChannelFeeder feeder, List<ChannelMessage> messagesDequeued, boolean abort, boolean hasMore) throws MessageChannelException, EOFException
  {
    // Channel
    NIOBufferedChannel channel = getChannel();
    
    // Buffer size 
    int bytesToWrite = (outputBuffer.remaining());
    
    // Write the data ..
    while (true)
    {
      // The loop writes until the buffer is drained, until EOF (a negative length), or until the
      // channel accepts nothing (zero). In the last case the rest is left for a partial send.
      int len = channel.nonBlockingWrite(outputBuffer);

      if (len < 0)
      {
        throw new EOFException("EOF");
      }
      else
      if (len > 0)
      {
        if (!outputBuffer.hasRemaining())
        {
          break;
        }
      }
      else
      {
        break;
      }

    }
    
    // Success is decided by hasFinishedWriting, not by how the loop ended.
    if (channel.hasFinishedWriting())
    {
      // Log messages that have been sent
      MessageLogger.logMessages(feeder.toString() + " : Writing", messagesDequeued);
      
      // Do end-of-batch stuff ...
      theReusableResult.setNumberOfMessagesSent(messagesDequeued.size());
      // bytesToWrite is the buffer's remaining count before writing, so it covers the whole batch,
      // not just the last write.
      theReusableResult.setNumberOfBytesWritten(bytesToWrite);
      theReusableResult.setHasMore(hasMore);
      
      writeBufferComplete(bytesToWrite, abort);
      // The same result object is returned for every full send, so a caller must not keep it past
      // the next send on this channel.
      return theReusableResult;
    }
    else
    {
      // BLOCKED is announced to listeners before the partial result is returned.
      changeState(MessageChannelState.BLOCKED);
      
      // The list is copied so the partial result does not share the caller's list. The start time
      // is used to time the resumed send.
      MessageChannelSendResultPartial partialResult = new MessageChannelSendResultPartial
        (bytesToWrite, 
         new ArrayList<ChannelMessage>(messagesDequeued),
         abort,
         hasMore,
         System.currentTimeMillis());
      
      if (LOG.isTraceEnabled()) LOG.trace("{}: partial send...", feeder.toString());
      
      // There's still data in the output buffer
      return partialResult;
    }
  }

  /**
   * Completes a partial send, logging messages sent and notifying listeners.
   * 
   * @param partialState
   */
  public final void resumePartial(MessageChannelSendResultPartial partialState)
  {
    try
    {
      ByteBuffer buffer = getChannel().getOutputBuffer();
      // Messages are re-logged only when the channel has an output buffer and message logging is
      // on.
      if (buffer != null && MessageLogger.isEnabled()) 
      {
        try
        {
          MessageLogger.logMessages("Retrying send", partialState.getMessagesDequeued());
        }
        catch (Throwable ex)
        {
          // Logging failures do not affect the send
        }
      }
      
      // Flush
      getChannel().nonBlockingFlush();
  
      // Whether all written
      if (getChannel().hasFinishedWriting())
      {
        // Close if an abort was requested
        writeBufferComplete(partialState.getNumberOfBytesWritten(), partialState.isAbortRequested());
        
        // Completed  
        long took = System.currentTimeMillis() - partialState.getStartedAt();
        if (LOG.isTraceEnabled()) LOG.trace("Partial send completed after: {} ms", took);
        // A fresh success object is built here rather than reusing theReusableResult.
        notifySendComplete(new MessageChannelSendResultSuccess(partialState.getNumberOfMessagesSent(), 
                                                               partialState.getNumberOfBytesWritten(),
                                                               partialState.hasMore()));
      }
      else
      {
        // Return same state
        notifySendComplete(partialState);
      }  
    }
    catch (Throwable ex)
    {
      // Any failure while resuming, including in writeBufferComplete, is reported to listeners as
      // a WRITE_ERROR and not rethrown.
      MessageChannelClosedReason reason = MessageChannelClosedReason.WRITE_ERROR;
      notifySendComplete(new MessageChannelSendResultFailure(reason, ex));
    } 
  }
  
  /**
   * Close the channel if a abort packet was sent.
   * 
   * @param bytesWritten
   * @param abort
   */
  public void writeBufferComplete(int bytesWritten, boolean abort)
  {
    // Because close is idempotent, an abort on an already closed channel only returns false.
    if (abort)
    {
      // Close here, leaving connection to flush.
      close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
    } 
  }
  
  /**
   * Close the message channel and return a failure.
   * @param ex
   * @param feeder
   * @return failure
   */
  protected final MessageChannelSendResultFailure sendFailedResult(Throwable ex, MessageChannelFeeder feeder)
  {
    MessageChannelClosedReason reason;
    // An exception that is or contains an IOException counts as a write error. Anything else is
    // unexpected.
    if (Exceptions.containsInstanceOf(ex, IOException.class))
    {
      reason = MessageChannelClosedReason.WRITE_ERROR;
    }
    else
    {
      reason = MessageChannelClosedReason.UNEXPECTED_ERROR;      
    }
    
    // The channel closes, and close listeners are told, before the failure result is returned.
    close(reason, ex); 
    
    return new MessageChannelSendResultFailure(reason, ex);
  }
  
  /**
   * Get the NIO channel.
   */
  public abstract NIOBufferedChannel getChannel();
  
  /**
   * Internal close of channel - Clean up open streams and the like.
   */
  protected abstract void doClose();
  
  /**
   * Sends messages from a feeder to the output channel and notifies listeners of the result.
   * 
   * Subclasses override doSendMessages in order to provide the implementation.
   */
  public final void sendMessages(MessageChannelFeeder feeder)
  {
    // Completion of send notifies listeners 
    MessageChannelSendResult result = doSendMessages(feeder);
    // Every outcome, whether full, partial or failed, reaches the caller only through listeners.
    notifySendComplete(result);
  }
  
  /**
   * Notify listeners of the completion of a send.
   * @param result The result of the send (including if the send is partial)
   */
  private void notifySendComplete(MessageChannelSendResult result)
  {
    // Notify the listeners of the result ...
    Object[] objects = COWListForEach.getArray(theMessageChannelListeners);
    // The loop works on a snapshot array, so listeners added or removed during notification do not
    // affect this round.
    for (int i=0; i < objects.length; i++)
    {
      MessageChannelListener listener = (MessageChannelListener)objects[i];
      try
      {
        // A listener that throws is logged and skipped, so the remaining listeners still get the
        // result.
        listener.messageSendComplete(this, result);
      }
      catch (Throwable e)
      {
        LOG.warn("Exception caugh while notifying MessageChannelListener", e);
      }
    }
  }
    
  /**
   * Notify listeners that this connection has been closed.
   * 
   * @param reason for close
   * @param cause exception if abnormal close
   */
  private void notifyMessageChannelClosed(MessageChannelClosedReason reason, Throwable cause)
  {
    // With no listeners, a MessageChannelException cause is logged here so the error is still
    // recorded.
    if (!theMessageChannelListeners.isEmpty())
    {
      // Notify listeners
      for (MessageChannelListener listener : theMessageChannelListeners)
      { 
        try
        {
          // Notify listeners with exception if error
          listener.messageChannelClosed(this, reason, cause);
        }
        catch (Throwable ex)
        {
          if (LOG.isWarnEnabled()) LOG.warn("Exception caught while notifying MessageChannelListener", ex);
        }
      }
    }
    else
    {
      if (cause instanceof MessageChannelException)
      {
        MessageChannelException mcException = (MessageChannelException)cause;
        mcException.log(toString());
      }
      if (LOG.isTraceEnabled()) LOG.trace("{}: closed.", this);
    }
    
    // Clear the listeners
    theMessageChannelListeners.clear();
  }
  
  
  /**
   * Notify listeners that the state of this interface has changed.
   * 
   * @param newState the new state
   */
  private void notifyMessageChannelStateChanged(MessageChannelState newState)
  {
    // Notify the listeners of the result ...
    Object[] objects = COWListForEach.getArray(theMessageChannelListeners);
    for (int i=0; i < objects.length; i++)
    {
      MessageChannelListener listener = (MessageChannelListener)objects[i];
      try
      {
        listener.messageChannelStateChanged(newState);
      }
      catch (Throwable e)
      {
        LOG.warn("Exception caugh while notifying MessageChannelListener", e);
      }
    }
  }

  /**
   * Dispatch an incoming message to any listeners.
   * 
   * @param message received
   * @throws MessageChannelException if the MessageChannel should stop receiving messages
   * 
   */
  protected final void notifyMessageRecieved(ChannelMessage message) throws MessageChannelException
  {    
    // Messages that arrive with no listener are dropped and only noted at debug level.
    if (!theMessageChannelListeners.isEmpty())
    {      
      // Distribute to all listeners
      for (MessageChannelListener listener : theMessageChannelListeners)
      {
        try
        {
          listener.messageReceived(this, message);
        }
        catch (MessageChannelException ex)
        {
          throw ex;
        }
        catch (Throwable ex)
        {
          if (LOG.isWarnEnabled()) LOG.warn("Exception caugh while notifying MessageChannelListener", ex);
        }    
      }
    }
    else
    {
      if (LOG.isDebugEnabled()) LOG.debug("Message discarded - no listener.");
    }
  } 
    
  /**
   * Drain the feeder sending messages to the output buffer.
   * 
   * @param feeder
   * @return result
   */
  protected abstract MessageChannelSendResult doSendMessages(MessageChannelFeeder feeder);

}
