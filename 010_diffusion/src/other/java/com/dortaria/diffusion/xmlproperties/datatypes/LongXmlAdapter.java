/*
 * Converts trimmed XML text to a Long through the shared converter and writes it back as plain
 * decimal, with no range check.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LongXmlAdapter extends XmlAdapter<String, Long> {

    @Override
    public Long unmarshal(String value) {
        return DataTypeConverterSingleton.get().getLongValue(value.trim());
    }

    @Override
    public String marshal(Long value) {
        return value.toString();
    }
}
