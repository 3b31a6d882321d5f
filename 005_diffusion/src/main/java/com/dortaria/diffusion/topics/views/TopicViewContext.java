package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * Provides services to the evaluation of chains made through callbacks
 * to topic views.
 */
public interface TopicViewContext {

    /**
     * Returns the view model.
     *
     * @return the {@link TopicViewModel}
     */
    TopicViewModel getView();

    /**
     * Returns the {@link AuthenticatedPrincipal} associated with the view.
     *
     * @return the {@link AuthenticatedPrincipal}
     */
    AuthenticatedPrincipal getPrincipal();

    /**
     * Returns the name of the view to which the context applies.
     *
     * @return the view's name
     */
    String getViewName();

    /**
     * Returns whether this precedes the parameter view.
     *
     * @param other the other view
     * @param precedence the precedence to apply
     * @return {@code true} if this precedes {@code other}
     */
    boolean precedes(
        TopicViewContext other,
        TopicViewPrecedence precedence);

    /**
     * Maps a time series value as per the specification for this view context.
     *
     * @param value the value to map
     * @return the value mapped
     */
    IBytes mapTimeSeriesValue(IBytes value);

    /**
     * Evaluates the chains of this context for added values.
     *
     * @param evaluationContext contextual information relevant to the evaluation, such
     * as the source
     * @param newValue the value from which to derive the views
     */
    void evaluateAdds(
        TopicViewEvaluationContextAdd evaluationContext,
        IBytes newValue);

    /**
     * Evaluates the chains of this context for an update.
     *
     * @param evaluationContext contextual information relevant to the evaluation, such
     * as the source
     * @param oldValue the prior value from which to derive the views
     * @param newValue the value from which to derive the views
     * @param delta the delta supplied for the source, if any
     */
    void evaluateUpdate(
        TopicViewEvaluationContextUpdate evaluationContext,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta);

    /**
     * Requests reevaluation of the chains of this context for an update.
     *
     * @param source the reference topic from which the value came
     * @param oldValue the old value received
     */
    void requestReevaluateUpdate(
        ReferenceSource source,
        IBytes oldValue);

    /**
     * Reevaluates the chains of this context for an update.
     *
     * @param source the reference topic from which {@code newValue} came
     * @param oldValue the old value received
     * @param newValue the value received
     * @param removalTopics the remover for reference topics
     * @return the {@link Evaluator.EvaluateAdds} object
     */
    Evaluator.EvaluateAdds reevaluateUpdate(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        ReferenceTopicRemover removalTopics);

    /**
     * Updates a reference topic.
     *
     * @param topicName the name of the reference topic
     * @param evaluationContext contextual information relevant to the
     * evaluation, such as the source
     * @param oldValue the old value to apply at the reference topic
     * @param newValue the new value to apply at the reference topic
     * @param delta the delta supplied for the source, if any
     */
    void updateReferenceTopic(
        String topicName,
        TopicViewEvaluationContextUpdate evaluationContext,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta);

    /**
     * Adds a reference topic.
     *
     * @param topicName the name of the reference topic
     * @param source the source
     * @param newValue the new value to apply at the reference topic
     */
    void addReferenceTopic(
        String topicName,
        ReferenceSource source,
        IBytes newValue);

    /**
     * Adds or updates a preserved reference topic.
     *
     * @param topicName the name of the reference topic
     * @param source the source
     * @param evaluationContext contextual information relevant to the
     * evaluation, such as the source
     * @param newValue the new value to apply at the reference topic
     */
    void updateOrAddPreservedReferenceTopic(
        String topicName,
        ReferenceSource source,
        TopicViewEvaluationContextUpdate evaluationContext,
        IBytes newValue);

    /**
     * Returns whether the views need to traverse CBOR cursors to
     * access particular values.
     *
     * @return {@code true} if the views use cursors
     */
    boolean usesCursors();

    /**
     * Returns the {@link ReferenceSource} for the topic referred to by the name.
     *
     * @param topicName the name of the topic
     * @return the {@link ReferenceSource}
     */
    ReferenceSource getTopicForView(String topicName);

    /**
     * Returns the {@link ReferenceSource} for the given index.
     *
     * @param index the index
     * @return the {@link ReferenceSource}
     */
    ReferenceSource getTopicForView(int index);

