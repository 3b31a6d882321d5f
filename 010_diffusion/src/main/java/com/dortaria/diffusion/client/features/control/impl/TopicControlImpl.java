/*
 * Adds and removes topics on the server and registers handlers for missing topics. addTopic builds
 * a TopicAddRequest from a path and a specification, creating the specification from a bare type
 * when only a type is given, and sends it to the add service. removeTopics sends a selector,
 * parsing a string first with the shared parser, and wraps the Integer it gets back as a
 * TopicRemovalResult. Handler registration is passed on to the injected
 * MissingTopicHandlerRegistration, and service references are obtained once in the constructor.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.java7.Functions.identity;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of topic control feature.
 */
@Immutable
public final class TopicControlImpl extends AbstractFeature implements TopicControl {
    private final ServiceReference<TopicAddRequest, AddTopicResult> topicAddService;
    /**
     * Its response type is Integer, which removeTopics wraps rather than returning directly.
     */
    private final ServiceReference<RemoveTopicsRequest, Integer> theTopicRemovalService;
    private final TopicSelectorParser theTopicSelectorParser;
    private final MissingTopicHandlerRegistration missingTopicHandlerRegistration;

    /**
     * Constructor.
     *
     * @param session the session this feature is associated with
     * @param internalSession the internal session
     * @param topicSelectorParser a {@link TopicSelectorParser} implementation
     * @param missingTopicHandlerRegistration the {@link MissingTopicHandlerRegistration} implementation
     */
    public TopicControlImpl(
        Session session,
        InternalSession internalSession,
        TopicSelectorParser topicSelectorParser,
        MissingTopicHandlerRegistration missingTopicHandlerRegistration) {

        super(session, internalSession);
        theTopicSelectorParser = topicSelectorParser;
        this.missingTopicHandlerRegistration = missingTopicHandlerRegistration;
        // Both service references are obtained once here and reused by every call, so the locator
        // must be ready when the feature is constructed.
        ServiceLocator serviceLocator = internalSession.getServiceLocator();
        theTopicRemovalService = serviceLocator.obtainService(CommonServices.TOPIC_REMOVAL);
        topicAddService = serviceLocator.obtainService(CommonServices.TOPIC_ADD);
    }

    @Override
    public CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicType topicType) {
        String path = requireNonNull(topicPath, "topicPath is null");
        TopicType type = requireNonNull(topicType, "topicType is null");
        // The type-only overload wraps the type in a new TopicSpecificationImpl, so the request
        // always carries a full specification.
        return topicAddService
            .sendCommand(new TopicAddRequest(path, new TopicSpecificationImpl(type)))
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicSpecification specification) {
        String path = requireNonNull(topicPath, "topicPath is null");

        return topicAddService
            .sendCommand(new TopicAddRequest(path, requireNonNull(specification, "specification is null")))
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<TopicRemovalResult> removeTopics(TopicSelector topicSelector) {
        // The Integer result becomes a TopicRemovalResult through a lambda that returns it, with
        // TopicRemovalResult used as a single-method type.
        return theTopicRemovalService
            .sendCommand(
                new RemoveTopicsRequest(
                    requireNonNull(topicSelector, "topicSelector is null")))
            .thenApply(r -> (() -> r));
    }

    @Override
    public CompletableFuture<TopicRemovalResult> removeTopics(
        String topicSelector) throws IllegalArgumentException {
        // Null is rejected before parsing, and parsing runs synchronously, so a parse failure
        // throws from this call instead of through the returned future.
        return removeTopics(
            theTopicSelectorParser.parse(requireNonNull(topicSelector, "topicSelector is null")));
    }

    @Override
    public CompletableFuture<Registration> addMissingTopicHandler(
        String topicPath, MissingTopicNotificationStream handler) {

        // The path is checked before the handler; the registration itself is made by the injected
        // MissingTopicHandlerRegistration, and this class keeps no record of it.
        return missingTopicHandlerRegistration
            .register(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(handler, "handler is null"))
            .thenApply(identity());
    }
}
