package com.dortaria.diffusion.persistence.records;

/**
 * Record to persist a serialised object.
 *
 *
 */
public interface SerialisedObjectRecord extends FileRecord {
}
