package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates a delete of a DB record.
 */
@Deprecated
public interface CDCDeleteRecord extends CDCOperationRecord {
}
