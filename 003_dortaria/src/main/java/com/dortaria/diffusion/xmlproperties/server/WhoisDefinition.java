/*
 * Describes whois lookups: provider, thread count, host and port, plus an optional nested
 * whois-cache element unmarshalled into WhoisCacheDefinition. Threads default to 2 and port to 43
 * through field initializers. Provider, host and the cache stay null when their elements are
 * absent.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whois", propOrder = {
    "provider",
    "threads",
    "host",
    "port",
    "whoisCache"
})
public class WhoisDefinition {

    // With no @XmlElement, field access binds this as an optional element named provider; host
    // below is bound the same way.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String provider;
    @XmlElement(type = String.class, defaultValue = "2")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer threads = 2;
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;
    // PortXmlAdapter converts the text in both directions. The default 43 is set in Java, so it
    // only meets the adapter if the object is marshalled.
    @XmlElement(type = String.class, defaultValue = "43")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer port = 43;
    // Null when no whois-cache element is present, so callers must check it before reading the
    // cache settings.
    @XmlElement(name = "whois-cache")
    protected WhoisCacheDefinition whoisCache;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Integer getThreads() {
        return threads;
    }

    public void setThreads(Integer threads) {
        this.threads = threads;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public WhoisCacheDefinition getWhoisCache() {
        return whoisCache;
    }

    public void setWhoisCache(WhoisCacheDefinition value) {
        this.whoisCache = value;
    }
}
