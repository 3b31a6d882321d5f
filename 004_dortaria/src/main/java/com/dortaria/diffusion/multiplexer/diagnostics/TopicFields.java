package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields of a topic record in a multiplexer diagnostic report.
 */
public enum TopicFields {
    /** The topic id. */
    ID,

    /** The topic type. */
    TYPE,

    /** The topic path. */
    PATH,

    /** The total size of the topic's load messages. */
    SIZE
}
