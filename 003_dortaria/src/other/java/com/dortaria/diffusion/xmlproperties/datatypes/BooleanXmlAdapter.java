/*
 * Trims the XML text, resolves its variables and parses it as a boolean; only "true" in any case
 * gives true, and an empty value resolves to null, giving false.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BooleanXmlAdapter extends XmlAdapter<String, Boolean> {

    @Override
    public Boolean unmarshal(String value) {
        return DataTypeConverter.INSTANCE.getBooleanValue(value.trim());
    }

    @Override
    public String marshal(Boolean value) {
        return value.toString();
    }

}
