/**
 * Places every JAXB type in this package in one XML namespace, and requires child elements to be
 * namespace-qualified too.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/server", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
