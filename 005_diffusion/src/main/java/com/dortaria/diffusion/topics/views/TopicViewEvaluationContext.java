package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;

/**
 * Context for evaluating an update.
 */
public interface TopicViewEvaluationContext {

    /**
     * Returns the source topic for this context.
     *
     * @return the source topic
     */
    ReferenceSource getSource();

    /**
     * Returns the {@link Cursors} object available to the context.
     *
     * @return the {@link Cursors} object
     */
    Cursors getCursors();

    /**
     * Updates the next node in the chain.
     *
     * @param nextNode the next node to update
     * @param viewContext the view context
     * @param path the current path
     * @param oldValue the old value
     * @param newValue the new value
     * @param delta the delta between the old value and the new value;
     * {@code null} if there is none
     */
    void update(
        ChainNode nextNode,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta);

    /**
     * Adds a value to the next node in the chain.
     *
     * @param nextNode the next node to update
     * @param viewContext the view context
     * @param path the current path
     * @param newValue the new value
     */
    void add(
        ChainNode nextNode,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue);

    /**
     * Removes a value from the next node in the chain.
     *
     * @param nextNode the next node to update
     * @param viewContext the view context
     * @param path the current path
     * @param oldValue the old value
     */
    void remove(
        ChainNode nextNode,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue);

    /**
     * Returns an equivalent context with a new value.
     *
     * @param newValue the new value
     * @return the new context
     * @throws IOException if there's a problem building an index
     */
    TopicViewEvaluationContext withNewValue(IBytes newValue)
    throws IOException;

    /**
     * Returns an equivalent context with a new cursor.
     *
     * @param cursor the cursor to attach to the new object
     * @return the new context
     */
    TopicViewEvaluationContext withNewCursor(CborIndex.Cursor cursor);

    /**
     * Returns an equivalent context with new old and new cursors.
     *
     * @param oldCursor the cursor to attach as the old cursor
     * @param newCursor the cursor to attach as the new cursor
     * @return the new context
     */
    TopicViewEvaluationContext withNewCursors(
        CborIndex.Cursor oldCursor,
        CborIndex.Cursor newCursor);

    /**
     * Returns the {@link CborScalar} value specified by a {@link JSONPointer}
     * in the new value.
     *
     * @param value the JSON document to interrogate
     * @param pointer the pointer to the nominated entry
     * @param viewContext the current view context
     * @return the scalar value found at the end of the pointer selection path
     */
    CborScalar readNewScalarValue(
        IBytes value,
        JSONPointer pointer,
        TopicViewContext viewContext);

    /**
     * Sets the array of foreign scalar values.
     *
     * @param scalars the scalar array
     */
    void setForeignScalars(CborScalar[] scalars);

    /**
     * Returns the foreign scalar at the index.
     *
     * @param index the index
     * @return the foreign {@link CborScalar}
     */
    CborScalar getForeignScalar(int index);

    /**
     * Returns the insertion value from the source at the pointer.
     *
     * @param pointer the pointer to the nominated entry
     * @return the insertion value
     */
    IBytes getInsertionValueFromSource(JSONPointer pointer);

    /**
     * Returns the insertion value for the target topic at the pointer.
     *
     * @param targetTopicName the target topic
     * @param pointer the selection path
     * @param viewContext the {@link TopicViewContext}
     * @return the insertion value
     */
    IBytes getInsertionValue(
        String targetTopicName,
        JSONPointer pointer,
        TopicViewContext viewContext);

    /**
     * Holds the old and new cursors.
     */
    interface Cursors {

        /**
         * Returns the old cursor.
         *
         * @return the old cursor
         */
        CborIndex.Cursor getOldCursor();

        /**
         * Returns the new cursor.
         *
         * @return the new cursor
         */
        CborIndex.Cursor getNewCursor();
    }
}
