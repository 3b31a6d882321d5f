/*
 * Provides two converters between byte codes and TopicType, each built from its own fresh copy of
 * the same code table. TOPIC_TYPES adds UNKNOWN_TOPIC_TYPE as the target for codes with no
 * mapping, while TOPIC_TYPES_WITH_UNKNOWN_CODE has no such fallback added. Each converter is built
 * once, when its enum constant is initialised, and callers then share it through converter().
 */
package com.dortaria.diffusion.client.topics.details.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converters between {@code byte} and {@link TopicType}.
 */
public enum TopicTypeCodes {
    /**
     * Converter that converts unknown codes to {@link TopicType#UNKNOWN_TOPIC_TYPE}.
     */
    TOPIC_TYPES(allCodes().unmapped(TopicType.UNKNOWN_TOPIC_TYPE)),

    /**
     * Converter that rejects unknown codes.
     */
    TOPIC_TYPES_WITH_UNKNOWN_CODE(allCodes());

    /**
     * Builder with all known codes.
     */
    private static EnumConverter.Builder<TopicType> allCodes() {
        // STATELESS, SLAVE and ROUTING are declared further down but are compile-time constants,
        // so their values are already inlined while the enum constants call this method. DELEGATED
        // goes to unmapped instead of getting a code, and code 21 is mapped to UNKNOWN_TOPIC_TYPE
        // in both directions.
        return new EnumConverter.Builder<>(TopicType.class)
            .bimap(STATELESS, TopicType.STATELESS)
            .bimap((byte) 3, TopicType.SINGLE_VALUE)
            .bimap((byte) 4, TopicType.RECORD)
            .bimap((byte) 5, TopicType.PROTOCOL_BUFFER)
            .bimap((byte) 6, TopicType.CUSTOM)
            .bimap(SLAVE, TopicType.SLAVE)
            .bimap((byte) 8, TopicType.SERVICE)
            .bimap((byte) 9, TopicType.PAGED_STRING)
            .bimap((byte) 10, TopicType.PAGED_RECORD)
            .bimap((byte) 11, TopicType.TOPIC_NOTIFY)
            .bimap(ROUTING, TopicType.ROUTING)
            .bimap((byte) 13, TopicType.CHILD_LIST)
            .unmapped(TopicType.DELEGATED)
            .bimap((byte) 14, TopicType.BINARY)
            .bimap((byte) 15, TopicType.JSON)
            .bimap((byte) 16, TopicType.TIME_SERIES)
            .bimap((byte) 17, TopicType.STRING)
            .bimap((byte) 18, TopicType.INT64)
            .bimap((byte) 19, TopicType.DOUBLE)
            .bimap((byte) 20, TopicType.RECORD_V2)
            .bimap((byte) 21, TopicType.UNKNOWN_TOPIC_TYPE);
    }

    /**
     * Code for Stateless Topic.
     */
    public static final byte STATELESS = 1;

    /**
     * Code for Slave Topic.
     */
    public static final byte SLAVE = 7;

    /**
     * Code for Routing Topic.
     */
    public static final byte ROUTING = 12;

    /**
     * Converter.
     */
    private transient EnumConverter<TopicType> converter;

    /**
     * Constructor.
     */
    TopicTypeCodes(EnumConverter.Builder<TopicType> converterBuilder) {
        // The builder is consumed here, and each constant passes in a new one from allCodes(), so
        // adding unmapped for one converter does not affect the other.
        this.converter = converterBuilder.build();
    }

    /**
     * @return Converter.
     */
    public EnumConverter<TopicType> converter() {
        // Each call returns the same converter instance built by the constructor.
        return converter;
    }
}
