package com.dortaria.diffusion.api.message;

/**
 * The type of source a message is from.
 * 
 */
public enum MessageSourceType
{
    /** A topic client */
    TOPIC_CLIENT,
    /** A server */
    @Deprecated
    SERVER;
}
