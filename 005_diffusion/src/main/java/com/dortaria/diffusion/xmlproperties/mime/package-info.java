/**
 * Declares the namespace for the mime package's bindings, where QUALIFIED places child elements in
 * that namespace rather than in none.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/mime", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.mime;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
