/*
 * Trims the XML text and resolves its {name} variables, so an empty value becomes null;
 * marshalling returns the string unchanged.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringXmlAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String value) {
        return DataTypeConverter.INSTANCE.getStringValue(value.trim());
    }

    @Override
    public String marshal(String value) {
        return value;
    }

}
