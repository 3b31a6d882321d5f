/*
 * Encodes the five kinds of topic store record as flat byte sequences and decodes them again.
 * Every record starts with a type byte, an origin byte and a store id, followed by fields specific
 * to that type. On writing, each private writer emits its own type byte. On reading, readUnchecked
 * consumes the type byte and then hands the stream to the matching reader, which starts at the
 * origin byte. Each writer and its reader must list the same fields in the same order, or every
 * later field will be misread.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serializers for records written to the store.
 *
 */
@Immutable
public final class PersistenceRecordSerialiser extends AbstractSerialiser<PersistenceRecord> {

    /**
     * Writes and reads the embedded topic specification inside specification records.
     */
    private final Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser;
    /**
     * Interns each specification decoded from a record.
     */
    private final InternalTopicSpecificationFactory topicSpecificationFactory;

    /**
     * Constructor.
     *
     * @param topicSpecificationSerialiser a {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
     * {@link TopicSpecification} objects
     * @param topicSpecificationFactory a {@link InternalTopicSpecificationFactory} used to intern the topic
     * specification objects created when deserialising.
     */
    public PersistenceRecordSerialiser(
        Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser,
        InternalTopicSpecificationFactory topicSpecificationFactory) {
        this.topicSpecificationSerialiser = topicSpecificationSerialiser;
        this.topicSpecificationFactory = topicSpecificationFactory;
    }

    /**
     * The order of the instanceof tests matters. AddAndSetTopicRecord is passed where
     * AddTopicRecord is expected, so it is a subtype. If the AddTopicRecord test came first,
     * add-and-set records would be written without their value.
     */
    @Override
    public void write(OutputStream out, PersistenceRecord record) throws IOException {
        if (record instanceof AddAndSetTopicRecord) {
            writeAddAndSetTopic((AddAndSetTopicRecord) record, out);

        } else if (record instanceof AddTopicRecord) {
            writeAddTopic((AddTopicRecord) record, out);

        } else if (record instanceof RemoveTopicRecord) {
            writeRemoveTopic((RemoveTopicRecord) record, out);

        } else if (record instanceof TopicSpecificationRecord) {
            writeTopicSpecification((TopicSpecificationRecord) record, out);

        } else if (record instanceof UpdateTopicRecord) {
            writeUpdateTopic((UpdateTopicRecord) record, out);

        } else {
            // Any record type without a branch here fails as an IOException instead of being
            // skipped silently.
            throw new IOException("Unsupported record: " + record);

        }
    }

    /**
     * Reads the type byte first and lets the chosen reader consume the rest. The reader expects
     * the stream to be positioned at the origin byte.
     */
    @Override
    protected PersistenceRecord readUnchecked(InputStream in) throws IOException {
        FileRecord.Type recordType;
        try {
            recordType = FileRecordTypeConverter.fromByte(EncodedDataCodec.readByte(in));
        } catch (IllegalArgumentException ex) {
            // An unknown type byte is turned into an IOException, so callers only have to handle
            // one exception type for bad input.
            throw new IOException("Illegal persistence record type", ex);
        }
        switch (recordType) {
        case ADD_TOPIC:
            return readAddTopic(in);

        case ADD_AND_SET_TOPIC:
            return readAddAndSetTopic(in);

        case REMOVE_TOPIC:
            return readRemoveTopic(in);

        case TOPIC_SPECIFICATION:
            return readTopicSpecification(in);

        case UPDATE_TOPIC:
            return readUpdateTopic(in);

        default:
            // This branch is reached for a type the converter accepts but that has no reader here.
            throw new IOException("Unsupported record type " + recordType);
        }
    }

