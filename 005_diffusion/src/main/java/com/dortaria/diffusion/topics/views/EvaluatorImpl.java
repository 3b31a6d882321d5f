package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * The evaluator of a view: runs the values of a source topic through the
 * chain of nodes that {@link EvaluatorBuilder} built from the view's
 * directives, which ends in the adds, updates and removals of the reference
 * topics.
 */
@Immutable
final class EvaluatorImpl implements Evaluator {

  private final ChainNode theChain;
  private final Predicate<TopicSpecification> theAppliesTo;
  private final boolean needsIndependentValue;
  private final String thePathPrefix;
  /**
   * Null when the view has no value mapping.
   */
  private final TimeSeriesValueMapping theTimeSeriesValueMapping;
  private final boolean usesCursors;
  private final boolean valueDependentPathMapping;
  /**
   * Null when the path template reads no scalar from another topic.
   */
  private final ForeignPathMappings theForeignPathMappings;
  private final boolean hasInserts;

  /**
   * Constructor.
   *
   * @param chain the first node of the chain
   * @param appliesTo tells the source topics the view applies to
   * @param needsIndependentValue whether the view needs a value independent of the source's
   * @param pathPrefix the constant start of the paths of the reference topics
   * @param valueMappingPointer the pointer of the value mapping; may be null
   * @param usesCursors whether the chain reads JSON values with cursors
   * @param valueDependentPathMapping whether the paths depend on the values
   * @param foreignPathMappings the mappings of scalars read from other topics; may be null
   * @param hasInserts whether the chain inserts values of other topics
   */
  EvaluatorImpl(
          ChainNode chain,
          Predicate<TopicSpecification> appliesTo,
          boolean needsIndependentValue,
          String pathPrefix,
          JSONPointer valueMappingPointer,
          boolean usesCursors,
          boolean valueDependentPathMapping,
          ForeignPathMappings foreignPathMappings,
          boolean hasInserts) {

    theChain = chain;
    theAppliesTo = appliesTo;
    this.needsIndependentValue = needsIndependentValue;
    thePathPrefix = pathPrefix;
    theTimeSeriesValueMapping =
            valueMappingPointer == null ? null : new TimeSeriesValueMapping(valueMappingPointer);
    this.usesCursors = usesCursors;
    this.valueDependentPathMapping = valueDependentPathMapping;
    theForeignPathMappings = foreignPathMappings;
    this.hasInserts = hasInserts;
  }

  @Override
  public void evaluateAdds(TopicViewEvaluationContextAdd evaluationContext, TopicViewContext viewContext, IBytes newValue) {
    // A source without a value gives no reference topic.
    if (newValue == null) {
      return;
    }
    if (theForeignPathMappings != null) {
      final CborScalar[] scalars = readForeignScalars(evaluationContext, viewContext, newValue);
      viewContext.storeForeignScalars(evaluationContext.getSource(), scalars);
      if (scalars == null) {
        return;
      }
      evaluationContext.setForeignScalars(scalars);
    }
    theChain.add(evaluationContext, viewContext, new PathStack(), newValue);
  }

  @Override
  public void evaluateUpdate(
          TopicViewEvaluationContextUpdate evaluationContext,
          TopicViewContext viewContext,
          IBytes oldValue,
          IBytes newValue,
          IBytes delta) {

    if (theForeignPathMappings != null) {
      final ReferenceSource source = evaluationContext.getSource();
      final CborScalar[] scalars =
              newValue == null ? null : readForeignScalars(evaluationContext, viewContext, newValue);
      if (!Arrays.equals(scalars, viewContext.getForeignScalars(source))) {
        // The paths of the reference topics have changed: the source is evaluated again, which
        // removes those of the old value and adds those of the new.
        evaluationContext.requestReevaluation(viewContext);
        return;
      }
      if (scalars == null) {
        return;
      }
      evaluationContext.setForeignScalars(scalars);
    }

    if (oldValue == null) {
      if (newValue != null) {
        theChain.add(evaluationContext, viewContext, new PathStack(), newValue);
      }
    }
    else if (newValue == null) {
      theChain.remove(evaluationContext, viewContext, new PathStack(), oldValue);
    }
    else {
      theChain.update(evaluationContext, viewContext, new PathStack(), oldValue, newValue, delta);
    }
  }

