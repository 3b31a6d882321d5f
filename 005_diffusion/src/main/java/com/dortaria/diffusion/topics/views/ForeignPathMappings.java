package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

/**
 * The scalar path mappings of a topic view that read values of topics other than the source
 * topic: the topics whose paths are a part of the source path.
 */
interface ForeignPathMappings {

  /**
   * Creates the foreign path mappings of a topic view.
   */
  @FunctionalInterface
  interface Factory {

    /**
     * @param pathMappings the scalar path mappings that read foreign topics
     * @return the foreign path mappings
     */
    ForeignPathMappings create(List<ScalarPathMapping> pathMappings);
  }

  /**
   * Reads the scalar values of the mappings for a source topic.
   *
   * @param evaluationContext the evaluation context, which gives the source topic
   * @param viewContext the view context, which reads the foreign topics
   * @param newValue the new value of the source topic
   * @param recordDependencies whether to record that the source topic depends on the foreign
   *        topics read
   * @return the values, one for each mapping, or null if the source path has too few parts
   */
  CborScalar[] extractForeignScalarValues(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      IBytes newValue,
      boolean recordDependencies);
}
