/**
 * Puts every XML element bound by the env package into one namespace, and QUALIFIED means nested
 * elements belong to it as well.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/env", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.env;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
