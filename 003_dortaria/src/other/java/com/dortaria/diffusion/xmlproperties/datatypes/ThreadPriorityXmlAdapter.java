/*
 * Reads a thread priority as an int through the shared converter and accepts 1 to 10 inclusive,
 * the bounds of Thread.MIN_PRIORITY and Thread.MAX_PRIORITY; any other value throws
 * PropertyException.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ThreadPriorityXmlAdapter extends XmlAdapter<String, Integer> {
    @Override
    public Integer unmarshal(String value) throws Exception {
        int tmp = DataTypeConverter.INSTANCE.getIntValue(value.trim());
        if(tmp>=1 && tmp<=10){
            return tmp;
        }else{
            throw new PropertyException("Invalid thread priority, accepted range 1 - 10");
        }
    }

    @Override
    public String marshal(Integer value) throws Exception {
        return value.toString();
    }
}
