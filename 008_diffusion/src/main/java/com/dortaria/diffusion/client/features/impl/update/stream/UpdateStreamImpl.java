package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * The delegating implementation of an update stream. This class uses an
 * internal (volatile) {@link #delegate} to perform all its operations. The
 * set, get, validate and delegate access methods are synchronized to allow
 * for a safe invocation of
 * {@link #casDelegate(InternalUpdateStream, InternalUpdateStream)} by another
 * thread.
 *
 */
@ThreadSafe
final class UpdateStreamImpl<T> implements InternalUpdateStream<T> {

    /**
     * The current delegate.
     */
    private volatile InternalUpdateStream<T> delegate;

    /**
     * Constructor performing the initialisation using the given factory method.
     *
     * @param internalStreamFactory creates the delegate
     */
    UpdateStreamImpl(Function<UpdateStreamImpl<T>, InternalUpdateStream<T>> internalStreamFactory) {
        // Passes this to the factory before the constructor finishes. The factory must only store
        // the reference, not call the stream, because delegate is still null at that point.
        this.delegate = internalStreamFactory.apply(this);
    }

    /**
     * Sets the value of the instance to the delegate in a synchronized block.
     */
    @Override
    public synchronized CompletableFuture<TopicCreationResult> set(T value) {
        try {
            // Synchronized, so the delegate cannot be swapped partway through the call.
            return delegate.set(value);
        }
        catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the delegate is reported as this
            // NullPointerException, whatever its actual cause.
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }
    }

    /**
     * Gets the value of the instance from the delegate in a synchronized block.
     */
    @Override
    public synchronized T get() {
        return delegate.get();
    }

    /**
     * Validates the update stream in a synchronized block.
     */
    @Override
    public synchronized CompletableFuture<TopicCreationResult> validate() {
        return delegate.validate();
    }

    /**
     * Passes the same parameter to the delegate repeat the operation until it
     * succeeds.
     */
    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse streamId) {
        //noinspection StatementWithEmptyBody
        while (!delegate.onSetComplete(streamId)) {
            // empty body
        }
        // Each loop above reads the volatile delegate afresh on every pass. A false return means
        // the delegate was replaced, so the callback is retried on the new one. A delegate that
        // always returns false would spin forever. These callbacks are not synchronized, so they
        // do not block set, get or validate.
        return true;
    }

    /**
     * Passes the same parameter to the delegate repeat the operation until it
     * succeeds.
     */
    @Override
    public boolean onSetFailed(Throwable ex) {
        //noinspection StatementWithEmptyBody
        while (!delegate.onSetFailed(ex)) {
            // empty body
        }
        return true;
    }

    /**
     * Passes the same parameter to the delegate repeat the operation until it
     * succeeds.
     */
    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        //noinspection StatementWithEmptyBody
        while (!delegate.onValidateComplete(response)) {
            // empty body
        }
        return true;
    }

    /**
     * Passes the same parameter to the delegate repeat the operation until it
     * succeeds.
     */
    @Override
    public boolean onValidateFailed(Throwable ex) {
        //noinspection StatementWithEmptyBody
        while (!delegate.onValidateFailed(ex)) {
            // empty body
        }
        return true;
    }

    /**
     * Sets the delegate with the given new delegate in a synchronized block.
     *
     * @param newDelegate the new delegate
     */
    synchronized void setDelegate(InternalUpdateStream<T> newDelegate) {
        // Replaces the delegate unconditionally. Use casDelegate when the swap depends on the
        // current state.
        this.delegate = newDelegate;
    }

    /**
     * Atomically sets the delegate to the given updated value if the current
     * value equals to the expected value.
     *
     * @param oldDelegate the expected delegate
     * @param newDelegate the new delegate
     * @return whether the delegate has been updated
     */
    synchronized boolean casDelegate(InternalUpdateStream<T> oldDelegate, InternalUpdateStream<T> newDelegate) {
        // Compares references, so the swap succeeds only if no other thread replaced the delegate
        // since it was read.
        if (delegate == oldDelegate) {
            delegate = newDelegate;
            return true;
        }
        return false;
    }

    /**
     * Gets the current delegate.
     *
     * @return the current delegate
     */
    synchronized InternalUpdateStream<T> getDelegate() {
        return delegate;
    }
}
