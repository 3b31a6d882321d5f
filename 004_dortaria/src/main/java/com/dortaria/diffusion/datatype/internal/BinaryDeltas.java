package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;

/**
 * Shared binary deltas.
 */
public final class BinaryDeltas {

    /**
     * The delta that changes nothing.
     */
    public static final InternalBinaryDelta NO_CHANGE = BinaryDeltaImpl.NO_CHANGE;

    private BinaryDeltas() {
    }
}
