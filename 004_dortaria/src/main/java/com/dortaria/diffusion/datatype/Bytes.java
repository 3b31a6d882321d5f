package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A read-only sequence of bytes.
 */
public interface Bytes {

    /**
     * @return the number of bytes
     */
    int length();

    /**
     * @return a copy of the bytes
     */
    byte[] toByteArray();

    /**
     * @return a stream that reads the bytes
     */
    InputStream asInputStream();

    /**
     * Copy the bytes to a stream.
     *
     * @param target the stream to write the bytes to
     * @throws IOException if the stream fails
     */
    void copyTo(OutputStream target) throws IOException;
}
