package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.nio.serialization.ByteArraySerializer;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serialiser that converts objects to bytes and back again.
 *
 * @param <T>
 *            The object type that will be serialised/deserialised by this
 *            serialiser
 *
 */
public class BaseHzSerialiser<T> implements ByteArraySerializer<T> {

    private final Serialiser<T> serialiser;
    private final int typeId;

    /**
     * Construct a Serialiser.
     *
     * @param serialiser
     *            the external, general purpose serialiser to be used
     * @param typeId
     *            the id number to be used for this data type
     */
    public BaseHzSerialiser(Serialiser<T> serialiser, int typeId) {
        this.serialiser = serialiser;
        this.typeId = typeId;
    }

    /**
     * Nothing is held that needs releasing.
     */
    public void destroy() {
    }

    /**
     * Hazelcast uses this id to pick the serialiser for stored bytes, so it must be unique and the
     * same on every member.
     */
    public final int getTypeId() {
        return typeId;
    }

    public byte[] write(T object) throws IOException {
        // Each call writes to a fresh in-memory stream, so no buffer is shared between calls.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, object);
        return out.toByteArray();
    }

    public T read(byte[] buffer) throws IOException {
        InputStream in = new ByteArrayInputStream(buffer);
        // The whole array is offered and the serialiser decides how much of it to read.
        return serialiser.read(in);
    }
}
