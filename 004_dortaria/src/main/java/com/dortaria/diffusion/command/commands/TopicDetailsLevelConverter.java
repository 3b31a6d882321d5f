/*
 * Fixes the byte value of each topic details level and hands that mapping to EnumConverter, which
 * both level serialisers use to write and read the level byte.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converter for details levels.
 *
 */
public final class TopicDetailsLevelConverter extends EnumConverter<TopicDetails.Level> {

    /**
     * Constructor.
     */
    public TopicDetailsLevelConverter() {
        super(TopicDetails.Level.class, new EnumConverter.ByteValues<TopicDetails.Level>() {

            @Override
            public byte value(TopicDetails.Level e) {
                // Wire values do not follow the case order: BASIC is 1, SCHEMA 2 and FULL 3, and
                // no level uses 0.
                switch (e) {
                    case BASIC:
                        return 1;
                    case FULL:
                        return 3;
                    case SCHEMA:
                        return 2;
                    default:
                        // A level other than these three has no byte, so value throws
                        // IllegalArgumentException for it.
                        throw new IllegalArgumentException();
                }
            }
        });
    }
}
