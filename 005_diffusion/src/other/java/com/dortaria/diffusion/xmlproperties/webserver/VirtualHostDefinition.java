package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for virtual-host complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "virtual-host", propOrder = {

})
public class VirtualHostDefinition {

    // The empty propOrder lets these child elements appear in any order. Without schema
    // validation, required only shapes the schema; a missing host is left null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String host;
    @XmlElement(name = "document-root", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String documentRoot;
    @XmlElement(name = "home-page", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String homePage;
    @XmlElement(name = "error-page")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String errorPage;
    // Named _static because static is a Java keyword; the element name maps it back. The text is
    // turned into a Boolean by BooleanXmlAdapter. The initializer is what callers see when the
    // element is absent, so keep it in step with defaultValue.
    @XmlElement(name = "static", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean _static = false;
    // As with _static, the initializer supplies false when the element is absent; keep it equal to
    // defaultValue.
    @XmlElement(type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean minify = false;
    @XmlElement(required = true)
    protected CacheDefinition cache;
    // The text is converted by BytesXmlAdapter rather than read as a plain integer. The
    // initializer of 512 applies when the element is absent and must match defaultValue.
    @XmlElement(name = "compression-threshold", type = String.class, defaultValue = "512")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer compressionThreshold = 512;
    @XmlElement(name = "alias-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String aliasFile;
    // With field access and no annotation, this still binds as an optional realms element and is
    // null when it is absent.
    protected RealmsDefinition realms;
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    // Unlike the other flags, this has no initializer, so it stays null when the attribute is
    // absent; isDebug supplies the default.
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the host property.
     * 
     * @return
     *      possible object is
     *      {@link String }
     *      
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the documentRoot property.
     * 
     * @return
     *      possible object is
     *      {@link String }
     *      
     */
    public String getDocumentRoot() {
        return documentRoot;
    }

    /**
     * Sets the value of the documentRoot property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentRoot(String value) {
        this.documentRoot = value;
    }

    /**
     * Gets the value of the homePage property.
     * 
     * @return
     *      possible object is
     *      {@link String }
     *      
     */
    public String getHomePage() {
        return homePage;
    }

    /**
     * Sets the value of the homePage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHomePage(String value) {
        this.homePage = value;
    }

    /**
     * Gets the value of the errorPage property.
     * 
     * @return
     *      possible object is
     *      {@link String }
     *      
     */
    public String getErrorPage() {
        return errorPage;
    }

    /**
     * Sets the value of the errorPage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorPage(String value) {
        this.errorPage = value;
    }

    /**
     * Gets the value of the static property.
     * 
     * @return
     *      possible object is
     *      {@link Boolean }
     *      
     */
    public Boolean isStatic() {
        // This can return null after setStatic(null), so callers that unbox it must allow for
        // that.
        return _static;
    }

    /**
     * Sets the value of the static property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setStatic(Boolean value) {
        this._static = value;
    }

    /**
     * Gets the value of the minify property.
     * 
     * @return
     *      possible object is
     *      {@link Boolean }
     *      
     */
    public Boolean isMinify() {
        return minify;
    }

    /**
     * Sets the value of the minify property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMinify(Boolean value) {
        this.minify = value;
    }

    /**
     * Gets the value of the cache property.
     * 
     * @return
     *      possible object is
     *      {@link CacheDefinition }
     *      
     */
    public CacheDefinition getCache() {
        return cache;
    }

    /**
     * Sets the value of the cache property.
     * 
     * @param value
     *     allowed object is
     *     {@link CacheDefinition }
     *     
     */
    public void setCache(CacheDefinition value) {
        this.cache = value;
    }

    /**
     * Gets the value of the compressionThreshold property.
     * 
     * @return
     *      possible object is
     *      {@link Integer }
     *      
     */
    public Integer getCompressionThreshold() {
        // This can return null after setCompressionThreshold(null); unboxing it would then throw.
        return compressionThreshold;
    }

    /**
     * Sets the value of the compressionThreshold property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCompressionThreshold(Integer value) {
        this.compressionThreshold = value;
    }

    /**
     * Gets the value of the aliasFile property.
     * 
     * @return
     *      possible object is
     *      {@link String }
     *      
     */
    public String getAliasFile() {
        return aliasFile;
    }

    /**
     * Sets the value of the aliasFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAliasFile(String value) {
        this.aliasFile = value;
    }

    /**
     * Gets the value of the realms property.
     * 
     * @return
     *      possible object is
     *      {@link RealmsDefinition }
     *      
     */
    public RealmsDefinition getRealms() {
        return realms;
    }

    /**
     * Sets the value of the realms property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmsDefinition }
     *     
     */
    public void setRealms(RealmsDefinition value) {
        this.realms = value;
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

    /**
     * Gets the value of the debug property, false when it is not set.
     * 
     * @return
     *      the debug flag
     *      
     */
    public boolean isDebug() {
        // An absent attribute reads as false rather than null, so callers can use a primitive.
        if (debug == null) {
            // The default is parsed by the same adapter that reads the attribute, so it follows
            // that adapter's rules for the text false.
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }
}
