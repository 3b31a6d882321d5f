/*
 * Converts trimmed XML text to an int that must not be negative. Zero is accepted, unlike in
 * PositiveNonZeroIntXmlAdapter, while -1 raises PropertyException quoting the untrimmed input.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PositiveIntXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) throws PropertyException {
        final int tmp = DataTypeConverterSingleton.get().getIntValue(value.trim());

        if (tmp < 0) {
            throw new PropertyException("Invalid positiveInt type " + value);
        }

        return tmp;
    }

    @Override
    public String marshal(Integer value) {
        return value.toString();
    }

    
}
