/*
 * Binds one topic view to one mapped topic specification and passes evaluation calls to the view's
 * evaluator, handing over this context so the evaluator can call back to add, update or preserve
 * reference topics. Those callbacks go to the topic services along with the view and the mapped
 * specification. Foreign scalar reads find another topic, check read permission unless the view is
 * remote, and decode JSON or JSON-valued time series values through a CBOR index. Each read
 * rewrites path separators and records a dependency in the shared reference source mappings. All
 * fields are final and set once at construction, while the services and mappings objects are
 * shared with other contexts.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.CborType;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextAdd;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.topics.views.TopicViewUtils;

import java.io.IOException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * The implementation of {@link TopicViewContext} for a given {@link TopicViewModel} and
 * {@link InternalTopicSpecification}.
 *
 */
@Immutable
final class TopicViewContextImpl implements TopicViewContext {

    private static final Logger LOG = I18nLogger.getLogger(TopicViewContextImpl.class);

    private final TopicViewModel theTopicView;
    /**
     * The specification that every reference topic created or preserved through this context
     * receives; it is also the key under which TopicViewContexts caches this instance.
     */
    private final InternalTopicSpecification<?> theMappedSpecification;
    private final TopicViewTopicServices theTopicViewTopicServices;
    private final JSONPatcher theJSONPatcher;
    /**
     * A shared store of foreign scalars and of scalar path and value dependencies, keyed by source
     * topic and view name; readForeignScalar writes dependencies here and the foreign scalar
     * methods read and write through it.
     */
    private final ReferenceSourceMappings theReferenceSourceMappings;

    /* package */
    TopicViewContextImpl(
        TopicViewModel topicView,
        InternalTopicSpecification<?> mappedSpecification,
        TopicViewTopicServices topicViewTopicServices,
        JSONPatcher jsonPatcher,
        ReferenceSourceMappings referenceSourceMappings) {

        theTopicView = topicView;
        theMappedSpecification = mappedSpecification;
        theTopicViewTopicServices = topicViewTopicServices;
        theJSONPatcher = jsonPatcher;
        theReferenceSourceMappings = referenceSourceMappings;
    }

    @Override
    public TopicViewModel getView() {
        return theTopicView;
    }

    @Override
    public AuthenticatedPrincipal getPrincipal() {
        return theTopicView.getAuthenticatedPrincipal();
    }

    @Override
    public String getViewName() {
        return theTopicView.getName();
    }

    @Override
    public boolean precedes(TopicViewContext other, TopicViewPrecedence precedence) {
        // The cast requires other to be a TopicViewContextImpl, else a ClassCastException is
        // thrown; only the two views are compared, never their mapped specifications.
        return precedence.precedes(
            theTopicView,
            ((TopicViewContextImpl) other).theTopicView);
    }

    @Override
    public IBytes mapTimeSeriesValue(IBytes value) {
        return theTopicView.getEvaluator().mapTimeSeriesValue(value);
    }

    @Override
    public void evaluateAdds(TopicViewEvaluationContextAdd evaluationContext, IBytes value) {
        // Passing this lets the evaluator call back into addReferenceTopic, readForeignScalar and
        // the other context methods while it evaluates.
        theTopicView
            .getEvaluator()
            .evaluateAdds(evaluationContext, this, value);
    }

    @Override
    public void evaluateUpdate(TopicViewEvaluationContextUpdate evaluationContext,
                               IBytes oldValue,
                               IBytes newValue,
                               IBytes delta) {
        theTopicView
            .getEvaluator()
            .evaluateUpdate(
                evaluationContext,
                this,
                oldValue,
                newValue,
                delta);
    }

    @Override
    public void requestReevaluateUpdate(ReferenceSource matchedSource, IBytes oldValue) {
        // The view is identified to the services by name only, with the old value carried along
        // for the later reevaluation.
        theTopicViewTopicServices.requestReevaluationOfTopicAgainstTopicView(
            matchedSource,
            theTopicView.getName(),
            oldValue);
    }

    @Override
    public Evaluator.EvaluateAdds reevaluateUpdate(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        ReferenceTopicRemover remover) {

        return theTopicView
            .getEvaluator()
            .reevaluateUpdate(source, this, oldValue, newValue, remover);
    }

    @Override
    public void addReferenceTopic(String path, ReferenceSource matchedSource, IBytes value) {
        // A path that fails validation is dropped without a topic being added and without a log
        // message.
        if (TopicPathUtilities.isValidPath(path)) {
            theTopicViewTopicServices.addReferenceTopic(path, matchedSource, theMappedSpecification, theTopicView, value);
        }
    }

    @Override
    public void updateOrAddPreservedReferenceTopic(
        String path,
        ReferenceSource matchedSource,
        TopicViewEvaluationContextUpdate evaluationContext,
        IBytes value) {

        theTopicViewTopicServices.updateOrAddPreservedReferenceTopic(
            path,
            matchedSource,
            theTopicView,
            theMappedSpecification,
            evaluationContext,
            value);
    }

