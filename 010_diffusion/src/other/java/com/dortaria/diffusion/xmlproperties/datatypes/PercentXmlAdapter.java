/*
 * Reads a percentage from trimmed XML text through the shared converter's percentage parsing and
 * allows only 0 to 100 inclusive. It writes the value back with a percent sign, so 75 becomes
 * "75%".
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PercentXmlAdapter extends XmlAdapter<String, Integer> {
    @Override
    public Integer unmarshal(String value) throws PropertyException {
        int percent = DataTypeConverterSingleton.get().getPercentageValue(value.trim());

        if (percent < 0 || percent > 100) {
            // The message quotes the raw input, before trimming.
            throw new PropertyException("Invalid percent value " + value);
        }

        return percent;
    }

    @Override
    public String marshal(Integer value) {
        return value.toString() + "%";
    }
}
