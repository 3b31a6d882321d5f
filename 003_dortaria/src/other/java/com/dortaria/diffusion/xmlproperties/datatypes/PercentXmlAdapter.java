/*
 * Parses a percentage with an optional trailing % and accepts only 0 to 100 inclusive, throwing
 * PropertyException otherwise; "50%" and "50" both read as 50, and marshalling always adds the %
 * back.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PercentXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value)throws PropertyException {
        int tmp = DataTypeConverter.INSTANCE.getPercentageValue(value.trim());
        if(tmp>=0 && tmp<=100){
            return tmp;
        }else{
            throw new PropertyException("Invalid percent value " + value);
        }
    }

    @Override
    public String marshal(Integer value) {
        return value.toString() + "%";
    }

}
