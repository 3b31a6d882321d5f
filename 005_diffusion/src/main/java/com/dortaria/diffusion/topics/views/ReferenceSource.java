package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

/**
 * Internal extension of {@link BasicTopic} interface that includes calls needed for source topic to evaluate topic
 * view expressions.
 */
public interface ReferenceSource extends BasicTopic {

    /**
     * Gets the retained binary value of the topic view source.
     *
     * @return the value
     */
    IBytes getRetainedBinaryValue();

    /**
     * Gets the binary value of the source to evaluate any topic view which selects this topic.
     *
     * @return to binary value data used topic view expression evaluation
     */
    IBytes getBinaryValueForTopicViewEvaluations();

    /**
     * Adds topic views.
     *
     * @param myViews the list of views to apply
     */
    void addTopicViews(List<TopicViewContext> myViews);

    /**
     * Replaces a topic view with a new definition.
     *
     * @param topicView  the view being updated
     * @param precedence  precedence of the view
     */
    void replaceTopicView(TopicViewContext topicView, TopicViewPrecedence precedence);

    /**
     * Evaluates the topic views for an update of the source.
     *
     * @param update  source topic and topic view to update
     * @param oldValue  previous value
     * @param newValue  current value
     * @param delta  current delta
     */
    void evaluateTopicViewsOnUpdate(TopicViewEvaluationContextUpdate update, IBytes oldValue, IBytes newValue,
        IBytes delta);

    /**
     * Topic flags that it has already been evaluated and the given delta is applied.
     *
     * @param name  the topic reference name
     * @param delta  the delta applied by the topic
     * @param remover  topic remover for remote topic views
     * @return list of topics that need evaluating
     */
    Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(String name, IBytes delta,
        ReferenceTopicRemover remover);

    /**
     * Flags a topic as already being evaluated after recreating it.
     *
     * @param topicName  created topic
     */
    void reevaluateTopicViewForAdds(String topicName);

    /**
     * To be called when a selected topic view is removed from the topic tree. Notifies the source topic view can no
     * longer update the given topic view.
     *
     * @param topicPath path of the topic being removed
     * @return the remaining topic views are empty.
     */
    boolean onTopicViewRemoved(String topicPath);

    /**
     * Every source supplies the factory for its evaluation contexts; there is no default.
     */
    TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory();

    /**
     * Patch and process transformations report requiresJSON, and scalar mappings require JSON or
     * time series JSON.
     */
    boolean isJSON();

    void dumpTopicValue(IBytes delta);

    /**
     * Callers rely on this and isTopicViewReady; every implementation must answer both.
     */
    boolean hasTopicViews();

    boolean isTopicViewReady();

}
