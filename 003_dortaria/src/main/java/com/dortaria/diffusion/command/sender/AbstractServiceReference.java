package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for service references.
 *
 */
@ThreadSafe
public abstract class AbstractServiceReference<C, R> implements ServiceReference<C, R> {

    static final String CLOSED_STRING = "closed";
    static final String UNAVAILABLE_STRING = "unavailable";
    static final String OPEN_STRING = "open";

    private static final Logger LOG = LoggerFactory.getLogger(AbstractServiceReference.class);

    /**
     * Returned when nothing was sent, so cancelling has nothing to undo.
     */
    private static final Cancellable CLOSED_CANCELLABLE = new Cancellable() {

        @Override
        public void cancel() {
            // Do Nothing
        }
    };

    @GuardedBy("this")
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);

    @Override
    public final Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
        // Any state other than OPEN, whether unavailable or closed, fails the callback on the
        // caller's thread before returning, and doSendCommand is not called.
        if (state.get() != State.OPEN) {
            callback.onFailure();
            return CLOSED_CANCELLABLE;
        }

        // @todo self closing cancellable if this is associated with a service reference that is permanently closed

        return doSendCommand(request, callback);
    }

    /**
     * Send a command request to the service defined by this reference.
     *
     * @param request The command request
     * @param callback The callback
     */
    protected abstract Cancellable doSendCommand(C request, ReferenceCallback<R> callback);

    /**
     * When the service becomes permanently unavailable.
     */
    protected abstract void onClose();

    public void close() {
        LOG.trace("{}.close()", this);

        // getAndSet makes close idempotent, so onClose runs only for the first close, even under
        // concurrent calls or after makeUnavailable.
        final State state = this.state.getAndSet(State.CLOSED);

        if (state != State.CLOSED) {
            onClose();
        }
    }

    public void makeUnavailable() {
        // compareAndSet keeps CLOSED final: neither this nor makeAvailable can leave it.
        state.compareAndSet(State.OPEN, State.UNAVAILABLE);
    }

    public void makeAvailable() {
        state.compareAndSet(State.UNAVAILABLE, State.OPEN);
    }

    protected String getState() {
        // AtomicReference.toString gives the current enum's name, such as "open" or "closed".
        return state.toString();
    }

    @Override
    public abstract String toString();

    private enum State {

        UNAVAILABLE(UNAVAILABLE_STRING),
        CLOSED(CLOSED_STRING),
        OPEN(OPEN_STRING);

        private final String name;

        State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
