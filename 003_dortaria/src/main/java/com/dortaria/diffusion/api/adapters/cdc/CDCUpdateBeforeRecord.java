package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates the state of a row before an update.
 */
@Deprecated
public interface CDCUpdateBeforeRecord extends CDCOperationRecord {
}
