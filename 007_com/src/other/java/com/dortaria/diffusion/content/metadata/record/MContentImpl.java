/*
 * Represents the root node of record metadata: a group whose direct children must be records, with
 * rules on where variable multiplicity may appear. It is built from its Builder, whose
 * validateAddNode checks each record as it is added, or from a JAXB message that must declare the
 * RECORD topic data type. Serialising fills a new JAXBMessage through the group logic and then
 * stamps RECORD on it.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBTopicDataType;

final class MContentImpl extends MGroupImpl implements MContent {
    MContentImpl(Builder builder) {
        super(builder);
    }

    MContentImpl(JAXBMessage jaxbMessage) {
        // The parent is null because content is the root. The group constructor runs first, so all
        // children are built from JAXB before a wrong topic data type is rejected.
        super(jaxbMessage, null);
        if (jaxbMessage.getTopicDataType() != JAXBTopicDataType.RECORD) {
            throw new IllegalArgumentException("Invalid JAXB Data Type " + jaxbMessage.getTopicDataType());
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

    void fillJaxbObject(JAXBMessage jaxbRecord) {
        super.fillJaxbObject(jaxbRecord);
        // Stamping RECORD keeps the output acceptable to the JAXB constructor above, which rejects
        // any other type.
        jaxbRecord.setTopicDataType(JAXBTopicDataType.RECORD);
    }

    @Override
    JAXBNode toJaxbObject() {
        final JAXBMessage toReturn = new JAXBMessage();
        fillJaxbObject(toReturn);
        return toReturn;
    }

    static final class Builder extends MGroupImpl.AbstractGroupBuilder<MContent, MContent.Builder> implements MContent.Builder {
        Builder(String name) {
            super(name);
        }

        @Override
        void validateAddNode(MNode node, Multiplicity multiplicity, MChildDetails previousChild)
            throws MetadataViolationException {
            // cannot add content as a child of anything
            if (node.getNodeType() == NodeType.CONTENT) {
                throw new MetadataViolationException("Nested content not permitted");
            }
            else if (node.getNodeType() == NodeType.FIELD) {
                throw new MetadataViolationException("Fields may not be added directly to Content");
            }
            // Any node that is neither content nor a field is cast to MRecord here.
            MRecord record = (MRecord) node;
            // A variable-multiplicity record is rejected when its last field also varies. A
            // variable record that ends in a fixed field, or that has no children, is accepted.
            if (multiplicity.isVariable()) {
                // We can only add a record with variable multiplicity if its last field is not variable multiplicity
                int childCount = record.childCount();
                if (childCount > 0) {
                    if (record.getChild(childCount - 1).getMultiplicity().isVariable()) {
                        throw new MetadataViolationException("A Record may not be added with variable multiplicity when its last Field also has variable multiplicity");
                    }
                }
            }
            // We can only add a record after another record if non-variable multiplicity
            if (previousChild != null) {
                // record added after a variable multiplicity record - this is not allowed
                if (previousChild.getMultiplicity().isVariable()) {
                    throw new MetadataViolationException("A Record may not be added after a variable multiplicity Record");
                }
                // If the previous record has a final field with variable multiplicity, it is not allowed
                MRecord prevRecord = (MRecord) previousChild.getNode();
                int childCount = prevRecord.childCount();
                // An empty previous record has no final field, so it places no limit on the new
                // record.
                if (childCount > 0) {
                    MNode finalField = prevRecord.childNodes().get(childCount - 1);
                    if (finalField.getMultiplicity().isVariable()) {
                        throw new MetadataViolationException("A Record may not be added after a Record which has a variable multiplicity final Field");
                    }
                }
            }
        }

        @Override
        public MContent build() {
            return new MContentImpl(this);
        }

        @Override
        MContent.Builder thisBuilder() {
            return this;
        }
    }
}
