/*
 * A string field that also carries the class name of a custom field handler, set through its
 * Builder or read from a JAXBField. The name takes part in equality, hashing, toString and the
 * JAXB form, so two such fields that differ only by handler are unequal.
 */
package com.dortaria.diffusion.content.metadata.record;

import com.dortaria.diffusion.client.content.metadata.MCustomString;
import com.dortaria.diffusion.content.metadata.xml.JAXBDataType;
import com.dortaria.diffusion.content.metadata.xml.JAXBField;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;

/**
 * Custom String field.
 *
 */
final class MCustomStringImpl extends MStringImpl implements MCustomString {

  private final String theHandlerClass;

  MCustomStringImpl(Builder builder) {
    super(builder);
    theHandlerClass = builder.getHandler();
  }

  MCustomStringImpl(JAXBField field, MGroupImpl parent) {
    super(field, parent);

    final String handlerClass = field.getCustomFieldHandlerClassName();
    // A JAXB field with no handler name gets "" rather than null, so equals and hashCode can call
    // methods on the name directly.
    if (handlerClass != null) {
      theHandlerClass = handlerClass;
    } else {
      theHandlerClass = "";
    }
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.CUSTOM_STRING;
  }

  @Override
  String getDisplayType() {
    return "Custom String";
  }

  @Override
  public String getHandler() {
    return theHandlerClass;
  }

  @Override
  JAXBDataType getJaxbFieldType() {
    return JAXBDataType.CUSTOM_STRING;
  }

  @Override
  JAXBNode toJaxbObject() {
    // The superclass builds the JAXBField and this step adds only the handler name.
    final JAXBField result = (JAXBField) super.toJaxbObject();
    if (theHandlerClass != null) {
      result.setCustomFieldHandlerClassName(theHandlerClass);
    }
    return result;
  }

  @Override
  public boolean equals(Object object) {
    if (super.equals(object)) {
      MCustomStringImpl other = (MCustomStringImpl) object;
      return this.theHandlerClass.equals(other.theHandlerClass);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with the handler's, e.g. a superclass hash of 5 and a handler
    // hash of 2 give 37*5+2 = 187.
    return 37 * super.hashCode() + theHandlerClass.hashCode();

  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", handler=").append(theHandlerClass);
    return sb.toString();
  }

  /**
   * Builder for a Custom String Field.
   *
   */
  static final class Builder
      extends AbstractStringBuilder<MCustomString, MCustomString.Builder>
      implements MCustomString.Builder {
    private String theHandler;

    Builder(String name, String handlerClass) throws IllegalArgumentException {
      super(name);
      // The constructor goes through handler(), so a null class name is rejected at construction
      // as well as on later calls.
      handler(handlerClass);
    }

    @Override
    public MCustomString.Builder handler(String className) throws IllegalArgumentException {
      if (className == null) {
        throw new IllegalArgumentException("Null CustomFieldHandler className");
      }
      theHandler = className;
      return this;
    }

    @Override
    MCustomString.Builder thisBuilder() {
      return this;
    }

    String getHandler() {
      return theHandler;
    }

    @Override
    public MCustomString build() {
      return new MCustomStringImpl(this);
    }
  }
}
