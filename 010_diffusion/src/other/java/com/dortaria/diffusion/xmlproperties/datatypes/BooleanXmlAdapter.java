/*
 * Maps trimmed XML text to a Boolean through the shared converter and writes it back as "true" or
 * "false"; a null input fails at trim with NullPointerException.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BooleanXmlAdapter extends XmlAdapter<String, Boolean> {

    @Override
    public Boolean unmarshal(String value) {
        return DataTypeConverterSingleton.get().getBooleanValue(value.trim());
    }

    @Override
    public String marshal(Boolean value) {
        return value.toString();
    }
}
