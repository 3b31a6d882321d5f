/*
 * Chain node that inserts a JSON value into each structured value passing through, at a fixed
 * insertion key. The inserted value comes from a topic whose path is built from the path mappings,
 * from the source topic itself, or from a default. add resolves the insertion value, patches it in
 * with a binary delta, saves it under a key built from the context and path, and forwards the
 * patched value. update uses the saved pair to patch both the old and new values. JSON null and
 * scalar values pass through unchanged. theInsertionValues is the only mutable state.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.index.JsonPatchFunctions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Inserts values from the source topic, and others into the value.
 */
@Immutable
final class InsertProcessor extends AbstractChainNode {
    private static final Logger LOG = I18nLogger.getLogger(InsertProcessor.class);

    private static final JSONDataType JSON_DATA_TYPE = new JSONDataTypeImpl();
    /**
     * Binary delta type of the JSON data type; applyDelta uses it to apply deltas built by
     * JsonPatchFunctions.
     */
    private static final DeltaType<Bytes, BinaryDelta> DELTA_TYPE = JSON_DATA_TYPE.serializedBinaryDeltaType();

    private final List<PathMapping> thePathMappings;
    private final JSONPointer theSourceKey;
    private final JSONPointer theInsertionKey;
    private final IBytes theDefault;
    /**
     * Holds a previous and current insertion value per key. add and update write to it, and update
     * reads it back to choose the old insertion value.
     */
    private final InsertionValues theInsertionValues = new InsertionValues();

    /**
     * Constructor.
     *
     * @param next chain node to pass processed value to
     * @param specification insert node specification
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    InsertProcessor(
        ChainNode next,
        InsertTransformation specification) {

        super(next);
        thePathMappings = specification.getPathSpecification();
        theSourceKey = specification.getSourceKey();
        theInsertionKey = specification.getInsertionKey();
        theDefault = specification.getDefault();
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes value) {

        CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
        // Insertion applies only when the value is not JSON null and its node is not a scalar;
        // otherwise the value is forwarded unchanged at the end of the method.
        if (!TopicViewUtils.isNullJSONValue(value) && cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            IBytes valueToInsert = getValueToInsert(evaluationContext, viewContext, value, cursor);
            // A null insertion value (nothing found and no default) or a failed patch falls
            // through to forwarding the original value.
            if (valueToInsert != null) {
                IBytes newValue = insertIntoValue(viewContext, valueToInsert, cursor);
                if (newValue != null) {
                    try {
                        // Saves null as the previous value and the inserted bytes as the current
                        // one, so a later update in an update context reads them back as the old
                        // insertion through getSecond.
                        theInsertionValues.save(
                            InsertionValues.insertionValueKey(evaluationContext, path), null, valueToInsert);
                        evaluationContext
                            .withNewValue(newValue)
                            .add(next(), viewContext, path, VALUE_FROM_CURSOR);
                        // Returning here skips the fallback forward below, so each add is passed
                        // to the next node once.
                        return;
                    }
                    catch (IOException ex) {
                        // If the patched value cannot be used, the error is logged and the
                        // unpatched value is forwarded below.
                        LOG.error("Invalid JSON value", ex);
                    }
                }
            }
        }
        evaluationContext.add(next(), viewContext, path, value);
    }

    @Override
    public void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {

        TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
        CborIndex.Cursor oldCursor = cursors.getOldCursor();
        CborIndex.Cursor newCursor = cursors.getNewCursor();

        InsertionValues.InsertionValueKey insertionValueKey =
            InsertionValues.insertionValueKey(evaluationContext, path);
        Pair<IBytes, IBytes> savedValues = getSavedValues(insertionValueKey);

        IBytes oldValueToInsert;
        IBytes newValueToInsert;
        // If the new value of the path is SCALAR insertion is not performed.
        // However, if insertion is not occurring InsertionValue is inactive,
        // therefore we set the InsertionValue state as appropriate,
        // (i.e. oldValue = firstInsertionValue? secondInsertionValue:firstInsertionValue)
        if (newCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
            // If new value of the path is not SCALAR regular insertion occurs
            // (Under various circumstances we look at the State of the InsertionValue to retrieve/choose the values)
            if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
                // In an update context the saved current insertion becomes the old one and a fresh
                // lookup gives the new one. Other contexts replay both from the saved pair without
                // looking anything up.
                oldValueToInsert = savedValues.getSecond();
                newValueToInsert = getValueToInsert(evaluationContext, viewContext, newValue, newCursor);
            }
            else {
                oldValueToInsert = savedValues.getFirst();
                newValueToInsert = savedValues.getSecond();
            }
        }
        else {
            if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
                oldValueToInsert = savedValues.getSecond();
            }
            else {
                oldValueToInsert = savedValues.getFirst();
            }
            // A scalar new value gets no insertion, though the old value may still be patched with
            // its saved insertion.
            newValueToInsert = null;
        }

        // doInsert returns the very cursor it was given when nothing is inserted, and the identity
        // check below relies on that to tell whether either side changed.
        CborIndex.Cursor newValueCursor = doInsert(viewContext, newCursor, newValueToInsert);
        CborIndex.Cursor oldValueCursor = doInsert(viewContext, oldCursor, oldValueToInsert);

        if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
            // Only update contexts advance the saved pair; other contexts leave it as it was.
            theInsertionValues.save(insertionValueKey, oldValueToInsert, newValueToInsert);
        }

        // If neither cursor was replaced, the original values and delta go on unchanged. Otherwise
        // the delta no longer matches the patched values, so null is passed in its place and
        // values are read from the new cursors. A null old cursor becomes a null old value.
        if (newValueCursor == newCursor && oldValueCursor == oldCursor) {
            evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
        }
        else {
            evaluationContext
                .withNewCursors(oldValueCursor, newValueCursor)
                .update(
                    next(),
                    viewContext,
                    path,
                    oldValueCursor == null ? null : VALUE_FROM_CURSOR,
                    VALUE_FROM_CURSOR,
                    null);
        }
    }

    /**
     * Returns a cursor over the patched value. The given cursor comes back unchanged when it or
     * the insertion value is null, when patching fails, or when indexing the patched bytes throws.
     */
    CborIndex.Cursor doInsert(TopicViewContext viewContext, CborIndex.Cursor cursor, IBytes insertionValue) {
        if (cursor != null && insertionValue != null) {
            IBytes transformedValue = insertIntoValue(viewContext, insertionValue, cursor);
            if (transformedValue != null) {
                try {
                    return CborIndex.buildIndex(transformedValue).createCursor(transformedValue);
                }
                catch (IOException ex) {
                    LOG.error("Invalid JSON value", ex);
                    // Use previous cursor
                }
            }
        }
        return cursor;
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue) {

        // Removals with a null old value are not forwarded.
        if (oldValue != null) {
            evaluationContext.remove(next(), viewContext, path, oldValue);
        }
    }

