package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *         The type information for the multiplexers used by remote diffusion
 *         mode and clients.
 * 
 *         The client multiplexers are used for processing messages from a
 *         Diffusion server. There can be any number specified by name.
 *         Multiplexers may be allocated to a topic or queue.
 *      
 *
 *
 * <p>Java class for multiplexers complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="multiplexers"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="client" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="multiplexer-definition" type="{}multiplexer-definition" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multiplexers", propOrder = {
    "client",
    "multiplexerDefinitions"
})
public class Multiplexers {

    // There is no @XmlElement, so the element name is the field name, client, and renaming the
    // field changes the XML it reads. Null when the optional element is absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String client;
    // Definitions keep document order. Required is not enforced without schema validation, so the
    // list may come back empty.
    @XmlElement(name = "multiplexer-definition", required = true)
    protected List<MultiplexerDefinition> multiplexerDefinitions;

    /**
     * Gets the value of the client property.
     * @return String
     */
    public String getClient() {
        // May be null; the schema allows client to be left out.
        return client;
    }

    /**
     * Sets the value of the client property.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClient(String value) {
        this.client = value;
    }

    /**
     * Gets the value of the multiplexerDefinitions property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the multiplexerDefinitions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMultiplexerDefinitions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MultiplexerDefinition }
     * 
     * 
     * @return List
     */
    public List<MultiplexerDefinition> getMultiplexerDefinitions() {
        // Created on first call, so an empty or untouched object gives an empty list instead of
        // null.
        if (multiplexerDefinitions == null) {
            multiplexerDefinitions = new ArrayList<MultiplexerDefinition>();
        }
        return this.multiplexerDefinitions;
    }

}
