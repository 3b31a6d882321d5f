/*
 * Holds the settings for opening a Diffusion session, with field defaults that match the schema
 * defaults declared in the JSON annotations. DiffusionSessionProvider reads it once when built:
 * url, principal, password, queue size and buffer sizes go to the session factory only when
 * non-null, while maximum message size and properties are passed on every session open. The class
 * is mutable and unsynchronized, so it should be fully populated before the provider is
 * constructed.
 */
package com.dortaria.adapters.common.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaFormat;
import com.typesafe.config.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.Min;

import net.jcip.annotations.NotThreadSafe;

/**
 * Diffusion Configuration for Connection.
 */
@NotThreadSafe
public final class DiffusionConfig {

    /**
     * Default wait of one second before a reconnection attempt, kept equal to the 1000 given as
     * the schema default on the field below.
     */
    private static final Long DEFAULT_RECONNECT_INTERVAL_MS = 1000L;

    @Optional
    @JsonPropertyDescription("URL of the server to which the adapter connects. e.g: ws://localhost:8080")
    private String url;

    @Optional
    @JsonPropertyDescription(
        "Principal to be used to connect to Diffusion server. Associated role should have TOPIC_CONTROL permission.")
    private String principal;

    @Optional
    @JsonPropertyDescription("Password to be used to connect to Diffusion server.")
    @JsonSchemaFormat("hidden")
    private String password;

    @Optional
    @JsonProperty(defaultValue = "1000")
    @JsonPropertyDescription("The timeout duration in milliseconds used when attempting to reconnect.")
    @Min(1L)
    private Long reconnectIntervalMs = DEFAULT_RECONNECT_INTERVAL_MS;

    /**
     * Integer.MAX_VALUE, the 2147483647 in the schema default, so a tighter message size limit
     * applies only when one is configured.
     */
    @Optional
    @JsonProperty(defaultValue = "2147483647")
    @JsonPropertyDescription("Maximum message size to be used to create session factory. Defaults to Integer.MAX_VALUE.")
    @Min(1024L)
    private Integer maximumMessageSize = Integer.MAX_VALUE;

    @Optional
    @JsonProperty(defaultValue = "10000")
    @JsonPropertyDescription(
        "Maximum queue size to be used when creating Diffusion session. Defaults to 10000.")
    @Min(1L)
    private Integer maximumQueueSize = 10000;

    /**
     * 512 * 1024 = 524288 bytes, matching the schema default string; the output buffer below uses
     * the same value.
     */
    @Optional
    @JsonProperty(defaultValue = "524288")
    @JsonPropertyDescription(
        "Input buffer size (in bytes) to be used when creating Diffusion session. Defaults to 512KiB.")
    @Min(1024L)
    private Integer inputBufferSize = 512 * 1024;

    @Optional
    @JsonProperty(defaultValue = "524288")
    @JsonPropertyDescription(
        "Output buffer size (in bytes) to be used when creating Diffusion session. Defaults to 512KiB.")
    @Min(1024L)
    private Integer outputBufferSize = 512 * 1024;

    /**
     * Starts as an immutable empty map and is replaced only by setProperties with a fresh HashMap;
     * getProperties hands back whichever map is held, not a copy.
     */
    @Optional
    @JsonPropertyDescription("Map of user-defined properties to pass to create session.")
    private Map<String, String> properties = Collections.emptyMap();

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(final String principal) {
        this.principal = principal;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public Long getReconnectIntervalMs() {
        return reconnectIntervalMs;
    }

    public void setReconnectIntervalMs(final Long reconnectIntervalMs) {
        this.reconnectIntervalMs = reconnectIntervalMs;
    }

    public Integer getMaximumMessageSize() {
        return maximumMessageSize;
    }

    public void setMaximumMessageSize(final Integer maximumMessageSize) {
        this.maximumMessageSize = maximumMessageSize;
    }

    public Integer getMaximumQueueSize() {
        return maximumQueueSize;
    }

    public void setMaximumQueueSize(final Integer maximumQueueSize) {
        this.maximumQueueSize = maximumQueueSize;
    }

    public Integer getInputBufferSize() {
        return inputBufferSize;
    }

    public Integer getOutputBufferSize() {
        return outputBufferSize;
    }

    public void setInputBufferSize(final Integer inputBufferSize) {
        this.inputBufferSize = inputBufferSize;
    }

    public void setOutputBufferSize(final Integer outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Converts each value with String.valueOf, so 8080 becomes "8080", true becomes "true" and a
     * null value becomes "null"; a null map throws NullPointerException from forEach.
     */
    public void setProperties(Map<String, Object> properties) {
        Map<String, String> propertiesAsString = new HashMap<>();
        properties.forEach((k, v) -> propertiesAsString.put(k, String.valueOf(v)));
        this.properties = propertiesAsString;
    }
}
