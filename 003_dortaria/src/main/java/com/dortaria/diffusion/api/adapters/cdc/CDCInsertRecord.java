package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates a database Insert is being performed.
 */
@Deprecated
public interface CDCInsertRecord extends CDCOperationRecord {
}
