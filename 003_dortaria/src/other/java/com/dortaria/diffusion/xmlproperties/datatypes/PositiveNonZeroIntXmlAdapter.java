/*
 * Reads an int through the shared converter and rejects anything below 1 with a PropertyException
 * quoting the original text, so 0 and negatives fail and 1 is the smallest accepted value.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PositiveNonZeroIntXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) throws PropertyException {
        int tmp = DataTypeConverter.INSTANCE.getIntValue(value.trim());
        if(tmp<1){
            throw new PropertyException("Invalid positiveNonZeroInt type " + value);
        }
        return tmp;
    }

    @Override
    public String marshal(Integer value){
        return value.toString();
    }

}
