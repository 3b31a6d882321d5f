package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import net.jcip.annotations.Immutable;

/**
 * Result of getting a {@link TopicView topic view} by name.
 *
 */
@Immutable
public final class GetTopicViewResult {

    /**
     * The result when no view has the name asked for.
     */
    public static final GetTopicViewResult NO_SUCH_VIEW = new GetTopicViewResult(null);

    private final TopicView view;

    /**
     * Constructor.
     *
     * @param view the view
     */
    public GetTopicViewResult(TopicView view) {
        this.view = view;
    }

    /**
     * @return the view, or null for {@link #NO_SUCH_VIEW}
     */
    public TopicView getView() {
        return view;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GetTopicViewResult that = (GetTopicViewResult) o;
        return view == null ? that.view == null : view.equals(that.view);
    }

    @Override
    public int hashCode() {
        return view == null ? 0 : view.hashCode();
    }

    @Override
    public String toString() {
        return "GetTopicViewResult[" + view + ']';
    }
}
