/*
 * Encodes a SerialisedObjects container by writing its full contents with the base class's
 * collection helper, and reads them back as a list into a new container.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialisation for a collection of serialised objects.
 */
public final class SerialisedObjectsSerialiser extends AbstractSerialiser<SerialisedObjects> {
    private final SerialisedObjectSerialiser serialiser;

    /**
     * Constructor.
     *
     * @param serialiser {@link SerialisedObjectSerialiser}
     */
    public SerialisedObjectsSerialiser(SerialisedObjectSerialiser serialiser) {
        this.serialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, SerialisedObjects value) throws IOException {
        // Uses getAll, the same call PartitionLogSerialiser makes when it embeds serialised
        // objects in a log.
        writeCollection(out, serialiser, value.getAll());
    }

    @Override
    protected SerialisedObjects readUnchecked(InputStream in) throws IOException {
        return new SerialisedObjects(readList(in, serialiser));
    }

}
