package com.dortaria.diffusion.messagequeue;

import com.carrotsearch.hppc.BitMixer;
import com.carrotsearch.hppc.BufferAllocationException;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;

/**
 * A minimal map for {@code int -> int} with backward shift deletion.
 *
 * A key of {@code 0} denotes an empty slot.
 */
final class TailMap {
  /**
   * The maximum capacity of the underlying arrays in this map.
   */
  private static final int MAX_HASH_ARRAY_LENGTH = 1 << 30;

  /**
   * The minimum capacity of the underlying arrays in this map.
   */
  private static final int MIN_HASH_ARRAY_LENGTH = 4;

  /**
   * Hash-indexed array holding all keys.
   *
   * <p>A {@code 0} value of a key means an empty slot.</p>
   *
   * @see #mask
   */
  private int [] keys;

  /**
   * Hash-indexed array holding all values associated to the keys stored in {@link #keys}.
   *
   * @see #keys
   * @see #indexGet
   * @see #indexReplace
   * @see #indexInsert
   * @see #indexRemove
   */
  private int[] values;

  /**
   * The number of stored elements (values).
   */
  private int assigned;

  /**
   * Mask for slot scans in {@link #keys}.
   *
   * @see #hashKey(int)
   */
  private int mask;

  /**
   * Expand (rehash) {@link #keys} when {@link #assigned} hits this value.
   */
  private int resizeAt;

  /**
   * The load factor for this map (fraction of allocated slots
   * before the buffers must be rehashed or reallocated).
   *
   * @see #TailMap(int, float)
   */
  private final float loadFactor;

  /**
   * Constructor instantiates the underlying map with a anticipated number of elements (to avoid
   * expanding resizes), and a load factor.
   *
   */
  TailMap(int expectedElements, float loadFactor) {
    this.loadFactor = loadFactor;
    allocateBuffers(minBufferSize(expectedElements, loadFactor));
  }

  /**
   * @return the index of the associated value for {@code key}, or {@code ~index} if no such
   *          value exists
   * @see #indexGet
   * @see #indexInsert
   * @see #indexReplace
   */
  public int indexOf(int key) {
    int[] ks = keys;
    final int m = mask;
    int slot = hashKey(key) & m;
    int existing;
    // Terminates because resizeAt is at most length - 1, so at least one empty slot always
    // remains.
    while ((existing = ks[slot]) != 0) {
      if (key == existing) {
        return slot;
      }
      slot = (slot + 1) & m;
    }

    // Complement marks a miss and keeps the free slot found, for example slot 5 gives -6. Any miss
    // is negative, since slots are never negative.
    return ~slot;
  }

  /**
   * Inserts a key and value pair at the index obtained from {@link #indexOf}, assuming
   * the index is negative (i.e. there is no such key, so it can be inserted).
   *
   * @param index negative index from {@link #indexOf} of the key
   * @param key key to insert
   * @param value value to insert
   *
   * @see #indexOf
   */
  public void indexInsert(int index, int key, int value) {
    final int insertIndex = ~index;
    // Reaching the threshold grows the table before this pair would be counted.
    if (assigned == resizeAt) {
      allocateThenInsertThenRehash(insertIndex, key, value);
    } else {
      keys[insertIndex] = key;
      values[insertIndex] = value;
    }
    assigned++;
  }

  /**
   * Puts a key/value pair into this map. If the map already contains key,
   * the value is overwriten.
   *
   * @param key      new key
   * @param value    new value
   * @return old value of key if it already existed in the map, otherwise 0.
   */
  public int put(int key, int value) {
    int previousValue;

    final int slot = indexOf(key);
    if (slot < 0) {
      indexInsert(slot, key, value);

      // Returns 0 for a new key, the same as for an existing key whose value was 0.
      previousValue = 0;
    } else {
      previousValue = indexGet(slot);
      values[slot] = value;
    }
    return previousValue;
  }
  /**
   * Clear the map.
   */
  public void clear() {
    assigned = 0;
    // Only keys are zeroed. A key of 0 marks the slot empty, so stale values are ignored.
    Arrays.fill(keys, 0);
  }

