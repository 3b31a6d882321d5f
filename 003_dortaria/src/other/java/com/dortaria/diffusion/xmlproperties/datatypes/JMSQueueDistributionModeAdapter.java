/*
 * Resolves the trimmed text, passes it to JMSQueueDistributionMode.valueOf and throws
 * PropertyException if that returns null. The resolved name itself, not the mode object, is what
 * gets returned and stored.
 */
package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.adapters.jms.JMSQueueDistributionMode;
import com.dortaria.diffusion.api.PropertyException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JMSQueueDistributionModeAdapter extends XmlAdapter<String, String> {
    @Override
    public String unmarshal(String value) throws PropertyException {
        String mode = DataTypeConverter.INSTANCE.getStringValue(value.trim());
        if(JMSQueueDistributionMode.valueOf(mode)==null){
            throw new PropertyException("Invalid JMS QueueDistribution mode");
        }
        return mode;
    }
    @Override
    public String marshal(String value) {
            return value.toString();
    }
}
