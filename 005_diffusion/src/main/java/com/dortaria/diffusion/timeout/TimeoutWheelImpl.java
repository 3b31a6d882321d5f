package com.dortaria.diffusion.timeout;

import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.jcip.annotations.NotThreadSafe;

/**
 * Variation on a {@link java.util.Timer}, or a second rotary clock.
 * <p>
 * Timing wheels are tailored for low precision and high turn over rate. This class introduces this concept for
 * building efficient timeouts.
 * <p>
 * This implementation is such whereby the timing wheel is flattened from a virtual ring of buckets into a single array
 * of buckets. At start up a number of ticks and length of tick is defined, the object itself will build the bucket
 * array for use. At run time the clock is presumably running on a scheduled event loop.
 * <p>
 * For example, if we want a time out precision of one second for one minute, we initialise this class with 60 ticks at
 * 1000ms each. When the drain method is called, the wheel is searched from the last drained tick to the current one.
 * <p>
 * There is no {@code removeTimeout} method; scheduled timeouts are cancelled through the returned
 * {@link Cancellable}.
 * <p>
 * A time wheel divides its slots up into ticks that represent a certain range of time. For example, if a time wheel is
 * created with {@code millisecondsPerTick} of 2048ms, and 123,456ms have passed since it was created, the current
 * tick is 60, which represents all timestamps from 122,880-124,927ms after creation.
 *
 *
 */
@NotThreadSafe
public final class TimeoutWheelImpl implements TimeoutSupervisor {
    /**
     * Ticks are reused round the wheel; an index from ticksFromStart is reduced with ticksMask, so
     * the array length must stay a power of two.
     */
    private final Tick[] ticks;
    private final int ticksMask;
    private final int granularity;
    private final long startTime;

    private long lastExpired;

    // Collections are not 'empty' when they have elements.
    private boolean isEmpty = true;

    // Because the collection has to be single-threaded for inserts and drains due to performance concerns, a JMM
    // memory barrier is needed to ensure that a drainer can be started in a multi-threaded context.
    private final AtomicBoolean isEmptyShared = new AtomicBoolean(true);

    /**
     * Creates a new time wheel.
     * @param millisecondsPerTick Number of milliseconds per tick
     * @param ticksPerWheel Number of ticks per wheel. Rounded up to next power of two
     */
    public TimeoutWheelImpl(long millisecondsPerTick, int ticksPerWheel) {
        this(millisecondsPerTick, ticksPerWheel, 16);
    }

    /**
     * Internal constructor intended for testing.
     * @param millisecondsPerTick Number of milliseconds per tick
     * @param ticksPerWheel Number of ticks per wheel. Rounded up to next power of two
     * @param initialTickAllocation Number of entries to allocate per tick
     */
    TimeoutWheelImpl(long millisecondsPerTick, int ticksPerWheel, int initialTickAllocation) {
        // Rounding lets the slot be picked with a mask rather than a modulo, e.g. 60 ticks becomes
        // 64 with a mask of 63.
        final int numberOfTicks = DiffusionMath.findNextPowerOfTwo(ticksPerWheel);
        ticksMask = numberOfTicks - 1;

        // Shift such that 1L << granularity is the tick length rounded up to a power of two, e.g.
        // 2048ms gives 11, so 123,456ms after start is tick 60.
        granularity = DiffusionMath.highestBit(DiffusionMath.findNextPowerOfTwo(millisecondsPerTick)) - 1;

        ticks = new Tick[numberOfTicks];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = new Tick(initialTickAllocation);
        }

