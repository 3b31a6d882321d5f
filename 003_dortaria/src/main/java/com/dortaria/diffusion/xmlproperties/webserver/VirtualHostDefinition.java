/*
 * Holds one virtual host's settings as JAXB reads them from XML and writes them back. Because the
 * access type is FIELD, JAXB binds the fields directly, so the accessors below are not on the
 * binding path. Text values pass through the string, boolean and bytes adapters in both
 * directions, and propOrder fixes the order of child elements when marshalling. Fields with
 * initializers keep those values when their element is absent, since JAXB only assigns fields it
 * finds in the input.
 */
package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Definition for a Virtual Host.
 *
 * <p/>
 * Java class for virtual-host complex type.
 *
 * @see {@code <xs:complexType name="virtual-host">}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "virtual-host",
    propOrder = {
        "host",
        "documentRoot",
        "homePage",
        "errorPage",
        "_static",
        "minify",
        "cache",
        "compressionThreshold",
        "aliasFile",
        "realms"
    }
)
public class VirtualHostDefinition {

    /**
     * @see {@code <xs:element name="host" type="xs:string"/>}
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;
    /**
     * @see {@code <xs:element name="document-root" type="xs:string"/>}
     */
    @XmlElement(name = "document-root", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String documentRoot;
    /**
     * @see {@code <xs:element name="home-page" type="xs:string"/>}
     */
    @XmlElement(name = "home-page", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String homePage;
    /**
     * @see {@code <xs:element name="error-page" type="xs:string"/>}
     */
    @XmlElement(name = "error-page")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String errorPage;
    /**
     * @see {@code <xs:element name="static" type="xs:string"/>}
     */
    @XmlElement(name = "static", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean _static = false;
    /**
     * @see {@code <xs:element name="minify" type="xs:string"/>}
     */
    @XmlElement(type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean minify = false;
    /**
     * @see {@code <xs:element ref="cache"/>}
     */
    @XmlElement(required = true)
    protected CacheDefinition cache;
    /**
     * @see {@code <xs:element name="compression-threshold" type="xs:string" default="512"/>}
     */
    @XmlElement(name = "compression-threshold", type = String.class, defaultValue = "512")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer compressionThreshold = 512;
    /**
     * @see {@code <xs:element name="alias-file" type="xs:string"/>}
     */
    @XmlElement(name = "alias-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String aliasFile;
    /**
     * @see {@code <xs:element ref="realms"/>}
     */
    protected RealmsDefinition realms;
    /**
     * @see {@code <xs:attribute name="name" use="required" type="xs:string"/>}
     */
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    /**
     * @see {@code <xs:attribute name="debug" type="xs:string" default="false"/>}
     */
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    public void setDocumentRoot(String value) {
        this.documentRoot = value;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String value) {
        this.homePage = value;
    }

    public String getErrorPage() {
        return errorPage;
    }

    public void setErrorPage(String value) {
        this.errorPage = value;
    }

    // Returns the wrapper exactly as stored. That is false when the static element is absent, but
    // null if a caller passed null to setStatic, because no default is reapplied here.
    public Boolean isStatic() {
        return _static;
    }

    public void setStatic(Boolean value) {
        this._static = value;
    }

    // Same rule as isStatic: false by default, null only after setMinify(null).
    public Boolean isMinify() {
        return minify;
    }

    public void setMinify(Boolean value) {
        this.minify = value;
    }

    public CacheDefinition getCache() {
        return cache;
    }

    public void setCache(CacheDefinition value) {
        this.cache = value;
    }

    // Starts at 512 and stays there when compression-threshold is missing, otherwise holds the
    // Integer produced by BytesXmlAdapter on unmarshal; the setter below stores whatever it is
    // given, including null.
    public Integer getCompressionThreshold() {
        return compressionThreshold;
    }

    public void setCompressionThreshold(Integer value) {
        this.compressionThreshold = value;
    }

    public String getAliasFile() {
        return aliasFile;
    }

    public void setAliasFile(String value) {
        this.aliasFile = value;
    }

    // realms has no @XmlElement, yet with FIELD access it still binds as an optional child element
    // named after the field; this returns null when that element was absent.
    public RealmsDefinition getRealms() {
        return realms;
    }

    public void setRealms(RealmsDefinition value) {
        this.realms = value;
    }

    // name is bound to the required name attribute rather than a child element, which is why it
    // does not appear in propOrder.
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Unlike static and minify, debug has no field initializer, so an absent debug attribute
    // leaves it null; this getter covers that case and returns a primitive.
    public boolean isDebug() {
        if (debug == null) {
            // The schema default is produced by passing the literal "false" through the same
            // adapter the attribute uses, so an absent attribute reads the same as debug="false".
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    // Passing null restores the defaulting path in isDebug rather than storing an explicit false.
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
