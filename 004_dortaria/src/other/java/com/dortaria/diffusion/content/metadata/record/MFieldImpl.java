/*
 * Abstract base for leaf field nodes: every subclass reports node type FIELD, since that method is
 * final, and supplies its own JAXB data type. fromJAXBField maps a parsed JAXBField to one of four
 * concrete field classes by its declared type.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;

/**
 * Implementation of a Field Node.
 *
 */
public abstract class MFieldImpl extends MNodeImpl implements MField {

  /**
   * Builder for the abstract Field type.
   *
   * @param <T> {@link MField} type
   * @param <B> {@link MField.Builder} type
   */
  abstract static class AbstractFieldBuilder<T, B> extends AbstractBuilder<T, B> {
    AbstractFieldBuilder(String name) throws IllegalArgumentException {
      super(name);
    }
  }

  MFieldImpl(AbstractFieldBuilder<?, ?> builder) {
    super(builder);
  }

  MFieldImpl(JAXBField field, MGroupImpl parent) {
    super(field, parent);
  }

  @Override
  public final NodeType getNodeType() {
    return NodeType.FIELD;
  }

  abstract JAXBDataType getJaxbFieldType();

  static MFieldImpl fromJAXBField(JAXBField field, MGroupImpl parent) {
    // For example a DECIMAL_STRING field becomes an MDecimalStringImpl whose scale is 2 when the
    // field gives none; any type without a case here raises IllegalArgumentException.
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
        throw new IllegalArgumentException("Unexpected class: " + field.getClass() + "");
    }
  }
}
