package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for the topics complex type. <table> <tr><td><b>topicPath</b></td><td>Topic path</td></tr> </table>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topics", propOrder = { "topicPaths", "includes", "excludes" })
public class Topics {

    /**
     * Topic path
     */
    @XmlElement(name = "topicPath")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> topicPaths;

    @XmlElement(name = "include")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> includes;

    @XmlElement(name = "exclude")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> excludes;

    /**
     * Gets the value of the topicPath property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the topicPath property.
     * 
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTopicPaths().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link String }
     * 
     * 
     */
    public List<String> getTopicPaths() {
        // Created lazily so callers can always add to it. A topics element with no topicPath
        // children gives an empty list, never null.
        if (topicPaths == null) {
            topicPaths = new ArrayList<String>();
        }
        // This is the live list, so its contents are what gets marshalled. Each entry passes
        // through StringXmlAdapter on conversion.
        return this.topicPaths;
    }

    /**
     * @return the live list of paths of topics to replicate, never null
     */
    public List<String> getIncludes() {
        if (includes == null) {
            includes = new ArrayList<String>();
        }
        return this.includes;
    }

    /**
     * @return the live list of paths of topics not to replicate, never null
     */
    public List<String> getExcludes() {
        if (excludes == null) {
            excludes = new ArrayList<String>();
        }
        return this.excludes;
    }

}
