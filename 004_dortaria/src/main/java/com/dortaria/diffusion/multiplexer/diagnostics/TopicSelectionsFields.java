package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields of a topic selection record in a multiplexer diagnostic report.
 */
public enum TopicSelectionsFields {
    /** The id of the session that made the selection. */
    SESSION_ID,

    /** The scope of the selection. */
    SCOPE,

    /** The topic selector expression. */
    SELECTOR
}
