package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Common functionality required for a selector implementation (main loop).
 *
 * @param <Q> the type of queue to use for communication between threads
 */
@ThreadSafe
public abstract class AbstractUnifiedSelector<Q extends Queue<SelectorTask>>
    implements UnifiedSelector {
  private static final Logger LOG =
      I18nLogger.getLogger(AbstractUnifiedSelector.class);

  /** The NIO selector driven by the selector thread. */
  private final Selector selector;
  /** The parameters used to configure the selector. */
  private final UnifiedSelectorParameters parameters;
  /**
   * The current state of the selector. Useful for aborting new requests and
   * tasks once the selector is stopped.
   */
  private final AtomicReference<InternalState> state =
      new AtomicReference<>(InternalState.INITIAL);
  /** The listeners to notify when this selector stops. */
  private final ListenerSupport<Runnable> exitListeners =
      new COWListListenerSupport<>();
  /** Requests from other threads waiting to run on the selector thread. */
  private final Q requestQueue;
  /** The thread that runs the selector main loop. */
  private final Thread thread;
  /** Processes and dispatches keys. */
  private final SelectedKeyProcessor keyProcessor;

  /**
   * Creates a suitable implementation of selector, with Java NIO
   * implementations. This object must be initialized via {@link #start()}.
   *
   * @param name
   *                        the name to give to the backing thread
   * @param queue
   *                        the type of queue to use for requests to this
   *                        selector from other threads
   * @param parameters
   *                        the parameters used to configure the selector
   *
   */
  protected AbstractUnifiedSelector(
      String name,
      Q queue,
      UnifiedSelectorParameters parameters) {

    this.parameters = parameters;

    try {
      this.selector = Selector.open();
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to open a new selector", e);
    }
    this.keyProcessor = SelectedKeyProcessorFactory
        .createKeyProcessor(this.selector, parameters.isKeySetOptimisationDisabled());
    this.requestQueue = queue;
    this.thread = new FastThreadLocalThread(new SelectorRunnable(), name);
    this.thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
    this.thread.setDaemon(true);
  }

  @Override
  public final void start() {
    // Only the first call moves INITIAL to RUNNING and starts the thread. Later calls, or calls
    // after a stop, do nothing, so Thread.start is never called twice.
    if (changeState(InternalState.INITIAL, InternalState.RUNNING)) {
      this.thread.start();
    }
  }

  @Override
  public final void stop(long timeoutMillis) {
    LOG.info("IO_NIO_SELECTOR_STOPPING", this);
    // Joining the selector thread from itself could never succeed, so this is refused outright.
    if (this.thread == Thread.currentThread()) {
      throw new IllegalStateException(
          "Unsupported from selector thread");
    }
    // Interrupting the thread wakes a blocked select and ends the main loop through
    // DiffusionInterruptedException.
    this.thread.interrupt();
    // tryJoin returns true if the join succeeded
    if (tryJoin(this.thread, timeoutMillis)) {
      return;
    }
    // The thread did not stop in time; force the selector closed
    close(this.selector);
    // The selector has been closed underneath the still-running thread. Its next selector call
    // throws ClosedSelectorException, which ends the loop.
    LOG.error("IO_NIO_SELECTOR_SHUTDOWN_FAILURE", this);
  }

  @SuppressFBWarnings(value = "DCN_NULLPOINTER_EXCEPTION")
  private void close(Selector s) {
    try {
      s.close();
    }
    catch (IOException | NullPointerException e) {
      LOG.info("IO_NIO_SELECTOR_CLOSE_SELECTOR_FAILURE", this, e);
    }
  }

  /**
   * A timeout of 0 waits forever, as with Thread.join. Returns false if the thread is still alive
   * after the wait. An interrupt of the calling thread is rethrown unchecked.
   */
  private static boolean tryJoin(Thread thread, long timeout) {
    try {
      thread.join(timeout);
    }
    catch (InterruptedException e) {
      throw new DiffusionInterruptedException(e);
    }
    return !thread.isAlive();
  }

  @Override
  public final boolean isRunning() {
    // INITIAL, STOPPING and STOPPED all count as not running.
    return this.state.get().equals(InternalState.RUNNING);
  }

  @Override
  public final void request(SelectorTask task) {
    // ignore requests if the selector is not running
    if (!isRunning()) {
      // The task is dropped and never run, so a registration requested before start or after stop
      // is lost.
      LOG.debug("{}: ignoring request({}), state is {}",
          this,
          task,
          this.state);
      return;
    }
    // Tasks from the selector thread run inline. Queuing them could block on a full queue that
    // only this thread drains.
    if (this.thread == Thread.currentThread()) {
      processTask(this.selector, task);
    }
    else {
      // A non-blocking offer is tried first. putRequest, which may wait, is used only when the
      // queue is full.
      if (!this.requestQueue.offer(task)) {
        try {
          putRequest(this.requestQueue, task);
        }
        catch (InterruptedException e) {
          throw new DiffusionInterruptedException(e);
        }
      }
    }
    // Wakes a blocked select so the queued task is seen promptly. This also happens for inline
    // tasks.
    if (this.parameters.useWakeup()) {
      this.selector.wakeup();
    }
  }

  /**
   * Adds an exit listener.
   *
   * @param listener the listener
   */
  void addExitListener(Runnable listener) {
    this.exitListeners.add(listener);
  }

  /**
   * The exit listener is added even if the selector is not running and the registration below is
   * dropped.
   */
  @Override
  public final void registerForAccept(
      NIOConnector connector,
      ServerSocketChannel serverSocketChannel) {
    // Add exit listener to handle closing of connector
    addExitListener(() -> connector.stop());

    // submit registration task to selector
    request(s -> {
      try {
        // The connector becomes the key attachment for accept keys.
        serverSocketChannel.register(s, SelectionKey.OP_ACCEPT, connector);
      }
      catch (ClosedChannelException e) {
        // the channel was closed before it could be registered
        LOG.info("IO_NIO_ACCEPT_REGISTRATION_ABORTED", connector);
      }
    });
  }

  @Override
  public final void registerForInitialRead(
      ExecutionPool inboundThreadPool,
      int bufferCapacity,
      ReadChannelHandler initialHandler,
      ByteBuffer initialBuffer) {
    // Create the inbound task
    InboundTask task = new InboundTask(
        inboundThreadPool,
        bufferCapacity,
        initialHandler,
        initialBuffer);

    SocketChannel socketChannel = initialHandler.getChannel().getSocketChannel();

    // Create task to register channel with selector
    request(s -> {
      LOG.trace("registering {} with selector {}", initialHandler, this);
      try {
        // The channel must be non-blocking before register; otherwise register throws an unchecked
        // exception that processTask only logs.
        socketChannel.configureBlocking(false);
        // Registered with no interest ops, so the first read is driven by task.schedule below
        // rather than by the selector.
        registerForSelection(s, socketChannel, task);
      }
      catch (IOException e) {
        // if registration fails, close the task
        LOG.debug("Unable to process registration ", e);
        // Closing and returning means a task that failed to register is never scheduled.
        task.close(e);
        return;
      }

      // Schedule the task to process initial read from the socket
      task.schedule();

      LOG.trace("dispatched first task for {}", task);
    });
  }

  private static void registerForSelection(
      Selector s,
      SocketChannel socketChannel,
      InboundTask task)
      throws IOException {
    try {
      // A cancelled key stays registered until the next selection operation, so registering again
      // can throw CancelledKeyException. A selectNow flushes it first.
      socketChannel.register(s, 0, task);
    }
    catch (CancelledKeyException e) {
      // A cancelled key for the channel may still be registered with the
      // selector; a selectNow flushes cancelled keys
      s.selectNow();
      // try again, if it fails again then drop connection
      try {
        // A second failure becomes an IOException so the caller closes the task.
        socketChannel.register(s, 0, task);
      }
      catch (CancelledKeyException ee) {
        throw new IOException(ee);
      }
    }
  }

  @Override
  public final void registerForRead(final SelectableChannel channel) {
    request(s -> {
      SelectionKey key = channel.keyFor(s);
      // The key is null if the channel was never registered or was already deregistered.
      // interestOps on an invalid key throws CancelledKeyException.
      if (key != null && key.isValid()) {
        int prevOps = key.interestOps();
        // OR keeps any existing interest, such as OP_WRITE.
        key.interestOps(prevOps | SelectionKey.OP_READ);
      }
    });
  }

  @Override
  public final void registerForWrite(
      final SelectableChannel channel,
      final SelectorOpCallback callbacks) {
    request(s -> {
      SelectionKey key = channel.keyFor(s);
      if (key != null && key.isValid()) {
        int prevOps = key.interestOps();
        // The attachment is cast to InboundTask, so the channel must have been registered through
        // registerForInitialRead.
        key.interestOps(prevOps | SelectionKey.OP_WRITE);
        ((InboundTask)key.attachment()).setWriteCallback(callbacks);
      }
    });
  }

  @Override
  public final void cancel(final SelectableChannel channel) {
    request(s -> {
      SelectionKey key = channel.keyFor(s);
      if (key != null) {
        // Cancellation takes effect at the next selection; until then the key is still in keys().
        key.cancel();
      }
    });
  }

  public final int keyCount() {
    // Returns 0 outside RUNNING, and also when a forced stop has already closed the selector.
    if (isRunning()) {
      try {
        return this.selector.keys().size();
      } catch (ClosedSelectorException e) {
        // Selector has closed
        return 0;
      }
    }
    return 0;
  }

  /**
   * Puts a new request on the queue, waiting if necessary.
   *
   * @param queue the queue
   * @param task the task
   * @throws InterruptedException if the thread is interrupted
   */
  protected abstract void putRequest(Q queue, SelectorTask task)
    throws InterruptedException;

  /**
   * Adapter to the specific selector implementation processing.
   *
   * @param queue the queue
   * @param selector the selector
   * @param keyProcessor the processor for keys
   * @param parameters the processing parameters
   * @throws IOException if the selector fails
   */
  protected abstract void runProcessing(
      Q queue,
      Selector selector,
      SelectedKeyProcessor keyProcessor,
      UnifiedSelectorParameters parameters)
      throws IOException;

  /**
   * Processes all the tasks in the request queue. A
   * {@link DiffusionInterruptedException} or {@link ClosedSelectorException}
   * thrown by a task is propagated.
   *
   * @param s
   *                        the selector instance to use to execute the tasks
   * @return {@code true} if any tasks were executed, {@code false} otherwise
   */
  protected final boolean processTasks(final Selector s) {
    // Polls until empty, so tasks queued while draining, including by the tasks themselves, run in
    // the same call.
    SelectorTask element = this.requestQueue.poll();
    if (element == null) {
      // Fast check first for empty queue
      return false;
    }
    // process the tasks
    do {
      processTask(s, element);
      element = this.requestQueue.poll();
    }
    while (element != null);
    return true;
  }

  /**
   * ClosedSelectorException and DiffusionInterruptedException end the main loop, so these catches
   * must stay before the RuntimeException catch. Any other failure is only logged so that one task
   * cannot kill the selector thread.
   */
  protected final void processTask(final Selector s, SelectorTask task) {
    try {
      task.run(s);
    }
    catch (ClosedSelectorException e) {
      // Handle closed selector exceptions
      throw e;
    }
    catch (DiffusionInterruptedException e) {
      // Handle interrupted exceptions
      throw e;
    }
    catch (RuntimeException e) {
      LOG.error("IO_NIO_SELECTOR_TASK_FAILURE", this, e);
    }
  }

  private boolean changeState(InternalState previous, InternalState next) {
    // A compare-and-set lets only one caller perform each transition; losers get false.
    if (!this.state.compareAndSet(previous, next)) {
      LOG.debug("{}: Failed to transition from {} to {}; currently {}",
          this,
          previous,
          next,
          this.state);
      return false;
    }
    LOG.debug("{}: {} -> {}", this, previous, next);
    return true;
  }

  @Override
  public String toString() {
    return this.thread.getName();
  }

  /**
   * Implementation of main loop.
   *
   * @see java.lang.Runnable#run()
   */
  private final class SelectorRunnable implements Runnable {
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
      LOG.debug("Starting selector with parameters {}",
          AbstractUnifiedSelector.this.parameters);
      try {
        runProcessing(
            AbstractUnifiedSelector.this.requestQueue,
            AbstractUnifiedSelector.this.selector,
            AbstractUnifiedSelector.this.keyProcessor,
            AbstractUnifiedSelector.this.parameters);
      }
      catch (ClosedSelectorException e) {
        // The selector was closed while being polled
        LOG.trace("Selector closed");
        return;
      }
      catch (DiffusionInterruptedException e) {
        // The thread was interrupted
        LOG.debug("Stopping due to interrrupt", e);
        return;
      }
      catch (IOException e) {
        LOG.error("IO_NIO_SELECTOR_THREAD_FAILURE",
            AbstractUnifiedSelector.this,
            e);
        return;
      }
      finally {
        // The finally block runs after every return above and after any unchecked exception from
        // runProcessing.
        changeState(
            InternalState.RUNNING,
            InternalState.STOPPING);

        // Close down any open tasks and release associated buffers
        try {
          // Tasks are closed before the selector is closed, while keys() is still readable. If
          // stop already forced the selector closed, keys() throws and the tasks are left as they
          // are.
          for (SelectionKey key : AbstractUnifiedSelector.this.selector.keys()) {
            if (key.attachment() instanceof InboundTask) {
              InboundTask task = (InboundTask)key.attachment();
              task.close();
              task.releaseChannelRemainingBuffer();
            }
          }
        }
        catch (ClosedSelectorException e) {
          LOG.debug("Failed to close tasks", e);
        }

        try {
          // Closing the selector deregisters every remaining channel.
          AbstractUnifiedSelector.this.selector.close();
        }
        catch (IOException e) {
          LOG.debug("Failed to close selector", e);
        }
        // STOPPED is set before the listeners run, so anything they request is ignored by request.
        changeState(
            InternalState.STOPPING,
            InternalState.STOPPED);

        // Notify the exit listeners
        AbstractUnifiedSelector.this.exitListeners.apply(Runnable::run);
      }
    }
  }

  /** The acceptable states for the selector. */
  private enum InternalState {
    // The state of the thread is initial.
    INITIAL,
    // The thread is running.
    RUNNING,
    // The thread is signaled to stop.
    STOPPING,
    // The thread has stopped.
    STOPPED;
  }
}
