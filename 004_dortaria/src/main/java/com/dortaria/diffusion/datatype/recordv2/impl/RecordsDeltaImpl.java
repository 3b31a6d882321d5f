package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.recordv2.RecordsDelta;

/**
 * Implementation of a delta to a records object.
 *
 */
public class RecordsDeltaImpl extends AbstractBytes implements RecordsDelta {
    
    public static final RecordsDelta NO_CHANGE = new RecordsDelta() {
    };

    public static final RecordsDelta EMPTY_DELTA = new RecordsDeltaImpl(new byte[0]);

    public static final RecordsDelta RECORD_MU_DELTA = new RecordsDeltaImpl(new byte[] {(byte) '\u0004'});
    
    /**
     * Constructor.
     *
     * @param bytes the array to wrap as bytes
     */
    public RecordsDeltaImpl(final byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Constructor.
     *
     * @param bytes  the array to wrap as bytes
     * @param offset offset in the array at which the bytes start
     * @param length number of bytes
     */
    public RecordsDeltaImpl(final byte[] bytes, final int offset, final int length) {
        super(bytes, offset, length);
    }

    @Override
    public String toString() {
        return RecordsUtils.bytesToString(bytes(), offset(), length());
    }
}
