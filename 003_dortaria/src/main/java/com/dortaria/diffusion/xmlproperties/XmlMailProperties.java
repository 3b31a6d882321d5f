package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.xmlproperties.mail.MailServer;
import com.dortaria.diffusion.xmlproperties.mail.MailServers;

/**
 * Gives access to the mail server definitions read from the Mail.xml
 * configuration file through a single shared properties instance.
 */
public final class XmlMailProperties {

    /**
     * Created eagerly when the class loads, so every lookup shares one properties object and one
     * reading of Mail.xml.
     */
    private static XmlMailPropertiesImpl theInstance = new XmlMailPropertiesImpl();

    /**
     * Private to prevent instantiation
     */
    private XmlMailProperties() {
    }

    /**
     * Scans the servers in file order: the first one whose name matches wins, and null is returned
     * when none matches or name is null.
     */
    public static MailServer getServerByName(String name) {
        MailServers servers = theInstance.getMailServers();
        for (MailServer server : servers.getMailServers()) {

            if (server.getName().equals(name)) {
                return server;
            }
        }
        return null;
    }
}
