package com.dortaria.diffusion.xmlproperties.builtinschemas;

/**
 * Pairs a resource name with the XSD text that validates documents of that type.
 */
public interface ConfigurationType {
  /**
   * @return name of the resource used by the configuration type.
   */
  public String getName();

  /**
   * @return the text of the XSD used by elements of this configuration type.
   */
  public String getSchemaText();
}
