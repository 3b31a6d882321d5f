package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.util.function.UnaryOperator;

/**
 * A cache to facilitate re-use of CBOR indexes.  This makes a trade-off between
 * heap occupancy and CPU utilization by caching and sharing indexes with an
 * LRU eviction policy.
 */
public interface CborIndexCache {

    /**
     * Retrieve an index from the cache, building it if necessary.
     *
     * The cache uses an LRU eviction policy to limit heap occupancy.
     *
     * Note that as identity comparison is used, the user must ensure that
     * references remain constant to ensure that any change in value is
     * reflected by a new identity.
     *
     * @param cbor the CBOR data to index
     * @return a CBOR index for the given CBOR data
     *
     * @throws IOException
     *             if there was a problem reading from the byte array
     */
    CborIndex get(IBytes cbor) throws IOException;

    /**
     * Get a clone of the index, building it if required.
     *
     * @param cbor the CBOR data to index
     * @return a CBOR index for the given CBOR data
     *
     * @throws IOException
     *             if there was a problem reading from the byte array
     */
    CborIndex getClone(IBytes cbor) throws IOException;

    /**
     * If an index is present for the old CBOR, compute a new index for the
     * updated CBOR from the existing index.
     *
     * @param oldCbor the CBOR data to index
     * @param newCbor the replacement CBOR data for the index
     * @param mappingFunction modifies an existing index with a specific change
     * @return the index for the new CBOR, or null if no index was present or
     *         the mapping function provided none
     */
    CborIndex computeIfPresent(IBytes oldCbor, IBytes newCbor, UnaryOperator<CborIndex> mappingFunction);

    /**
     * If value is not present, insert an index into the cache.
     *
     * The cache uses an LRU eviction policy to limit heap occupancy.
     *
     * Note that as identity comparison is used, the user must ensure that
     * references remain constant to ensure that any change in value is
     * reflected by a new identity.
     *
     * @param cbor the CBOR data to index
     * @param index an index corresponding to the CBOR bytes
     * @return the existing value, or null if no existing value was present
     */
    CborIndex putIfAbsent(IBytes cbor, CborIndex index);
}
