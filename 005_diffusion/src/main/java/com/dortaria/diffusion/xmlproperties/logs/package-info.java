/**
 * Gives the logs bindings their own namespace, so child elements such as default-log-directory
 * must be in it too.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/logs", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.logs;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
