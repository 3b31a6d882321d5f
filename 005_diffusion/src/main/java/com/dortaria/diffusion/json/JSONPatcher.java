package com.dortaria.diffusion.json;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;

/**
 * Patches are compiled once into operations, which can then be applied to many values. Operations
 * are applied in array order. calculateDelta returns only a delta and updates the supplied index
 * in place, whereas patch and patchLenient return the new value. Apart from the remove operations
 * that patchLenient skips, a single failing operation fails the whole patch.
 */
public interface JSONPatcher {

    /**
     * Compile a JSON patch from a string, creating an array of patch operations
     * to apply to a topic value in order to transform it.
     *
     * @param patch a JSON patch
     * @return array of patch operations
     * @throws JSONPatchException if the JSON fails
     */
    PatchOperation[] compilePatch(String patch) throws JSONPatchException;

    /**
     * Apply a JSON patch to a JSON value to calculate a delta, updating the
     * provided index in the process.
     *
     * @param value the value to be patched
     * @param index the CBOR index for the value
     * @param patch the compiled patch operations
     * @return the binary delta to transform the value according to the patch
     * operations
     * @throws JSONPatchException if the patch fails
     */
    IBytes calculateDelta(IBytes value, CborIndex index,
        PatchOperation[] patch) throws JSONPatchException;

    /**
     * Apply a JSON patch to a JSON value.
     *
     * @param value the value to be patched
     * @param patch the compiled patch operations
     * @return the new value
     * @throws JSONPatchException if the patch fails
     */
    IBytes patch(IBytes value, PatchOperation[] patch)
        throws JSONPatchException;

    /**
     * Apply a JSON patch to a JSON value, ignoring failed remove operations.
     * That is, instead of failing the patch, any remove operation that fails
     * is skipped.
     *
     * @param value the value to be patched
     * @param patch the compiled patch operations
     * @return the new value
     * @throws JSONPatchException if the patch fails
     */
    IBytes patchLenient(IBytes value, PatchOperation[] patch)
        throws JSONPatchException;
}
