package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.FileVersion;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.RemoveSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationImpl;
import com.dortaria.diffusion.topics.details.TopicPropertyNormalisers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A {@link ByteBufferDeserialiser} for {@link FileRecord}.
 *
 */
@ThreadSafe
public final class FileRecordByteBufferDeserialiser extends AbstractByteBufferDeserialiser<FileRecord> {
    private static final Logger LOG = I18nLogger.getLogger(FileRecordByteBufferDeserialiser.class);
    /**
     * Offset of the data length in an update record: 1 type + 1 origin + 4 storeId + 4 topicId + 1
     * update type = 11.
     */
    private static final int UPDATE_TOPIC_DATA_LENGTH_INDEX = 11;
    /**
     * In an add serialised object record, the data length sits directly after the 1-byte type.
     */
    private static final int ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX = 1;

    private final FileVersion theFileVersion;
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;
    private final InternalTopicSpecificationFactory specificationFactory;

    /**
     * Construct deserialiser for {@link FileRecord}s.
     *
     * @param fileVersion the version to which the file conforms
     * @param serialisedSerialiser a {@link SerialisedObjectSerialiser}
     * @param specificationFactory a {@link InternalTopicSpecificationFactory}
     */
    public FileRecordByteBufferDeserialiser(
        FileVersion fileVersion,
        SerialisedObjectSerialiser serialisedSerialiser,
        InternalTopicSpecificationFactory specificationFactory) {
        theFileVersion = fileVersion;
        theSerialisedObjectSerialiser = serialisedSerialiser;
        this.specificationFactory = specificationFactory;
    }

    @Override
    protected Deserialised<FileRecord> doRead(ByteBuffer buffer) throws BufferUnderflowException, DeserialisationException {
        final FileRecord.Type recordType;
        try {
            // This consumes the type byte. An unmapped byte reports UNRECOGNISED instead of
            // failing the read.
            recordType = FileRecordTypeConverter.fromByte(buffer.get());
        } catch (IllegalArgumentException ex) {
            return unrecognised();
        }

        switch (recordType) {
            case ADD_TOPIC:
                return success(readAddTopic(buffer));
            case ADD_AND_SET_TOPIC:
                return success(readAddAndSetTopic(buffer));
            case REMOVE_TOPIC:
                return success(readRemoveTopic(buffer));
            case TOPIC_SPECIFICATION:
                return success(readTopicSpecification(buffer));
            case UPDATE_TOPIC:
                return success(readUpdateTopic(buffer));
            case ADD_SERIALISED_OBJECT:
                return success(readAddSerialisedObject(buffer));
            case REMOVE_SERIALISED_OBJECT:
                return success(readRemoveSerialisedObject(buffer));
            default :
                throw new DeserialisationException("Unknown Record Type");
        }
    }

    /**
     * Field order must match FileRecordByteBufferSerialiser.writeAddTopic exactly. The type byte
     * has already been consumed by doRead.
     */
    private static FileRecord readAddTopic(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final int specificationStoreId = buffer.getInt();
        final int specificationId = buffer.getInt();
        final String topicPath = readString(buffer);
        return new AddTopicRecord(
            origin,
            storeId,
            topicId,
            specificationStoreId,
            specificationId,
            topicPath);
    }

    /**
     * Same layout as an add topic record, followed by a length-prefixed value.
     */
    private static FileRecord readAddAndSetTopic(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final int specificationStoreId = buffer.getInt();
        final int specificationId = buffer.getInt();
        final String topicPath = readString(buffer);
        final IBytes value = readIBytes(buffer);
        return new AddAndSetTopicRecord(
            origin,
            storeId,
            topicId,
            specificationStoreId,
            specificationId,
            topicPath,
            value);
    }

    /**
     * A remove record carries only the common fields after the type byte.
     */
    private static FileRecord readRemoveTopic(ByteBuffer buffer) {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        return new RemoveTopicRecord(
            origin,
            storeId,
            topicId);
    }

