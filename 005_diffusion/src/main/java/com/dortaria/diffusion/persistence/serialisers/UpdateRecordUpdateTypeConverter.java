/*
 * Converts the update type of an update-topic record to and from one byte for persistence. Both
 * static methods read a single shared two-way table in which VALUE is stored as 1 and DELTA as 2.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

final class UpdateRecordUpdateTypeConverter {

    private static final EnumConverter<UpdateTopicRecord.UpdateType> TYPE_CONVERTER
            = new EnumConverter.Builder<>(UpdateTopicRecord.UpdateType.class)
            .bimap((byte) 1, UpdateTopicRecord.UpdateType.VALUE)   //NON-NLS
            .bimap((byte) 2, UpdateTopicRecord.UpdateType.DELTA)  //NON-NLS
            .build();

    private UpdateRecordUpdateTypeConverter() {
    }

    /**
     * This is the reverse of toByte, so a byte written by toByte reads back as the same constant;
     * for example, 2 gives DELTA.
     */
    static UpdateTopicRecord.UpdateType fromByte(byte byteValue) {
        return TYPE_CONVERTER.fromByte(byteValue);
    }

    static byte toByte(UpdateTopicRecord.UpdateType topicType) {
        return TYPE_CONVERTER.toByte(topicType);
    }

}
