package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Supplies the {@link ReadControl} instances that tell the reading side
 * what to do after input has been handled.
 *
 */
@Immutable
public final class ReadControlSource implements
    TaskControlSource<ReadControlSource.ReadControl, ReadChannelHandler> {

    /**
     * The shared instance; it holds no state.
     */
    public static final ReadControlSource READ_CONTROL = new ReadControlSource();

    /**
     * PARTIAL, COMPLETE and CLOSE carry no per-call data, so one shared instance of each is handed
     * out on every call.
     */
    private static final ReadControl PARTIAL_INSTANCE = new ReadControl(ReadControl.Action.PARTIAL);
    private static final ReadControl COMPLETE_INSTANCE = new ReadControl(ReadControl.Action.COMPLETE);
    private static final ReadControl CLOSE_INSTANCE = new ReadControl(ReadControl.Action.CLOSE);
    private static final ReadControl COMPLETE_REVERSE_INSTANCE = new ReadControl(ReadControl.Action.COMPLETE_REVERSE);

    @Override
    public ReadControl switchHandler(final ReadChannelHandler nextHandler) {
        // A new instance is built on each call because it holds the handler to switch to.
        return new SwitchHandlerReadControl(nextHandler);
    }

    @Override
    public ReadControl suspendedSwitchHandler(final CompletableFuture<? extends ReadChannelHandler> deferred) {
        return new SuspendedReadControl(ReadControl.Action.SUSPENDED_SWITCH_HANDLER, deferred);
    }

    @Override
    public ReadControl partial() {
        return PARTIAL_INSTANCE;
    }

    @Override
    public ReadControl complete() {
        return COMPLETE_INSTANCE;
    }

    @Override
    public ReadControl suspendedComplete(final CompletableFuture<?> deferred) {
        return new SuspendedReadControl(ReadControl.Action.SUSPENDED_COMPLETE, deferred);
    }

    /**
     * End the task and give up the channel's selector registration, as for a
     * connection that is handed over to the reverse side.
     *
     * @return completion result
     */
    public ReadControl completeReverse() {
        return COMPLETE_REVERSE_INSTANCE;
    }

    @Override
    public ReadControl close() {
        return CLOSE_INSTANCE;
    }

    /**
     * Class used to tell the reading side which action to take next.
     */
    public static class ReadControl {

        /**
         * List of possible action items to take on the read side as a
         * result of the reading logic.
         */
        enum Action {
            /**
             * Close the channel.
             */
            CLOSE,
            /**
             * Replace the current handler with the one returned by
             * {@link ReadControl#getNextHandler()}.
             */
            SWITCH_HANDLER,

            /**
             * A variant of <tt>SWITCH_HANDLER</tt> that suspends processing
             * until the returned handler instance is
             * resolved via {@link ReadControl#resumeAction()}.
             */
            SUSPENDED_SWITCH_HANDLER,

            /**
             * Indicates that only part of the expected data has been processed.
             */
            PARTIAL,

            /**
             * Indicates that the handler has processed the expected data.
             */
            COMPLETE,

            /**
             * Variant of <tt>COMPLETE</tt> that suspends processing until
             * {@link ReadControl#resumeAction()} completes.
             */
            SUSPENDED_COMPLETE,

            /**
             * Task should be run again later.
             */
            RESCHEDULE,

            /**
             * Variant of <tt>COMPLETE</tt> that gives up the channel's
             * selector registration.
             */
            COMPLETE_REVERSE
        }

        private final Action action;

        /**
         * The constructor is private, so only the nested subclasses and this class can create
         * controls.
         */
        private ReadControl(final Action action) {
            this.action = action;
        }

        Action getAction() {
            return this.action;
        }

        /**
         * If the action is {@link Action#SWITCH_HANDLER} then this method
         * will return the specified next handler.
         *
         * @return the next handler
         */
        ReadChannelHandler getNextHandler() {
            // This base version always throws UnsupportedOperationException. Only the
            // SWITCH_HANDLER control overrides it, so callers must check getAction() before asking
            // for a handler.
            throw new UnsupportedOperationException();
        }

        /**
         * The future that a suspended action waits on. Only valid in
         * conjunction with {@link Action#SUSPENDED_COMPLETE} or
         * {@link Action#SUSPENDED_SWITCH_HANDLER}.
         *
         * @return the future that completes, possibly asynchronously, when
         *         processing may resume; with the next handler for a
         *         suspended switch
         */
        CompletableFuture<?> resumeAction() {
            // This base version always throws UnsupportedOperationException. Only the two
            // suspended controls override it, so calling it on PARTIAL, COMPLETE, CLOSE or
            // SWITCH_HANDLER fails.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Only the action name is printed, so a switch control does not show its next handler.
            return this.action.name();
        }
    }

    /**
     * This is a variant of {@link ReadControl} used by read side of a connection
     * which may propose a new channel handler.
     */
    private final class SwitchHandlerReadControl extends ReadControl {

        private final ReadChannelHandler nextHandler;

        private SwitchHandlerReadControl(final ReadChannelHandler nextHandler) {
            super(ReadControl.Action.SWITCH_HANDLER);
            this.nextHandler = nextHandler;
        }

        @Override
        ReadChannelHandler getNextHandler() {
            return this.nextHandler;
        }
    }

    /**
     * This is a variant of {@link ReadControl} used to propose a suspension
     * of processing until a future completes.
     */
    private final class SuspendedReadControl extends ReadControl {

        private final CompletableFuture<?> deferred;

        /**
         * The action is not checked here. The callers in this class pass only SUSPENDED_COMPLETE
         * or SUSPENDED_SWITCH_HANDLER.
         */
        SuspendedReadControl(final Action action, final CompletableFuture<?> deferred) {
            super(action);
            this.deferred = deferred;
        }

        @Override
        CompletableFuture<?> resumeAction() {
            return this.deferred;
        }
    }

}
