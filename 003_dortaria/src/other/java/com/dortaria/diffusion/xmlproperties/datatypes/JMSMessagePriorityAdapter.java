/*
 * Reads a JMS message priority as an int through the shared converter and accepts only 0 to 9
 * inclusive; any other value, such as 10, throws RuntimeException.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JMSMessagePriorityAdapter extends XmlAdapter<String, Integer> {
    @Override
    public Integer unmarshal(String value){
        int tmp = DataTypeConverter.INSTANCE.getIntValue(value.trim());
        if(tmp>=0 && tmp<=9){
            return tmp;
        }else{
            throw new RuntimeException("Invalid JMS Message priority, accepted range 0-9");
        }
    }
    @Override
    public String marshal(Integer value) throws Exception {
        return value.toString();
    }
}
