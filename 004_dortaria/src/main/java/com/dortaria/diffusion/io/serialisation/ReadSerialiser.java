package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values from their binary representation.
 *
 * @param <V> the value type
 */
public interface ReadSerialiser<V> {

    /**
     * Read an instance of the object from an input stream.
     *
     * @param stream - the source stream of data
     * @return the created instance
     * @throws IOException currently input streams declare methods to throw {@link IOException}
     */
    V read(InputStream stream) throws IOException;
}
