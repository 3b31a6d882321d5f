/*
 * A one-method callback that receives one persistence record at a time and may fail with
 * PersistenceException.
 */
package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

@FunctionalInterface
public interface PersistenceRecordHandler {
    void accept(PersistenceRecord record) throws PersistenceException;
}
