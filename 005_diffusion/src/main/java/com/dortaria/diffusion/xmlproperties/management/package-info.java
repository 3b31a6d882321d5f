/**
 * Management and KeyStoreDefinition share this namespace, so a nested key-store element and its
 * file and password children must be in it as well.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/management", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.management;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