  /**
   * Allocate new internal buffers with the next buffer size exactly
   * after {@link #keys} and {@link #values} are exhausted. This method
   * must be called only when there is no room for new elements in the current buffers.
   *
   * @param slot           the slot index to put value to
   * @param pendingKey      the key to put
   * @param pendingValue    the value to put
   * @throws AssertionError if assertions are enabled and the above precondition is not met
   */
  private void allocateThenInsertThenRehash(final int slot, final int pendingKey, final int pendingValue) {
    // The pending pair goes into the free slot of the old arrays, so one rehash pass moves it with
    // the rest.
    final int[] prevKeys = keys;
    final int[] prevValues = values;
    allocateBuffers(nextBufferSize(mask + 1, size(), loadFactor));
    assert this.keys.length > prevKeys.length;

    // Rehash all stored pairs into the expanded arrays.
    prevKeys[slot] = pendingKey;
    prevValues[slot] = pendingValue;
    rehash(prevKeys, prevValues);
  }

  private static int nextBufferSize(int arraySize, int elements, double loadFactor) {
    // At the maximum size, doubling would pass the largest allowed array.
    if (arraySize == MAX_HASH_ARRAY_LENGTH) {
      throw new BufferAllocationException(
          "Maximum array size exceeded for this load factor (elements: %d, load factor: %f)"
          , elements, loadFactor);
    }

    return arraySize << 1;
  }

  /**
   * @param index The index of a given key, as returned from {@link #indexOf}.
   * @return Returns the current value stored in the map for the indexed key.
   * @see #indexOf
   * @see #indexReplace
   */
  public int indexGet(int index) {
    return values[index];
  }

  /**
   * Replaces the current value of the key at {@code index} in the map with
   * {@code newValue}. A caller must ensure the key at the provided
   * index exists in the map.
   *
   * @param index The index of the value to set, as returned from {@link #indexOf}.
   * @param newValue The value to store at the given index.
   * @return Returns the value currently stored at the provided index before
   * the new {@code newValue} is set.
   * @see #indexOf
   */
  public int indexReplace(int index, int newValue) {
    int previousValue = values[index];
    values[index] = newValue;
    return previousValue;
  }

  /**
   * Removes a key at an index previously acquired from {@link #indexOf}.
   *
   * @param index The index of the key to remove, as returned from {@link #indexOf}.
   * @return Returns the value that was stored at the removed key.
   * @see #indexOf
   */
  public int indexRemove(int index) {

    final int previousValue = values[index];
    shiftConflictingKeys(index);
    --assigned;
    return previousValue;
  }

  private void shiftConflictingKeys(int gapSlot) {
    final int[] ks = keys;
    final int[] vs = values;
    final int m = mask;

    int distance;
    int slot = (gapSlot + 1) & m;
    int existing;

    // Try to pull back "wrapped around" elements.
    while ((existing = ks[slot]) != 0) {
      final int idealSlot = hashKey(existing);
      // The probe distance of this entry from its home slot, modulo the capacity.
      final int shift = (slot - idealSlot) & m;
      distance = (slot - gapSlot) & m;
      // If the gap lies on this entry's probe path, moving it back keeps it reachable by
      // indexOf(). For example, with mask 7, gap 3 and an entry at 5 whose home is 2, the shift is
      // 3 and the distance 2, so it moves.
      if (shift >= distance) {
        // Entry at this position was originally at or "before" the gapSlot.
        // Shift the entry back.
        ks[gapSlot] = existing;
        vs[gapSlot] = vs[slot];
        gapSlot = slot;
      }
      slot = (slot + 1) & m;
    }
    // The probe run ended at an empty slot. The final gap is emptied, and its value is left as is.
    ks[gapSlot] = 0;
  }

  public int size() {
    return assigned;
  }