    /**
     * Layout: origin, storeId, specificationId, type byte, property count, then count key/value
     * string pairs.
     */
    private FileRecord readTopicSpecification(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int specificationId = buffer.getInt();

        final byte topicTypeByte = buffer.get();
        final int numberOfProperties = buffer.getInt();

        final InternalTopicSpecification<?> specification;
        final TopicType topicType = resolveTopicType(topicTypeByte);
        if (topicType == TopicType.UNKNOWN_TOPIC_TYPE) {
            // Note: the topic type is not recognised, so the properties are
            // read and discarded.
            specification = InternalTopicSpecificationImpl.UNKNOWN_TOPIC_TYPE_SPECIFICATION;
            // The pairs are still consumed so that the buffer is left at the end of this record.
            for (int i = 0; i < numberOfProperties; i++) {
                readString(buffer);
                readString(buffer);
            }
        } else {
            final TopicPropertyNormalisers.Normaliser normaliser = TopicPropertyNormalisers.NORMALISERS.normaliserFor(topicType);
            // One extra slot leaves room for the DONT_RETAIN_VALUE entry that may be added below.
            final Map<String, String> properties = new HashMap<>(numberOfProperties + 1);
            for (int i = 0; i < numberOfProperties; i++) {
                final String k = readString(buffer);
                final String v = readString(buffer);
                final String normalisedValue = normaliser.normaliseValue(k, v);
                // Properties the normaliser maps to null are dropped from the specification.
                if (normalisedValue != null) {
                    properties.put(k, normalisedValue);
                }
            }

            // Note: a byte value of 1 indicates the legacy STATELESS
            // reconciliation policy. Add the Don't Retain flag into the
            // properties map so that topics of that type continue to function
            // correctly in the topic store.
            if (topicTypeByte == 1 && theFileVersion.isEarlierThan(FileVersion.VERSION_2)) {
                // This is keyed on the raw byte, not the resolved type, and applies only to files
                // earlier than version 2.
                properties.put("DONT_RETAIN_VALUE", "true");
            }

            specification = specificationFactory.newInternalTopicSpecification(topicType, properties);
        }

        return new TopicSpecificationRecord(origin, storeId, specificationId, specification);
    }

    /**
     * The legacy checks run before the current code table, so these bytes in older files never
     * reach the converter. Files of the stated version or later go straight to the converter.
     */
    private TopicType resolveTopicType(byte topicTypeByte) throws DeserialisationException {
        // Note: older persistence files included topic reconciliation
        // policies as supported "topic types", so these have to be handled
        // for old persistence files that are in use.
        if (topicTypeByte == 1 && theFileVersion.isEarlierThan(FileVersion.VERSION_2)) {
            // Value of 1 is the original (STATELESS) topic reconciliation policy.
            LOG.warn("PERSISTENCE_LEGACY_TOPIC_TYPE", "STATELESS");
            // For example, byte 1 in a version 1 file becomes BINARY; the caller also adds the
            // don't-retain property.
            return TopicType.BINARY;
        }
        if (topicTypeByte == 7 && theFileVersion.isEarlierThan(FileVersion.VERSION_3)) {
            // Value of 7 is the removed SLAVE topic reconciliation policy.
            LOG.warn("PERSISTENCE_LEGACY_TOPIC_TYPE", "SLAVE");
            // The caller reads and discards the properties for this type.
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }
        if (topicTypeByte == 12 && theFileVersion.isEarlierThan(FileVersion.VERSION_7)) {
            // Value of 12 is the ROUTING topic type, which is resolved to
            // UNKNOWN when read from older persistence files.
            LOG.warn("PERSISTENCE_LEGACY_TOPIC_TYPE", "ROUTING");
            return TopicType.UNKNOWN_TOPIC_TYPE;
        }
        try {
            return TopicTypeCodes.TOPIC_TYPES.converter().fromByte(topicTypeByte);
        } catch (IllegalArgumentException ex) {
            // An unmapped byte in a current-version file is treated as corruption, not as an
            // unknown type.
            throw new DeserialisationException("Illegal topic type in persistence specification record", ex);
        }
    }

    /**
     * Layout: origin, storeId, topicId, update type byte, length-prefixed data. The data length
     * offset is UPDATE_TOPIC_DATA_LENGTH_INDEX.
     */
    private static FileRecord readUpdateTopic(ByteBuffer buffer) throws DeserialisationException {
        final byte origin = buffer.get();
        final int storeId = buffer.getInt();
        final int topicId = buffer.getInt();
        final UpdateTopicRecord.UpdateType updateType;
        try {
            updateType = UpdateRecordUpdateTypeConverter.fromByte(buffer.get());
        } catch (IllegalArgumentException ex) {
            throw new DeserialisationException("Illegal value update type in persistence update record", ex);
        }
        final IBytes data = readIBytes(buffer);
        return new UpdateTopicRecord(origin, storeId, topicId, updateType, data);
    }

    /**
     * A 4-byte length followed by that many bytes. A zero length yields empty bytes. Too few
     * remaining bytes raises BufferUnderflowException from get.
     */
    private static IBytes readIBytes(ByteBuffer buffer) throws DeserialisationException {
        final int dataLength = buffer.getInt();
        if (dataLength < 0) {
            throw new DeserialisationException("Negative data length in persistence record");
        }
        final byte data[] = new byte[dataLength];
        buffer.get(data);
        return IBytes.toIBytes(data);
    }

