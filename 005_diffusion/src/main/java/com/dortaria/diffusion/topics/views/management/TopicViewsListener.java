package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Set;

/**
 * Interface to allow the content of a topic view store to be reflected in some other component.
 *
 * NB Listener implementations rely on TopicViewServicesImpl for synchronization; its methods that
 * call the listener are synchronized.
 *
 */
public interface TopicViewsListener {
    /**
     * Handle addition of new topic view.
     *
     * @param view added topic view
     */
    void onViewCreated(TopicViewModel view);

    /**
     * Handle replacement of a topic view.
     *
     * @param oldView replaced topic view
     * @param newView new topic view
     * @param subsequentViews names of all views following this one in order of precedence
     */
    void onViewReplaced(TopicViewModel oldView, TopicViewModel newView, Set<String> subsequentViews);

    /**
     * Handle removal of a topic view.
     *
     * @param view removed topic view
     * @param subsequentViews names of all views following this one in order of precedence
     */
    void onViewRemoved(TopicViewModel view, Set<String> subsequentViews);

    /**
     * Reevaluate a topic against topic views, starting with the given view.
     */
    boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue);

    /**
     * Reevaluate topics for additions against the given view.
     */
    boolean tryReevaluateTopicViewForAdds(String viewName);
}
