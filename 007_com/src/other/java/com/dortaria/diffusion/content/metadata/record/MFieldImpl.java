/*
 * Base for the leaf nodes of record metadata. It fixes the node type to FIELD and requires each
 * subclass to report its JAXB data type. fromJAXBField maps a JAXB field's type to the matching
 * concrete field class when a group is read from JAXB.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

public abstract class MFieldImpl extends MNodeImpl implements MField {

    MFieldImpl(AbstractFieldBuilder<?, ?> builder) {
        // Called from Constructor used by concrete fields
        super(builder);
    }

    MFieldImpl(JAXBField jaxbField, MGroupImpl parent) {
        super(jaxbField, parent);
    }

    @Override
    public final NodeType getNodeType() {
        return NodeType.FIELD;
    }

    abstract JAXBDataType getJaxbFieldType();

    abstract static class AbstractFieldBuilder<T, B> extends AbstractBuilder<T, B> {
        AbstractFieldBuilder(String name) {
            super(name);
        }
    }

    static MFieldImpl fromJAXBField(JAXBField jaxbField, MGroupImpl parent) {
        // Each of the four known JAXB types maps to one implementation, and the parent group is
        // passed through. Any other type raises IllegalArgumentException, whose message names the
        // JAXB object's class rather than its type.
        switch (jaxbField.getType()) {
            case CUSTOM_STRING:
                return new MCustomStringImpl(jaxbField, parent);
            case DECIMAL_STRING:
                return new MDecimalStringImpl(jaxbField, parent);
            case INTEGER_STRING:
                return new MIntegerStringImpl(jaxbField, parent);
            case STRING:
                return new MStringImpl(jaxbField, parent);
            default:
                throw new IllegalArgumentException("Unexpected class: " + jaxbField.getClass());
        }
    }
}
