/*
 * Builds a view evaluator by linking chain nodes backwards from the terminator, so each event
 * flows in order through the path-mapping nodes, then the transformation nodes, then the as-value
 * node and the topic-type node, and finally the terminator. While building, it gathers flags from
 * each directive (JSON needs, independent values, value-dependent paths, inserts), collects the
 * foreign scalar mappings and takes a path prefix from a leading constant. These flags then set up
 * the EvaluatorImpl and its applies-to predicate. build changes the builder's state, so each
 * builder serves a single build call.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds the view evaluator.
 *
 */
@NotThreadSafe
final class EvaluatorBuilder {

  private final List<PathMapping> pathMappings;
  private final List<Transformation> transformations;
  private final JSONPointer valueMappingPointer;
  private final TopicType topicType;

  private boolean requiresJSON = false;
  private boolean requiresJSONOrTimeSeriesJSON = false;
  private boolean needsIndependentValue = false;
  private boolean valueDependentPathMapping = false;
  private String pathPrefix = "";

  private List<ScalarPathMapping> foreignPathMappings;

  private final ForeignPathMappings.Factory foreignPathMappingsFactory;
  /**
   * Starts at -1 and ends up as the count of foreign scalar mappings minus one, which is the index
   * of the last one in list order.
   */
  private int foreignPathMappingIndex = -1;

  private boolean hasInserts = false;

  /**
   * Constructor.
   *
   * @param pathMappings The list of path mappings to turn into an evaluator
   * @param transformations The list of transformations to build an evaluator for
   * @param valueMappingPointer A pointer to extract the value from the source value
   * @param topicType The topic type, specified if an 'as' clause is used
   */
  EvaluatorBuilder(
          List<PathMapping> pathMappings,
          List<Transformation> transformations,
          JSONPointer valueMappingPointer,
          TopicType topicType) {

    // Uses ForeignPathMappingsImpl as the default factory for the collected foreign mappings.
    this(pathMappings, transformations, valueMappingPointer, topicType, mappings -> new ForeignPathMappingsImpl(mappings));
  }

  /**
   * Constructor.
   *
   * @param pathMappings                The list of path mappings to turn into an evaluator
   * @param transformations             The list of transformations to build an evaluator for
   * @param valueMappingPointer         A pointer to extract the value from the source value
   * @param topicType                   The topic type, specified if an 'as' clause is used
   * @param foreignPathMappingsFactory  The factory for creating foreign topic mappings
   */
  EvaluatorBuilder(
          List<PathMapping> pathMappings,
          List<Transformation> transformations,
          JSONPointer valueMappingPointer,
          TopicType topicType,
          ForeignPathMappings.Factory foreignPathMappingsFactory) {

    this.pathMappings = pathMappings;
    this.transformations = transformations;
    this.valueMappingPointer = valueMappingPointer;
    this.topicType = topicType;
    this.foreignPathMappingsFactory = foreignPathMappingsFactory;

    for (PathMapping mapping : pathMappings) {
      if (mapping instanceof ScalarPathMapping) {
        if (((ScalarPathMapping) mapping).getPathIndex() > -1) {
          foreignPathMappingIndex++;
        }
      }
    }
  }

  /**
   * Construct the view evaluator.
   *
   * @return The view evaluator.
   */
  Evaluator build() {

    ChainNode nextNode = ChainNode.TERMINATOR;

    // Nodes are prepended, so the topic-type node added first sits right before the terminator and
    // runs last.
    if (topicType != null) {
      nextNode = new TopicTypeProcessor(nextNode, topicType);
      needsIndependentValue = true;
    }

    if (valueMappingPointer != null) {
      nextNode = new AsValueProcessor(nextNode, valueMappingPointer);
      needsIndependentValue = true;
      requiresJSONOrTimeSeriesJSON = true;
    }

    // Iterating in reverse while prepending means the transformations run in their list order.
    for (int index = transformations.size() - 1; index > -1; --index) {
      final Transformation transformation = transformations.get(index);
      extractRequirements(transformation);
      if (transformation instanceof InsertTransformation) {
        hasInserts = true;
      }
      nextNode = createChainNode(transformation, nextNode);
    }

    for (int index = pathMappings.size() - 1; index > -1; --index) {
      final PathMapping pathMapping = pathMappings.get(index);
      // Only a constant at position 0 becomes the prefix; if the first mapping is anything else,
      // the prefix stays empty.
      if (index == 0 && pathMapping instanceof ConstantPathMapping) {

        pathPrefix = ((ConstantPathMapping) pathMapping).getConstant();
      }
      extractRequirements(pathMapping);
      nextNode = createChainNode(pathMapping, nextNode);
    }

    // Checks that at least one node was linked in front of the terminator.
    assert nextNode != ChainNode.TERMINATOR;
    return createEvaluator(nextNode);
  }

  Evaluator createEvaluator(ChainNode nextNode) {
    return new EvaluatorImpl(
                nextNode,
                createAppliesToPredicate(requiresJSON, requiresJSONOrTimeSeriesJSON, topicType),
                needsIndependentValue,
                pathPrefix,
                valueMappingPointer,
                requiresJSON
                        || requiresJSONOrTimeSeriesJSON
                        || topicType != null && topicType != TopicType.TIME_SERIES,
                valueDependentPathMapping,
                foreignPathMappings == null
                        ? null
                        : foreignPathMappingsFactory.create(foreignPathMappings),
                hasInserts);
  }

