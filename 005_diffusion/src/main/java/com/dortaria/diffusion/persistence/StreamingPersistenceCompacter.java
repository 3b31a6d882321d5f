/*
 * Compacts a whole record stream in one pass over the iterator.
 */
package com.dortaria.diffusion.persistence;

public interface StreamingPersistenceCompacter {
    void compact(PersistenceRecordsIterator records) throws PersistenceException;
}
