/*
 * Acknowledgement modes for JMS subscriptions, each carrying a fixed integer code that getValue
 * returns.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

public enum TransactedMode {
    AUTO_ACKNOWLEDGE(1),
    CLIENT_ACKNOWLEDGE(2),
    DUPS_OK_ACKNOWLEDGE(3);

    private int value;

    TransactedMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
