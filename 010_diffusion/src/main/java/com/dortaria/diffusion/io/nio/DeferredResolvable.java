/*
 * Holds the outcome of an async operation until a delegate Resolvable is supplied, then forwards
 * it there; the outcome and the delegate may arrive in either order and from any thread. Each
 * public method runs a compare-and-set loop on the state field, storing the delegate or value
 * before publishing the new State, and then calls the entered State's onEntry. Only RESOLVED and
 * REJECTED forward anything, and each can be entered from another state once, so the delegate sees
 * at most one outcome.
 */
package com.dortaria.diffusion.io.nio;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.ThreadSafe;

/**
 * Resolvable that defers the resolution until set.
 *
 * @param <T> The return type of the resolvable async operation.
 */
@ThreadSafe
public final class DeferredResolvable<T> implements Resolvable<T> {

    /**
     * Field updaters give compare-and-set on the three volatile fields without wrapping each one
     * in its own atomic object.
     */
    private static final AtomicReferenceFieldUpdater<DeferredResolvable, Resolvable> DELEGATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(DeferredResolvable.class, Resolvable.class, "delegate");

    private static final AtomicReferenceFieldUpdater<DeferredResolvable, Object> VALUE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(DeferredResolvable.class, Object.class, "value");

    private static final AtomicReferenceFieldUpdater<DeferredResolvable, State> STATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(DeferredResolvable.class, State.class, "state");

    /**
     * Written by the first setDelegate whose transition is legal, and read by resolve and reject
     * when they enter a forwarding state.
     */
    private volatile Resolvable<T> delegate;
    /**
     * Only the first non-null value passed to resolve is kept; setDelegate forwards it when the
     * state moves from RESOLVE to RESOLVED.
     */
    private volatile T value;
    private volatile State state = State.INITIAL;

    /**
     * Sets the delegate through which the results will be seen.
     *
     * @param delegate The delegate for the deferred resolver.
     */
    public void setDelegate(Resolvable<T> delegate) {
        State old;
        State next;
        do {
            old = state;
            // old.set() throws before anything is written if a delegate was already set, so a
            // second call leaves the object unchanged.
            next = old.set();
            // The delegate is stored before the state swap, so a concurrent resolve or reject that
            // sees PENDING also sees it; a null delegate throws here with the state untouched.
            DELEGATE_UPDATER.compareAndSet(this, null, Objects.requireNonNull(delegate));

        } while (!STATE_UPDATER.compareAndSet(this, old, next));

        // Example: after resolve(v) the state is RESOLVE, set() gives RESOLVED, and its onEntry
        // calls delegate.resolve(value); from INITIAL, the new PENDING state does nothing.
        next.onEntry(old, delegate, value);
    }

    @Override
    public void resolve(T v) {
        State old;
        State next;
        do {
            old = state;
            next = old.resolve();
            VALUE_UPDATER.compareAndSet(this, null, v);

        } while (!STATE_UPDATER.compareAndSet(this, old, next));

        // The delegate read here is null only when the new state is RESOLVE, whose onEntry ignores
        // it.
        next.onEntry(old, delegate, v);
    }

    @Override
    public void reject() {
        State old;
        State next;
        do {
            old = state;
            // Repeated rejects are allowed because REJECT and REJECTED map to themselves, and
            // REJECTED forwards only when entered from another state.
            next = old.reject();

        } while (!STATE_UPDATER.compareAndSet(this, old, next));

        next.onEntry(old, delegate, null);
    }

    /**
     * Transition table in which each method returns the next state or, through the defaults below,
     * throws IllegalStateException; onEntry runs only after a successful swap.
     */
    enum State {
        INITIAL {
            @Override
            State set() {
                return PENDING;
            }

            @Override
            State resolve() {
                return RESOLVE;
            }

            @Override
            State reject() {
                return REJECT;
            }
        },
        PENDING {
            @Override
            State resolve() {
                return RESOLVED;
            }

            @Override
            State reject() {
                return REJECTED;
            }
        },
        RESOLVE {
            @Override
            State set() {
                return RESOLVED;
            }

        },
        RESOLVED {
            @Override
            <T> void onEntry(State previous, Resolvable<T> resolvable, T v) {
                assert (previous != this) : "broken state machine ";
                resolvable.resolve(v);
            }
        },
        REJECT {
            @Override
            State set() {
                return REJECTED;
            }

            @Override
            State reject() {
                return this;
            }
        },
        REJECTED {
            @Override
            State reject() {
                return this;
            }

            @Override
            <T> void onEntry(State previous, Resolvable<T> resolvable, T v) {
                if (previous != this) {
                    resolvable.reject();
                }
            }
        };

        /**
         * Default for states with no such transition, for example a second setDelegate from
         * PENDING, or a resolve after any reject.
         */
        State set() {
            throw new IllegalStateException("Cannot set, already " + this);
        }

        State resolve() {
            throw new IllegalStateException("Cannot resolve, already " + this);
        }

        State reject() {
            throw new IllegalStateException("Cannot reject, already " + this);
        }

        <T> void onEntry(State previous, Resolvable<T> resolvable, T v) {
        }
    }
}
