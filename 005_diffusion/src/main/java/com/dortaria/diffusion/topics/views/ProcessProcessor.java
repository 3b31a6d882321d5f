/*
 * Runs a topic view process over each object or array value in a topic view chain and forwards the
 * resulting cursor to the next node. The process's execute returns a cursor, or null when it
 * produces nothing. Add, update and remove map that null to no output, much as PatchProcessor
 * treats a failed patch. The result travels on a derived context built with withNewCursor or
 * withNewCursors.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.process.TopicViewProcess;

/**
 * Applies a process transformation in a topic view.
 */
final class ProcessProcessor extends AbstractChainNode {

    private final TopicViewProcess theProcess;

    ProcessProcessor(ChainNode nextNode, ProcessTransformation transformation) {
        super(nextNode);
        theProcess =  transformation.getProcess();
    }

    @Override
    public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes value) {
        if (!TopicViewUtils.isNullJSONValue(value)) {
            final CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
            // Only objects and arrays are processed; a scalar or a JSON null produces nothing
            // downstream.
            if (cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                CborIndex.Cursor resultCursor = theProcess.execute(cursor);
                if (resultCursor != null) {
                    // The next node receives VALUE_FROM_CURSOR and reads the processed value from
                    // the replaced new cursor.
                    evaluationContext.withNewCursor(resultCursor)
                        .add(next(), viewContext, path, VALUE_FROM_CURSOR);
                }
            }
        }
    }

    @Override
    public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue, IBytes newValue,
        IBytes delta) {
        CborIndex.Cursor oldProcessedCursor;
        final CborIndex.Cursor oldCursor = evaluationContext.getCursors().getOldCursor();
        // A missing old cursor, as when there was no previous value, or a scalar counts as no old
        // processed result.
        if (oldCursor != null && oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            oldProcessedCursor = theProcess.execute(oldCursor);
        }
        else {
            oldProcessedCursor = null;
        }

        CborIndex.Cursor newProcessedCursor;
        final CborIndex.Cursor newCursor = evaluationContext.getCursors().getNewCursor();
        if (newCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            newProcessedCursor = theProcess.execute(newCursor);
        }
        else {
            newProcessedCursor = null;
        }

        // Add when only the new side processes, update when both do, remove when only the old side
        // does, and nothing when neither does.
        if (oldProcessedCursor == null) {
            if (newProcessedCursor != null) {
                evaluationContext.withNewCursor(newProcessedCursor)
                    .add(next(), viewContext, path, VALUE_FROM_CURSOR);
            }
        }
        else {
            if (newProcessedCursor != null) {
                // The old processed value is read out as bytes for the old side; the delta is null
                // because the source delta does not describe the processed values.
                evaluationContext.withNewCursor(newProcessedCursor)
                    .update(next(), viewContext, path, oldProcessedCursor.readValueShared(), VALUE_FROM_CURSOR,
                        null);
            }
            else {
                evaluationContext.remove(next(), viewContext, path, oldProcessedCursor.readValueShared());
            }
        }
    }

    @Override
    public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue) {
        if (!TopicViewUtils.isNullJSONValue(oldValue)) {
            // A scalar was never added downstream, and a processed value is withdrawn as processed.
            // A value the process gives nothing for is withdrawn as it is.
            final CborIndex.Cursor oldCursor = evaluationContext.getCursors().getOldCursor();
            if (oldCursor == null || oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
                // With no old cursor, the raw oldValue is withdrawn.
                final CborIndex.Cursor oldProcessedCursor = oldCursor == null ? null : theProcess.execute(oldCursor);
                if (oldProcessedCursor == null) {
                    evaluationContext.remove(next(), viewContext, path, oldValue);
                }
                else {
                    // Swaps in the processed cursor as the old side, keeping the current new
                    // cursor, so the next node removes the processed form.
                    evaluationContext.withNewCursors(oldProcessedCursor, evaluationContext.getCursors().getNewCursor())
                        .remove(next(), viewContext, path, oldProcessedCursor.readValueShared());
                }
            }
        }
    }

    @Override
    int nodeHashCode() {
        return theProcess.hashCode();
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof ProcessProcessor)) {
            return false;
        }
        final ProcessProcessor other = (ProcessProcessor) obj;
        return theProcess.equals(other.theProcess);
    }

    @Override
    public String toString() {
        return theProcess.toString();
    }

}
