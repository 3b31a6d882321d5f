/*
 * Declares factory operations that create metadata builders and nodes for string, decimal,
 * integer, custom, record and content types, each identified by a base type name. Convenience
 * overloads take a default value. The last three operations convert a metadata node to an XML
 * string and back, and JAXB failures surface as JAXBException.
 */
package com.dortaria.diffusion.client.content.metadata;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.JAXBException;

@Deprecated
public interface MetadataFactory {

  public MDecimalString.Builder decimalBuilder(String baseType);

  public MString.Builder stringBuilder(String baseType);

  public MRecord.Builder recordBuilder(String baseType);

  /**
   * Builds a record node directly from the given fields and may reject them with
   * MetadataViolationException.
   */
  public MRecord record(String baseType, MField... fields) throws IllegalArgumentException, MetadataViolationException;

  public MIntegerString.Builder integerBuilder(String baseType);

  public MCustomString.Builder customBuilder(String baseType, String customType);

  public MContent.Builder contentBuilder(String baseType);

  public MContent content(String baseType, MRecord... records) throws IllegalArgumentException, MetadataViolationException;

  public MString string(String baseType);

  public MString string(String baseType, String defaultValue);

  public MDecimalString decimal(String baseType);

  /**
   * Takes the default as text, so unlike the BigDecimal overload it declares
   * IllegalArgumentException.
   */
  public MDecimalString decimal(String baseType, String defaultValue) throws IllegalArgumentException;

  public MDecimalString decimal(String baseType, BigDecimal defaultValue);

  public MIntegerString integer(String baseType);

  /**
   * Takes the default as text, so unlike the int and BigInteger overloads it declares
   * IllegalArgumentException.
   */
  public MIntegerString integer(String baseType, String defaultValue) throws IllegalArgumentException;

  public MIntegerString integer(String baseType, int defaultValue);

  public MIntegerString integer(String baseType, BigInteger defaultValue);

  public MCustomString customString(String baseType, String customType);

  public String encodeAsXML(MNode mnode) throws JAXBException, IllegalArgumentException;

  /**
   * The indent flag selects indented XML output.
   */
  public String encodeAsXML(MNode mnode, boolean indent) throws JAXBException, IllegalArgumentException;

  public MNode decodeFromXML(String xmlContent) throws JAXBException;

}