    /**
     * Replaces the separator in a {@link CborScalar} value.
     *
     * @param inputValue the value to substitute for
     * @return the {@link CborScalar} value with substituted separator
     */
    CborScalar replaceSeparator(CborScalar inputValue);

    /**
     * Replaces the separator in a string.
     *
     * @param string the string in whose copy the separators are to be replaced
     * @return the result string with the separators replaced
     */
    String replaceSeparator(String string);

    /**
     * Returns whether the view preserves topics.
     *
     * @return {@code true} if the view preserves topics
     */
    boolean preservesTopics();

    /**
     * Returns the {@link InternalTopicSpecification} to be applied to the
     * view model.
     *
     * @return the mapped {@link InternalTopicSpecification}
     */
    InternalTopicSpecification<?> getMappedSpecification();

    /**
     * Patches a value, returning the result.
     *
     * @param value the original value
     * @param operations the array of patch operations
     * @return the result of the operation
     * @throws JSONPatchException if there is an error applying the operation
     */
    IBytes patchJSONValue(
        IBytes value,
        PatchOperation[] operations)
    throws JSONPatchException;

    /**
     * Returns a foreign {@link CborScalar} value associated with the
     * {@link JSONPointer} {@code pointer}.
     *
     * @param topicName the topic name
     * @param pointer the 'pointer' within the topic's value
     * @param source the {@link ReferenceSource}
     * @return the {@link CborScalar}
     */
    CborScalar readForeignScalar(
        String topicName,
        JSONPointer pointer,
        ReferenceSource source);

    /**
     * Returns a foreign {@link CborScalar} value associated with the
     * {@link JSONPointer} {@code pointer}.
     *
     * @param topicName the topic name
     * @param pointer the 'pointer' within the topic's value
     * @return the {@link CborScalar}
     */
    CborScalar readForeignScalar(
        String topicName,
        JSONPointer pointer);

    /**
     * Returns a foreign {@link CborScalar} value associated with the
     * {@link JSONPointer} {@code pointer}.
     *
     * @param source the {@link ReferenceSource}
     * @param pointer the 'pointer' within the topic's value
     * @return the {@link CborScalar}
     */
    CborScalar readForeignScalar(
        ReferenceSource source,
        JSONPointer pointer);

    /**
     * Stores foreign {@link CborScalar}s for the source.
     *
     * @param source the source
     * @param scalars the scalars to store
     */
    void storeForeignScalars(ReferenceSource source, CborScalar[] scalars);

    /**
     * Returns the foreign {@link CborScalar}s stored for the source.
     *
     * @param source the topic for which the scalars are required
     * @return the array of {@link CborScalar}s
     */
    CborScalar[] getForeignScalars(ReferenceSource source);

    /**
     * Reads and returns the {@link CborScalar} at a path {@code pointer} in
     * {@code value}.
     *
     * @param value the JSON value
     * @param pointer the selection path
     * @return the {@link CborScalar} at the {@code pointer}
     */
    CborScalar readJSONScalar(
        IBytes value,
        JSONPointer pointer);

    /**
     * Reads and returns the {@link CborScalar} at a path {@code pointer} from
     * the {@code cursor}.
     *
     * @param cursor the {@link CborIndex.Cursor}
     * @param pointer the selection path
     * @return the {@link CborScalar} at the {@code pointer}
     */
    CborScalar readJSONScalar(
        CborIndex.Cursor cursor,
        JSONPointer pointer);

    /**
     * Reads and returns the {@link CborScalar} at the {@code pointer} of a
     * time series event read from the value.
     *
     * @param value the time series event
     * @param pointer the selection path
     * @return the {@link CborScalar}
     */
    CborScalar readTimeSeriesScalar(
        IBytes value,
        JSONPointer pointer);

    /**
     * Requests removals for the foreign scalars of the source.
     *
     * @param source the source
     * @param remover the remover to use
     */
    void removalsForForeignScalars(ReferenceSource source, ReferenceTopicRemover remover);

    /**
     * Returns the server name.
     *
     * @return the server name
     */
    String getServerName();

    /**
     * Logs a message that a single value topic is being mapped to a time
     * series topic.
     */
    void logSingleValueToTimeSeriesMappingMessage();
}