    /**
     * The length-prefixed bytes are decoded by the serialised object serialiser, not directly from
     * the buffer.
     */
    private FileRecord readAddSerialisedObject(ByteBuffer buffer) throws DeserialisationException {
        final int length = buffer.getInt();
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        try {
            return new AddSerialisedObjectRecord(theSerialisedObjectSerialiser.read(in));
        } catch (IOException ex) {
            throw new DeserialisationException("Error reading add serialised record", ex);
        }
    }

    /**
     * Only the key is stored, encoded with the key serialiser.
     */
    private FileRecord readRemoveSerialisedObject(ByteBuffer buffer) throws DeserialisationException {
        final int length = buffer.getInt();
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

        try {
            return new RemoveSerialisedObjectRecord(theSerialisedObjectSerialiser.getKeySerialiser().read(in));
        } catch (IOException ex) {
            throw new DeserialisationException("Error reading remove serialised record", ex);
        }
    }

    /**
     * Get the length of a record at the start of a buffer.
     *
     * @param buffer ByteBuffer at the start of a record
     *
     * @return the length of the record in bytes
     *
     * @throws DeserialisationException if the record type is not supported,
     *         the buffer holds insufficient data or the data length is
     *         negative
     */
    public static int getRecordLength(ByteBuffer buffer) throws DeserialisationException {
        // Absolute gets are used, so the buffer position is unchanged. A short buffer surfaces as
        // IndexOutOfBoundsException.
        try {
            final FileRecord.Type recordType = FileRecordTypeConverter.fromByte(buffer.get(0));
            final int length;
            switch (recordType) {
                case UPDATE_TOPIC:
                    length = buffer.getInt(UPDATE_TOPIC_DATA_LENGTH_INDEX);
                    break;
                case ADD_SERIALISED_OBJECT:
                    length = buffer.getInt(ADD_SERIALISED_OBJECT_DATA_LENGTH_INDEX);
                    break;
                // Only update and add serialised object records can be sized here. Every other
                // type is rejected.
                default:
                    throw new DeserialisationException("Truncated " + recordType + " record in buffer");
            }

            if (length < 0) {
                throw new DeserialisationException("Negative data length in persistence update record");
            }
            // For example, an update record with 20 data bytes gives 10 + 1 + 4 + 20 = 35 bytes.
            return recordType == FileRecord.Type.ADD_SERIALISED_OBJECT ? 1 + 4 + length : getRecordLength(length);
        } catch (IndexOutOfBoundsException ex) {
            throw new DeserialisationException("Insufficient data in buffer - possible data corruption", ex);
        } catch (IllegalArgumentException ex) {
            // This catch also receives an unmapped type byte from the converter.
            throw new DeserialisationException("Unrecognised record type in buffer - possible data corruption", ex);
        }
    }

    /**
     * Get the total record length given the length of the data.
     *
     * @param dataLength the length of the data in the record
     *
     * @return the total length of the record
     */
    public static int getRecordLength(int dataLength) {
        /*
        Non serialised object records start with;
          1 byte type
          1 byte origin
          4 bytes storeId
          4 bytes element Id (e.g. topic Id or specification Id)

        Non serialised object records;
          TopicSpecification records;
            1 byte specification type
            4 bytes property count
              Property records;
                4 bytes string length for key
                ? bytes string for key
                4 bytes string length for value
                ? bytes string for value

          Add topic
            4 bytes specification storeId
            4 bytes specification Id
            4 bytes string length for topic path
            ? bytes string for topic path

          Add topic and set
            4 bytes specification storeId
            4 bytes specification Id
            4 bytes string length for topic path
            ? bytes string for topic path
            4 bytes data length
            ? bytes data

          Remove topic
            No extra fields

          Update topic
            1 byte update type (e.g. value, add key, remove key for map topics)
            4 bytes data length
            ? bytes data
        Serialised object records;
          Add serialised object records;
            4 bytes data length
            ? bytes data
          Remove serialised records
            4 bytes data length
            ... data

        Therefore the common part of non-serialised object records is;
          1 byte type
          1 byte origin
          4 bytes storeId
          4 bytes element Id (e.g. topic Id or specification Id)
          =====
          10 bytes

        Record length for serialised object records is;
            1 byte type
            4 bytes data/key length
            ... data/key
        */
        return 10 + 1 + 4 + dataLength;
    }
}
