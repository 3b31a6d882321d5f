/*
 * Holds the whois-cache settings: an Integer maximum and two Long values, retention and tidy
 * interval, each parsed from element text by an adapter. Field initializers give 1000, 0 and 60000
 * whenever the matching element is absent.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whois-cache", propOrder = {
    "maximum",
    "retention",
    "tidyInterval"
})
public class WhoisCacheDefinition {

    @XmlElement(type = String.class, defaultValue = "1000")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer maximum = 1000;
    // MillisXmlAdapter yields a Long here, so the initializer must be the long literal 0L; a plain
    // 0 would not box to Long and would not compile.
    @XmlElement(type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long retention = 0L;
    @XmlElement(name = "tidy-interval", type = String.class, defaultValue = "60000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long tidyInterval = 60000L;

    // Returns the boxed value, which is null only if a caller stored null through the setter.
    public Integer getMaximum() {
        return maximum;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

    public Long getRetention() {
        return retention;
    }

    public void setRetention(Long retention) {
        this.retention = retention;
    }

    public Long getTidyInterval() {
        return tidyInterval;
    }

    public void setTidyInterval(Long tidyInterval) {
        this.tidyInterval = tidyInterval;
    }
}
