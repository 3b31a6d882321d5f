/*
 * Runs a chain made only of fixed operations. The constructor joins their patch texts into one
 * JSON patch array and compiles it once, failing with IllegalArgumentException if it does not
 * compile. Each process call then only applies the compiled patch to the cursor's value. It
 * returns a cursor over a new index of the result, or null if patching or indexing fails.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

@ThreadSafe
/* package */ final class StaticOperationChain extends AbstractOperationChain {

    private static final Logger LOG = I18nLogger.getLogger(StaticOperationChain.class);

    private final JSONPatcher thePatcher;
    private final PatchOperation[] thePatchOperations;

    StaticOperationChain(JSONPatcher patcher, Operation[] operations) {
        super(operations);
        thePatcher = patcher;

        // Make the array of patch operations
        String[] patchOperations = new String[operations.length];
        for (int i = 0; i < operations.length; i++) {
            // The cast holds because the builder sends a chain here only when no operation is
            // dynamic.
            patchOperations[i] = ((StaticOperation) operations[i]).getPatchOperation();
        }

        // Create patch
        String patch = "[" + String.join(",", patchOperations) + "]";
        try {
            thePatchOperations = patcher.compilePatch(patch);
        } catch (JSONPatchException ex) {
            throw new IllegalArgumentException("Invalid patch : " + patch, ex);
        }
    }

    @Override
    public CborIndex.Cursor process(CborIndex.Cursor cursor) {
        // Apply patch
        IBytes value = cursor.readValueShared();
        try {
            IBytes newValue = thePatcher.patchLenient(value, thePatchOperations);
            CborIndex index = CborIndex.buildIndex(newValue);
            return index.createCursor(newValue);
        } catch (JSONPatchException | IOException ex) {
            // The guard avoids building the array text when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "Static chain processing of {} failed : {}",
                    Arrays.toString(thePatchOperations),
                    ex.getMessage());
            }
            // Null, not an exception, signals that this value could not be processed, as in the
            // dynamic chain.
            return null;
        }
    }
}
