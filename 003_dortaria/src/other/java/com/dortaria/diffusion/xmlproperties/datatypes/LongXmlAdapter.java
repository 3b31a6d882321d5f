/*
 * Trims the XML text, resolves its {name} variables and parses the result as a decimal long;
 * marshalling writes Long.toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LongXmlAdapter extends XmlAdapter<String, Long> {

    @Override
    public Long unmarshal(String value) {
        return DataTypeConverter.INSTANCE.getLongValue(value.trim());
    }

    @Override
    public String marshal(Long value) {
        return value.toString();
    }

}