  /**
   * Safe consumer for use when the map may be modified by the consumer.
   *
   * This may have worse performance than regular iteration.
   *
   * @param consumer for keys/value
   */
  public void forEachSafe(final ForEachSafeConsumer consumer) {
    // An empty map is returned from without copying the arrays.
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != 0) {
        forEachSafe(consumer, i);
        return;
      }
    }
  }

  /**
   * Actual {@link #forEachSafe(ForEachSafeConsumer)} implementation capable of handling concurrent modification.
   * Copies the keys and values and iterates the copies.
   */
  private void forEachSafe(final ForEachSafeConsumer consumer, final int firstUsed) {
    // Copies let the consumer put or remove, even trigger a rehash, while it sees a fixed
    // snapshot.
    final int [] ks = Arrays.copyOf(keys, keys.length);
    final int [] vs = Arrays.copyOf(values, values.length);
    consumer.accept(ks[firstUsed], vs[firstUsed]);
    for (int i = firstUsed + 1; i < ks.length; i++) {
      int k = ks[i];
      if (k != 0) {
        consumer.accept(k, vs[i]);
      }
    }
  }

  @FunctionalInterface
  interface ForEachSafeConsumer {
    void accept(int key, int value);
  }

  /**
   * Add an offset to all values in the map who are less than a threshold.
   *
   * @param threshold - values below this are offset
   * @param offset - the offset
   */
  public void offsetValues(int threshold, int offset) {
    final int[] ks = keys;
    final int[] vs = values;
    for (int i = 0; i < ks.length; i++) {
      if (ks[i] != 0) {
        int v = vs[i];
        if (v < threshold) {
          // Plain int addition, so large offsets wrap around.
          vs[i] = v + offset;
        }
      }
    }
  }

  /**
   * Rehash from old buffers to new buffers.
   *
   * @param fromKeys old keys
   * @param fromValues old values
   */
  private void rehash(int[] fromKeys, int[] fromValues) {
    final int[] ks = keys;
    final int[] vs = values;
    final int m = mask;

    // Rehash all stored key/value pairs into the new buffers.
    for (int from = fromKeys.length - 1; from >= 0; from--) {
      int existing = fromKeys[from];
      if (existing != 0) {
        int slot;
        // Keys in the old table are distinct, so only a free slot is sought and no equality check
        // is needed.
        for (slot = hashKey(existing) & m; ks[slot] != 0; slot = (slot + 1) & m) {
          ;
        }
        ks[slot] = existing;
        vs[slot] = fromValues[from];
      }
    }
  }

  /**
   * Computes key's hash code for putting to {@link #keys} buffer.
   */
  private static int hashKey(int key) {
    // Mixes the key's bits so that masking the low bits still spreads nearby keys across slots.
    return BitMixer.mixPhi(key);
  }

  /**
   * Allocates internal buffers for a given buffer capacity.
   */
  private void allocateBuffers(int arraySize) {
    // mask = arraySize - 1 only works for powers of two.
    assert Integer.bitCount(arraySize) == 1 : arraySize;

    keys = new int[arraySize];
    values = new int[arraySize];
    resizeAt = expandAtCount(arraySize, loadFactor);
    mask = arraySize - 1;
  }

  /**
   * @return Returns the exact value of the "expand" function.
   */
  private static int expandAtCount(int arraySize, double loadFactor) {
    // Keeps at least one slot empty so probes end. With 16 slots, a load factor of 0.75 gives 12,
    // and 1.0 gives 15 rather than 16.
    return Math.min(arraySize - 1, (int) Math.ceil(arraySize * loadFactor));
  }

  /**
   * @return Returns minimal buffer size to fit a given number of elements
   * in the hash and a given load factor. The returned buffer size is a power of two.
   */
  private static int minBufferSize(int elements, double loadFactor) {
    if (elements < 0) {
      throw new IllegalArgumentException("Number of elements must be >= 0: " + elements);
    }

    // At least 4 slots. For example, 10 elements at 0.75 need ceil(13.34) = 14, rounded up to 16.
    long length = Math.max(4L, DiffusionMath.findNextPowerOfTwo((long) Math.ceil(elements / loadFactor)));
    if (length > MAX_HASH_ARRAY_LENGTH) {
      throw new BufferAllocationException(
          "Maximum array size exceeded for this load factor (elements: %d, load factor: %f)"
          , elements, loadFactor);
    }

    return (int) length;
  }
}
