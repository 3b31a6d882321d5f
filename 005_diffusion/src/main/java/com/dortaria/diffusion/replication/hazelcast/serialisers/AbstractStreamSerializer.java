package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.hazelcast.nio.serialization.StreamSerializer;

/**
 * Base class for Hazelcast {@link StreamSerializer}s that report the type
 * id given to them.
 *
 * @param <T> the type of objects that the serialiser operates on.
 */
public abstract class AbstractStreamSerializer<T> implements StreamSerializer<T> {

    private final int typeId;

    /**
     * Constructor.
     *
     * @param typeId type id to report for serialised instances.
     */
    protected AbstractStreamSerializer(int typeId) {
        this.typeId = typeId;
    }

    @Override
    public final int getTypeId() {
        return typeId;
    }
}
