/*
 * Reads a port number through the shared int conversion and accepts 1 to 65535 inclusive, so 0 or
 * 65536 throws PropertyException; marshalling writes the plain number.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PortXmlAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) throws PropertyException {
        int tmp = DataTypeConverter.INSTANCE.getIntValue(value.trim());
        if(tmp>=1 && tmp<=65535){
            return tmp;
        }else{
            throw new PropertyException("Invalid port range " );
        }
    }

    @Override
    public String marshal(Integer value) {
        return value.toString();
    }

}
