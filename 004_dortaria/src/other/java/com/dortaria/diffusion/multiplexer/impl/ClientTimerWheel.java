package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Provides an implementation of a timer wheel for clients that provides efficient interaction with
 * the event loop. This should only be used by a single thread (i.e. the multiplexer thread).
 * <p>
 * The basic concepts behind a timer wheel are:
 * <ol>
 * <li> The maximum value for an individual delay is known. </li>
 * <li> Individual delays have a granularity that is lower than the maximum delay. </li>
 * <li> <code>N = maximum / granularity</code> + 1. </li>
 * </ol>
 */
@NotThreadSafe
public final class ClientTimerWheel {

  /**
   * Empty result to allow shortcutting common behaviour when the {@link ClientTimerWheel} is empty.
   */
  public static final ClientTimerWheel EMPTY = new ClientTimerWheel(0, 0);

  /**
   * A shift, not a duration: times are divided by 2^granularity.
   */
  private final int granularity;
  /**
   * The slot count is a power of two, so index & mask wraps positions round the wheel.
   */
  private final int mask;
  private final BitSet[] slots;

  private int position = 0;
  /**
   * Time of the last drain, or of the last call while empty; the elapsed time since then decides
   * how many slots to advance.
   */
  private long lastExpired = 0;

  /**
   * Long.MAX_VALUE makes drainExpired return at once. EMPTY keeps it forever.
   */
  private long cachedNextTime = Long.MAX_VALUE;

  /**
   * Construct.
   *
   * @param timeoutSlots  number of slots to time out
   * @param granularity expressed as a power of 2 for example for a timer wheel wishing to tick every 64 ms, then the
   * granularity should be passed as 6 (2 to the power of 6)
   */
  ClientTimerWheel(int timeoutSlots, int granularity) {
    if (granularity < 0 || granularity > 64) {
      throw new IllegalArgumentException("unsupported granularity: " + granularity);
    }
    this.granularity = granularity;

    // One more than timeoutSlots, rounded up to a power of two, e.g. timeoutSlots 10 gives 16
    // slots and mask 15. The largest delay therefore never lands on the current slot.
    final int numberOfSlots = timeoutSlots == 0 ? 0 : DiffusionMath.findNextPowerOfTwo(timeoutSlots + 1);
    slots = new BitSet[numberOfSlots];
    mask = numberOfSlots - 1;
    for (int i = 0; i < numberOfSlots; i++) {
      slots[i] = new BitSet();
    }

    if (numberOfSlots != 0) {
      cachedNextTime = -1;
    }
  }

  /**
   * Adds a timer for a client.
   *
   * @param clientIdentity to add.
   * @param delay for the timer.
   */
  public void add(int clientIdentity, long delay) {
    final int s = timeToSlots(delay);
    // A delay of slots.length slots or more would wrap into an earlier slot. E.g. at granularity 6
    // with 16 slots, delays from 1024 fail. EMPTY rejects every add.
    if (s >= slots.length) {
      throw new IllegalArgumentException("delay=" + delay + " too large for " + this);
    }
    // One bit per client identity, so re-adding an identity to the same slot changes nothing.
    // Delays truncate: 100 at granularity 6 lands 1 slot ahead.
    slot(position + s).set(clientIdentity);
    cachedNextTime = Math.min(delay, cachedNextTime);
  }

  /**
   * @param now     the current time used to determine if the expected interval has elapsed.
   * @param clientMap to look up the client
   * @param callback for invoking the client
   * @param <E>          the type of clients
   * @return the time until the next client expires, or {@link Long#MAX_VALUE} if none is pending.
   */
  public <E> long drainExpired(long now, ExpandableArray<E> clientMap, ExpiryCallback<? super E> callback) {
    if (cachedNextTime == Long.MAX_VALUE) {
      // Kept current while empty, so a timer added later is not drained a full turn early.
      lastExpired = Math.max(lastExpired, now);
      return Long.MAX_VALUE;
    }
    final int oldPosition = position;
    // Whole ticks elapsed since the last drain, e.g. 200 at granularity 6 advances 3 slots.
    final int numberOfSlots = timeToSlots(now - lastExpired);
    // With no tick elapsed, the current slot is still drained if it holds timers, such as ones
    // added with a delay below one tick.
    if (numberOfSlots != 0 || !slots[oldPosition].isEmpty()) {
      return drain(now, clientMap, callback, oldPosition, numberOfSlots);
    } else {
      return cachedNextTime;
    }
  }

  private <E> long drain(long now,
      ExpandableArray<E> clientMap,
      ExpiryCallback<? super E> callback,
      final int oldPosition,
      final int numberOfSlots) {

    // The advance is capped at one full turn, so a long gap visits each slot at least once.
    final int newPosition = oldPosition + Math.max(0, Math.min(slots.length, numberOfSlots));
    position = newPosition & mask;
    lastExpired = now;
    // The bounds are inclusive, so the starting slot is drained too.
    for (int i = oldPosition; i <= newPosition; ++i) {
      final BitSet s = slot(i);
      int j = s.nextSetBit(0);
      while (j >= 0) {
        final E client = clientMap.get(j);
        if (client != null) {
          callback.onExpired(now, client);
        }
        j = s.nextSetBit(j + 1);
      }
      s.clear();
    }

    long nextTime = nextTime(oldPosition, newPosition);
    cachedNextTime = nextTime;
    return nextTime;
  }

  private long nextTime(final int oldPosition, final int newPosition) {
    // Scans up to one turn ahead. The distance to the first non-empty slot becomes a time, e.g. 2
    // slots at granularity 6 gives 128.
    for (int i = newPosition + 1; i < oldPosition + slots.length; ++i) {
      if (!slot(i).isEmpty()) {
        return slotsToTime(i - newPosition);
      }
    }
    return Long.MAX_VALUE;
  }

  private BitSet slot(int index) {
    return slots[index & mask];
  }

  /**
   * Truncates the delay into the clock ticks.
   *
   * @param delta as in normal diffusion times.
   * @return the number of slots to forward
   */
  private int timeToSlots(long delta) {
    // An arithmetic shift truncates toward negative infinity; drain clamps negative counts to
    // zero.
    return (int) (delta >> granularity);
  }

  /**
   * Expands the slot into a delay.
   *
   * @param slot to convert.
   * @return the time offset for the given number of slots.
   */
  private long slotsToTime(int slot) {
    return ((long) slot) << granularity;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[slots=" + slots.length + " granularity=" + granularity + ']';
  }

  /**
   * Interface for expiry callback from a timer wheel.
   *
   * @param <T> the type of expiry object
   */
  public interface ExpiryCallback<T> {
    /**
     * Notifies the owner of expiry.
     *
     * @param now of the expiry event.
     * @param expiry that has just expired.
     */
    void onExpired(long now, T expiry);
  }
}
