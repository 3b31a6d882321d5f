/*
 * Converts trimmed XML text to an Integer through the shared converter and writes it back as plain
 * decimal, with no range check.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IntXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) {
        return DataTypeConverterSingleton.get().getIntValue(value.trim());
    }

    @Override
    public String marshal(Integer value) {
        return value.toString();
    }
}