    List<PathMapping> getPathMappings() {
        return thePathMappings;
    }

    JSONPointer getSourceKey() {
        return theSourceKey;
    }

    JSONPointer getInsertionKey() {
        return theInsertionKey;
    }

    IBytes getDefault() {
        return theDefault;
    }

    Pair<IBytes, IBytes> getSavedValues(InsertionValues.InsertionValueKey key) {
        return theInsertionValues.get(key);
    }

    @SuppressWarnings("PMD.LinguisticNaming")
    void onTopicRemoved(int topicId) {
        theInsertionValues.topicRemoved(topicId);
    }

    @Override
    int nodeHashCode() {
        // Hash and equality cover only the configuration, not the saved insertion values.
        return Objects.hash(thePathMappings, theSourceKey, theInsertionKey, theDefault);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof InsertProcessor)) {
            return false;
        }
        final InsertProcessor other = (InsertProcessor) obj;
        return thePathMappings.equals(other.thePathMappings)
            && theSourceKey.equals(other.theSourceKey)
            && theInsertionKey.equals(other.theInsertionKey)
            && Objects.equals(theDefault, other.theDefault);
    }

    private IBytes getValueToInsert(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        IBytes currentValue,
        CborIndex.Cursor cursor) {

        // When the resolved path equals the source path, the value is read from the source;
        // otherwise it is read from another topic. If either lookup finds nothing, theDefault is
        // returned, which may itself be null.
        String sourcePath = evaluationContext.getSource().getPath();

        String insertionPath = resolvePath(sourcePath, currentValue, cursor, viewContext);
        if (insertionPath != null) {
            IBytes value;
            if (sourcePath.equals(insertionPath)) {
                // Inserting from the source topic itself
                value = evaluationContext.getInsertionValueFromSource(theSourceKey);
            }
            else {
                value = evaluationContext.getInsertionValue(insertionPath, theSourceKey, viewContext);
            }

            if (value != null) {
                return value;
            }
        }

        return theDefault;
    }

    /**
     * Concatenates, in order, constants, sub-paths of the source path and scalars read from the
     * value. For example a constant "items/" followed by a scalar mapping whose pointer reads 42
     * gives "items/42" if replaceSeparator leaves it unchanged. Returns null when a sub-path is
     * missing, the value is JSON null, or a scalar cannot be read. Any other mapping type throws.
     */
    private String resolvePath(
        String sourcePath,
        IBytes value,
        CborIndex.Cursor cursor,
        TopicViewContext context) {

        StringBuilder sb = new StringBuilder();

        for (PathMapping pathMapping : thePathMappings) {
            if (pathMapping instanceof ConstantPathMapping) {
                sb.append(((ConstantPathMapping) pathMapping).getConstant());
            }
            else if (pathMapping instanceof SourcePathMapping) {
                SourcePathMapping sourceMapping = (SourcePathMapping) pathMapping;
                String pathPart =
                    SourcePathProcessor.extractSubPath(sourcePath, sourceMapping.getStart(), sourceMapping.getLength());
                if (pathPart == null) {
                    return null;
                }
                sb.append(pathPart);
            }
            else if (pathMapping instanceof ScalarPathMapping) {
                if (TopicViewUtils.isNullJSONValue(value)) {
                    return null;
                }
                try {
                    CborScalar scalar = cursor.readScalar(((ScalarPathMapping) pathMapping).getPointer());
                    sb.append(context.replaceSeparator(scalar));
                }
                catch (InvalidCborException e) {
                    return null;
                }
            }
            else {
                throw new UnsupportedOperationException(pathMapping + " not supported");
            }
        }

        return sb.toString();
    }

    private IBytes insertIntoValue(
        TopicViewContext viewContext,
        IBytes insertionValue,
        CborIndex.Cursor valueCursor) {

        // Indexes the bytes of the cursor's current node, so delta offsets are relative to that
        // node's value; the result is that node patched, not the whole topic value.
        IBytes currentValue = valueCursor.readValueShared();
        CborIndex.Cursor cursor;
        try {
            cursor = CborIndex.buildIndex(currentValue).createCursor(currentValue);
        }
        catch (IOException ex) {
            LOG.error("Failed to build index for value ", ex);
            return null;
        }

        InternalBinaryDelta delta;
        // An existing key is replaced in place using its offset and encoded length.
        if (cursor.find(theInsertionKey)) {
            // Key exists - overwrite it
            delta = JsonPatchFunctions.generateInsertDelta(
                currentValue,
                insertionValue.toByteArrayInternal(),
                cursor.offset(),
                cursor.currentNode().length());
        }
        else {
            // Key does not exist - add it
            delta = createAddDelta(viewContext, currentValue, cursor, insertionValue);
        }

        // A null delta, caused by a missing parent or a rejected array index, means no insertion.
        return delta != null ? applyDelta(currentValue, delta) : null;
    }

    private InternalBinaryDelta createAddDelta(
        TopicViewContext viewContext,
        IBytes currentValue,
        CborIndex.Cursor cursor,
        IBytes insertionValue) {

        // Adding needs the parent of the insertion key to exist. For example key /a/b requires /a;
        // without it a warning is logged and null returned.
        JSONPointer parentPointer = theInsertionKey.parent();
        if (cursor.find(parentPointer)) {
            return createAddDeltaInsertIntoParent(viewContext, currentValue, cursor, insertionValue);
        }
        else {
            LOG.warn("TOPIC_VIEW_INSERT_PARENT_NOT_FOUND", viewContext, theInsertionKey);
            return null;
        }
    }

    private InternalBinaryDelta createAddDeltaInsertIntoParent(
        TopicViewContext viewContext,
        IBytes currentValue,
        CborIndex.Cursor cursor,
        IBytes insertionValue) {

        // The parent's offset and length are taken before the type check, since both branches
        // append at the end of the parent structure.
        int parentOffset = cursor.offset();
        int parentLength = cursor.currentNode().length();

        JSONPointer.Segment lastSegment = theInsertionKey.lastSegment();
        if (cursor.type() == CborIndex.Cursor.NodeType.ARRAY) {
            // An array parent accepts only a last segment that shouldAppendArray allows; any other
            // index is rejected with a warning.
            if (JsonPatchFunctions.shouldAppendArray(lastSegment, cursor.currentNode())) {
                return JsonPatchFunctions.generateStructureAppendDelta(
                    currentValue,
                    insertionValue.toByteArrayInternal(),
                    parentOffset,
                    parentLength);
            }
            else {
                LOG.warn("TOPIC_VIEW_INSERT_ARRAY_INDEX_INVALID", viewContext, theInsertionKey);
                return null;
            }
        }
        else {
            // An object parent gets a new key and value pair, keyed by the last segment, appended
            // to its members.
            return JsonPatchFunctions.generateStructureAppendDelta(
                currentValue,
                JsonPatchFunctions.createKeyValuePair(lastSegment.key(), insertionValue.toByteArrayInternal()),
                parentOffset,
                parentLength);
        }
    }

    private static IBytes applyDelta(IBytes value, InternalBinaryDelta delta) {
        try {
            // The delta is serialised and read back through the JSON binary delta type before
            // being applied. Invalid data logs a warning and returns null, which callers treat as
            // no insertion.
            return IBytes.toIBytes(DELTA_TYPE.apply(value, DELTA_TYPE.readDelta(delta.toIBytes())));
        }
        catch (InvalidDataException ex) {
            LOG.warn("Topic View Insert : Unable to insert value into data - invalid data", ex);
            return null;
        }
    }
}
