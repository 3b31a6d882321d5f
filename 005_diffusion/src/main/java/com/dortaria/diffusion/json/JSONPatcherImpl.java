/*
 * Applies compiled JSON patches to CBOR-encoded values by folding every operation's binary delta
 * into one composite delta, then applying that delta with the JSON data type's serialized binary
 * delta type. Both patch paths read a CBOR index for the value from the shared cache, compute the
 * delta against it, apply the delta and cache the index under the new value. A patch string must
 * first be turned into operations by compilePatch.
 */
package com.dortaria.diffusion.json;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.internal.BinaryDeltas;
import com.dortaria.diffusion.datatype.internal.CompositeBinaryDelta;
import com.dortaria.diffusion.datatype.internal.DeltaModifiedIBytes;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;
import com.dortaria.diffusion.json.patch.operations.AbstractPatchOperation;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.json.patch.operations.RemoveOperation;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation for JSON patch operations.
 *
 */
@ThreadSafe
public final class JSONPatcherImpl implements JSONPatcher {

    private final CborIndexCache theIndexCache;
    private final DeltaType<Bytes, BinaryDelta> theBinaryDeltaType;

    /**
     * Constructor.
     *
     * @param indexCache Specific CBOR index cache instance
     * @param dataTypes DataTypes for customised binary delta algorithm
     */
    public JSONPatcherImpl(
        CborIndexCache indexCache,
        DataTypes dataTypes) {
        theIndexCache = indexCache;
        theBinaryDeltaType = dataTypes.json().serializedBinaryDeltaType();
    }

    @Override
    public PatchOperation[] compilePatch(String patch)
        throws JSONPatchException {
        // Any IOException from reading the JSON into operation objects is rethrown as a
        // whole-patch JSONPatchException, so getFailedOperation returns -1 and the original
        // exception is the cause.
        try {
            return JsonPatchFunctions.OBJECT_MAPPER.readValue(
                patch,
                AbstractPatchOperation[].class);
        }
        catch (IOException ex) {
            throw new JSONPatchException(ex.getMessage(), ex);
        }
    }

    @Override
    public IBytes patch(
        IBytes value,
        PatchOperation[] patchOperations)
        throws JSONPatchException {
        final CborIndex index = getIndex(value);
        final IBytes delta = calculateDelta(value, index, patchOperations);
        final IBytes newValue = applyDelta(value, delta);
        // The same index object was handed to calculateDelta, which the interface says updates it,
        // so it is stored against the patched value; putIfAbsent leaves any entry already cached
        // for that value in place.
        theIndexCache.putIfAbsent(newValue, index);
        return newValue;
    }

    @Override
    public IBytes patchLenient(
        IBytes value,
        PatchOperation[] patchOperations)
        throws JSONPatchException {
        final CborIndex index = getIndex(value);
        // Passing true lets a remove operation that throws be skipped, while a failure in any
        // other kind of operation still aborts the patch.
        final IBytes delta = calculateDelta(value, index, patchOperations, true);
        final IBytes newValue = applyDelta(value, delta);
        theIndexCache.putIfAbsent(newValue, index);
        return newValue;
    }

    private CborIndex getIndex(IBytes value)
        throws JSONPatchException {
        try {
            // Unreadable CBOR fails the whole patch here, before any operation runs.
            return theIndexCache.getClone(value);
        }
        catch (IOException ex) {
            throw new JSONPatchException(
                "JSON patch failed because the value did not contain valid CBOR.",
                ex);
        }
    }

    private IBytes applyDelta(IBytes value, IBytes delta) {
        // The delta bytes are parsed back into a BinaryDelta before being applied to the original
        // value.
        return IBytes.toIBytes(theBinaryDeltaType.apply(
            value,
            theBinaryDeltaType.readDelta(delta)));
    }

    @Override
    public IBytes calculateDelta(
        IBytes ibytes,
        CborIndex index,
        PatchOperation[] patchOperations) throws JSONPatchException {
        return calculateDelta(ibytes, index, patchOperations, false);
    }

    private static IBytes calculateDelta(IBytes ibytes,
        CborIndex index,
        PatchOperation[] patchOperations,
        boolean lenient)
        throws JSONPatchException {
        // Each operation sees the original bytes overlaid with the deltas composed so far, so
        // later operations act on earlier results; for [add, remove], the remove sees the value
        // with the add already applied.
        InternalBinaryDelta compositeDelta = BinaryDeltas.NO_CHANGE;
        for (int i = 0; i < patchOperations.length; ++i) {
            final PatchOperation patchOperation = patchOperations[i];
            try {
                final InternalBinaryDelta delta = patchOperation.computeDelta(
                    DeltaModifiedIBytes.create(ibytes, compositeDelta),
                    index);

                compositeDelta = CompositeBinaryDelta.compose(
                    compositeDelta,
                    delta);
            }
            catch (TopicUpdate.FailedPatchException | IllegalArgumentException ex) {
                // In lenient mode, failed remove operations are skipped
                if (!lenient || !(patchOperation instanceof RemoveOperation)) {
                    // The message counts from 1 but the stored index counts from 0: a failure in
                    // the second of three operations reads "[2] of [3]" and getFailedOperation
                    // returns 1.
                    throw new JSONPatchException("JSON patch failed on operation ["
                            + (i + 1)
                            + "] of ["
                            + patchOperations.length
                            + "].", i, ex);
                }
            }
        }

        // An empty operation array, or a lenient run where every operation was a skipped remove,
        // yields the NO_CHANGE delta.
        return compositeDelta.toIBytes();
    }
}
