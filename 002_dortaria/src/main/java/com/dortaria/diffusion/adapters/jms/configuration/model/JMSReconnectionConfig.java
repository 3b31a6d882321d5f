/*
 * Holds the reconnection interval bounds, in seconds, which Jackson fills through the annotated
 * private fields; a bound keeps its initial value of 1 or 10 when the input omits it. There are no
 * setters, so after binding the values are only read. equals and hashCode compare both bounds, so
 * equal configurations count as one in hash-based collections.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import javax.validation.constraints.Min;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class JMSReconnectionConfig {

    @JsonProperty(value = "minFrequency", defaultValue = "1")
    @JsonPropertyDescription(
        "The interval between disconnection and the first reconnection " +
        "attempt (in seconds). The interval is doubled for each subsequent" +
        " reconnection attempt.")
    @Min(1)
    private Integer minFrequency = 1;

    @JsonProperty(value = "maxFrequency", defaultValue = "10")
    @JsonPropertyDescription("The maximum interval between reconnection" +
        " attempts.")
    @Min(1)
    private Integer maxFrequency = 10;

    public Integer getMinFrequency() {
        return minFrequency;
    }

    public Integer getMaxFrequency() {
        return maxFrequency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSReconnectionConfig)) {
            return false;
        }
        JMSReconnectionConfig that = (JMSReconnectionConfig) o;
        return Objects.equals(minFrequency, that.minFrequency) &&
            Objects.equals(maxFrequency, that.maxFrequency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minFrequency, maxFrequency);
    }
}
