package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;

/**
 * Pairs a Node instance with the Node's multiplicity.
 *
 */
final class MChildDetails {

  private final MNode theNode;
  private final MNode.Multiplicity theChildMultiplicity;

  /**
   * Constructor.
   *
   * @param nd Node instance
   * @param multiplicity of the Node compared with its siblings
   */
  MChildDetails(MNode nd, MNode.Multiplicity multiplicity) {
    // Stores the pair as given, with no null checks; the content builder reads both when
    // validating the next sibling.
    theNode = nd;
    theChildMultiplicity = multiplicity;
  }

  /**
   * @return the Node instance
   */
  MNode getNode() {
    return theNode;
  }

  /**
   * @return the multiplicity of the Node
   */
  MNode.Multiplicity getMultiplicity() {
    return theChildMultiplicity;
  }
}
