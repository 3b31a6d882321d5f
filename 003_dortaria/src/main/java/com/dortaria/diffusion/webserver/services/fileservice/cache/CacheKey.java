package com.dortaria.diffusion.webserver.services.fileservice.cache;

/**
 * CacheKey.
 */
public class CacheKey {

    /** The hash seed. */
    private static final int HASH_SEED = 17;
    /** The hash multiplier. */
    private static final int HASH_MULT = 5;

    private final String file;
    private final boolean gzipCompress;


    /**
     * Constructor.
     *
     * @param file The fully qualified filename.
     * @param gzipCompress true if the file has been compressed.
     */
    public CacheKey(String file, boolean gzipCompress) {
        // file must not be null, because hashCode and equals call methods on it.
        this.file = file;
        this.gzipCompress = gzipCompress;
    }

    /**
     * isGzipCompress.
     *
     * @return compress
     */
    public boolean isGzipCompress() {
        return gzipCompress;
    }

    /**
     * getFile.
     *
     * @return f
     */
    public String getFile() {
        return file;
    }

    /**
     * hashCode
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // For example 17 × 5 + file.hashCode(), then × 5 plus 0 for gzip or 1 for plain. Both
        // fields are used, so keys that are equal give equal hashes.
        int hash = HASH_SEED;
        hash = (HASH_MULT * hash) + file.hashCode();
        hash = (HASH_MULT * hash) + (gzipCompress ? 0 : 1);
        return hash;
    }

    /**
     * equals
     *
     * @param object
     * @return value
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof CacheKey) {
            final CacheKey key = (CacheKey) object;
            return (key.file.equals(file) && key.gzipCompress == gzipCompress);
        }
        return false;
    }
}
