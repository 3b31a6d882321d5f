package com.dortaria.diffusion.xmlproperties.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for compression-schemes.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="compression-schemes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="compression-scheme" type="compression-scheme" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "compression-schemes", propOrder = { "compressionSchemes" })
public class CompressionSchemes {

    // Each compression-scheme child becomes one entry, in document order. The schema asks for at
    // least one. The field stays null until the getter is first called.
    @XmlElement(name = "compression-scheme")
    @XmlSchemaType(name = "token")
    protected List<CompressionScheme> compressionSchemes;

    /**
     * Gets the value of the compressionSchemes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the compressionSchemes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getCompressionSchemes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompressionScheme }
     * 
     * 
     */
    public List<CompressionScheme> getCompressionSchemes() {
        // The list is created on first access, so callers never get null. The returned list is the
        // field itself, so additions or removals change this object and what it marshals.
        if (compressionSchemes == null) {
            compressionSchemes = new ArrayList<>();
        }
        return compressionSchemes;
    }

}
