/*
 * Applies a fixed list of JSON patch operations to each object or array value in a topic view
 * chain and forwards the patched result to the next node. Add, update and remove each read the
 * value through the evaluation context's cursors, skip scalars, and patch through the view context
 * with patchValue. The next node then gets a derived context that carries the patched bytes. A
 * failed patch yields null, which the handlers treat as no value: nothing is added, or an earlier
 * patched value is removed.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Applies a patch operation in a topic view.
 */
@Immutable
final class PatchProcessor extends AbstractChainNode {

    private static final Logger LOG = I18nLogger.getLogger(PatchProcessor.class);

    /**
     * Operations applied in order by the view context; they are also the node's identity for
     * nodeHashCode and nodeEquals.
     */
    private final PatchOperation[] thePatchOperations;

    PatchProcessor(ChainNode nextNode, PatchTransformation transformation) {
        super(nextNode);
        thePatchOperations =  transformation.getPatchOperations();
    }

    @Override
    public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes value) {
        // A JSON null source value is not patched and produces no output.
        if (!TopicViewUtils.isNullJSONValue(value)) {
            final CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
            // Patches apply only to objects and arrays, so a scalar is dropped here and nothing
            // reaches the next node.
            if (cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                final IBytes patchedValue = patchValue(cursor.readValueShared(), evaluationContext, viewContext);
                if (patchedValue != null) {
                    try {
                        // The patched bytes ride on a derived context and the next node is passed
                        // VALUE_FROM_CURSOR in place of raw bytes; an IOException from building
                        // that context or forwarding is logged and the add is abandoned.
                        evaluationContext.withNewValue(patchedValue)
                            .add(next(), viewContext, path, VALUE_FROM_CURSOR);
                    }
                    catch (IOException ex) {
                        LOG.error("Invalid JSON value", ex);
                    }
                }
            }
        }
    }

    @Override
    public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue, IBytes newValue,
        IBytes delta) {
        IBytes oldPatchedValue;
        final CborIndex.Cursor oldCursor = evaluationContext.getCursors().getOldCursor();
        // The old cursor may be null when there is no previous value; that case and a scalar both
        // count as having no old patched value.
        if (oldCursor != null && oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            oldPatchedValue = patchValue(oldCursor.readValueShared(), evaluationContext, viewContext);
        }
        else {
            oldPatchedValue = null;
        }

        IBytes newPatchedValue;
        final CborIndex.Cursor newCursor = evaluationContext.getCursors().getNewCursor();
        if (newCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            newPatchedValue = patchValue(newCursor.readValueShared(), evaluationContext, viewContext);
        }
        else {
            newPatchedValue = null;
        }

        // Four cases follow from whether each side patched: neither gives nothing, only new gives
        // an add, both give an update, and only old gives a remove of the old patched value.
        if (oldPatchedValue == null) {
            if (newPatchedValue != null) {
                try {
                    evaluationContext.withNewValue(newPatchedValue)
                        .add(next(), viewContext, path, VALUE_FROM_CURSOR);
                }
                catch (IOException ex) {
                    LOG.error("Invalid JSON value", ex);
                }
            }
        }
        else {
            if (newPatchedValue != null) {
                try {
                    // The source delta describes the unpatched change, so null is passed as the
                    // delta and the next node works from the old and new patched values.
                    evaluationContext.withNewValue(newPatchedValue)
                        .update(next(), viewContext, path, oldPatchedValue, VALUE_FROM_CURSOR, null);
                }
                catch (IOException ex) {
                    LOG.error("Invalid JSON value", ex);
                }
            }
            else {
                evaluationContext.remove(next(), viewContext, path, oldPatchedValue);
            }
        }
    }

    @Override
    public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue) {
        if (!TopicViewUtils.isNullJSONValue(oldValue)) {
            // A scalar was never added downstream, and a patched object or array is withdrawn
            // with its patched value. A value the patch fails on is withdrawn as it is.
            final CborIndex.Cursor oldCursor = evaluationContext.getCursors().getOldCursor();
            // A null old cursor enters this branch too and ends in the raw-value removal, because
            // oldPatchedValue stays null.
            if (oldCursor == null || oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                final IBytes oldPatchedValue =
                    oldCursor == null ? null : patchValue(oldCursor.readValueShared(), evaluationContext, viewContext);
                if (oldPatchedValue == null) {
                    evaluationContext.remove(next(), viewContext, path, oldValue);
                }
                else {
                    try {
                        // Rebuilds an index over the patched bytes so the next node reads the old
                        // side from the patched value, while the new cursor is kept as it was.
                        evaluationContext.withNewCursors(
                            CborIndex.buildIndex(oldPatchedValue).createCursor(oldPatchedValue),
                            evaluationContext.getCursors().getNewCursor())
                            .remove(next(), viewContext, path, oldPatchedValue);
                    }
                    catch (IOException ex) {
                        LOG.error("Invalid JSON value", ex);
                    }
                }
            }
        }
    }

    private IBytes patchValue(IBytes value, TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext) {
        // Returns null on a JSONPatchException instead of throwing; the failure is only logged, at
        // debug with the exception message or at trace with the exception itself.
        try {
            return viewContext.patchJSONValue(value, thePatchOperations);
        }
        catch (JSONPatchException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JSON patch {} failed processing topic view {} for topic {} with {}",
                    thePatchOperations,
                    viewContext,
                    evaluationContext.getSource().getPath(),
                    ex.getMessage());
            }
            else if (LOG.isTraceEnabled()) {
                LOG.trace("JSON patch {} failed processing topic view {} for topic {}",
                    thePatchOperations,
                    viewContext,
                    evaluationContext.getSource().getPath(),
                    ex);
            }

            return null;
        }
    }

    PatchOperation[] getPatchOperations() {
        return thePatchOperations;
    }

    @Override
    int nodeHashCode() {
        // Hashes the operations element by element, consistent with the element-wise comparison in
        // nodeEquals.
        return Arrays.deepHashCode(thePatchOperations);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof PatchProcessor)) {
            return false;
        }
        final PatchProcessor other = (PatchProcessor) obj;
        return Arrays.equals(thePatchOperations, other.thePatchOperations);
    }

}
