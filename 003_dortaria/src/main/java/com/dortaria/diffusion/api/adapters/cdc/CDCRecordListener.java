package com.dortaria.diffusion.api.adapters.cdc;

/**
 * An interface for handling CDC record callbacks.
 */
@Deprecated
public interface CDCRecordListener {
    /**
     * Handles a CDC record callback.
     *
     * @param theRecord
     *            The CDC record.
     */
    public void onCDCRecord(CDCRecord theRecord);
}
