/*
 * Runs a chain that holds at least one operation whose patch depends on the data. On each call it
 * gathers every operation's patch text, fixed or computed from the cursor, and joins the texts
 * into one JSON patch array. It then compiles the patch, applies it to the cursor's value and
 * returns a cursor over a freshly indexed result. Any failure along the way yields null rather
 * than an exception.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

@ThreadSafe
/* package */ final class DynamicOperationChain extends AbstractOperationChain {

    private static final Logger LOG = I18nLogger.getLogger(DynamicOperationChain.class);

    private final JSONPatcher thePatcher;
    /**
     * Own reference to the same array given to the superclass, whose field is private.
     */
    private final Operation[] theOperations;

    DynamicOperationChain(JSONPatcher patcher, Operation[] operations) {
        super(operations);
        thePatcher = patcher;
        theOperations = operations;
    }

    @Override
    public CborIndex.Cursor process(CborIndex.Cursor cursor) {
        String[] patchParts = new String[theOperations.length];
        for (int i = 0; i < theOperations.length; i++) {
            Operation operation = theOperations[i];
            if (operation instanceof StaticOperation) {
                patchParts[i] = ((StaticOperation) operation).getPatchOperation();
            } else {
                try {
                    patchParts[i] = ((DynamicOperation) operation).calculatePatchOperation(cursor);
                } catch (OperationException ex) {
                    LOG.debug("Calculation failed", ex);
                    // One failing calculation abandons the whole chain, so no partial patch is
                    // applied.
                    return null;
                }
            }
        }
        // Parts A and B give "[A,B]"; patch order follows chain order.
        String patch = "[" + String.join(",", patchParts) + "]";

        // Create patch
        PatchOperation[] patchOperations;
        try {
            // Compiled on every call because the text changes with the data, unlike the static
            // chain, which compiles once.
            patchOperations = thePatcher.compilePatch(patch);
        } catch (JSONPatchException ex) {
            // Dynamic parts may produce a patch that cannot be compiled, in which case processing of this data fails.
            LOG.debug("Invalid patch : {}", patch, ex);
            return null;
        }

        // Apply patch
        IBytes value = cursor.readValueShared();
        try {
            IBytes newValue = thePatcher.patchLenient(value, patchOperations);
            CborIndex index = CborIndex.buildIndex(newValue);
            // The new cursor indexes the patched bytes, so later statements see the patched value,
            // not the input.
            return index.createCursor(newValue);
        } catch (JSONPatchException | IOException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Dynamic chain processing of {} failed : {}", patch, ex.getMessage());
            }
            return null;
        }
    }
}
