/*
 * Message transformation choices for PublishingConfig, which defaults to BASIC.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

public enum MessageTransformationType {
    BASIC,
    JSON
}
