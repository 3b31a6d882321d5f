package com.dortaria.diffusion.comms.http;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * The state of one HTTP request channel: ready for a request, busy with one, or
 * closed. Once closed the state never changes again.
 */
@ThreadSafe
final class RequestBistable {

    private enum State {
        READY, BUSY, CLOSED
    }

    private final AtomicReference<State> state = new AtomicReference<>(State.READY);

    /**
     * Moves from busy to ready.
     *
     * @return true if the state was busy and is now ready
     */
    boolean setReady() {
        return state.compareAndSet(State.BUSY, State.READY);
    }

    /**
     * Moves from ready to busy.
     *
     * @return true if the state was ready and is now busy
     */
    boolean setBusy() {
        return state.compareAndSet(State.READY, State.BUSY);
    }

    /**
     * Closes the state.
     *
     * @return true if this call closed it, false if it was already closed
     */
    boolean close() {
        return state.getAndSet(State.CLOSED) != State.CLOSED;
    }

    boolean isBusy() {
        return state.get() == State.BUSY;
    }

    boolean isClosed() {
        return state.get() == State.CLOSED;
    }

    @Override
    public String toString() {
        return "[" + state.get() + "]";
    }
}