  private void extractRequirements(Directive directive) {
    // requiresJSON is the stronger flag: setting it clears requiresJSONOrTimeSeriesJSON, and the
    // weaker flag is set only while requiresJSON is false, so the two are never both true. This
    // also overrides the weaker flag set earlier for a value mapping pointer.
    needsIndependentValue |= directive.needsIndependentValue();
    if (directive.requiresJSON()) {
      requiresJSON = true;
      requiresJSONOrTimeSeriesJSON = false;
    } else if (directive.requiresJSONOrTimeSeriesJSON() && !requiresJSON) {
      requiresJSONOrTimeSeriesJSON = true;
    }
    if (directive instanceof PathMapping) {
      valueDependentPathMapping |= ((PathMapping) directive).isValueDependent();
    }
  }

  private AbstractChainNode createChainNode(PathMapping pathMapping, ChainNode nextNode) {
    if (pathMapping instanceof ConstantPathMapping) {
      return new ConstantProcessor(nextNode, (ConstantPathMapping) pathMapping);
    } else if (pathMapping instanceof ExpandPathMapping) {
      return new ExpandProcessor(nextNode, (ExpandPathMapping) pathMapping);
    } else if (pathMapping instanceof ScalarPathMapping) {
      ScalarPathMapping scalarPathMapping = (ScalarPathMapping) pathMapping;
      // A negative path index marks a local scalar mapping, and any other index makes a foreign
      // one.
      if (scalarPathMapping.getPathIndex() < 0) {
        return new ScalarProcessor(nextNode, scalarPathMapping);
      } else {
        return new ForeignScalarProcessor(nextNode, addToForeignPathMappings(scalarPathMapping));
      }
    } else if (pathMapping instanceof SourcePathMapping) {
      return new SourcePathProcessor(nextNode, (SourcePathMapping) pathMapping);
    }
    throw new IllegalStateException("Unknown Path Mapping");
  }

  private int addToForeignPathMappings(ScalarPathMapping pathMapping) {
    if (foreignPathMappings == null) {
      foreignPathMappings = new ArrayList<>();
    }
    // Path mappings arrive in reverse, so inserting at the front restores list order while the
    // index counts down. With foreign mappings A, B and C the index starts at 2: C gets 2, B gets
    // 1 and A gets 0, which matches each one's final list position.
    foreignPathMappings.add(0, pathMapping);
    int actualIndex = foreignPathMappingIndex;
    foreignPathMappingIndex--;
    return actualIndex;
  }

  private static AbstractChainNode createChainNode(Transformation transformation, ChainNode nextNode) {
    if (transformation instanceof InsertTransformation) {
      return new InsertProcessor(nextNode, (InsertTransformation) transformation);
    } else if (transformation instanceof PatchTransformation) {
      return new PatchProcessor(nextNode, (PatchTransformation) transformation);
    } else if (transformation instanceof ProcessTransformation) {
      return new ProcessProcessor(nextNode, (ProcessTransformation) transformation);
    }
    throw new IllegalStateException("Unknown transformation");
  }

  private static Predicate<TopicSpecification> createAppliesToPredicate(
          boolean requiresJSON,
          boolean requiresJSONOrTimeSeriesJSON,
          TopicType targetType) {
    Predicate<TopicSpecification> appliesTo;
    // The checks run from the broadest requirement down. The combined JSON flag also accepts time
    // series topics whose event value type is "json", and plain requiresJSON accepts only JSON
    // topics.
    if (requiresJSONOrTimeSeriesJSON) {
      appliesTo =
              specification -> {
                TopicType topicType = specification.getType();
                return topicType == TopicType.JSON
                        || topicType == TopicType.TIME_SERIES && "json".equals(
                                specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"));
              };
    } else if (requiresJSON) {
      appliesTo = specification -> specification.getType() == TopicType.JSON;
    } else if (targetType != null) {
      appliesTo =
              specification -> {
                TopicType topicType = specification.getType();
                // A binary source suits only a BINARY or TIME_SERIES target. A BINARY target
                // otherwise needs a binary-event time series, so a JSON source is rejected.
                // RECORD_V2 topics and record_v2-event time series are always refused.
                // Binary-event time series suit only a TIME_SERIES target, so with a JSON target
                // that case gives false. Everything else is accepted.
                if (topicType == TopicType.BINARY) {
                  return targetType == TopicType.BINARY || targetType == TopicType.TIME_SERIES;
                } else if (targetType == TopicType.BINARY) {
                  return "binary".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"));
                } else if (topicType == TopicType.RECORD_V2) {
                  return false;
                } else if (topicType == TopicType.TIME_SERIES) {
                  String eventType = specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");
                  if ("record_v2".equals(eventType)) {
                    return false;
                  } else if ("binary".equals(eventType)) {
                    return targetType == TopicType.TIME_SERIES;
                  }
                }
                return true;
              };
    } else {
      // With no requirements and no target type, every topic specification is accepted.
      appliesTo = spec -> true;
    }
    return appliesTo;
  }


}
