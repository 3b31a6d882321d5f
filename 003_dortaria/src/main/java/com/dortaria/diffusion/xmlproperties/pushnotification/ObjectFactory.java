package com.dortaria.diffusion.xmlproperties.pushnotification;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.dortaria.diffusion.xmlproperties.pushnotification package. <p>An ObjectFactory allows you to
 * programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema
 * type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.pushnotification
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PushNotification }
     */
    public PushNotification createPushNotification() {
        // The registry lets a JAXB context built from this package find its bound classes. Every
        // type reachable from PushNotification, including APNS and C2DM, needs a create method
        // here.
        return new PushNotification();
    }

    /**
     * Create an instance of {@link APNS }
     */
    public APNS createAPNS() {
        return new APNS();
    }

    /**
     * Create an instance of {@link C2DM }
     */
    public C2DM createC2DM() {
        return new C2DM();
    }

    /**
     * Create an instance of {@link APNSDefinition }
     */
    public APNSDefinition createAPNSDefinition() {
        return new APNSDefinition();
    }

    /**
     * Create an instance of {@link C2DMDefinition }
     */
    public C2DMDefinition createC2DMDefinition() {
        return new C2DMDefinition();
    }
}
