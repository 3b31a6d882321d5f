/*
 * Holds a gateway client's key together with a schema string and a configuration string as one
 * immutable value used in requests to and responses from the server. Equality and hashing cover
 * all three fields. The text form and the journal context expose only the key's type and id, so
 * schema and configuration text never appear in either.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.journal.Journable;

import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates an indication of the configuration of a gateway. This is used
 * in requests to and responses from the server.
 *
 */
@Immutable
public final class GatewayClient implements Journable {

    private final GatewayClientKey theKey;
    private final String theSchema;
    private final String theConfiguration;

    /**
     * Constructor.
     *
     * @param key the Gateway Client Key.
     * @param schema the alternative schema.
     * @param configuration the alternative configuration.
     */
    public GatewayClient(
            GatewayClientKey key,
            String schema,
            String configuration) {
        theKey = key;
        theSchema = schema;
        theConfiguration = configuration;
    }

    public GatewayClientKey getKey() {
        return theKey;
    }

    public String getSchema() {
        return theSchema;
    }

    public String getConfiguration() {
        return theConfiguration;
    }

    /**
     * True when either string is non-empty, so a client whose schema and configuration are both
     * empty counts as unconfigured; both fields are dereferenced, so neither may be null.
     */
    public boolean isConfigured() {
        return !theSchema.isEmpty() || !theConfiguration.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(theKey, theSchema, theConfiguration);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClient)) {
            return false;
        }
        final GatewayClient other = (GatewayClient) obj;
        // Calls equals on each field directly, so key, schema and configuration are expected to be
        // non-null here as well.
        return
            theKey.equals(other.theKey) &&
            theSchema.equals(other.theSchema) &&
            theConfiguration.equals(other.theConfiguration);
    }

    @Override
    public String toString() {
        return "GatewayClient [Type=" + theKey.getType() + ", Id=" + theKey.getId() + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        return theKey.getJournableContext();
    }

}
