package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link PersistenceRecordsIterator} which operates on in-memory persistence records.
 * <p/>
 * Note: This class provides no thread safety guarantees.
 *
 */
@NotThreadSafe
public final class InMemoryPersistenceIterator implements PersistenceRecordsIterator {
  private final Iterable<PersistenceRecord> iterable;
  /**
   * Replaced by reset, so the iterable must support being iterated more than once.
   */
  private Iterator<PersistenceRecord> iterator;

  /**
   * Construct an in memory persistence iterator.
   *
   * @param iterable
   *          of persistence records.
   */
  public InMemoryPersistenceIterator(Iterable<PersistenceRecord> iterable) {
    this.iterable = iterable;
    this.iterator = iterable.iterator();
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public PersistenceRecord next() {
    return iterator.next();
  }

  @Override
  public void reset() {
    // Restarts from the first record; records already read will be returned again.
    iterator = iterable.iterator();
  }

  /**
   * No resources are held, so close does nothing.
   */
  @Override
  public void close() {

  }
}
