package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;

import java.util.Collections;
import java.util.List;

/**
 * An MRecord which contains a single MField child.
 */
final class DefaultRecordMetadata extends AbstractNodeMetadata implements MRecord {

    /**
     * The name of a Record node.
     */
    static final String NAME = "Record";

    /**
     * The only allowed child of an MRecord is a MField.
     */
    private final MNode theChild;

    /**
     * Create a new record with an empty field as the child.
     *
     * @param parent Parent MContent.
     */
    DefaultRecordMetadata(MContent parent) {
        // The parent may be null, as for PagedRecordTopicDetails.Schema.DEFAULT_METADATA, where
        // the record is the root of its own tree.
        super(parent);
        this.theChild = new DefaultFieldMetadata(this);
    }

    @Override
    public List<MNode> childNodes() {
        return Collections.singletonList(theChild);
    }

    @Override
    public int childCount() {
        return 1;
    }

    @Override
    public MRecord getRecord(String name) {
        // A record here never holds nested records.
        return null;
    }

    @Override
    public MField getField(String name) {
        // Only the name "Field" resolves, and null or any other name returns null. The cast holds
        // because the constructor only ever stores a DefaultFieldMetadata.
        return "Field".equals(name) ? (MField) theChild : null;
    }

    @Override
    public MNode getChild(int index) throws IndexOutOfBoundsException {
        // Index 0 is the only valid index; any other value throws.
        if (index == 0) {
            return theChild;
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NodeType getNodeType() {
        return MNode.NodeType.RECORD;
    }

    @Override
    String getDisplayType() {
        return NAME;
    }

    @Override
    public Multiplicity getMultiplicity() {
        // This differs from the content root, which reports NONE.
        return MNode.Multiplicity.SINGLE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString()).append(" [");
        sb.append(theChild.toString()).append("]");
        return sb.toString();
    }
}
