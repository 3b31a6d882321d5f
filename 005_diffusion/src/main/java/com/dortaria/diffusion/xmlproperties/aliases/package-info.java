/**
 * Places this package's JAXB types in the aliases namespace, with element names
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/aliases", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.aliases;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
