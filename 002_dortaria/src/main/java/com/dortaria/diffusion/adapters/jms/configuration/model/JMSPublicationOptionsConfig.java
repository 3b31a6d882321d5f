package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import net.jcip.annotations.ThreadSafe;

/**
 * Options for the JMS message producer, used when sending messages.
 */
@ThreadSafe
public final class JMSPublicationOptionsConfig {

    /**
     * The defaultValue in the annotation only documents the default and assigns nothing. The field
     * initializer supplies 0 when the key is absent.
     */
    @JsonProperty(value = "ttl", defaultValue = "0")
    @JsonPropertyDescription(
            "Time to live for message in milliseconds. " +
            "Defaults to 0 (message never expires)."
    )
    @Min(0)
    private Integer ttl = 0;

    /**
     * The 0 to 9 range is enforced only where bean validation runs. The field initializer supplies
     * 4 when the key is absent.
     */
    @JsonProperty(value = "priority", defaultValue = "4")
    @JsonPropertyDescription(
            "JMS message priorities range from 0 to 9. " +
            "Higher numbers are higher priority." +
            " The default is 4."
    )
    @Min(0)
    @Max(9)
    private Integer priority = 4;

    /**
     * This default differs from the JMS default, which is PERSISTENT.
     */
    @JsonProperty(value = "deliveryMode", defaultValue = "NON_PERSISTENT")
    @JsonPropertyDescription("The message producer's delivery mode.")
    private JMSDeliveryMode deliveryMode = JMSDeliveryMode.NON_PERSISTENT;

    /**
     * @return See {@link #ttl}.
     */
    public Integer getTtl() {
        return ttl;
    }

    /**
     * @return See {@link #priority}.
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * @return See {@link #deliveryMode}.
     */
    public JMSDeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    /**
     * The Integer fields use Objects.equals, so two unset (null) values compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JMSPublicationOptionsConfig)) {
            return false;
        }
        JMSPublicationOptionsConfig that = (JMSPublicationOptionsConfig) o;
        return Objects.equals(ttl, that.ttl)
                && Objects.equals(priority, that.priority)
                && deliveryMode == that.deliveryMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ttl, priority, deliveryMode);
    }
}
