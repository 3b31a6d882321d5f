/*
 * Converts trimmed XML text to an int thread priority and writes it back as plain decimal.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ThreadPriorityXmlAdapter extends XmlAdapter<String, Integer>{

    @Override
    public Integer unmarshal(String s) throws Exception {
        int priority = DataTypeConverterSingleton.get().getIntValue(s.trim());

        // 1 to 10 inclusive is the range from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY, which
        // Thread.setPriority accepts; any other value raises PropertyException.
        if (priority < 1 || priority > 10) {
            throw new PropertyException("Invalid thread priority, accepted range 1 - 10");
        }
        return priority;
    }

    @Override
    public String marshal(Integer integer) throws Exception {
        return integer.toString();
    }
}
