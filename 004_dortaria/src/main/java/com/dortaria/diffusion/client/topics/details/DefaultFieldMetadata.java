package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MString;

/**
 * Default topic content record field metadata.
 * <P>
 * Modeled as a string field. Used on single value topics and as the field of the default record.
 */
final class DefaultFieldMetadata extends AbstractNodeMetadata implements MString {
    /**
     * Returned by getName and matched by DefaultRecordMetadata.getField, so renaming it changes
     * that lookup too.
     */
    static final String NAME = "Field";

    /**
     * Constructor.
     *
     * @param parent The parent record
     */
    DefaultFieldMetadata(MGroup parent) {
        super(parent);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.FIELD;
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.STRING;
    }

    @Override
    public String getDefaultValue() {
        // The empty default matches allowsEmpty returning true.
        return "";
    }

    @Override
    public boolean allowsEmpty() {
        return true;
    }

    @Override
    String getDisplayType() {
        return "String";
    }

    @Override
    public Multiplicity getMultiplicity() {
        // A standalone field, as in the single value default, has no parent and no repetition.
        // Under a record it may repeat without limit.
        if (getParent() == null) {
            return Multiplicity.NONE;
        } else {
            return Multiplicity.UNBOUNDED;
        }
    }
}
