/*
 * Turns XML text into a JMS message priority and back. It trims the text, converts it with the
 * shared converter and accepts only 0 through 9 inclusive.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JMSMessagePriorityAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String s) {
        int priority = DataTypeConverterSingleton.get().getIntValue(s.trim());

        // Out-of-range values fail with an unchecked RuntimeException, not PropertyException, so
        // unmarshal declares no throws clause.
        if (priority < 0 || priority > 9) {
            throw new RuntimeException("Invalid JMS Message priority, accepted range 0-9");
        }
        return priority;
    }

    @Override
    public String marshal(Integer integer) throws Exception {
        return integer.toString();
    }
}
