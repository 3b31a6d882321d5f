/*
 * Caches one TopicViewContextImpl per topic view and mapped specification, creating each lazily on
 * first request. getContext finds or creates the per-view cache, checks the view applies to the
 * topic's specification, maps that specification, and reuses the context held for an equal mapped
 * specification. Topics whose specifications map to equal results therefore share one context.
 * viewRemoved drops a view's whole cache, so later requests for that view build fresh contexts.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A repository of {@link TopicViewContext} instances from a given {@link TopicViewModel}
 * and {@link InternalTopicSpecification}.
 *
 */
@ThreadSafe
final class TopicViewContexts {
    private static final Logger LOG = I18nLogger.getLogger(TopicViewContexts.class);

    /**
     * Keyed by view model, under its own equals and hashCode; ConcurrentHashMap allows concurrent
     * getContext calls.
     */
    private final Map<TopicViewModel, ViewContexts> theContextsByView = new ConcurrentHashMap<>();
    private final JSONPatcher theJSONPatcher;

    TopicViewContexts(JSONPatcher jsonPatcher) {
        theJSONPatcher = jsonPatcher;
    }

    TopicViewContext getContext(
        TopicViewModel topicView,
        ReferenceSource topic,
        TopicViewTopicServices topicViewTopicServices,
        ReferenceSourceMappings referenceSourceMappings) {

        // computeIfAbsent creates at most one ViewContexts per view key even under concurrent
        // calls. The result is null when the view does not apply to the topic or the specification
        // mapping fails.
        return theContextsByView
            .computeIfAbsent(topicView, k -> new ViewContexts(topicView))
            .getContext(topic, topicViewTopicServices, theJSONPatcher, referenceSourceMappings);
    }

    void viewRemoved(TopicViewModel topicView) {
        theContextsByView.remove(topicView);
    }

    /**
     * The context repository for a {@link TopicViewModel}.
     */
    private static final class ViewContexts {
        private final TopicViewModel theTopicView;
        /**
         * Keyed by mapped specification, not by source topic, which is what lets many topics share
         * one context.
         */
        private final Map<InternalTopicSpecification<?>, TopicViewContext> theContexts = new ConcurrentHashMap<>();

        private ViewContexts(TopicViewModel topicView) {
            theTopicView = topicView;
        }

        private TopicViewContext getContext(
            ReferenceSource matchedSource,
            TopicViewTopicServices topicViewTopicServices,
            JSONPatcher jsonPatcher,
            ReferenceSourceMappings referenceSourceMappings) {

            final TopicSpecification specification = matchedSource.getTopicSpecification();
            // A view that does not apply to the topic yields null and creates no context, so
            // callers must handle null.
            if (!theTopicView.appliesTo(specification)) {
                return null;
            }

            final InternalTopicSpecification<?> mappedSpecification;
            try {
                mappedSpecification = theTopicView
                    .getTopicSpecificationMapping()
                    .mapSpecification(specification, topicViewTopicServices);
            }
            catch (IllegalArgumentException ex) {
                // The exception and its stack trace are logged only when debug is enabled, but the
                // message is always logged at error level.
                if (LOG.isDebugEnabled()) {
                    LOG.error("TOPIC_VIEW_INVALID_PROPERTY_MAPPINGS", theTopicView, matchedSource, ex);
                }
                else {
                    LOG.error("TOPIC_VIEW_INVALID_PROPERTY_MAPPINGS", theTopicView, matchedSource);
                }
                return null;
            }

            // The services, patcher and mappings passed on the first request for a mapped
            // specification are captured in the cached context; later calls passing other
            // instances still receive that cached context.
            return theContexts.computeIfAbsent(mappedSpecification, k -> new TopicViewContextImpl(
                theTopicView,
                k,
                topicViewTopicServices,
                jsonPatcher,
                referenceSourceMappings));
        }
    }
}
