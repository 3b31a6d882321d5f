/*
 * Adds one fixed path fragment, taken from a constant path mapping, and forwards each add, update
 * or remove through the evaluation context to the next node. The fragment is pushed before
 * forwarding and popped after it, so the shared path stack is back in its earlier state when
 * control returns to the nodes before this one.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A ChainNode that handles constants in the path template.
 *
 */
@Immutable
final class ConstantProcessor extends AbstractChainNode {

  private final String theFragment;

  /**
   * Constructor.
   *
   * @param next        the next node in the chain
   * @param pathMapping the path mapping
   */
  ConstantProcessor(
          ChainNode next,
          ConstantPathMapping pathMapping) {

    super(next);
    // The constant is read once here, and the processor keeps no other state of its own.
    this.theFragment = pathMapping.getConstant();
  }

  @Override
  public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack fragments, IBytes value) {
    fragments.push(theFragment);
    evaluationContext.add(next(), viewContext, fragments, value);
    fragments.pop();
  }

  @Override
  public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack fragments,
                     IBytes oldValue, IBytes newValue, IBytes delta) {
    fragments.push(theFragment);
    evaluationContext.update(next(), viewContext, fragments, oldValue, newValue, delta);
    fragments.pop();
  }

  @Override
  public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack fragments, IBytes oldValue) {
    fragments.push(theFragment);
    evaluationContext.remove(next(), viewContext, fragments, oldValue);
    fragments.pop();
  }

  String getFragment() {
    return theFragment;
  }

  @Override
  int nodeHashCode() {
    // These node-level checks use only the fragment text; the next node plays no part here.
    return theFragment.hashCode();
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof ConstantProcessor)) {
      return false;
    }
    ConstantProcessor other = (ConstantProcessor) obj;
    return theFragment.equals(other.theFragment);
  }
}
