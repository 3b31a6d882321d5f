package com.dortaria.diffusion.xmlproperties.aliases;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Configuration properties for aliases.
 * 
 * <p>
 * Java class for aliases complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "aliases", propOrder = {
    "alias"
})
@XmlRootElement(name = "aliases")
public class Aliases
{

  // With no @XmlElement, each repeated child element named "alias" becomes one entry in this list.
  protected List<Alias> alias;

  /**
   * Gets the value of the alias property.
   *
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the alias property.
   *
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getAlias().add(newItem);
   * </pre>
   *
   *
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link Alias }
   *
   * @return List<Alias>
   */
  public List<Alias> getAlias()
  {
    // Lazily created, so this never returns null; a document with no aliases yields an empty list.
    if (alias == null)
    {
      alias = new ArrayList<Alias>();
    }
    return this.alias;
  }

}
