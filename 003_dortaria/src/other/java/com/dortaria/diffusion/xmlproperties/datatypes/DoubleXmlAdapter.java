/*
 * Trims the XML text, resolves its {name} variables and parses the result with Double.parseDouble;
 * marshalling uses Double.toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoubleXmlAdapter extends XmlAdapter<String, Double> {

    @Override
    public Double unmarshal(String value) {
        return DataTypeConverter.INSTANCE.getDoubleValue(value.trim());
    }

    @Override
    public String marshal(Double value) {
        return value.toString();
    }

}
