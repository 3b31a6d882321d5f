package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.xmlproperties.pushnotification.PushNotification;

public class XmlPushNotification extends XmlBaseProperties {

    /**
     * The singleton instance
     */
    private static volatile XmlPushNotification instance;

    /**
     * Created lazily on first use. The second null check inside the lock stops two threads that
     * both saw null from each building an instance.
     */
    private static XmlPushNotification getInstance() {
        // Double-checked locking for lazily creating the singleton.
        if (instance == null) {
            synchronized (XmlPushNotification.class) {
                if (instance == null) {
                    instance = new XmlPushNotification();
                }
            }
        }
        return instance;
    }

    /**
     * Construction is protected as the singleton is initialized through the
     * getInstance method
     */
    protected XmlPushNotification() {
    }

    /**
     * @return name of the properties file to load
     */
    @Override
    public String getPropertiesFileName() {
        return "PushNotification.xml";
    }

    /**
     * @return package name for the JAXB generated property classes
     */
    @Override
    public String getJAXBPackageName() {
        return "com.dortaria.diffusion.xmlproperties.pushnotification";
    }

    /**
     * @return name of the XSD file for this property file
     */
    @Override
    public String getXSDName() {
        return "PushNotification.xsd";
    }

    @Override
    public String getPropertiesName() {
        return "PushNotification";
    }

    /**
     * Returns the Push Notification definition.
     *
     * @return the push notification definition
     */
    public static PushNotification getPushNotification() {
        // Assumes the root element of PushNotification.xml binds to PushNotification; any other
        // root type throws a ClassCastException.
        return (PushNotification) getInstance().getProperties();
    }
}
