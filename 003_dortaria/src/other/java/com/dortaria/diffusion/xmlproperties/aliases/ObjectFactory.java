package com.dortaria.diffusion.xmlproperties.aliases;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.aliases package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in
 * this class. <br>
 * <br>
 * JAXB-annotated.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

  /**
   * Create an instance of {@link Aliases }.
   * 
   */
  public Aliases createAliases()
  {
    // @XmlRegistry lets a JAXBContext built from this package name find the classes through these
    // factory methods.
    return new Aliases();
  }

  /**
   * Create an instance of {@link Alias }.
   * 
   */
  public Alias createAlias()
  {
    return new Alias();
  }
}
