package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;

/**
 * Unlike a StaticOperation, the patch text depends on the data at the cursor, so it is recomputed
 * for every value.
 */
public interface DynamicOperation extends Operation {

    /**
     * Calculate the patch operation to be applied to the JSON definition.
     * @param cursor {@link CborIndex.Cursor} at the current location in the index
     * @return String patch operation
     * @throws OperationException If the operation could not be executed due to, for example, missing data or wrong data
     * types.
     */
    String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException;
}
