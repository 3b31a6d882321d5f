/*
 * Converts XML text to a non-negative Long through the shared converter, rejecting negatives, and
 * writes a Long back with toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PositiveLongXmlAdapter extends XmlAdapter<String, Long> {

    @Override
    public Long unmarshal(final String value) throws PropertyException {
        // DataTypeConverterSingleton.set must run first, since get returns the stored converter as
        // is; surrounding whitespace is trimmed before parsing.
        long tmp = DataTypeConverterSingleton.get().getLongValue(value.trim());
        // Zero passes; -1 throws.
        if (tmp < 0) {
            throw new PropertyException("Invalid positiveLong type " + value);
        }
        return tmp;
    }

    @Override
    public String marshal(final Long value) {
        return value.toString();
    }

}
