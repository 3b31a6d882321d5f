package com.dortaria.diffusion.api.data.metadata;

import java.io.Serializable;

/**
 * Base interface for M-Record nodes.
 */
public interface MNode extends Serializable {
  /**
   * Returns the node's name.
   * @return The name of the node.
   */
  String getName();

  /**
   * Returns the node's full name, including all parent M-Record node
   * names to the root.
   * @return The full name of the node.
   */
  String getFullName();

  /**
   * Determines if a metadata node is a record.
   * <p>
   * @return <code>true</code> if the node is a record.
   */
  boolean isRecord();

  /**
   * Determines if a metadata node is a field.
   * <p>
   * @return <code>true</code> if the node is a field.
   */
  boolean isField();

  /**
   * Determines if a metadata node is a message.
   * <p>
   * @return <code>true</code> if the node is a message.
   */
  boolean isMessage();

  /**
   * Returns the multiplicity for this metadata node.
   *
   * @return The multiplicity.
   */
  Multiplicity getMultiplicity();

  /**
   * Returns the parent message for the record structure to which this
   * node belongs.
   * <p>
   * If this node is itself a top-level message, then a reference to itself
   * will be returned.
   * @return  The parent M-Message object.
   */
  MMessage getMessage();

  /**
   * Returns the parent M-Record node. The parent of a top-level message
   * node will be <code>null</code>.
   * @return The parent M-Record object, or <code>null</code> if this node
   *         is a top-level message.
   */
  MRecord getParent();
}
