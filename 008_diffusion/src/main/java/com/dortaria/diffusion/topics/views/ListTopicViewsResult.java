/*
 * Immutable holder for a list of topic views, whose equality and hash code are taken from the list
 * itself.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Result of listing {@link TopicView topic views}.
 *
 */
@Immutable
public final class ListTopicViewsResult {

    private final List<TopicView> result;

    /**
     * Constructor.
     *
     * @param result the list of topic views
     */
    public ListTopicViewsResult(List<TopicView> result) {
        // The list is wrapped, not copied. A null argument throws NullPointerException, and later
        // changes to the caller's list show through this view.
        this.result = Collections.unmodifiableList(result);
    }

    /**
     * @return the topic views
     */
    public List<TopicView> getViews() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ListTopicViewsResult that = (ListTopicViewsResult) o;
        // List equality compares elements in order, so the same views in a different order make
        // unequal results.
        return result.equals(that.result);
    }

    @Override
    public int hashCode() {
        return result.hashCode();
    }

    @Override
    public String toString() {
        return "ListTopicViewsResult[" + result + ']';
    }
}
