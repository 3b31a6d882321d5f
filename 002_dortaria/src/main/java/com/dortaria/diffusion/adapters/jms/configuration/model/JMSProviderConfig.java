/*
 * Jackson-bound settings for one JMS provider: its name, JNDI properties, connection config and
 * reconnection back-off. JMSProviderConfigValidator checks the reconnection bounds.
 * JmsConfigRegister stores these objects and answers whether one is already present. equals and
 * hashCode compare all four fields by value.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.dortaria.adapters.common.config.ServiceConfig;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides the configuration to connect to a JMS provider.
 */
@ThreadSafe
public final class JMSProviderConfig implements ServiceConfig {

    @JsonProperty(value = "name", required = true)
    @JsonPropertyDescription("The name associated with this configuration model.")
    @NotEmpty
    private String name;

    @JsonProperty(value = "jndiProperties", required = true)
    @JsonPropertyDescription("The map of name-value pairs required to to create an InitialContext "
            + "to access the JNDI configuration of the JMS server. Individual JMS providers will "
            + "provide documentation on this step.")
    @NotEmpty
    private Map<String, String> jndiProperties;

    @JsonProperty(value = "connectionConfig", required = true)
    @JsonPropertyDescription("Configuration for connection to the JMS provider.")
    private JMSConnectionConfig connectionConfig;

    /**
     * Final with an initializer, so a provider whose JSON has no reconnection key still gets a
     * default object rather than null. The validator requires maxFrequency to be at least
     * minFrequency.
     */
    @JsonProperty(value = "reconnection")
    @JsonPropertyDescription("Following a disconnection event the adapter optionally attempts periodic reconnection. "
            + "The first reconnection attempt occurs after minFrequency seconds, and the following after twice that "
            + "number. The back-off time value doubles until it reaches the maxFrequency value in seconds. For example,"
            + " where minFrequency=2 and maxFrequency=10, the reconnection will be attempted after 2s, 4s, 8s, "
            + "10s, 10s and so on.")
    private final JMSReconnectionConfig reconnection = new JMSReconnectionConfig();

    /**
     * @return See {@link #name}.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns immutable map containing jndiProperties.
     *
     * @return immutable See {@link #jndiProperties}.
     */
    public Map<String, String> getJndiProperties() {
        // Returns a read-only view of the stored map, and writes through it throw
        // UnsupportedOperationException. If the map was never set, Collections.unmodifiableMap
        // throws NullPointerException.
        return Collections.unmodifiableMap(jndiProperties);
    }

    /**
     * @return See {@link #connectionConfig}.
     */
    public JMSConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * @return See {@link #reconnection}.
     */
    public JMSReconnectionConfig getReconnection() {
        return reconnection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSProviderConfig)) {
            return false;
        }
        JMSProviderConfig that = (JMSProviderConfig) o;
        // All four fields take part. Two providers with the same name but different JNDI
        // properties or connection settings are unequal.
        return Objects.equals(name, that.name)
                && Objects.equals(jndiProperties, that.jndiProperties)
                && Objects.equals(connectionConfig, that.connectionConfig)
                && Objects.equals(reconnection, that.reconnection);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hash(name, jndiProperties, connectionConfig, reconnection);
    }
}
