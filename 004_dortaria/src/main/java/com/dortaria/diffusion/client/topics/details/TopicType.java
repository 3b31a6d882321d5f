package com.dortaria.diffusion.client.topics.details;

/**
 * Enum of all supported topic types.
 *
 */
public enum TopicType {

    /**
     * A Stateless topic does not retain its last published value.
     * <p>
     * Clients which subscribe but then miss a published update to a stateless topic will not receive that update when
     * they resubscribe.
     * <p>
     * Since Stateless topics do not have a persistently retained state, a join notification will never occur for the
     * topic.
     */
    STATELESS(false, false),

    /**
     * A SingleValue topic has a single value.
     */
    SINGLE_VALUE(true, false),

    /**
     * A Record topic contains fieldname&rarr;value pairs, remains stateful and may be updated through a partial delta.
     */
    RECORD(true, false),

    /**
     * Protocol Buffer topics contain values which are instances of a Google Protocol Buffer. These can be partially
     * updated by merging, unlike file-based topics.
     */
    @Deprecated
    PROTOCOL_BUFFER(true, false),

    /**
     * Custom topics are serviced by a custom handler.
     */
    @Deprecated
    CUSTOM(true, false),

    /**
     * Slave topics map to another (master) topic and provide a statically configured subset of the functionality of the
     * master topic.
     * <p>
     * Slave topics contain no value, therefore must not be subscribed to while the master
     * does not exist.
     */
    SLAVE(true, false),

    /**
     * Service topics.
     * <p>
     * These topics provide support for a request/response paradigm as opposed to publish/subscribe.
     * Services are serviced by a custom handler registered with the local server.
     */
    @Deprecated
    SERVICE(false, true),

    /**
     * A composite string topic paged in a windowed manner.
     */
    @Deprecated
    PAGED_STRING(false, true),

    /**
     * A composite record topic paged in a windowed manner.
     */
    @Deprecated
    PAGED_RECORD(false, true),

    /**
     * Multiplexes one subscription into multiple subscriptions to other topics based on the data that is published.
     */
    @Deprecated
    TOPIC_NOTIFY(false, true),

    /**
     * Topic that can be subscribed to, but can never contain a value. However provides a mechanism for routing
     * subscriptions on this topic to other topics registered with the routing topic.
     * <p>
     * Routing topics cannot have a value (records etc can be sent), messages can only be sent to clients (not to the
     * server itself). Therefore publish operations are also not allowed. Child topics must be single-valued or
     * stateless.
     * <p>
     * When an update is sent to a topic which is added via a Route topic then any previous topics added via the route
     * topic must have updated their value to be the same as the new topic.
     */
    ROUTING(false, true),

    /**
     * A logical topic to track changes to the child list of its closest ancestor branch topic
     * (will be itself if this topic is a branch).
     */
    @Deprecated
    CHILD_LIST(false, true),

    /**
     * A JSON topic.
     */
    JSON(true, false),

    /**
     * A binary topic.
     */
    BINARY(true, false),

    /**
     * A topic whose values are records and fields described by a schema.
     */
    RECORD_V2(true, false),

    /**
     * A topic whose value is a 64-bit floating point number.
     */
    DOUBLE(true, false),

    /**
     * A topic whose value is a 64-bit integer.
     */
    INT64(true, false),

    /**
     * A topic whose value is a string.
     */
    STRING(true, false),

    /**
     * A topic that keeps a series of timestamped events.
     */
    TIME_SERIES(true, false),

    /**
     * A topic whose value and behaviour come from another topic that it delegates to.
     */
    DELEGATED(true, false),

    /**
     * A topic of a type that this version does not know.
     */
    UNKNOWN_TOPIC_TYPE(false, false),
    /**
     * The lone semicolon ends the constant list, and the trailing comma after BINARY lets a
     * constant be appended without editing that line. Constants are declared in order, so
     * ordinal() and compareTo change if constants are inserted or reordered.
     */
    ;

    /**
     * Both flags are fixed per constant. No type listed is both stateful and functional, and
     * STATELESS is the only type that is neither.
     */
    private final boolean thisIsStateful;
    private final boolean thisIsFunctional;

    /**
     * The arguments are taken as (stateful, functional) in that order; swapping them in a constant
     * silently flips both accessors.
     */
    TopicType(boolean stateful , boolean functional) {
        this.thisIsStateful=stateful;
        this.thisIsFunctional=functional;
    }

    /**
     * Indicates whether the type is stateful.
     * <p>
     * Stateful means that the topic type when created will have a value rather than having to be updated.
     *
     * @return true for stateful topics, false for stateless.
     */
    @Deprecated
    public boolean isStateful() {
        return thisIsStateful;
    }

    /**
     * Indicates whether the type is functional.
     * <p>
     * The opposite is a content topic.
     *
     * @return true for functional topic types, false for content topics.
     */
    @Deprecated
    public boolean isFunctional() {
        return thisIsFunctional;
    }
}
