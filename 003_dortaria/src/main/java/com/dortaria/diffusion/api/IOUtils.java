package com.dortaria.diffusion.api;

import java.io.Closeable;
import java.io.IOException;

/**
 * Input and output helpers.
 */
public final class IOUtils {
    /**
     * Private constructor
     */
    private IOUtils() {
    }

    /**
     * Closes a stream, reader, writer or channel, ignoring a null one and any
     * exception from the close.
     * 
     * @param closeable the resource to close, may be null
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ex) {
                // Nothing more can be done with it
            }
        }
    }
}
