package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Objects;
import java.util.Optional;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents a {@code TopicView} in the model.
 *
 */
@ThreadSafe
public final class TopicViewModel {

    private final String name;
    private final String specification;
    private final InternalTopicSelector sourceSelector;
    private final Optional<String> serverName;
    private final TopicSpecificationMapping topicSpecificationMapping;
    private final AuthenticatedPrincipal authenticatedPrincipal;
    private final Optional<Throttling> throttling;
    private final long delay;
    private final boolean preserve;
    private final Evaluator evaluator;
    private final String separator;

    /**
     * Constructor.
     *
     * @param theName the topic view name
     * @param theSpecification the specification from the model
     * @param theSourceSelector the resolved source selector
     * @param theServerName the resolved name of the remote server
     * @param evaluator the root evaluation chain
     * @param theTopicSpecificationMapping The collection of model elements that provide dynamic topic specification
     * customisations.
     * @param authenticatedPrincipal the authenticated principal
     * @param throttling {@code Throttling} specification for the View, if one is declared
     * @param delay the delay specification
     * @param preserve state of the "preserve" qualifier - ignored unless the evaluator has value dependent path
     * mapping.
     * @param theSeparator the root relationship for the output topics.
     */
    public TopicViewModel(
        String theName,
        String theSpecification,
        InternalTopicSelector theSourceSelector,
        Optional<String> theServerName,
        Evaluator evaluator,
        TopicSpecificationMapping theTopicSpecificationMapping,
        AuthenticatedPrincipal authenticatedPrincipal,
        Optional<Throttling> throttling,
        long delay,
        boolean preserve,
        String theSeparator
    ) throws IllegalArgumentException {

        // A null name fails here with NullPointerException before any check. The name must be
        // non-empty and must not be exactly "none". That check is case-sensitive, so "None" is
        // accepted.
        if (theName.isEmpty()) {
            throw new IllegalArgumentException("Topic View name cannot be empty");
        }
        if ("none".equals(theName)) {
            throw new IllegalArgumentException("`none` is not a valid topic view name");
        }
        this.name = theName;
        this.specification = theSpecification;
        this.sourceSelector = theSourceSelector;
        this.serverName = theServerName;
        this.topicSpecificationMapping = theTopicSpecificationMapping;
        this.authenticatedPrincipal = authenticatedPrincipal;
        this.throttling = throttling;
        this.delay = delay;
        // Stores the effective setting: preserve only holds when the evaluator maps paths from
        // values. For example, preserve true with valueDependentPathMapping() false gives
        // preservesTopics() false, so update contexts still request reevaluation.
        this.preserve = preserve && evaluator.valueDependentPathMapping();
        this.evaluator = evaluator;
        this.separator = theSeparator;
    }

    /**
     * Get the Topic View name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the specification.
     *
     * @return theSpecification.
     */
    public String getSpecification() {
        return specification;
    }

    /**
     * Get the source selector.
     *
     * @return the selector.
     */
    public InternalTopicSelector getSourceSelector() {
        return sourceSelector;
    }

    /**
     * Get the name of the Diffusion server to which this Topic View applies.
     *
     * @return the name of the source server.
     */
    public Optional<String> getServerName() {
        return serverName;
    }

    /**
     * Query if any view component needs an independent source value.
     *
     * @return {@code true} if the source value needs to be independent.
     */
    public boolean needsIndependentValue() {
        // Only a positive delay counts. A delay of 0 or below leaves the answer to the evaluator
        // and the preserve setting.
        return evaluator.needsIndependentValue() || preserve || delay > 0;
    }

    /**
     * Get the collection of {@link TopicSpecificationMapping} entries that apply to this evaluator.
     *
     * @return the collection of mapping specifications
     */
    public TopicSpecificationMapping getTopicSpecificationMapping() {
        return topicSpecificationMapping;
    }

    /**
     * Get the {@code Throttling} specification if one is declared.
     *
     * @return the {@code Throttling} specification, which is {@code Optional.empty()} if no specification was
     *         declared
     */
    public Optional<Throttling> getThrottling() {
        return throttling;
    }

    /**
     * Get the delay time for events from the source topic.
     *
     * @return the delay specification.
     */
    public long getDelayBy() {
        return delay;
    }

    /**
     * Query if the View topics will be preserved.
     *
     * @return {@code true} if the topics will be preserved.
     */
    public boolean preservesTopics() {
        return preserve;
    }

    /**
     * Get the separator for the root path (this will be empty if no separator was given).
     *
     * @return the initial separator.
     */
    public Optional<String> getSeparator() {
        // The separator is the one field allowed to be null, and null gives Optional.empty().
        return Optional.ofNullable(separator);
    }

    /**
     * Get the {@link AuthenticatedPrincipal} for this View.
     *
     * @return the principal.
     */
    public AuthenticatedPrincipal getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    /**
     * Get the {@link Evaluator} for this View.
     *
     * @return the evaluator.
     */
    public Evaluator getEvaluator() {
        return evaluator;
    }

    /**
     * Query whether a value containing the specified topic will be transformed.
     *
     * @return {@code true} if the evaluator applies to the specification.
     */
    public boolean appliesTo(TopicSpecification theSpecification) {
        return evaluator.appliesTo(theSpecification);
    }

    /**
     * Get the path prefix for this View.
     *
     * @return the path prefix.
     */
    public String getPathPrefix() {
        return evaluator.getPathPrefix();
    }

    /**
     * Is this topic view for an external server.
     *
     * @return Returns true if this view has a source server name.
     */
    public boolean isRemote() {
        // A view counts as remote exactly when a server name was given.
        return serverName.isPresent();
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicViewModel)) {
            return false;
        }
        TopicViewModel other = (TopicViewModel) o;
        // The specification string is left out, so two models built from different text but with
        // equal parts are equal. Only separator is compared in a null-tolerant way; the other
        // fields are assumed non-null.
        return name.equals(other.name)
            && sourceSelector.equals(other.sourceSelector)
            && serverName.equals(other.serverName)
            && evaluator.equals(other.evaluator)
            && topicSpecificationMapping.equals(other.topicSpecificationMapping)
            && throttling.equals(other.throttling)
            && delay == other.delay
            && preserve == other.preserve
            && authenticatedPrincipal.equals(other.authenticatedPrincipal)
            && Objects.equals(separator, other.separator);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and again leaves out the specification, so equal models
        // hash equally.
        int result = name.hashCode();
        result = 31 * result + sourceSelector.hashCode();
        result = 31 * result + serverName.hashCode();
        result = 31 * result + evaluator.hashCode();
        result = 31 * result + topicSpecificationMapping.hashCode();
        result = 31 * result + throttling.hashCode();
        result = 31 * result + Long.hashCode(delay);
        result = 31 * result + Boolean.hashCode(preserve);
        result = 31 * result + Objects.hashCode(separator);
        return 31 * result + authenticatedPrincipal.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the name and specification, so models that differ in other parts can print
        // alike.
        return "TopicView[Name=" + name + ", Specification=" + specification + "]";
    }
}
