/*
 * Fixed default metadata tree rooted at a content node. The node's only child is a record, which
 * is built with this node as its parent and in turn holds a single field. Lookup by name or by
 * index resolves only that one record, and every other query returns null or throws.
 */
package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;

import java.util.Collections;
import java.util.List;

/**
 * The Metadata for an MContent.
 */
final class DefaultContentMetadata extends AbstractNodeMetadata implements MContent {

    /**
     * The name of the root content node.
     */
    static final String NAME = "Content";

    /**
     * The only allowed child node for an MContent is the MRecord.
     */
    private final MNode theChild;

    /**
     * Create a default content with an empty record.
     */
    DefaultContentMetadata() {
        super(null);
        // The record gets this node as its parent, so the tree links back up from child to root.
        this.theChild = new DefaultRecordMetadata(this);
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
        // Only the exact name "Record" matches, and a null name gives null. The cast holds because
        // theChild is always a DefaultRecordMetadata.
        return "Record".equals(name) ? (MRecord) theChild : null;
    }

    @Override
    public MField getField(String name) {
        // A content node holds no direct field; the field sits under the record.
        return null;
    }

    @Override
    public MNode getChild(int index) throws IndexOutOfBoundsException {
        // Index 0 is the only valid index; for example, getChild(1) or getChild(-1) throws.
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
        return MNode.NodeType.CONTENT;
    }

    @Override
    String getDisplayType() {
        return NAME;
    }

    @Override
    public Multiplicity getMultiplicity() {
        return MNode.Multiplicity.NONE;
    }

    @Override
    public String toString() {
        // The output has the form "<base text> [<record text>]", where the record's text nests its
        // own field the same way.
        final StringBuilder sb = new StringBuilder(super.toString()).append(" [");
        sb.append(theChild.toString()).append("]");
        return sb.toString();
    }
}
