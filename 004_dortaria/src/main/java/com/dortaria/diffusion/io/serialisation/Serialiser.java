package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface definition for converting to/from binary representations using a
 * generic object.
 */
public interface Serialiser<V> extends ReadSerialiser<V>, WriteSerialiser<V> {
    /**
     * Writes the object to the specified stream.
     *
     * @param stream - the destination stream for the message
     * @param value - the {@link Object} to write to the stream
     * @throws IOException currently output streams declare methods to throw {@link IOException}
     */
    void write(OutputStream stream, V value) throws IOException;

    /**
     * Read an instance of the object from an input stream.
     *
     * @param stream - the source stream of data
     * @return the created instance
     * @throws IOException currently input streams declare methods to throw {@link IOException}
     */
    V read(InputStream stream) throws IOException;

    /**
     * @return the highest base class this serialiser can handle
     */
    Class<? super V> getValueType();
}
