/*
 * Writes each kind of persistence file record into a ByteBuffer in the binary layout that
 * FileRecordByteBufferDeserialiser reads back. doWrite picks a writer from the record's type.
 * Topic records begin with a type byte, an origin byte, a store id and an element id, which is 10
 * bytes, followed by fields specific to the type. Serialised object records hold only a type byte,
 * a 4-byte length and the bytes produced by the SerialisedObjectSerialiser. Strings and byte
 * values each carry a 4-byte length ahead of their bytes. The field order here must match the read
 * order in the deserialiser exactly.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.FileRecord;
import com.dortaria.diffusion.persistence.records.RemoveSerialisedObjectRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link AbstractByteBufferSerialiser} for {@link FileRecord}s.
 *
 */
@ThreadSafe
public final class FileRecordByteBufferSerialiser extends AbstractByteBufferSerialiser<FileRecord> {

    /**
     * Used only by the add and remove serialised object writers; removals write just the key,
     * through its key serialiser.
     */
    private final SerialisedObjectSerialiser theSerialisedObjectSerialiser;

    /**
     * Construct serialiser for {@link FileRecord}s.
     *
     * @param serialisedSerialiser a {@link SerialisedObjectSerialiser}
     */
    public FileRecordByteBufferSerialiser(SerialisedObjectSerialiser serialisedSerialiser) {
        theSerialisedObjectSerialiser = serialisedSerialiser;
    }

    /**
     * ByteBuffer puts throw BufferOverflowException when space runs out, and any fields of the
     * record put before the overflow stay in the buffer.
     */
    @Override
    protected void doWrite(
            ByteBuffer buffer,
            FileRecord record) throws BufferOverflowException {
        // The record's type decides the cast, so a record whose getType disagrees with its class
        // fails with ClassCastException.
        switch (record.getType()) {
            case ADD_SERIALISED_OBJECT :
                writeAddSerialisedObject((AddSerialisedObjectRecord) record, buffer);
                break;
            case ADD_TOPIC :
                writeAddTopic((AddTopicRecord) record, buffer);
                break;
            case ADD_AND_SET_TOPIC :
                writeAddAndSetTopic((AddAndSetTopicRecord) record, buffer);
                break;
            case REMOVE_SERIALISED_OBJECT :
                writeRemoveSerialisedObject((RemoveSerialisedObjectRecord) record, buffer);
                break;
            case REMOVE_TOPIC :
                writeRemoveTopic((RemoveTopicRecord) record, buffer);
                break;
            case TOPIC_SPECIFICATION :
                writeTopicSpecification((TopicSpecificationRecord) record, buffer);
                break;
            case UPDATE_TOPIC :
                writeUpdateTopic((UpdateTopicRecord) record, buffer);
                break;
            // A type with no writer here is rejected, with the record's text as the message, and
            // nothing is written for it.
            default :
                throw new IllegalArgumentException(record.toString());
        }
    }

    private static void writeAddTopic(
            AddTopicRecord record,
            ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.ADD_TOPIC));
        buffer.put(record.origin());
        buffer.putInt(record.getStoreId());
        buffer.putInt(record.getTopicId());
        buffer.putInt(record.getSpecificationStoreId());
        buffer.putInt(record.getSpecificationId());
        // The path comes after the fixed 18 bytes, which are the 10 common bytes plus the two
        // specification ints.
        writeString(buffer, record.getPath());
    }

    private static void writeAddAndSetTopic(
            AddAndSetTopicRecord record,
            ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.ADD_AND_SET_TOPIC));
        buffer.put(record.origin());
        buffer.putInt(record.getStoreId());
        buffer.putInt(record.getTopicId());
        buffer.putInt(record.getSpecificationStoreId());
        buffer.putInt(record.getSpecificationId());
        writeString(buffer, record.getPath());
        final IBytes data = record.getValue();
        // The value length goes before the value bytes, matching readIBytes in the deserialiser,
        // which rejects a negative length.
        buffer.putInt(data.length());
        buffer.put(data.toByteArrayInternal());
    }

    private static void writeRemoveTopic(
            RemoveTopicRecord record,
            ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.REMOVE_TOPIC));
        buffer.put(record.origin());
        buffer.putInt(record.getStoreId());
        buffer.putInt(record.getTopicId());
    }

    private static void writeTopicSpecification(
            TopicSpecificationRecord record,
            ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.TOPIC_SPECIFICATION));
        buffer.put(record.origin());
        buffer.putInt(record.getStoreId());
        buffer.putInt(record.getSpecificationId());
        final TopicSpecification specification = record.getSpecification();
        // The type is encoded with the same TopicTypeCodes table that the deserialiser decodes
        // with.
        buffer.put(TopicTypeCodes.TOPIC_TYPES.converter().toByte(specification.getType()));
        final Map<String, String> properties = specification.getProperties();
        // The count comes before the pairs so the reader knows how many key and value strings to
        // read; the pairs follow the map's iteration order.
        buffer.putInt(properties.size());
        properties.forEach((k,v) -> {
            writeString(buffer, k);
            writeString(buffer, v);
        });
    }

    private static void writeUpdateTopic(
            UpdateTopicRecord record,
            ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.UPDATE_TOPIC));
        buffer.put(record.origin());
        buffer.putInt(record.getStoreId());
        buffer.putInt(record.getTopicId());
        // The update type byte sits at offset 10, so the data length lands at offset 11, where
        // getRecordLength in the deserialiser reads it; a record with 5 data bytes is 10 + 1 + 4 +
        // 5 = 20 bytes long.
        buffer.put(UpdateRecordUpdateTypeConverter.toByte(record.getUpdateType()));
        final IBytes data = record.getData();
        buffer.putInt(data.length());
        buffer.put(data.toByteArrayInternal());
    }

    private void writeAddSerialisedObject(AddSerialisedObjectRecord record, ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.ADD_SERIALISED_OBJECT));
        // The object is encoded into a separate stream first because its length must be written
        // before its bytes and is not known until encoding finishes.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            theSerialisedObjectSerialiser.write(out, record.getSerialisedObject());
        } catch (IOException ex) {
            // If encoding fails, the type byte is already in the buffer.
            throw new UncheckedIOException(ex);
        }
        // Here the length sits at offset 1, right after the type byte, so a record with 30 object
        // bytes takes 1 + 4 + 30 = 35 bytes.
        buffer.putInt(out.size());
        buffer.put(out.toByteArray());
    }

    private void writeRemoveSerialisedObject(RemoveSerialisedObjectRecord record, ByteBuffer buffer) {
        buffer.put(FileRecordTypeConverter.toByte(FileRecord.Type.REMOVE_SERIALISED_OBJECT));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Only the key is written, which is all the deserialiser reads to build a
            // RemoveSerialisedObjectRecord.
            theSerialisedObjectSerialiser.getKeySerialiser().write(out, record.getKey());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        buffer.putInt(out.size());
        buffer.put(out.toByteArray());
    }

    /**
     * The prefix is the UTF-8 byte count, not the character count; for example "é" is one
     * character but gets a prefix of 2.
     */
    public static void writeString(ByteBuffer buffer, String value) {
        buffer.putInt(FastEncoder.utf8Length(value));
        FastEncoder.utf8Encode(value, buffer);
    }
}
