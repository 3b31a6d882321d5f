/*
 * Represents the root node of a record metadata tree, made either from its Builder or from a
 * parsed JAXBMessage whose data type must be RECORD. The Builder decides which children may be
 * added: only records, with positional rules on variable multiplicity checked against the record
 * being added and against its previous sibling. Converting back gives a JAXBMessage filled by the
 * group superclass and then tagged as RECORD.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBTopicDataType;

/**
 * Content Node. This will be the top-level Node for a hierarchy of Content, Record and Field
 * Nodes.
 *
 */
final class MContentImpl extends MGroupImpl implements MContent {

  MContentImpl(Builder builder) {
    super(builder);
  }

  MContentImpl(JAXBMessage message) {
    // The content node is the top of the tree, so it has no parent; the data-type check can only
    // run after the superclass constructor, which must come first, has processed the message.
    super(message, null);
    if (message.getTopicDataType() != JAXBTopicDataType.RECORD) {
      throw new IllegalArgumentException("Invalid JAXB Data Type " + message.getTopicDataType());
    }
  }

  @Override
  public NodeType getNodeType() {
    return NodeType.CONTENT;
  }

  @Override
  String getDisplayType() {
    return "Content";
  }

  void fillJaxbObject(JAXBMessage jaxbMessage) {
    super.fillJaxbObject(jaxbMessage);
    // The data type is written after the superclass fill, so RECORD is the last value set on the
    // message.
    jaxbMessage.setTopicDataType(JAXBTopicDataType.RECORD);
  }

  @Override
  JAXBNode toJaxbObject() {
    final JAXBMessage result = new JAXBMessage();
    fillJaxbObject(result);
    return result;
  }

  /**
   * Builder for the Content Node.
   *
   */
  static final class Builder extends AbstractGroupBuilder<MContent, MContent.Builder> implements
      MContent.Builder {

    Builder(String name) throws IllegalArgumentException {
      super(name);
    }

    @Override
    MContent.Builder thisBuilder() {
      return this;
    }

    @Override
    void validateAddNode(MNode nd, MNode.Multiplicity multiplicity, MChildDetails previousSibling)
        throws MetadataViolationException {
      // Only records get past these two checks; a content or field child raises
      // MetadataViolationException before the cast below.
      if (nd.getNodeType() == NodeType.CONTENT) {
        throw new MetadataViolationException("Nested content not permitted");
      } else if (nd.getNodeType() == NodeType.FIELD) {
        throw new MetadataViolationException("Fields may not be added directly to Content");
      } else {
        final MRecord record = (MRecord) nd;

        // Example: a record whose fields end with a variable-multiplicity field may be added with
        // fixed multiplicity, but adding it with variable multiplicity is rejected; a record with
        // no fields passes.
        if (multiplicity.isVariable()) {
          // limitation : no bounded Records with multiples that end with variable Field
          int childCount = record.childCount();
          if (childCount > 0 && record.getChild(childCount - 1).getMultiplicity().isVariable()) {
            throw new MetadataViolationException(
                "A Record may not be added with variable multiplicity when its last"
                    + " Field also has variable multiplicity");
          }
        }
        // previousSibling is null for the first child, so only the checks on the record itself
        // apply.
        if (previousSibling != null) {
          // limitation : no unbounded Record after unbounded Record
          if (previousSibling.getMultiplicity().isVariable()) {
            throw new MetadataViolationException(
                "A Record may not be added after a variable multiplicity Record");
          }
          // limitation : no multiples Record after Record with variable multiplicity
          // the final Field
          final MRecord previousRecord = (MRecord) previousSibling.getNode();
          int childCount = previousRecord.childCount();
          // The previous record's last child is found through childNodes() and cast to MNode; if
          // the previous record has no children the check is skipped and the new record is
          // accepted.
          if (childCount > 0
              && ((MNode) previousRecord.childNodes().get(childCount - 1)).getMultiplicity()
                  .isVariable()) {
            throw new MetadataViolationException(
                "A Record may not be added after a Record which has a"
                    +
                    " variable multiplicity final Field");
          }
        }
      }
    }

    @Override
    public MContent build() {
      return new MContentImpl(this);
    }
  }
}
