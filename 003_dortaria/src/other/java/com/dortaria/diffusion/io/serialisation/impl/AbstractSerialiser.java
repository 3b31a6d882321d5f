package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for value serialisers.
 *
 * @param <T> the type of object which this serialiser produces and consumes.
 *
 */
public abstract class AbstractSerialiser<T> implements Serialiser<T> {
    /**
     * the logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractSerialiser.class);

    /**
     * the value type class.
     */
    private final Class<T> valueType;

    /**
     * Constructor.
     *
     * @param valueType the value class
     */
    protected AbstractSerialiser(Class<T> valueType) {
        this.valueType = valueType;
    }

    @Override
    public final Class<T> getValueType() {
        return valueType;
    }

    /**
     * Final so every subclass gets the same translation: a runtime error from readUnchecked
     * becomes an IOException carrying it as cause, and is logged only at trace level.
     */
    @Override
    public final T read(InputStream in) throws IOException {
        try {
            return readUnchecked(in);
        } catch (RuntimeException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: deserialisation error", getClass().getSimpleName(), e);
            }
            throw new IOException(e);
        }
    }

    /**
     * Implementation of read method. Any RuntimeExceptions will be interpreted
     * as deserialisation errors, and will be translated into IOExceptions.
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;


    @Override
    public String toString() {
        // For example, a BooleanSerialiser prints as BooleanSerialiser<Boolean>.
        return String.format("%s<%s>", getClass().getSimpleName(), valueType.getSimpleName());
    }
}
