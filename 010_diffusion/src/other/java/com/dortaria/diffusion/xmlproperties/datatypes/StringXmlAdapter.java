/*
 * Passes trimmed XML text through the shared converter's string conversion and writes strings back
 * unchanged, so surrounding whitespace is lost on a round trip.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringXmlAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String value) {
        return DataTypeConverterSingleton.get().getStringValue(value.trim());
    }

    @Override
    public String marshal(String value) {
        return value;
    }
}
