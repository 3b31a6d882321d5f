/*
 * Topic states, each carrying a one-letter code that getCode returns.
 */
package com.dortaria.diffusion.api.topic;

public enum TopicStatus {

    ACTIVE("A"),
    REMOVED("R");

    private String theCode;

    private TopicStatus(String code) {
        theCode = code;
    }

    public String getCode() {
        return theCode;
    }
}
