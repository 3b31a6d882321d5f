/*
 * Maps builder interfaces and topic types to builder implementation classes, filling both maps
 * once in the constructor, and creates a fresh builder per request by reflection. A request by
 * interface class goes through one map. A request by topic type first checks the types covered by
 * UniversalTopicDetails and only then uses the other map. A lookup miss or a reflective access or
 * instantiation failure surfaces as UnsupportedOperationException.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.SlaveTopicDetails;
import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of the {@link TopicDetailsBuilderFactory} interface.
 */
public final class TopicDetailsBuilderFactoryImpl
    implements TopicDetailsBuilderFactory {

    /**
     * Keyed by the public builder interface; it also holds the universal builder, which has no
     * entry in the type map.
     */
    private final Map<Class<?>, Class<? extends TopicDetails.Builder<?, ?>>> theBuildersByClass;
    /**
     * Keyed by topic type; types served by the universal builder are handled before this map is
     * consulted.
     */
    private final Map<TopicType, Class<? extends TopicDetails.Builder<?, ?>>> theBuildersByType;

    /**
     * Create a topic details builder factory.
     */
    public TopicDetailsBuilderFactoryImpl() {
        theBuildersByClass = new HashMap<>();
        theBuildersByType = new HashMap<>();
        theBuildersByClass.put(RecordTopicDetails.Builder.class, RecordTopicDetailsImpl.Builder.class);
        theBuildersByType.put(TopicType.RECORD, RecordTopicDetailsImpl.Builder.class);
        theBuildersByClass.put(RoutingTopicDetails.Builder.class, RoutingTopicDetailsImpl.Builder.class);
        theBuildersByType.put(TopicType.ROUTING, RoutingTopicDetailsImpl.Builder.class);
        theBuildersByClass.put(SingleValueTopicDetails.Builder.class, SingleValueTopicDetailsImpl.Builder.class);
        theBuildersByType.put(TopicType.SINGLE_VALUE, SingleValueTopicDetailsImpl.Builder.class);
        theBuildersByClass.put(SlaveTopicDetails.Builder.class, SlaveTopicDetailsImpl.Builder.class);
        theBuildersByType.put(TopicType.SLAVE, SlaveTopicDetailsImpl.Builder.class);
        theBuildersByClass.put(StatelessTopicDetails.Builder.class, StatelessTopicDetailsImpl.Builder.class);
        theBuildersByType.put(TopicType.STATELESS, StatelessTopicDetailsImpl.Builder.class);
        // The universal builder is registered only by class, because newDetailsBuilder(TopicType)
        // constructs it directly with the requested type set.
        theBuildersByClass.put(UniversalTopicDetails.Builder.class, UniversalTopicDetailsImpl.Builder.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B extends TopicDetails.Builder<B, D>, D extends TopicDetails> B newDetailsBuilder(Class<B> builderType)
        throws UnsupportedOperationException {
        // HashMap.get on an unregistered or null class returns null, so such a request ends in
        // UnsupportedOperationException rather than NullPointerException.
        Class<? extends TopicDetails.Builder<?, ?>> builderClass = theBuildersByClass.get(builderType);
        if (builderClass == null) {
            throw new UnsupportedOperationException("No builder implementation for " + builderType);
        }

        try {
            // Class.newInstance needs an accessible no-argument constructor; the unchecked cast
            // relies on each map entry pairing an interface with a builder class that implements
            // it.
            return (B) builderClass.newInstance();
        }
        catch (InstantiationException ex) {
            // Reflective failures are rewrapped so callers handle one exception type, while an
            // exception thrown by the constructor itself propagates as it is.
            throw new UnsupportedOperationException("Builder instantiation for " + builderType + " failed", ex);
        }
        catch (IllegalAccessException ex) {
            throw new UnsupportedOperationException("Builder access exception for " + builderType, ex);
        }
    }

    @Override
    public TopicDetails.Builder<?, ?> newDetailsBuilder(TopicType topicType)
        throws UnsupportedOperationException {
        Objects.requireNonNull(topicType, "topicType is null");

        // Universal types take precedence over any type-map entry: a type in TOPIC_TYPES always
        // gets a UniversalTopicDetailsImpl builder already carrying that type.
        if (UniversalTopicDetails.TOPIC_TYPES.contains(topicType)) {
            return new UniversalTopicDetailsImpl.Builder().type(topicType);
        }

        Class<? extends TopicDetails.Builder<?, ?>> builderClass = theBuildersByType.get(topicType);
        if (builderClass == null) {
            throw new UnsupportedOperationException("No builder implementation for " + topicType);
        }

        try {
            // A new builder is created on every call, so builders are never shared between
            // callers.
            return builderClass.newInstance();
        }
        catch (InstantiationException ex) {
            throw new UnsupportedOperationException("Builder instantiation for " + topicType + " failed", ex);
        }
        catch (IllegalAccessException ex) {
            throw new UnsupportedOperationException("Builder access exception for " + topicType, ex);
        }
    }
}
