package com.dortaria.diffusion.xmlproperties.connectiontypes;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content
 * interface and Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.connectiontypes package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * <br><br>
 * JAXB-annotated.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived
   * classes for package: com.dortaria.diffusion.xmlproperties.connectiontypes
   * 
   */
  public ObjectFactory()
  {
  }

  /**
   * Create an instance of {@link ConnectionTypeList }
   * 
   */
  public ConnectionTypeList createConnectionTypeList()
  {
    // Returns an empty list holder.
    return new ConnectionTypeList();
  }

  /**
   * Create an instance of {@link ConnectionTypeDefinition }
   * 
   */
  public ConnectionTypeDefinition createConnectionTypeDefinition()
  {
    // Returns an instance with every field null, so every is* getter returns false.
    return new ConnectionTypeDefinition();
  }
}
