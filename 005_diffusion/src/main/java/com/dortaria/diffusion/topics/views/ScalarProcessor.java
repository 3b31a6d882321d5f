/*
 * Extends the view's target path with a segment read from each value at a JSON pointer, then
 * passes the event on to the next node under that path. JSON values are read through the
 * evaluation context's cursors. When the context has no cursors, the value is treated as time
 * series event bytes, which are decoded and indexed before reading. The segment goes through the
 * view context's replaceSeparator, and every push onto the shared PathStack is matched by a pop
 * before returning, so callers see the path unchanged.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Appends the value at `thePointer` to the current path.
 */
@Immutable
final class ScalarProcessor extends AbstractChainNode {

    private final JSONPointer thePointer;

    ScalarProcessor(ChainNode nextNode, ScalarPathMapping pathMapping) {
        super(nextNode);
        thePointer = pathMapping.getPointer();
    }

    @Override
    public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes newValue) {
        CborScalar newScalar;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
        if (cursors != null) {
            // JSON add
            newScalar = readJSONScalar(cursors.getNewCursor(), newValue, viewContext);
        }
        else {
            // TS JSON add
            newScalar = readTimeSeriesScalar(newValue, viewContext);
        }

        // No scalar, whether from a JSON null, an InvalidCborException or absent event bytes,
        // means the value maps to no path and is dropped.
        if (newScalar != null) {
            path.push(newScalar);
            evaluationContext.add(next(), viewContext, path, newValue);
            path.pop();
        }
    }

    @Override
    public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue, IBytes newValue, IBytes delta) {
        CborScalar oldScalar;
        CborScalar newScalar;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
        if (cursors != null) {
            // JSON update
            oldScalar = readJSONScalar(cursors.getOldCursor(), oldValue, viewContext);
            newScalar = readJSONScalar(cursors.getNewCursor(), newValue, viewContext);
        }
        else {
            // TS JSON update
            oldScalar = readTimeSeriesScalar(oldValue, viewContext);
            newScalar = readTimeSeriesScalar(newValue, viewContext);
        }

        final ChainNode next = next();

        // Chooses the event by comparing the old and new segments: a segment that appears is an
        // add, one that disappears is a remove, and an unchanged one is an update under the same
        // path.
        if (oldScalar == null) {
            if (newScalar != null) {
                path.push(newScalar);
                evaluationContext.add(next, viewContext, path, newValue);
                path.pop();
            }
        }
        else {
            if (newScalar == null) {
                path.push(oldScalar);
                evaluationContext.remove(next, viewContext, path, oldValue);
                path.pop();
            }
            else if (newScalar.equals(oldScalar)) {
                path.push(oldScalar);
                // The delta is forwarded only here, where the path is unchanged.
                evaluationContext.update(next, viewContext, path, oldValue, newValue, delta);
                path.pop();
            }
            else {
                // A changed segment moves the value: with prefix P, old segment a and new segment
                // b, the next node sees a remove under P followed by a, then an add under P
                // followed by b, with replaceLastPart rewriting just the pushed segment before the
                // single pop.
                path.push(oldScalar);
                evaluationContext.remove(next, viewContext, path, oldValue);
                path.replaceLastPart(newScalar);
                evaluationContext.add(next, viewContext, path, newValue);
                path.pop();
            }
        }
    }

    @Override
    public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
        IBytes oldValue) {
        // Read the scalar from the old value
        CborScalar oldScalar;
        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
        if (cursors != null) {
            // JSON remove
            oldScalar = readJSONScalar(cursors.getOldCursor(), oldValue, viewContext);
        }
        else {
            // TS JSON remove
            oldScalar = readTimeSeriesScalar(oldValue, viewContext);
        }

        if (oldScalar != null) {
            // Push the scalar onto the path and forward the value
            path.push(oldScalar);
            evaluationContext.remove(next(), viewContext, path, oldValue);
            path.pop();
        }
    }

    private CborScalar readJSONScalar(CborIndex.Cursor cursor, IBytes newValue, TopicViewContext viewContext) {
        if (TopicViewUtils.isNullJSONValue(newValue)) {
            return null;
        }

        try {
            // Any InvalidCborException from reading at the pointer yields null rather than failing
            // the event.
            return viewContext.replaceSeparator(cursor.readScalar(thePointer));
        }
        catch (InvalidCborException e) {
            return null;
        }
    }

    private CborScalar readTimeSeriesScalar(IBytes sourceEventBytes, TopicViewContext viewContext) {
        if (sourceEventBytes != null) {
            // The event is decoded first and only its value is indexed, so the pointer is resolved
            // against the event value rather than the whole event.
            final TimeSeries.Event<IBytes> sourceEvent = TimeSeriesValueMapping.IBYTES_EVENT_DATA_TYPE
                .readValue(sourceEventBytes);
            final IBytes sourceValue = sourceEvent.value();
            // An IOException from indexing or an InvalidCborException from reading is swallowed,
            // and the method returns null.
            try {
                return viewContext.replaceSeparator(CborIndex.buildIndex(sourceValue)
                    .createCursor(sourceValue)
                    .readScalar(thePointer));
            }
            catch (IOException | InvalidCborException ex) {
                // do nothing
            }
        }

        return null;
    }

    JSONPointer getPointer() {
        return thePointer;
    }

    @Override
    int nodeHashCode() {
        // Only the pointer counts toward node identity, so processors built from mappings that
        // differ only in path index compare equal.
        return Objects.hash(thePointer);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof ScalarProcessor)) {
            return false;
        }
        final ScalarProcessor other = (ScalarProcessor) obj;
        return thePointer.equals(other.thePointer);
    }

}
