package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.persistence.records.FileRecord;

/**
 * Utility for converting {@link FileRecord#getType() types} of file records.
 *
 */
final class FileRecordTypeConverter {

    /**
     * These byte values are stored in persistence files, so existing mappings must not be
     * renumbered or reused.
     */
    private static final EnumConverter<FileRecord.Type> TYPE_CONVERTER = new EnumConverter.Builder<>(FileRecord.Type.class)
            .bimap((byte)1,  FileRecord.Type. TOPIC_SPECIFICATION)
            .bimap((byte)2, FileRecord.Type.ADD_TOPIC)
            .bimap((byte)3, FileRecord.Type.REMOVE_TOPIC)
            .bimap((byte)4, FileRecord.Type.UPDATE_TOPIC)
            .bimap((byte)5, FileRecord.Type.ADD_SERIALISED_OBJECT)
            .bimap((byte)6, FileRecord.Type.REMOVE_SERIALISED_OBJECT)
            .bimap((byte)7, FileRecord.Type.ADD_AND_SET_TOPIC)
            .build();

    /**
     * Static utility, never instantiated.
     */
    private FileRecordTypeConverter() {
    }

    /**
     * Converts a {@link FileRecord#getType() record type} from a byte.
     *
     * @param byteValue the byte encoding the record type
     *
     * @return the corresponding record type enum
     */
    static FileRecord.Type fromByte(byte byteValue) {
        // Callers catch IllegalArgumentException here to handle a byte with no mapping.
        return TYPE_CONVERTER.fromByte(byteValue);
    }

    /**
     * Converts a {@link FileRecord#getType() record type} to a byte.
     *
     * @param topicType the record type
     *
     * @return the corresponding byte
     */
    static byte toByte(FileRecord.Type topicType) {
        return TYPE_CONVERTER.toByte(topicType);
    }
}
