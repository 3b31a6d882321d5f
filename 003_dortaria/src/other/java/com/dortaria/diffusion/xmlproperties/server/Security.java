package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 *         The type information for security.
 *         
 *         The type of component the diffusion.xml is being 
 *         configured for.
 * 
 *         If it is a 'trusted' client, it will use a null security 
 *         handler and defer authorisation requests to the Java Security 
 *         Manager. If 'client', 'remote', or 'web' is specified, you  
 *         can override the default handler by supplying a fully qualified 
 *         class name that implements AuthorisationHandler. 
 *      
 *
 *
 * <p>Java class for security complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="security"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="authorisation-handler-class" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "security", propOrder = {
    "authorisationHandlerClass"
})
public class Security {

    // Optional and null when absent, in which case the class doc says the default handler applies
    // for client, remote and web components. Only the class name is held; nothing here loads it or
    // checks that it implements AuthorisationHandler.
    @XmlElement(name = "authorisation-handler-class")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String authorisationHandlerClass;

    /**
     * Custom authorisation handler class. This should implement 
     * AuthorisationHandler.
     * @return String
     */
    public String getAuthorisationHandlerClass() {
        // May be null, and callers must handle the case where no handler override is set.
        return authorisationHandlerClass;
    }

    /**
     * Custom authorisation handler class. This should implement 
     * AuthorisationHandler.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAuthorisationHandlerClass(String value) {
        // Accepts any string, including an empty one, since minLength 1 is only a schema rule.
        this.authorisationHandlerClass = value;
    }

}
