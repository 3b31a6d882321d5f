/*
 * Client-side topics feature that turns each public call into a command sent through a service
 * reference and hands back the reply as a CompletableFuture. The constructor obtains nearly every
 * service reference once from the session's service locator and keeps it in a final field for the
 * methods to reuse. Stream registration checks its arguments and passes them to the shared
 * TopicRouting, and each string-selector overload parses its text with the TopicSelectorParser
 * before delegating to the selector overload. Update calls serialise values through DataTypes,
 * while update streams come from builders that share this object's references. Missing-topic
 * notices go through a propagator chosen once from the protocol version.
 */
package com.dortaria.diffusion.client.features.impl;

import static com.dortaria.diffusion.client.ClientUtils.validateSelectionScope;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.features.impl.update.stream.UpdateStreamBuilder;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.FetchContext;
import com.dortaria.diffusion.client.topics.impl.FetchRequestImpl;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link Topics}.
 */
@Immutable
public final class TopicsImpl extends AbstractFeature implements InternalTopics {

    /** A reference to the unsubscribe service. */
    private final ServiceReference<TopicSelectionRequest, Void> unsubscribeService;

    /** A reference to the subscribe service. */
    private final ServiceReference<TopicSelectionRequest, Void> subscribeService;

    /** A reference to the set service. */
    private final ServiceReference<SetTopicRequest, Void> setTopicService;

    /** A reference to the add and set service. */
    private final ServiceReference<AddAndSetTopicRequest, TopicControl.AddTopicResult> addAndSetTopicService;

    /** A service reference for the create topic view service. */
    private final ServiceReference<NamedTopicViewSpecification, CreateTopicViewResult> createTopicViewService;

    /** A service reference for the remove topic view service. */
    private final ServiceReference<String, Void> removeTopicViewService;

    /** A service reference for the list topic views service. */
    private final ServiceReference<Void, ListTopicViewsResult> listTopicViewsService;

    /** A service reference for the get topic view service. */
    private final ServiceReference<String, GetTopicViewResult> getTopicViewService;

    /** A service reference for the apply JSON patch service. */
    private final ServiceReference<ApplyJSONPatchRequest, Integer> applyJsonPatchService;

    /** A reference to the put branch mapping table service. */
    private final ServiceReference<SessionTrees.BranchMappingTable, Void> putBranchMappingTableService;

    /** A reference to the get session tree branches with mappings service. */
    private final ServiceReference<Void, SessionTreeBranchList> getSessionTreeBranchesWithMappingsService;

    /** A reference to the get branch mapping table service. */
    private final ServiceReference<String, SessionTrees.BranchMappingTable> getBranchMappingTableService;

    /** The service reference for the create update stream service. */
    private final ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createUpdateStreamService;

    /** The service reference for the create update stream and set service. */
    private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createUpdateStreamAndSetService;

    /** The service reference for the stream add topic service. */
    private final ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService;

    /** The service reference for the stream add and set topic service. */
    private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService;

    /** The service reference for the check update stream service. */
    private final ServiceReference<UpdateStreamId, Void> checkUpdateStreamService;

    /** The service reference for the stream set service. */
    private final ServiceReference<UpdateStreamRequest, Void> streamSetTopicService;

    /** The service reference for the stream apply delta service. */
    private final ServiceReference<UpdateStreamRequest, Void> streamApplyDeltaService;

    /** A reference to the unsubscribe all service. */
    private final ServiceReference<UnsubscribeAllRequest, Void> unsubscribeAllService;

    /** The topic selector parser. */
    private final TopicSelectorParser topicSelectorParser;

    /** The stream manager for handling all topic notification data. */
    private final TopicRouting topicRouting;

    /** The fetch context. */
    private final FetchContext fetchContext;

    /** The data types. */
    private final DataTypes dataTypes;

    /**
     * Maps a specification's topic type to a data type: addAndSet uses it to check that a value
     * matches its specification, and the same instance is handed to the fetch context and to every
     * update stream builder.
     */
    private final TopicTypeToDataType topicTypeToDataType;

    /** A reference to the missing topic propagator */
    private final MissingTopicPropagator missingTopicPropagator;

