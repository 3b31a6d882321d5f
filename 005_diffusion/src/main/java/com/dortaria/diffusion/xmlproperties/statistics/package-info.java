/**
 * Puts this package's JAXB elements in one namespace and requires child elements to be
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/statistics", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.statistics;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
