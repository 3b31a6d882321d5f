package com.dortaria.diffusion.io.nio;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Chained {@link Actionable}, that propagates a resolve or reject to a
 * delegate, whether the delegate is set before or after the outcome.
 */
public class ChainedActionable implements Actionable {

    /**
     * Holds the delegate, installed once. A later setDelegate call throws and leaves it unchanged.
     */
    private final AtomicReference<Actionable> delegateReference = new AtomicReference<>(null);

    private final AtomicReference<State> state = new AtomicReference<>(State.INITIAL);

    /**
     * Install the delegate.
     *
     * @param delegate The {@link Actionable} to propagate state change to.
     */
    public void setDelegate(Actionable delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate must not be null");
        }

        State old;
        State next;

        // The delegate is stored before the state CAS succeeds, so a resolve or reject that sees
        // PENDING also sees the delegate. A second call throws IllegalStateException.
        if (!delegateReference.compareAndSet(null, delegate)) {
            throw new IllegalStateException("Cannot set, delegate already installed");
        }
        do {
            old = state.get();
            next = old.set();
        } while (!state.compareAndSet(old, next));

        // Delegate callbacks run outside the CAS loop, on whichever thread made the final
        // transition.
        next.onEntry(old, delegate);
    }

    @Override
    public void resolve() {
        State old;
        State next;

        do {
            old = state.get();
            next = old.resolve();
        } while (!state.compareAndSet(old, next));

        // In RESOLVE or REJECT the delegate may still be null. Those states do nothing on entry,
        // and setDelegate delivers the outcome later.
        final Actionable delegate = delegateReference.get();
        next.onEntry(old, delegate);
    }

    @Override
    public void reject() {
        State old;
        State next;

        do {
            old = state.get();
            next = old.reject();
        } while (!state.compareAndSet(old, next));

        final Actionable delegate = delegateReference.get();
        next.onEntry(old, delegate);
    }

    /**
     * Internal states of the {@link ChainedActionable} state machine.
     */
    enum State {
        /**
         * Transitions are INITIAL to PENDING on set, then to RESOLVED or REJECTED. Alternatively,
         * INITIAL goes to RESOLVE or REJECT, then to RESOLVED or REJECTED on set. A repeated
         * resolve, or mixing resolve with reject, throws. A repeated reject is ignored.
         */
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
            void onEntry(State previous, Actionable delegate) {
                assert previous != this : "broken state machine ";
                assert delegate != null : "null delegate";

                delegate.resolve();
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
            <D> void onEntry(State previous, Actionable delegate) {
                // A repeated reject stays in REJECTED and must not notify the delegate twice.
                if (previous != this) {
                    delegate.reject();
                }
            }
        };

        State set() {
            throw new IllegalStateException("Cannot set, already " + this);
        }

        State resolve() {
            throw new IllegalStateException("Cannot resolve, already " + this);
        }

        State reject() {
            throw new IllegalStateException("Cannot reject, already " + this);
        }

        <D> void onEntry(State previous, Actionable delegate) {
        }
    }
}
