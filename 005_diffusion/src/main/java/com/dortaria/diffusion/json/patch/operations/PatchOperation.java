package com.dortaria.diffusion.json.patch.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Base interface for all operations.
 *
 */
@FunctionalInterface
public interface PatchOperation {

  /**
   * Computes the delta that results from the operation
   * @param value the current value the operation is applied to
   * @param index current JSON index
   * @return the delta that results when applying this operation
   * @throws TopicUpdate.FailedPatchException when the operation will fail
   */
  InternalBinaryDelta computeDelta(IBytes value, CborIndex index) throws TopicUpdate.FailedPatchException;

}
