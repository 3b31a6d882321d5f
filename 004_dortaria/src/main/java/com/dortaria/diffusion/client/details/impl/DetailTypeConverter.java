/*
 * Maps each session detail type to a fixed one-byte code, 0 through 3 in declaration order, by
 * handing EnumConverter a switch-based mapping.
 */
package com.dortaria.diffusion.client.details.impl;

import com.dortaria.diffusion.client.details.SessionDetails.DetailType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * {@link EnumConverter} for {@link DetailType}.
 */
public final class DetailTypeConverter extends EnumConverter<DetailType> {

    /**
     * Create instance.
     */
    public DetailTypeConverter() {
        super(DetailType.class, new EnumConverter.ByteValues<DetailType>() {
            @Override
            public byte value(DetailType e) {
                switch (e) {
                case SUMMARY:
                    return 0;
                case LOCATION:
                    return 1;
                case CONNECTOR_NAME:
                    return 2;
                case SERVER_NAME:
                    return 3;
                // Throws instead of choosing a code, so any new DetailType constant needs its own
                // case here.
                default:
                    throw new IllegalArgumentException();
                }
            }
        });
    }
}
