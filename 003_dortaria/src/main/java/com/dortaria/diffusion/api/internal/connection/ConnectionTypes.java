/*
 * Indexes connection types three ways: by byte signature, by header value and by id. Each index is
 * filled by add and read by its own getter. For each key, the first type registered wins. Later
 * duplicates are logged at warn level and left out of that index only. A type with a null key is
 * left out of the matching index, so it may be found by one key but not by another.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.ConnectionType;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A data collection class for managing the possible connection types
 */

public class ConnectionTypes {

    private static final Logger LOG = LoggerFactory
            .getLogger(ConnectionTypes.class);

    /**
     * Id index. Types with a null id never enter it.
     */
    private HashMap<Integer, ConnectionTypeImpl> theIdMap =
        new HashMap<Integer, ConnectionTypeImpl>();

    /**
     * Header index. Types with a null header value never enter it.
     */
    private HashMap<String, ConnectionTypeImpl> theHeaderMap =
        new HashMap<String, ConnectionTypeImpl>();

    /**
     * Byte index. Types with a null byte signature never enter it.
     */
    private HashMap<Byte, ConnectionTypeImpl> theByteMap =
        new HashMap<Byte, ConnectionTypeImpl>();

    public void add(ConnectionTypeImpl connectionType) {

        // Byte signature
        Byte byteValue = connectionType.getByteSignature();
        if (byteValue != null) {

            // The first registration for a byte value is kept. A second type with the same byte is
            // not stored here, but add still goes on to the header and id indexes.
            if (theByteMap.containsKey(byteValue)) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Duplicate byte connection type '{}'", connectionType);
                }
            }
            else {
                theByteMap.put(byteValue, connectionType);
            }
        }

        // Header signature
        String headerValue = connectionType.getHeaderValue();
        if (headerValue != null) {

            // Same first-wins rule as for the byte index, applied to the header string.
            if (theHeaderMap.containsKey(headerValue)) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Duplicate header connection type '{}'", connectionType);
                }
            }
            else {
                theHeaderMap.put(headerValue, connectionType);
            }
        }

        // Id
        Integer id = connectionType.getId();
        // Unlike the other two keys, a missing id is logged as a warning. The type may still have
        // been stored by byte or header above.
        if (id == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Connection Type '{}' has no id", connectionType);
            }
        }
        else {

            if (theIdMap.containsKey(id)) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Duplicate id connection type '{}'", connectionType);
                }
            }
            else {
                theIdMap.put(id, connectionType);
            }
        }
    }

    public ConnectionType getByByte(byte byteValue) {
        // The primitive is boxed to a Byte key. An unregistered value returns null.
        return theByteMap.get(byteValue);
    }

    public ConnectionType getByHeader(String headerValue) {
        return theHeaderMap.get(headerValue);
    }

    public ConnectionType getById(int id) {
        // The int is boxed to an Integer key. An unknown id returns null.
        return theIdMap.get(id);
    }
}
