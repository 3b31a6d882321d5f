package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBRecord;

/**
 * Internal implementation of {@link MRecord}.
 */
final class MRecordImpl extends MGroupImpl implements MRecord
{

    /**
     * Create a new instance.
     *
     * @param builder The {@link MRecord} builder.
     */
    MRecordImpl(Builder builder)
    {
        super(builder);
    }

    /**
     * Create a new instance.
     *
     * @param record Source JAXB object.
     * @param parent The new object's parent.
     */
    MRecordImpl(JAXBRecord record, MGroupImpl parent)
    {
        super(record, parent);
    }

    @Override
    public NodeType getNodeType()
    {
        return NodeType.RECORD;
    }

    @Override
    String getDisplayType()
    {
        return "Record";
    }

    @Override
    JAXBNode toJaxbObject()
    {
        JAXBRecord result = new JAXBRecord();
        // Only the common name and multiplicity fields are filled in here.
        fillJaxbObject(result);
        return result;
    }

    /**
     * Implementation of the {@link MRecord} builder.
     */
    static final class Builder extends AbstractGroupBuilder<MRecord, MRecord.Builder>
                                          implements MRecord.Builder
    {
        /**
         * Create a new instance.
         *
         * @param name The name of the record.
         */
        Builder(String name)
        {
            super(name);
        }

        /**
         * Called before a record builder accepts a child. Any exception leaves the builder
         * unchanged by that add.
         */
        @Override
        void validateAddNode(MNode node,
                             Multiplicity multiplicity,
                             MChildDetails previousSibling)
        throws MetadataViolationException
        {
            // Nested records not allowed.
            // Only Content can be outermost container.
            if(node.getNodeType() == NodeType.CONTENT)
            {
                throw new MetadataViolationException(
                    "Content may not be a child of a Record");
            }
            if(node.getNodeType() == NodeType.RECORD)
            {
                throw new MetadataViolationException(
                    "Nested Records are not Permitted");
            }
            // A variable-multiplicity child such as "0..*" or "1..3" must be the last child. Once
            // one is present, any further add fails.
            if(previousSibling != null && previousSibling.getMultiplicity().isVariable())
            {
                throw new MetadataViolationException(
                    "Can not add a Field after a variable multiplicity Field");
            }
        }

        @Override
        public MRecord build()
        {
            return new MRecordImpl(this);
        }

        @Override
        MRecord.Builder thisBuilder()
        {
            return this;
        }
    }
}
