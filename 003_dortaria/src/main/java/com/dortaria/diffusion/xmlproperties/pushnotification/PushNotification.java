package com.dortaria.diffusion.xmlproperties.pushnotification;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for push-notification complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "push-notification", propOrder = {"apns", "c2DM"})
@XmlRootElement(name = "push-notification")
public class PushNotification {

    // Element names are the upper-case "APNS" and "C2DM", so tags with other casing in
    // PushNotification.xml are not bound. The getters return null for an element that was not
    // read.
    @XmlElement(name = "APNS", required = true)
    protected APNS apns;
    @XmlElement(name = "C2DM", required = true)
    protected C2DM c2DM;

    /**
     * Gets the value of the APNS property.
     *
     * @return possible object is {@link APNS }
     */
    public APNS getAPNS() {
        return apns;
    }

    /**
     * Sets the value of the APNS property.
     *
     * @param value allowed object is {@link APNS }
     */
    public void setAPNS(APNS value) {
        this.apns = value;
    }

    /**
     * Gets the value of the C2DM property.
     *
     * @return possible object is {@link C2DM }
     */
    public C2DM getC2DM() {
        return c2DM;
    }

    /**
     * Sets the value of the C2DM property.
     *
     * @param value allowed object is {@link C2DM }
     */
    public void setC2DM(C2DM value) {
        this.c2DM = value;
    }
}
