package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Static helpers for topic view values; not instantiable.
 */
public final class TopicViewUtils {

    /**
     * A native JSON {@code null}.
     */
    public static final IBytes CBOR_NULL = IBytes.toIBytes(new byte[] { (byte) 0xf6 });

    private TopicViewUtils() {
    }

    /**
     * Does the given data represent a native {@code null} JSON value?
     *
     * @param value
     *            a JSON value to be tested
     * @return true if the value is JSON {@code null}, otherwise false
     */
    public static boolean isNullJSONValue(IBytes value) {
        // A Java null counts as JSON null, as does the single-byte encoded null.
        return value == null || value.equals(CBOR_NULL);
    }
}
