/*
 * Wraps a list of persistence records as a read-only, iterable value. Its size, iteration,
 * equality and hash all come from that list, so two instances are equal when they hold equal
 * records in the same order.
 */
package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An ordered list of persistence records, such as the records of a
 * cluster partition.
 */
@Immutable
public final class PersistenceRecords implements Iterable<PersistenceRecord> {

    private final List<PersistenceRecord> theRecords;

    /**
     * Constructor.
     *
     * @param records the records
     */
    public PersistenceRecords(List<PersistenceRecord> records) {
        // Wraps the list rather than copying it, so the records keep the caller's order. Changes
        // made through this view are refused.
        theRecords = Collections.unmodifiableList(records);
    }

    /**
     * @return the number of records
     */
    public int size() {
        return theRecords.size();
    }

    @Override
    public Iterator<PersistenceRecord> iterator() {
        return theRecords.iterator();
    }

    @Override
    public int hashCode() {
        return theRecords.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return theRecords.equals(((PersistenceRecords) obj).theRecords);
    }

    @Override
    public String toString() {
        return "PersistenceRecords " + theRecords;
    }
}
