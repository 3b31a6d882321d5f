package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;

/**
 * An interface that represents a unique reference topic that's derived
 * from an original topic and nothing else.
 */
public interface DerivedReferenceTopic extends ReferenceTopic {

  /**
   * Called to add a new value to a topic that's derived by transforming the
   * original value in some way. The original value is given and the new value
   * is calculated by using the supplied View Evaluation Context.
   *
   * @param evaluationContext The context used to calculate the new value
   * @param originalValue     The original value that we're transforming
   */
  void newValue(TopicViewEvaluationContextUpdate evaluationContext, IBytes originalValue);

  /**
   * Called to add a new delta to a topic that's derived by transforming the
   * original value in some way. The new delta is constructed by the evaluator
   * externally and is simply passed in as is.
   *
   * @param delta The delta to add
   */
  void newDelta(IBytes delta);

  /**
   * Returns the LoadMessageFactory for this topic. The interface places no other rule on it.
   */
  LoadMessageFactory getLoadMessagesFactory();
}
