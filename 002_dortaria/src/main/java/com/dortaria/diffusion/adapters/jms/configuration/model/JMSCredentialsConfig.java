/*
 * Holds the user name and password read from JSON by Jackson, where both keys are required and
 * validation also refuses an empty user name, though an empty password passes. Two instances are
 * equal when both fields are equal, and the hash follows the same two fields.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

/**
 * The user name and password used when connecting to the JMS provider.
 */
@ThreadSafe
public final class JMSCredentialsConfig {

    @JsonProperty(value = "username", required = true)
    @JsonPropertyDescription("The user name to connect to the JMS provider with.")
    @NotEmpty
    private String username;

    @JsonProperty(value = "password", required = true)
    @JsonPropertyDescription("The password to connect to the JMS provider with.")
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSCredentialsConfig)) {
            return false;
        }
        JMSCredentialsConfig that = (JMSCredentialsConfig) o;
        // Objects.equals treats two null values as equal, so two configs that both lack a password
        // still compare equal.
        return Objects.equals(username, that.username) &&
            Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
