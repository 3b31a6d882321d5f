/*
 * Converts a GlobalHandlerBackupProcessor to and from a stream as a collection of server UUID
 * strings, using the string-collection helpers inherited from AbstractSerialiser.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.GlobalHandlerBackupProcessor;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A serialiser for {@link GlobalHandlerBackupProcessor}.
 */
public final class GlobalHandlerBackupProcessorSerialiser extends AbstractSerialiser<GlobalHandlerBackupProcessor> {

    @Override
    protected GlobalHandlerBackupProcessor readUnchecked(final InputStream in) throws IOException {
        // The strings read are copied into a new HashSet, so a UUID repeated on the wire collapses
        // to one entry and the processor gets a mutable set.
        final Set<String> ss = new HashSet<>();
        ss.addAll(readStrings(in));
        return new GlobalHandlerBackupProcessor(ss);
    }

    @Override
    public void write(final OutputStream out, final GlobalHandlerBackupProcessor value) throws IOException {
        writeStrings(out, value.getServerUuids());
    }
}
