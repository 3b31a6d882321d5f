/*
 * Holds one web server's definition as JAXB binds it from the web-server element: an optional
 * client service, any number of HTTP services, an optional file service and the required name
 * attribute. With FIELD access, JAXB fills and writes the fields directly in propOrder sequence,
 * so the accessors serve only Java callers.
 */
package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Definition for Web Server.
 *
 * <p/>
 * Java class for web-server complex type.
 *
 * @see {@code <xs:complexType name="web-server">}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "web-server",
    propOrder = {
        "clientService",
        "httpServices",
        "fileService"
    }
)
public class WebServerDefinition {

    /**
     * @see {@code <xs:element ref="client-service"/>}
     */
    @XmlElement(name = "client-service")
    protected ClientServiceDefinition clientService;
    /**
     * @see {@code <xs:element ref="http-service" maxOccurs="unbounded"/>}
     */
    @XmlElement(name = "http-service")
    protected List<HttpServiceDefinition> httpServices;
    /**
     * @see {@code <xs:element ref="file-service"/>}
     */
    @XmlElement(name = "file-service")
    protected FileServiceDefinition fileService;
    /**
     * @see {@code <xs:attribute name="name" use="required" type="xs:string"/>}
     */
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    public ClientServiceDefinition getClientService() {
        return clientService;
    }

    public void setClientService(ClientServiceDefinition value) {
        this.clientService = value;
    }

    // There is no setter for this list, so callers add or remove HTTP services through the live
    // list returned here. It is created empty on first access, so it never returns null, and
    // changes appear on the next marshal.
    public List<HttpServiceDefinition> getHttpServices() {
        if (httpServices == null) {
            httpServices = new ArrayList<>();
        }
        return this.httpServices;
    }

    public FileServiceDefinition getFileService() {
        return fileService;
    }

    public void setFileService(FileServiceDefinition value) {
        this.fileService = value;
    }

    // name comes from the required attribute, so it sits outside propOrder; the setter below
    // stores null without complaint.
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
