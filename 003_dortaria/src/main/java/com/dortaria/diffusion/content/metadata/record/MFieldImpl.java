/*
 * Base for metadata leaf fields, built either from a builder or from a parsed JAXB field with its
 * parent group. The static factory picks the concrete field class from the JAXB field's type, and
 * the final node type FIELD is what groups use to tell fields from records when searching their
 * children.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

/**
 * Common implementation elements of metadata fields.
 *
 */
public abstract class MFieldImpl extends MNodeImpl implements MField {

    MFieldImpl(AbstractFieldBuilder<?,?> builder) {
        super(builder);
    }


    MFieldImpl(JAXBField field, MGroupImpl parent) {
        super(field, parent);
    }


    @Override
    public final NodeType getNodeType() {
        return NodeType.FIELD;
    }

    /**
     * Parse the given object into a value of this field.
     */
    public abstract Object parse(Object object) throws MetadataViolationException;

    /**
     * Return the JAXB xml equivalent of this field
     */
    abstract JAXBDataType getJaxbFieldType();


    abstract static class AbstractFieldBuilder<T, B> extends MNodeImpl.AbstractBuilder<T, B>
    {
        AbstractFieldBuilder(String name) throws IllegalArgumentException {
            super(name);
        }
    }

    static MFieldImpl fromJAXBField(JAXBField field, MGroupImpl parent) {

        // Each of the four handled JAXB types maps to one field class; any other type is rejected
        // with an IllegalArgumentException whose message names the class of the JAXB field object,
        // not its type.
        switch (field.getType()) {

            case CUSTOM_STRING:
                return new MCustomStringImpl(field, parent);
            case DECIMAL_STRING:
                return new MDecimalStringImpl(field, parent);
            case INTEGER_STRING:
                return new MIntegerStringImpl(field, parent);
            case STRING:
                return new MStringImpl(field, parent);

            default:
                throw new IllegalArgumentException(
                    "Unexpected class: " + field.getClass());

        }

    }

}
