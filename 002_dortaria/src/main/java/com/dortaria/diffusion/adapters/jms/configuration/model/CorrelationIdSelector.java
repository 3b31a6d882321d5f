package com.dortaria.diffusion.adapters.jms.configuration.model;

/**
 * Selects which value of a Diffusion client session is used to set JMSCorrelationId in a JMS message.
 */
public enum CorrelationIdSelector {
    /**
     * Corresponding Diffusion client's session Principal will be used to set JMSCorrelationId in JMS message.
     */
    PRINCIPAL,
    /**
     * Corresponding Diffusion client's session Id will be used to set JMSCorrelationId in JMS message.
     */
    SESSIONID
}