        // Both start equal, so the first drain begins at tick 0.
        startTime = lastExpired = SystemTime.currentTimeMillis();
    }

    /**
     * Adds a new tier to a set on this time wheel.
     * @param ticksPerWheel Number of ticks
     * @return A new time wheel with a lower granularity
     */
    public TimeoutSupervisor addTier(int ticksPerWheel) {
        return new TimeoutWheelTier(this, ticksPerWheel);
    }

    /**
     * Returns the number of milliseconds per tick, which is effectively the granularity.
     * @return Milliseconds per tick (as rounded up to the next power of two)
     */
    // Granularity must always be a power of two to avoid integer division.
    // The timer methods don't exactly need this, but it simplifies the class.
    public long millisecondsPerTick() {
        return 1L << granularity;
    }

    /**
     * Create a new timer drainer
     * @param executor An executor
     * @return A new timer drainer
     */
    public Runnable createDrainer(final Executor executor) {
        // Only the AtomicBoolean is read here, so this can run on a thread other than the wheel's;
        // the drain itself is handed to the executor.
        return () -> {
            // Do a quick lookahead tick to see if we can start a task.
            if (!isEmptyShared.get()) {
                executor.execute(this::drain);
            }
        };
    }

    /**
     * Checks to see if the timeout wheel is empty.
     * <p>
     * Inserting or draining is not thread safe and this will run into concurrency issues if one attempts to do so
     * outside of the confines of a single-threaded event loop.
     * @return {@code true} if the time wheel has no scheduled tasks, {@code false} otherwise
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * Schedules a task to be timed out after a length of time.
     * @param element A TimeoutElement to add to the wheel.
     * @param timeout How long to wait for the element to expire.
     * @param unit What TimeUnit the timeout is in.
     * @return A cancellable timeout that cancels the element.
     */
    @Override
    public Cancellable scheduleTimeout(
            TimeoutTask element,
            long timeout,
            TimeUnit unit) {
        // Deadlines are measured from the last drain, not from the current clock, so tasks
        // scheduled between two drains share one time base.
        final boolean wasEmpty = isEmpty;
        if (wasEmpty) {
            // The scheduled time may actually be well in the past due to timeouts set before a
            // 'resume'. Reset it if we were previously empty.
            lastExpired = SystemTime.currentTimeMillis();
        }
        long deadline = lastExpired + unit.toMillis(timeout);
        // A deadline more than one revolution away wraps onto an earlier slot; the deadline check
        // in Tick.drain leaves it there until a later pass.
        final Tick t = tick(ticksFromStart(deadline));
        // A null slot means drained or cancelled, so a null task could not be told apart.
        int i = t.add(deadline, Objects.requireNonNull(element));
        if (wasEmpty) {
            isEmpty = false;
            // The plain flag serves the owning thread; the shared flag is what createDrainer's
            // lookahead reads.
            isEmptyShared.lazySet(false);
        }
        // Cancelling only clears the slot while it still holds this element, so a slot that was
        // drained and reused by another task is left alone.
        return () -> t.cancelTimeout(i, element);
    }

    /**
     * Drains expired ticks from {@code lastExpired} to the current time. Does not drain cancelled ticks.
     */
    public void drain() {
        drain(SystemTime.currentTimeMillis());
    }

    /**
     * Drains expired ticks from {@code lastExpired} to {@code now}, running each expired task that has not been
     * cancelled.
     * <p>
     * Draining requires iterating over each tasks looking for ones that have expired. Iteration order is not stable and
     * also not specified. As an optimisation, looking for 'holes' in the wheel is done progressively and only between
     * {@code oldPosition} and {@code newPosition} rather than the whole wheel.
     * <p>
     * {@link Tick#drain} is implemented using {@link UnsafeBitSetAccess#forEach} under the hood, so there must be no
     * concurrent modification to the wheel during a drain operation.
     * <p>
     * After draining a number of ticks, there is a check for an empty wheel to try to detect stopping ticking for
     * performance reasons.
     * @param now current time
     */
    void drain(long now) {
        final long le = lastExpired;
        // Advanced before running callbacks, so tasks scheduled from a callback are timed from
        // now. It advances even when the wheel is empty.
        lastExpired = now;

        if (!isEmpty) {
            final int oldPosition = ticksFromStart(le);
            final int newPosition = ticksFromStart(now);
            // Both ends are inclusive: the old tick is visited again because entries there may not
            // have been due at the previous drain.
            for (int i = oldPosition; i <= newPosition; i++) {
                tick(i).drain(now);
            }

            // Every tick is checked, because ticks outside the drained range can still hold later
            // or wrapped entries.
            for (Tick tick : ticks) {
                if (!tick.isEmpty()) {
                    // Wheel has something in it, so we may still be running.
                    return;
                }
            }
            isEmpty = true;
            isEmptyShared.lazySet(true);
        }
    }

    /**
     * Gets the current tick for this mask of this time wheel.
     *
     * @param index Which tick to look up
     * @return The current tick
     */
    private Tick tick(int index) {
        return ticks[index & ticksMask];
    }

    /**
     * Asks the time wheel for how many ticks ahead you are at this time instant.
     * @param time the time it was at
     * @return number of ticks ahead of now you are
     */
    private int ticksFromStart(long time) {
        // The shift is a division by the tick length, e.g. 123,456ms >> 11 = 60.
        return (int) ((time - startTime) >> granularity);
    }

    /**
     * Handles a single tick of time wheel.
     * <p>
     * Ticks keep a bit set of used slots alongside the arrays of deadlines and elements. This is done so drain doesn't
     * have to iterate over all array indices.
     */
    private static final class Tick {
        private final BitSet used;
        private long[] deadlines;
        private AtomicReferenceArray<TimeoutTask> elements;
        private int size;

        /**
         * Make a new tick
         * @param size Number of initial tasks to store in this tick
         */
        Tick(int size) {
            this.used = new BitSet(size);
            this.deadlines = new long[size];
            this.elements = new AtomicReferenceArray<>(size);
        }

        /**
         * Adds a timer
         * @param deadline Timer deadline to add
         * @param element Tasks to run
         * @return The bucket index
         */
        int add(long deadline, TimeoutTask element) {
            final int length = used.length();
            // Once size exceeds three quarters of the highest used index plus one, append at the
            // end instead of searching for a hole, e.g. 13 entries spread over 16 indices. An
            // empty tick starts at index 0.
            int i = size > (length >> 1) + (length >> 2) ? length : used.nextClearBit(0);
            if (i >= deadlines.length) {
                // Doubles the arrays; the BitSet grows by itself.
                grow(i << 1);
            }
            return add(i, deadline, element);
        }

        /**
         * Expands the size of the timer bucket, copying the existing deadlines and elements.
         * @param newLength New length of tick
         */
        private void grow(int newLength) {
            deadlines = Arrays.copyOf(deadlines, newLength);
            AtomicReferenceArray<TimeoutTask> newElements = new AtomicReferenceArray<>(newLength);
            // Slots keep their indices, so Cancellables already handed out stay valid.
            for (int j = 0; j < elements.length(); j++) {
                newElements.set(j, elements.get(j));
            }
            elements = newElements;
        }

        /**
         * Adds a timeout task to slot {@code i} in the tick.
         * @param i Slot to add task to
         * @param deadline Time when task will timeout
         * @param element Timeout task
         * @return {@code i}
         */
        private int add(int i, long deadline, TimeoutTask element) {
            deadlines[i] = deadline;
            used.set(i);
            elements.lazySet(i, element);
            size++;
            return i;
        }

        /**
         * Drains a tick such that all expired tasks that have not been cancelled are processed.
         * @param now current time of the wheel
         */
        void drain(long now) {
            UnsafeBitSetAccess.forEach(used, (int i) -> {
                // Entries in this slot that belong to a later revolution are not yet due and stay
                // in place.
                if (deadlines[i] <= now) {
                    // getAndSet races with cancelTimeout's compareAndSet; only one of them sees
                    // the element, so a task never both runs and is cancelled.
                    TimeoutTask e = elements.getAndSet(i, null);
                    if (e != null) {
                        // if it hasn't been canceled, time out ("if" because of thread safety issues)
                        e.onTimeout(now);
                    }
                    // Cancelled entries are counted in size until their deadline passes and they
                    // are cleared here, so they keep the wheel non-empty until then.
                    used.clear(i);
                    size--;
                }
            });
        }

        /**
         * Cancels a timeout.
         * @param i index of bucket timeout was scheduled on time wheel
         * @param element the element to cancel
         */
        void cancelTimeout(final int i, final TimeoutTask element) {
            elements.compareAndSet(i, element, null);
        }

        /**
         * Determines if this tick has no entries in it. We use this method to try and determine if the wheel has gone
         * empty.
         * @return {@code true} if empty
         */
        boolean isEmpty() {
            return size == 0;
        }
    }

    /**
     * Represents an extra tier in this time wheel, with a lower granularity, yet fitting into this wheel.
     */
    @NotThreadSafe
    private static final class TimeoutWheelTier implements TimeoutSupervisor {
        private final TimeoutWheelImpl fine;
        private final TimeoutWheelImpl coarse;

        private long coarseMillisPerTick;

        TimeoutWheelTier(TimeoutWheelImpl fine, int coarseTicks) {
            this.fine = fine;

            try {
                // One coarse tick spans a full revolution of the fine wheel, e.g. 1024ms * 64 =
                // 65,536ms.
                this.coarseMillisPerTick = Math.multiplyExact(fine.millisecondsPerTick(), fine.ticks.length);
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(
                    "Cannot add a tier with millisecondsPerTick greater than Long.MAX_VALUE"
                );
            }
            // A product of two powers of two is itself a power of two, so the coarse wheel does
            // not round it again.
            assert coarseMillisPerTick == DiffusionMath.findNextPowerOfTwo(coarseMillisPerTick) : coarseMillisPerTick;
            this.coarse = new TimeoutWheelImpl(coarseMillisPerTick, coarseTicks);
        }

        /**
         * Schedules a drain of the coarse wheel on the fine wheel, rescheduling while the coarse wheel has entries.
         */
        private void scheduleDrain() {
            // The coarse wheel is drained once per coarse tick from the fine wheel, and this
            // repeats until the coarse wheel is empty.
            fine.scheduleTimeout(now -> {
                coarse.drain(now);
                if (!coarse.isEmpty()) {
                    scheduleDrain();
                }
            }, coarseMillisPerTick, TimeUnit.MILLISECONDS);
        }

        @Override
        public Cancellable scheduleTimeout(TimeoutTask cancellable, long timeout, TimeUnit unit) {
            final long millis = unit.toMillis(timeout);
            // Timeouts shorter than one coarse tick fit within the fine wheel and go straight to
            // it.
            if (millis < coarseMillisPerTick) {
                return fine.scheduleTimeout(cancellable, millis, TimeUnit.MILLISECONDS);
            }

            // A drain loop is started only when none is running, since a non-empty coarse wheel
            // already has one scheduled.
            if (coarse.isEmpty()) {
                scheduleDrain();
            }

            // Masking works because coarseMillisPerTick is a power of two, e.g. 100,000ms with
            // 65,536ms ticks leaves 34,464ms for the fine wheel.
            final long remainder = millis & (coarseMillisPerTick - 1);
            // When the coarse entry fires, the rest is placed on the fine wheel against this
            // absolute deadline, with a floor of zero if it has already passed. The returned
            // Cancellable clears the coarse entry and sets a flag that the fine entry checks.
            final long deadline = fine.lastExpired + millis;
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            final Cancellable coarseEntry = coarse.scheduleTimeout(
                now -> {
                    if (!cancelled.get()) {
                        fine.scheduleTimeout(fineNow -> {
                            if (!cancelled.get()) {
                                cancellable.onTimeout(fineNow);
                            }
                        }, Math.max(deadline - now, 0L), TimeUnit.MILLISECONDS);
                    }
                },
                millis - remainder,
                TimeUnit.MILLISECONDS
            );
            return () -> {
                cancelled.set(true);
                coarseEntry.cancel();
            };
        }
    }
}
