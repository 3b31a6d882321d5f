/*
 * Converts trimmed XML text to a Double through the shared converter and writes it back with
 * Double.toString, so 2.0 comes out as "2.0".
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoubleXmlAdapter extends XmlAdapter<String, Double> {
    @Override
    public Double unmarshal(String value) {
        return DataTypeConverterSingleton.get().getDoubleValue(value.trim());
    }

    @Override
    public String marshal(Double value) {
        return value.toString();
    }
}