    @Override
    public void updateReferenceTopic(
        String path,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {

        // The source passed on is the one held by the evaluation context, not a separate argument.
        theTopicViewTopicServices.updateReferenceTopic(
            path,
            currentEvaluationContext.getSource(),
            theTopicView,
            currentEvaluationContext,
            oldValue,
            newValue,
            delta);
    }

    @Override
    public boolean usesCursors() {
        return theTopicView.getEvaluator().usesCursors();
    }

    @Override
    public ReferenceSource getTopicForView(String path) {
        // getServerName gives null for local views and the remote server name for remote views, so
        // the lookup is scoped by where the view reads from.
        return theTopicViewTopicServices.getTopic(getServerName(), path);
    }

    @Override
    public ReferenceSource getTopicForView(int topicId) {
        return theTopicViewTopicServices.getTopic(getServerName(), topicId);
    }

    @Override
    public boolean preservesTopics() {
        return theTopicView.preservesTopics();
    }

    @Override
    public CborScalar replaceSeparator(CborScalar input) {
        // With a separator configured the scalar is turned into its string form and wrapped as a
        // STRING, so a numeric scalar also comes back as a string; with none the input is returned
        // unchanged.
        return theTopicView
            .getSeparator()
            .isPresent()
                ? new CborScalarAdaptor(replaceSeparator(input.toString()))
                : input;
    }

    @Override
    public String replaceSeparator(String input) {
        // replaceAll treats the path separator as a regular expression and the configured
        // separator as a replacement pattern, in which '$' and '\' are special; an empty Optional
        // returns the input unchanged.
        return input == null
            ? null
            : theTopicView
                .getSeparator()
                .map(replacement -> input.replaceAll(TopicPathUtilities.PATH_SEPARATOR_STRING, replacement))
                .orElse(input);
    }

    @Override
    public InternalTopicSpecification<?> getMappedSpecification() {
        return theMappedSpecification;
    }

    @SuppressWarnings("deprecation")
    @Override
    public IBytes patchJSONValue(IBytes value, PatchOperation[] patchOperations) throws JSONPatchException {
        return theJSONPatcher.patch(value, patchOperations);
    }

    @Override
    public CborScalar readForeignScalar(String path, JSONPointer scalarKey, ReferenceSource dependant) {
        // Every failure path still records a dependency so a later change can trigger
        // reevaluation. A missing topic gets a path dependency, since there is no topic to attach
        // a value dependency to.
        final ReferenceSource topic = getTopicForView(path);
        if (topic == null) {
            LOG.warn("TOPIC_VIEW_READ_TOPIC_NO_TOPIC", this, path);
            theReferenceSourceMappings.addScalarPathDependency(
                getServerName(),
                path,
                new ScalarPathDependencyImpl(dependant, this, scalarKey));
            return null;
        }
        // Remote views skip the local permission check; local views read only with the view
        // principal's read permission.
        if (!theTopicView.isRemote() &&
            !theTopicViewTopicServices.principalCanRead(path, theTopicView.getAuthenticatedPrincipal())) {

            LOG.warn("TOPIC_VIEW_READ_TOPIC_PERMISSIONS", this, path);
            // The null value and scalar record that the dependant depends on this topic even
            // though nothing was read.
            addScalarValueDependency(topic, dependant, null, scalarKey, null);
            return null;
        }

        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        final TopicType topicType = specification.getType();

        final IBytes topicValue;
        final CborScalar scalar;

        // JSON topics are read from their retained value directly; time series topics qualify only
        // when their event value type property equals "json", and any other type is logged and
        // treated as unreadable.
        if (topicType == TopicType.JSON) {
            topicValue = topic.getRetainedBinaryValue();
            scalar = readJSONScalar(topicValue, scalarKey);
        }
        else if (topicType == TopicType.TIME_SERIES &&
            // only time series topics with JSON event values are read
            "json".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"))) {

            topicValue = topic.getRetainedBinaryValue();
            scalar = readTimeSeriesScalar(topicValue, scalarKey);
        }
        else {
            LOG.warn("TOPIC_VIEW_FOREIGN_SCALAR_NOT_JSON", theTopicView, topic);
            addScalarValueDependency(topic, dependant, null, scalarKey, null);
            return null;
        }

        // The dependency is stored even when the scalar is null, for example when the pointer
        // finds nothing or the CBOR is invalid, so the dependant is reevaluated if the value later
        // changes.
        addScalarValueDependency(topic, dependant, topicValue, scalarKey, scalar);
        return scalar;
    }

    @Override
    public CborScalar readForeignScalar(String path, JSONPointer scalarKey) {
        // Unlike the variant with a dependant, this one logs nothing and records no dependency; a
        // missing topic just yields null.
        final ReferenceSource topic = getTopicForView(path);
        return topic == null
            ? null
            : readForeignScalar(topic, scalarKey);
    }

    @Override
    public CborScalar readForeignScalar(ReferenceSource topic, JSONPointer scalarKey) {
        // Applies the same permission and type rules as the dependant-tracking variant, but
        // without logging or recording dependencies.
        if (!theTopicView.isRemote() &&
            !theTopicViewTopicServices.principalCanRead(topic.getPath(), theTopicView.getAuthenticatedPrincipal())) {
            return null;
        }

        final InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        final TopicType topicType = specification.getType();

        final IBytes topicValue;
        final CborScalar scalar;

        if (topicType == TopicType.JSON) {
            topicValue = topic.getRetainedBinaryValue();
            scalar = readJSONScalar(topicValue, scalarKey);
        }
        else if (topicType == TopicType.TIME_SERIES &&
            // only time series topics with JSON event values are read
            "json".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"))) {

            topicValue = topic.getRetainedBinaryValue();
            scalar = readTimeSeriesScalar(topicValue, scalarKey);
        }
        else {
            return null;
        }

        return scalar;
    }

    @Override
    public CborScalar readJSONScalar(IBytes value, JSONPointer pointer) {
        // Each call builds a new CBOR index over the whole value before reading one pointer, so
        // repeated reads of one value are cheaper through the cursor overload.
        if (!TopicViewUtils.isNullJSONValue(value)) {
            try {
                return replaceSeparator(CborIndex.buildIndex(value).createCursor(value).readScalar(pointer));
            }
            catch (IOException | InvalidCborException ex) {
                // invalid CBOR yields no scalar
            }
        }
        return null;
    }

    /**
     * Reuses an existing cursor so no index is built; only InvalidCborException can arise here.
     */
    @Override
    public CborScalar readJSONScalar(CborIndex.Cursor cursor, JSONPointer pointer) {
        try {
            return replaceSeparator(cursor.readScalar(pointer));
        }
        catch (InvalidCborException e) {
            // invalid CBOR yields no scalar
        }
        return null;
    }

    @Override
    public CborScalar readTimeSeriesScalar(IBytes value, JSONPointer pointer) {
        if (value != null) {
            // The retained value is a serialised time series event, and the pointer is applied to
            // the event's own value, not to the event envelope.
            final TimeSeries.Event<IBytes> sourceEvent = TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(value);
            final IBytes sourceValue = sourceEvent.value();
            try {
                return replaceSeparator(CborIndex.buildIndex(sourceValue).createCursor(sourceValue).readScalar(pointer));
            }
            catch (IOException | InvalidCborException ex) {
                // invalid CBOR yields no scalar
            }
        }
        return null;
    }

    @Override
    public void storeForeignScalars(ReferenceSource source, CborScalar[] scalars) {
        // Scalars are stored under the source and this view's name, matching the key that
        // getForeignScalars reads back.
        theReferenceSourceMappings.storeForeignScalars(
            source,
            getViewName(),
            scalars);
    }

    @Override
    public CborScalar[] getForeignScalars(ReferenceSource source) {
        return theReferenceSourceMappings.getForeignScalars(
            source,
            theTopicView.getName());
    }

    @Override
    public void removalsForForeignScalars(ReferenceSource source, ReferenceTopicRemover toRemove) {
        // Views that preserve topics keep their reference topics, so no removals are requested.
        // Otherwise each reference topic this view created from the source is passed to the
        // remover with its path.
        if (!theTopicView.preservesTopics()) {
            theReferenceSourceMappings.referenceTopicsCreatedByView(
                source,
                this,
                rt -> toRemove.remove(rt.getPath(), this, source));
        }
    }

    @Override
    public String getServerName() {
        // A remote view must carry a server name, since Optional.get throws NoSuchElementException
        // on an empty value; local views give null.
        return theTopicView.isRemote()
            ? theTopicView.getServerName().get()
            : null;
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage() {
        theTopicViewTopicServices.logSingleValueToTimeSeriesMappingMessage(theTopicView.getName());
    }

    @Override
    public String toString() {
        // The view name is what the log messages above show when they are passed this context.
        return theTopicView.getName();
    }


    private void addScalarValueDependency(
        ReferenceSource source,
        ReferenceSource dependant,
        IBytes topicValue,
        JSONPointer pointer,
        CborScalar scalarValue) {

        // The dependency captures this context along with the value and scalar seen, so a later
        // change to the source can be compared and sent back to this view.
        theReferenceSourceMappings.addScalarValueDependency(
            source,
            new ScalarValueDependencyImpl(dependant, this, topicValue, pointer, scalarValue));
    }

    /**
     * Adaptor for a String wrapped as a {@link CborScalar}.
     */
    private static final class CborScalarAdaptor implements CborScalar {

        /**
         * The string produced after separator replacement; it is null only if the wrapped scalar's
         * toString returned null.
         */
        private final String value;

        CborScalarAdaptor(String value) {
            this.value = value;
        }

        @Override
        public CborType type() {
            return CborType.STRING;
        }

        /**
         * Equality is based on the String value.
         *
         * @return the hash code of the {@link #toString} representation.
         */
        @Override
        public int hashCode() {
            // Derived from the same string that equals compares, so adaptors that are equal also
            // share a hash code.
            return toString().hashCode();
        }


        @Override
        public boolean equals(Object obj) {
            // Only another CborScalarAdaptor can be equal; a different CborScalar with the same
            // text is not.
            return obj instanceof CborScalarAdaptor
                && toString().equals(obj.toString());
        }


        @Override
        public String toString() {
            return value;
        }
    }
}
