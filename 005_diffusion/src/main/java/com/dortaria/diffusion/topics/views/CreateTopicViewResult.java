package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Result of creating a {@link TopicView topic view}: the view, or the errors that stopped its
 * creation.
 *
 */
@Immutable
public final class CreateTopicViewResult {

    private final TopicView view;
    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param view the view created, or null if there are errors
     * @param errors the errors, empty if the view was created
     */
    public CreateTopicViewResult(TopicView view, List<ErrorReport> errors) {
        this.view = view;
        this.errors = Collections.unmodifiableList(errors);
    }

    /**
     * @return the view created, or null if there are errors
     */
    public TopicView getView() {
        return view;
    }

    /**
     * @return the errors, empty if the view was created
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    /**
     * @return whether the topic view was created, that is, no error was reported
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CreateTopicViewResult that = (CreateTopicViewResult) o;
        return (view == null ? that.view == null : view.equals(that.view)) && errors.equals(that.errors);
    }

    @Override
    public int hashCode() {
        return (view == null ? 0 : view.hashCode()) * 31 + errors.hashCode();
    }

    @Override
    public String toString() {
        return "CreateTopicViewResult[" + view + ", " + errors + ']';
    }
}
