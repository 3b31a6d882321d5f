package com.dortaria.diffusion.multiplexer.blocking;

import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.AbstractMultiplexer;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * {@link Multiplexer} that is backed by an {@link ArrayBlockingQueue}.
 */
final class BlockingMultiplexer extends AbstractMultiplexer<MultiplexerStateImpl> {

  private static final Logger LOG = I18nLogger.getLogger(BlockingMultiplexer.class);

  /**
   * Bounded at qSize; enqueueEvent decides what happens when it is full.
   */
  private final BlockingQueue<MultiplexerEvent<MultiplexerState>> eventQueue;

  /**
   * Construct.
   *
   * @param multiplexerState        this multiplexer is associated with.
   * @param qSize                   of the event queue
   * @param scheduler               use to queue events for this {@link Multiplexer} from the non-multiplexer thread
   * @param multiplexerRecorder             for recording stats
   */
  BlockingMultiplexer(MultiplexerStateImpl multiplexerState, int qSize, ScheduledExecutorService scheduler,
      MultiplexerRecorder multiplexerRecorder) {
    super(multiplexerState, scheduler, multiplexerRecorder);
    eventQueue = new ArrayBlockingQueue<>(qSize);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void enqueueEvent(MultiplexerEvent<?> event) {
    MultiplexerEvent<MultiplexerState> eventCasted = (MultiplexerEvent<MultiplexerState>) event;

    // Once stopped, nothing will poll the queue, so the event is cancelled instead of queued.
    if (isStopped()) {
      eventCasted.cancel();
      return;
    }
    // Offer event to the queue. If the queue is full, process the event if
    // we're in the Multiplexer thread, wait otherwise
    if (eventQueue.offer(eventCasted)) {
      return;
    } else if (isMultiplexerThread()) {
      processEvent(eventCasted);
      return;
    } else {
      // Before start no thread drains the queue, so blocking here would never return.
      if (isInitialising()) {
        LOG.error("MULTIPLEXER_OVERFLOW", this);
        throw new IllegalStateException("Multiplexer overflow");
      } else {
        try {
          // Other threads block until the multiplexer frees space; an interrupt is rethrown
          // unchecked.
          eventQueue.put(eventCasted);
          return;
        } catch (InterruptedException e) {
          throw new UncheckedInterruptedException(e);
        }
      }
    }
  }

  @Override
  protected void runProcessing(MultiplexerRecorder multiplexerRecorder) {
    try {
      while (!isStopped()) {
        // Process events until there are none left, process the client
        // block until next event and NextClientWakeupTime
        multiplexerRecorder.startCycle();
        multiplexerRecorder.updateTime();

        // Keeps going while each drain empties the queue; a true result means stopped and also
        // ends the outer loop.
        while (!processEvents(multiplexerRecorder)) {

          // Handle client processing

          final long timeToNextEvent = processClient(multiplexerRecorder);
          if (timeToNextEvent == 0) {
            // State has changed so need to process the event queue
            break;
          }

          // Block waiting for events and/or time progressing
          multiplexerRecorder.endCycle();
          // Waits at most until the next client timer is due; an event that arrives is handled,
          // then the queue is drained again.
          MultiplexerEvent<MultiplexerState> e = eventQueue.poll(timeToNextEvent, TimeUnit.NANOSECONDS);
          multiplexerRecorder.startCycle();
          multiplexerRecorder.updateTime();
          if (e != null) {
            processEvent(e);
            multiplexerRecorder.addEvent(1);
          }
        }
        multiplexerRecorder.endCycle();
      }
    } catch (InterruptedException e) {
      throw new UncheckedInterruptedException(e);
    }
  }

  /**
   * Processes queued events until the queue is empty or the multiplexer is stopped.
   *
   * @return true if the multiplexer has been stopped, false if the event queue was emptied
   */
  private boolean processEvents(MultiplexerRecorder multiplexerRecorder) {
    int count = 0;
    while (!isStopped()) {
      MultiplexerEvent<MultiplexerState> element = eventQueue.poll();
      if (element == null) {
        multiplexerRecorder.eventsProcessed(count);
        return false;
      } else {
        processEvent(element);
        count++;
      }
    }
    multiplexerRecorder.eventsProcessed(count);
    return true;
  }

  @Override
  protected void drainAndCancel() {
    // Runs after the state is STOPPED, so each leftover event gets cancel instead of handleEvent.
    for (MultiplexerEvent<MultiplexerState> element = eventQueue.poll(); element != null; element = eventQueue.poll()) {
      cancelEvent(element);
    }
  }

  /**
   * @return size of event queue.
   */
  int getEventQueueSize() {
    return eventQueue.size();
  }

}
