package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.threads.CacheLinePrePadding;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Very specific timer implementation to only be called from the multiplexer thread.
 * Internally multiplexer clients are represented by an integer identity (usually their positional index in an
 * ExpandableArray). We also lean on the implementation of the ExpandableArray meaning that clients that have been
 * closed return null.
 *
 */
@NotThreadSafe
public final class ClientTimerWheel extends CacheLinePrePadding {

    /**
     * Represents a time wheel that tracks no clients
     */
    public static final ClientTimerWheel EMPTY = new ClientTimerWheel(0, 0);

    /**
     * Each slot holds the identities of clients due in that slot. position is the current slot,
     * and lastExpired is the time of the last drain.
     */
    private final BitSet[] slots;
    private final int granularity;
    private final int mask;
    private int position = 0;
    private long lastExpired = 0;
    /**
     * Cached delay until the next timer is due, or Long.MAX_VALUE if the wheel is empty.
     */
    private long cachedNextTime = Long.MAX_VALUE;

    /**
     * Initialise, e.g. ClientTimerWheel(15 * 5, 12)
     *
     * @param timeoutSlots
     *            the number of timeout slots required
     * @param granularity
     *            the power of 2 number of milliseconds in each slot
     */
    public ClientTimerWheel(int timeoutSlots, int granularity) {
        // granularity is a shift count: each slot covers 2^granularity ms.
        if (granularity < 0 || granularity > 64) {
            throw new IllegalArgumentException("unsupported granularity: " + granularity);
        }
        this.granularity = granularity;
        // The slot count is rounded to a power of two so that & mask can wrap indexes. A
        // timeoutSlots of 0 gives no slots, so every add throws.
        final int numberOfSlots = timeoutSlots == 0 ? 0 : DiffusionMath.findNextPowerOfTwo(timeoutSlots + 1);
        this.slots = new BitSet[numberOfSlots];
        this.mask = numberOfSlots - 1;
        for (int i = 0; i < numberOfSlots; ++i) {
            this.slots[i] = new BitSet();
        }
    }

    /**
     * Reset the client timer. From this time onwards the client should expect to be drained.
     *
     * @param clientIdentity
     * @param delay
     *            the delay in milliseconds
     */
    public void add(int clientIdentity, long delay) {
        // The delay is measured from the current position, not from now, and is truncated. With
        // granularity 12, a delay of 10000 is 2 slots ahead, and anything under 4096 lands in the
        // current slot.
        final int slotIndex = timeToSlots(delay);
        if (slotIndex >= slots.length) {
            throw new IllegalArgumentException("delay=" + delay + " too large for " + this);
        }
        slot(position + slotIndex).set(clientIdentity);
        cachedNextTime = Math.min(delay, cachedNextTime);
    }

    /**
     * Remove any stale clients that have been expired
     *
     * @param now
     *            the current time as a datum
     * @param clientMap
     *            the array of clients
     * @param callback
     *            the callback to expire the clients with
     * @return the time until the next timer is due, or Long.MAX_VALUE if none
     */
    public <E> long drainExpired(long now, ExpandableArray<E> clientMap, ExpiryCallback<? super E> callback) {
        // Deal with the common cases first:
        // The timer wheel is empty
        if (cachedNextTime == Long.MAX_VALUE) {
            // Update lastExpired to remove discontinuities between when we become non-empty and we sync up again
            this.lastExpired = Math.max(lastExpired, now);
            return Long.MAX_VALUE;
        }

        // Calculate the number of slots to drain
        int oldPosition = this.position;
        // The number of whole slots elapsed since the last drain. With granularity 12 and 9000 ms
        // elapsed, that is 2.
        int numberOfSlots = timeToSlots(now - lastExpired);

        // No slot boundary has passed and the current slot is empty, so the cached delay is
        // returned without scanning.
        if (numberOfSlots == 0 && slots[oldPosition].isEmpty()) {
            return cachedNextTime;
        }

        return drain(now, clientMap, callback, oldPosition, numberOfSlots);
    }

    private <E> long drain(
        long now,
        ExpandableArray<E> clientMap,
        ExpiryCallback<? super E> callback,
        int oldPosition,
        int numberOfSlots) {
        // The advance is clamped to between 0 and one full turn. A clock step backwards drains
        // only the current slot, and a long gap visits each slot without looping further.
        int newPosition = oldPosition + Math.max(0, Math.min(slots.length, numberOfSlots));

        this.position = newPosition & mask;
        this.lastExpired = now;

        // The loop is inclusive, so the current slot is always drained, even when no time has
        // passed.
        for (int i = oldPosition; i <= newPosition; i++) {
            final BitSet bits = slot(i);
            UnsafeBitSetAccess.forEach(bits, identity -> {
                // Identities of closed clients return null and are skipped. Their bits are still
                // cleared below.
                final E client = clientMap.getUnchecked(identity);
                if (client != null) {
                    callback.onExpired(now, client);
                }
            });
            bits.clear();
        }

        long nextTime = nextTime(oldPosition, newPosition);
        cachedNextTime = nextTime;
        return nextTime;
    }

    private long nextTime(int oldPosition, int newPosition) {
        // Scans at most one turn past the new position. The result is the upper bound of the first
        // non-empty slot: 3 slots ahead with granularity 12 gives 12288 ms.
        for (int i = newPosition + 1; i < oldPosition + slots.length; i++) {
            if (!slot(i).isEmpty()) {
                return slotsToTime(i - newPosition);
            }
        }
        return Long.MAX_VALUE;
    }

    private BitSet slot(int index) {
        return slots[index & mask];
    }

    private int timeToSlots(long delta) {
        return (int) (delta >> granularity);
    }

    /**
     * convert back from the slot index to the upper limit on the number of milliseconds the slot represented
     */
    private long slotsToTime(int slot) {
        return (long) slot << granularity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[slots=" + slots.length + " granularity=" + granularity + "]";
    }

    @FunctionalInterface
    public interface ExpiryCallback<T> {

        /**
         * Handle the expiry callback
         *
         * @param now
         * @param client
         */
        void onExpired(long now, T client);

    }
}