    /**
     * The type byte comes from record.getType() rather than a fixed constant. Because
     * writeAddAndSetTopic reuses this method, that byte must decode as ADD_AND_SET_TOPIC for the
     * trailing value to be read back.
     */
    private static void writeAddTopic(AddTopicRecord record, OutputStream out) throws IOException {
        EncodedDataCodec.writeByte(out, FileRecordTypeConverter.toByte(record.getType()));
        // Layout after the type byte: origin, store id, topic id, specification store id,
        // specification id, path. readAddTopic reads the fields in exactly this order.
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getTopicId());
        EncodedDataCodec.writeInt32(out, record.getSpecificationStoreId());
        EncodedDataCodec.writeInt32(out, record.getSpecificationId());
        EncodedDataCodec.writeString(out, record.getPath());
    }

    /**
     * Writes the plain add-topic layout, then appends the value as a byte array.
     */
    private static void writeAddAndSetTopic(AddAndSetTopicRecord record, OutputStream out) throws IOException {
        writeAddTopic(record, out);
        EncodedDataCodec.writeByteArray(out, record.getValue().toByteArrayInternal());
    }

    private static void writeRemoveTopic(RemoveTopicRecord record, OutputStream out) throws IOException {
        // Layout: type, origin, store id, topic id. This is the shortest record, with no payload.
        EncodedDataCodec.writeByte(out, FileRecordTypeConverter.toByte(FileRecord.Type.REMOVE_TOPIC));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getTopicId());
    }

    /**
     * The specification bytes are written last and in the serialiser's own format, so the reader
     * decodes them after the two ids.
     */
    private void writeTopicSpecification(TopicSpecificationRecord record, OutputStream out) throws IOException {
        EncodedDataCodec.writeByte(out, FileRecordTypeConverter.toByte(FileRecord.Type.TOPIC_SPECIFICATION));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getSpecificationId());
        TopicSpecification specification = record.getSpecification();
        topicSpecificationSerialiser.write(out, specification);
    }

    /**
     * Layout: type, origin, store id, topic id, update-type byte, data byte array.
     */
    private static void writeUpdateTopic(UpdateTopicRecord record, OutputStream out) throws IOException {
        EncodedDataCodec.writeByte(out, FileRecordTypeConverter.toByte(FileRecord.Type.UPDATE_TOPIC));
        EncodedDataCodec.writeByte(out, record.origin());
        EncodedDataCodec.writeInt32(out, record.getStoreId());
        EncodedDataCodec.writeInt32(out, record.getTopicId());
        EncodedDataCodec.writeByte(out, UpdateRecordUpdateTypeConverter.toByte(record.getUpdateType()));
        IBytes data = record.getData();
        EncodedDataCodec.writeByteArray(out, data.toByteArrayInternal());
    }

    /**
     * The type byte has already been consumed by readUnchecked, so the first byte read here is the
     * origin.
     */
    private static PersistenceRecord readAddTopic(InputStream in) throws IOException {
        byte origin = EncodedDataCodec.readByte(in);
        int storeId = EncodedDataCodec.readInt32(in);
        int topicId = EncodedDataCodec.readInt32(in);
        int specificationStoreId = EncodedDataCodec.readInt32(in);
        int specificationId = EncodedDataCodec.readInt32(in);
        String topicPath = EncodedDataCodec.readString(in);

        return
            new AddTopicRecord(
                origin,
                storeId,
                topicId,
                specificationStoreId,
                specificationId,
                topicPath);
    }

    private static PersistenceRecord readAddAndSetTopic(InputStream in) throws IOException {
        byte origin = EncodedDataCodec.readByte(in);
        int storeId = EncodedDataCodec.readInt32(in);
        int topicId = EncodedDataCodec.readInt32(in);
        int specificationStoreId = EncodedDataCodec.readInt32(in);
        int specificationId = EncodedDataCodec.readInt32(in);
        String topicPath = EncodedDataCodec.readString(in);
        // The trailing byte array is the topic value that writeAddAndSetTopic appended after the
        // add-topic fields.
        IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));

        return
            new AddAndSetTopicRecord(
                origin,
                storeId,
                topicId,
                specificationStoreId,
                specificationId,
                topicPath,
                value);
    }

    /**
     * Reads only the two ids that follow the origin byte, matching writeRemoveTopic.
     */
    private static PersistenceRecord readRemoveTopic(InputStream in) throws IOException {
        byte origin = EncodedDataCodec.readByte(in);
        int storeId = EncodedDataCodec.readInt32(in);
        int topicId = EncodedDataCodec.readInt32(in);

        return
            new RemoveTopicRecord(
                origin,
                storeId,
                topicId);
    }

    private PersistenceRecord readTopicSpecification(InputStream in) throws IOException {
        byte origin = EncodedDataCodec.readByte(in);
        int storeId = EncodedDataCodec.readInt32(in);
        int specificationId = EncodedDataCodec.readInt32(in);
        // Delegates to the specification serialiser, which must consume exactly the bytes its
        // write produced.
        TopicSpecification specification = topicSpecificationSerialiser.read(in);

        // Before the record is built, the decoded specification is interned through the factory,
        // so the record holds the factory's instance.
        return
            new TopicSpecificationRecord(
                origin,
                storeId,
                specificationId,
                topicSpecificationFactory.intern(specification));
    }

    private static PersistenceRecord readUpdateTopic(InputStream in) throws IOException {
        byte origin = EncodedDataCodec.readByte(in);
        int storeId = EncodedDataCodec.readInt32(in);
        int topicId = EncodedDataCodec.readInt32(in);
        UpdateTopicRecord.UpdateType updateType;
        try {
            // An unknown update-type byte is turned into an IOException, just as readUnchecked
            // does for the record type.
            updateType = UpdateRecordUpdateTypeConverter.fromByte(EncodedDataCodec.readByte(in));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Illegal value for update type in persistence update topic record", ex);
        }
        // The data array follows the update-type byte, mirroring writeUpdateTopic.
        byte[] data = EncodedDataCodec.readByteArray(in);

        return
            new UpdateTopicRecord(
                origin,
                storeId,
                topicId,
                updateType,
                IBytes.toIBytes(data));
    }
}
