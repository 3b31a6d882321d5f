package com.dortaria.diffusion.xmlproperties.webserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Container for web-servers list.
 *
 * <p/>
 * Java class for web-servers complex type.
 *
 * @see {@code <xs:complexType name="web-servers">}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "web-servers",
    propOrder = {"webServers"}
)
@XmlRootElement(name = "web-servers")
public class WebServers {
    /**
     * @see {@code <xs:element ref="web-server" maxOccurs="unbounded"/>}
     */
    @XmlElement(name = "web-server")
    protected List<WebServerDefinition> webServers;

    // The list is created on first call, so this never returns null. The returned list is the
    // stored list itself. Adding to it changes this object, and that is how entries are supplied
    // because there is no setter.
    public List<WebServerDefinition> getWebServers() {
        if (webServers == null) {
            webServers = new ArrayList<WebServerDefinition>();
        }
        return this.webServers;
    }

}
