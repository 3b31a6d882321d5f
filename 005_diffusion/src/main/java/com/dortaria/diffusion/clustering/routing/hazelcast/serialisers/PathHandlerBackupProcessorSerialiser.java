/*
 * Converts a PathHandlerBackupProcessor to and from a stream by delegating entirely to
 * StringSetHierarchyIndexWrapperSerialiser. Its wire form is therefore exactly that of the wrapped
 * hierarchy index.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.PathHandlerBackupProcessor;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link PathHandlerBackupProcessor}.
 */
public final class PathHandlerBackupProcessorSerialiser extends AbstractSerialiser<PathHandlerBackupProcessor> {

    /**
     * One delegate per instance is enough because each read builds its own index. Its protected
     * readUnchecked is callable here because both classes share a package.
     */
    private final StringSetHierarchyIndexWrapperSerialiser serialiser = new StringSetHierarchyIndexWrapperSerialiser();

    @Override
    protected PathHandlerBackupProcessor readUnchecked(final InputStream in) throws IOException {
        return new PathHandlerBackupProcessor(serialiser.readUnchecked(in));
    }

    @Override
    public void write(final OutputStream out, final PathHandlerBackupProcessor value) throws IOException {
        serialiser.write(out, value.getStringSetHierarchyIndex());
    }
}
