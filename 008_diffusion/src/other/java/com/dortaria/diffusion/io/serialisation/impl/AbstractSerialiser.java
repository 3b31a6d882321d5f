package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple base implementation for serialisers to catch any runtime exceptions
 * and return them as {@link IOException}s transparently.
 *
 * @param <T> the value type handled by this serialiser.
 *
 */
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    private static final Logger LOG = LoggerFactory.getLogger(
        AbstractSerialiser.class);

    /**
     * {@inheritDoc}
     *
     * @throws IOException
     *      if there is a problem parsing the contents of the input stream. This
     *      exception wraps up any runtime exceptions thrown in
     *      {@link #readUnchecked(InputStream)}.
     */
    @Override
    public final T read(InputStream in) throws IOException {
        // Only runtime exceptions are wrapped. An IOException thrown by readUnchecked passes
        // through unchanged.
        try {
            return readUnchecked(in);
        }
        catch(RuntimeException e) {
            // Logged at trace level only, because the caller is expected to handle the
            // IOException.
            LOG.trace("deserialisation error", e);

            throw new IOException(e);
        }
    }

    /**
     * Read a value from the given stream, allowing any runtime exceptions.
     * Runtime exceptions will be caught, logged, and rethrown as an
     * {@link IOException}.
     *
     * @param in
     *      the input stream from which to read.
     *
     * @return
     *      the value read from the given stream.
     *
     * @throws IOException
     *      if there is a problem reading or parsing the contents of the given
     *      stream.
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    /**
     * With a CommandSerialiser annotation this gives, for example, "MySerialiser[String, <spec>]".
     * Without one it is just the simple class name.
     */
    @Override
    public String toString() {
        Class<?> clazz = getClass();

        CommandSerialiser annotation = clazz.getAnnotation(
            CommandSerialiser.class);

        String simpleName = clazz.getSimpleName();

        if(annotation != null) {
            return simpleName
                + "[" + annotation.valueType().getSimpleName()
                + ", " + annotation.spec() + "]";
        }
        else {
            return simpleName;
        }
    }
}
