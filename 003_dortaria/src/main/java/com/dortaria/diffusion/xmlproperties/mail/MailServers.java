package com.dortaria.diffusion.xmlproperties.mail;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for mail-servers complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mail-servers", propOrder = {"mailServers"})
@XmlRootElement(name = "mail-servers")
public class MailServers {

    // Each repeated mail-server element becomes one list entry, in document order.
    @XmlElement(name = "mail-server")
    protected List<MailServer> mailServers;

    /**
     * Gets the value of the mailServers property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mailServers property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getMailServers().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link MailServer }
     */
    public List<MailServer> getMailServers() {
        // Created on demand, so a file with no mail-server elements yields an empty list and
        // lookups need no null check.
        if (mailServers == null) {
            mailServers = new ArrayList<MailServer>();
        }
        return this.mailServers;
    }
}
