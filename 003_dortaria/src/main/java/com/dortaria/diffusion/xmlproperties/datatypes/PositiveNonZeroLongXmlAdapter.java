/*
 * Converts XML text to a Long of at least one through the shared converter, and writes a Long back
 * with toString.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PositiveNonZeroLongXmlAdapter extends XmlAdapter<String, Long> {

    @Override
    public Long unmarshal(final String value) throws PropertyException {
        // Surrounding whitespace is trimmed before parsing.
        long tmp = DataTypeConverterSingleton.get().getLongValue(value.trim());
        // Zero fails here, unlike the non-negative adapter: 0 throws, 1 passes.
        if (tmp < 1) {
            throw new PropertyException("Invalid positiveNonZeroLong type " + value);
        }
        return tmp;
    }

    @Override
    public String marshal(final Long value) {
        return value.toString();
    }

}
