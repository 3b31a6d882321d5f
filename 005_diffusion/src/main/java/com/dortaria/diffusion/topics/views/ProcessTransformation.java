/*
 * Wraps the TopicViewProcess of a specification's process transformation; ProcessProcessor takes
 * the process from here, and equality and hashing delegate to the process.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.topics.views.process.TopicViewProcess;

/**
 * Represents a process transformation in a topic view specification.
 */
public final class ProcessTransformation extends Transformation {

    private final TopicViewProcess theProcess;

    /**
     * Constructor.
     *
     * @param process  definition of the process in use
     */
    public ProcessTransformation(TopicViewProcess process) {
        theProcess = process;
    }

    /**
     * Both flags are fixed at true for any process transformation.
     */
    @Override
    boolean needsIndependentValue() {
        return true;
    }

    @Override
    boolean requiresJSON() {
        return true;
    }

    TopicViewProcess getProcess() {
        return theProcess;
    }

    @Override
    public int hashCode() {
        // Delegates to the process so that equal processes give equal transformations, matching
        // equals.
        return theProcess.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProcessTransformation)) {
            return false;
        }
        ProcessTransformation other = (ProcessTransformation) obj;
        return theProcess.equals(other.theProcess);
    }

}
