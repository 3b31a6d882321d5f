package com.dortaria.diffusion.xmlproperties.connectiontypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Connection type definitions.
 * 
 * <p>
 * Java class for connection-type-list complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connection-type-list", propOrder = {
    "connectionTypes"
})
@XmlRootElement(name = "connection-type-list")
public class ConnectionTypeList
{

  // The XML element name differs from the field name, so each repeated child must be written as
  // connection-type.
  @XmlElement(name = "connection-type")
  protected List<ConnectionTypeDefinition> connectionTypes;

  /**
   * Gets the value of the connectionTypes property.
   *
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the connectionTypes property.
   *
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getConnectionTypes().add(newItem);
   * </pre>
   *
   *
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link ConnectionTypeDefinition }
   *
   * @return List<ConnectionTypeDefinition>
   */
  public List<ConnectionTypeDefinition> getConnectionTypes()
  {
    // Lazily created, so this never returns null. Adding to the returned list changes this object.
    if (connectionTypes == null)
    {
      connectionTypes = new ArrayList<ConnectionTypeDefinition>();
    }
    return this.connectionTypes;
  }

}
