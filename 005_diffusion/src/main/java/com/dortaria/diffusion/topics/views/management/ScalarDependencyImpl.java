/*
 * Holds the dependent topic, view context and pointer shared by value and path dependencies, and
 * defines equality over them so a set of dependencies holds at most one entry per dependent, view
 * and pointer.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

import java.util.Objects;

/**
 * The base implementation of {@link ScalarDependency}.
 */
abstract class ScalarDependencyImpl implements ScalarDependency {
    private final ReferenceSource theDependentTopic;
    private final TopicViewContext theViewContext;
    private final JSONPointer thePointer;

    ScalarDependencyImpl(
        ReferenceSource dependentTopic,
        TopicViewContext viewContext,
        JSONPointer pointer) {
        theDependentTopic = dependentTopic;
        theViewContext = viewContext;
        thePointer = pointer;
    }

    @Override
    public final ReferenceSource getDependentTopic() {
        return theDependentTopic;
    }

    @Override
    public final TopicViewContext getViewContext() {
        return theViewContext;
    }

    @Override
    public JSONPointer getPointer() {
        return thePointer;
    }

    /**
     * Uses the same three fields as equals.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(theDependentTopic, theViewContext, thePointer);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly: a path and a value dependency with the same fields are never
        // equal, while value dependencies differing only in previous value or scalar are equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ScalarDependencyImpl other = (ScalarDependencyImpl) obj;
        // Topic and view context compare by identity and the pointer by content, so two distinct
        // pointer objects to the same location still match.
        return theDependentTopic == other.theDependentTopic &&
            theViewContext == other.theViewContext &&
            thePointer.equals(other.thePointer);
    }

    @Override
    public String toString() {
        return
            "Dependent=" + theDependentTopic.getPath() +
            ", View=" + theViewContext +
            ", Pointer=" + thePointer;
    }
}
