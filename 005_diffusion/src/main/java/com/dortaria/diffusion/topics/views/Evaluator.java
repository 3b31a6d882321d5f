package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

/**
 * The evaluator for a view specification. The create method uses the list of directives in the view, processes them
 * and produces an appropriate evaluator. This evaluator can be applied to update and add events.
 */
public interface Evaluator {

  /**
   * The topic type is null when there is no 'as' clause. The value mapping pointer may also be
   * null.
   */
  static Evaluator create(List<PathMapping> pathMappings,
                          List<Transformation> transformations,
                          JSONPointer valueMappingPointer,
                          TopicType topicType) {

    return (new EvaluatorBuilder(pathMappings, transformations, valueMappingPointer, topicType)).build();
  }

  void evaluateAdds(TopicViewEvaluationContextAdd evaluationContext, TopicViewContext viewContext, IBytes newValue);

  void evaluateUpdate(
          TopicViewEvaluationContextUpdate evaluationContext, TopicViewContext viewContext, IBytes oldValue, IBytes newValue, IBytes delta);

  /**
   * The adds are returned as a callback rather than run here, so the caller decides when they
   * happen.
   */
  EvaluateAdds reevaluateUpdate(
          ReferenceSource referenceSource, TopicViewContext viewContext, IBytes oldValue, IBytes newValue,
          ReferenceTopicRemover topicRemover);

  boolean appliesTo(TopicSpecification topicSpec);

  boolean needsIndependentValue();

  String getPathPrefix();

  boolean usesCursors();

  boolean valueDependentPathMapping();

  IBytes mapTimeSeriesValue(IBytes value);

  boolean hasForeignPathMappings();

  void onTopicRemoved(ReferenceSource reference);

  /**
   * Runs the adds deferred by reevaluateUpdate.
   */
  @FunctionalInterface
  interface EvaluateAdds {
    void evaluate();
  }
}
