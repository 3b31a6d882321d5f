/**
 * Binds the JAXB elements of the connectors package to one namespace and requires
 * namespace-qualified element names in the XML.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/connectors", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
