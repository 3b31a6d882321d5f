package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 *         Date formats can be defined in terms of Java SimpleDateFormat
 *         patterns.
 * 
 *         Dates (day, month, year), times (hour, minutes, seconds) and
 *         combined date/times are supported.
 * 
 *         In addition, a combined date/time can be specified for use with the
 *         server mode only.
 *      
 *
 *
 * <p>Java class for date-formats complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="date-formats"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="date"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="time"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="date-time" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="timestamp" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "date-formats", propOrder = {
    "date",
    "time",
    "dateTime",
    "timestamp"
})
public class DateFormats {

    // With no @XmlElement the element name comes from the field name, so renaming this field
    // changes the XML element it binds to. The same holds for time and timestamp.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String date;
    // Kept as the raw pattern text. Nothing in this class compiles it as a SimpleDateFormat, so a
    // bad pattern is not detected here.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String time;
    // The explicit name is needed because the XML uses date-time while the field is dateTime.
    @XmlElement(name = "date-time")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String dateTime;
    // Optional, so null when absent. The doc below limits it to the remote mode.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String timestamp;

    /**
     * The date format for use by the three main server modes ('Client',
     * 'Remote' and 'Web').
     * @return String
     */
    public String getDate() {
        // Returns the pattern exactly as read, or null if date was missing and no schema
        // validation ran.
        return date;
    }

    /**
     * The date format for use by the three main server modes ('Client',
     * 'Remote' and 'Web').
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDate(String value) {
        this.date = value;
    }

    /**
     * The time format for use by the three main server modes ('Client',
     * 'Remote' and 'Web').
     * @return String
     */
    public String getTime() {
        return time;
    }

    /**
     * The time format for use by the three main server modes ('Client',
     * 'Remote' and 'Web').
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTime(String value) {
        this.time = value;
    }

    /**
     * The combined date/time format for use by the three main server modes ('Client',
     * 'Remote' and 'Web').
     * @return String
     */
    public String getDateTime() {
        // May be null, since date-time is optional.
        return dateTime;
    }

    /**
     * The combined date/time format for use by the three main server modes ('Client',
     * 'Remote' and 'Web').
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateTime(String value) {
        this.dateTime = value;
    }

    /**
     * The combined date/time format for use by the remote mode only. This will
     * be used for the timestamp returned by the server and for the
     * client-specified upper and lower bounds for range requests to the remote
     * diffusion mode.
     * @return String
     */
    public String getTimestamp() {
        // May be null, since the timestamp element is optional.
        return timestamp;
    }

    /**
     * The combined date/time format for use by the remote mode only. This will
     * be used for the timestamp returned by the server and for the
     * client-specified upper and lower bounds for range requests to the remote
     * diffusion mode.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTimestamp(String value) {
        this.timestamp = value;
    }

}
