/*
 * Converts trimmed XML text to an int of at least 1, so 0 and any negative value raise
 * PropertyException quoting the untrimmed input; values are written back as plain decimal.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Definition of positiveNonZeroInt type.
 *
 */
public class PositiveNonZeroIntXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) throws PropertyException {
        final int tmp = DataTypeConverterSingleton.get().getIntValue(value.trim());

        if (tmp < 1) {
            throw new PropertyException("Invalid positiveNonZeroInt type " + value);
        }

        return tmp;
    }

    @Override
    public String marshal(Integer value) {
        return value.toString();
    }
}
