/**
 * Places this package's JAXB-mapped elements in the connection-validation-policy namespace and
 * requires local elements to be qualified.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/connection-validation-policy", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
