package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A {@link ChainNode} used to transform a value by selecting a value from an JSON object.
 *
 */
@Immutable
/* package */ final class AsValueProcessor extends AbstractChainNode {

    /**
     * Hashing and equality of this node depend only on this pointer, plus the rest of the chain.
     */
    private final JSONPointer thePointer;

    /**
     * Constructor.
     *
     * @param nextNode the next node.
     * @param pointer the pointer used to select a value from the JSON object.
     */
    /* package */ AsValueProcessor(ChainNode nextNode, JSONPointer pointer) {
        super(nextNode);
        this.thePointer = pointer;
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes newValue) {
        IBytes initialValue;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

        // If a cursor is available
        if (cursors != null) {
            // Find value in thePath
            CborIndex.Cursor cursor = cursors.getNewCursor();
            if (cursor != null) {
                if (cursor.find(thePointer)) {
                    // The shared VALUE_FROM_CURSOR constant is passed in place of copied bytes for
                    // the selected value.
                    initialValue = VALUE_FROM_CURSOR;
                }
                else {
                    // A pointer that selects nothing yields CBOR null rather than no value, so
                    // downstream nodes still see an add.
                    initialValue = TopicViewUtils.CBOR_NULL;
                }
            }
            else {
                // Without a new cursor the add is still passed on, with a null value.
                initialValue = null;
            }
        }
        else {
            // No cursor, so map the time series value
            initialValue = viewContext.mapTimeSeriesValue(newValue);
        }

        evaluationContext.add(next(), viewContext, path, initialValue);
    }

    @Override
    public void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext, PathStack path, IBytes oldValue,
        IBytes newValue,
        IBytes delta) {

        IBytes oldMappedValue;
        IBytes newMappedValue;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

        // If a cursor is available
        if (cursors != null) {

            // Find old value in thePath
            if (TopicViewUtils.isNullJSONValue(oldValue)) {
                // The old value is null, so pass it on unchanged
                oldMappedValue = oldValue;
            }
            else {
                // The old value was not empty, so need to find it using the cursor
                CborIndex.Cursor oldCursor = cursors.getOldCursor();
                if (oldCursor.find(thePointer)) {
                    oldMappedValue = VALUE_FROM_CURSOR;
                }
                else {
                    oldMappedValue = TopicViewUtils.CBOR_NULL;
                }
            }

            // Find new value in thePath
            if (TopicViewUtils.isNullJSONValue(newValue)) {
                // The new value is null, so pass it on unchanged
                newMappedValue = newValue;
            }
            else {
                CborIndex.Cursor newCursor = cursors.getNewCursor();
                if (newCursor.find(thePointer)) {
                    newMappedValue = VALUE_FROM_CURSOR;
                }
                else {
                    newMappedValue = TopicViewUtils.CBOR_NULL;
                }
            }
        }
        else {
            // No cursor, so map the time series values
            oldMappedValue = viewContext.mapTimeSeriesValue(oldValue);
            newMappedValue = viewContext.mapTimeSeriesValue(newValue);
        }

        // Allow subsequent part of the chain to generate events
        evaluationContext.update(next(), viewContext, path, oldMappedValue, newMappedValue, null);
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue) {
        IBytes oldMappedValue;

        // Skip if oldValue doesn't exist
        if (oldValue == null) {
            return;
        }

        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

        // If a cursor is available
        if (cursors != null) {

            // Find value in thePath
            CborIndex.Cursor oldCursor = cursors.getOldCursor();
            // A missing old cursor is treated like an unmatched pointer and yields CBOR null.
            if (oldCursor != null && oldCursor.find(thePointer)) {
                oldMappedValue = VALUE_FROM_CURSOR;
            }
            else {
                oldMappedValue = TopicViewUtils.CBOR_NULL;
            }
        }
        else {
            // No cursor, so map the time series value
            oldMappedValue = viewContext.mapTimeSeriesValue(oldValue);
        }

        evaluationContext.remove(next(), viewContext, path, oldMappedValue);
    }

    /* package */ JSONPointer getPointer() {
        return thePointer;
    }

    @Override
    /* package */ int nodeHashCode() {
        return thePointer.hashCode();
    }

    @Override
    /* package */ boolean nodeEquals(AbstractChainNode obj) {
        // The argument is only known to be some chain node, so a different node type is never
        // equal.
        if (!(obj instanceof AsValueProcessor)) {
            return false;
        }
        else {
            AsValueProcessor other = (AsValueProcessor)obj;
            return thePointer.equals(other.thePointer);
        }
    }
    
}
