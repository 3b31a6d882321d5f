package com.dortaria.diffusion.io.nio;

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

    @Override
    public ReadControl switchHandler(final ReadChannelHandler nextHandler) {
        // A new instance is built on each call because it holds the handler to switch to.
        return new SwitchHandlerReadControl(nextHandler);
    }

    @Override
    public ReadControl suspendedSwitchHandler(final DeferredResolvable<ReadChannelHandler> deferred) {
        return new SuspendedReadControl<ReadChannelHandler>(ReadControl.Action.SUSPENDED_SWITCH_HANDLER, deferred);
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
    public ReadControl suspendedComplete(final DeferredResolvable<Void> deferred) {
        // A Void deferred matches Resolvable.resolve being given null in the void case.
        return new SuspendedReadControl<Void>(ReadControl.Action.SUSPENDED_COMPLETE, deferred);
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
             * resolved via {@link ReadControl#resumeThen(Resolvable)}.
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
             * the returned {@link Resolvable} instance is used in
             * {@link ReadControl#resumeThen(Resolvable)}.
             */
            SUSPENDED_COMPLETE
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
         * Sets the {@link Resolvable} that a suspended action resolves.
         * Only valid in conjunction with {@link Action#SUSPENDED_COMPLETE}
         * or {@link Action#SUSPENDED_SWITCH_HANDLER}.
         * @param resolvable the {@link Resolvable} to call once new entities
         * have been obtained (possibly asynchronously).
         */
        void resumeThen(final Resolvable<?> resolvable) {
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
     * of processing up to the point at which the delegate used to resolve a
     * {@link Resolvable} is set.
     */
    private final class SuspendedReadControl<T> extends ReadControl {

        private final DeferredResolvable<T> deferred;

        /**
         * The action is not checked here. The callers in this class pass only SUSPENDED_COMPLETE
         * or SUSPENDED_SWITCH_HANDLER.
         */
        SuspendedReadControl(final Action action, final DeferredResolvable<T> deferred) {
            super(action);
            this.deferred = deferred;
        }

        @Override
        @SuppressWarnings("unchecked")
        void resumeThen(final Resolvable<?> resolvable) {
            // The resolvable becomes the delegate of the deferred object given when this control
            // was built. Its type matches the action: the caller resumes a suspended switch with
            // a handler resolvable and a suspended completion with a completion resolvable.
            this.deferred.setDelegate((Resolvable<T>) resolvable);
        }
    }

}
