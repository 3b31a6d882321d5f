package com.dortaria.diffusion.adapters.jms.configuration.model;

/**
 * Type represents values to be used with {@code javax.jms.JMSProducer#setDeliveryMode(int)}
 *
 */
public enum JMSDeliveryMode {
    /**
     * These numbers match the javax.jms.DeliveryMode constants, 1 and 2.
     */
    NON_PERSISTENT(1),
    PERSISTENT(2); // JMS Default
    private final int value;

    JMSDeliveryMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
