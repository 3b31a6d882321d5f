package com.dortaria.diffusion.data;

import com.dortaria.diffusion.datatype.internal.CompositeBinaryDelta;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.views.Throttling;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Throttles updates in a way that allows delta compression.
 *
 * @param <V> The type of topic values being throttled.
 */
@ThreadSafe
final class ThrottlerImpl<V> implements Throttler<V> {

    private final Throttling throttling;

    private final ThrottlerCapableTopic<V> delegate;

    @GuardedBy("this")
    private long windowStartTime = 0;

    @GuardedBy("this")
    private IBytes pendingNewSourceBinary;

    @GuardedBy("this")
    private final List<IBytes> pendingDeltas = new ArrayList<>();

    @GuardedBy("this")
    private Cancellable wakeup;

    @GuardedBy("this")
    private int updates;

    ThrottlerImpl(Throttling throttling, ThrottlerCapableTopic<V> delegate) {
        this.throttling = throttling;
        this.delegate = delegate;
    }

    @Override
    public synchronized void onNewValue(
        TopicViewEvaluationContextUpdate currentContext, IBytes newSourceBinary) {

        switch (throttleState()) {
            case UNTHROTTLED:
                delegate.onNewValue(currentContext, newSourceBinary);
                break;

            case THROTTLED_NEW:
                pendingNewSourceBinary = newSourceBinary;
                break;

            case THROTTLED:
            default:
                // A full value supersedes any held deltas, so they are dropped. An empty list is
                // what marks the pending update as a full value.
                pendingDeltas.clear();
                pendingNewSourceBinary = newSourceBinary;
                break;
        }
    }

    @Override
    public synchronized void onNewDelta(
            TopicViewEvaluationContextUpdate currentContext, IBytes delta, IBytes newSourceBinary) {

        switch (throttleState()) {
            case UNTHROTTLED:
                delegate.onNewDelta(currentContext, delta, newSourceBinary);
                break;

            case THROTTLED_NEW:
                pendingNewSourceBinary = newSourceBinary;
                // This is reached only while no wakeup is set, when the list is empty. So this
                // delta starts the list, and the release will send a composed delta rather than a
                // value.
                pendingDeltas.add(delta);
                break;

            case THROTTLED:
            default: {
                pendingNewSourceBinary = newSourceBinary;
                int pendingCount = pendingDeltas.size();

                if (pendingCount == 0) {
                    // a full value is pending, so the delta is not needed
                    return;
                } else {
                    pendingDeltas.add(delta);
                }

                // Compose the pending deltas into one once there are more than 100.
                if (pendingCount > 100) {
                    // pendingCount is the size before the add, so composing happens when the list
                    // reaches 102 entries. It leaves one composed delta in the list.
                    IBytes composed = composeDeltas(pendingDeltas);
                    pendingDeltas.clear();
                    pendingDeltas.add(composed);
                }
                break;
            }
        }
    }

    private enum ThrottleState {
        /** no throttling in effect */
        UNTHROTTLED,
        /** the update threshold has just been exceeded and a wakeup has been scheduled */
        THROTTLED_NEW,
        /** a wakeup is already pending, updates are held until it fires */
        THROTTLED
    }

    /**
     * Counts the update against the current throttling window and decides how
     * it is handled. When the number of updates in the window first exceeds the
     * allowed limit, a wakeup is scheduled for the end of the window and
     * THROTTLED_NEW is returned; later updates return THROTTLED until the
     * wakeup releases the throttle.
     */
    private ThrottleState throttleState() {
        if (this.isClosed()) {
            throw new IllegalStateException("Closed");
        }

        long now = SystemTime.currentTimeMillis();
        long elapsed = now - windowStartTime;
        long period = throttling.getPeriodMilliseconds();

        updates++;
        if (wakeup != null) {
            // a wakeup is scheduled, so this update is held
            return ThrottleState.THROTTLED;
        }
        if (elapsed > period) {
            // the current period has expired, reset the window to start afresh
            windowStartTime = now;
            // The update that opens the new window counts as its first.
            updates = 1;
            return ThrottleState.UNTHROTTLED;
        }
        // For example, with a period of 1000 ms and a limit of 5 updates, a sixth update 400 ms
        // into the window schedules the wakeup 600 ms later.
        if (updates <= throttling.getUpdates()) {
            // we have not reached the updates threshold
            return ThrottleState.UNTHROTTLED;
        }
        // the updates threshold has been exceeded within the period,
        // schedule a wakeup for the end of the period
        wakeup = delegate.scheduleTimeout(delegate::releaseThrottle, period-elapsed, TimeUnit.MILLISECONDS);
        return ThrottleState.THROTTLED_NEW;
    }

    /**
     * Called when the scheduled wakeup fires. Passes on the held value or the
     * composed pending deltas and starts a new window.
     *
     * @param now time of transition at the end of our throttling window
     */
    @Override
    public synchronized void releaseThrottle(long now) {

        // An empty list means the held update is a full value. A released update is passed on with
        // no evaluation context.
        if (pendingDeltas.isEmpty()) {
            delegate.onNewValue(null, pendingNewSourceBinary);
        } else {
            IBytes composed = composeDeltas(pendingDeltas);
            pendingDeltas.clear();
            delegate.onNewDelta(null, composed, pendingNewSourceBinary);
        }

        pendingNewSourceBinary = null;
        wakeup = null;
        // The new window starts at the release time, and the released update counts as its first.
        windowStartTime = now;
        updates = 1;
    }

    private static IBytes composeDeltas(List<IBytes> deltas) {
        // A single delta is returned as it is, without being decoded and recomposed.
        if (deltas.size() == 1) {
            return deltas.get(0);
        }
        List<InternalBinaryDelta> binaryDeltas = deltas.stream()
                .map(bs -> InternalBinaryDelta.create(bs.toByteArrayInternal()))
                .collect(Collectors.toList());

        return CompositeBinaryDelta.compose(binaryDeltas).toIBytes();
    }

    /**
     * A window start time of -1 marks the throttler as closed.
     *
     * @return true if the throttler is closed
     */
    private boolean isClosed() {
       return windowStartTime == -1;
    }

    /**
     * Cancels any pending wakeup and marks the throttler as closed.
     */
    @Override
    public synchronized void closeThrottler() {
        // Held values and deltas are not passed on when closing. Any later update throws
        // IllegalStateException.
        if (wakeup != null) {
            wakeup.cancel();
        }
        windowStartTime = -1;
    }

}
