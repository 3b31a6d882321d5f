/**
 * Places the JAXB types of this package in one XML namespace, with namespace-qualified child
 * elements.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/webserver", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.webserver;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
