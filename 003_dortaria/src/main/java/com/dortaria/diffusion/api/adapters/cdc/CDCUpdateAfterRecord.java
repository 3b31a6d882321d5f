package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates the state of a row after an update.
 */
@Deprecated
public interface CDCUpdateAfterRecord extends CDCOperationRecord {
}
