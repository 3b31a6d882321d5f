/*
 * Assigns each UpdateSourceUpdateResponse a fixed wire byte: SUCCESS is 0 and the eight error
 * responses are 1 to 8. The mapping is handed to EnumConverter, whose toByte and fromByte the
 * response serialisers call.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Byte converter for {@link UpdateSourceUpdateResponse}.
 */
public final class UpdateSourceUpdateResponseConverter extends EnumConverter<UpdateSourceUpdateResponse> {

    /**
     * Constructor.
     */
    public UpdateSourceUpdateResponseConverter() {
        super(UpdateSourceUpdateResponse.class, new EnumConverter.ByteValues<UpdateSourceUpdateResponse>() {
            @Override
            public byte value(UpdateSourceUpdateResponse e) {
                // The codes are set here, not taken from declaration order. INVALID_ADDRESS,
                // declared at ordinal 6, is 5. EXCLUSIVE_UPDATER_CONFLICT, ordinal 5, is 7, and
                // DUPLICATES, ordinal 7, is 6.
                switch (e) {
                    case DUPLICATES:
                        return 6;
                    case EXCLUSIVE_UPDATER_CONFLICT:
                        return 7;
                    case INCOMPATIBLE_UPDATE:
                        return 1;
                    case INVALID_ADDRESS:
                        return 5;
                    case INVALID_UPDATER:
                        return 3;
                    case MISSING_TOPIC:
                        return 4;
                    case SUCCESS:
                        return 0;
                    case UPDATE_FAILED:
                        return 2;
                    case DELTA_WITHOUT_VALUE:
                        return 8;
                    // Reached only by a constant that has no case above, so a new enum constant
                    // needs its own code added to this switch.
                    default:
                        throw new IllegalArgumentException();
                }
            }
        });
    }

}