  @Override
  public EvaluateAdds reevaluateUpdate(
          ReferenceSource referenceSource,
          TopicViewContext viewContext,
          IBytes oldValue,
          IBytes newValue,
          ReferenceTopicRemover topicRemover) {

    final TopicViewEvaluationContextFactory factory = referenceSource.getTopicViewEvaluationContextFactory();
    final boolean cursors = usesCursors && referenceSource.isJSON();

    if (theForeignPathMappings != null || valueDependentPathMapping && !viewContext.preservesTopics()) {
      // The paths of the old value used the stored foreign scalars, which may have changed since, and
      // the source may hold topics at paths of values it had after the old one: those it holds go.
      viewContext.removalsForForeignScalars(referenceSource, topicRemover);
    }
    else if (oldValue != null) {
      theChain.remove(
              factory.createForReevaluateRemovals(referenceSource, oldValue, newValue, cursors, topicRemover),
              viewContext,
              new PathStack(),
              oldValue);
    }

    // Under the source's lock, as its updates and its removal are evaluated: a source removed since
    // gives no topics, which its removal would miss, and the value is the one its updates follow
    return () -> {
      synchronized (referenceSource.lock()) {
        if (referenceSource.hasTopicViews()) {
          final IBytes value = referenceSource.getBinaryValueForTopicViewEvaluations();
          evaluateAdds(factory.createForAdd(referenceSource, value, cursors), viewContext, value);
        }
      }
    };
  }

  @Override
  public boolean appliesTo(TopicSpecification topicSpec) {
    return theAppliesTo.test(topicSpec);
  }

  @Override
  public boolean needsIndependentValue() {
    return needsIndependentValue;
  }

  @Override
  public String getPathPrefix() {
    return thePathPrefix;
  }

  @Override
  public boolean usesCursors() {
    return usesCursors;
  }

  @Override
  public boolean valueDependentPathMapping() {
    return valueDependentPathMapping;
  }

  @Override
  public IBytes mapTimeSeriesValue(IBytes value) {
    if (value == null || theTimeSeriesValueMapping == null) {
      return value;
    }
    return theTimeSeriesValueMapping.newValue(value);
  }

  @Override
  public boolean hasForeignPathMappings() {
    return theForeignPathMappings != null;
  }

  @Override
  public void onTopicRemoved(ReferenceSource reference) {
    // The values inserted from a removed topic must not be used again.
    if (hasInserts) {
      for (ChainNode node = theChain; node != null; node = node.next()) {
        if (node instanceof InsertProcessor) {
          ((InsertProcessor) node).onTopicRemoved(reference.getTopicId());
        }
      }
    }
  }

  /**
   * @return the foreign scalars, or null if one of them cannot be read
   */
  private CborScalar[] readForeignScalars(
          TopicViewEvaluationContext evaluationContext,
          TopicViewContext viewContext,
          IBytes newValue) {
    final CborScalar[] scalars =
            theForeignPathMappings.extractForeignScalarValues(evaluationContext, viewContext, newValue, true);
    if (scalars != null) {
      for (CborScalar scalar : scalars) {
        if (scalar == null) {
          return null;
        }
      }
    }
    return scalars;
  }

  @Override
  public int hashCode() {
    return theChain.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof EvaluatorImpl)) {
      return false;
    }
    final EvaluatorImpl other = (EvaluatorImpl) obj;
    return theChain.equals(other.theChain)
            && thePathPrefix.equals(other.thePathPrefix)
            && Objects.equals(theForeignPathMappings, other.theForeignPathMappings);
  }
}