    /**
     * Constructor.
     *
     * @param session The session.
     * @param internalSession The internal session.
     * @param dataTypes The data types service.
     * @param topicTypeToDataType A mapping of topic types to data types.
     * @param topicSelectorParser The topic selector parser.
     * @param topicRouting The topic routing.
     */
    public TopicsImpl(
            Session session,
            InternalSession internalSession,
            DataTypes dataTypes,
            TopicTypeToDataType topicTypeToDataType,
            TopicSelectorParser topicSelectorParser,
            TopicRouting topicRouting) {
        // The base class receives both sessions; getProtocolVersion and internalSession, used
        // further down, are inherited rather than defined in this class.
        super(session, internalSession);

        this.dataTypes = dataTypes;
        this.topicSelectorParser = topicSelectorParser;
        this.topicTypeToDataType = topicTypeToDataType;

        // Each reference is looked up here, once, so the methods below never look one up again.
        // The only exception is setTopicDetailsLevel, which obtains its service on each call.
        final ServiceLocator services = internalSession.getServiceLocator();
        this.subscribeService = services.obtainService(CommonServices.SUBSCRIBE);
        this.unsubscribeService = services.obtainService(CommonServices.UNSUBSCRIBE);
        this.setTopicService = services.obtainService(CommonServices.SET_TOPIC);
        this.addAndSetTopicService = services.obtainService(CommonServices.ADD_AND_SET_TOPIC);
        this.createTopicViewService = services.obtainService(CommonServices.CREATE_TOPIC_VIEW);
        this.removeTopicViewService = services.obtainService(CommonServices.REMOVE_TOPIC_VIEW);
        this.listTopicViewsService = services.obtainService(CommonServices.LIST_TOPIC_VIEWS);
        this.getTopicViewService = services.obtainService(CommonServices.GET_TOPIC_VIEW);
        this.applyJsonPatchService = services.obtainService(CommonServices.APPLY_JSON_PATCH);
        this.putBranchMappingTableService = services.obtainService(CommonServices.PUT_BRANCH_MAPPING_TABLE);
        this.getSessionTreeBranchesWithMappingsService = services.obtainService(CommonServices.GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS);
        this.getBranchMappingTableService = services.obtainService(CommonServices.GET_BRANCH_MAPPING_TABLE);
        this.createUpdateStreamService = services.obtainService(CommonServices.CREATE_UPDATE_STREAM);
        this.createUpdateStreamAndSetService = services.obtainService(CommonServices.CREATE_UPDATE_STREAM_AND_SET);
        this.streamAddTopicService = services.obtainService(CommonServices.STREAM_ADD_TOPIC);
        this.streamAddAndSetTopicService = services.obtainService(CommonServices.STREAM_ADD_AND_SET_TOPIC);
        this.checkUpdateStreamService = services.obtainService(CommonServices.CHECK_UPDATE_STREAM);
        this.streamSetTopicService = services.obtainService(CommonServices.STREAM_SET_TOPIC);
        this.streamApplyDeltaService = services.obtainService(CommonServices.STREAM_APPLY_DELTA);
        this.unsubscribeAllService = services.obtainService(CommonServices.UNSUBSCRIBE_ALL);

        // Built once and shared by every fetch request this feature creates. The maximum message
        // size is read from the session attributes at construction time, not when a fetch runs.
        this.fetchContext =
                new FetchContext(
                        services.obtainService(CommonServices.FETCH_QUERY),
                        topicSelectorParser,
                        topicTypeToDataType,
                        session.getAttributes().getMaximumMessageSize(),
                        dataTypes);
        this.topicRouting = topicRouting;

        // The propagator is fixed for the life of this object. At protocol 23 or later, the newer
        // service receives the selector expression, the session properties, the server names and
        // the server ids. Older servers get the protocol 22 form, which carries only the session
        // id and the selector.
        if (internalSession.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_23_VERSION)) {
            missingTopicPropagator = new MissingTopicPropagatorImpl(services.obtainService(CommonServices.MISSING_TOPIC_PROPAGATOR));
        }
        else {
            missingTopicPropagator = new Protocol22MissingTopicPropagator(services.obtainService(
                    CommonServices.MISSING_TOPIC_PROPAGATION));
        }
    }

    @Override
    public void addTopicStream(TopicSelector topics, InternalTopics.TopicStream stream) throws SessionClosedException {
        // Both arguments are checked for null before routing sees them, so a bad call fails at
        // once in the caller's thread and nothing is registered.
        topicRouting.addStream(
                requireNonNull(topics, "topics is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(TopicSelector topics, Class<? extends V> valueClass, Topics.ValueStream<V> stream)
            throws IllegalArgumentException, SessionClosedException {
        // The value class is checked against the known data types before the null checks below
        // run. A null valueClass is therefore handed to validateValueClass before requireNonNull
        // can reject it.
        dataTypes.validateValueClass(valueClass);
        topicRouting.addStream(
                requireNonNull(topics, "topics is null"),
                requireNonNull(valueClass, "valueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(String topics, Class<? extends V> valueClass, Topics.ValueStream<V> stream)
            throws IllegalArgumentException, SessionClosedException {
        // The text is null-checked so the caller gets the "topics is null" message before parsing.
        // It is then parsed synchronously, and the selector overload does the validation and
        // registration.
        addStream(topicSelectorParser.parse(requireNonNull(topics, "topics is null")), valueClass, stream);
    }

    @Override
    public <V> void addTimeSeriesStream(
            TopicSelector topics,
            Class<? extends V> eventValueClass,
            Topics.ValueStream<TimeSeries.Event<V>> stream)
                    throws IllegalArgumentException, SessionClosedException {

        // Validation applies to the class of each event's value, not to the TimeSeries.Event
        // wrapper that the stream receives.
        dataTypes.validateValueClass(eventValueClass);

        // Routing registers the stream separately from plain value streams, through
        // addTimeSeriesStream, so events reach it in their wrapped form.
        topicRouting.addTimeSeriesStream(
                requireNonNull(topics, "topics is null"),
                requireNonNull(eventValueClass, "eventValueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addTimeSeriesStream(
            String topics,
            Class<? extends V> valueClass,
            Topics.ValueStream<TimeSeries.Event<V>> stream)
                    throws IllegalArgumentException,
                    SessionClosedException {

        // Parses the selector text and delegates, so the null and class checks all happen in the
        // selector overload.
        addTimeSeriesStream(
                topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                valueClass,
                stream);
    }

    @Override
    public void removeStream(Stream stream) throws SessionClosedException {
        // One removal call covers every kind of stream registered through this feature, because
        // all of them were added to the same routing object.
        topicRouting.removeStream(requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addFallbackStream(Class<? extends V> valueClass, Topics.ValueStream<V> stream)
            throws IllegalArgumentException, SessionClosedException {
        dataTypes.validateValueClass(valueClass);
        // A fallback stream takes no selector; the routing decides when it applies. The value
        // class is validated first, as in addStream.
        topicRouting.addFallbackStream(
                requireNonNull(valueClass, "valueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public CompletableFuture<?> subscribe(TopicSelector topics, String scope) {
        // The request carries only the selector's expression string and the scope that
        // validateSelectionScope returns. A null selector throws a NullPointerException in the
        // caller before any command is sent.
        return subscribeService
                .sendCommand(new TopicSelectionRequest(
                        java.util.Objects.requireNonNull(topics).getExpression(),
                        validateSelectionScope(scope)))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> subscribe(String topics, String scope) {
        // Parsing happens in the caller's thread, so an unparsable selector fails before anything
        // reaches the server.
        return subscribe(topicSelectorParser.parse(topics), scope);
    }

    @Override
    public CompletableFuture<?> unsubscribe(TopicSelector topics, String scope) {
        // Mirrors subscribe: it uses the same request type and the same expression-plus-scope
        // pair, but sends it to the unsubscribe service.
        return unsubscribeService
                .sendCommand(new TopicSelectionRequest(
                        java.util.Objects.requireNonNull(topics).getExpression(),
                        validateSelectionScope(scope)))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> unsubscribe(String topics, String scope) {
        return unsubscribe(topicSelectorParser.parse(topics), scope);
    }

    @Override
    public CompletableFuture<?> unsubscribeAllScopes(String topics) {
        // Parses the text and delegates to the selector overload below.
        return unsubscribeAllScopes(topicSelectorParser.parse(topics));
    }

    @Override
    public CompletableFuture<?> unsubscribeAllScopes(TopicSelector topics) {
        // Unlike unsubscribe, this request carries no scope, only the selector expression.
        return unsubscribeAllService
                .sendCommand(new UnsubscribeAllRequest(
                        java.util.Objects.requireNonNull(topics).getExpression()))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Object> setTopicDetailsLevel() {
        // Only servers older than protocol 19 are sent the FULL details-level request, and for
        // them the service is looked up on each call. A session at protocol 18 sends the command;
        // at 19 or later nothing is sent.
        if (getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_19_VERSION)) {
            return this.internalSession()
                    .getServiceLocator()
                    .obtainService(CommonServices.SET_TOPIC_DETAILS_LEVEL)
                    .sendCommand(SetTopicDetailsLevelRequest.FULL)
                    .thenApply(Functions.identity());
        }
        // Returning an already completed future lets callers chain on the result the same way
        // whether or not a command was sent.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void disableValueCaching() {
        topicRouting.disableValueCaching();
    }

    @Override
    public boolean supportsMissingTopicNotifications() {
        // Support is decided only by the negotiated protocol version: 11 or later.
        return getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_11_VERSION);
    }

    @Override
    public CompletableFuture<Void> notifyMissingTopic(
            TopicSelector selector, Map<String, String> sessionProperties, List<String> serverNames, List<Long> serverIds) {
        // Delegates to whichever propagator the constructor chose, so the wire format depends on
        // the protocol version and not on this call.
        return missingTopicPropagator.propagate(selector, sessionProperties, serverNames, serverIds);
    }

    @Override
    public <T> CompletableFuture<?> set(
            String path,
            Class<T> valueClass,
            T value) {

        // Same as the constrained overload, with Unconstrained.get() as the constraint.
        return set(path, valueClass, value, Unconstrained.get());
    }

    @Override
    public <T> CompletableFuture<?> set(
            String path,
            Class<T> valueClass,
            T value,
            UpdateConstraint constraint) {

        // The data type is used twice: to serialise the value, and to derive the topic type sent
        // with the request.
        final DataType<T> dataType = dataTypes.getByClass(valueClass);
        // A null value is accepted only when valueClass is Long, Double, String or assignable to
        // one of them. For example, set(path, String.class, null) goes on to serialisation, while
        // a null with any other class throws here. The check runs after the data type lookup, so
        // an unknown class fails there first.
        if (value == null && !Long.class.isAssignableFrom(valueClass) && !Double.class.isAssignableFrom(valueClass)
                && !String.class.isAssignableFrom(valueClass)) {
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }
        // The request takes IBytes, so the result of toBytes is cast to that type here.
        final IBytes serialisedValue = (IBytes) dataType.toBytes(value);

        // The topic type is derived from the data type, so the server receives the type the caller
        // implied and not one it must infer. The constraint is passed through without a null
        // check.
        return setTopicService
                .sendCommand(new SetTopicRequest(
                        path,
                        DataTypesImpl.toTopicType(dataType),
                        serialisedValue,
                        constraint))
                .thenApply(Functions.identity());
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            T value) {

        // Same as the constrained overload, with Unconstrained.get() as the constraint.
        return addAndSet(path, specification, valueClass, value, Unconstrained.get());
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            T value,
            UpdateConstraint constraint) {

        // This single data type drives both the specification check and the serialisation below.
        final DataType<T> valueDataType = dataTypes.getByClass(valueClass);

        // The specification's topic type is mapped to the data type the server will use for the
        // new topic.
        // Data types are compared by identity, so both lookups must yield the same instance to
        // count as a match. Time series topics are exempt because the value passed is an event
        // value, whose class need not map to the time series topic type itself.
        if (specification.getType() != TopicType.TIME_SERIES &&
            topicTypeToDataType.get(specification.getType()) != valueDataType) {
            throw new IllegalArgumentException("The specification and value have different data types");
        }
        // Same null rule as set. Because it runs after the type check, a specification mismatch is
        // reported before a null value is.
        if (value == null && !Long.class.isAssignableFrom(valueClass) && !Double.class.isAssignableFrom(valueClass)
                && !String.class.isAssignableFrom(valueClass)) {
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }
        final IBytes serialisedValue = (IBytes) valueDataType.toBytes(value);

        // The server replies with an add-topic result. CREATED maps to CREATED, and any other
        // reply maps to EXISTS, so the caller only learns whether this call made the topic.
        return addAndSetTopicService
                .sendCommand(new AddAndSetTopicRequest(
                        path,
                        specification,
                        serialisedValue,
                        constraint))
                .thenApply(addResult -> addResult == TopicControl.AddTopicResult.CREATED ?
                        TopicCreationResult.CREATED :
                        TopicCreationResult.EXISTS);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass) {

        // Same as the constrained overload, with Unconstrained.get() as the constraint.
        return createUpdateStream(path, valueClass, Unconstrained.get());
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass, UpdateConstraint constraint) {

        // No specification is given to the builder here, only the constraint.
        return newUpdateStreamBuilder()
            .constraint(constraint)
            .build(path, valueClass);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, TopicSpecification specification, Class<T> valueClass) {

        // Same as the four-argument overload, with Unconstrained.get() as the constraint.
        return createUpdateStream(path, specification, valueClass, Unconstrained.get());
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            UpdateConstraint constraint) {

        // The specification and the constraint are both given to the builder before the path and
        // value class.
        return newUpdateStreamBuilder()
                .constraint(constraint)
                .specification(specification)
                .build(path, valueClass);
    }

    @Override
    public UpdateStream.Builder newUpdateStreamBuilder() {
        // Each call returns a new builder. All builders share this feature's service references
        // and type mappings, and none is stored here, so they are independent of each other.
        return new UpdateStreamBuilder(
                createUpdateStreamService,
                createUpdateStreamAndSetService,
                streamAddTopicService,
                streamAddAndSetTopicService,
                checkUpdateStreamService,
                streamSetTopicService,
                streamApplyDeltaService,
                topicTypeToDataType,
                dataTypes);
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(String path, String patch) {

        // Same as the constrained overload, with Unconstrained.get() as the constraint.
        return applyJsonPatch(path, patch, Unconstrained.get());
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(
            String path,
            String patch,
            UpdateConstraint constraint) {

        // Unlike set, all three arguments are null-checked before sending. The integer reply is
        // unboxed into JsonPatchResultImpl, where a negative number means the patch applied.
        return applyJsonPatchService
                .sendCommand(new ApplyJSONPatchRequest(
                        requireNonNull(path, "path is null"),
                        requireNonNull(patch, "patch is null"),
                        requireNonNull(constraint, "constraint is null")))
                .thenApply(JsonPatchResultImpl::new);
    }

    @Override
    public CompletableFuture<TopicView> createTopicView(String name, String specification)
            throws IllegalArgumentException {
        // Null is rejected first and then the empty name, and both throw synchronously before any
        // command is sent.
        if (requireNonNull(name, "name is null").isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string.");
        }
        return createTopicViewService
                .sendCommand(new NamedTopicViewSpecification(name,
                        requireNonNull(specification, "specification is null")))
                .thenCompose(result -> {
                    // A failed creation is turned into an exceptionally completed future holding a
                    // ScriptException with the server's error reports. Callers therefore see
                    // script errors as exceptional completion, never as a missing view.
                    if (result.isSuccess()) {
                        return completedFuture(result.getView());
                    }
                    final List<ErrorReport> errors = result.getErrors();
                    final CompletableFuture<TopicView> future = new CompletableFuture<>();
                    future.completeExceptionally(new ScriptException("Failed to create topic view '" + name + "'",
                            errors));
                    return future;
                });
    }

    @Override
    public CompletableFuture<List<TopicView>> listTopicViews() {
        // The request type is Void, so null is sent as the request and the reply is narrowed to
        // its list of views.
        return listTopicViewsService.sendCommand(null)
                .thenApply(ListTopicViewsResult::getViews);
    }

    @Override
    public CompletableFuture<?> removeTopicView(String name) {
        // The name is null-checked before sending; the reply is passed through Functions.identity.
        return removeTopicViewService.sendCommand(requireNonNull(name,"name is null."))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<TopicView> getTopicView(String name) {
        // The reply wrapper is unwrapped to the view it holds.
        return getTopicViewService.sendCommand(requireNonNull(name,"name is null."))
                .thenApply(GetTopicViewResult::getView);
    }

    @Override
    public Topics.FetchRequest<Void> fetchRequest() {
        // Every request is new but shares the single fetch context built in the constructor,
        // together with its service, parser, mappings and size limit.
        return new FetchRequestImpl<>(fetchContext);
    }

    @Override
    public CompletableFuture<Void> putBranchMappingTable(SessionTrees.BranchMappingTable branchMappingTable) {
        // The table is null-checked before it is sent; the reply is passed through
        // Functions.identity.
        return putBranchMappingTableService.sendCommand(requireNonNull(branchMappingTable, "branchMappingTable is null"))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<List<String>> listSessionTreeBranchesWithMappings() {
        // The request type is Void, so null is sent and the branch list is unwrapped to its
        // strings.
        return getSessionTreeBranchesWithMappingsService.sendCommand(null)
                .thenApply(SessionTreeBranchList::getSessionTreeBranches);
    }

    @Override
    public CompletableFuture<SessionTrees.BranchMappingTable> getBranchMappingTable(String sessionTreeBranch) {
        // The branch name is null-checked; the reply is already a mapping table and is passed
        // through Functions.identity.
        return getBranchMappingTableService.sendCommand(requireNonNull(sessionTreeBranch, "sessionTreeBranch is null"))
                .thenApply(Functions.identity());
    }

    @Override
    public TopicRouting getTopicRouting() {
        // Gives direct access to the routing object that holds every stream added through this
        // feature.
        return topicRouting;
    }

    /**
     * An implementation of {@link TopicUpdate.JsonPatchResult}.
     */
    private static final class JsonPatchResultImpl implements TopicUpdate.JsonPatchResult {

        /** The failed operation, or a negative value if none. */
        private final int failedOperation;

        /**
         * Constructor.
         *
         * @param failedOperation The failed operation, or a negative value if none.
         */
        private JsonPatchResultImpl(int failedOperation) {
            // The index comes straight from the server's integer reply to the apply JSON patch
            // service.
            this.failedOperation = failedOperation;
        }

        @Override
        public Optional<Integer> failedOperation() {
            // A negative value means no operation failed, so it gives an empty Optional. For
            // example, -1 gives empty, while 0 and 2 give Optional.of(0) and Optional.of(2), so
            // index zero counts as a failure.
            return failedOperation < 0 ? Optional.empty() : Optional.of(failedOperation);
        }

        @Override
        public String toString() {
            // Uses the same sign rule as failedOperation, so the text and the Optional always
            // agree.
            return failedOperation < 0
                    ? "Patch applied succesfully."
                    : "Patch failed on operation <" + failedOperation + ">.";
        }
    }

    /**
     * The strategy that both propagators below implement, so notifyMissingTopic does not need to
     * know the protocol version.
     */
    private interface MissingTopicPropagator {

        CompletableFuture<Void> propagate(
                TopicSelector selector, Map<String, String> sessionProperties, List<String> serverNames, List<Long> serverIds);
    }

    /**
     * Protocol 22 form: only the "$SessionId" session property and the selector are sent, while
     * the server names and ids are ignored.
     */
    private static final class Protocol22MissingTopicPropagator implements MissingTopicPropagator {
        private final ServiceReference<MissingTopicPropagationRequest, Boolean> service;

        private Protocol22MissingTopicPropagator(ServiceReference<MissingTopicPropagationRequest, Boolean> service) {
            this.service = service;
        }

        @Override
        public CompletableFuture<Void> propagate(
                TopicSelector selector, Map<String, String> sessionProperties, List<String> serverNames, List<Long> serverIds) {

            // The selector must be an InternalTopicSelector or the cast throws ClassCastException.
            // The Boolean reply is dropped by composing into a future completed with null.
            return service
                    .sendCommand(new MissingTopicPropagationRequest(
                            SessionIdImpl.parseString(sessionProperties.get("$SessionId")),
                            (InternalTopicSelector) selector))
                    .thenCompose(result -> completedFuture(null));
        }
    }

    /**
     * Newer form: every argument is forwarded, with the selector reduced to its expression string.
     */
    private static final class MissingTopicPropagatorImpl implements MissingTopicPropagator {
        private final ServiceReference<MissingTopicEvent, Void> service;

        private MissingTopicPropagatorImpl(ServiceReference<MissingTopicEvent, Void> service) {
            this.service = service;
        }

        @Override
        public CompletableFuture<Void> propagate(
                TopicSelector selector, Map<String, String> sessionProperties, List<String> serverNames, List<Long> serverIds) {

            // The event's Void reply is passed through Functions.identity as the caller's result.
            return service
                    .sendCommand(new MissingTopicEvent(selector.getExpression(), sessionProperties, serverNames, serverIds))
                    .thenApply(Functions.identity());
        }
    }
}
