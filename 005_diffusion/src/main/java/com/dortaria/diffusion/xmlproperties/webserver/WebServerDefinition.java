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
 * <p>
 * Java class for web-server complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "web-server", propOrder = {
        "clientService",
        "httpServices",
        "restService",
        "fileService"
})
public class WebServerDefinition {

    // Unlike the virtual host type, propOrder here fixes the element order: client-service,
    // http-service, rest-service, file-service. Each single service element is optional and null
    // when absent.
    @XmlElement(name = "client-service")
    protected ClientServiceDefinition clientService;
    // The element http-service may repeat, and each occurrence becomes one entry. The field stays
    // null until the list is unmarshalled or first read.
    @XmlElement(name = "http-service")
    protected List<HttpServiceDefinition> httpServices;
    @XmlElement(name = "rest-service")
    protected RestServiceDefinition restService;
    @XmlElement(name = "file-service")
    protected FileServiceDefinition fileService;
    // Without schema validation, required does not stop a missing name from being left null.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the clientService property.
     * 
     * @return
     *      possible object is
     *      {@link ClientServiceDefinition }
     *      
     */
    public ClientServiceDefinition getClientService() {
        return clientService;
    }

    /**
     * Sets the value of the clientService property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClientServiceDefinition }
     *     
     */
    public void setClientService(ClientServiceDefinition value) {
        this.clientService = value;
    }

    /**
     * Gets the value of the httpServices property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the httpService property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHttpServices().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HttpServiceDefinition }
     * 
     * 
     */
    public List<HttpServiceDefinition> getHttpServices() {
        // Creating the list on first use means a document with no http-service elements yields an
        // empty list, never null. An absent list and an empty one look the same to callers.
        if (httpServices == null) {
            httpServices = new ArrayList<HttpServiceDefinition>();
        }
        return this.httpServices;
    }

    /**
     * Gets the value of the restService property.
     * 
     * @return
     *      possible object is
     *      {@link RestServiceDefinition }
     *      
     */
    public RestServiceDefinition getRestService() {
        return restService;
    }

    /**
     * Sets the value of the restService property.
     * 
     * @param value
     *     allowed object is
     *     {@link RestServiceDefinition }
     *     
     */
    public void setRestService(RestServiceDefinition value) {
        this.restService = value;
    }

    /**
     * Gets the value of the fileService property.
     * 
     * @return
     *      possible object is
     *      {@link FileServiceDefinition }
     *      
     */
    public FileServiceDefinition getFileService() {
        return fileService;
    }

    /**
     * Sets the value of the fileService property.
     * 
     * @param value
     *     allowed object is
     *     {@link FileServiceDefinition }
     *     
     */
    public void setFileService(FileServiceDefinition value) {
        this.fileService = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *      possible object is
     *      {@link String }
     *      
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }
}
