/*
 * Jackson-bound connection settings for a JMS provider: a connection factory name and optional
 * credentials. It compares by value, so a JMSProviderConfig that embeds it can be compared as a
 * whole.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

/**
 * The connection to the JMS provider: the connection factory name and optional credentials.
 */
@ThreadSafe
public final class JMSConnectionConfig {

    @JsonProperty(value = "connectionFactoryName", required = true)
    @JsonPropertyDescription("The name of the connection factory to use."
            + "e.g: ConnectionFactory")
    @NotEmpty
    private String connectionFactoryName;

    /**
     * Null when no credentials are configured. Objects.equals in equals treats two null
     * credentials as equal.
     */
    @JsonProperty(value = "credentials")
    @JsonPropertyDescription("Optional credentials, used when connecting to "
            + "the JMS provider.")
    private JMSCredentialsConfig credentials;

    /**
     * @return See {@link #connectionFactoryName}.
     */
    public String getConnectionFactoryName() {
        return connectionFactoryName;
    }

    /**
     * @return See {@link #credentials}.
     */
    public JMSCredentialsConfig getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSConnectionConfig)) {
            return false;
        }
        JMSConnectionConfig that = (JMSConnectionConfig) o;
        // Both fields must match. The same factory name with different credentials counts as a
        // different connection.
        return Objects.equals(connectionFactoryName, that.connectionFactoryName)
                && Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(connectionFactoryName, credentials);
    }
}
