/*
 * Identifies a gateway client by a type and an id, and converts that pair to and from one string
 * of the form type#id. toStringKey and fromString are the two halves of that conversion, and the
 * journal context exposes the same two fields.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies a gateway client by its type and id.
 */
@Immutable
public final class GatewayClientKey implements GatewayControl.ClientKey, Journable {

    public static final char SEPARATOR = '#';

    private final String theType;
    private final String theId;

    /**
     * Constructor.
     *
     * @param type the gateway type
     * @param id the gateway id
     */
    public GatewayClientKey(String type, String id) {
        theType = type;
        theId = id;
    }

    @Override
    public String getType() {
        return theType;
    }

    @Override
    public String getId() {
        return theId;
    }

    public String toStringKey() {
        // Joins the fields with the '#' separator; for example, type "a" and id "b" give "a#b".
        return theType + SEPARATOR + theId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClientKey)) {
            return false;
        }
        final GatewayClientKey other = (GatewayClientKey) obj;
        return theType.equals(other.theType) && theId.equals(other.theId);
    }

    @Override
    public String toString() {
        return "Gateway Client Key [Type=" + theType + ", Id=" + theId + "]";
    }


    /**
     * Reconstitutes the ClientKey from a String (type#id)
     */
    public static GatewayClientKey fromString(String key) {
        // Splits at the first '#', so "a#b#c" yields type "a" and id "b#c", and "#x" yields an
        // empty type; a key whose type contains '#' does not come back unchanged.
        final int index = key.indexOf(SEPARATOR);
        if(index == -1) {
            throw new IllegalArgumentException("key does not contain separator");
        }
        return new GatewayClientKey(key.substring(0,index),key.substring(index + 1));
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Builds a new map on each call, holding type then id in insertion order, so callers may
        // add their own entries to it.
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("type", theType);
        context.put("id", theId);
        return context;
    }
}
