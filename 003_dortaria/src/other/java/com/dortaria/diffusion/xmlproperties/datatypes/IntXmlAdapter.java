/*
 * Trims the XML text, resolves its {name} variables and parses the result as a decimal int; an
 * empty element becomes null and throws NumberFormatException.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IntXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) {
        return DataTypeConverter.INSTANCE.getIntValue(value.trim());
    }

    @Override
    public String marshal(Integer value){
            return value.toString();
    }

}
