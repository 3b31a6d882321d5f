/**
 * Because elements are qualified, children such as provider or topicReplication must be in this
 * namespace, or JAXB will not map them to fields.
 */
@XmlSchema(namespace = "http://www.dortaria.com/diffusion/configuration/replication", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dortaria.diffusion.xmlproperties.replication;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
