package com.dortaria.diffusion.xmlproperties.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for product complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="product">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="address" minOccurs="0">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                 &lt;attribute name="scheme" type="{}address-scheme" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="no-of-users" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         &lt;element name="expiry-date" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "product", propOrder = { "address", "noOfUsers", "expiryDate" })
public class Product {

    // With no annotation, this binds to an element named "address". The schema gives that element
    // an anonymous type with the same text-plus-scheme shape as Address. It stays null when
    // absent.
    protected Address address;
    // The field is an Integer rather than an int, so a missing no-of-users element leaves it null
    // instead of 0.
    @XmlElement(name = "no-of-users")
    protected Integer noOfUsers;
    // This is bound as an xs:date, so only the date fields are carried, with no time of day. The
    // field is null when the element is absent.
    @XmlElement(name = "expiry-date")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar expiryDate;
    // The name attribute is optional and null when missing. Attributes take no part in element
    // order, which is why propOrder lists only the three elements.
    @XmlAttribute
    protected String name;

    /**
     * Gets the value of the address property.
     * 
     * @return possible object is {@link Address }
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value allowed object is {@link Address }
     */
    public void setAddress(Address value) {
        this.address = value;
    }

    /**
     * Gets the value of the noOfUsers property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getNoOfUsers() {
        return noOfUsers;
    }

    /**
     * Sets the value of the noOfUsers property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setNoOfUsers(Integer value) {
        this.noOfUsers = value;
    }

    /**
     * Gets the value of the expiryDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getExpiryDate() {
        return expiryDate;
    }

    /**
     * Sets the value of the expiryDate property.
     * 
     * @param value allowed object is {@link XMLGregorianCalendar }
     */
    public void setExpiryDate(XMLGregorianCalendar value) {
        this.expiryDate = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

}
