/*
 * Maps TimeUnit values to XML text with toString and back through the shared converter.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimeUnitXmlAdapter extends XmlAdapter<String, TimeUnit> {

    @Override
    public String marshal(TimeUnit value) {
        return value.toString();
    }

    @Override
    public TimeUnit unmarshal(String value) {
        // Unlike the long adapters, the text is passed on untrimmed.
        return DataTypeConverterSingleton.get().getTimeUnitValue(value);
    }

}
