/*
 * Accepts zero and every positive int unchanged; only negative values throw PropertyException,
 * whose message includes the original text, so "-1" fails while "0" passes.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PositiveIntXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) throws PropertyException{
        int tmp = DataTypeConverter.INSTANCE.getIntValue(value.trim());
        if(tmp<0){
            throw new PropertyException("Invalid positiveInt type " + value);
        }
        return tmp;

    }

    @Override
    public String marshal(Integer value){
        return value.toString();
    }

}
