/*
 * Creates in-memory compacters and streaming compacters that pass records to a handler.
 */
package com.dortaria.diffusion.persistence;

public interface PersistenceCompacterFactory {
    PersistenceCompacter newCompacter();
    StreamingPersistenceCompacter newStreamingCompacter(PersistenceRecordHandler handler);
}
